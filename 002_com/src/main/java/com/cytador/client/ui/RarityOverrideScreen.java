/*
 * Lists the items of the item registry that qualify for an outline and lets the user pin each one
 * to a rarity tier stored in OutlineConfig.rarityOverrides. The catalogue is built once into
 * static lists; init lays out the search field, mod chip band and list from the screen size and
 * then calls applyFilter, which copies matching catalogue entries into filtered and clamps both
 * scroll offsets. Rendering and click handling share the same geometry: chips come from layoutMods
 * and rows are ROW_H pixels tall, both shifted by their scroll offset. Every tier change and the
 * global reset are saved right away through OutlineConfigStore.save.
 */
package com.cytador.client.ui;

import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.color.OutlineTier;
import com.cytador.client.color.TierResolver;
import com.cytador.platform.PlatformHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1109;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Per-item rarity override screen. Lists every eligible item of the item
 * registry, with a search field and filter chips by mod (both areas are
 * clipped via scissor and scrollable). Clicking an item cycles its tier:
 * left click forward, right click backward, through Auto and every tier.
 */
public class RarityOverrideScreen extends class_437 {

	/**
	 * id is the full "namespace:path" string and is the key into rarityOverrides; name drives
	 * sorting and search, modId the mod filter, and the stack is kept so rows can draw the icon
	 * without creating it each frame.
	 */
	private record Entry(class_1792 item, class_1799 stack, String name, String id, String modId) {}

	private record ModTab(String id, String display) {}

	/**
	 * Coordinates are relative to the band origin (left, bandTop) before modScroll is subtracted;
	 * a null modId marks the "All" chip.
	 */
	private record ModRect(int x, int y, int w, int h, String modId) {}

	/** Built once, then kept for the rest of the session. */
	private static List<Entry> CATALOG;
	/**
	 * One tab per distinct namespace found in CATALOG, sorted by display name rather than by id.
	 */
	private static List<ModTab> MODS;

	private final class_437 parent;

	private class_342 search;
	/**
	 * Always a subset of CATALOG in catalogue order, so rows stay sorted by name after filtering.
	 */
	private List<Entry> filtered = new ArrayList<>();

	/** null = "All" ; sinon l'id de mod filtre. */
	private String selectedMod = null;

	/**
	 * Pixel offsets, kept within [0, contentHeight - viewHeight] by clampScroll.
	 */
	private int listScroll = 0;
	private int modScroll = 0;

	/**
	 * Set in method_25426 from the screen size; hit testing and drawing both read them, so they
	 * must agree.
	 */
	private int left;
	private int right;
	private int scrollbarX;
	private int searchY;
	private int bandTop;
	private int bandBottom;
	private int listTop;
	private int listBottom;

	private static final int ROW_H = 22;
	private static final int MOD_H = 18;
	private static final int TIER_W = 132;
	/**
	 * cycle maps an override to ordinal + 1, so the enum's declaration order is the cycling order.
	 */
	private static final OutlineTier[] TIERS = OutlineTier.values();

	public RarityOverrideScreen(class_437 parent) {
		super(class_2561.method_43470("Per-item Rarity"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// The catalogue must exist before applyFilter and layoutMods read it.
		rbAssurerCatalogue();
		left = 20;
		right = field_22789 - 20;
		scrollbarX = right - 4;
		searchY = 30;
		// With searchY 30 the band runs from 66 to 128, a height of 62: exactly three chip rows at
		// y 0, 22 and 44 with a 4 px gap, the third ending at 62.
		bandTop = searchY + 18 + 18;
		bandBottom = bandTop + 3 * MOD_H + 8; // budget fixe (scroll au-dela de 3 lignes)
		listTop = bandBottom + 16;
		// Leaves room for the footer text at height - 44 and the buttons at height - 28.
		listBottom = field_22790 - 36;

		search = new class_342(field_22793, left, searchY, right - left, 18, class_2561.method_43470("search"));
		search.method_47404(class_2561.method_43470("Search item name or id"));
		search.method_1880(128);
		// A new query changes filtered, so the old scroll position would point into a different
		// list.
		search.method_1863(s -> {
			listScroll = 0;
			applyFilter();
		});
		method_37063(search);
		method_48265(search);

		int by = field_22790 - 28;
		method_37063(class_4185.method_46430(
			class_2561.method_43470("\u00a7cReset to Defaults"),
			b -> openResetConfirm()
		).method_46434(field_22789 / 2 - 160, by, 150, 20).method_46431());
		method_37063(class_4185.method_46430(class_2561.method_43470("Done"), b -> method_25419()).method_46434(field_22789 / 2 + 10, by, 150, 20).method_46431());

		// Runs after every layout field is set, since clampScroll measures the view from
		// listTop/listBottom and bandTop/bandBottom.
		applyFilter();
	}

	// ---------------------------------------------------------------------
	// Catalogue complet
	// ---------------------------------------------------------------------

	/**
	 * Construit le catalogue une seule fois. Si la construction echoue, on
	 * retombe sur des listes vides pour que l'ecran s'ouvre quand meme.
	 */
	private static void rbAssurerCatalogue() {
		// Once set, even to empty lists after a failure, the catalogue is not rebuilt for the rest
		// of the session.
		if (CATALOG != null && MODS != null) return;
		// buildCatalog only assigns both statics at its end, so a failure midway leaves them null
		// and the fallback below supplies empty lists.
		try {
			buildCatalog();
		} catch (Throwable t) {
			CytaDor.LOGGER.warn("AS-Outline: catalogue de rarete impossible a construire : {}", t.toString());
		}
		if (CATALOG == null) CATALOG = new ArrayList<>();
		if (MODS == null) MODS = new ArrayList<>();
	}

	private static void buildCatalog() {
		List<Entry> list = new ArrayList<>();
		// Entries without a registry id are skipped below, since the id is needed as the override
		// key.
		for (class_1792 item : class_7923.field_41178) {
			if (!eligible(item)) continue;
			class_2960 id = class_7923.field_41178.method_10221(item);
			if (id == null) continue;
			class_1799 stack = item.method_7854();
			String name = stack.method_7964().getString();
			list.add(new Entry(item, stack, name, id.toString(), id.method_12836()));
		}
		// Case-insensitive name order; List.sort is stable, so items with equal names keep
		// registry order.
		list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));

		List<String> ns = new ArrayList<>();
		// Collects namespaces in first-seen order; duplicates are dropped by the contains check
		// before tabs are built.
		for (Entry e : list) if (!ns.contains(e.modId)) ns.add(e.modId);
		List<ModTab> mods = new ArrayList<>();
		for (String id : ns) mods.add(new ModTab(id, modDisplay(id)));
		mods.sort((a, b) -> a.display.compareToIgnoreCase(b.display));

		CATALOG = list;
		MODS = mods;
	}

	/**
	 * Un item est liste s'il n'est pas vide et s'il est endommageable,
	 * enchantable, brillant, l'un des deux items d'ancrage, ou present dans
	 * la whitelist utilisateur {@code customItemIds}.
	 */
	private static boolean eligible(class_1792 item) {
		class_1799 s = item.method_7854();
		if (s.method_7960()) return false;
		if (s.method_7963()) return true;
		if (s.method_7923()) return true;
		if (item.method_7837() > 0) return true;
		if (s.method_7942()) return true;

		// Items d'ancrage toujours inclus.
		if (item == class_1802.field_8598 || item == class_1802.field_8529) return true;

		// Whitelist utilisateur : ids complets "namespace:path" de la config.
		class_2960 id = class_7923.field_41178.method_10221(item);
		// customItemIds is read only while the catalogue is built, so later edits to it do not
		// change the list until the session restarts.
		return id != null && OutlineConfig.customItemIds.contains(id.toString());
	}

	private static String modDisplay(String modId) {
		// The base game namespace gets a fixed label; other namespaces ask the platform layer for
		// a mod name.
		if ("minecraft".equals(modId)) return "Minecraft";
		return PlatformHelper.modDisplayName(modId);
	}

	// ---------------------------------------------------------------------
	// Logique
	// ---------------------------------------------------------------------

	private void applyFilter() {
		// The query is trimmed and lowercased; an empty query (or no field yet) disables text
		// matching, so only the mod filter applies.
		String q = search == null ? "" : search.method_1882().trim().toLowerCase(Locale.ROOT);
		List<Entry> out = new ArrayList<>();
		rbAssurerCatalogue();
		for (Entry e : CATALOG) {
			if (selectedMod != null && !e.modId.equals(selectedMod)) continue;
			// Substring match on either name or id, e.g. "sword" matches an item whose id is
			// "minecraft:diamond_sword" even if its name is translated.
			if (!q.isEmpty() && !e.name.toLowerCase(Locale.ROOT).contains(q)
				&& !e.id.toLowerCase(Locale.ROOT).contains(q)) continue;
			out.add(e);
		}
		filtered = out;
		// The list may have shrunk, so the current offset can now exceed the new maximum.
		clampScroll();
	}

	private void clampScroll() {
		// E.g. 10 rows give 220 px of content; with a 120 px view the offset is capped at 100, and
		// at 0 when everything fits.
		int maxList = Math.max(0, filtered.size() * ROW_H - (listBottom - listTop));
		listScroll = Math.max(0, Math.min(listScroll, maxList));
		// modContentHeight runs the full chip layout again on every call.
		int maxMod = Math.max(0, modContentHeight() - (bandBottom - bandTop));
		modScroll = Math.max(0, Math.min(modScroll, maxMod));
	}

	// ---------------------------------------------------------------------
	// Layout des chips de mods (largeur = texte, retour a la ligne naturel)
	// ---------------------------------------------------------------------

	private List<ModRect> layoutMods() {
		List<ModRect> rects = new ArrayList<>();
		int x = 0;
		int y = 0;
		int gap = 4;
		// Usable width stops 2 px before the scrollbar column so chips never overlap it.
		int bandW = scrollbarX - 2 - left;

		// "All" d'abord
		ModRect allR = placeMod("All", null, bandW, gap, x, y);
		rects.add(allR);
		x = allR.x + allR.w + gap;
		y = allR.y;

		rbAssurerCatalogue();
		for (ModTab m : MODS) {
			// 12 px padding matches the label drawn at bx + 6, leaving 6 px on each side.
			int w = UiStyle.width(field_22793, m.display) + 12;
			// A chip that would overflow starts a new row: e.g. with bandW 300, a chip at x 260
			// with width 60 moves to x 0, y + 22.
			if (x + w > bandW) {
				x = 0;
				y += MOD_H + gap;
			}
			rects.add(new ModRect(x, y, w, MOD_H, m.id));
			x += w + gap;
		}
		return rects;
	}

	/**
	 * Same wrap rule as the loop in layoutMods, applied to one chip.
	 */
	private ModRect placeMod(String label, String id, int bandW, int gap, int x, int y) {
		int w = UiStyle.width(field_22793, label) + 12;
		if (x + w > bandW) {
			x = 0;
			y += MOD_H + gap;
		}
		return new ModRect(x, y, w, MOD_H, id);
	}

	private int modContentHeight() {
		List<ModRect> r = layoutMods();
		int max = 0;
		// Content height is the bottom edge of the lowest chip, which can be less than the 62 px
		// band when few mods exist.
		for (ModRect m : r) max = Math.max(max, m.y + m.h);
		return max;
	}

	// ---------------------------------------------------------------------
	// Rendu
	// ---------------------------------------------------------------------

	@Override
	public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
		super.method_25394(g, mouseX, mouseY, partialTick);

		g.method_51433(field_22793, "\u00a7dPer-item Rarity\u00a7r : click an item to cycle its tier", left, 12, 0xFFFFFFFF, true);

		g.method_51433(field_22793, "Filter by mod", left, bandTop - 12, 0xFFBFBFBF, true);
		renderModBand(g, mouseX, mouseY);

		renderList(g, mouseX, mouseY);

		int n = OutlineConfig.rarityOverrides.size();
		// The override count is the whole map, not only entries visible under the current filter.
		g.method_51433(field_22793, filtered.size() + " items · " + n + " override" + (n == 1 ? "" : "s"),
			left, field_22790 - 44, 0xFF909090, true);
	}

	private void renderModBand(class_332 g, int mouseX, int mouseY) {
		g.method_25294(left - 2, bandTop - 2, scrollbarX, bandBottom + 2, 0x40000000);
		// Chips drawn until method_44380 are clipped to the band, so partly scrolled chips are cut
		// at its edges.
		g.method_44379(left, bandTop, scrollbarX, bandBottom);
		for (ModRect r : layoutMods()) {
			int bx = left + r.x;
			int by = bandTop + r.y - modScroll;
			// Chips entirely above or below the visible band are not drawn.
			if (by + r.h < bandTop || by > bandBottom) continue;
			boolean sel = (r.modId == null) ? (selectedMod == null) : r.modId.equals(selectedMod);
			// Hover also requires the pointer inside the band, so a clipped chip cannot highlight
			// from outside it.
			boolean hover = mouseX >= bx && mouseX < bx + r.w && mouseY >= by && mouseY < by + r.h
				&& mouseY >= bandTop && mouseY < bandBottom;
			int bg = sel ? 0xFF3A5BAA : (hover ? 0xFF4A4A4A : 0xFF2B2B2B);
			g.method_25294(bx, by, bx + r.w, by + r.h, bg);
			g.method_49601(bx, by, r.w, r.h, sel ? 0xFF9DC0FF : 0xFF555555);
			// The label is looked up through modDisplay each frame rather than taken from the
			// ModTab.
			String label = (r.modId == null) ? "All" : modDisplay(r.modId);
			g.method_51439(field_22793, UiStyle.txt(label), bx + 6, by + (r.h - 8) / 2, sel ? 0xFFFFFFFF : 0xFFCFCFCF, false);
		}
		g.method_44380();
		renderScrollbar(g, bandTop, bandBottom, modContentHeight(), modScroll);
	}

	private void renderList(class_332 g, int mouseX, int mouseY) {
		g.method_25294(left - 2, listTop - 2, scrollbarX, listBottom + 2, 0x40000000);
		g.method_44379(left, listTop, scrollbarX, listBottom);

		// Only visible rows are drawn: with listScroll 50 and a 120 px view, rows 2 through 7
		// (last = 170 / 22 + 1 = 8, exclusive) are drawn.
		int first = Math.max(0, listScroll / ROW_H);
		int last = Math.min(filtered.size(), (listScroll + (listBottom - listTop)) / ROW_H + 1);

		for (int i = first; i < last; i++) {
			Entry e = filtered.get(i);
			int ry = listTop + i * ROW_H - listScroll;

			boolean hover = mouseX >= left && mouseX < scrollbarX && mouseY >= ry && mouseY < ry + ROW_H
				&& mouseY >= listTop && mouseY < listBottom;
			if (hover) g.method_25294(left, ry, scrollbarX, ry + ROW_H, 0x33FFFFFF);

			g.method_51427(e.stack, left + 2, ry + 3);
			g.method_51433(field_22793, trim(e.name, 30), left + 24, ry + 2, 0xFFFFFFFF, false);
			g.method_51433(field_22793, trim(e.id, 42), left + 24, ry + 12, 0xFF8A8A8A, false);

			// The tier chip is right-aligned against the scrollbar column.
			renderTierChip(g, e, scrollbarX - TIER_W - 4, ry + 3);
		}

		g.method_44380();
		renderScrollbar(g, listTop, listBottom, filtered.size() * ROW_H, listScroll);
	}

	private void renderTierChip(class_332 g, Entry e, int x, int y) {
		// An explicit override is drawn in its tier color; otherwise the chip shows the tier
		// TierResolver would pick automatically.
		OutlineTier ov = OutlineConfig.rarityOverrides.get(e.id);
		if (ov != null) {
			int c = rgb(ov);
			// The tier color at alpha 0x40 gives a tinted fill under an opaque border.
			g.method_25294(x, y, x + TIER_W, y + 16, 0x40000000 | (c & 0xFFFFFF));
			g.method_49601(x, y, TIER_W, 16, 0xFF000000 | c);
			String label = tierName(ov);
			g.method_51439(field_22793, UiStyle.txt(label), x + TIER_W / 2 - UiStyle.width(field_22793, label) / 2, y + 4, 0xFF000000 | c, false);
		} else {
			OutlineTier auto = TierResolver.autoTier(e.item);
			g.method_25294(x, y, x + TIER_W, y + 16, 0x33222222);
			g.method_49601(x, y, TIER_W, 16, 0xFF444444);
			int c = rgb(auto);
			g.method_25294(x + 4, y + 4, x + 12, y + 12, 0xFF000000 | c);
			String label = "Auto (" + tierName(auto) + ")";
			g.method_51439(field_22793, UiStyle.txt(label), x + 16, y + 4, 0xFF9A9A9A, false);
		}
	}

	private void renderScrollbar(class_332 g, int top, int bottom, int contentH, int scroll) {
		int viewH = bottom - top;
		// No scrollbar when the content fits in the view.
		if (contentH <= viewH) return;
		g.method_25294(scrollbarX, top, scrollbarX + 4, bottom, 0x40000000);
		// Thumb height is proportional to the visible share, at least 16 px; e.g. a 120 px view
		// over 220 px of content gives 14400 / 220 = 65. The long product avoids int overflow.
		int thumbH = Math.max(16, (int) ((long) viewH * viewH / contentH));
		int maxScroll = contentH - viewH;
		// The thumb's free travel is scaled by scroll / maxScroll, so offset 0 puts it at the top
		// and maxScroll at the bottom.
		int thumbY = top + (maxScroll == 0 ? 0 : (int) ((long) (viewH - thumbH) * scroll / maxScroll));
		g.method_25294(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbH, 0xFF9A9A9A);
	}

	// ---------------------------------------------------------------------
	// Entrees
	// ---------------------------------------------------------------------

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Widgets (search field, buttons) get the click first.
		if (super.method_25402(mouseX, mouseY, button)) return true;

		// Bande de mods
		if (mouseX >= left && mouseX < scrollbarX && mouseY >= bandTop && mouseY < bandBottom) {
			for (ModRect r : layoutMods()) {
				int bx = left + r.x;
				int by = bandTop + r.y - modScroll;
				if (mouseX >= bx && mouseX < bx + r.w && mouseY >= by && mouseY < by + r.h) {
					// Clicking "All" or the already selected mod clears the filter; any other chip
					// selects its mod.
					selectedMod = (r.modId == null || r.modId.equals(selectedMod)) ? null : r.modId;
					listScroll = 0;
					applyFilter();
					playClick();
					return true;
				}
			}
			// Clicks in gaps between chips are still consumed so they do not fall through.
			return true;
		}

		// Liste
		if (mouseX >= left && mouseX < scrollbarX && mouseY >= listTop && mouseY < listBottom) {
			// Row index from the scrolled pixel position: mouseY 10 px below listTop with
			// listScroll 50 gives (10 + 50) / 22 = row 2.
			int i = (int) ((mouseY - listTop + listScroll) / ROW_H);
			// Button 0 cycles forward, button 1 backward; other buttons and clicks below the last
			// row do nothing.
			if (i >= 0 && i < filtered.size() && (button == 0 || button == 1)) {
				Entry e = filtered.get(i);
				OutlineTier cur = OutlineConfig.rarityOverrides.get(e.id);
				apply(e, cycle(cur, button == 0));
				playClick();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
		// One wheel notch scrolls one row in either area.
		int step = ROW_H;
		// The x range includes the 4 px scrollbar column so scrolling over the bar also works.
		if (mouseX >= left && mouseX <= scrollbarX + 4 && mouseY >= listTop && mouseY < listBottom) {
			listScroll -= (int) (scrollY * step);
			clampScroll();
			return true;
		}
		if (mouseX >= left && mouseX <= scrollbarX + 4 && mouseY >= bandTop && mouseY < bandBottom) {
			modScroll -= (int) (scrollY * step);
			clampScroll();
			return true;
		}
		return super.method_25401(mouseX, mouseY, scrollX, scrollY);
	}

	/**
	 * Reset global : efface TOUS les overrides par-item de {@code rarityOverrides}
	 * apres confirmation explicite.
	 */
	private void openResetConfirm() {
		// The count is taken when the dialog opens and shown in its message.
		int n = OutlineConfig.rarityOverrides.size();
		class_310.method_1551().method_1507(new class_410(
			confirmed -> {
				if (confirmed) {
					OutlineConfig.rarityOverrides.clear();
					OutlineConfigStore.save();
				}
				// Both choices return to this same screen instance.
				class_310.method_1551().method_1507(this);
			},
			class_2561.method_43470("\u00a7cReset per-item rarity"),
			class_2561.method_43470("Clear ALL " + n + " per-item rarity override" + (n == 1 ? "" : "s") + "? This cannot be undone."),
			class_2561.method_43470("Reset all"),
			class_2561.method_43470("Cancel")
		));
	}

	// Applique et persiste immédiatement.
	private void apply(Entry e, OutlineTier t) {
		// A null tier means Auto, which is stored as the absence of an override.
		if (t == null) OutlineConfig.rarityOverrides.remove(e.id);
		else OutlineConfig.rarityOverrides.put(e.id, t);
		// Every change is written at once, so closing the screen needs no extra save.
		OutlineConfigStore.save();
	}

	/** null = Auto -> chaque tier dans l'ordre -> null (a l'envers si !forward). */
	private static OutlineTier cycle(OutlineTier cur, boolean forward) {
		// Positions are 0 for Auto and ordinal + 1 for tiers; with four tiers n is 5, and going
		// backward from Auto gives ((0 - 1) % 5 + 5) % 5 = 4, the last tier.
		int n = TIERS.length + 1;
		int idx = cur == null ? 0 : cur.ordinal() + 1;
		idx = ((idx + (forward ? 1 : -1)) % n + n) % n;
		return idx == 0 ? null : TIERS[idx - 1];
	}

	private void playClick() {
		class_310.method_1551().method_1483()
			.method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
	}

	private static int rgb(OutlineTier t) {
		// Each channel is scaled by 255 and truncated; the result has no alpha byte, so callers OR
		// in 0xFF000000 or 0x40000000.
		return ((int) (t.r * 255) << 16) | ((int) (t.g * 255) << 8) | ((int) (t.b * 255));
	}

	private static String tierName(OutlineTier t) {
		String s = t.name();
		// Keeps the first letter as declared and lowercases the rest, e.g. "RARE" becomes "Rare".
		return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
	}

	private String trim(String s, int max) {
		// Cuts to max - 1 characters plus an ellipsis, so the result is at most max characters
		// long.
		return s.length() <= max ? s : s.substring(0, max - 1) + "…";
	}

	// Fond assombri sur tout l'ecran.
	public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
		// Draws a translucent dark fill over the whole screen as the background.
		g.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
	}

	@Override
	public void method_25419() {
		// Closing returns to the screen that opened this one.
		class_310.method_1551().method_1507(parent);
	}

	// Ne met pas le jeu en pause.
	public boolean method_25421() {
		return false;
	}
}
