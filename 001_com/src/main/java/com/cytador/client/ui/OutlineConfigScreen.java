package com.cytador.client.ui;

import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.compat.IrisCompat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The "AS-Outline" config screen: a tab list on the left, the active tab's
 * settings in a scrollable content panel on the right.
 */
public class OutlineConfigScreen extends Screen {

    public OutlineConfigScreen() {
        super(Component.literal("Actions & Stuff - Outline"));
    }

    private enum Tab {
        OUTLINE("Outline", false), COLOR("Color", false), RUNES("Runes", false), ITEMS("Items", false),
        // Technical internals — only shown when the debug mode is on, so
        // normal users aren't exposed to capture/occlusion/debug knobs.
        OCCLUSION("Occlusion", true), DEBUG("Debug", true);

        final String label;
        final boolean advanced;

        Tab(String label, boolean advanced) {
            this.label = label;
            this.advanced = advanced;
        }
    }

    /** Tabs shown right now: advanced ones hide unless the debug mode is on. */
    private static List<Tab> visibleTabs() {
        List<Tab> out = new java.util.ArrayList<>();
        for (Tab t : Tab.values()) if (!t.advanced || OutlineConfig.debugMode) out.add(t);
        return out;
    }

    private static Tab rbTab = Tab.OUTLINE;
    // Layout metrics, derived from the screen width in computeLayout().
    private int rbPanelW = 262;   // total panel width
    private int rbSw = 196;       // switch/slider width
    private int rbRx = 208;       // reset-button x
    // Left navigation panel.
    private int rbNavW = 96;      // nav width, derived from width
    private int rbContentX = 112; // content panel x, derived from nav width
    private static final int RB_CONTENT_TOP = 36;
    private static final int RB_FOOTER_H = 26;
    private static final int RB_SCROLL_STEP = 20;

    /** Recomputes horizontal metrics from the real screen width. */
    private void computeLayout() {
        rbNavW   = net.minecraft.util.Mth.clamp((int) (this.width * 0.16f), 78, 104);
        int contentW = net.minecraft.util.Mth.clamp((int) (this.width * 0.30f), 176, 250);
        rbContentX = RB_X + rbNavW + RB_GAP_PANEL;
        rbPanelW   = rbContentX + contentW + RB_X;
        rbSw = contentW - RB_PAD * 2 - 4 - RB_HW;
        rbRx = rbContentX + RB_PAD + rbSw + 4;
    }
    /** Left edge of content controls, derived from the chosen panel width. */
    private int contentX() { return rbContentX + RB_PAD; }
    // Static so it survives the rebuilds; clamped when content shrinks.
    private static int rbScroll = 0;
    private int rbMaxScroll = 0;
    private final java.util.List<Integer> rbSeparatorYs = new java.util.ArrayList<>();
    /** Fixed widgets (nav tabs and footer) that do not scroll with the content. */
    private final java.util.Set<net.minecraft.client.gui.components.events.GuiEventListener> rbFixed = new java.util.HashSet<>();

    private int rbSep(int y) {
        rbSeparatorYs.add(y + 1);
        return y + 7;
    }
    // RGB colour wheel PNG, blitted next to the Manual "Pick a colour" button.
    private static final ResourceLocation RB_RGB_WHEEL =
            ResourceLocation.fromNamespaceAndPath("astoutline", "textures/gui/rgb_wheel.png");
    private static final int RB_ICON = 12;     // wheel icon size (px)
    private int rbColorIconY = -1;             // y of wheel to draw, or -1
    private static final int RB_X = 8, RB_GAP_PANEL = 8, RB_PAD = 6, SH = 18, ROW = SH + 4, RB_HW = 18;
    // Approximate screen pixels per item texel on a held weapon: converts the
    // ring width (pixels) into the contour thickness (texels), so switching
    // style keeps the look instead of jumping 40x.
    private static final float TEXEL_PER_PIXEL = 40f;

    @Override protected void init() {
        Dropdown.closeAny();      // rebuild: drop a stale overlay
        computeLayout();          // derive metrics from the real width FIRST
        rbSeparatorYs.clear();
        rbFixed.clear();
        buildTabs();
        int y = RB_CONTENT_TOP - rbScroll;
        y = switch (rbTab) {
            case OUTLINE -> buildOutline(y);
            case COLOR -> buildColor(y);
            case RUNES -> buildRunes(y);
            case ITEMS -> buildItems(y);
            case OCCLUSION -> buildOcclusion(y);
            case DEBUG -> buildDebug(y);
        };
        buildFooter();
        // Layout `y` is already scrolled; add the scroll back to get the
        // unscrolled content bottom.
        int naturalBottom = y + rbScroll;
        int viewportBottom = height - RB_FOOTER_H;
        rbMaxScroll = Math.max(0, naturalBottom + 4 - viewportBottom);

        // The content got shorter than the stored scroll: clamp it and move
        // the widgets by the clamped amount.
        if (rbScroll > rbMaxScroll) {
            int delta = rbScroll - rbMaxScroll;
            rbScroll = rbMaxScroll;
            shiftContent(delta);
        }
    }

    // ---- Left navigation panel ------------------------------------------

    private void buildTabs() {
        List<Tab> visible = visibleTabs();
        if (!visible.contains(rbTab)) rbTab = Tab.OUTLINE;   // advanced-only tab hidden
        int y = RB_CONTENT_TOP;
        for (Tab t : visible) {
            StyledButton b = new StyledButton(RB_X + RB_PAD, y, rbNavW - RB_PAD * 2, SH,
                    Component.literal(t.label), () -> {
                if (rbTab == t) return;
                rbTab = t;
                rbScroll = 0;
                Minecraft.getInstance().setScreen(new OutlineConfigScreen());
            });
            b.selected(t == rbTab);
            rbFixed.add(addRenderableWidget(b));
            y += SH + 3;
        }
    }

    // ---- Outline / Glow (merged master switch + visual tuning) ----------

    private int buildOutline(int y) {
        boolean on = OutlineConfig.enabled;
        boolean ring = on && OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING;
        y = switchRow(y, "Outline", true, () -> OutlineConfig.enabled,
                () -> OutlineConfig.enabled = !OutlineConfig.enabled,
                "Master switch for the whole outline effect. When OFF, every setting here is "
                        + "disabled (the Runes tab keeps working on its own).",
                () -> OutlineConfig.enabled = true);
        y = rbSep(y);
        // Choose where the outline comes from: the ring costs FPS (silhouette
        // capture plus several passes every frame), the contour does not.
        y = dropdown(y, "Style",
                List.of(Component.literal("\u00A7eRing\u00A7r (screen-space) \u00A7c[FPS]"),
                        Component.literal("\u00A7aOutline N' Stuff\u00A7r (hugs the texture)")),
                List.of(
                        Component.literal("\u00A7e\u00A7lRING\u00A7r \u00A78\u2014 \u00A77Screen-space ring, constant thickness in pixels. "
                                + "Brings glow, blur, corner mode and distance fade. "
                                + "\u00A7cCosts FPS\u00A77: silhouette capture into a framebuffer, then dilate, blur and occlusion-mask passes every frame."),
                        Component.literal("\u00A7a\u00A7lOUTLINE N' STUFF\u00A7r \u00A78\u2014 \u00A77Geometric border hugging the item's own shape. "
                                + "Part of the item, so it sticks perfectly in first person and follows animation mods, "
                                + "and it \u00A7acosts almost nothing\u00A77. A geometry cannot produce a halo: "
                                + "glow, blur and corners do nothing here. "
                                + "\u00A78Named after \u00A77Actions & Stuff\u00A78, the Bedrock pack whose outline style this mode reproduces.")),
                OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING ? 0 : 1, on,
                idx -> OutlineConfig.outlineStyle = (idx == 0)
                        ? OutlineConfig.OutlineStyle.RING : OutlineConfig.OutlineStyle.CONTOUR,
                OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING
                        ? "RING is selected: a screen-space ring of constant thickness in pixels, with glow, "
                                + "blur, corner mode and distance fade. Beware, it can cost FPS: it captures a "
                                + "silhouette into a framebuffer, then runs dilate, blur and occlusion-mask passes "
                                + "every frame. Switch to OUTLINE N' STUFF for a geometric border that costs almost "
                                + "nothing but cannot produce a halo."
                        : "OUTLINE N' STUFF is selected: a geometric border hugging the item's own shape, "
                                + "reproducing the outline of the Actions & Stuff pack on Bedrock Edition, which "
                                + "this whole mod is named after. It is part of the item, so it sticks perfectly "
                                + "in first person and follows animation mods, and it costs almost nothing. A "
                                + "geometry cannot produce a halo, so glow, blur and corner mode do nothing here. "
                                + "A few items whose renderer it cannot trace keep the ring automatically. Switch "
                                + "to RING for the halo, at a real FPS cost.",
                () -> OutlineConfig.outlineStyle = OutlineConfig.DEF_OUTLINE_STYLE);
        y = switchRow(y, "Ring outlines", on, () -> OutlineConfig.ringEnabled,
                () -> OutlineConfig.ringEnabled = !OutlineConfig.ringEnabled,
                "Master switch for the RING path. Turning it OFF removes every outline that depends on "
                        + "it, including the fallback used by items whose shape the geometric border cannot "
                        + "trace, and gives back the whole budget: no silhouette capture, no dilate, no "
                        + "blur, no occlusion masks. The geometric border is unaffected.",
                () -> OutlineConfig.ringEnabled = true);
        // What gets outlined at all. Switching a source off also leaves the
        // occlusion masks nothing to cover for it, so they stay idle too.
        y = switchRow(y, "Outline items in frames", on, () -> OutlineConfig.outlineItemFrames,
                () -> OutlineConfig.outlineItemFrames = !OutlineConfig.outlineItemFrames,
                "Outline items displayed in item frames. Turning it off saves more than their drawing: "
                        + "with no world item to outline, the occlusion masks and their buffers have nothing "
                        + "to cover and stay idle.",
                () -> OutlineConfig.outlineItemFrames = true);
        y = switchRow(y, "Outline items on entities", on, () -> OutlineConfig.outlineEntityHeld,
                () -> OutlineConfig.outlineEntityHeld = !OutlineConfig.outlineEntityHeld,
                "Outline items held by mobs and other players, and items lying on the ground. Your own "
                        + "held item is never affected. Same saving as above, and usually the larger one: "
                        + "a busy scene has many more world items than frames.",
                () -> OutlineConfig.outlineEntityHeld = true);
        // One width knob for both styles: radius is in screen pixels (ring),
        // contourThickness in item texels (contour), kept in sync through the
        // ~40 px/texel calibration so switching the style keeps the look.
        y = slider(y, "Width", 1, 30, on, () -> (double) OutlineConfig.radius, v -> {
                    OutlineConfig.radius = v.floatValue();
                    OutlineConfig.contourThickness = v.floatValue() / TEXEL_PER_PIXEL;
                },
                "Outline thickness, in screen pixels. Both styles follow it: the geometric border is "
                        + "measured in item texels, and one texel is worth about 40 screen pixels on a held "
                        + "weapon, so the two stay visually identical when you switch style.",
                () -> { OutlineConfig.radius = 15f;
                        OutlineConfig.contourThickness = 0.375f; });
        y = slider(y, "Intensity", 0.1, 1.0, on, () -> (double) OutlineConfig.intensity,
                v -> OutlineConfig.intensity = v.floatValue(),
                "Outline opacity. 0.1 = faint, 1.0 = fully solid. The glow halo is separate.",
                () -> OutlineConfig.intensity = 1f);
        // Distance cutoff, shown for the contour style only: it stops drawing
        // (and stops paying for) items too far away for a sub-pixel border to
        // be visible.
        if (!ring) {
            y = slider(y, "Draw distance", 4, 64, on,
                    () -> (double) OutlineConfig.contourMaxDistance,
                    v -> OutlineConfig.contourMaxDistance = v.floatValue(),
                    "Distance (in blocks) past which the border stops being drawn. Its thickness is "
                            + "measured on the item's own texture, so it shrinks with distance and falls "
                            + "below one pixel after a few blocks: past that, drawing it costs without "
                            + "showing. Lower this if many outlined items are visible at once.",
                    () -> OutlineConfig.contourMaxDistance = 40f);
            return y;
        }
        y = rbSep(y);
        y = switchRow(y, "Sharp corners", true, () -> OutlineConfig.sharpCorners,
                () -> OutlineConfig.sharpCorners = !OutlineConfig.sharpCorners,
                "Corner mode. SHARP = square corners (Chebyshev box). ROUND = smooth/euclidean. "
                        + "A fine item edge always bevels a little with any screen-space dilation, proportionally to the thickness.",
                () -> OutlineConfig.sharpCorners = true);
        y = switchRow(y, "Glow halo", true, () -> OutlineConfig.outlineGlow,
                () -> OutlineConfig.outlineGlow = !OutlineConfig.outlineGlow,
                "Soft glow halo around the outline. When OFF, only the crisp solid ring is drawn "
                        + "(no glow, no bloom), independently of the Intensity slider.",
                () -> OutlineConfig.outlineGlow = true);
        // Glow intensity has no effect when the halo is off (nothing to
        // intensify) -> dim it, interactive again when the halo is on.
        y = slider(y, "Glow intensity", 0.0, 3.0, OutlineConfig.outlineGlow,
                () -> (double) OutlineConfig.glowAmount,
                v -> OutlineConfig.glowAmount = v.floatValue(),
                "Strength of the glow halo (only when Glow halo is ON). 1.0 = normal, above 1.0 adds a wide bloom.",
                () -> OutlineConfig.glowAmount = 0f);
        y = slider(y, "Blur", 0.0, 1.0, true, () -> (double) OutlineConfig.blur,
                v -> OutlineConfig.blur = v.floatValue(),
                "Edge blur. 1.0 = soft, blurry edge. 0.0 = crisp, hard edge, solid then dropping off sharply.",
                () -> OutlineConfig.blur = 0f);
        y = slider(y, "Distance fade", 0.0, 1.0, true, () -> (double) OutlineConfig.distanceFade,
                v -> OutlineConfig.distanceFade = v.floatValue(),
                "How much outlines dim with distance. 0 = no fade, 1 = strong fade.",
                () -> OutlineConfig.distanceFade = 0.7f);
        return y;
    }

    // ---- Color (colour mode + manual) -----------------------------------

    private int buildColor(int y) {
        rbColorIconY = -1;
        boolean on = OutlineConfig.enabled;
        boolean hsvOn = on && OutlineConfig.colorMode == OutlineConfig.ColorMode.MANUAL;
        y = dropdown(y, "Colour", List.of(
                Component.literal("\u00A7eManual\u00A7r (RGB sliders)"),
                Component.literal("\u00A7bChameleon\u00A7r (per-item texture)"),
                Component.literal("\u00A7dBy rarity\u00A7r (6 tiers)")),
                switch (OutlineConfig.colorMode) { case MANUAL -> 0; case CHAMELEON -> 1; case RARITY -> 2; }, on,
                idx -> OutlineConfig.colorMode = switch (idx) {
                    case 1 -> OutlineConfig.ColorMode.CHAMELEON;
                    case 2 -> OutlineConfig.ColorMode.RARITY;
                    default -> OutlineConfig.ColorMode.MANUAL;
                },
                "Where outline colors come from. MANUAL = the HSV sliders below. CHAMELEON = each "
                        + "item's own texture color. BY RARITY = a 6-tier value system: Common white, "
                        + "Uncommon green, Rare blue, Epic purple, Legendary yellow, Mythic red. "
                        + "Per-item overrides live in the Items tab.",
                () -> OutlineConfig.colorMode = OutlineConfig.DEF_COLOR_MODE);
        y = rbSep(y);
        StyledButton pick = new StyledButton(contentX(), y, rbSw, SH, Component.literal("   Pick a colour"),
                () -> Minecraft.getInstance().setScreen(new ColorPickerScreen(this)));
        pick.active = hsvOn;   // HSV colours only drive MANUAL
        addRenderableWidget(pick);
        rbColorIconY = y + 3;   // overlay the wheel on the button's left
        addHelpReset(y, "Opens a colour gradient: hue across, brightness down. Only used in Manual colour mode.",
                () -> { OutlineConfig.colorR = 1f; OutlineConfig.colorG = 1f; OutlineConfig.colorB = 1f; });
        y += ROW;
        y = slider(y, "Red", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorR * 255),
                v -> OutlineConfig.colorR = v.floatValue() / 255f,
                "Manual outline colour — red channel (0-255). Only used in Manual colour mode.",
                () -> OutlineConfig.colorR = 1f);
        y = slider(y, "Green", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorG * 255),
                v -> OutlineConfig.colorG = v.floatValue() / 255f,
                "Manual outline colour — green channel (0-255). Only used in Manual colour mode.",
                () -> OutlineConfig.colorG = 1f);
        y = slider(y, "Blue", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorB * 255),
                v -> OutlineConfig.colorB = v.floatValue() / 255f,
                "Manual outline colour — blue channel (0-255). Only used in Manual colour mode.",
                () -> OutlineConfig.colorB = 1f);
        y = rbSep(y);
        // Durability warning overrides whatever colour mode is active: a weapon
        // about to break takes the red pulse for as long as it stays there.
        y = switchRow(y, "Durability warning", on, () -> OutlineConfig.durabilityWarning,
                () -> OutlineConfig.durabilityWarning = !OutlineConfig.durabilityWarning,
                "Pulses the outline red when the held item is nearly broken (last fifth of its "
                        + "durability). Overrides the colour mode while it lasts. Vanilla only shows "
                        + "this on a three-pixel bar in the corner of the screen, which is unreadable "
                        + "mid-fight.",
                () -> OutlineConfig.durabilityWarning = true);
        // Melee is excluded: it already has its own feedback.
        y = switchRow(y, "Hit flash", on, () -> OutlineConfig.hitFlash,
                () -> OutlineConfig.hitFlash = !OutlineConfig.hitFlash,
                "Flashes the held weapon's outline green when one of your projectiles hits an entity. "
                        + "Works with any modded ranged weapon: the trigger reads who caused the damage, "
                        + "not which weapon fired it, so nothing has to be declared. Melee is excluded, it "
                        + "already has its own feedback.",
                () -> OutlineConfig.hitFlash = true);
        // Dimmed when the flash itself is off — the sound has no trigger then.
        y = switchRow(y, "Hit sound", on && OutlineConfig.hitFlash, () -> OutlineConfig.hitFlashSound,
                () -> OutlineConfig.hitFlashSound = !OutlineConfig.hitFlashSound,
                "Plays the arrow hit sound on every hit, the one many resource packs replace with a "
                        + "ding. Vanilla only plays it when you hit a PLAYER, so it stays silent against "
                        + "mobs.",
                () -> OutlineConfig.hitFlashSound = true);
        boolean rarity = on && OutlineConfig.colorMode == OutlineConfig.ColorMode.RARITY;
        y = rbSep(y);
        Button rarityBtn = Button.builder(
                Component.literal(rarity
                        ? "\u00A7d\u270E Edit per-item rarity\u2026"
                        : "\u00A77per-item rarity (BY RARITY only)"),
                b -> Minecraft.getInstance().setScreen(new RarityOverrideScreen(this)))
                .bounds(contentX(), y, rbSw, SH).build();
        rarityBtn.active = rarity;
        addRenderableWidget(rarityBtn);
        addHelpReset(y, "Open a searchable list of every enchantable item to set each one's rarity tier "
                        + "individually. Click an item to cycle its tier (right-click = previous). These "
                        + "overrides win over Apotheosis and the automatic tiers. Only available in "
                        + "BY RARITY color mode.",
                () -> OutlineConfig.rarityOverrides.clear());
        y += ROW;
        return y;
    }

    // ---- Runes (particle system) ----------------------------------------

    private int buildRunes(int y) {
        boolean particles = OutlineConfig.enchantParticles;
        y = switchRow(y, "Enchant runes", true, () -> OutlineConfig.enchantParticles,
                () -> OutlineConfig.enchantParticles = !OutlineConfig.enchantParticles,
                "Floating rune particles rising from enchanted (and whitelisted) items. "
                        + "Works even when the outline itself is OFF.",
                () -> OutlineConfig.enchantParticles = true);
        y = rbSep(y);
        // Only worth showing when the compat is actually there to choose.
        if (com.cytador.client.compat.InventoryParticlesCompat.isPresent()) {
            y = dropdown(y, "Texture", List.of(
                            Component.literal("\u00A7fDefault\u00A7r (enchant runes)"),
                            Component.literal("\u00A7bInventory Particles\u00A7r (item's own)")),
                    OutlineConfig.runeTexture == OutlineConfig.RuneTexture.DEFAULT ? 0 : 1,
                    particles,
                    idx -> OutlineConfig.runeTexture = (idx == 0)
                            ? OutlineConfig.RuneTexture.DEFAULT
                            : OutlineConfig.RuneTexture.INVENTORY_PARTICLES,
                    "Where the runes take their look from. DEFAULT = this mod's own rune sprites. "
                            + "INVENTORY PARTICLES = the sprites that mod bakes from the item itself, so the "
                            + "particles look like what you are holding. Its own particles only exist inside "
                            + "an open screen, so we borrow its sprites and carry them with our world particles.",
                    () -> OutlineConfig.runeTexture = OutlineConfig.RuneTexture.DEFAULT);
            y = rbSep(y);
        }
        // Each of these does nothing while the runes are off (no particle to
        // apply it to), so they dim with the switch above.
        y = slider(y, "Rune glow", 0.0, 3.0, particles, () -> (double) OutlineConfig.glowIntensity,
                v -> OutlineConfig.glowIntensity = v.floatValue(),
                "Brightness of the glow around the first-person hand runes.",
                () -> OutlineConfig.glowIntensity = 0.8f);
        y = slider(y, "Rune size", 0.3, 3.0, particles, () -> (double) OutlineConfig.particleScale,
                v -> OutlineConfig.particleScale = v.floatValue(),
                "Size of the rune particles. 1.0 = default.",
                () -> OutlineConfig.particleScale = 0.8f);
        y = slider(y, "Rune density", 0.25, 4.0, particles, () -> (double) OutlineConfig.particleDensity,
                v -> OutlineConfig.particleDensity = v.floatValue(),
                "How many rune particles spawn. 1.0 = default, higher = denser.",
                () -> OutlineConfig.particleDensity = 1.5f);
        return y;
    }

    // ---- Occlusion --------------------------------------------------------

    private int buildOcclusion(int y) {
        y = switchRow(y, "Mob occlusion", true, () -> OutlineConfig.mobBodyOcclusion,
                () -> OutlineConfig.mobBodyOcclusion = !OutlineConfig.mobBodyOcclusion,
                "Outlines get cut where a mob's body is in front of the item. Costs a re-render of "
                        + "the bodies of mobs holding an outlined item — turn it off if you want that cost back.",
                () -> OutlineConfig.mobBodyOcclusion = true);
        y = rbSep(y);
        // Capture path without a shader pack: inline (per-pixel depth test
        // against the real scene) or the deferred GUI-pass replay, which
        // occludes by raycast instead.
        y = switchRow(y, "Force deferred capture", true, () -> OutlineConfig.forceDeferred,
                () -> OutlineConfig.forceDeferred = !OutlineConfig.forceDeferred,
                "Capture path when NO shader pack is active. AUTO (inline) tests depth per pixel "
                        + "against the real scene, which gives much better occlusion behind blocks. "
                        + "FORCED replays the capture at the GUI pass and occludes by raycast instead "
                        + "— only useful if a rendering mod breaks the inline path. Under a shader pack "
                        + "the deferred path is always used regardless.",
                () -> OutlineConfig.forceDeferred = false);
        y = switchRow(y, "Arm mask (shaders)", true, () -> OutlineConfig.playerMaskUnderShaders,
                () -> OutlineConfig.playerMaskUnderShaders = !OutlineConfig.playerMaskUnderShaders,
                "Lets your arm and body occlude the outline of the item you hold, UNDER a shader "
                        + "pack. Some sensitive packs (Euphoria Patches) dislike this capture — turn "
                        + "it off if shadows misbehave. Without shaders it is always on.",
                () -> OutlineConfig.playerMaskUnderShaders = true);
        return y;
    }

    // ---- Items (custom item whitelist and blacklists) --------------------

    private int buildItems(int y) {
        // Each list is toggled for the item held in the main hand.
        Minecraft mc = Minecraft.getInstance();
        ItemStack held = mc.player != null ? mc.player.getMainHandItem() : ItemStack.EMPTY;
        ResourceLocation heldId = held.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(held.getItem());

        // RED marks a row that removes the held item from a list.
        final String RED = "\u00a7c";
        boolean listed = heldId != null && OutlineConfig.customItemIds.contains(heldId.toString());
        String label = heldId == null ? "\u00a77Hold an item to add it"
                : listed ? RED + "\u2212 Remove " + held.getHoverName().getString()
                : "\u00a7a+ Add " + held.getHoverName().getString();
        y = toggle(y, label, heldId != null, () -> {
                    if (heldId == null) return;
                    String id = heldId.toString();
                    if (!OutlineConfig.customItemIds.remove(id)) OutlineConfig.customItemIds.add(id);
                    com.cytador.client.color.OutlineTargets.invalidateCustom();
                },
                "Whitelist the item currently in your main hand, so it gets an outline even when "
                        + "it is not enchanted. Click again to remove it.",
                () -> {});
        y = toggle(y, "\u00a77Clear whitelist (" + OutlineConfig.customItemIds.size() + ")",
                !OutlineConfig.customItemIds.isEmpty(), () -> {
                    OutlineConfig.customItemIds.clear();
                    com.cytador.client.color.OutlineTargets.invalidateCustom();
                },
                "Remove every manually whitelisted item. Enchanted items are unaffected — they are always outlined.",
                () -> {});

        y = rbSep(y);
        boolean offListed = heldId != null && OutlineConfig.blacklistOff.contains(heldId.toString());
        String offLabel = heldId == null ? "\u00a78No outline — hold an item"
                : offListed ? RED + "\u2212 No outline: " + held.getHoverName().getString()
                : "\u00a77+ No outline: " + held.getHoverName().getString();
        y = toggle(y, offLabel, heldId != null, () -> {
                    if (heldId == null) return;
                    String id = heldId.toString();
                    if (!OutlineConfig.blacklistOff.remove(id)) OutlineConfig.blacklistOff.add(id);
                    OutlineConfigStore.save();
                },
                "Removes the outline from the held item entirely. Use this when a mod's "
                        + "renderer breaks the picture rather than merely drawing a wrong border. "
                        + "Click again to remove.",
                () -> {});
        boolean ringListed = heldId != null && OutlineConfig.blacklistRing.contains(heldId.toString());
        String ringLabel = heldId == null ? "\u00a78Force ring — hold an item"
                : ringListed ? RED + "\u2212 Force ring: " + held.getHoverName().getString()
                : "\u00a77+ Force ring: " + held.getHoverName().getString();
        y = toggle(y, ringLabel, heldId != null, () -> {
                    if (heldId == null) return;
                    String id = heldId.toString();
                    if (!OutlineConfig.blacklistRing.remove(id)) OutlineConfig.blacklistRing.add(id);
                    OutlineConfigStore.save();
                },
                "Keeps the outline but forces the RING style on the held item. Use this when "
                        + "its geometric border is misplaced: the ring is built in screen space from what the "
                        + "game actually draws, so it cannot drift. Click again to remove.",
                () -> {});
        y = toggle(y, "\u00a77Clear blacklist ("
                        + (OutlineConfig.blacklistOff.size() + OutlineConfig.blacklistRing.size()) + ")",
                OutlineConfig.blacklistOff.size() + OutlineConfig.blacklistRing.size() > 0, () -> {
                    OutlineConfig.blacklistOff.clear();
                    OutlineConfig.blacklistRing.clear();
                    OutlineConfigStore.save();
                },
                "Empties both blacklists. The per-mod compatibility files shipped with the mod are "
                        + "not affected: they live in code, not in your config.",
                () -> {});
        y = rbSep(y);

        return y;
    }

    // ---- Debug / performance probe ----------------------------------------

    private int buildDebug(int y) {
        // The overlay reads PerfProbe.enabled; toggling it also clears the
        // previous session's numbers so the first readings are not mixed.
        y = switchRow(y, "Perf overlay", true, () -> com.cytador.client.PerfProbe.enabled,
                () -> { com.cytador.client.PerfProbe.enabled = !com.cytador.client.PerfProbe.enabled;
                        com.cytador.client.PerfProbe.reset(); },
                "Per-frame timing overlay: real frame time, our exact share of it, cost of each stage "
                        + "with its worst case, and load counters (items, mobs, vertices, draws, "
                        + "framebuffer binds).",
                () -> com.cytador.client.PerfProbe.enabled = false);
        y = rbSep(y);
        // Toggling the cache flushes it so the two paths are never mixed in
        // one frame.
        y = switchRow(y, "Flat mesh cache", true,
                () -> com.cytador.client.DeferredSilhouette.flatCacheEnabled,
                () -> { com.cytador.client.DeferredSilhouette.flatCacheEnabled =
                                !com.cytador.client.DeferredSilhouette.flatCacheEnabled;
                        com.cytador.client.DeferredSilhouette.invalidateMeshCache(); },
                "Cache of pre-flattened model geometry (a big part of the performance work). Turning it "
                        + "OFF falls back to the original per-frame path — use it to check whether a rendering "
                        + "oddity comes from the cache.",
                () -> com.cytador.client.DeferredSilhouette.flatCacheEnabled = true);
        y = switchRow(y, "Spawn mask overlay", true, () -> OutlineConfig.debugSpawnMask,
                () -> OutlineConfig.debugSpawnMask = !OutlineConfig.debugSpawnMask,
                "Draws, in green, the silhouette cells used to place rune particles on 3D/BEWLR items. "
                        + "Compare it with where the runes actually appear to diagnose a placement offset.",
                () -> OutlineConfig.debugSpawnMask = false);
        y = switchRow(y, "Silhouette preview", true, () -> OutlineConfig.debugShowSilhouette,
                () -> OutlineConfig.debugShowSilhouette = !OutlineConfig.debugShowSilhouette,
                "Shows the raw silhouette framebuffer in a corner of the screen.",
                () -> OutlineConfig.debugShowSilhouette = false);
        y = switchRow(y, "Outline everything", true, () -> OutlineConfig.forceOutlineAll,
                () -> OutlineConfig.forceOutlineAll = !OutlineConfig.forceOutlineAll,
                "Outlines EVERY item, ignoring the enchant check and the whitelist. "
                        + "Stress test — expect a heavy scene to cost a lot.",
                () -> OutlineConfig.forceOutlineAll = false);
        return y;
    }

    // ---- Footer (Reset tab + Close) --------------------------------------

    private void buildFooter() {
        int y = height - RB_X - RB_FOOTER_H + 4;
        int half = (rbSw - 6) / 2;
        rbFixed.add(addRenderableWidget(new StyledButton(contentX(), y, half, SH,
                Component.literal("Reset tab"), () -> {
            resetTab();
            // rebuild instantly with updated values+buttons (no screen close)
            OutlineConfigStore.save();
            Minecraft.getInstance().setScreen(new OutlineConfigScreen());
        })));
        rbFixed.add(addRenderableWidget(new StyledButton(contentX() + half + 6, y, half, SH,
                Component.literal("Close"), this::onClose).selected(true)));
    }

    private void resetTab() {
        switch (rbTab) {
            case OUTLINE -> {
                OutlineConfig.enabled = true;
                OutlineConfig.outlineStyle = OutlineConfig.DEF_OUTLINE_STYLE;
                OutlineConfig.sharpCorners = true;
                OutlineConfig.radius = 15f;
                OutlineConfig.contourThickness = 0.375f;
                OutlineConfig.contourMaxDistance = 40f;
                OutlineConfig.intensity = 1f;
                OutlineConfig.outlineGlow = true;
                OutlineConfig.glowAmount = 0f;
                OutlineConfig.blur = 0f;
                OutlineConfig.distanceFade = 0.7f;
            }
            case COLOR -> {
                OutlineConfig.colorMode = OutlineConfig.DEF_COLOR_MODE;
                OutlineConfig.rarityOverrides.clear();
                OutlineConfig.colorR = 1f;
                OutlineConfig.colorG = 1f;
                OutlineConfig.colorB = 1f;
                OutlineConfig.hsvH = 0f;
                OutlineConfig.hsvS = 0f;
                OutlineConfig.hsvV = 1f;
                OutlineConfig.durabilityWarning = true;
                OutlineConfig.hitFlash = true;
                OutlineConfig.hitFlashSound = true;
            }
            case RUNES -> {
                OutlineConfig.enchantParticles = true;
                OutlineConfig.runeTexture = OutlineConfig.DEF_RUNE_TEXTURE;
                OutlineConfig.glowIntensity = 0.8f;
                OutlineConfig.particleScale = 0.8f;
                OutlineConfig.particleDensity = 1.5f;
            }
            case ITEMS -> {
                OutlineConfig.customItemIds.clear();
                com.cytador.client.color.OutlineTargets.invalidateCustom();
            }
            case OCCLUSION -> {
                OutlineConfig.mobBodyOcclusion = true;
                OutlineConfig.forceDeferred = false;
                OutlineConfig.playerMaskUnderShaders = true;
            }
            case DEBUG -> {
                com.cytador.client.PerfProbe.enabled = false;
                com.cytador.client.DeferredSilhouette.flatCacheEnabled = true;
                OutlineConfig.debugSpawnMask = false;
                OutlineConfig.debugShowSilhouette = false;
                OutlineConfig.forceOutlineAll = false;
            }
        }
    }

    // ---- Control primitives ---------------------------------------------

    private int dropdown(int y, String name, List<Component> options, int selected, boolean active,
                         java.util.function.IntConsumer onSelect, String desc, Runnable reset) {
        return dropdown(y, name, options, null, selected, active, onSelect, desc, reset);
    }

    /** Dropdown with per-option description tooltips (see {@link Dropdown#withDescriptions}). */
    private int dropdown(int y, String name, List<Component> options, List<Component> perOption,
                         int selected, boolean active,
                         java.util.function.IntConsumer onSelect, String desc, Runnable reset) {
        Dropdown d = new Dropdown(contentX(), y, rbSw, SH, name, options, selected,
                8, idx -> {
                    onSelect.accept(idx);
                    OutlineConfigStore.save();
                    Minecraft.getInstance().setScreen(new OutlineConfigScreen());
                });
        if (perOption != null) d.withDescriptions(perOption);
        d.active = active;
        addRenderableWidget(help(d, desc));
        addHelpReset(y, desc, reset);
        return y + ROW;
    }

    private int switchRow(int y, String label, boolean active, java.util.function.BooleanSupplier value,
                          Runnable onToggle, String desc, Runnable reset) {
        ToggleSwitch sw = new ToggleSwitch(contentX(), y, rbSw, SH, Component.literal(label), value, () -> {
            onToggle.run();
            OutlineConfigStore.save();
            Minecraft.getInstance().setScreen(new OutlineConfigScreen());
        });
        sw.active = active;
        addRenderableWidget(help(sw, desc));
        addHelpReset(y, desc, reset);
        return y + ROW;
    }

    /**
     * Render a tooltip description with colour accents so the tips read at a
     * glance to non-technical users:
     * <ul>
     *   <li>first sentence = the plain-language summary, shown in WHITE,</li>
     *   <li>the rest = detail, shown in grey (&amp;7),</li>
     *   <li>ON / OFF = GOLD (&amp;6),</li>
     *   <li>RING in bold yellow, OUTLINE N' STUFF in bold green,</li>
     *   <li>cost/warning hints (“can cost FPS”, “Stress test”, “expect a”) in
     *       RED.</li>
     * </ul>
     * Descriptions that already carry colour codes are left untouched.
     */
    private static String rbColorize(String d) {
        if (d == null || d.isEmpty() || d.indexOf('\u00A7') >= 0) return d;

        // 1. Build the skeleton with white summary / grey detail already in
        //    place. Substitutions below operate on PLAIN accent words, so the
        //    codes inserted here are never matched by them.
        String body = d;
        StringBuilder sb = new StringBuilder();
        int cut = body.indexOf(". ");
        if (cut > 0 && cut < body.length() - 2) {
            sb.append("\u00A7f").append(body, 0, cut + 1)       // first sentence — white
              .append("\u00A77").append(body.substring(cut + 1)); // detail — grey
        } else {
            sb.append("\u00A7f").append(body);                   // single sentence — white
        }
        d = sb.toString();

        // 2a. Style names → bold yellow / bold green, so the options are
        //     recognisable at a glance (then back to grey).
        d = d.replace("RING", "\u00A7e\u00A7lRING\u00A7r\u00A77");
        d = d.replace("OUTLINE N' STUFF", "\u00A7a\u00A7lOUTLINE N' STUFF\u00A7r\u00A77");
        // 2b. Cost / warning hints → red.
        for (String w : new String[]{
                "can cost FPS", "Stress test", "expect a"}) {
            d = d.replace(w, "\u00A7c" + w + "\u00A77");
        }
        // 3. ON / OFF → gold.
        d = d.replace(" OFF", " \u00A76OFF\u00A77").replace(" ON", " \u00A76ON\u00A77");
        return d;
    }

    private int toggle(int y, String label, boolean active, Runnable onClick, String desc, Runnable reset) {
        StyledButton b = new StyledButton(contentX(), y, rbSw, SH, Component.literal(label), () -> {
            onClick.run();
            OutlineConfigStore.save();
            Minecraft.getInstance().setScreen(new OutlineConfigScreen());
        });
        b.active = active;
        addRenderableWidget(help(b, desc));
        addHelpReset(y, desc, reset);
        return y + ROW;
    }

    private int slider(int y, String label, double min, double max, boolean active,
                       java.util.function.Supplier<Double> getter, java.util.function.Consumer<Double> setter,
                       String desc, Runnable reset) {
        OutlineSlider s = new OutlineSlider(contentX(), y, rbSw, SH, label, min, max, getter,
                v -> { setter.accept(v); OutlineConfigStore.save(); });
        s.active = active;
        addRenderableWidget(help(s, desc));
        addHelpReset(y, desc, reset);
        return y + ROW;
    }

    /** Small circular reset button (↺) to the right of each setting. */
    private void addHelpReset(int y, String desc, Runnable resetAction) {
        IconButton reset = new IconButton(rbRx, y, 18, "\u21BA", 2.3f, () -> {
            resetAction.run();
            OutlineConfigStore.save();
            Minecraft.getInstance().setScreen(new OutlineConfigScreen());
        });
        reset.setTooltip(Tooltip.create(Component.literal("Reset this setting to its default value.")));
        addRenderableWidget(reset);
    }

    private <T extends net.minecraft.client.gui.components.AbstractWidget> T help(T w, String desc) {
        w.setTooltip(Tooltip.create(Component.literal(rbColorize(desc))));
        return w;
    }

    private String toggleLabel() {
        return OutlineConfig.enabled
                ? "\u00A7aOutline: ON\u00A7r (click to disable)"
                : "\u00A7cOutline: OFF\u00A7r (click to enable)";
    }

    private String colorModeLabel() {
        return switch (OutlineConfig.colorMode) {
            case CHAMELEON -> "\u00A7bcolor: chameleon\u00A7r (per-item texture)";
            case RARITY -> "\u00A7dcolor: by rarity\u00A7r (6 tiers by item value)";
            case MANUAL -> "\u00A7ecolor: manual\u00A7r (HSV sliders)";
        };
    }
    private static OutlineConfig.ColorMode nextColorMode(OutlineConfig.ColorMode m) {
        return switch (m) {
            case MANUAL -> OutlineConfig.ColorMode.CHAMELEON;
            case CHAMELEON -> OutlineConfig.ColorMode.RARITY;
            case RARITY -> OutlineConfig.ColorMode.MANUAL;
        };
    }
    private String particlesLabel() {
        return OutlineConfig.enchantParticles
                ? "\u00A7bparticles: ON" : "\u00A77particles: OFF";
    }
    private String outlineGlowLabel() {
        return OutlineConfig.outlineGlow
                ? "\u00A7aoutline glow: ON\u00A7r (soft halo)"
                : "\u00A77outline glow: OFF\u00A7r (ring only)";
    }
    private String cornersLabel() {
        return OutlineConfig.sharpCorners
                ? "\u00A7bcorners: SHARP\u00A7r (square)"
                : "\u00A7bcorners: ROUND\u00A7r (smooth)";
    }
    private String styleLabel() {
        return OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.CONTOUR
                ? "\u00A7astyle: Outline N' Stuff\u00A7r (hugs the texture)"
                : "\u00A7estyle: RING\u00A7r (screen-space)";
    }

    /** Shift every widget inside the scrollable band, and every built
     *  separator, by {@code delta}. */
    private void shiftContent(int delta) {
        for (net.minecraft.client.gui.components.events.GuiEventListener c : children()) {
            if (c instanceof net.minecraft.client.gui.components.AbstractWidget w
                    && !rbFixed.contains(w)) {
                w.setY(w.getY() + delta);
            }
        }
        for (int k = 0; k < rbSeparatorYs.size(); k++) rbSeparatorYs.set(k, rbSeparatorYs.get(k) + delta);
    }

    @Override public boolean isPauseScreen() { return false; }

    // No vanilla background: the opaque panels drawn in render() are the backdrop.
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open dropdown list swallows the click: pick an item, or just
        // close the list on an outside click, without reaching the widgets.
        if (Dropdown.clickOpen(mouseX, mouseY)) return true;
        // Above or below the content viewport the scrolled rows are clipped away:
        // there only the nav tabs and the footer take the click.
        if (mouseY < 32 + 1 || mouseY >= Math.max(RB_CONTENT_TOP + 1, height - RB_X - RB_FOOTER_H)) {
            for (net.minecraft.client.gui.components.events.GuiEventListener c : children()) {
                if (rbFixed.contains(c) && c.mouseClicked(mouseX, mouseY, button)) return true;
            }
            return false;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // An open dropdown owns the wheel (moves its highlight), so a tab never
        // scrolls behind it.
        if (Dropdown.scrollOpen(scrollY)) return true;
        if (rbMaxScroll <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int target = net.minecraft.util.Mth.clamp(rbScroll - (int) (scrollY * RB_SCROLL_STEP), 0, rbMaxScroll);
        if (target != rbScroll) { shiftContent(rbScroll - target); rbScroll = target; }
        return true;
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A no-op on this screen (see renderBackground above).
        renderBackground(graphics, mouseX, mouseY, partialTick);

        // A header bar on top, then a left NAVIGATION panel with the tab
        // buttons and a right CONTENT panel with the active tab's controls.
        final int CT = RB_CONTENT_TOP;
        int panelTop = 32;

        // AS-Outline header bar.
        int hdrH = panelTop - 6;
        UiStyle.panel(graphics, RB_X, 2, rbPanelW - RB_X * 2, hdrH);
        UiStyle.header(graphics, font, RB_X, 2,
                14, rbPanelW - RB_X * 2, "AS-Outline");

        // Panels first, as the opaque base under every widget and text.
        int panelBottom = height - RB_X;
        UiStyle.panel(graphics, RB_X, panelTop, rbNavW, panelBottom - panelTop);
        UiStyle.panel(graphics, rbContentX, panelTop, rbPanelW - rbContentX - RB_X, panelBottom - panelTop);

        // ACTIVE-TAB CONTENT: zebra stripes + widgets + separators, clipped to
        // the content panel above the footer. While a dropdown is open, its
        // siblings get no hover (its list draws over them).
        final boolean ddOpen = Dropdown.isAnyOpen();
        final int hover = ddOpen ? -1 : mouseX;
        final int hoverY = ddOpen ? -1 : mouseY;
        int clipBottom = Math.max(CT + 1, panelBottom - RB_FOOTER_H);
        graphics.enableScissor(rbContentX + 1, panelTop + 1, rbPanelW - RB_X, clipBottom);
        // Zebra stripes before widgets, clipped like the content: every other
        // row, starting with the first, gets a faint light overlay.
        int rbStripe = 0;
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) {
            if (r instanceof net.minecraft.client.gui.components.AbstractWidget w && w.getX() == contentX()) {
                if (rbStripe % 2 == 0) {
                    graphics.fill(rbContentX + 2, w.getY() - 2,
                            rbPanelW - RB_X - 2, w.getY() + w.getHeight() + 2, 0x12FFFFFF);
                }
                rbStripe++;
            }
        }
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) {
            if (r instanceof net.minecraft.client.gui.components.AbstractWidget w
                    && w.getX() >= rbContentX) {
                r.render(graphics, hover, hoverY, partialTick);
            }
        }
        for (Integer integer : rbSeparatorYs) {
            int sepY = integer;   // shifted by scrolling
            UiStyle.separator(graphics, contentX(), sepY, rbSw);
        }
        if (rbColorIconY >= 0) {
            graphics.blit(RB_RGB_WHEEL, contentX() + 5, rbColorIconY, 0f, 0f,
                    RB_ICON, RB_ICON, RB_ICON, RB_ICON);
        }
        graphics.disableScissor();

        // NAV TABS + FOOTER (Reset/Close), drawn unscissored.
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) {
            if (r instanceof net.minecraft.client.gui.components.AbstractWidget w
                    && (w.getX() < rbContentX || rbFixed.contains(w))) {
                r.render(graphics, hover, hoverY, partialTick);
            }
        }

        // Header detail: shader state and the bound config key, under the title.
        String rbHint = (IrisCompat.isShaderPackActive() ? "shaders on" : "no shader")
                + " \u00B7 key " + OutlineKeybinds.OPEN_CONFIG.getTranslatedKeyMessage().getString();
        int rbHintTop = 18;   // below the header separator
        graphics.drawString(font, rbHint, RB_X + (rbPanelW - RB_X * 2 - font.width(rbHint)) / 2,
                rbHintTop + (hdrH - (rbHintTop - 2) - 8) / 2, 0xFF7A7A7A, false);
        // Colour swatch of the current Manual colour, top-right.
        int sz = 10;
        int px = RB_X + (rbPanelW - RB_X * 2) - sz - 7;
        int col = 0xFF000000
                | ((int) (OutlineConfig.colorR * 255) << 16)
                | ((int) (OutlineConfig.colorG * 255) << 8)
                | (int) (OutlineConfig.colorB * 255);
        int py = 2 + (14 - sz) / 2 + 1;
        graphics.fill(px, py, px + sz, py + sz, col);
        graphics.renderOutline(px - 1, py - 1, sz + 2, sz + 2, 0xFF6B5628);

        // Commit the widgets to the framebuffer BEFORE the open list is drawn,
        // so they cannot batch in after the list's fills and paint over it.
        graphics.flush();
        Dropdown.renderOpen(graphics, mouseX, mouseY);   // overlay list, beneath tooltips
        graphics.flush();

        // Slim scrollbar on the content panel's right edge, proportional to
        // the visible window.
        if (rbMaxScroll > 0) {
            int trackTop = CT;
            int trackH = clipBottom - trackTop;
            int contentH = trackH + rbMaxScroll;
            int thumbH = Math.max(16, (int) ((long) trackH * trackH / contentH));
            int thumbY = trackTop + (int) ((long) (trackH - thumbH) * rbScroll / rbMaxScroll);
            int barX = rbPanelW - RB_X / 2;
            graphics.fill(barX, trackTop, barX + 3, clipBottom, 0x22FFFFFF);
            graphics.fill(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFD9B45B);
        }
    }
}
