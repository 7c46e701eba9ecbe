// Stand-in client (plays the part of Minecraft's own start and main loop): builds the client around the hidden GL
// window — options, renderer, textures, a player in a world — and drives it from input lines read from standard
// input, until "quit" or the end of the input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public final class Client {

    /** The input verbs: each gets the words after it. */
    public static final Map<String, Consumer<String[]>> VERBS = new LinkedHashMap<>();
    /** Takes a chat command first, as NeoForge's client command handler does; null sends every one to the server. */
    public static Predicate<String> clientCommands;

    private static Window window;

    static {
        VERBS.put("tick", w -> repeat(w, Client::tick));
        VERBS.put("frame", w -> repeat(w, Client::frame));
        VERBS.put("chat", w -> chat(String.join(" ", w)));
        WorldInput.install();
        TimeInput.install();
        ScreenInput.install();
        RuneInput.install();
    }

    private Client() {}

    /** Where the client keeps its files: {@code run} under the working directory, or {@code -Dstandin.runDir}. */
    public static Path runDir() {
        return Path.of(System.getProperty("standin.runDir", "run"));
    }

    /**
     * The hidden window and its GL context, made before any of the mod's code can draw, and the client instance
     * around it: as in the game, it exists (with its resource manager) while the mods are constructed.
     */
    public static Window openWindow() {
        window = new Window(854, 480, "Minecraft");
        new Minecraft().setWindow(window);
        return window;
    }

    /** Builds the client; {@code modKeys} are the key mappings the mods add to the options. */
    public static Minecraft create(List<KeyMapping> modKeys) {
        Minecraft mc = Minecraft.getInstance();
        mc.options = new Options(runDir().resolve("options.txt"), modKeys);
        mc.font = new Font();
        mc.gui = new Gui();
        mc.setTextureManager(new TextureManager());
        mc.setSoundManager(new SoundManager());
        mc.setItemModelResolver(new ItemModelResolver());
        mc.gameRenderer = new GameRenderer(mc);
        return mc;
    }

    /** Loads the resources, running every reload listener, as the game does once the client is up. */
    public static void reloadResources() {
        ((ReloadableResourceManager) Minecraft.getInstance().getResourceManager())
                .reload(Runnable::run, Runnable::run).join();
    }

    /** Joins a world: a level and the local player with its connection. */
    public static void joinWorld() {
        Minecraft mc = Minecraft.getInstance();
        // The world's enchantments: unbreaking goes on any item that takes damage.
        Registry<Enchantment> enchantments = new Registry<>(Registries.ENCHANTMENT);
        Registry.register(enchantments, Identifier.withDefaultNamespace("unbreaking"), new Enchantment(ItemStack::isDamageableItem));
        ClientLevel level = new ClientLevel(new RegistryAccess().with(Registries.ENCHANTMENT, enchantments));
        ClientPacketListener connection = new ClientPacketListener(level, FeatureFlagSet.of());
        mc.setLevel(level);
        mc.player = new LocalPlayer(level, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"),
                connection);
        level.addEntity(mc.player);
    }

    /** Reads input lines until "quit" or the end; each line is a verb and its words. */
    public static void run(InputStream input) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.strip().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) continue;
            if (words[0].equals("quit")) break;
            Consumer<String[]> verb = VERBS.get(words[0]);
            if (verb == null) {
                System.out.println("[input] unknown: " + words[0] + " (known: " + String.join(", ", VERBS.keySet()) + ", quit)");
                continue;
            }
            try {
                verb.accept(Arrays.copyOfRange(words, 1, words.length));
            } catch (RuntimeException e) {
                System.out.println("[input] " + line + ": " + e);
                e.printStackTrace(System.out);
            }
        }
        window.close();
    }

    private static void repeat(String[] words, Runnable action) {
        int n = words.length > 0 ? Integer.parseInt(words[0]) : 1;
        for (int i = 0; i < n; i++) action.run();
    }

    /** One game tick. */
    public static void tick() {
        Minecraft.getInstance().tick();
    }

    /** One frame: the world, the hands, the HUD and the open screen. */
    public static void frame() {
        Minecraft.getInstance().gameRenderer.render(new DeltaTracker(1.0F), true);
    }

    /** A line typed in the chat: a leading "/" makes it a command. */
    public static void chat(String text) {
        Minecraft mc = Minecraft.getInstance();
        // A line without a leading "/" is only printed here; the game would send it to the server
        // as a chat message.
        if (!text.startsWith("/")) {
            System.out.println("[server] <" + mc.player.getGameProfile().name() + "> " + text);
            return;
        }
        String command = text.substring(1);
        if (clientCommands != null && clientCommands.test(command)) return;
        mc.player.connection.sendCommand(command);
    }

    /** A message in the local chat. */
    public static void say(Component message) {
        Minecraft.getInstance().gui.chatListener().handleSystemMessage(message, false);
    }
}
