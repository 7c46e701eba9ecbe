/*
 * Builds a scrollable in-game settings panel whose buttons and sliders write straight into the
 * static fields of OutlineConfig and persist each change through OutlineConfigStore.save(). init
 * lays the rows out top to bottom at a virtual Y shifted by the static scroll offset, queues
 * separator positions, then derives the maximum scroll from the content height. Toggles, cycle
 * buttons and per-row resets rebuild the whole screen through setScreen so labels and dimmed
 * states are recomputed, while mouse-wheel scrolling only moves the existing widgets and
 * separators by a delta. render clips the rows to the band between the pinned header and footer,
 * then draws the title, shader status, color swatch, save hint and a scrollbar on top.
 */
package com.cytador.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * In-game editor: live outline + glow tuning.
 *
 * Every control feeds OutlineConfig directly and the menu auto-saves after each change.
 * Top toggle shows/hides the whole outline; Reset all restores every default.
 */
public class OutlineConfigScreen extends Screen {

    // Vertical-scroll viewport: content below the pinned header can outgrow a small GUI scale,
    // so it scrolls with the mouse wheel instead of running off the screen.
    private static final int RB_PANEL_W = 266;
    /**
     * Content rows are clipped above this Y and clicks above it are dropped; init places the first
     * row at 36, just below it.
     */
    private static final int RB_HEADER_H = 32;   // title + shader-status line (pinned)
    private static final int RB_FOOTER_H = 22;   // "auto-saved" hint (pinned)
    private static final int RB_SCROLL_STEP = 20;
    /**
     * init subtracts this from every row's Y, so a screen rebuilt after a toggle or reset opens at
     * the same offset instead of jumping back to the top.
     */
    private static int cytador$scroll = 0;     // static so the position survives screen re-creation
    /**
     * Recomputed at the end of each init from the content height; 0 means everything fits, so the
     * wheel event goes to the superclass and no scrollbar is drawn.
     */
    private int cytador$maxScroll = 0;
    /**
     * Separator Y values in the same scrolled coordinates as the widgets, so they must be shifted
     * whenever the widgets are shifted.
     */
    private final List<Integer> cytador$separatorYs = new ArrayList<>();

    public OutlineConfigScreen() {
        super(Component.literal("Actions & Stuff - Outline Tuning"));
    }

    /** Queues a separator line at this row and returns the Y below it. */
    private int cytador$sep(int y) {
        // The line sits one pixel below the given row and the next row starts seven pixels down,
        // e.g. y=64 draws the line at 65 and returns 71.
        cytador$separatorYs.add(y + 1);
        return y + 7;
    }

    @Override
    protected void init() {
        // Row geometry: controls are 196 wide and 18 high, rows are 22 apart, left margin 10. The
        // help button lands at 10+196+4=210 and the reset button at 210+18+2=230, so both end at
        // 248, left of the scrollbar at 262.
        int sw = 196;
        int sh = 18;
        int gap = 22;
        int x = 10;
        int hw = 18;       // [?] help-button width
        int hx = x + sw + 4;
        int rx = hx + hw + 2; // [↺] reset-button x
        // With a scroll of 40 the first row is placed at -4, above the scissor top of 32, so it is
        // neither drawn nor clickable.
        int y = 36 - cytador$scroll;   // virtual Y — scissored under the pinned header; shifted on scroll
        // init can run again on the same instance (for example on a window resize), so old
        // separators are dropped before new ones are queued.
        cytador$separatorYs.clear();

        // Dim the outline controls while the master switch is OFF.
        final boolean on = OutlineConfig.enabled;
        // Dim the manual-color sliders unless the color mode is MANUAL.
        final boolean manualColor = OutlineConfig.colorMode == OutlineConfig.ColorMode.MANUAL;
        // Dim the enchant-particle FX controls while the particle overlay is OFF.
        final boolean particles = OutlineConfig.enchantParticles;

        addRenderableWidget(Button.builder(
                Component.literal(toggleLabel()),
                b -> {
                    // Reopening a fresh screen is what re-evaluates the label and the
                    // on/manualColor/particles flags captured above; flipping the field alone
                    // would leave the button text and the dimmed rows stale.
                    OutlineConfig.enabled = !OutlineConfig.enabled;
                    OutlineConfigStore.save();
                    Minecraft.getInstance().setScreen(new OutlineConfigScreen());
                })
                .bounds(x, y, sw, sh).build());
        // The reset restores the master switch to ON; addHelpReset then saves and rebuilds the
        // screen like the toggle does.
        addHelpReset(hx, rx, y, hw, sh,
                "Master switch for the whole outline effect. When OFF, every setting is disabled "
                + "except the particles section.", () -> OutlineConfig.enabled = true);
        // Six extra pixels set the master switch apart before the first separator.
        y += gap + 6;

        y = cytador$sep(y);
        // Corners: square (sharp) vs smooth (round) outline shape.
        Button cornersBtn = Button.builder(
                Component.literal(cornersLabel()),
                b -> {
                    OutlineConfig.sharpCorners = !OutlineConfig.sharpCorners;
                    OutlineConfigStore.save();
                    Minecraft.getInstance().setScreen(new OutlineConfigScreen());
                })
                .bounds(x, y, sw, sh).build();
        // An inactive widget is drawn dimmed and ignores clicks, so every outline row depends on
        // the master switch captured at init time.
        cornersBtn.active = on;
        addRenderableWidget(cornersBtn);
        addHelpReset(hx, rx, y, hw, sh,
                "Corner mode. SHARP = square corners (Chebyshev box). ROUND = smooth/euclidean. "
                + "Note: a fine item edge always bevels a bit with any screen-space dilation "
                + "(proportional to thickness).", () -> OutlineConfig.sharpCorners = true);
        y += gap;

        // The slider is given a range plus a getter and a setter lambda; the setter stores the
        // value as a float and saves at once, so each drag step is written to disk. The reset
        // default of 4.0 lies inside the 1–30 range.
        OutlineSlider ring = new OutlineSlider(x, y, sw, sh, "ring px", 1.0, 30.0,
                () -> (double) OutlineConfig.radius, v -> { OutlineConfig.radius = v.floatValue(); OutlineConfigStore.save(); });
        ring.active = on;
        addRenderableWidget(ring);
        addHelpReset(hx, rx, y, hw, sh,
                "Outline thickness, in screen pixels.", () -> OutlineConfig.radius = 4.0f);
        y += gap;

        OutlineSlider intensity = new OutlineSlider(x, y, sw, sh, "intensity", 0.1, 1.0,
                () -> (double) OutlineConfig.intensity, v -> { OutlineConfig.intensity = v.floatValue(); OutlineConfigStore.save(); });
        intensity.active = on;
        addRenderableWidget(intensity);
        addHelpReset(hx, rx, y, hw, sh,
                "Outline ring opacity. 0.1 = faint, 1.0 = fully solid. The glow halo is separate "
                + "(Outline glow toggle + Glow intensity slider below).",
                () -> OutlineConfig.intensity = 1.0f);
        y += gap;

        // Toggle: soft glow halo around the outline. OFF = crisp solid ring only.
        Button outlineGlowBtn = Button.builder(
                Component.literal(outlineGlowLabel()),
                b -> {
                    OutlineConfig.outlineGlow = !OutlineConfig.outlineGlow;
                    OutlineConfigStore.save();
                    Minecraft.getInstance().setScreen(new OutlineConfigScreen());
                })
                .bounds(x, y, sw, sh).build();
        outlineGlowBtn.active = on;
        addRenderableWidget(outlineGlowBtn);
        addHelpReset(hx, rx, y, hw, sh,
                "Soft glow halo around the outline. When OFF, only the crisp solid ring is drawn "
                + "(no glow, no bloom) — independent of the Intensity slider, for those who want a "
                + "clean outline without the glow.",
                () -> OutlineConfig.outlineGlow = true);
        y += gap;

        // Glow halo strength (scales the glow only, not the ring; >1 = wide bloom).
        OutlineSlider glowAmount = new OutlineSlider(x, y, sw, sh, "glow intensity", 0.0, 3.0,
                () -> (double) OutlineConfig.glowAmount, v -> { OutlineConfig.glowAmount = v.floatValue(); OutlineConfigStore.save(); });
        // Needs both the master switch and the glow toggle, since this value only scales the halo
        // that the toggle turns on.
        glowAmount.active = on && OutlineConfig.outlineGlow;
        addRenderableWidget(glowAmount);
        addHelpReset(hx, rx, y, hw, sh,
                "Strength of the outline glow halo (only when Outline glow is ON). 1.0 = normal, "
                        + "above 1.0 adds a wide bloom — this is what Intensity above 1.0 used to do.",
                () -> OutlineConfig.glowAmount = 1.0f);
        y += gap;

        // Distance fade — outlines dim out as they get farther away (0 = none).
        OutlineSlider distanceFade = new OutlineSlider(x, y, sw, sh, "distance fade", 0.0, 1.0,
                () -> (double) OutlineConfig.distanceFade, v -> { OutlineConfig.distanceFade = v.floatValue(); OutlineConfigStore.save(); });
        distanceFade.active = on;
        addRenderableWidget(distanceFade);
        addHelpReset(hx, rx, y, hw, sh,
                "How much outlines dim with distance. 0 = no fade, 1 = strong fade (softer look far away).",
                () -> OutlineConfig.distanceFade = 0.70f);
        y += gap;

        // Edge softness: 1.0 = soft blurry halo (default), 0.0 = crisp solid edge.
        OutlineSlider blur = new OutlineSlider(x, y, sw, sh, "blur", 0.0, 1.0,
                () -> (double) OutlineConfig.blur, v -> { OutlineConfig.blur = v.floatValue(); OutlineConfigStore.save(); });
        blur.active = on;
        addRenderableWidget(blur);
        addHelpReset(hx, rx, y, hw, sh,
                "Edge blur. 1.0 = soft, blurry edge (default). 0.0 = crisp, hard edge — the ring "
                + "stays solid then drops off sharply, for a clean, more intense outline.",
                () -> OutlineConfig.blur = 1.0f);
        y += gap;

        y = cytador$sep(y);
        // The three HSV sliders are usable only while the outline is ON and the color mode is
        // MANUAL; in the other modes their values are kept but unused.
        boolean hsvOn = on && manualColor;
        OutlineSlider hue = new OutlineSlider(x, y, sw, sh, "hue", 0.0, 1.0,
                () -> (double) OutlineConfig.hsvH, v -> { OutlineConfig.hsvH = v.floatValue(); OutlineConfig.applyHsv(); OutlineConfigStore.save(); });
        hue.active = hsvOn;
        addRenderableWidget(hue);
        addHelpReset(hx, rx, y, hw, sh,
                "Manual outline color — hue. Only used in Manual color mode.",
                () -> { OutlineConfig.hsvH = 0.861f; OutlineConfig.applyHsv(); });
        y += gap;

        OutlineSlider saturation = new OutlineSlider(x, y, sw, sh, "saturation", 0.0, 1.0,
                () -> (double) OutlineConfig.hsvS, v -> { OutlineConfig.hsvS = v.floatValue(); OutlineConfig.applyHsv(); OutlineConfigStore.save(); });
        saturation.active = hsvOn;
        addRenderableWidget(saturation);
        addHelpReset(hx, rx, y, hw, sh,
                "Manual outline color — saturation. Only used in Manual color mode.",
                () -> { OutlineConfig.hsvS = 0.60f; OutlineConfig.applyHsv(); });
        y += gap;

        OutlineSlider value = new OutlineSlider(x, y, sw, sh, "value", 0.0, 1.0,
                () -> (double) OutlineConfig.hsvV, v -> { OutlineConfig.hsvV = v.floatValue(); OutlineConfig.applyHsv(); OutlineConfigStore.save(); });
        value.active = hsvOn;
        addRenderableWidget(value);
        addHelpReset(hx, rx, y, hw, sh,
                "Manual outline color — brightness (value). Only used in Manual color mode.",
                () -> { OutlineConfig.hsvV = 1.0f; OutlineConfig.applyHsv(); });
        y += gap;

        // Cycles the color source: MANUAL (HSV sliders) → CHAMELEON (per-item texture
        // color) → BY RARITY (per-item rarity value color).
        Button colorModeBtn = Button.builder(
                Component.literal(colorModeLabel()),
                b -> {
                    // Advances one step through the fixed cycle in nextColorMode, then rebuilds so
                    // the label and the dimmed HSV rows follow the new mode.
                    OutlineConfig.colorMode = nextColorMode(OutlineConfig.colorMode);
                    OutlineConfigStore.save();
                    Minecraft.getInstance().setScreen(new OutlineConfigScreen());
                })
                .bounds(x, y, sw, sh).build();
        colorModeBtn.active = on;
        addRenderableWidget(colorModeBtn);
        // Resetting returns to MANUAL, which also re-enables the HSV sliders after the rebuild.
        addHelpReset(hx, rx, y, hw, sh,
                "Where outline colors come from. MANUAL = the HSV sliders above. CHAMELEON = each "
                + "item's own texture color. BY RARITY = a 6-tier value system: Common white, "
                + "Uncommon green, Rare blue, Epic purple, Legendary yellow, Mythic red. Override "
                + "per-item via the button below (BY RARITY only) or the #astoutline:tier/<tier> "
                + "item tags.", () -> OutlineConfig.colorMode = OutlineConfig.ColorMode.MANUAL);

        // "Edit per-item rarity" — only in RARITY mode. Opens the per-item rarity editor;
        // its reset button clears all overrides.
        if (OutlineConfig.colorMode == OutlineConfig.ColorMode.RARITY) {
            // The gap is added only when this extra row exists, so every row below moves down 22
            // px in RARITY mode and back up when leaving it.
            y += gap;
            Button rarityBtn = Button.builder(
                    Component.literal("§d✎ Edit per-item rarity…"),
                    b -> Minecraft.getInstance().setScreen(new RarityOverrideScreen(this)))
                    .bounds(x, y, sw, sh).build();
            rarityBtn.active = on;
            addRenderableWidget(rarityBtn);
            // Clearing the overrides runs before addHelpReset's save and rebuild, so the emptied
            // map is what gets written.
            addHelpReset(hx, rx, y, hw, sh,
                    "Open a searchable list of every enchantable item to set each one's rarity tier "
                    + "individually. Click an item to cycle its tier (right-click = previous). These "
                    + "overrides win over Apotheosis and the automatic tiers.",
                    () -> OutlineConfig.rarityOverrides.clear());
        }
        // Eight extra pixels of spacing before the particles section.
        y += gap + 8;

        y = cytador$sep(y);
        // toggle: rune particles rising from enchanted (+ whitelisted) items
        addRenderableWidget(Button.builder(
                Component.literal(particlesLabel()),
                b -> {
                    OutlineConfig.enchantParticles = !OutlineConfig.enchantParticles;
                    OutlineConfigStore.save();
                    Minecraft.getInstance().setScreen(new OutlineConfigScreen());
                })
                .bounds(x, y, sw, sh).build());
        addHelpReset(hx, rx, y, hw, sh,
                "Floating rune particles that rise from enchanted (and whitelisted) items.",
                () -> OutlineConfig.enchantParticles = true);
        y += gap;

        // rune glow brightness around the first-person hand (not the outline ring)
        OutlineSlider glow = new OutlineSlider(x, y, sw, sh, "glow", 0.0, 3.0,
                () -> (double) OutlineConfig.glowIntensity, v -> { OutlineConfig.glowIntensity = v.floatValue(); OutlineConfigStore.save(); });
        // The particle rows depend only on the particle toggle, not on the master switch, matching
        // the help text that the particles section stays usable while the outline is OFF.
        glow.active = particles;
        addRenderableWidget(glow);
        addHelpReset(hx, rx, y, hw, sh,
                "Brightness of the glow around the first-person hand runes. Disabled while particles are OFF.",
                () -> OutlineConfig.glowIntensity = 0.40f);
        y += gap;

        // rune particle size + count
        OutlineSlider runeSize = new OutlineSlider(x, y, sw, sh, "rune size", 0.3, 3.0,
                () -> (double) OutlineConfig.particleScale, v -> { OutlineConfig.particleScale = v.floatValue(); OutlineConfigStore.save(); });
        runeSize.active = particles;
        addRenderableWidget(runeSize);
        addHelpReset(hx, rx, y, hw, sh,
                "Size of the rune particles. 1.0 = default. Disabled while particles are OFF.",
                () -> OutlineConfig.particleScale = 1.0f);
        y += gap;

        OutlineSlider runeDensity = new OutlineSlider(x, y, sw, sh, "rune density", 0.25, 4.0,
                () -> (double) OutlineConfig.particleDensity, v -> { OutlineConfig.particleDensity = v.floatValue(); OutlineConfigStore.save(); });
        runeDensity.active = particles;
        addRenderableWidget(runeDensity);
        addHelpReset(hx, rx, y, hw, sh,
                "How many rune particles spawn. 1.0 = default, higher = denser. "
                + "Disabled while particles are OFF.",
                () -> OutlineConfig.particleDensity = 1.0f);
        y += gap + 6;

        y = cytador$sep(y);
        // reset all to defaults + close
        addRenderableWidget(Button.builder(
                Component.literal("Reset all"),
                b -> {
                    // Writes the same defaults as the individual row resets. rarityOverrides is
                    // not touched here; only the rarity row's own reset clears it.
                    OutlineConfig.enabled = true;
                    OutlineConfig.radius = 4.0f;
                    OutlineConfig.intensity = 1.0f;
                    OutlineConfig.outlineGlow = true;
                    OutlineConfig.glowAmount = 1.0f;
                    OutlineConfig.blur = 1.0f;
                    OutlineConfig.sharpCorners = true;
                    OutlineConfig.hsvH = 0.861f;
                    OutlineConfig.hsvS = 0.60f;
                    OutlineConfig.hsvV = 1.0f;
                    // applyHsv runs after all three HSV fields are set so the derived color
                    // matches the restored defaults.
                    OutlineConfig.applyHsv();
                    OutlineConfig.colorMode = OutlineConfig.ColorMode.MANUAL;
                    OutlineConfig.enchantParticles = true;
                    OutlineConfig.glowIntensity = 0.40f;
                    OutlineConfig.particleScale = 1.0f;
                    OutlineConfig.particleDensity = 1.0f;
                    OutlineConfig.distanceFade = 0.70f;
                    OutlineConfigStore.save();
                    Minecraft.getInstance().setScreen(new OutlineConfigScreen());
                })
                .bounds(x, y, 95, sh).build());
        addRenderableWidget(Button.builder(Component.literal("Close"), b -> onClose())
                .bounds(x + 105, y, 95, sh).build());

        // Content height → max scroll, and clamp the offset if content shrank (e.g. leaving rarity mode).
        int rbNaturalBottom = y + sh + cytador$scroll;   // bottom at scroll=0 (widget ys shifted by -scroll)
        int rbViewportBottom = height - RB_FOOTER_H;
        cytador$maxScroll = Math.max(0, rbNaturalBottom + 4 - rbViewportBottom);
        // If the content got shorter, e.g. scroll 144 but a new max of 122, everything is moved
        // down by 22 so the view ends exactly at the new bottom.
        if (cytador$scroll > cytador$maxScroll) {
            int delta = cytador$scroll - cytador$maxScroll;
            cytador$scroll = cytador$maxScroll;
            cytador$shiftContent(delta);
        }
    }

    /** Shift every content widget (and queued separator) down by delta — reinit-free scroll. */
    private void cytador$shiftContent(int delta) {
        // Every child widget, including the help and reset buttons, is content; header and footer
        // text are drawn at fixed coordinates in render and need no shift.
        for (GuiEventListener c : children()) {
            if (c instanceof AbstractWidget w) w.setY(w.getY() + delta);
        }
        for (int k = 0; k < cytador$separatorYs.size(); k++) {
            cytador$separatorYs.set(k, cytador$separatorYs.get(k) + delta);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Rows scrolled under the pinned header/footer are scissored away: they take no click there.
        if (mouseY < RB_HEADER_H || mouseY >= Math.max(RB_HEADER_H + 1, height - RB_FOOTER_H)) return false;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With nothing to scroll, the event is left to the default handling.
        if (cytador$maxScroll <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        // A positive scrollY (wheel up) lowers the offset by 20 px per notch. Example: offset 10,
        // one notch up gives -10, clamped to 0.
        int target = Mth.clamp(cytador$scroll - (int) (scrollY * RB_SCROLL_STEP), 0, cytador$maxScroll);
        // Widgets move by old minus new offset, so scrolling down (larger offset) moves them up.
        // The offset is updated after the shift, with no rebuild.
        if (target != cytador$scroll) { cytador$shiftContent(cytador$scroll - target); cytador$scroll = target; }
        // The event is consumed even when the offset is already at a limit.
        return true;
    }

    /** A "?" button (left) + a "↺" reset-to-default button (right) for one row:
     *  the help explains the setting, the reset restores its default. */
    private void addHelpReset(int hx, int rx, int y, int w, int h, String desc, Runnable resetAction) {
        // Help "?" — drawn at 1.5x scale; its tooltip carries the description.
        IconButton help = new IconButton(hx, y, w, "?", 1.5f, b -> { });
        help.setTooltip(Tooltip.create(Component.literal(desc)));
        addRenderableWidget(help);
        // Reset "↺" — drawn at 2.3x scale and shifted up to stay centered.
        IconButton reset = new IconButton(rx, y, w, "↺", 2.3f, -3.0f, b -> {
            // Order matters: apply the default, save it, then rebuild so labels and active flags
            // reflect the restored value.
            resetAction.run();
            OutlineConfigStore.save();
            Minecraft.getInstance().setScreen(new OutlineConfigScreen());
        });
        reset.setTooltip(Tooltip.create(Component.literal("Reset this setting to its default value.")));
        addRenderableWidget(reset);
    }

    private String toggleLabel() {
        return OutlineConfig.enabled
                ? "§aOutline: ON§r (click to disable)"
                : "§cOutline: OFF§r (click to enable)";
    }

    private String colorModeLabel() {
        // default covers MANUAL and any mode not listed above.
        return switch (OutlineConfig.colorMode) {
            case CHAMELEON -> "§bcolor: chameleon§r (per-item texture)";
            case RARITY -> "§dcolor: by rarity§r (6 tiers by item value)";
            default -> "§ecolor: manual§r (HSV sliders)";
        };
    }

    /** Cycle MANUAL → CHAMELEON → BY RARITY → MANUAL. */
    private static OutlineConfig.ColorMode nextColorMode(OutlineConfig.ColorMode m) {
        // A switch expression over the enum with no default must name every constant, so adding a
        // mode stops this from compiling until its successor is chosen.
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
        return OutlineConfig.sharpCorners ? "§bcorners: SHARP§r (square)" : "§ecorners: ROUND§r (smooth)";
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Uses the override below, which only darkens the panel strip.
        renderBackground(graphics, mouseX, mouseY, partial);

        // Scroll the option rows/widgets under the pinned header/footer (scissored viewport + slim scrollbar).
        int rbTop = RB_HEADER_H, rbBottom = Math.max(rbTop + 1, height - RB_FOOTER_H);
        // Clips to the panel width and the band between header and footer; the Math.max keeps the
        // band non-empty on a very short window.
        graphics.enableScissor(0, rbTop, RB_PANEL_W, rbBottom);
        // Widgets are drawn here inside the scissor rather than left to the default screen render,
        // so rows scrolled under the header or footer are clipped away.
        for (Renderable r : this.renderables) r.render(graphics, mouseX, mouseY, partial);
        // Each separator is a faint 1-pixel line from x=10 to 256, drawn in the same clipped pass
        // as the widgets.
        for (int sepY : cytador$separatorYs) graphics.fill(10, sepY, 256, sepY + 1, 0x33FFFFFF);
        graphics.disableScissor();

        // Drawn after the scissor is off, at fixed Y 10 and 22, so the header never scrolls.
        graphics.drawString(font, "§dActions & Stuff - Outline§r — live tuning", 10, 10, 0xFFFFFFFF, true);
        // Shader-pack status line.
        graphics.drawString(font,
                IrisCompat.isShaderPackActive() ? "§a● shader pack active" : "§7○ no shader",
                10, 22, 0xFFFFFFFF, true);

        // live preview swatch of the current outline color, top-right
        int sw = 18, sx = RB_PANEL_W - sw - 6, sy = 9;
        // Packs the 0–1 color channels into opaque ARGB. Example: R=1.0, G=0.5, B=0.0 gives 255,
        // 127, 0, i.e. 0xFFFF7F00.
        int col = 0xFF000000
                | ((int) (OutlineConfig.colorR * 255.0f) << 16)
                | ((int) (OutlineConfig.colorG * 255.0f) << 8)
                | (int) (OutlineConfig.colorB * 255.0f);
        graphics.fill(sx, sy, sx + sw, sy + sw, col);
        // One-pixel white frame around the 18-px swatch at the panel's top right.
        graphics.renderOutline(sx - 1, sy - 1, sw + 2, sw + 2, 0xFFFFFFFF);

        // Sits at height-20, inside the 22-px footer band that content is clipped from.
        graphics.drawString(font, "Auto-saved to config/astoutline.json", 10, height - 20, 0xFFAAAAAA, true);

        if (cytador$maxScroll > 0) {
            int trackTop = RB_HEADER_H, trackH = rbBottom - trackTop;
            int contentH = trackH + cytador$maxScroll;
            // The thumb is sized by visible share, min 16 px. Example: track 246, maxScroll 144,
            // content 390, thumb 246*246/390 = 155. The long arithmetic keeps the product from
            // overflowing int.
            int thumbH = Math.max(16, (int) ((long) trackH * trackH / contentH));
            // Thumb position scales the offset to the free track. Continuing the example at offset
            // 72: 32 + 91*72/144 = 32 + 45 = 77.
            int thumbY = trackTop + (int) ((long) (trackH - thumbH) * cytador$scroll / cytador$maxScroll);
            int bx = RB_PANEL_W - 4;
            graphics.fill(bx, trackTop, bx + 3, rbBottom, 0x33FFFFFF);
            graphics.fill(bx, thumbY, bx + 3, thumbY + thumbH, 0xAAFFFFFF);
        }
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Keep it see-through so the hand/world stays visible while tuning.
        graphics.fill(0, 0, RB_PANEL_W, height, 0x88000000);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open, so the outline and
        // particles keep rendering as settings change.
        return false;
    }
}
