/*
 * Builds a tabbed settings panel in which each row edits one static field of OutlineConfig (or of
 * PerfProbe or DeferredSilhouette) and persists it through OutlineConfigStore.save. A build pass
 * picks the builder for the current tab. That builder lays out rows top to bottom by passing a y
 * coordinate through the row helpers, each of which returns the y of the next row. Most controls,
 * after a change, hand a brand-new OutlineConfigScreen to class_310's method_1507, so labels and
 * enabled states are rebuilt from current values. The tab and the scroll offset are static, so
 * they carry over to that new instance.
 */
package com.cytador.client.ui;

import com.cytador.client.DeferredSilhouette;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.PerfProbe;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.compat.IrisCompat;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import net.minecraft.class_7923;

/**
 * Screen de configuracao das outlines: navegacao em abas a esquerda, conteudo
 * rolavel a direita, com botoes estilizados (StyledButton / OutlineSlider).
 */
public class OutlineConfigScreen extends class_437 {

    /**
     * Only the fixed title is passed up. Nothing else is initialised here, because the tab and
     * scroll values that must survive a rebuild are static.
     */
    public OutlineConfigScreen() {
        super(class_2561.method_43470("Actions & Stuff - Outline"));
    }

    // ── layout tabulado ───────────────

    /** Abas do painel. {@code advanced} = so aparece com o modo Debug ligado. */
    private enum Tab {
        OUTLINE("Outline", false),
        COLOR("Color", false),
        RUNES("Runes", false),
        ITEMS("Items", false),
        /**
         * OCCLUSION and DEBUG are the only advanced tabs, so with debugMode off the nav column
         * shows four buttons.
         */
        OCCLUSION("Occlusion", true),
        DEBUG("Debug", true);

        final String label;
        final boolean advanced;

        Tab(String label, boolean advanced) {
            this.label = label;
            this.advanced = advanced;
        }
    }

    /** Abas visiveis conforme o modo Debug. */
    private static java.util.List<Tab> visibleTabs() {
        // The order follows the enum declaration, which is also the top-to-bottom order of the nav
        // buttons that buildTabs creates.
        java.util.List<Tab> out = new java.util.ArrayList<>();
        for (Tab t : Tab.values()) {
            if (!t.advanced || OutlineConfig.debugMode) out.add(t);
        }
        return out;
    }

    /**
     * This is static so that the new instance created after every change opens on the same tab.
     * buildTabs falls back to OUTLINE when this tab is hidden.
     */
    private static Tab rbTab = Tab.OUTLINE;
    /**
     * These are placeholder values only. computeLayout overwrites rbPanelW, rbSw and rbRx, along
     * with rbNavW and rbContentX, at the start of every build, from the screen width.
     */
    private int rbPanelW = 262, rbSw = 196, rbRx = 208;

    /**
     * The initial rbContentX is RB_X plus the nav width plus RB_GAP_PANEL (8 + 96 + 8), the same
     * formula that computeLayout applies.
     */
    private int rbNavW = 96, rbContentX = 8 + 96 + 8;

    private static final int RB_HEADER_H = 30;

    /**
     * This is the y where both the first nav button and the unscrolled first content row start,
     * and also the top of the scrollbar track.
     */
    private static final int RB_CONTENT_TOP = 36;
    /**
     * This height is reserved at the bottom for the footer buttons. The scroll limit, the click
     * filter and the clip rectangle all subtract it together with the 8 px panel margin.
     */
    private static final int RB_FOOTER_H = 26;

    /** Scroll do conteudo das abas (linhas roladas). */
    private static int rbScroll = 0;

    /** Linhas-separador pendentes (y) — desenhadas depois dos widgets. */
    private final java.util.List<Integer> rbSeparatorYs = new java.util.ArrayList<>();
    /** Widgets fixos (abas da nav e rodape) que nao rolam com o conteudo. */
    private final java.util.Set<class_364> rbFixed = new java.util.HashSet<>();
    /** Icone do seletor de cor (anel RGB) e a linha onde foi emitido. */
    private static final class_2960 RB_RGB_WHEEL = class_2960.method_60655("astoutline", "textures/gui/rgb_wheel.png");
    private static final int RB_ICON = 12;
    /**
     * -1 means the wheel icon is not drawn. buildColor is the only place that sets a real y, three
     * pixels below the Pick a colour button.
     */
    private int rbColorIconY = -1;
    /**
     * RB_X is the left margin of the whole panel, RB_GAP_PANEL the gap between the nav and content
     * panels, and RB_PAD the inset of controls inside a panel.
     */
    private static final int RB_X = 8, RB_GAP_PANEL = 8, RB_PAD = 6;
    /**
     * RB_SH is the row height and RB_GAP the pitch between rows, which leaves 4 px between
     * controls. RB_HW is the reset button width that computeLayout subtracts from the control
     * width rbSw.
     */
    private static final int RB_SH = 18, RB_GAP = 22, RB_HW = 18;

    /** Pixels de tela por texel do item: converte a espessura do slider (px)
     *  para a do contorno geometrico (texels). */
    private static final float TEXEL_PER_PIXEL = 40f;

    /**
     * Reserves 7 px of row space for a divider. The line's y, one pixel under where the previous
     * row ended, is queued and drawn after the widgets during rendering, and the next row starts
     * at y + 7.
     */
    private int rbSep(int y) {
        rbSeparatorYs.add(y + 1);
        return y + 7;
    }

    /**
     * Rebuilds the widgets for the current tab. Layout must be computed before any row is built,
     * because every row helper reads rbSw, rbRx and rbContentX. The separator and fixed lists are
     * cleared so a second build on the same instance does not keep stale entries.
     */
    @Override
    protected void method_25426() {
        Dropdown.closeAny();
        computeLayout();
        rbSeparatorYs.clear();
        rbFixed.clear();
        buildTabs();
        // Rows are built already offset by the current scroll, so no separate shift is needed
        // while the scroll offset is still within the new limit.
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
        // Altura total do conteudo sem scroll: o scroll vai ate o fim dele
        // caber acima do rodape.
        int naturalBottom = y + rbScroll;
        int viewportBottom = field_22790 - RB_FOOTER_H;
        // Worked example: on a 240 px tall screen the viewport ends at 214. If the unscrolled
        // content ends at 300, the limit is 300 + 4 - 214 = 90 px. Content that fits gives 0.
        rbMaxScroll = Math.max(0, naturalBottom + 4 - viewportBottom);
        // When the tab got shorter, for example because a switch hid rows, the static rbScroll can
        // exceed the new limit. It is clamped, and the rows already placed move down by the
        // difference so the content ends just above the footer.
        if (rbScroll > rbMaxScroll) {
            int delta = rbScroll - rbMaxScroll;
            rbScroll = rbMaxScroll;
            shiftContent(delta);
        }
    }

    /* ---------- abas (coluna esquerda) ---------- */
    private void buildTabs() {
        java.util.List<Tab> visible = visibleTabs();
        // Turning debug mode off while on OCCLUSION or DEBUG would leave rbTab pointing at a
        // hidden tab, so the selection falls back to OUTLINE.
        if (!visible.contains(rbTab)) rbTab = Tab.OUTLINE;
        int y = RB_CONTENT_TOP;
        for (Tab t : visible) {
            // Nav buttons start at x = 14 (panel margin plus pad) and are 12 px narrower than the
            // nav column. They ignore rbScroll, and registering them in rbFixed keeps both
            // shiftContent and the click filter from treating them as content.
            StyledButton b = new StyledButton(8 + RB_PAD, y, rbNavW - 12, RB_SH,
                    class_2561.method_43470(t.label), () -> {
                // Clicking the active tab does nothing. Any other tab resets the static scroll to
                // the top and rebuilds the whole screen as a new instance.
                if (rbTab != t) {
                    rbTab = t;
                    rbScroll = 0;
                    class_310.method_1551().method_1507(new OutlineConfigScreen());
                }
            });
            b.selected(t == rbTab);
            rbFixed.add(method_37063(b));
            // The nav pitch is 21 px, one pixel tighter than the content rows.
            y += RB_GAP - 1;
        }
    }

    /* ---------- conteudo: Outline motor + formato da borda ---------- */
    private int buildOutline(int y) {
        // on gates nearly every row on this tab. ring additionally decides whether the RING-only
        // rows below are created at all.
        boolean on = OutlineConfig.enabled;
        boolean ring = on && OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING;
        // The master switch always passes true for active so it can be turned back on. Its own
        // state then disables the rows after it through on.
        y = switchRow(y, "Outline", true, () -> OutlineConfig.enabled,
            () -> OutlineConfig.enabled = !OutlineConfig.enabled,
                "Master switch for the whole outline effect. When OFF, every setting here is disabled (the Runes tab keeps working on its own).",
                () -> OutlineConfig.enabled = true);
        // The style dropdown below maps index 0 to RING and any other index to CONTOUR. Its help
        // text is chosen from the style active at build time, which stays current because choosing
        // an option rebuilds the screen.
        y = rbSep(y);
        // Dois motores NOMEADOS: o nome diz o custo. RING e a borda em pixels
        // de tela, que custa FPS; OUTLINE N' STUFF e a geometrica, de custo ~zero.
        y = dropdown(y, "Style",
                java.util.List.of(
                        class_2561.method_43470("§eRing§r (screen-space) §c[FPS]"),
                        class_2561.method_43470("§aOutline N' Stuff§r (hugs the texture)")),
                java.util.List.of(
                        class_2561.method_43470("§e§lRING§r §8— §7Screen-space ring, constant "
                                + "thickness in pixels. Brings glow, blur, corner mode "
                                + "and distance fade. §cCosts FPS§7: silhouette capture "
                                + "into a framebuffer, then dilate, blur and occlusion-mask "
                                + "passes every frame."),
                        class_2561.method_43470("§a§lOUTLINE N' STUFF§r §8— §7Geometric border "
                                + "hugging the item's own shape. Part of the item, so it "
                                + "sticks perfectly in first person and follows animation "
                                + "mods, and it §acosts almost nothing§7. A geometry cannot "
                                + "produce a halo: glow, blur and corners do nothing here. "
                                + "§8Named after §7Actions & Stuff§8, the Bedrock pack whose "
                                + "outline style this mode reproduces.")),
                OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING ? 0 : 1, on,
                idx -> OutlineConfig.outlineStyle = idx == 0
                        ? OutlineConfig.OutlineStyle.RING : OutlineConfig.OutlineStyle.CONTOUR,
                OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING
                        ? "RING is selected: a screen-space ring of constant thickness in pixels, with glow, blur, corner mode and distance fade. Beware, it can cost FPS: it captures a silhouette into a framebuffer, then runs dilate, blur and occlusion-mask passes every frame. Switch to OUTLINE N' STUFF for a geometric border that costs almost nothing but cannot produce a halo."
                        : "OUTLINE N' STUFF is selected: a geometric border hugging the item's own shape, reproducing the outline of the Actions & Stuff pack on Bedrock Edition, which this whole mod is named after. It is part of the item, so it sticks perfectly in first person and follows animation mods, and it costs almost nothing. A geometry cannot produce a halo, so glow, blur and corner mode do nothing here. A few items whose renderer it cannot trace keep the ring automatically. Switch to RING for the halo, at a real FPS cost.",
                () -> OutlineConfig.outlineStyle = OutlineConfig.DEF_OUTLINE_STYLE);
        // This switch is greyed when the master switch is off and is shown in both styles, unlike
        // the RING-only rows further down.
        y = switchRow(y, "Ring outlines", on, () -> OutlineConfig.ringEnabled,
                () -> OutlineConfig.ringEnabled = !OutlineConfig.ringEnabled,
                "Master switch for the RING path. Turning it OFF removes every outline that depends on it, including the fallback used by items whose shape the geometric border cannot trace, and gives back the whole budget: no silhouette capture, no dilate, no blur, no occlusion masks. The geometric border is unaffected.",
                () -> OutlineConfig.ringEnabled = true);
        y = switchRow(y, "Outline items in frames", on, () -> OutlineConfig.outlineItemFrames,
            () -> OutlineConfig.outlineItemFrames = !OutlineConfig.outlineItemFrames,
                "Outline items displayed in item frames. Turning it off saves more than their drawing: with no world item to outline, the occlusion masks and their buffers have nothing to cover and stay idle.",
                () -> OutlineConfig.outlineItemFrames = true);
        y = switchRow(y, "Outline items on entities", on, () -> OutlineConfig.outlineEntityHeld,
            () -> OutlineConfig.outlineEntityHeld = !OutlineConfig.outlineEntityHeld,
                "Outline items held by mobs and other players, and items lying on the ground. Your own held item is never affected. Same saving as above, and usually the larger one: a busy scene has many more world items than frames.",
                () -> OutlineConfig.outlineEntityHeld = true);
        // Width drives both engines: radius in screen pixels for RING, and contourThickness for
        // the geometric border. For example, 15 gives radius 15 and thickness 15 / 40 = 0.375. The
        // reset writes the same pair, so the two never disagree.
        y = slider(y, "Width", 1, 30, on, () -> (double) OutlineConfig.radius, v -> {
            OutlineConfig.radius = v.floatValue();
            /* Um texel no contorno vale uns TEXEL_PER_PIXEL px de tela;
             * o slider fala px como o radius do RING. */
            OutlineConfig.contourThickness = v.floatValue() / TEXEL_PER_PIXEL;
        },
                "Outline thickness, in screen pixels. Both styles follow it: the geometric border is measured in item texels, and one texel is worth about 40 screen pixels on a held weapon, so the two stay visually identical when you switch style.",
                () -> {
                    OutlineConfig.radius = 15f;
                    OutlineConfig.contourThickness = 15f / TEXEL_PER_PIXEL;
                });
        y = slider(y, "Intensity", 0.1, 1, on, () -> (double) OutlineConfig.intensity, v -> OutlineConfig.intensity = v.floatValue(),
                "Outline opacity. 0.1 = faint, 1.0 = fully solid. The glow halo is separate.",
                () -> OutlineConfig.intensity = 1f);
        // With CONTOUR selected or the master switch off, only the draw-distance slider follows
        // and the method returns early. The corner, glow, blur and fade rows are then never
        // created and the tab gets shorter, which the scroll clamp in the build pass absorbs.
        if (!ring) {
            y = slider(y, "Draw distance", 4, 64, on, () -> (double) OutlineConfig.contourMaxDistance,
                    v -> OutlineConfig.contourMaxDistance = v.floatValue(),
                    "Distance (in blocks) past which the border stops being drawn. Its thickness is measured on the item's own texture, so it shrinks with distance and falls below one pixel after a few blocks: past that, drawing it costs without showing. Lower this if many outlined items are visible at once.",
                    () -> OutlineConfig.contourMaxDistance = 40f);
            // Os efeitos do RING (cantos/glow/blur/distance fade) saem juntos:
            // sem o RING ativo nenhum tem o que fazer.
            return y;
        }
        // Past this point ring is true, which implies on, so these rows pass true for active
        // instead of on.
        y = rbSep(y);
        y = switchRow(y, "Sharp corners", true, () -> OutlineConfig.sharpCorners,
                () -> OutlineConfig.sharpCorners = !OutlineConfig.sharpCorners,
                "Corner mode. SHARP = square corners (Chebyshev box). ROUND = smooth/euclidean. A fine item edge always bevels a little with any screen-space dilation, proportionally to the thickness.",
                () -> OutlineConfig.sharpCorners = true);
        y = switchRow(y, "Glow halo", true, () -> OutlineConfig.outlineGlow,
                () -> OutlineConfig.outlineGlow = !OutlineConfig.outlineGlow,
                "Soft glow halo around the outline. When OFF, only the crisp solid ring is drawn (no glow, no bloom), independently of the Intensity slider.",
                () -> OutlineConfig.outlineGlow = true);
        // Glow intensity is greyed unless the halo switch is on. Its reset value of 0.0 matches
        // the OUTLINE branch of resetTab.
        y = slider(y, "Glow intensity", 0, 3, OutlineConfig.outlineGlow, () -> (double) OutlineConfig.glowAmount, v -> OutlineConfig.glowAmount = v.floatValue(),
                "Strength of the glow halo (only when Glow halo is ON). 1.0 = normal, above 1.0 adds a wide bloom.",
                () -> OutlineConfig.glowAmount = 0.0f);
        y = slider(y, "Blur", 0, 1, true, () -> (double) OutlineConfig.blur, v -> OutlineConfig.blur = v.floatValue(),
                "Edge blur. 1.0 = soft, blurry edge. 0.0 = crisp, hard edge, solid then dropping off sharply.",
                () -> OutlineConfig.blur = 0.0f);
        y = slider(y, "Distance fade", 0, 1, true, () -> (double) OutlineConfig.distanceFade, v -> OutlineConfig.distanceFade = v.floatValue(),
                "How much outlines dim with distance. 0 = no fade, 1 = strong fade.",
                () -> OutlineConfig.distanceFade = 0.7f);
        return y;
    }

    /* ---------- conteudo: Color mode + RGB ---------- */
    private int buildColor(int y) {
        // This is cleared before the rows are built. The real y is set only once the Pick a colour
        // button has been placed.
        rbColorIconY = -1;
        boolean on = OutlineConfig.enabled;
        // hsvOn enables the picker and the RGB sliders only in MANUAL mode with the master switch
        // on.
        boolean hsvOn = on && OutlineConfig.colorMode == OutlineConfig.ColorMode.MANUAL;
        // Indexes 0, 1 and 2 correspond to MANUAL, CHAMELEON and RARITY in both directions. Any
        // other index coming back from the list falls through the default branch to MANUAL.
        y = dropdown(y, "Colour", java.util.List.of(
                class_2561.method_43470("§eManual§r (RGB sliders)"),
                class_2561.method_43470("§bChameleon§r (per-item texture)"),
                class_2561.method_43470("§dBy rarity§r (6 tiers)")),
                switch (OutlineConfig.colorMode) {
                    case MANUAL -> 0;
                    case CHAMELEON -> 1;
                    case RARITY -> 2;
                }, on, idx -> OutlineConfig.colorMode = switch (idx) {
                    case 1 -> OutlineConfig.ColorMode.CHAMELEON;
                    case 2 -> OutlineConfig.ColorMode.RARITY;
                    default -> OutlineConfig.ColorMode.MANUAL;
                },
                "Where outline colors come from. MANUAL = the HSV sliders below. "
                        + "CHAMELEON = each item's own texture color. BY RARITY = a 6-tier "
                        + "value system: Common white, Uncommon green, Rare blue, Epic purple, "
                        + "Legendary yellow, Mythic red. Per-item overrides live in the Items tab.",
                () -> OutlineConfig.colorMode = OutlineConfig.DEF_COLOR_MODE);
        y = rbSep(y);
        // The leading spaces in the label leave room for the 12 px wheel icon drawn at contentX()
        // + 5 during rendering. The button opens ColorPickerScreen with this screen passed in.
        StyledButton pick = new StyledButton(contentX(), y, rbSw, RB_SH, class_2561.method_43470("   Pick a colour"),
                () -> class_310.method_1551().method_1507(new ColorPickerScreen(this)));
        pick.field_22763 = hsvOn;
        method_37063(pick);
        // Shifting 3 px down centres the 12 px icon on the 18 px row.
        rbColorIconY = y + 3;
        // The reset arrow for this row sets all three channels back to 1, i.e. white.
        addHelpReset(y, "Opens a colour gradient: hue across, brightness down. Only used in Manual colour mode.",
            () -> { OutlineConfig.colorR = 1f; OutlineConfig.colorG = 1f; OutlineConfig.colorB = 1f; });
        // This row uses a plain button instead of a row helper, so the y advance and the reset
        // button are added by hand.
        y += RB_GAP;
        // The sliders work in 0-255 while the config stores 0-1. The getter rounds colorR * 255
        // and the setter divides by 255, so a slider at 128 stores about 0.502 and reads back as
        // 128.
        y = slider(y, "Red", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorR * 255f), v -> OutlineConfig.colorR = v.floatValue() / 255f,
            "Manual outline colour — red channel (0-255). Only used in Manual colour mode.",
            () -> OutlineConfig.colorR = 1f);
        y = slider(y, "Green", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorG * 255f), v -> OutlineConfig.colorG = v.floatValue() / 255f,
            "Manual outline colour — green channel (0-255). Only used in Manual colour mode.",
            () -> OutlineConfig.colorG = 1f);
        y = slider(y, "Blue", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorB * 255f), v -> OutlineConfig.colorB = v.floatValue() / 255f,
            "Manual outline colour — blue channel (0-255). Only used in Manual colour mode.",
            () -> OutlineConfig.colorB = 1f);
        y = rbSep(y);
        y = switchRow(y, "Durability warning", on, () -> OutlineConfig.durabilityWarning,
                () -> OutlineConfig.durabilityWarning = !OutlineConfig.durabilityWarning,
                "Pulses the outline red when the held item is nearly broken (last fifth of its durability). "
                        + "Overrides the colour mode while it lasts. Vanilla only shows this on a "
                        + "three-pixel bar in the corner of the screen, which is unreadable mid-fight.",
                () -> OutlineConfig.durabilityWarning = true);
        y = switchRow(y, "Hit flash", on, () -> OutlineConfig.hitFlash,
                () -> OutlineConfig.hitFlash = !OutlineConfig.hitFlash,
                "Flashes the held weapon's outline green when one of your projectiles hits an entity. "
                        + "Works with any modded ranged weapon: the trigger reads who caused the damage, "
                        + "not which weapon fired it, so nothing has to be declared. Melee is excluded, it already has its own feedback.",
                () -> OutlineConfig.hitFlash = true);
        // Hit sound is editable only when both the master switch and Hit flash are on.
        y = switchRow(y, "Hit sound", on && OutlineConfig.hitFlash, () -> OutlineConfig.hitFlashSound,
                () -> OutlineConfig.hitFlashSound = !OutlineConfig.hitFlashSound,
                "Plays the arrow hit sound on every hit, the one many resource packs replace with a ding. "
                        + "Vanilla only plays it when you hit a PLAYER, so it stays silent against mobs.",
                () -> OutlineConfig.hitFlashSound = true);
        boolean rarity = on && OutlineConfig.colorMode == OutlineConfig.ColorMode.RARITY;
        y = rbSep(y);
        // This button is built with class_4185's builder rather than StyledButton. Both its label
        // and its active flag follow rarity, and the RarityOverrideScreen it opens receives this
        // screen.
        class_4185 rarityBtn = class_4185.method_46430(
                class_2561.method_43470(rarity
                        ? "§d✎ Edit per-item rarity…"
                        : "§7per-item rarity (BY RARITY only)"),
                b -> class_310.method_1551().method_1507(new RarityOverrideScreen(this)))
                .method_46434(contentX(), y, rbSw, RB_SH).method_46431();
        rarityBtn.field_22763 = rarity;
        method_37063(rarityBtn);
        // The reset arrow here empties every per-item rarity override at once.
        addHelpReset(y, "Open a searchable list of every enchantable item to set each one's rarity tier "
                + "individually. Click an item to cycle its tier (right-click = previous). These overrides "
                + "win over Apotheosis and the automatic tiers. Only available in BY RARITY color mode.",
                () -> OutlineConfig.rarityOverrides.clear());
        y += RB_GAP;
        return y;
    }

    /* ---------- conteudo: Rune particles ---------- */
    private int buildRunes(int y) {
        // This value is read before the switch row is built. Since flipping the switch rebuilds
        // the screen, the dependent rows always see the current value.
        boolean particles = OutlineConfig.enchantParticles;
        // As opcoes abaixo so ficam ativas com as runas ligadas.
        y = switchRow(y, "Enchant runes", true, () -> OutlineConfig.enchantParticles,
            () -> OutlineConfig.enchantParticles = !OutlineConfig.enchantParticles,
                "Floating rune particles rising from enchanted (and whitelisted) items. "
                        + "Works even when the outline itself is OFF.",
                () -> OutlineConfig.enchantParticles = true);
        y = rbSep(y);
        // Com o mod "Inventory Particles" presente, as runas podem usar os
        // sprites que ele gera do proprio item segurado.
        if (InventoryParticlesCompat.isPresent()) {
            // Index 0 means DEFAULT and any other index means INVENTORY_PARTICLES. Without the
            // compat mod, this row and its divider are skipped entirely.
            y = dropdown(y, "Texture", java.util.List.of(
                    class_2561.method_43470("§fDefault§r (enchant runes)"),
                    class_2561.method_43470("§bInventory Particles§r (item's own)")),
                    OutlineConfig.runeTexture == OutlineConfig.RuneTexture.DEFAULT ? 0 : 1,
                    particles, idx -> OutlineConfig.runeTexture = idx == 0
                            ? OutlineConfig.RuneTexture.DEFAULT
                            : OutlineConfig.RuneTexture.INVENTORY_PARTICLES,
                    "Where the runes take their look from. DEFAULT = this mod's own rune sprites. "
                            + "INVENTORY PARTICLES = the sprites that mod bakes from the item itself, "
                            + "so the particles look like what you are holding. Its own particles only "
                            + "exist inside an open screen, so we borrow its sprites and carry them "
                            + "with our world particles.",
                    () -> OutlineConfig.runeTexture = OutlineConfig.RuneTexture.DEFAULT);
            y = rbSep(y);
        }
        // The three rune sliders are greyed while runes are off. Their reset values (0.8, 0.8,
        // 1.5) match the RUNES branch of resetTab.
        y = slider(y, "Rune glow", 0, 3, particles, () -> (double) OutlineConfig.glowIntensity, v -> OutlineConfig.glowIntensity = v.floatValue(),
            "Brightness of the glow around the first-person hand runes.",
                () -> OutlineConfig.glowIntensity = 0.8f);
        y = slider(y, "Rune size", 0.3, 3, particles, () -> (double) OutlineConfig.particleScale, v -> OutlineConfig.particleScale = v.floatValue(),
            "Size of the rune particles. 1.0 = default.", () -> OutlineConfig.particleScale = 0.8f);
        y = slider(y, "Rune density", 0.25, 4, particles, () -> (double) OutlineConfig.particleDensity, v -> OutlineConfig.particleDensity = v.floatValue(),
            "How many rune particles spawn. 1.0 = default, higher = denser.",
                () -> OutlineConfig.particleDensity = 1.5f);
        return y;
    }

    /* ---------- conteudo: Occlusion ---------- */
    private int buildOcclusion(int y) {
        // All three occlusion rows pass true for active, so they stay editable even with the
        // outline master switch off.
        y = switchRow(y, "Mob occlusion", true, () -> OutlineConfig.mobBodyOcclusion,
            () -> OutlineConfig.mobBodyOcclusion = !OutlineConfig.mobBodyOcclusion,
                "Outlines get cut where a mob's body is in front of the item. Costs a re-render "
                        + "of the bodies of mobs holding an outlined item — turn it off if you want "
                        + "that cost back.",
                () -> OutlineConfig.mobBodyOcclusion = true);
        y = rbSep(y);
        y = switchRow(y, "Force deferred capture", true, () -> OutlineConfig.forceDeferred,
            () -> OutlineConfig.forceDeferred = !OutlineConfig.forceDeferred,
                "Capture path when NO shader pack is active. AUTO (inline) tests depth per pixel "
                        + "against the real scene, which gives much better occlusion behind blocks. "
                        + "FORCED replays the capture at the GUI pass and occludes by raycast "
                        + "instead — only useful if a rendering mod breaks the inline path. "
                        + "Under a shader pack the deferred path is always used regardless.",
                () -> OutlineConfig.forceDeferred = false);
        y = switchRow(y, "Arm mask (shaders)", true, () -> OutlineConfig.playerMaskUnderShaders,
            () -> OutlineConfig.playerMaskUnderShaders = !OutlineConfig.playerMaskUnderShaders,
                "Lets your arm and body occlude the outline of the item you hold, UNDER a shader "
                        + "pack. Some sensitive packs (Euphoria Patches) dislike this capture — turn "
                        + "it off if shadows misbehave. Without shaders it is always on.",
                () -> OutlineConfig.playerMaskUnderShaders = true);
        return y;
    }

    /* ---------- conteudo: Items ---------- */
    private int buildItems(int y) {
        // The held stack comes from mc.field_1724.method_6047(), or the empty
        // class_1799.field_8037 when field_1724 is null. An empty stack yields a null heldId,
        // which disables the three per-item buttons and turns their labels into hints.
        class_310 mc = class_310.method_1551();
        class_1799 held = mc.field_1724 != null ? mc.field_1724.method_6047() : class_1799.field_8037;
        class_2960 heldId = held.method_7960() ? null : class_7923.field_41178.method_10221(held.method_7909());
        // Membership is tested on the registry id string, the same form stored in customItemIds
        // and in both blacklists.
        boolean listed = heldId != null && OutlineConfig.customItemIds.contains(heldId.toString());
        String label = heldId == null ? "§7Hold an item to add it"
                : listed ? ("§c\u2212 Remove " + held.method_7964().getString())
                : ("§a+ Add " + held.method_7964().getString());
        // remove returns false when the id was absent, so one click adds a missing id or removes a
        // present one. OutlineTargets.invalidateCustom runs after either change.
        y = toggle(y, label, heldId != null, () -> {
            if (heldId == null) return;
            String id = heldId.toString();
            if (!OutlineConfig.customItemIds.remove(id)) OutlineConfig.customItemIds.add(id);
            OutlineTargets.invalidateCustom();
        }, "Whitelist the item currently in your main hand, so it gets an outline even when "
                + "it is not enchanted. Click again to remove it.", () -> {});
        // This button is active only while the whitelist has entries. The count in its label is
        // read at build time and stays accurate because clearing rebuilds the screen.
        y = toggle(y, "§7Clear whitelist (" + OutlineConfig.customItemIds.size() + ")",
                !OutlineConfig.customItemIds.isEmpty(), () -> {
            OutlineConfig.customItemIds.clear();
            OutlineTargets.invalidateCustom();
        }, "Remove every manually whitelisted item. Enchanted items are unaffected — they are always outlined.",
                () -> {});
        y = rbSep(y);
        boolean offListed = heldId != null && OutlineConfig.blacklistOff.contains(heldId.toString());
        String offLabel = heldId == null ? "§8No outline — hold an item"
                : offListed ? ("§c\u2212 No outline: " + held.method_7964().getString())
                : ("§7+ No outline: " + held.method_7964().getString());
        // This is the same add-or-remove toggle, applied to blacklistOff. The action saves on its
        // own, and the toggle helper then saves again before rebuilding.
        y = toggle(y, offLabel, heldId != null, () -> {
            if (heldId == null) return;
            String id = heldId.toString();
            if (!OutlineConfig.blacklistOff.remove(id)) OutlineConfig.blacklistOff.add(id);
            OutlineConfigStore.save();
        }, "Removes the outline from the held item entirely. Use this when a mod's renderer "
                + "breaks the picture rather than merely drawing a wrong border. Click again to remove.",
                () -> {});
        boolean ringListed = heldId != null && OutlineConfig.blacklistRing.contains(heldId.toString());
        String ringLabel = heldId == null ? "§8Force ring — hold an item"
                : ringListed ? ("§c\u2212 Force ring: " + held.method_7964().getString())
                : ("§7+ Force ring: " + held.method_7964().getString());
        // This is the same pattern applied to blacklistRing. Neither toggle checks the other list,
        // so one id can sit in both blacklists at once.
        y = toggle(y, ringLabel, heldId != null, () -> {
            if (heldId == null) return;
            String id = heldId.toString();
            if (!OutlineConfig.blacklistRing.remove(id)) OutlineConfig.blacklistRing.add(id);
            OutlineConfigStore.save();
        }, "Keeps the outline but forces the RING style on the held item. Use this when its "
                + "geometric border is misplaced: the ring is built in screen space from what the "
                + "game actually draws, so it cannot drift. Click again to remove.", () -> {});
        // The count adds both blacklist sizes, so 2 entries in one list and 1 in the other show 3.
        // The button is inactive at 0.
        y = toggle(y, "§7Clear blacklist ("
                        + (OutlineConfig.blacklistOff.size() + OutlineConfig.blacklistRing.size()) + ")",
                OutlineConfig.blacklistOff.size() + OutlineConfig.blacklistRing.size() > 0, () -> {
            OutlineConfig.blacklistOff.clear();
            OutlineConfig.blacklistRing.clear();
            OutlineConfigStore.save();
        }, "Empties both blacklists. The per-mod compatibility files shipped with the mod are "
                + "not affected: they live in code, not in your config.", () -> {});
        // Every row on this tab passes an empty reset, so its arrow only saves and rebuilds. The
        // tab-wide reset clears the whitelist alone.
        y = rbSep(y);
        return y;
    }

    /* ---------- conteudo: Debug ---------- */
    private int buildDebug(int y) {
        // Flipping the overlay also calls PerfProbe.reset. The reset arrow, by contrast, only sets
        // enabled to false.
        y = switchRow(y, "Perf overlay", true, () -> PerfProbe.enabled, () -> {
            PerfProbe.enabled = !PerfProbe.enabled;
            PerfProbe.reset();
        }, "Per-frame timing overlay: real frame time, our exact share of it, cost of each "
                + "stage with its worst case, and load counters (items, mobs, vertices, draws, "
                + "framebuffer binds).",
                () -> PerfProbe.enabled = false);
        y = rbSep(y);
        // Each flip of the cache flag, in either direction, is followed by
        // DeferredSilhouette.invalidateMeshCache.
        y = switchRow(y, "Flat mesh cache", true, () -> DeferredSilhouette.flatCacheEnabled, () -> {
            DeferredSilhouette.flatCacheEnabled = !DeferredSilhouette.flatCacheEnabled;
            DeferredSilhouette.invalidateMeshCache();
        }, "Cache of pre-flattened model geometry (a big part of the performance work). "
                + "Turning it OFF falls back to the original per-frame path — use it to check "
                + "whether a rendering oddity comes from the cache.",
                () -> DeferredSilhouette.flatCacheEnabled = true);
        y = switchRow(y, "Spawn mask overlay", true, () -> OutlineConfig.debugSpawnMask,
            () -> OutlineConfig.debugSpawnMask = !OutlineConfig.debugSpawnMask,
                "Draws, in green, the silhouette cells used to place rune particles on 3D/BEWLR "
                        + "items. Compare it with where the runes actually appear to diagnose a "
                        + "placement offset.",
                () -> OutlineConfig.debugSpawnMask = false);
        y = switchRow(y, "Silhouette preview", true, () -> OutlineConfig.debugShowSilhouette,
            () -> OutlineConfig.debugShowSilhouette = !OutlineConfig.debugShowSilhouette,
                "Shows the raw silhouette framebuffer in a corner of the screen.",
                () -> OutlineConfig.debugShowSilhouette = false);
        y = switchRow(y, "Outline everything", true, () -> OutlineConfig.forceOutlineAll,
            () -> OutlineConfig.forceOutlineAll = !OutlineConfig.forceOutlineAll,
                "Outlines EVERY item, ignoring the enchant check and the whitelist. Stress test "
                        + "— expect a heavy scene to cost a lot.",
                () -> OutlineConfig.forceOutlineAll = false);
        return y;
    }

    /**
     * Reset DA ABA + fechar, no rodape do painel de conteudo.
     */
    private void buildFooter() {
        // The footer sits at screen height minus 30, four pixels below the content clip bottom at
        // height minus 34, so it never shares space with a scrolling row. On a 240 px screen it
        // starts at 210.
        int y = field_22790 - RB_FOOTER_H - 8 + 4;
        // The two buttons split the control width with RB_PAD between them. With rbSw at 216, each
        // is 105 px wide and the second starts at contentX() + 111.
        int half = (rbSw - RB_PAD) / 2;
        // Reset tab clears the current tab's settings, saves, then rebuilds as a new instance so
        // every row shows the restored values.
        rbFixed.add(method_37063(new StyledButton(contentX(), y, half, RB_SH, class_2561.method_43470("Reset tab"),
                () -> {
                    resetTab();
                    OutlineConfigStore.save();
                    class_310.method_1551().method_1507(new OutlineConfigScreen());
                })));
        // Close calls method_25419 directly and is drawn in the selected style.
        rbFixed.add(method_37063(new StyledButton(contentX() + half + RB_PAD, y, half, RB_SH,
                class_2561.method_43470("Close"), this::method_25419).selected(true)));
    }

    /** Reseta apenas as settings exibidas na aba atual. */
    private void resetTab() {
        // Only the current tab's branch runs. Each value written matches the reset lambda of the
        // corresponding row, for example radius 15 with thickness 15 / 40, and distanceFade 0.7.
        // COLOR also resets the hsv fields, which no row displays.
        switch (rbTab) {
            case OUTLINE -> {
                OutlineConfig.enabled = true;
                OutlineConfig.outlineStyle = OutlineConfig.DEF_OUTLINE_STYLE;
                OutlineConfig.sharpCorners = true;
                OutlineConfig.radius = 15f;
                OutlineConfig.contourThickness = 15f / 40f;
                OutlineConfig.contourMaxDistance = 40f;
                OutlineConfig.intensity = 1f;
                OutlineConfig.outlineGlow = true;
                OutlineConfig.glowAmount = 0.0f;
                OutlineConfig.blur = 0.0f;
                OutlineConfig.distanceFade = 0.7f;
            }
            case COLOR -> {
                OutlineConfig.colorMode = OutlineConfig.DEF_COLOR_MODE;
                OutlineConfig.rarityOverrides.clear();
                OutlineConfig.colorR = 1f; OutlineConfig.colorG = 1f; OutlineConfig.colorB = 1f;
                OutlineConfig.hsvH = 0f; OutlineConfig.hsvS = 0f; OutlineConfig.hsvV = 1f;
                OutlineConfig.durabilityWarning = true;
                OutlineConfig.hitFlash = true;
                OutlineConfig.hitFlashSound = true;
            }
            case RUNES -> {
                OutlineConfig.enchantParticles = true;
                OutlineConfig.runeTexture = OutlineConfig.DEF_RUNE_TEXTURE;
                OutlineConfig.glowIntensity = 0.8f; OutlineConfig.particleScale = 0.8f; OutlineConfig.particleDensity = 1.5f;
            }
            case ITEMS -> { OutlineConfig.customItemIds.clear(); OutlineTargets.invalidateCustom(); }
            case OCCLUSION -> {
                OutlineConfig.mobBodyOcclusion = true;
                OutlineConfig.forceDeferred = false;
                OutlineConfig.playerMaskUnderShaders = true;
            }
            case DEBUG -> {
                PerfProbe.enabled = false;
                DeferredSilhouette.flatCacheEnabled = true;
                OutlineConfig.debugSpawnMask = false;
                OutlineConfig.debugShowSilhouette = false;
                OutlineConfig.forceOutlineAll = false;
            }
        }
    }

    /* ---------- helpers de linha ---------- */

    /** Larguras e posicoes do painel conforme a largura da tela. */
    private void computeLayout() {
        // Worked example for an 854 px wide screen: nav is 136 bounded to 78..104, giving 104;
        // content is 256 bounded to 176..250, giving 250. That yields rbContentX = 8 + 104 + 8 =
        // 120, rbPanelW = 120 + 250 + 8 = 378, rbSw = 250 - 12 - 4 - 18 = 216 and rbRx = 120 + 6 +
        // 216 + 4 = 346.
        rbNavW = class_3532.method_15340((int) (field_22789 * 0.16F), 78, 104);
        int contentW = class_3532.method_15340((int) (field_22789 * 0.3F), 176, 250);
        rbContentX = RB_X + rbNavW + RB_GAP_PANEL;
        rbPanelW = rbContentX + contentW + RB_GAP_PANEL;
        // The 12 px is the control pad on both sides, the 4 px is the gap before the reset button,
        // and RB_HW is that button's width. The reset arrow therefore ends RB_PAD inside the
        // content panel: 346 + 18 = 364 = 120 + 250 - 6.
        rbSw = contentW - 12 - 4 - RB_HW;
        rbRx = rbContentX + RB_PAD + rbSw + 4;
    }

    /** X dos controles: um pad para dentro do painel de conteudo. */
    private int contentX() {
        return rbContentX + RB_PAD;
    }

    /**
     * This overload has no per-option descriptions. It passes null, which the full version treats
     * as having none to attach.
     */
    private int dropdown(int y, String name, java.util.List<class_2561> options, int selected,
                         boolean active, java.util.function.IntConsumer onSelect, String desc, Runnable reset) {
        return dropdown(y, name, options, null, selected, active, onSelect, desc, reset);
    }

    private int dropdown(int y, String name, java.util.List<class_2561> options,
                         java.util.List<class_2561> perOption, int selected, boolean active,
                         java.util.function.IntConsumer onSelect, String desc, Runnable reset) {
        // The chosen index is applied, saved and followed by a full rebuild, so rows whose active
        // flag or help text depend on the choice are recreated.
        Dropdown d = new Dropdown(contentX(), y, rbSw, RB_SH, name, options, selected, 8, idx -> {
            onSelect.accept(idx);
            OutlineConfigStore.save();
            class_310.method_1551().method_1507(new OutlineConfigScreen());
        });
        if (perOption != null) d.withDescriptions(perOption);
        // Every row helper stores the caller's active condition in field_22763 on the widget it
        // creates.
        d.field_22763 = active;
        method_37063(help(d, desc));
        addHelpReset(y, desc, reset);
        return y + RB_GAP;
    }

    private int switchRow(int y, String label, boolean active, java.util.function.BooleanSupplier value,
                          Runnable onToggle, String desc, Runnable reset) {
        // The switch receives the getter as a supplier. A flip runs onToggle, saves, and rebuilds
        // so that other rows' active flags catch up.
        ToggleSwitch sw = new ToggleSwitch(contentX(), y, rbSw, RB_SH, class_2561.method_43470(label), value,
                () -> {
            onToggle.run();
            OutlineConfigStore.save();
            class_310.method_1551().method_1507(new OutlineConfigScreen());
        });
        sw.field_22763 = active;
        method_37063(help(sw, desc));
        addHelpReset(y, desc, reset);
        return y + RB_GAP;
    }

    /**
     * Colore a descricao do tooltip: primeira frase em branco, resto em cinza,
     * com destaque para os nomes dos estilos, os avisos de custo e ON/OFF.
     * Descricoes vazias ou que ja trazem codigos de cor voltam intactas.
     */
    private static String rbColorize(String desc) {
        // Null or empty descriptions are returned as they are.
        if (desc == null || desc.isEmpty()) return desc;
        // Descricoes que ja vem com § proprio nao mudam.
        if (desc.indexOf('§') >= 0) return desc;
        String body = desc;
        StringBuilder sb = new StringBuilder();
        // Primeira frase em branco, resto em cinza.
        int cut = body.indexOf(". ");
        // Worked example: "Size of the rune particles. 1.0 = default." becomes "§fSize of the rune
        // particles.§7 1.0 = default.". The cut must leave text after it; a description without ".
        // " is white throughout.
        if (cut > 0 && cut < body.length() - 2) {
            sb.append("§f").append(body, 0, cut + 1).append("§7")
              .append(body.substring(cut + 1));
        } else {
            sb.append("§f").append(body);
        }
        String out = sb.toString();
        // Nomes dos estilos no proprio tom (RING amarelo, OUTLINE N' STUFF
        // verde), avisos de custo em vermelho, ON/OFF em dourado; depois de
        // cada destaque a cor volta ao cinza.
        out = out.replace("RING", "§e§lRING§r§7");
        out = out.replace("OUTLINE N' STUFF", "§a§lOUTLINE N' STUFF§r§7");
        for (String w : new String[]{"can cost FPS", "Stress test", "expect a"}) {
            out = out.replace(w, "§c" + w + "§7");
        }
        // The leading space restricts these to words that follow a space: "When OFF, every"
        // becomes "When §6OFF§7, every". An ON or OFF at the very start of the text sits after the
        // "§f" prefix and is not matched.
        out = out.replace(" OFF", " §6OFF§7").replace(" ON", " §6ON§7");
        return out;
    }

    private int toggle(int y, String label, boolean active, Runnable onClick, String desc, Runnable reset) {
        // Plain button rows run the action, save and rebuild. The Items tab uses them because its
        // labels are computed from the held item at build time.
        StyledButton b = new StyledButton(contentX(), y, rbSw, RB_SH, class_2561.method_43470(label), () -> {
            onClick.run();
            OutlineConfigStore.save();
            class_310.method_1551().method_1507(new OutlineConfigScreen());
        });
        b.field_22763 = active;
        method_37063(help(b, desc));
        addHelpReset(y, desc, reset);
        return y + RB_GAP;
    }

    private int slider(int y, String label, double min, double max, boolean active,
                       java.util.function.Supplier<Double> getter, java.util.function.Consumer<Double> setter,
                       String desc, Runnable reset) {
        // Unlike the other row helpers, a slider change saves but does not rebuild the screen. No
        // row's active flag reads a slider value, so nothing else needs refreshing.
        OutlineSlider s = new OutlineSlider(contentX(), y, rbSw, RB_SH, label, min, max, getter, v -> {
            setter.accept(v); OutlineConfigStore.save();
        });
        s.field_22763 = active;
        method_37063(help(s, desc));
        addHelpReset(y, desc, reset);
        return y + RB_GAP;
    }

    /** Botao de reset POR CONFIGURACAO, ao lado da linha. */
    private void addHelpReset(int y, String desc, Runnable resetAction) {
        // Every row gets one of these at rbRx, sized RB_SH square. Even an empty reset action
        // still triggers a save and a rebuild.
        IconButton reset = new IconButton(rbRx, y, RB_SH, "\u21ba", 2.3f, () -> {
            resetAction.run();
            OutlineConfigStore.save();
            class_310.method_1551().method_1507(new OutlineConfigScreen());
        });
        reset.method_47400(class_7919.method_47407(class_2561.method_43470("Reset this setting to its default value.")));
        method_37063(reset);
    }

    /** Anexa uma descricao curta como tooltip ao widget e o devolve. */
    private <T extends class_339> T help(T w, String desc) {
        // Descriptions pass through rbColorize before becoming the tooltip, so plain help text
        // gets its colour codes at this point.
        w.method_47400(class_7919.method_47407(class_2561.method_43470(rbColorize(desc))));
        return w;
    }

    /* ---------- labels que refletem o estado ---------- */
    private String toggleLabel() {
        return OutlineConfig.enabled ? "§aOutline: ON§r (click to disable)" : "§cOutline: OFF§r (click to enable)";
    }

    private String colorModeLabel() {
        return switch (OutlineConfig.colorMode) {
            case MANUAL -> "§ecolor: manual§r (HSV sliders)";
            case CHAMELEON -> "§bcolor: chameleon§r (per-item texture)";
            case RARITY -> "§dcolor: by rarity§r (6 tiers by item value)";
        };
    }

    /** Proximo modo de cor no ciclo. */
    private static OutlineConfig.ColorMode nextColorMode(OutlineConfig.ColorMode m) {
        // The cycle is MANUAL, CHAMELEON, RARITY and back to MANUAL. The switch covers all three
        // constants, so no default branch is needed.
        return switch (m) {
            case MANUAL -> OutlineConfig.ColorMode.CHAMELEON;
            case CHAMELEON -> OutlineConfig.ColorMode.RARITY;
            case RARITY -> OutlineConfig.ColorMode.MANUAL;
        };
    }

    private String particlesLabel() {
        return OutlineConfig.enchantParticles ? "§bparticles: ON" : "§7particles: OFF";
    }

    private String outlineGlowLabel() {
        return OutlineConfig.outlineGlow ? "§aoutline glow: ON§r (soft halo)" : "§7outline glow: OFF§r (ring only)";
    }

    private String cornersLabel() {
        return OutlineConfig.sharpCorners ? "§bcorners: SHARP§r (square)" : "§bcorners: ROUND§r (smooth)";
    }

    private String styleLabel() {
        return OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.CONTOUR
                ? "§astyle: Outline N' Stuff§r (hugs the texture)" : "§estyle: RING§r (screen-space)";
    }

    /**
     * Sem fundo: a tela nao desenha panorama, blur nem escurecimento.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
    }

    /* Scroll do conteudo: move os widgets da faixa rolavel e os separadores. */
    private void shiftContent(int delta) {
        // Moves every widget not in rbFixed by delta, including the per-row reset buttons, then
        // moves the queued separator positions.
        for (class_364 c : method_25396()) {
            if (c instanceof class_339 w
                    && !rbFixed.contains(w)) {
                w.method_46419(w.method_46427() + delta);
            }
        }
        // Separators are plain ints drawn later, so they must move by the same delta to stay
        // between their rows.
        for (int k = 0; k < rbSeparatorYs.size(); k++) {
            rbSeparatorYs.set(k, rbSeparatorYs.get(k) + delta);
        }
    }

    /**
     * Recomputed on every build from the content height. A value of 0 means the tab fits, and
     * scrolling is then passed to the superclass.
     */
    private int rbMaxScroll = 0;
    /** Linhas roladas por "notch"/clique da seta. */
    private static final int RB_SCROLL_STEP = 20;

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Clicks go first to an open dropdown list, which may extend over other rows.
        if (Dropdown.clickOpen(mouseX, mouseY)) return true;
        // Acima ou abaixo da area rolavel as linhas ficam cortadas: ali so as
        // abas da nav e o rodape recebem o clique.
        if (mouseY < 32 + 1 || mouseY >= Math.max(RB_CONTENT_TOP + 1, field_22790 - 8 - RB_FOOTER_H)) {
            // Only rbFixed members are offered the click here, so rows scrolled under the header
            // or footer cannot be clicked while clipped out of view. The bounds (33 and height
            // minus 34) match the clip rectangle used in rendering.
            for (class_364 c : method_25396()) {
                if (rbFixed.contains(c) && c.method_25402(mouseX, mouseY, button)) return true;
            }
            return false;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double x, double y, double scrollX, double scrollY) {
        // Scroll sobre dropdown aberto rola a LISTA (nunca a tela por baixo).
        if (Dropdown.scrollOpen(scrollY)) return true;
        // With nothing to scroll, the event goes to the superclass unchanged.
        if (rbMaxScroll <= 0) return super.method_25401(x, y, scrollX, scrollY);
        // Worked example: with rbScroll at 40, one notch with scrollY = 1 gives a target of 40 -
        // 20 = 20, and shiftContent(+20) moves the rows down 20 px. The target is bounded to
        // 0..rbMaxScroll, and the event is consumed even when the scroll is already at a limit.
        int target = class_3532.method_15340(rbScroll - (int) (scrollY * RB_SCROLL_STEP), 0, rbMaxScroll);
        if (target != rbScroll) {
            shiftContent(rbScroll - target);   // scroll "para baixo" sobe o conteudo
            rbScroll = target;
        }
        return true;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        method_25420(g, mouseX, mouseY, partialTick);

        // 32 is the panel top, the same value the click filter uses. The header panel spans y 2 to
        // 28, with a height of panelTop - 6 = 26.
        int panelTop = 32;

        /* Cabecalho: a marca ocupa toda a largura do painel. */
        int rbHeaderW = rbPanelW - 16;
        UiStyle.panel(g, RB_X, 2, rbHeaderW, panelTop - 6);
        UiStyle.header(g, field_22793, RB_X, 2, 14, rbHeaderW, "AS-Outline");

        // Paineis: nav (esquerda) + conteudo (direita).
        int panelBottom = field_22790 - 8;
        UiStyle.panel(g, RB_X, panelTop, rbNavW, panelBottom - panelTop);
        UiStyle.panel(g, rbContentX, panelTop, rbPanelW - rbContentX - RB_X, panelBottom - panelTop);

        // Widgets do conteudo sob scissor (rolam); os da NAV (botoes das abas)
        // e o rodape ficam fora do scissor. Com um dropdown aberto, nenhum
        // widget por baixo recebe hover.
        int mx = Dropdown.isAnyOpen() ? -1 : mouseX, my = Dropdown.isAnyOpen() ? -1 : mouseY;
        // This is the same bottom edge as the click filter. The max keeps at least one pixel of
        // clip height on very short screens.
        int clipBottom = Math.max(RB_CONTENT_TOP + 1, panelBottom - RB_FOOTER_H);
        // Worked example for an 854 x 240 screen: the clip spans x 121 to 370 and y 33 to 206.
        g.method_44379(rbContentX + 1, panelTop + 1, rbPanelW - RB_X, clipBottom);
        // Zebra: faixa clara em linhas alternadas da coluna de controles.
        int rbStripe = 0;
        // Rows are counted by widgets whose x equals contentX(), so the reset buttons at rbRx are
        // not counted. Every other counted widget gets a faint band that extends 2 px above and
        // below it.
        for (class_4068 c : field_33816) {
            if (c instanceof class_339 w
                    && w.method_46426() == contentX()) {
                if (rbStripe++ % 2 == 0) {
                    g.method_25294(rbContentX + 2, w.method_46427() - 2,
                            rbPanelW - RB_X - 2, w.method_46427() + w.method_25364() + 2,
                            0x12FFFFFF);
                }
            }
        }
        // Everything right of the nav is drawn clipped, including the reset arrows and the footer.
        // The footer lies below the clip bottom, so this pass hides it and the unclipped pass
        // below shows it.
        for (class_4068 c : field_33816) {
            if (c instanceof class_339 w
                    && w.method_46426() >= rbContentX) {
                c.method_25394(g, mx, my, partialTick);
            }
        }
        for (int sepY : rbSeparatorYs) UiStyle.separator(g, contentX(), sepY, rbSw);
        if (rbColorIconY >= 0) {
            g.method_25290(RB_RGB_WHEEL,
                contentX() + 5, rbColorIconY, 0.0F, 0.0F, RB_ICON, RB_ICON, RB_ICON, RB_ICON);
        }
        g.method_44380();
        // Widgets de FORA do conteudo (nav/rodape) renderizam depois, sem scissor.
        for (class_4068 c : field_33816) {
            if (c instanceof class_339 w
                    && (w.method_46426() < rbContentX || rbFixed.contains(w))) {
                w.method_25394(g, mx, my, partialTick);
            }
        }

        // Dica no cabecalho: estado dos shaders + tecla que abre esta tela.
        String rbHint = (IrisCompat.isShaderPackActive() ? "shaders on" : "no shader") + " · key " + OutlineKeybinds.OPEN_CONFIG.method_16007().getString();
        int rbHintTop = 18;
        // The hint is centred horizontally in the header. Vertically it sits at 18 + (26 - 16 - 8)
        // / 2 = 19.
        g.method_51433(field_22793, rbHint, RB_X + (rbHeaderW - field_22793.method_1727(rbHint)) / 2,
                rbHintTop + ((panelTop - 6) - (rbHintTop - 2) - 8) / 2, 0xFF7A7A7A, false);

        // Swatch vivo: a cor manual atual (RGB).
        int sz = 10, px = RB_X + rbHeaderW - sz - 7, py = 2 + (14 - sz) / 2 + 1;
        // Each channel is truncated to 0..255 and packed with full alpha. For example, colorR 1,
        // colorG 0.5 and colorB 0 give 0xFFFF7F00.
        int col = 0xFF000000 | ((int) (OutlineConfig.colorR * 255) << 16)
                | ((int) (OutlineConfig.colorG * 255) << 8) | (int) (OutlineConfig.colorB * 255);
        // The 10 px swatch sits at the right end of the header, with a 1 px border drawn around
        // it.
        g.method_25294(px, py, px + sz, py + sz, col);
        g.method_49601(px - 1, py - 1, sz + 2, sz + 2, 0xFF6B5628);

        g.method_51452();
        // The open list is drawn after every widget so it covers them. It receives the real mouse
        // position, while the widgets beneath were given -1.
        Dropdown.renderOpen(g, mouseX, mouseY);   // dropdowns por ultimo
        g.method_51452();
        // Scrollbar padrao (track + thumb), so se houver o que rolar.
        if (rbMaxScroll > 0) {
            // Worked example: a track from 36 to a clip bottom of 206 is 170 px. With rbMaxScroll
            // at 90 the content is 260, so the thumb is 170 * 170 / 260 = 111 px, and at rbScroll
            // 45 it sits at 36 + 59 * 45 / 90 = 65. The products are computed in long, and the
            // thumb is never shorter than 16 px.
            int trackTop = RB_CONTENT_TOP, trackH = clipBottom - trackTop;
            int contentH = trackH + rbMaxScroll;
            int thumbH = Math.max(16, (int) ((long) trackH * trackH / contentH));
            int thumbY = trackTop + (int) ((long) (trackH - thumbH) * rbScroll / rbMaxScroll);
            // The bar sits 4 px inside the panel's right edge at rbPanelW and is 3 px wide.
            int barX = rbPanelW - 4;
            g.method_25294(barX, trackTop, barX + 3, clipBottom, 0x22FFFFFF);
            g.method_25294(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFD9B45B);
        }

    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
