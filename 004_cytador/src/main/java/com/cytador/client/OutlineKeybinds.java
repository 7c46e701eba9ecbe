package com.cytador.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

/**
 * Key mappings of the mod, in the astoutline category.
 * Both are configurable from the controls menu.
 */
@EventBusSubscriber(modid = "astoutline", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OutlineKeybinds {

    /** Opens the settings panel: K by default. */
    public static final KeyMapping OPEN_CONFIG = new KeyMapping(
        "key.astoutline.open_config",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_K,
        "key.categories.astoutline"
    );

    /** Toggles the outline on/off: unbound by default. */
    public static final KeyMapping TOGGLE_OUTLINE = new KeyMapping(
        "key.astoutline.toggle",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        InputConstants.UNKNOWN.getValue(),
        "key.categories.astoutline"
    );

    private OutlineKeybinds() {}

    /**
     * Registration on the MOD bus makes both mappings appear in the controls menu and load their
     * saved bindings. IN_GAME means they conflict only with other in-game keys.
     */
    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_CONFIG);
        event.register(TOGGLE_OUTLINE);
    }
}
