// Stand-in for net.minecraft.core.component.DataComponents (host class not served by any registry), for the
// astoutline build: only the members the build calls (and DAMAGE / MAX_DAMAGE, which ItemStack reads).
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.saveddata.maps.MapId;

public final class DataComponents {

    private DataComponents() {}

    private static final Map<DataComponentType<?>, String> NAMES = new LinkedHashMap<>();

    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Rarity> RARITY = register("rarity");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<Enchantable> ENCHANTABLE = register("enchantable");
    public static final DataComponentType<Equippable> EQUIPPABLE = register("equippable");
    public static final DataComponentType<MapId> MAP_ID = register("map_id");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");

    private static <T> DataComponentType<T> register(String name) {
        DataComponentType<T> type = new DataComponentType<>();
        NAMES.put(type, name);
        return type;
    }

    static {
        // Registered once every field is set: the registries' own bootstrap may read these fields.
        NAMES.forEach((type, name) -> Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), type));
    }

    /** Loads this class, so that its types are registered. */
    public static void bootstrap() {}
}
