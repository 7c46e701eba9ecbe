/*
 * Lets the player browse items that can take a rarity override and set or clear each item's tier
 * by clicking it. A static catalogue of entries and mod tabs is built on first use and reused by
 * later instances. applyFilter narrows it into the per-instance filtered list by mod tab and
 * search text, then clampScroll keeps both scroll offsets in range. Rendering and click handling
 * each recompute the wrapped tab layout from layoutMods, so hit boxes match what was drawn. Every
 * override change writes into OutlineConfig.rarityOverrides and is saved through
 * OutlineConfigStore at once.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantable;

/** Per-item rarity editor. One scrolling list of eligible items; clicking an
 *  item cycles its tier override. Filter by mod and/or name. */
public class RarityOverrideScreen extends Screen {

    /**
     * One catalogue row: the item, a default stack used for the icon, its hover name for sorting
     * and search, its full registry id string (the key into rarityOverrides), and the id's
     * namespace, which is the mod tab key.
     */
    private record Entry(Item item, ItemStack stack, String name, String id, String modId) {}
    private record ModTab(String id, String display) {}
    /**
     * Tab hit box with x and y as offsets from left and bandTop, before modScroll is subtracted.
     */
    private record ModRect(int x, int y, int w, int h, String modId) {} // modId==null → "All"

    private final Screen parent;
    private EditBox search;

    /** Eligible items sorted by name. Built once and shared between screens. */
    private static List<Entry> CATALOGUE;
    /** Mods present in the catalogue, ordered by display name for the band. */
    private static List<ModTab> MODS;
    /**
     * Subset of CATALOGUE now shown; row i is drawn at listTop + i*ROW_H - listScroll, and the
     * click handler maps the pointer back to an index with the same formula.
     */
    private List<Entry> filtered = new ArrayList<>();
    /** Active tab modId, or null for "All". */
    private String selectedMod = null;

    private int listScroll = 0;   // item-list scroll (px)
    private int modScroll = 0;    // mod-band scroll (px)

    // Full-height layout zones (filled in init()).
    private int left, right, scrollbarX;
    private int searchY;                 // search box y
    private int bandTop, bandBottom;     // mod band viewport
    private int listTop, listBottom;     // item list viewport

    /**
     * ROW_H is both the list row height and the mouse-wheel step; MOD_H is the height of each mod
     * tab.
     */
    private static final int ROW_H = 22, MOD_H = 18;
    private static final int TIER_W = 132;
    /**
     * Cached enum order for cycle, where ordinal i maps to cycle position i+1 and position 0 is
     * reserved for Auto.
     */
    private static final OutlineTier[] TIERS = OutlineTier.values();

    public RarityOverrideScreen(Screen parent) {
        super(Component.literal("Per-item Rarity"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Makes sure both static lists exist before layout and filtering read them; once they are
        // built this returns at once, so a later init does not rescan the item registry.
        rbAssurerCatalogue();
        left = 20;
        right = width - 20;
        // The 4px scrollbar column starts at right-4, and the band, list and hover areas all stop
        // at scrollbarX so they never cover it.
        scrollbarX = right - 4;

        // ── Region layout ──────────────────────────────────────────────
        searchY = 30;
        bandTop = 66;
        // With MOD_H 18 the band is 3*18+8 = 62px tall, so bandBottom is 128 and listTop is 144.
        bandBottom = bandTop + 3 * MOD_H + 8;          // ~3 wrapped rows visible
        listTop = bandBottom + 16;
        // Leaves room below the list for the counter line at height-44 and the button row at
        // height-28.
        listBottom = height - 36;

        // ── Controls ───────────────────────────────────────────────────
        search = new EditBox(font, left, searchY, right - left, 18, Component.literal("search"));
        search.setHint(Component.literal("Search item name or id"));
        search.setMaxLength(128);
        // Each edit jumps back to the top so the new results are not viewed from a stale offset,
        // then rebuilds filtered.
        search.setResponder(s -> { listScroll = 0; applyFilter(); });
        addRenderableWidget(search);
        setInitialFocus(search);

        // Two 150px buttons centred with a 20px gap: reset spans width/2-160 to width/2-10, Done
        // spans width/2+10 to width/2+160.
        int by = height - 28;
        addRenderableWidget(Button.builder(
                Component.literal("§cReset to Defaults"), b -> openResetConfirm())
                .bounds(width / 2 - 160, by, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 + 10, by, 150, 20).build());

        // The first filter pass also clamps the scrolls, now that the viewport bounds are set.
        applyFilter();
    }

    // ── Catalogue & filtering ────────────────────────────────────────────────

    /** Builds the catalogue and mod tabs if absent; falls back to empty lists on failure. */
    private static void rbAssurerCatalogue() {
        if (CATALOGUE != null && MODS != null) return;
        // Catches Throwable so a failure while walking the registry or reading names leaves the
        // screen usable with an empty list; the failure is only logged.
        try { buildCatalog(); }
        catch (Throwable t) {
            CytaDor.LOGGER.warn("AS-Outline: catalogue de rarete impossible a construire : {}", t.toString());
        }
        // The fallbacks keep CATALOGUE and MODS non-null so later code can iterate them without
        // checks; after a failed build the empty lists stay, and the early return above stops any
        // rebuild.
        if (CATALOGUE == null) CATALOGUE = new ArrayList<>();
        if (MODS == null) MODS = new ArrayList<>();
    }

    /** Items eligible for a per-item rarity override (see {@link #eligible}). */
    private static void buildCatalog() {
        List<Entry> list = new ArrayList<>();
        // Walks every registered item once, skipping items that fail eligible or have no registry
        // key.
        for (Item item : BuiltInRegistries.ITEM) {
            if (!eligible(item)) continue;
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) continue;  // no registry key — not listable
            ItemStack stack = item.getDefaultInstance();
            String name = stack.getHoverName().getString();
            list.add(new Entry(item, stack, name, id.toString(), id.getNamespace()));
        }
        // Case-insensitive name order; List.sort is stable, so items with equal names keep
        // registry order.
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));

        // Mod list, sorted by display name.
        List<String> ns = new ArrayList<>();
        // Collects each namespace once, in first-seen order, so only mods that own at least one
        // eligible item get a tab.
        for (Entry e : list) if (!ns.contains(e.modId)) ns.add(e.modId);
        List<ModTab> mods = new ArrayList<>();
        for (String id : ns) mods.add(new ModTab(id, modDisplay(id)));
        mods.sort((a, b) -> a.display.compareToIgnoreCase(b.display));

        // Both statics are assigned only after both lists are complete, so an exception midway
        // leaves them untouched for the fallback.
        CATALOGUE = list;
        MODS = mods;
    }

    /**
     * Items eligible for a per-item rarity override: damageable, enchantable,
     * enchanted by default, plain or enchanted books, or items listed in the
     * config's custom item ids.
     */
    private static boolean eligible(Item item) {
        ItemStack s = item.getDefaultInstance();
        // Items whose default stack is empty are never listed.
        if (s.isEmpty()) return false;
        if (s.isDamageableItem()) return true;                         // durability
        if (s.isEnchantable()) return true;                            // enchantable item class
        Enchantable rbEnchantable = item.components().get(DataComponents.ENCHANTABLE);
        // Second path for enchantability: an item counts if its ENCHANTABLE component holds a
        // value above zero, even when isEnchantable returned false.
        if (rbEnchantable != null && rbEnchantable.value() > 0) return true;  // DataComponent fallback
        if (s.isEnchanted()) return true;                              // enchanted by default
        if (item == Items.ENCHANTED_BOOK || item == Items.BOOK) return true;   // book or enchanted book
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        // Last resort is the full namespace:path string being in the config's custom id set; the
        // result is cached in CATALOGUE, so ids added after the build are not picked up by this
        // class.
        return id != null && OutlineConfig.customItemIds.contains(id.toString());
    }

    /** Display name for a modId. */
    private static String modDisplay(String modId) {
        // The vanilla namespace gets a fixed label, and any other namespace is resolved through
        // the platform layer.
        if ("minecraft".equals(modId)) return "Minecraft";
        return PlatformHelper.modDisplayName(modId);
    }

    /** Recomputes the visible list: tab (modId) ∩ typed query. */
    private void applyFilter() {
        // The query is trimmed and lowercased with Locale.ROOT so matching does not depend on the
        // user's locale; a null search box means no text filter.
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        rbAssurerCatalogue();
        for (Entry e : CATALOGUE) {
            // The tab filter compares namespaces exactly. The text filter accepts a substring of
            // either the name or the id, so "diamond_" matches minecraft:diamond_sword through its
            // id.
            if (selectedMod != null && !e.modId.equals(selectedMod)) continue;
            if (!q.isEmpty()
                    && !e.name.toLowerCase(Locale.ROOT).contains(q)
                    && !e.id.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(e);
        }
        filtered = out;
        clampScroll();
    }

    /** Keeps both scrolls within their real ranges (called after any filter/scroll). */
    private void clampScroll() {
        // The largest scroll is content height minus viewport height, floored at 0: 50 items at
        // 22px is 1100px, which in a 300px list gives 800, and a list shorter than the viewport
        // gives 0.
        int maxList = Math.max(0, filtered.size() * ROW_H - (listBottom - listTop));
        listScroll = Math.max(0, Math.min(listScroll, maxList));
        // modContentHeight runs a full tab layout, so this needs font, left and scrollbarX, which
        // init sets.
        int maxMod = Math.max(0, modContentHeight() - (bandBottom - bandTop));
        modScroll = Math.max(0, Math.min(modScroll, maxMod));
    }

    // ── Mod band layout ──────────────────────────────────────────────────────

    /** Wraps the mod tabs into rows within the band width and returns each
     *  position (relative to the band) and size. */
    private List<ModRect> layoutMods() {
        List<ModRect> rects = new ArrayList<>();
        int x = 0, y = 0;
        int gap = 4;
        // Usable band width stops 2px short of the scrollbar column.
        int bandW = scrollbarX - 2 - left;
        // The All tab always comes first at 0,0; placeMod moves it down only if it is wider than
        // the band.
        rects.add(placeMod("All", null, bandW, gap, x, y));
        ModRect allR = rects.get(0);
        x = allR.x + allR.w + gap; y = allR.y;
        rbAssurerCatalogue();
        for (ModTab m : MODS) {
            // Tab width is the label's text width plus 6px padding on each side, matching the text
            // drawn at bx+6.
            int w = UiStyle.width(font, m.display) + 12;
            // Wrap rule: a tab that would cross bandW starts a new row MOD_H+gap = 22px lower; a
            // tab wider than the band still gets x 0 and is clipped by the scissor.
            if (x + w > bandW) { x = 0; y += MOD_H + gap; }
            rects.add(new ModRect(x, y, w, MOD_H, m.id));
            x += w + gap;
        }
        return rects;
    }

    private ModRect placeMod(String label, String id, int bandW, int gap, int x, int y) {
        int w = UiStyle.width(font, label) + 12;
        if (x + w > bandW) { x = 0; y += MOD_H + gap; }
        return new ModRect(x, y, w, MOD_H, id);
    }

    /** Total band scroll height (last row bottom) — for scrollbar + clamp. */
    private int modContentHeight() {
        // Rebuilds the layout on each call and returns the lowest tab bottom; three rows give
        // 2*22+18 = 62px.
        List<ModRect> r = layoutMods();
        int max = 0;
        for (ModRect m : r) max = Math.max(max, m.y + m.h);
        return max;
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        g.text(font, "§dPer-item Rarity§r : click an item to cycle its tier",
                left, 12, 0xFFFFFFFF, true);

        // Band heading
        g.text(font, "Filter by mod", left, bandTop - 12, 0xFFBFBFBF, true);

        renderModBand(g, mouseX, mouseY);
        renderList(g, mouseX, mouseY);

        // Footer: item counter + override count, just above the buttons
        int n = OutlineConfig.rarityOverrides.size();
        // The first count is the filtered list, the second is every override in the config whether
        // or not it is visible; the plural s is dropped only for exactly one.
        g.text(font, filtered.size() + " items · " + n + " override" + (n == 1 ? "" : "s"),
                left, height - 44, 0xFF909090, true);
    }

    /** Renders the wrapped mod-tag band (multi-line, scrollable). */
    private void renderModBand(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Band backdrop
        g.fill(left - 2, bandTop - 2, scrollbarX, bandBottom + 2, 0x40000000);
        // The scissor clips tabs that are partly scrolled out of the band.
        g.enableScissor(left, bandTop, scrollbarX, bandBottom);
        for (ModRect r : layoutMods()) {
            int bx = left + r.x;
            // Screen y subtracts modScroll; tabs fully above or below the viewport are skipped.
            int by = bandTop + r.y - modScroll;
            if (by + r.h < bandTop || by > bandBottom) continue;
            // The All tab is lit when no mod is selected, and a mod tab is lit when its id equals
            // selectedMod.
            boolean sel = (r.modId == null) ? (selectedMod == null) : r.modId.equals(selectedMod);
            // Hover also requires the pointer inside the band, so a clipped part of a tab does not
            // light up.
            boolean hover = mouseX >= bx && mouseX < bx + r.w
                    && mouseY >= by && mouseY < by + r.h
                    && mouseY >= bandTop && mouseY < bandBottom;
            int bg = sel ? 0xFF3A5BAA : (hover ? 0xFF4A4A4A : 0xFF2B2B2B);
            g.fill(bx, by, bx + r.w, by + r.h, bg);
            g.outline(bx, by, r.w, r.h, sel ? 0xFF9DC0FF : 0xFF555555);
            String label = (r.modId == null) ? "All" : modDisplay(r.modId);
            g.text(font, UiStyle.txt(label), bx + 6, by + (r.h - 8) / 2, sel ? 0xFFFFFFFF : 0xFFCFCFCF, false);
        }
        g.disableScissor();
        renderScrollbar(g, bandTop, bandBottom, modContentHeight(), modScroll);
    }

    private void renderList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // List backdrop
        g.fill(left - 2, listTop - 2, scrollbarX, listBottom + 2, 0x40000000);
        g.enableScissor(left, listTop, scrollbarX, listBottom);

        // Only visible rows are drawn: with listScroll 50 and a 300px viewport, first = 2 and last
        // = min(size, 350/22+1 = 16).
        int first = Math.max(0, listScroll / ROW_H);
        int last = Math.min(filtered.size(), (listScroll + (listBottom - listTop)) / ROW_H + 1);

        for (int i = first; i < last; i++) {
            Entry e = filtered.get(i);
            int ry = listTop + i * ROW_H - listScroll;
            boolean hover = mouseX >= left && mouseX < scrollbarX
                    && mouseY >= ry && mouseY < ry + ROW_H
                    && mouseY >= listTop && mouseY < listBottom;
            if (hover) g.fill(left, ry, scrollbarX, ry + ROW_H, 0x33FFFFFF);

            // icon + text (name + id), static truncation
            g.item(e.stack, left + 2, ry + 3);
            // Name and id are cut by character count (see trim), not by pixel width.
            g.text(font, trim(e.name, 30), left + 24, ry + 2, 0xFFFFFFFF, false);
            g.text(font, trim(e.id, 42),   left + 24, ry + 12, 0xFF8A8A8A, false);

            renderTierChip(g, e, scrollbarX - TIER_W - 4, ry + 3);
        }
        g.disableScissor();
        // Content height uses rows × ROW_H, the same formula clampScroll uses.
        renderScrollbar(g, listTop, listBottom, filtered.size() * ROW_H, listScroll);
    }

    /** Tier chip: tier-coloured when overridden, grey "Auto (Tier)" otherwise. */
    private void renderTierChip(GuiGraphicsExtractor g, Entry e, int x, int y) {
        // Lookup by full id string; a missing key means the item is on Auto.
        OutlineTier ov = OutlineConfig.rarityOverrides.get(e.id);
        if (ov != null) {
            int c = rgb(ov);
            // The fill uses the tier colour at alpha 0x40, and the outline and label use it fully
            // opaque.
            g.fill(x, y, x + TIER_W, y + 16, 0x40000000 | (c & 0x00FFFFFF));
            g.outline(x, y, TIER_W, 16, 0xFF000000 | c);
            String label = tierName(ov);
            // Centred label.
            g.text(font, UiStyle.txt(label), x + TIER_W / 2 - UiStyle.width(font, label) / 2, y + 4, 0xFF000000 | c, false);
        } else {
            // Without an override, the chip shows the tier TierResolver picks for the item, with
            // an 8px swatch in that tier's colour.
            OutlineTier auto = TierResolver.autoTier(e.item);
            g.fill(x, y, x + TIER_W, y + 16, 0x33222222);
            g.outline(x, y, TIER_W, 16, 0xFF444444);
            int c = rgb(auto);
            g.fill(x + 4, y + 4, x + 12, y + 12, 0xFF000000 | c);
            String label = "Auto (" + tierName(auto) + ")";
            g.text(font, UiStyle.txt(label), x + 16, y + 4, 0xFF9A9A9A, false);
        }
    }

    private void renderScrollbar(GuiGraphicsExtractor g, int top, int bottom, int contentH, int scroll) {
        int viewH = bottom - top;
        // No bar is drawn when the content fits.
        if (contentH <= viewH) return;
        g.fill(scrollbarX, top, scrollbarX + 4, bottom, 0x40000000);
        // The thumb is sized to the visible fraction with a 16px minimum: view 300 and content
        // 1100 give 300*300/1100 = 81px. The long cast keeps the product from overflowing int.
        int thumbH = Math.max(16, (int) ((long) viewH * viewH / contentH));
        int maxScroll = contentH - viewH;
        // Thumb travel scales with scroll/maxScroll: at 400 of 800 with an 81px thumb, thumbY =
        // top + (300-81)*400/800 = top+109.
        int thumbY = top + (maxScroll == 0 ? 0 : (int) ((long) (viewH - thumbH) * scroll / maxScroll));
        g.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbH, 0xFF9A9A9A);
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(MouseButtonEvent rbEvent, boolean rbDouble) {
        double mouseX = rbEvent.x();
        double mouseY = rbEvent.y();
        int button = rbEvent.button();
        // Child widgets such as the search box and buttons get the click first; only unhandled
        // clicks reach the band and list.
        if (super.mouseClicked(rbEvent, rbDouble)) return true;

        // Mod-band tab click → change tab
        if (mouseX >= left && mouseX < scrollbarX && mouseY >= bandTop && mouseY < bandBottom) {
            // Hit-tests against a fresh layout with the same modScroll offset used in rendering.
            for (ModRect r : layoutMods()) {
                int bx = left + r.x;
                int by = bandTop + r.y - modScroll;
                if (mouseX >= bx && mouseX < bx + r.w && mouseY >= by && mouseY < by + r.h) {
                    // Clicking the mod that is already selected goes back to All; clicking All
                    // always sets null.
                    selectedMod = (r.modId != null && r.modId.equals(selectedMod)) ? null : r.modId;
                    listScroll = 0;
                    applyFilter();
                    playClick();
                    return true;
                }
            }
            return true;  // clicks on the band background are consumed
        }

        // Item-list click → cycle the tier
        if (mouseX >= left && mouseX < scrollbarX && mouseY >= listTop && mouseY < listBottom) {
            // Row index from pixel position: 40px into the list with listScroll 50 gives
            // (40+50)/22 = 4.
            int i = (int) ((mouseY - listTop + listScroll) / ROW_H);
            // Only left (0) and right (1) buttons cycle; a click below the last row fails the
            // bound and returns false.
            if (i >= 0 && i < filtered.size()
                    && (button == 0 || button == 1)) {
                Entry e = filtered.get(i);
                OutlineTier cur = OutlineConfig.rarityOverrides.get(e.id);
                // Left click steps forward through the tiers, right click steps backward.
                apply(e, cycle(cur, button == 0));
                playClick();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One wheel notch moves one row of 22px; scrollY is subtracted, so a positive value moves
        // toward the top.
        int step = ROW_H;
        // Over the item list → scroll items
        if (mouseX >= left && mouseX <= scrollbarX + 4 && mouseY >= listTop && mouseY < listBottom) {
            listScroll -= (int) (scrollY * step);
            clampScroll();
            return true;
        }
        // Over the mod band → scroll tags
        if (mouseX >= left && mouseX <= scrollbarX + 4 && mouseY >= bandTop && mouseY < bandBottom) {
            modScroll -= (int) (scrollY * step);
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Opens a confirmation before wiping ALL per-item rarity overrides (irreversible). */
    private void openResetConfirm() {
        // The count is taken when the dialog opens, for its message text.
        int n = OutlineConfig.rarityOverrides.size();
        // The confirm screen replaces this one, and its callback returns to this same instance
        // whether or not the reset ran.
        Minecraft.getInstance().setScreenAndShow(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                OutlineConfig.rarityOverrides.clear();
                OutlineConfigStore.save();
            }
            Minecraft.getInstance().setScreenAndShow(this);
        }, Component.literal("§cReset per-item rarity"),
           Component.literal("Clear ALL " + n + " per-item rarity override" + (n == 1 ? "" : "s") + "? This cannot be undone."),
           Component.literal("Reset all"), Component.literal("Cancel")));
    }

    /** Sets or clears the item's override (null = back to automatic). */
    private void apply(Entry e, OutlineTier t) {
        // Null removes the key so the item goes back to Auto; every change is saved right away.
        if (t == null) OutlineConfig.rarityOverrides.remove(e.id);
        else OutlineConfig.rarityOverrides.put(e.id, t);
        OutlineConfigStore.save();
    }

    /** Cycle: null (Auto) → each tier in order → null; backwards when not forward. */
    private static OutlineTier cycle(OutlineTier cur, boolean forward) {
        // Positions are 0 for Auto and 1..TIERS.length for the tiers by ordinal, hence one extra
        // slot.
        int n = TIERS.length + 1;
        int idx = (cur == null) ? 0 : cur.ordinal() + 1;
        // Adding n before the second modulo keeps the result non-negative when stepping back from
        // Auto: with 5 tiers n is 6, and ((0-1)%6+6)%6 = 5, the last tier.
        idx = ((idx + (forward ? 1 : -1)) % n + n) % n;
        return idx == 0 ? null : TIERS[idx - 1];
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    // ── Text helpers ─────────────────────────────────────────────────────────

    private static int rgb(OutlineTier t) {
        // Each colour channel is scaled by 255 and truncated into a 0xRRGGBB int with no alpha, so
        // a channel of 1.0 becomes 255; callers OR in their own alpha.
        return ((int) (t.r * 255) << 16) | ((int) (t.g * 255) << 8) | (int) (t.b * 255);
    }

    private static String tierName(OutlineTier t) {
        String s = t.name();
        // Keeps the first character and lowercases the rest, so a constant FOO_BAR shows as
        // Foo_bar.
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Static truncation with ellipsis. */
    private String trim(String s, int max) {
        // Keeps max-1 characters and adds one ellipsis, so a cut string is exactly max characters
        // long: a 35-character name with max 30 becomes 29 characters plus the ellipsis.
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    public void renderBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xC0101010);  // dark translucent backdrop
    }

    @Override
    public void onClose() {
        // Closing returns to the screen that opened this one.
        Minecraft.getInstance().setScreenAndShow(parent);
    }

    @Override
    protected void extractBlurredBackground(GuiGraphicsExtractor g) {
        // No blur.
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single-player while this screen is open.
        return false;
    }
}
