// Stand-in Fabric loader (plays Fabric Loader's part, no more): reads the mods' fabric.mod.json, fills FabricLoader,
// calls the `client` entrypoints, then builds the client, where the mod's own mixins add its key mappings and
// particle providers; joining the world delivers the server's command tree, and chat commands go to the server
// through ClientPacketListener.sendCommand, as the game sends them.
package standin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.tree.RootCommandNode;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundCommandsPacket;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.launch.Launch;

public final class FabricStart {

    private static final Logger LOG = LoggerFactory.getLogger("fabric");

    private FabricStart() {}

    public static void main(String[] args) throws Exception {
        // The mods of the class path, from their metadata.
        List<ModMetadata> mods = new ArrayList<>();
        List<String> entrypoints = new ArrayList<>();
        for (URL url : Launch.resources(Launch.FABRIC_JSON)) {
            JsonObject json = Launch.fabricJson(url);
            String id = json.get("id").getAsString();
            mods.add(ModMetadata.of(id, json.has("name") ? json.get("name").getAsString() : id,
                    json.has("version") ? json.get("version").getAsString() : "0"));
            JsonObject points = json.getAsJsonObject("entrypoints");
            if (points != null && points.has("client")) {
                for (JsonElement e : points.getAsJsonArray("client")) {
                    entrypoints.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
                }
            }
        }
        FabricLoader.setUp(Client.runDir().resolve("config"), mods);
        for (ModMetadata m : mods) LOG.info("Loading mod {} ({}) {}", m.getId(), m.getName(), m.getVersion().getFriendlyString());

        Client.openWindow();

        // The client entrypoints.
        ClassLoader loader = FabricStart.class.getClassLoader();
        for (String name : entrypoints) {
            Class<?> c = Class.forName(name, true, loader);
            ((ClientModInitializer) c.getConstructor().newInstance()).onInitializeClient();
            LOG.info("Called client entrypoint {}", name);
        }
        for (Identifier id : BuiltInRegistries.PARTICLE_TYPE.keySet()) LOG.info("Registered particle type {}", id);

        // The client: its options and particle resources, where the mods' mixins add their parts.
        Minecraft mc = Client.create(List.of());
        for (KeyMapping k : mc.options.keyMappings) {
            LOG.info("Key mapping in the options: {} ({})", k.getName(), k.getKey().getDisplayName());
        }
        for (ParticleType<?> type : BuiltInRegistries.PARTICLE_TYPE) {
            if (mc.getParticleResources().getProvider(type) != null) {
                LOG.info("Registered particle provider {}", BuiltInRegistries.PARTICLE_TYPE.getKey(type));
            }
        }
        Client.reloadResources();

        // Joining the world: the server's command tree (the stand-in server has no commands of its own).
        Client.joinWorld();
        ClientPacketListener connection = mc.getConnection();
        connection.handleCommands(new ClientboundCommandsPacket(new RootCommandNode<>()));
        connection.getCommands().getRoot().getChildren().forEach(n -> LOG.info("Command tree: /{}", n.getName()));

        Client.run(System.in);
    }
}
