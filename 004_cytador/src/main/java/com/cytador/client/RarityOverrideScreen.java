package com.cytador.client;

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
import net.neoforged.fml.ModList;

/**
 * In-game picker/editor for per-item rarity overrides: browse items (searchable by
 * name/id, and filterable by mod via a wrapping chip band), and cycle any item's tier
 * with a click/right-click or remove it back to AUTO. Manual overrides always win over
 * mod integrations (Apotheosis) and auto tiering. Saves immediately. {@link #CATALOG} is
 * built once per session.
 */
public class RarityOverrideScreen extends Screen {

    /** One browsable item: its registry {@code modId} comes from the namespace of {@code id}. */
    private record Entry(Item item, ItemStack stack, String name, String id, String modId) {}

    /** A mod category tab. */
    private record ModTab(String id, String display) {}

    /** A laid-out mod tile, in band-content coordinates. {@code modId == null} is the "All" tile. */
    private record ModRect(int x, int y, int w, int h, String modId) {}

    private final Screen parent;
    private EditBox search;
    /** Lazily built once per game session; shared across re-opens so entering the menu never scans twice. */
    private static List<Entry> CATALOG;
    /** Mod categories derived from {@link #CATALOG}, sorted by display name. */
    private static List<ModTab> MODS;

    private List<Entry> filtered = new ArrayList<>();
    /** Selected mod category id, or {@code null} for "All". */
    private String selectedMod = null;
    private int listScroll = 0;
    private int modScroll = 0;

    // Layout (set in init, shared by layout + render + input).
    private int left, right, scrollbarX;
    private int bandTop, bandBottom, listTop, listBottom;

    private static final int ROW_H = 22;
    private static final int MOD_H = 18;
    private static final int TIER_W = 132;
    private static final OutlineTier[] TIERS = OutlineTier.values();

    public RarityOverrideScreen(Screen parent) {
        super(Component.literal("Per-item Rarity"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The catalog is static and built on first open only. Changes to
        // OutlineConfig.customItemIds after that are not reflected in the list until the game
        // restarts.
        if (CATALOG == null) buildCatalog();

        left = 20;
        right = this.width - 20;
        // The 4 px lane from scrollbarX to right is kept for the scrollbars, so rows, chips and
        // hit tests all stop at scrollbarX.
        scrollbarX = right - 4; // rows end before the scrollbar lane

        int searchY = 30;
        bandTop = 66;                          // leaves room for the "Filter by mod" label above
        // 62 px fits three chip rows exactly: 3 × MOD_H (18) plus 2 gaps of 4 = 62. More rows
        // scroll inside the band.
        bandBottom = bandTop + 54 + 8;         // region for up to ~3 chip rows
        listTop = bandBottom + 16;             // gap + item-list header
        listBottom = this.height - 36;

        search = new EditBox(this.font, left, searchY, right - left, 18, Component.literal("search"));
        search.setHint(Component.literal("Search item name or id"));
        search.setMaxLength(128);
        search.setResponder(s -> {
            listScroll = 0;
            applyFilter();
        });
        addRenderableWidget(search);
        setInitialFocus(search);

        int by = this.height - 28;
        addRenderableWidget(Button.builder(Component.literal("§cReset to Defaults"), b -> openResetConfirm())
                .bounds(this.width / 2 - 160, by, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(this.width / 2 + 10, by, 150, 20).build());

        applyFilter();
    }

    /**
     * Build the display-item catalog and the mod tabs from them. Only damageable or
     * enchantable gear, enchanted items, books and enchanted books, OR items listed as
     * custom item ids are included — the rest is noise.
     */
    private static void buildCatalog() {
        List<Entry> list = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!eligible(item)) continue;
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            if (id == null) continue;
            ItemStack stack = item.getDefaultInstance();
            list.add(new Entry(item, stack, stack.getHoverName().getString(), id.toString(), id.getNamespace()));
        }
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        CATALOG = list;

        List<String> ns = new ArrayList<>();
        for (Entry e : list) {
            // This removes duplicate namespaces. Their first-seen order does not matter because
            // the tabs are sorted by display name next.
            if (!ns.contains(e.modId)) ns.add(e.modId);
        }
        List<ModTab> mods = new ArrayList<>();
        for (String id : ns) mods.add(new ModTab(id, modDisplay(id)));
        mods.sort((a, b) -> a.display.compareToIgnoreCase(b.display));
        MODS = mods;
    }

    /** Damageable or enchantable gear, enchanted items, books and enchanted books, or listed custom items. */
    private static boolean eligible(Item item) {
        ItemStack s = item.getDefaultInstance();
        if (s.isEmpty()) return false;
        if (s.isDamageableItem()) return true;          // armor, tools, weapons, shields, mace, bows, …
        if (s.isEnchantable()) return true;             // anything an enchantment can apply to
        if (item.getEnchantmentValue() > 0) return true;
        if (s.isEnchanted()) return true;
        if (item == Items.ENCHANTED_BOOK || item == Items.BOOK) return true;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return id != null && OutlineConfig.customItemIds.contains(id.toString());
    }

    /** Human-readable mod name from the namespace, falling back to the namespace itself. */
    private static String modDisplay(String modId) {
        if ("minecraft".equals(modId)) return "Minecraft";
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getDisplayName())
                .orElse(modId);
    }

    /** Recompute {@link #filtered} from the search text + selected mod, clamping the scroll position. */
    private void applyFilter() {
        // Without a search box the query is empty, so every entry in the selected mod passes.
        String q = search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (Entry e : CATALOG) {
            if (selectedMod != null && !e.modId.equals(selectedMod)) continue;
            if (!q.isEmpty()
                    && !e.name.toLowerCase(Locale.ROOT).contains(q)
                    && !e.id.toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(e);
        }
        filtered = out;
        clampScroll();
    }

    private void clampScroll() {
        int viewH = listBottom - listTop;
        int maxList = Math.max(0, filtered.size() * ROW_H - viewH);
        listScroll = Math.max(0, Math.min(listScroll, maxList));

        int bandH = bandBottom - bandTop;
        // This needs MODS and the font, so it is only valid once init has run buildCatalog.
        int maxMod = Math.max(0, modContentHeight() - bandH);
        modScroll = Math.max(0, Math.min(modScroll, maxMod));
    }

    /** Lay out chip tiles (wrapping row flow) inside the band width. Shared by render + input. */
    private List<ModRect> layoutMods() {
        List<ModRect> rects = new ArrayList<>();
        int x = 0, y = 0, gap = 4;
        int bandW = scrollbarX - 2 - left;

        // "All" always comes first at (0, 0). Mod chips continue on the same row after it.
        rects.add(placeMod("All", null, bandW, gap, x, y));
        ModRect allR = rects.get(0);
        x = allR.x + allR.w + gap;
        y = allR.y;

        for (ModTab m : MODS) {
            // The 12 px width adds 6 px padding per side, matching the label drawn at bx + 6.
            int w = font.width(m.display) + 12;
            // A chip that would overflow starts a new row. A chip wider than the band still gets a
            // row of its own at x = 0.
            if (x + w > bandW) {
                x = 0;
                y += MOD_H + gap;
            }
            rects.add(new ModRect(x, y, w, MOD_H, m.id));
            x += w + gap;
        }
        return rects;
    }

    private ModRect placeMod(String label, String id, int bandW, int gap, int x, int y) {
        int w = font.width(label) + 12;
        if (x + w > bandW) {
            x = 0;
            y += MOD_H + gap;
        }
        return new ModRect(x, y, w, MOD_H, id);
    }

    /** Total height of the laid-out mod band content (from the band top). */
    private int modContentHeight() {
        List<ModRect> r = layoutMods();
        int max = 0;
        for (ModRect m : r) max = Math.max(max, m.y + m.h);
        return max;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick); // widgets

        // Titles + "Filter by mod" label.
        g.drawString(this.font, "§dPer-item Rarity§r — click an item to cycle its tier", left, 12, 0xFFFFFFFF, true);
        g.drawString(this.font, "Filter by mod", left, bandTop - 12, 0xFFBFBFBF, true);

        renderModBand(g, mouseX, mouseY);
        renderList(g, mouseX, mouseY);

        int n = OutlineConfig.rarityOverrides.size();
        g.drawString(this.font, filtered.size() + " items · " + n + " override" + (n == 1 ? "" : "s"),
                left, this.height - 44, 0xFF909090, true);
    }

    private void renderModBand(GuiGraphics g, int mouseX, int mouseY) {
        // Band backing for legibility.
        g.fill(left - 2, bandTop - 2, scrollbarX, bandBottom + 2, 0x40000000);
        g.enableScissor(left, bandTop, scrollbarX, bandBottom);

        for (ModRect r : layoutMods()) {
            int bx = left + r.x;
            int by = bandTop + r.y - modScroll;
            // This skips chips entirely outside the band. Chips that are partly visible are drawn
            // and cut by the scissor.
            if (by + r.h < bandTop || by > bandBottom) continue;

            boolean sel = (r.modId == null) ? (selectedMod == null) : r.modId.equals(selectedMod);
            // Hover also requires the pointer to be inside the band, so the clipped-off part of a
            // chip never highlights.
            boolean hover = mouseX >= bx && mouseX < bx + r.w && mouseY >= by && mouseY < by + r.h
                    && mouseY >= bandTop && mouseY < bandBottom;

            int bg = sel ? 0xFF3A5BAA : (hover ? 0xFF4A4A4A : 0xFF2B2B2B);
            g.fill(bx, by, bx + r.w, by + r.h, bg);
            g.renderOutline(bx, by, r.w, r.h, sel ? 0xFF9DC0FF : 0xFF555555);

            String label = (r.modId == null) ? "All" : modDisplay(r.modId);
            // (18 - 8) / 2 = 5 centers the 8 px text vertically in the chip.
            g.drawString(this.font, label, bx + 6, by + (r.h - 8) / 2, sel ? 0xFFFFFFFF : 0xFFCFCFCF, false);
        }

        g.disableScissor();
        renderScrollbar(g, bandTop, bandBottom, modContentHeight(), modScroll);
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(left - 2, listTop - 2, scrollbarX, listBottom + 2, 0x40000000);
        g.enableScissor(left, listTop, scrollbarX, listBottom);

        int first = Math.max(0, listScroll / ROW_H);
        // The +1 includes the partially visible bottom row. With listScroll 30 and a 220 px view,
        // rows 1 to 11 are drawn (last = 250 / 22 + 1 = 12, exclusive).
        int last = Math.min(filtered.size(), (listScroll + (listBottom - listTop)) / ROW_H + 1);

        for (int i = first; i < last; i++) {
            Entry e = filtered.get(i);
            int ry = listTop + i * ROW_H - listScroll;
            boolean hover = mouseX >= left && mouseX < scrollbarX && mouseY >= ry && mouseY < ry + ROW_H
                    && mouseY >= listTop && mouseY < listBottom;
            if (hover) g.fill(left, ry, scrollbarX, ry + ROW_H, 0x33FFFFFF);

            g.renderItem(e.stack, left + 2, ry + 3);
            g.drawString(this.font, trim(e.name, 30), left + 24, ry + 2, 0xFFFFFFFF, false);
            g.drawString(this.font, trim(e.id, 42), left + 24, ry + 12, 0xFF8A8A8A, false);

            renderTierChip(g, e, scrollbarX - TIER_W - 4, ry + 3);
        }

        g.disableScissor();
        renderScrollbar(g, listTop, listBottom, filtered.size() * ROW_H, listScroll);
    }

    /** The right-hand control: a colored chip with the tier name when overridden, or a dim "Auto (TIER)" when not. */
    private void renderTierChip(GuiGraphics g, Entry e, int x, int y) {
        OutlineTier ov = OutlineConfig.rarityOverrides.get(e.id);
        if (ov != null) {
            int c = rgb(ov);
            // This fills with the tier colour at alpha 0x40 and outlines at full alpha.
            g.fill(x, y, x + TIER_W, y + 16, 0x40000000 | (c & 0xFFFFFF));
            g.renderOutline(x, y, TIER_W, 16, 0xFF000000 | c);
            String label = tierName(ov);
            g.drawString(this.font, label, x + TIER_W / 2 - font.width(label) / 2, y + 4, 0xFF000000 | c, false);
        } else {
            OutlineTier auto = TierResolver.autoTier(e.item);
            g.fill(x, y, x + TIER_W, y + 16, 0x33222222);
            g.renderOutline(x, y, TIER_W, 16, 0xFF444444);
            int c = rgb(auto);
            g.fill(x + 4, y + 4, x + 12, y + 12, 0xFF000000 | c); // swatch
            String label = "Auto (" + tierName(auto) + ")";
            g.drawString(this.font, label, x + 16, y + 4, 0xFF9A9A9A, false);
        }
    }

    private void renderScrollbar(GuiGraphics g, int top, int bottom, int contentH, int scroll) {
        int viewH = bottom - top;
        if (contentH <= viewH) return;
        g.fill(scrollbarX, top, scrollbarX + 4, bottom, 0x40000000);
        // The thumb length is proportional to the visible fraction, with a minimum of 16. For a
        // 100 px view over 400 px of content the thumb is 100*100/400 = 25. The long cast keeps
        // the product from overflowing int.
        int thumbH = Math.max(16, (int) ((long) viewH * viewH / contentH));
        int maxScroll = contentH - viewH;
        // The thumb travels over viewH - thumbH pixels in proportion to scroll / maxScroll. With
        // scroll at max, thumbY = bottom - thumbH.
        int thumbY = top + (maxScroll == 0 ? 0 : (int) ((long) (viewH - thumbH) * scroll / maxScroll));
        g.fill(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbH, 0xFF9A9A9A);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so the search box and bottom buttons take precedence over
        // the band and list.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        // Mod chips: select a category (re-click toggles back to All).
        if (mouseX >= left && mouseX < scrollbarX && mouseY >= bandTop && mouseY < bandBottom) {
            for (ModRect r : layoutMods()) {
                int bx = left + r.x;
                int by = bandTop + r.y - modScroll;
                if (mouseX >= bx && mouseX < bx + r.w && mouseY >= by && mouseY < by + r.h) {
                    // Clicking "All", or clicking the already selected mod again, returns to no
                    // filter. Any other chip selects that mod.
                    selectedMod = (r.modId == null || r.modId.equals(selectedMod)) ? null : r.modId;
                    listScroll = 0;
                    applyFilter();
                    playClick();
                    return true;
                }
            }
            // Clicks on gaps between chips are consumed so they never fall through to the list
            // below.
            return true; // absorb clicks in the band even on non-button gaps
        }

        if (mouseX >= left && mouseX < scrollbarX && mouseY >= listTop && mouseY < listBottom) {
            // This converts the mouse position to a row index in the scrolled content. With
            // listScroll 30, a click 10 px below listTop gives (10 + 30) / 22 = row 1.
            int i = (int) ((mouseY - listTop + listScroll) / ROW_H);
            // A click below the last row does nothing and is not consumed.
            if (i < 0 || i >= filtered.size()) return false;
            // Only left (forward) and right (backward) buttons cycle the tier.
            if (button != 0 && button != 1) return false;
            Entry e = filtered.get(i);
            OutlineTier cur = OutlineConfig.rarityOverrides.get(e.id);
            apply(e, cycle(cur, button == 0));
            playClick();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int step = ROW_H;
        if (mouseX >= left && mouseX <= scrollbarX + 4 && mouseY >= listTop && mouseY < listBottom) {
            // Each wheel notch moves one row. Positive scrollY means up, so it is subtracted. The
            // hit area includes the scrollbar lane, up to scrollbarX + 4.
            listScroll -= (int) (scrollY * step);
            clampScroll();
            return true;
        }
        if (mouseX >= left && mouseX <= scrollbarX + 4 && mouseY >= bandTop && mouseY < bandBottom) {
            modScroll -= (int) (scrollY * step);
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Confirm wipe of every per-item override, then save + return here. */
    private void openResetConfirm() {
        // The count is captured before the dialog opens, so the message shows the number that will
        // be cleared.
        int n = OutlineConfig.rarityOverrides.size();
        // Returning via setScreen(this) runs init again. That recreates the search box empty,
        // while selectedMod and the scroll positions are kept and re-clamped.
        Minecraft.getInstance().setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                OutlineConfig.rarityOverrides.clear();
                OutlineConfigStore.save();
            }
            Minecraft.getInstance().setScreen(this);
        }, Component.literal("§cReset per-item rarity"),
                Component.literal("Clear ALL " + n + " per-item rarity override"
                        + (n == 1 ? "" : "s") + "? This cannot be undone."),
                Component.literal("Reset all"), Component.literal("Cancel")));
    }

    /** Set/clear an override and persist. {@code null} tier = reset to AUTO. */
    private void apply(Entry e, OutlineTier t) {
        // Every change is saved at once. There is no pending state to discard on close.
        if (t == null) OutlineConfig.rarityOverrides.remove(e.id);
        else OutlineConfig.rarityOverrides.put(e.id, t);
        OutlineConfigStore.save();
    }

    /** forward: AUTO→first tier→…→last tier→AUTO; backward reverses. {@code null} = AUTO. */
    private static OutlineTier cycle(OutlineTier cur, boolean forward) {
        int n = TIERS.length + 1; // +1 for AUTO (null)
        // This relies on TIERS being values() in ordinal order, which the language guarantees.
        int idx = (cur == null) ? 0 : cur.ordinal() + 1;
        // Index 0 is AUTO and tier k is at ordinal k + 1. Adding n before the second modulo keeps
        // the result non-negative when stepping back. From AUTO backward, (-1 % n + n) % n = n -
        // 1, which is the last tier.
        idx = ((idx + (forward ? 1 : -1)) % n + n) % n;
        return idx == 0 ? null : TIERS[idx - 1];
    }

    private void playClick() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    private static int rgb(OutlineTier t) {
        // The tier's r, g and b are expected in 0..1. For example, 1.0 becomes 255 and 0.5 becomes
        // 127.
        return ((int) (t.r * 255) << 16) | ((int) (t.g * 255) << 8) | (int) (t.b * 255);
    }

    private static String tierName(OutlineTier t) {
        String s = t.name();
        // For example, "LEGENDARY" becomes "Legendary".
        return s.charAt(0) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    private String trim(String s, int max) {
        // The result is at most max characters. A 31-character name with max 30 becomes 29
        // characters plus "…".
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xC0101010);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
