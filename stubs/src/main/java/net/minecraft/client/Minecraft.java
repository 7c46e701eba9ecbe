// Stand-in for net.minecraft.client.Minecraft (host class not served by any registry), for the astoutline build:
// only the members the build calls. A plain singleton holding the client's state; tick() runs the queued tasks
// and ticks the particles.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {

    private static Minecraft instance;

    // The parts the client is made of, set up by whoever starts it.
    public Options options;
    public Font font;
    public Gui gui;
    public GameRenderer gameRenderer;
    private Window window;
    private TextureManager textureManager;
    private SoundManager soundManager;
    private ItemModelResolver itemModelResolver;

    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(Minecraft.class.getClassLoader());
    private final ParticleResources particleResources;
    public final ParticleEngine particleEngine;

    // The world the client is in (null on the title screen).
    public ClientLevel level;
    public LocalPlayer player;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft() {
        instance = this;
        this.particleResources = new ParticleResources();
        resourceManager.registerReloadListener(particleResources);
        this.particleEngine = new ParticleEngine(null, particleResources);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // --- one game tick ---

    /** Runs the tasks queued by execute(), then ticks the particles of the level. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (level != null) {
            particleEngine.tick();
        }
    }

    /** Queues a task for the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The stand-in world is a server's, not a local game: it never pauses. */
    public boolean isPaused() {
        return false;
    }

    // --- screens ---

    /** Replaces the open screen (null closes it): the old one is told it is removed, the new one is laid out. */
    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen();
        if (old != null && old != screen) old.removed();
        gui.setScreen(screen);
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // --- the world ---

    /** Enters a level (null leaves it): the particles of the old one go. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particleEngine.setLevel(level);
    }

    /** The connection of the local player, or null out of a world. */
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    // --- parts ---

    public Window getWindow() { return window; }

    public void setWindow(Window window) { this.window = window; }

    public TextureManager getTextureManager() { return textureManager; }

    public void setTextureManager(TextureManager textureManager) { this.textureManager = textureManager; }

    public SoundManager getSoundManager() { return soundManager; }

    public void setSoundManager(SoundManager soundManager) { this.soundManager = soundManager; }

    public ItemModelResolver getItemModelResolver() { return itemModelResolver; }

    public void setItemModelResolver(ItemModelResolver itemModelResolver) { this.itemModelResolver = itemModelResolver; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public ParticleResources getParticleResources() { return particleResources; }
}
