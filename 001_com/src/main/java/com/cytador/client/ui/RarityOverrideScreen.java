/*
 * Builds a static catalog of eligible registry items on the first init and reuses it on later
 * opens. Each init lays out three stacked regions from the screen size: a search box, a scrollable
 * band of mod chips and a scrollable item list. The search text and the selected mod both feed
 * applyFilter, which rebuilds the filtered list and clamps both scroll offsets. Rendering and
 * click handling each recompute the chip layout through layoutMods, so hit-tests match what was
 * drawn. A row click reads the item's override from OutlineConfig.rarityOverrides, steps it with
 * cycle, writes it back and saves through OutlineConfigStore.
 */
package com.cytador.client.ui;

import com.cytador.client.OutlineConfig;
import com.cytador.client.OutlineConfigStore;
import com.cytador.client.color.OutlineTier;
import com.cytador.client.color.TierResolver;
import com.cytador.platform.PlatformHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Per-item rarity override manager: a search box, a band of mod tabs to filter
 * by, and a scrollable list of eligible items (damageable, enchantable,
 * enchanted, books, or listed in the config's custom item ids). Left-clicking
 * an item cycles its tier forward (auto &rarr; first tier &rarr; &hellip; &rarr; last tier &rarr; auto),
 * right-clicking cycles it backward; changes are saved immediately.
 */
public class RarityOverrideScreen extends Screen {

    /**
     * Height of one list row in pixels; it also converts a click's y into a row index and sets the
     * scroll step per wheel notch for both the list and the band.
     */
    private static final int ROW_H = 22;
    /**
     * Chip height; successive chip rows sit MOD_H + 4 pixels apart.
     */
    private static final int MOD_H = 18;
    private static final int TIER_W = 132;

    /**
     * name drives sorting and search, id is the key into rarityOverrides, and modId is the
     * registry namespace used for tab filtering.
     */
    private record Entry(Item item, ItemStack stack, String name, String id, String modId) {}
    private record ModTab(String id, String display) {}
    /**
     * Coordinates are relative to the band's top-left corner before scrolling; render and click
     * add left and bandTop and subtract modScroll.
     */
    private record ModRect(int x, int y, int w, int h, String modId) {} // modId null = "All"

    private final Screen parent;
    private EditBox search;

    /**
     * Assigned only while null, so changes to the registry or to customItemIds after the first
     * open do not reach it.
     */
    private static List<Entry> CATALOG;    // built once, on first open
    private static List<ModTab> MODS;      // mods that contribute an item

    private List<Entry> filtered = new ArrayList<>();
    private String selectedMod = null;     // null = All

    /**
     * Pixel offsets into the list and the band, kept by clampScroll between 0 and content height
     * minus view height.
     */
    private int listScroll = 0;
    private int modScroll = 0;

    private int left;
    private int right;
    private int scrollbarX;
    private int searchY;
    private int bandTop;
    private int bandBottom;
    private int listTop;
    private int listBottom;

    /**
     * cycle maps an ordinal k to array slot k, so this array must stay in ordinal order.
     */
    private static final OutlineTier[] TIERS = OutlineTier.values();

    public RarityOverrideScreen(Screen parent) {
        super(Component.literal("Per-item Rarity"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (CATALOG == null) buildCatalog();

        left = 20;
        right = width - 20;
        scrollbarX = right - 4;

        searchY = 30;
        bandTop = 66;
        // Room for three rows of mod tabs (gaps included) plus padding.
        bandBottom = bandTop + 54 + 8;
        // listTop works out to 144. With a screen height of 240, listBottom is 204, which gives a
        // 60px view, about 2.7 rows.
        listTop = bandBottom + 16;
        listBottom = height - 36;

        search = new EditBox(font, left, searchY, right - left, 18, Component.literal("search"));
        search.setHint(Component.literal("Search item name or id"));
        search.setMaxLength(128);
        // Jumping back to the top keeps a narrowed result from opening already scrolled past its
        // end.
        search.setResponder(s -> {
            listScroll = 0;
            applyFilter();
        });
        addRenderableWidget(search);
        setInitialFocus(search);

        int by = height - 28;
        addRenderableWidget(Button.builder(Component.literal("§cReset to Defaults"), b -> openResetConfirm())
            .bounds(width / 2 - 160, by, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
            .bounds(width / 2 + 10, by, 150, 20).build());

        // Must run after the layout fields are set, because clampScroll reads the list and band
        // bounds and layoutMods reads scrollbarX.
        applyFilter();
    }

    private static void buildCatalog() {
        List<Entry> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!eligible(item)) continue;
            ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            // Items without a registry key are skipped because the key supplies both the id and
            // the mod namespace.
            if (key == null) continue;
            ItemStack st = item.getDefaultInstance();
            String name = st.getHoverName().getString();
            out.add(new Entry(item, st, name, key.toString(), key.getNamespace()));
        }
        // Case-insensitive name order; List.sort is stable, so items with equal names keep their
        // registry order.
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        CATALOG = out;

        // mods present in the catalog, sorted by display name
        List<String> ns = new ArrayList<>();
        // Linear de-duplication of namespaces, then the tabs are reordered by display name rather
        // than by id.
        for (Entry e : out) if (!ns.contains(e.modId)) ns.add(e.modId);
        List<ModTab> mods = new ArrayList<>();
        for (String id : ns) mods.add(new ModTab(id, modDisplay(id)));
        mods.sort((a, b) -> a.display.compareToIgnoreCase(b.display));
        MODS = mods;
    }

    /** Items shown in the catalog. */
    private static boolean eligible(Item item) {
        ItemStack s = item.getDefaultInstance();
        // An empty default stack is never listed, whatever the custom id list holds.
        if (s.isEmpty()) return false;
        if (s.isDamageableItem()) return true;
        if (s.isEnchantable()) return true;
        // Catches items whose enchantment value is positive even when the stack itself does not
        // report as enchantable.
        if (item.getEnchantmentValue() > 0) return true;
        if (s.isEnchanted()) return true;
        if (item == Items.ENCHANTED_BOOK || item == Items.BOOK) return true;
        // Items listed in the config's custom item ids are included alongside the default set.
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        // Matches the full namespace:path string exactly.
        return key != null && OutlineConfig.customItemIds.contains(key.toString());
    }

    private static String modDisplay(String modId) {
        if ("minecraft".equals(modId)) return "Minecraft";
        return PlatformHelper.modDisplayName(modId);
    }

    private void applyFilter() {
        // The query is lowercased with Locale.ROOT so matching ignores case regardless of the
        // default locale; the null guard covers a call made before the search box exists.
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (Entry e : CATALOG) {
            if (selectedMod != null && !e.modId.equals(selectedMod)) continue;
            // An entry passes if the query is a substring of either its name or its id; an empty
            // query passes everything. For example, "sword" matches both "Diamond Sword" and
            // "minecraft:diamond_sword".
            if (!q.isEmpty() && !e.name.toLowerCase(Locale.ROOT).contains(q)
                             && !e.id.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(e);
        }
        filtered = out;
        clampScroll();
    }

    private void clampScroll() {
        // Example: 50 entries take 1100px; with a 60px view the maximum scroll is 1040. An empty
        // list gives 0.
        int maxList = Math.max(0, filtered.size() * ROW_H - (listBottom - listTop));
        listScroll = Math.max(0, Math.min(listScroll, maxList));

        int maxMod = Math.max(0, modContentHeight() - (bandBottom - bandTop));
        modScroll = Math.max(0, Math.min(modScroll, maxMod));
    }

    /** Lay out the mod tabs as wrapped chips inside the band. */
    private List<ModRect> layoutMods() {
        List<ModRect> out = new ArrayList<>();
        int gap = 4;
        // The chip area stops 2px short of the scrollbar column.
        int bandW = (scrollbarX - 2) - left;

        int x = 0, y = 0;
        // The All chip always comes first, at the top-left, with a null mod id.
        out.add(placeMod("All", null, bandW, gap, x, y));
        ModRect allR = out.get(0);
        x = allR.x + allR.w + gap; y = allR.y;

        for (ModTab m : MODS) {
            int w = font.width(m.display) + 12;
            // A chip that would cross the right edge starts a new row 22px lower. For example,
            // with bandW 300 and x at 280, a 40px chip wraps to x 0.
            if (x + w > bandW) { x = 0; y += MOD_H + gap; }
            out.add(new ModRect(x, y, w, MOD_H, m.id));
            x += w + gap;
        }
        return out;
    }

    private ModRect placeMod(String label, String id, int bandW, int gap, int x, int y) {
        int w = font.width(label) + 12;
        if (x + w > bandW) { x = 0; y += MOD_H + gap; }
        return new ModRect(x, y, w, MOD_H, id);
    }

    private int modContentHeight() {
        // Content height is the bottom edge of the lowest chip; two rows give 18 + 4 + 18 = 40.
        List<ModRect> r = layoutMods();
        int max = 0;
        for (ModRect m : r) max = Math.max(max, m.y + m.h);
        return max;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background and the widgets are drawn first, so both bands paint on top of them.
        super.render(g, mouseX, mouseY, partialTick);

        g.drawString(font, "§dPer-item Rarity§r — click an item to cycle its tier", left, 12, 0xFFFFFFFF, true);

        // "Filter by mod" caption above the mod band
        g.drawString(font, "Filter by mod", left, bandTop - 12, 0xFFBFBFBF, true);

        renderModBand(g, mouseX, mouseY);
        renderList(g, mouseX, mouseY);

        // Counts overrides across every item, not just the filtered ones.
        int n = OutlineConfig.rarityOverrides.size();
        g.drawString(font, filtered.size() + " items · " + n + " override" + (n == 1 ? "" : "s"),
            left, height - 44, 0xFF909090, true);
    }

    private void renderModBand(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(left - 2, bandTop - 2, scrollbarX, bandBottom + 2, 0x40000000);
        g.enableScissor(left, bandTop, scrollbarX, bandBottom);
        for (ModRect r : layoutMods()) {
            int bx = left + r.x, by = bandTop + r.y - modScroll;
            // Chips lying wholly outside the visible band are skipped; the scissor clips the ones
            // that are only partly visible.
            if (by + r.h < bandTop || by > bandBottom) continue;
            boolean sel = (r.modId == null) ? (selectedMod == null) : r.modId.equals(selectedMod);
            // The extra band bounds check stops a chip clipped by the scissor from highlighting
            // while the pointer is outside the band.
            boolean hover = mouseX >= bx && mouseX < bx + r.w && mouseY >= by && mouseY < by + r.h
                && mouseY >= bandTop && mouseY < bandBottom;
            int bg = sel ? 0xFF3A5BAA : (hover ? 0xFF4A4A4A : 0xFF2B2B2B);
            g.fill(bx, by, bx + r.w, by + r.h, bg);
            g.renderOutline(bx, by, r.w, r.h, sel ? 0xFF9DC0FF : 0xFF555555);
            String label = r.modId == null ? "All" : modDisplay(r.modId);
            g.drawString(font, label, bx + 6, by + (r.h - 8) / 2, sel ? 0xFFFFFFFF : 0xFFCFCFCF, false);
        }
        g.disableScissor();
        renderScrollbar(g, bandTop, bandBottom, modContentHeight(), modScroll);
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(left - 2, listTop - 2, scrollbarX, listBottom + 2, 0x40000000);
        g.enableScissor(left, listTop, scrollbarX, listBottom);

        // Only visible rows are drawn. Example: with scroll 50 and a 60px view, first is 2 and
        // last is min(size, 110 / 22 + 1) = 6; row 2 starts 6px above listTop and is clipped.
        int first = Math.max(0, listScroll / ROW_H);
        int last = Math.min(filtered.size(), (listScroll + (listBottom - listTop)) / ROW_H + 1);
        for (int i = first; i < last; i++) {
            Entry e = filtered.get(i);
            int ry = listTop + i * ROW_H - listScroll;
            boolean hover = mouseX >= left && mouseX < scrollbarX && mouseY >= ry && mouseY < ry + ROW_H
                && mouseY >= listTop && mouseY < listBottom;
            if (hover) g.fill(left, ry, scrollbarX, ry + ROW_H, 0x33FFFFFF);

            // A 16px icon at ry + 3 sits vertically centered in the 22px row.
            g.renderItem(e.stack, left + 2, ry + 3);
            g.drawString(font, trim(e.name, 30), left + 24, ry + 2, 0xFFFFFFFF, false);
            g.drawString(font, trim(e.id, 42), left + 24, ry + 12, 0xFF8A8A8A, false);

            // The tier chip is right-aligned, 4px clear of the scrollbar column.
            renderTierChip(g, e, scrollbarX - TIER_W - 4, ry + 3);
        }
        g.disableScissor();
        renderScrollbar(g, listTop, listBottom, filtered.size() * ROW_H, listScroll);
    }

    private void renderTierChip(GuiGraphics g, Entry e, int x, int y) {
        OutlineTier ov = OutlineConfig.rarityOverrides.get(e.id);
        if (ov != null) {
            int c = rgb(ov);
            // The fill is the tier colour at alpha 0x40, while the outline and label use it fully
            // opaque.
            g.fill(x, y, x + TIER_W, y + 16, 0x40000000 | (c & 0xFFFFFF));
            g.renderOutline(x, y, TIER_W, 16, 0xFF000000 | c);
            String label = tierName(ov);
            g.drawString(font, label, x + TIER_W / 2 - font.width(label) / 2, y + 4, 0xFF000000 | c, false);
        } else {
            // With no override, the tier that TierResolver would pick is shown as a swatch and a
            // grey "Auto (…)" label.
            OutlineTier auto = TierResolver.autoTier(e.item);
            g.fill(x, y, x + TIER_W, y + 16, 0x33222222);
            g.renderOutline(x, y, TIER_W, 16, 0xFF444444);
            int c = rgb(auto);
            g.fill(x + 4, y + 4, x + 12, y + 12, 0xFF000000 | c);
            String label = "Auto (" + tierName(auto) + ")";
            g.drawString(font, label, x + 16, y + 4, 0xFF9A9A9A, false);
        }
    }

    private void renderScrollbar(GuiGraphics g, int top, int bottom, int contentH, int scroll) {
        int viewH = bottom - top;
        // No scrollbar is drawn when the content fits in the view.
        if (contentH <= viewH) return;
        g.fill(scrollbarX, top, scrollbarX + 4, bottom, 0x40000000);
        // The thumb is proportional to view over content, at least 16px, and the long arithmetic
        // avoids int overflow. Example: 60 * 60 / 1100 = 3, raised to 16.
        int thumbH = Math.max(16, (int) ((long) viewH * viewH / contentH));
        int maxScroll = contentH - viewH;
        // Maps the scroll range onto the free track. Example: scroll 1040 of 1040 puts the thumb
        // at top + 44.
        int thumbY = top + (maxScroll == 0 ? 0 : (int) ((long) (viewH - thumbH) * scroll / maxScroll));
        g.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbH, 0xFF9A9A9A);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The search box and buttons get the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        if (mouseX >= left && mouseX < scrollbarX && mouseY >= bandTop && mouseY < bandBottom) {
            for (ModRect r : layoutMods()) {
                int bx = left + r.x, by = bandTop + r.y - modScroll;
                if (mouseX >= bx && mouseX < bx + r.w && mouseY >= by && mouseY < by + r.h) {
                    // Clicking the tab that is already selected falls back to All; the All chip
                    // always sets null.
                    selectedMod = (r.modId != null && r.modId.equals(selectedMod)) ? null : r.modId;
                    listScroll = 0;
                    applyFilter();
                    playClick();
                    return true;
                }
            }
            // Clicks in the gaps between chips are consumed so they never reach the list.
            return true; // swallow clicks inside the band
        }

        if (mouseX >= left && mouseX < scrollbarX && mouseY >= listTop && mouseY < listBottom) {
            // Example: listTop 144, scroll 50 and mouseY 160 give (16 + 50) / 22 = row 3.
            int i = (int) ((mouseY - listTop + listScroll) / ROW_H);
            // Only the left button (0) and the right button (1) change tiers; any other button
            // falls through and returns false.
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
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The hover zone includes the 4px scrollbar column.
        if (mouseX >= left && mouseX <= scrollbarX + 4 && mouseY >= listTop && mouseY < listBottom) {
            // A positive scrollY, meaning the wheel moves up, lowers the offset; one notch moves
            // 22px.
            listScroll -= (int) (scrollY * ROW_H);
            clampScroll();
            return true;
        }
        if (mouseX >= left && mouseX <= scrollbarX + 4 && mouseY >= bandTop && mouseY < bandBottom) {
            modScroll -= (int) (scrollY * ROW_H);
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Confirm-gated bulk clear of all overrides. */
    private void openResetConfirm() {
        // The count is captured when the dialog opens, for its message.
        int n = OutlineConfig.rarityOverrides.size();
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                OutlineConfig.rarityOverrides.clear();
                OutlineConfigStore.save();
            }
            // Returns to this same instance whether confirmed or not, so selectedMod and the
            // scroll fields survive while init runs again.
            Minecraft.getInstance().setScreen(this);
        }, Component.literal("§cReset per-item rarity"),
           Component.literal("Clear ALL " + n + " per-item rarity override" + (n == 1 ? "" : "s")
               + "? This cannot be undone."),
           Component.literal("Reset all"), Component.literal("Cancel")));
    }

    private void apply(Entry e, OutlineTier t) {
        // Auto is stored as an absent key, never as a null value; every change is saved at once.
        if (t == null) OutlineConfig.rarityOverrides.remove(e.id);
        else OutlineConfig.rarityOverrides.put(e.id, t);
        OutlineConfigStore.save();
    }

    /** auto -> first tier -> ... -> last tier -> auto; {@code forward = false} reverses. */
    private static OutlineTier cycle(OutlineTier cur, boolean forward) {
        // Positions run from 0 to TIERS.length, where 0 means auto and k means TIERS[k - 1]. With
        // 4 tiers, n is 5: the last tier stepping forward gives 5 % 5 = 0, which is auto.
        int n = TIERS.length + 1;
        int idx = cur == null ? 0 : cur.ordinal() + 1;
        // Adding n before the second modulo keeps the index non-negative; auto stepping backward
        // gives (-1 % 5 + 5) % 5 = 4, the last tier.
        idx = ((idx + (forward ? 1 : -1)) % n + n) % n;
        return idx == 0 ? null : TIERS[idx - 1];
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private static int rgb(OutlineTier t) {
        // Each colour component is multiplied by 255, truncated and packed as 0xRRGGBB with no
        // alpha; callers OR in their own alpha.
        return ((int) (t.r * 255) << 16) | ((int) (t.g * 255) << 8) | (int) (t.b * 255);
    }

    private static String tierName(OutlineTier t) {
        String s = t.name();
        // Keeps the first character and lowercases the rest, so a constant named FOO shows as Foo.
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    private String trim(String s, int max) {
        // Keeps max - 1 characters plus an ellipsis, so a 35-character name at max 30 becomes 29
        // characters followed by "…".
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with one translucent dark fill over the whole screen.
        g.fill(0, 0, width, height, 0xC0101010);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Returning false lets the game keep running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
