// Stand-in for net.minecraft.world.item.ItemStack (host class not served by any registry), for the astoutline build:
// only the members the build calls. An item, a count and its own data components (a copy of the item's defaults,
// changed by set()).
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(item.components().asMap());
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.clear();
        c.components.putAll(components);
        return c;
    }

    // --- data components ---

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets a component (null removes it); returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) throw new IllegalStateException("ItemStack.EMPTY cannot change");
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a == b) return true;
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    // --- what the mod reads ---

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public boolean isEnchanted() {
        return !getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    /** Enchantable when the item says so and the stack carries no enchantment yet. */
    public boolean isEnchantable() {
        return has(DataComponents.ENCHANTABLE) && !isEnchanted();
    }

    public boolean hasFoil() {
        return getItem().isFoil(this);
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.max(0, Math.min(getOrDefault(DataComponents.DAMAGE, 0), getMaxDamage()));
    }

    /** The item's translation key, as shown when no language is loaded. */
    public Component getHoverName() {
        return Component.literal(getItem().getDescriptionId());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
