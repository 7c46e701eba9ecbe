/*
 * Declares the two key mappings under one registered astoutline:keys category and gathers them in
 * ALL for registration; OutlineKeyHandler polls both.
 */
package com.cytador.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class OutlineKeybinds {

    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("astoutline", "keys"));

    public static final KeyMapping OPEN_CONFIG = new KeyMapping(
            "key.astoutline.open_config",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_U,
            CATEGORY);

    /**
     * UNKNOWN as the default key leaves the toggle unbound until the player assigns one.
     */
    public static final KeyMapping TOGGLE_OUTLINE = new KeyMapping(
            "key.astoutline.toggle",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            CATEGORY);

    public static final KeyMapping[] ALL = { OPEN_CONFIG, TOGGLE_OUTLINE };

    private OutlineKeybinds() {}
}
