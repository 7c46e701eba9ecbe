package com.cytador.client.ui;

import com.cytador.client.DeferredSilhouette;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.PerfProbe;
import com.cytador.client.color.OutlineTargets;
import com.cytador.client.compat.InventoryParticlesCompat;
import com.cytador.client.compat.IrisCompat;
import com.cytador.client.debug.OutlineDebug;
import com.cytador.platform.PlatformHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Config screen.
 *
 * VERTICAL TAB MENU
 * The options are split into TABS visible one at a time, listed on the left;
 * each tab holds a small, readable number of options.
 */
public class OutlineConfigScreen extends Screen {

	public OutlineConfigScreen() { super(Component.literal("Actions & Stuff - Outline")); }

	private enum Tab {
		OUTLINE("Outline", false), COLOR("Color", false), RUNES("Runes", false), GLINT("Glint", false),
		ITEMS("Items", false), OCCLUSION("Occlusion", true), DEBUG("Debug", true);

		final String label;
		final boolean advanced;

		Tab(String label, boolean advanced) { this.label = label; this.advanced = advanced; }
	}

	/**
	 * The tabs the sidebar shows. The advanced tabs stay hidden unless
	 * debug mode is on.
	 */
	private static List<Tab> visibleTabs() {
		List<Tab> out = new ArrayList<>();
		for (Tab t : Tab.values())
			if (!t.advanced || OutlineConfig.debugMode) out.add(t);
		return out;
	}

	private static Tab rbTab = Tab.OUTLINE;

	// Layout, varies with the window size (computed per init()).
	private int rbPanelW = 262;
	private int rbSw = 196;
	private int rbRx = 208;
	private int rbNavW = 96;
	// Left edge of the content zone, derived by computeLayout so every row,
	// separator and widget shifts together once the content width is known (112
	// is only the default before layout).
	private int rbContentX = 112;

	// Fixed regions (mirror render): header top band, content top, footer
	// reserved at bottom. The content viewport is (RB_CONTENT_TOP..height-RB_FOOTER_H).
	private static final int RB_HEADER_H = 30;   // top band incl. debug line
	private static final int RB_CONTENT_TOP = RB_HEADER_H + 6;
	private static final int RB_FOOTER_H = 26;   // Reset / Close strip
	private static final int RB_SCROLL_STEP = 20;

	/** (Re)compute panel/content geometry from the current width. */
	private void computeLayout() {
		rbNavW = Mth.clamp((int) (this.width * 0.16f), 78, 104);
		int contentW = Mth.clamp((int) (this.width * 0.30f), 176, 250);
		// [margin][nav][gap][content][margin]
		rbContentX = RB_X + rbNavW + RB_GAP_PANEL;
		rbPanelW = (rbContentX + contentW + RB_GAP_PANEL);
		// The reset button sits at the right of the content widgets, so rbSw is
		// the content interior minus its column and rbRx just to its right.
		rbSw = contentW - 12 - 4 - RB_HW;
		rbRx = rbContentX + RB_PAD + rbSw + 4;
	}

	/** Left edge of a content widget (shifted by computed layout). */
	private int contentX() { return rbContentX + RB_PAD; }

	// Scroll state for the options column, panning long tab contents. The tab
	// docks at the TOP and scrolls; the Reset/Close footer is reserved at the
	// BOTTOM. Rows keep their natural y; init() writes them at (y - scroll),
	// render clips to the viewport.
	private static int rbScroll = 0;
	private int rbMaxScroll = 0;

	// Y of each separator line, recorded by rbSep as each tab builds; render
	// draws them (no textures).
	private final List<Integer> rbSeparatorYs = new ArrayList<>();
	// The Reset / Close buttons, which stay fixed while the rows scroll.
	private final List<AbstractWidget> rbFooter = new ArrayList<>();

	// RGB wheel texture, drawn at the left of the "Pick a colour" button so the
	// button signals a picker.
	private static final Identifier RB_RGB_WHEEL = Identifier.fromNamespaceAndPath(
			"astoutline",
			"textures/gui/rgb_wheel.png");
	private static final int RB_ICON = 12;

	// Y of the color-picker wheel icon, captured when the Color tab builds its
	// "Pick a colour" button, so render draws the wheel at that row (scroll-aware).
	// -1 = no wheel this frame (not Color tab).
	private int rbColorIconY = -1;
	private static final int RB_X = 8;
	private static final int RB_GAP_PANEL = 8;
	private static final int RB_PAD = 6;

	// Compact rows: 18px controls on a 22px pitch. The reset button sits at the
	// right of each row (at rbRx).
	private static final int RB_SH = 18;
	private static final int RB_GAP = 22;
	private static final int RB_HW = 18;

	private static final float TEXEL_PER_PIXEL = 40f;

	// Record a separator line below the current row and leave room for it.
	private int rbSep(int y) {
		rbSeparatorYs.add(y + 1);
		return y + 7;
	}

	@Override
	protected void init() {
		Dropdown.closeAny();
		computeLayout();
		rbSeparatorYs.clear();
		rbFooter.clear();
		buildTabs();
		int y = RB_CONTENT_TOP - rbScroll;
		y = switch (rbTab) {
			case OUTLINE -> buildOutline(y);
			case COLOR -> buildColor(y);
			case RUNES -> buildRunes(y);
			case GLINT -> buildGlint(y);
			case ITEMS -> buildItems(y);
			case OCCLUSION -> buildOcclusion(y);
			case DEBUG -> buildDebug(y);
		};
		buildFooter();
		int naturalBottom = y + rbScroll;
		int viewportBottom = this.height - RB_FOOTER_H;
		rbMaxScroll = Math.max(0, naturalBottom + 4 - viewportBottom);
		if (rbScroll > rbMaxScroll) { int delta = rbScroll - rbMaxScroll; rbScroll = rbMaxScroll; shiftContent(delta); }
	}

	private void buildTabs() {
		List<Tab> visible = visibleTabs();
		if (!visible.contains(rbTab)) rbTab = Tab.OUTLINE;
		int y = RB_CONTENT_TOP;
		for (Tab t : visible) {
			StyledButton b = new StyledButton(RB_X + RB_PAD, y, rbNavW - 12, RB_SH, Component.literal(t.label), () -> {
				if (rbTab != t) { rbTab = t; rbScroll = 0; Minecraft.getInstance().setScreenAndShow(new OutlineConfigScreen()); }
			});
			b.selected(t == rbTab);
			this.addRenderableWidget(b);
			y += RB_GAP - 1;
		}
	}

	// Outline tab

	private int buildOutline(int y) {
		boolean on = OutlineConfig.enabled;
		boolean ring = on && OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING;

		// -- Master switch --
		y = switchRow(y, "Outline", true, () -> OutlineConfig.enabled,
				() -> OutlineConfig.enabled = !OutlineConfig.enabled,
				"Master switch for the outline. The Runes tab keeps working on its own.",
				() -> OutlineConfig.enabled = true);
		y = rbSep(y);

		// -- Style --
		y = dropdown(y, "Style",
				List.of(Component.literal("\u00a7eRing\u00a7r (screen-space) \u00a7c[FPS]"),
						Component.literal("\u00a7aOutline N' Stuff\u00a7r (hugs the texture)")),
				List.of(
						Component.literal("\u00a7e\u00a7lRING\u00a7r\u00a78 : \u00a77Screen-space ring. Brings glow and blur, \u00a7cbut costs FPS\u00a77."),
						Component.literal("\u00a7a\u00a7lOUTLINE N' STUFF\u00a7r\u00a78 : \u00a77Border hugging the item's shape. \u00a7aAlmost free\u00a77, but no halo.")),
				OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING ? 0 : 1, on,
				idx -> OutlineConfig.outlineStyle = (idx == 0) ? OutlineConfig.OutlineStyle.RING : OutlineConfig.OutlineStyle.CONTOUR,
				OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.RING
						? "Screen-space ring, with glow and blur. Costs FPS every frame."
						: "Geometric border hugging the item, almost free. No halo: glow, blur and corners do nothing here.",
				() -> OutlineConfig.outlineStyle = OutlineConfig.DEF_OUTLINE_STYLE);

		// -- What gets outlined (shared by both styles) --
		y = switchRow(y, "Ring outlines", on, () -> OutlineConfig.ringEnabled,
				() -> OutlineConfig.ringEnabled = !OutlineConfig.ringEnabled,
				"Master switch for the RING path. OFF gives back its whole cost. The geometric border is unaffected.",
				() -> OutlineConfig.ringEnabled = true);
		y = switchRow(y, "Outline items in frames", on, () -> OutlineConfig.outlineItemFrames,
				() -> OutlineConfig.outlineItemFrames = !OutlineConfig.outlineItemFrames,
				"Outline items in item frames. OFF also idles the occlusion masks.",
				() -> OutlineConfig.outlineItemFrames = true);
		y = switchRow(y, "Outline items on entities", on, () -> OutlineConfig.outlineEntityHeld,
				() -> OutlineConfig.outlineEntityHeld = !OutlineConfig.outlineEntityHeld,
				"Outline items held by others and lying on the ground. Your own item is unaffected.",
				() -> OutlineConfig.outlineEntityHeld = true);

		// -- Shared thickness --
		y = slider(y, "Width", 1, 30, on, () -> (double) OutlineConfig.radius,
				v -> { OutlineConfig.radius = v.floatValue();
					// One slider, two renderers: the geometric thickness follows
					// the screen-space width, converted to its own unit.
					OutlineConfig.contourThickness = v.floatValue() / TEXEL_PER_PIXEL; },
				"Outline thickness, in screen pixels. Both styles follow it and stay visually identical.",
				() -> { OutlineConfig.radius = 15f;
					OutlineConfig.contourThickness = 0.375f; });
		y = slider(y, "Intensity", 0.1, 1.0, on, () -> (double) OutlineConfig.intensity,
				v -> OutlineConfig.intensity = v.floatValue(),
				"Outline opacity. 0.1 = faint, 1.0 = fully solid. The glow halo is separate.",
				() -> OutlineConfig.intensity = 1f);

		if (!ring) {
			// The render-distance cut only applies to the geometric style, so the slider is shown only then.
			y = slider(y, "Draw distance", 4f, 64f, on, () -> (double) OutlineConfig.contourMaxDistance,
					v -> OutlineConfig.contourMaxDistance = v.floatValue(),
					"Distance past which the border stops being drawn, since it falls below one pixel anyway.",
					() -> OutlineConfig.contourMaxDistance = 40f);
			return y;
		}

		y = rbSep(y);

		// -- RING-only post-process effects --
		y = switchRow(y, "Sharp corners", true, () -> OutlineConfig.sharpCorners,
				() -> OutlineConfig.sharpCorners = !OutlineConfig.sharpCorners,
				"Corner mode. SHARP = square corners, ROUND = smooth.",
				() -> OutlineConfig.sharpCorners = true);
		y = switchRow(y, "Glow halo", true, () -> OutlineConfig.outlineGlow,
				() -> OutlineConfig.outlineGlow = !OutlineConfig.outlineGlow,
				"Soft halo around the outline. OFF leaves only the crisp ring.",
				() -> OutlineConfig.outlineGlow = true);
		y = slider(y, "Glow intensity", 0f, 3f, OutlineConfig.outlineGlow,
				() -> (double) OutlineConfig.glowAmount,
				v -> OutlineConfig.glowAmount = v.floatValue(),
				"Strength of the halo. Above 1.0 adds a wide bloom.",
				() -> OutlineConfig.glowAmount = 0f);
		y = slider(y, "Blur", 0f, 1f, true, () -> (double) OutlineConfig.blur,
				v -> OutlineConfig.blur = v.floatValue(),
				"Edge blur. 1.0 = soft, blurry edge. 0.0 = crisp, hard edge, solid then dropping off sharply.",
				() -> OutlineConfig.blur = 0f);
		y = slider(y, "Distance fade", 0f, 1f, true, () -> (double) OutlineConfig.distanceFade,
				v -> OutlineConfig.distanceFade = v.floatValue(),
				"How much outlines dim with distance. 0 = no fade, 1 = strong fade.",
				() -> OutlineConfig.distanceFade = 0.7f);
		return y;
	}

	// Color tab

	private int buildColor(int y) {
		rbColorIconY = -1; // set below while the "Pick a colour" row builds
		boolean on = OutlineConfig.enabled;
		boolean hsvOn = on && OutlineConfig.colorMode == OutlineConfig.ColorMode.MANUAL;

		int top = y;

		// -- Color mode --
		List<Component> options = List.of(
				Component.literal("\u00a7eManual\u00a7r (RGB sliders)"),
				Component.literal("\u00a7bChameleon\u00a7r (per-item texture)"),
				Component.literal("\u00a7dBy rarity\u00a7r (6 tiers)"));
		int colorIdx = switch (OutlineConfig.colorMode) {
			case MANUAL -> 0;
			case CHAMELEON -> 1;
			case RARITY -> 2;
		};
		y = dropdown(top, "Colour", options, colorIdx, on,
				idx -> {
					OutlineConfig.ColorMode mode = switch (idx) {
						case 1 -> OutlineConfig.ColorMode.CHAMELEON;
						case 2 -> OutlineConfig.ColorMode.RARITY;
						default -> OutlineConfig.ColorMode.MANUAL;
					};
					OutlineConfig.colorMode = mode;
				},
				"Where outline colours come from: the sliders below, the item's own texture, or its rarity tier.",
				() -> OutlineConfig.colorMode = OutlineConfig.DEF_COLOR_MODE);
		y = rbSep(y);

		// -- Manual-only: color picker screen + RGB sliders --
		StyledButton pick = new StyledButton(contentX(), y, rbSw, RB_SH,
				Component.literal("   Pick a colour"),
				() -> Minecraft.getInstance().setScreenAndShow(new ColorPickerScreen(this)));
		pick.active = hsvOn;
		this.addRenderableWidget(pick);
		// Wheel icon anchored at the button's left; rendered in render() at this Y.
		rbColorIconY = y + 3;
		addHelpReset(y, "Opens a colour gradient: hue across, brightness down. Only used in Manual colour mode.",
				() -> { OutlineConfig.colorR = 1f; OutlineConfig.colorG = 1f; OutlineConfig.colorB = 1f; });
		y += RB_GAP;
		y = slider(y, "Red", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorR * 255f),
				v -> OutlineConfig.colorR = v.floatValue() / 255f,
				"Manual outline colour, red channel (0-255). Only used in Manual colour mode.",
				() -> OutlineConfig.colorR = 1f);
		y = slider(y, "Green", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorG * 255f),
				v -> OutlineConfig.colorG = v.floatValue() / 255f,
				"Manual outline colour, green channel (0-255). Only used in Manual colour mode.",
				() -> OutlineConfig.colorG = 1f);
		y = slider(y, "Blue", 0, 255, hsvOn, () -> (double) Math.round(OutlineConfig.colorB * 255f),
				v -> OutlineConfig.colorB = v.floatValue() / 255f,
				"Manual outline colour, blue channel (0-255). Only used in Manual colour mode.",
				() -> OutlineConfig.colorB = 1f);
		y = rbSep(y);

		// -- Status effects --
		y = switchRow(y, "Durability warning", on, () -> OutlineConfig.durabilityWarning,
				() -> OutlineConfig.durabilityWarning = !OutlineConfig.durabilityWarning,
				"Pulses the outline red when the held item is nearly broken.",
				() -> OutlineConfig.durabilityWarning = true);
		y = switchRow(y, "Hit flash", on, () -> OutlineConfig.hitFlash,
				() -> OutlineConfig.hitFlash = !OutlineConfig.hitFlash,
				"Flashes the outline green when one of your projectiles hits. Works with any ranged weapon.",
				() -> OutlineConfig.hitFlash = true);
		y = switchRow(y, "Hit sound", on && OutlineConfig.hitFlash, () -> OutlineConfig.hitFlashSound,
				() -> OutlineConfig.hitFlashSound = !OutlineConfig.hitFlashSound,
				"Plays the arrow hit sound on every hit, not only against players.",
				() -> OutlineConfig.hitFlashSound = true);
		y = rbSep(y);

		// -- Full-width per-item rarity editor (greyed out unless in rarity mode) --
		boolean rarity = on && OutlineConfig.colorMode == OutlineConfig.ColorMode.RARITY;
		Button rarityBtn = Button.builder(
				Component.literal(rarity ? "\u00a7d\u270e Edit per-item rarity\u2026" : "\u00a77per-item rarity (BY RARITY only)"),
				b -> Minecraft.getInstance().setScreenAndShow(new RarityOverrideScreen(this)))
				.bounds(contentX(), y, rbSw, RB_SH).build();
		rarityBtn.active = rarity;
		this.addRenderableWidget(rarityBtn);
		addHelpReset(y, "Set the rarity tier of each item by hand. These overrides win over the automatic tiers.",
				() -> OutlineConfig.rarityOverrides.clear());
		y += RB_GAP;
		return y;
	}

	// Runes tab

	private int buildRunes(int y) {
		boolean particles = OutlineConfig.enchantParticles;
		// -- Particles --
		y = switchRow(y, "Enchant runes", true, () -> OutlineConfig.enchantParticles,
				() -> OutlineConfig.enchantParticles = !OutlineConfig.enchantParticles,
				"Floating runes on enchanted items. Works even with the outline OFF.",
				() -> OutlineConfig.enchantParticles = true);
		y = rbSep(y);
		// The texture source only exists with Inventory Particles present; the
		// row is hidden otherwise.
		if (InventoryParticlesCompat.isPresent()) {
			y = dropdown(y, "Texture",
					List.of(Component.literal("\u00a7fDefault\u00a7r (enchant runes)"),
							Component.literal("\u00a7bInventory Particles\u00a7r (item's own)")),
					OutlineConfig.runeTexture == OutlineConfig.RuneTexture.DEFAULT ? 0 : 1, particles,
					idx -> OutlineConfig.runeTexture = (idx == 0)
							? OutlineConfig.RuneTexture.DEFAULT
							: OutlineConfig.RuneTexture.INVENTORY_PARTICLES,
					"Where the runes take their look from: our rune sprites, or the ones Inventory Particles bakes from the item.",
					() -> OutlineConfig.runeTexture = OutlineConfig.RuneTexture.DEFAULT);
			y = rbSep(y);
		}
		y = slider(y, "Rune glow", 0f, 3f, particles, () -> (double) OutlineConfig.glowIntensity,
				v -> OutlineConfig.glowIntensity = v.floatValue(),
				"Brightness of the glow around the first-person hand runes.",
				() -> OutlineConfig.glowIntensity = 0.8f);
		y = slider(y, "Rune size", 0.3, 3.00f, particles, () -> (double) OutlineConfig.particleScale,
				v -> OutlineConfig.particleScale = v.floatValue(),
				"Size of the rune particles. 1.0 = default.",
				() -> OutlineConfig.particleScale = 0.8f);
		y = slider(y, "Rune density", 0.25f, 4.00f, particles, () -> (double) OutlineConfig.particleDensity,
				v -> OutlineConfig.particleDensity = v.floatValue(),
				"How many rune particles spawn. 1.0 = default, higher = denser.",
				() -> OutlineConfig.particleDensity = 1.5f);
		y = slider(y, "Rune lifetime", 0.25f, 3.00f, particles, () -> (double) OutlineConfig.runeLifetime,
				v -> OutlineConfig.runeLifetime = v.floatValue(),
				"How long each rune lives. Longer means more runes on screen, so it costs a little.",
				() -> OutlineConfig.runeLifetime = 1f);

		y += 6; // group the Advanced master toggle apart from the sliders above
		y = switchRow(y, "Advanced options", particles, () -> OutlineConfig.runeAdvanced,
				() -> OutlineConfig.runeAdvanced = !OutlineConfig.runeAdvanced,
				"Unlocks the movement settings below: gravity, wavering, spin and spawn depth.",
				() -> OutlineConfig.runeAdvanced = true);
		boolean adv = particles && OutlineConfig.runeAdvanced;
		y = slider(y, "Gravity", -3.0, 3.0, adv, () -> (double) OutlineConfig.runeGravity,
				v -> OutlineConfig.runeGravity = v.floatValue(),
				"Negative = runes rise, 0 = they hover, positive = they sink.",
				() -> OutlineConfig.runeGravity = -1f);
		y = slider(y, "Waver", 0f, 3f, adv, () -> (double) OutlineConfig.runeWaver,
				v -> OutlineConfig.runeWaver = v.floatValue(),
				"How much runes sway as they travel. 0 = straight lines.",
				() -> OutlineConfig.runeWaver = 1f);
		y = slider(y, "Spin", 0f, 3f, adv, () -> (double) OutlineConfig.runeSpin,
				v -> OutlineConfig.runeSpin = v.floatValue(),
				"How fast each rune turns on itself. 0 = no rotation. Direction stays random per rune.",
				() -> OutlineConfig.runeSpin = 0f);
		y = slider(y, "Spawn depth", 0f, 3f, adv, () -> (double) OutlineConfig.runeDepth,
				v -> OutlineConfig.runeDepth = v.floatValue(),
				"How far in front of and behind the item runes may appear. 0 keeps them flat on it.",
				() -> OutlineConfig.runeDepth = 1f);
		return y;
	}

	// Glint tab

	private int buildGlint(int y) {
		y = switchRow(y, "Vibrant glint", true, () -> OutlineConfig.vibrantGlint,
				() -> OutlineConfig.vibrantGlint = !OutlineConfig.vibrantGlint,
				"Turns on the enhanced glint and its settings below. OFF gives back the vanilla glint, untouched.",
				() -> OutlineConfig.vibrantGlint = true);
		y = rbSep(y);
		boolean on = OutlineConfig.vibrantGlint;
		y = slider(y, "Saturation", 0.0, 1.5, on, () -> (double) OutlineConfig.glintSaturation,
				v -> OutlineConfig.glintSaturation = v.floatValue(),
				"How colourful the glint is. 0 = grey, 1.5 = as far as the texture goes.",
				() -> OutlineConfig.glintSaturation = 1.4f);
		y = slider(y, "Brightness", 0.5, 4.0, on, () -> (double) OutlineConfig.glintBrightness,
				v -> OutlineConfig.glintBrightness = v.floatValue(),
				"How bright the glint is. Linear up to 2, past 3 the extra brightness is mostly white.",
				() -> OutlineConfig.glintBrightness = 2.5f);
		y = slider(y, "Black floor", 0.0, 0.7, on, () -> (double) OutlineConfig.glintFloor,
				v -> OutlineConfig.glintFloor = v.floatValue(),
				"Lifts the dark parts of the glint texture so it never fully fades out. 0 = vanilla.",
				() -> OutlineConfig.glintFloor = 0.5f);
		y = slider(y, "Scroll speed", 0.25, 2.0, on, () -> (double) OutlineConfig.glintScroll,
				v -> OutlineConfig.glintScroll = v.floatValue(),
				"Multiplies the game's glint scroll speed. 1 = untouched.",
				() -> OutlineConfig.glintScroll = 0.6f);
		y = slider(y, "Pulse", 0.0, 0.5, on, () -> (double) OutlineConfig.glintPulse,
				v -> OutlineConfig.glintPulse = v.floatValue(),
				"Slow breathing of the glint. 0 = steady. Shader packs switch this one off.",
				() -> OutlineConfig.glintPulse = 0f);
		y = slider(y, "Hue shift", 0.0, 1.0, on, () -> (double) OutlineConfig.glintHue,
				v -> OutlineConfig.glintHue = v.floatValue(),
				"Rotates the glint colour. 0.5 gives the opposite colour.",
				() -> OutlineConfig.glintHue = 0f);
		return y;
	}

	// Occlusion tab

	private int buildOcclusion(int y) {
		// -- Occlusion / capture --
		y = switchRow(y, "Mob occlusion", true, () -> OutlineConfig.mobBodyOcclusion,
				() -> OutlineConfig.mobBodyOcclusion = !OutlineConfig.mobBodyOcclusion,
				"Cuts outlines where a mob's body is in front. Costs a re-render of those bodies.",
				() -> OutlineConfig.mobBodyOcclusion = true);
		y = rbSep(y);
		y = switchRow(y, "Force deferred capture", true, () -> OutlineConfig.forceDeferred,
				() -> OutlineConfig.forceDeferred = !OutlineConfig.forceDeferred,
				"Capture path without shaders. AUTO occludes per pixel; FORCED is a fallback if a mod breaks it.",
				() -> OutlineConfig.forceDeferred = false);
		y = switchRow(y, "Arm mask (shaders)", true, () -> OutlineConfig.playerMaskUnderShaders,
				() -> OutlineConfig.playerMaskUnderShaders = !OutlineConfig.playerMaskUnderShaders,
				"Lets your arm occlude the outline under shaders. Turn it off if shadows misbehave.",
				() -> OutlineConfig.playerMaskUnderShaders = true);
		return y;
	}

	// Items tab  whitelist / blacklists for the held stack

	private int buildItems(int y) {
		Minecraft mc = Minecraft.getInstance();
		ItemStack held = mc.player != null ? mc.player.getMainHandItem() : ItemStack.EMPTY;
		Identifier heldId = held.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(held.getItem());
		boolean listed = heldId != null && OutlineConfig.customItemIds.contains(heldId.toString());

		// -- Whitelist: force-outline an item by id even when not enchanted --
		String label = heldId == null ? "\u00a77Hold an item to add it"
				: (listed ? "\u00a7c\u2212 Remove " + held.getHoverName().getString()
				: "\u00a7a+ Add " + held.getHoverName().getString());
		y = toggle(y, label, heldId != null, () -> {
			if (heldId == null) return;
			String id = heldId.toString();
			if (!OutlineConfig.customItemIds.remove(id)) OutlineConfig.customItemIds.add(id);
			OutlineTargets.invalidateCustom();
		}, "Outline the item in your hand even when it is not enchanted.",
				() -> { }); // no real default: the whitelist is the user's own
		y = toggle(y, "\u00a77Clear whitelist (" + OutlineConfig.customItemIds.size() + ")",
				!OutlineConfig.customItemIds.isEmpty(),
				() -> { OutlineConfig.customItemIds.clear(); OutlineTargets.invalidateCustom(); },
				"Clear the whitelist. Enchanted items are always outlined anyway.", () -> { });
		y = rbSep(y);

		// -- Blacklists: 'no outline' drops the item's outline, 'force ring' swaps
		// the style. --
		boolean offListed = heldId != null && OutlineConfig.blacklistOff.contains(heldId.toString());
		String offLabel = heldId == null ? "\u00a78No outline: hold an item"
				: (offListed ? "\u00a7c\u2212 No outline: " + held.getHoverName().getString()
				: "\u00a77+ No outline: " + held.getHoverName().getString());
		y = toggle(y, offLabel, heldId != null, () -> {
			if (heldId == null) return;
			String id = heldId.toString();
			if (!OutlineConfig.blacklistOff.remove(id)) OutlineConfig.blacklistOff.add(id);
			OutlineConfigStore.save();
		}, "Blacklist the held item, when a mod's renderer breaks the picture.", () -> { });

		boolean ringListed = heldId != null && OutlineConfig.blacklistRing.contains(heldId.toString());
		String ringLabel = heldId == null ? "\u00a78Force ring: hold an item"
				: (ringListed ? "\u00a7c\u2212 Force ring: " + held.getHoverName().getString()
				: "\u00a77+ Force ring: " + held.getHoverName().getString());
		y = toggle(y, ringLabel, heldId != null, () -> {
			if (heldId == null) return;
			String id = heldId.toString();
			if (!OutlineConfig.blacklistRing.remove(id)) OutlineConfig.blacklistRing.add(id);
			OutlineConfigStore.save();
		}, "Forces the RING style on the held item, when its geometric border is misplaced.", () -> { });
		y = toggle(y, "\u00a77Clear blacklist ("
						+ (OutlineConfig.blacklistOff.size() + OutlineConfig.blacklistRing.size()) + ")",
				OutlineConfig.blacklistOff.size() + OutlineConfig.blacklistRing.size() > 0,
				() -> {
					OutlineConfig.blacklistOff.clear();
					OutlineConfig.blacklistRing.clear();
					OutlineConfigStore.save();
				},
				"Empties both blacklists. The compatibility files shipped with the mod are unaffected.",
				() -> { });
		y = rbSep(y);

		return y;
	}

	// Debug tab  diagnostics, perf, test/preview toggles

	private int buildDebug(int y) {
		// -- Diagnostics / perf / tools --
		y = switchRow(y, "Diagnostic log", true, () -> OutlineDebug.enabled,
				() -> OutlineDebug.enabled = !OutlineDebug.enabled,
				"Per-second counter report in the game log. Off by default: it writes about 20 KB a second.",
				() -> OutlineDebug.enabled = false);
		y = switchRow(y, "Perf overlay", true, () -> PerfProbe.enabled,
				() -> { PerfProbe.enabled = !PerfProbe.enabled; PerfProbe.reset(); },
				"Per-frame timing overlay: frame time, our share of it, and the cost of each stage.",
				() -> PerfProbe.enabled = false);
		y = rbSep(y);
		y = switchRow(y, "Flat mesh cache", true, () -> DeferredSilhouette.flatCacheEnabled,
				() -> { DeferredSilhouette.flatCacheEnabled = !DeferredSilhouette.flatCacheEnabled;
					DeferredSilhouette.invalidateMeshCache(); },
				"Cache of pre-flattened geometry. Turn it OFF to check whether an oddity comes from it.",
				() -> DeferredSilhouette.flatCacheEnabled = true);
		y = switchRow(y, "Spawn mask overlay", true, () -> OutlineConfig.debugSpawnMask,
				() -> OutlineConfig.debugSpawnMask = !OutlineConfig.debugSpawnMask,
				"Draws the cells used to place runes on 3D items, to diagnose a placement offset.",
				() -> OutlineConfig.debugSpawnMask = false);
		y = switchRow(y, "Silhouette preview", true, () -> OutlineConfig.debugShowSilhouette,
				() -> OutlineConfig.debugShowSilhouette = !OutlineConfig.debugShowSilhouette,
				"Shows the raw silhouette framebuffer in a corner of the screen.",
				() -> OutlineConfig.debugShowSilhouette = false);
		y = switchRow(y, "Occlusion previews", true, () -> OutlineConfig.debugShowMasks,
				() -> OutlineConfig.debugShowMasks = !OutlineConfig.debugShowMasks,
				"Shows the player mask, the mob body mask and the item depth targets, which decide what cuts what.",
				() -> OutlineConfig.debugShowMasks = false);
		y = switchRow(y, "Outline everything", true, () -> OutlineConfig.forceOutlineAll,
				() -> OutlineConfig.forceOutlineAll = !OutlineConfig.forceOutlineAll,
				"Outlines EVERY item, ignoring every filter. Stress test.",
				() -> OutlineConfig.forceOutlineAll = false);
		return y;
	}

	// Footer: Reset / Close

	private void buildFooter() {
		int y = this.height - 8 - RB_FOOTER_H + 4;
		int half = (rbSw - RB_PAD) / 2;
		rbFooter.add(this.addRenderableWidget(new StyledButton(contentX(), y, half, RB_SH, Component.literal("Reset tab"), () -> {
			resetTab();
			OutlineConfigStore.save();
			Minecraft.getInstance().setScreenAndShow(new OutlineConfigScreen());
		})));
		rbFooter.add(this.addRenderableWidget(new StyledButton(contentX() + half + RB_PAD, y, half, RB_SH, Component.literal("Close"), this::onClose).selected(true)));
	}

	private static String rbTitle() {
		String v = PlatformHelper.modVersion("astoutline");
		return "Outline N' Stuff - Enchantements" + (v.isEmpty() ? "" : " (" + v + ")");
	}

	/**
	 * Restore the current tab's options to their defaults, clearing the lists
	 * that belong to the tab (rarity overrides, item whitelist).
	 */
	private void resetTab() {
		switch (rbTab) {
			case OUTLINE -> {
				OutlineConfig.enabled = true;
				OutlineConfig.outlineStyle = OutlineConfig.DEF_OUTLINE_STYLE;
				OutlineConfig.sharpCorners = true;
				OutlineConfig.radius = 15f;
				OutlineConfig.contourThickness = 0.375f; // same look as RING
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
				OutlineConfig.runeLifetime = 1f;
				OutlineConfig.runeAdvanced = true;
				OutlineConfig.runeGravity = -1f;
				OutlineConfig.runeWaver = 1f;
				OutlineConfig.runeSpin = 0f;
				OutlineConfig.runeDepth = 1f;
			}
			case GLINT -> {
				OutlineConfig.vibrantGlint = true;
				OutlineConfig.glintSaturation = 1.4f;
				OutlineConfig.glintBrightness = 2.5f;
				OutlineConfig.glintFloor = 0.5f;
				OutlineConfig.glintScroll = 0.6f;
				OutlineConfig.glintPulse = 0f;
				OutlineConfig.glintHue = 0f;
			}
			case ITEMS -> { // no default: the whitelist is the user's own
				OutlineConfig.customItemIds.clear();
				OutlineTargets.invalidateCustom();
			}
			case OCCLUSION -> {
				OutlineConfig.mobBodyOcclusion = true;
				OutlineConfig.forceDeferred = false;
				OutlineConfig.playerMaskUnderShaders = true;
			}
			case DEBUG -> {
				PerfProbe.enabled = false;
				OutlineDebug.enabled = false;
				DeferredSilhouette.flatCacheEnabled = true;
				OutlineConfig.debugSpawnMask = false;
				OutlineConfig.debugShowSilhouette = false;
				OutlineConfig.debugShowMasks = false;
				OutlineConfig.forceOutlineAll = false;
			}
		}
	}

	// Widget helpers : anchored on the content column
	// Dropdown: small custom combo box

	/** Dropdown without per-option descriptions. */
	private int dropdown(int y, String name, List<Component> options, int selected, boolean active,
	                     IntConsumer onSelect, String desc, Runnable reset) {
		return dropdown(y, name, options, null, selected, active, onSelect, desc, reset);
	}

	private int dropdown(int y, String name, List<Component> options, List<Component> perOption, int selected, boolean active,
	                     IntConsumer onSelect, String desc, Runnable reset) {
		Dropdown d = new Dropdown(contentX(), y, rbSw, RB_SH, name, options, selected, 8, idx -> {
			onSelect.accept(idx);
			OutlineConfigStore.save();
			Minecraft.getInstance().setScreenAndShow(new OutlineConfigScreen());
		});
		if (perOption != null) d.withDescriptions(perOption);
		d.active = active;
		this.addRenderableWidget(help(d, desc));
		addHelpReset(y, desc, reset);
		return y + RB_GAP;
	}

	// ToggleSwitch: styled on-off

	private int switchRow(int y, String label, boolean active, BooleanSupplier value, Runnable onToggle, String desc, Runnable reset) {
		ToggleSwitch sw = new ToggleSwitch(contentX(), y, rbSw, RB_SH, Component.literal(label), value, () -> {
			onToggle.run();
			OutlineConfigStore.save();
			Minecraft.getInstance().setScreenAndShow(new OutlineConfigScreen()); // rebuild => conditional rows update
		});
		sw.active = active;
		this.addRenderableWidget(help(sw, desc));
		addHelpReset(y, desc, reset);
		return y + RB_GAP;
	}

	/**
	 * Colours a tooltip description: first sentence white, the rest grey, with
	 * keywords highlighted. Text that already holds formatting codes is kept as is.
	 **/
	private static String rbColorize(String desc) {
		if (desc == null || desc.isEmpty() || desc.indexOf('\u00a7') >= 0) return desc;
		String d = desc;
		StringBuilder sb = new StringBuilder();
		int cut = d.indexOf(". ");
		if (cut > 0 && cut < d.length() - 2)
			sb.append("\u00a7f").append(d, 0, cut + 1).append("\u00a77").append(d.substring(cut + 1));
		else sb.append("\u00a7f").append(d);
		d = sb.toString();
		d = d.replace("RING", "\u00a7e\u00a7lRING\u00a7r\u00a77");
		d = d.replace("OUTLINE N' STUFF", "\u00a7a\u00a7lOUTLINE N' STUFF\u00a7r\u00a77");
		for (String w : new String[]{"can cost FPS", "Stress test", "expect a"})
			d = d.replace(w, "\u00a7c" + w + "\u00a77");
		return d.replace(" OFF", " \u00a76OFF\u00a77").replace(" ON", " \u00a76ON\u00a77");
	}

	// StyledButton: Button + label with a fancy style

	private int toggle(int y, String label, boolean active, Runnable onClick, String desc, Runnable reset) {
		StyledButton b = new StyledButton(contentX(), y, rbSw, RB_SH, Component.literal(label), () -> {
			onClick.run();
			OutlineConfigStore.save();
			Minecraft.getInstance().setScreenAndShow(new OutlineConfigScreen()); // rebuild => label/active update
		});
		b.active = active;
		this.addRenderableWidget(help(b, desc));
		addHelpReset(y, desc, reset);
		return y + RB_GAP;
	}

	// OutlineSlider: slider with Outline style

	private int slider(int y, String label, double min, double max, boolean active,
	                   Supplier<Double> getter, Consumer<Double> setter, String desc, Runnable reset) {
		OutlineSlider s = new OutlineSlider(contentX(), y, rbSw, RB_SH, label, min, max, getter, v -> {
			setter.accept(v);
			OutlineConfigStore.save();
		});
		s.active = active;
		this.addRenderableWidget(help(s, desc));
		addHelpReset(y, desc, reset);
		return y + RB_GAP;
	}

	/**
	 * Right-column arrow button that resets the row's option to its default,
	 * backed by {@link IconButton} (pixel-scaled text icon).
	 */
	private void addHelpReset(int y, String desc, Runnable resetAction) {
		IconButton reset = new IconButton(rbRx, y, RB_HW, "\u2190", 2f, () -> {
			resetAction.run();
			OutlineConfigStore.save();
			Minecraft.getInstance().setScreenAndShow(new OutlineConfigScreen());
		});
		reset.setTooltip(Tooltip.create(Component.literal("Reset this setting to its default value.")));
		this.addRenderableWidget(reset);
	}

	/** Attach the description to a control as a colorized tooltip. */
	private <T extends AbstractWidget> T help(T w, String desc) {
		w.setTooltip(Tooltip.create(Component.literal(rbColorize(desc))));
		return w;
	}

	private String toggleLabel() {
		return OutlineConfig.enabled
				? "\u00a7aOutline: ON\u00a7r (click to disable)" : "\u00a7cOutline: OFF\u00a7r (click to enable)";
	}

	private String colorModeLabel() {
		return switch (OutlineConfig.colorMode) {
			case CHAMELEON -> "\u00a7bcolor: chameleon\u00a7r (per-item texture)";
			case RARITY -> "\u00a7dcolor: by rarity\u00a7r (6 tiers by item value)";
			default -> "\u00a7ecolor: manual\u00a7r (HSV sliders)";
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
		return OutlineConfig.enchantParticles ? "\u00a7bparticles: ON" : "\u00a77particles: OFF";
	}

	private String outlineGlowLabel() {
		return OutlineConfig.outlineGlow ? "\u00a7aoutline glow: ON\u00a7r (soft halo)"
				: "\u00a77outline glow: OFF\u00a7r (ring only)";
	}

	private String cornersLabel() {
		return OutlineConfig.sharpCorners ? "\u00a7bcorners: SHARP\u00a7r (square)" : "\u00a7bcorners: ROUND\u00a7r (smooth)";
	}

	private String styleLabel() {
		return OutlineConfig.outlineStyle == OutlineConfig.OutlineStyle.CONTOUR
				? "\u00a7astyle: Outline N' Stuff\u00a7r (hugs the texture)"
				: "\u00a7estyle: RING\u00a7r (screen-space)";
	}

	// Scroll: shifts the laid-out rows of the content column. The nav column
	// and the footer buttons stay fixed.

	/** Scroll content rows: widgets + every separator together. */
	private void shiftContent(int delta) {
		for (GuiEventListener c : this.children())
			if (c instanceof AbstractWidget w)
				if (w.getX() >= rbContentX && !rbFooter.contains(w)) w.setY(w.getY() + delta);
		for (int k = 0; k < rbSeparatorYs.size(); k++) rbSeparatorYs.set(k, rbSeparatorYs.get(k) + delta);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent rbEvent, boolean rbDouble) {
		double mouseX = rbEvent.x(), mouseY = rbEvent.y(); int button = rbEvent.button();
		// An open dropdown owns the click: a pick selects, any outside click just
		// closes the panel (consumed) so it doesn't also hit whatever was beneath.
		if (Dropdown.clickOpen(mouseX, mouseY)) return true;
		// Above or below the content viewport the scrolled rows are clipped away:
		// there only the nav column and the footer take the click.
		if (mouseY < 32 + 1 || mouseY >= Math.max(RB_CONTENT_TOP + 1, this.height - 8 - RB_FOOTER_H)) {
			for (GuiEventListener c : this.children())
				if (c instanceof AbstractWidget w && (w.getX() < rbContentX || rbFooter.contains(w))
						&& w.mouseClicked(rbEvent, rbDouble)) return true;
			return false;
		}
		return super.mouseClicked(rbEvent, rbDouble);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (Dropdown.scrollOpen(scrollY)) return true;
		if (rbMaxScroll <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		int target = Mth.clamp(rbScroll - (int) (scrollY * RB_SCROLL_STEP), 0, rbMaxScroll);
		if (target != rbScroll) { shiftContent(rbScroll - target); rbScroll = target; }
		return true;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// renderBackground is a no-op here, so no blurred background is drawn.
		this.renderBackground(graphics, mouseX, mouseY, partialTick);
		// Panels (top band + nav column + content column), each with a 1px border.
		int panelTop = 32;
		int rbHeaderW = rbPanelW - 16;
		UiStyle.panel(graphics, RB_X, 2, rbHeaderW, panelTop - 6);
		UiStyle.header(graphics, this.font, RB_X, 2, 14, rbHeaderW, rbTitle());
		int panelBottom = this.height - 8;
		UiStyle.panel(graphics, RB_X, panelTop, rbNavW, panelBottom - panelTop);
		UiStyle.panel(graphics, rbContentX, panelTop, rbPanelW - rbContentX - RB_X, panelBottom - panelTop);

		int hoverX = Dropdown.isAnyOpen() ? -1 : mouseX, hoverY = Dropdown.isAnyOpen() ? -1 : mouseY;

		// Content pass clipped to its viewport. Alternating row bands + separators
		// give each setting a full-panel-width zebra stripe. Header, footer, nav and
		// the open dropdown panel are drawn OUTSIDE the scissor so they are never clipped.
		int clipTop = panelTop + 1;
		int clipBottom = Math.max(RB_CONTENT_TOP + 1, panelBottom - RB_FOOTER_H);
		graphics.enableScissor(rbContentX + 1, clipTop, rbPanelW - RB_X, clipBottom);
		int rbStripe = 0;
		for (Renderable r : this.renderables)
			if (r instanceof AbstractWidget w && w.getX() == contentX()) {
				if ((rbStripe++ & 1) == 0)
					graphics.fill(rbContentX + 2, w.getY() - 2, rbPanelW - 8 - 2, w.getY() + w.getHeight() + 2, 0x0AFFFFFF); // ~4% white
			}
		for (Renderable r : this.renderables)
			if (r instanceof AbstractWidget w && w.getX() >= rbContentX)
				r.extractRenderState(graphics, hoverX, hoverY, partialTick);
		for (int sepY : rbSeparatorYs) UiStyle.separator(graphics, contentX(), sepY, rbSw);
		// The "Pick a colour" wheel graphic at the button's left, scrolls/clips
		// with the content.
		if (rbColorIconY >= 0)
			graphics.blit(RB_RGB_WHEEL, contentX() + 5, rbColorIconY, contentX() + 5 + RB_ICON,
					rbColorIconY + RB_ICON, 0f, 1f, 0f, 1f);
		graphics.disableScissor();
		// Footer + nav last, above the (now-clipped) content.
		for (Renderable r : this.renderables)
			if (r instanceof AbstractWidget w && (w.getX() < rbContentX || rbFooter.contains(w)))
				r.extractRenderState(graphics, hoverX, hoverY, partialTick);

		// Debug line: shader-pack state + the keybind to reopen the config,
		// recessive, below the title. Uses the rendered keybind so a rebound key is correct.
		String rbHint = (IrisCompat.isShaderPackActive() ? "shaders on" : "no shader")
				+ " \u00b7 key " + OutlineKeybinds.OPEN_CONFIG.getTranslatedKeyMessage().getString();
		graphics.text(this.font, UiStyle.txt(rbHint), RB_X + (rbHeaderW - UiStyle.width(this.font, rbHint)) / 2,
				18 + (panelTop - 6 - (18 - 2) - 8) / 2, 0xFF969696, false); // centered

		// Live colour swatch (the manual outline colour), top-right of the header
		// band, re-made each frame so it tracks every change.
		int sz = 10, px = RB_X + rbHeaderW - sz - 7;
		int col = 0xFF000000
				| ((int) (OutlineConfig.colorR * 255) << 16)
				| ((int) (OutlineConfig.colorG * 255) << 8)
				| (int) (OutlineConfig.colorB * 255);
		int py = 2 + (14 - sz) / 2 + 1; // centred in the 14-tall title bar (which is at y=2)
		graphics.fill(px, py, px + sz, py + sz, col);
		graphics.outline(px - 1, py - 1, sz + 2, sz + 2, 0xFF7A3E5E);

		// Open dropdown panel last so it draws over neighbouring controls
		Dropdown.renderOpen(graphics, mouseX, mouseY);

		// slim scroll indicator on the content panel's right rail, drawn once there is anything to scroll to.
		if (rbMaxScroll > 0) {
			int trackTop = RB_CONTENT_TOP, viewportH = clipBottom - trackTop;
			int contentH = viewportH + rbMaxScroll;
			int thumbH = Math.max(16, (int) ((long) viewportH * viewportH / contentH));
			int thumbY = trackTop + (int) ((long) (viewportH - thumbH) * rbScroll / rbMaxScroll);
			int barX = rbPanelW - 4; // inside the content panel's right border
			graphics.fill(barX, trackTop, barX + 3, clipBottom, 0x22FFFFFF); // track
			graphics.fill(barX, thumbY, barX + 3, thumbY + thumbH, 0xFFFF66BE); // thumb (accent)
		}
	}

	@Override public boolean isPauseScreen() { return false; }

	// No-op backgrounds: the screen draws its own panels.
	public void renderBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) { }

	protected void extractBlurredBackground(GuiGraphicsExtractor g) { }
}
