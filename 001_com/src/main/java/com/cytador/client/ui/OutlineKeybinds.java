/*
 * Declares the mod's two KeyMapping constants under one controls category. OPEN_CONFIG defaults to
 * the U key, TOGGLE_OUTLINE starts unbound, and ALL collects both into a single array.
 */
package com.cytador.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class OutlineKeybinds {

    /**
     * Category key shared by both mappings, so they are grouped together in the controls list.
     */
    public static final String CATEGORY = "key.categories.astoutline";

    public static final KeyMapping OPEN_CONFIG = new KeyMapping(
            "key.astoutline.open_config",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U,
            CATEGORY);

    public static final KeyMapping TOGGLE_OUTLINE = new KeyMapping(
            "key.astoutline.toggle",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(), // unbound by default
            CATEGORY);

    public static final KeyMapping[] ALL = {OPEN_CONFIG, TOGGLE_OUTLINE};

    private OutlineKeybinds() {}
}
