package com.cytador.client.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytador.client.OutlineConfig;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Which items keep the ring in CONTOUR style: a compat entry's items or namespace, and the player's "force ring" list. */
class ContourCompatTest {

    /**
     * Registers a bare item under the given id, so only the id and namespace can decide ringOnly.
     */
    private static ItemStack stack(String id) {
        return new ItemStack(Registry.register(BuiltInRegistries.ITEM, Identifier.tryParse(id), new Item(new Item.Properties())));
    }

    @Test
    void ringOnlyFollowsTheCompatEntriesAndTheForceRingList() {
        ItemStack wrench = stack("create:wrench");          // listed by the Create entry
        // The Create entry lists items one by one, so another item of the same namespace keeps the
        // contour.
        ItemStack cogwheel = stack("create:cogwheel");      // same mod, not listed
        ItemStack wand = stack("test:wand");
        assertTrue(ContourCompat.ringOnly(wrench));
        assertFalse(ContourCompat.ringOnly(cogwheel));
        assertFalse(ContourCompat.ringOnly(wand));
        OutlineConfig.blacklistRing.add("test:wand");
        // The force-ring list is static and shared, so it is emptied even when the assert fails.
        try {
            assertTrue(ContourCompat.ringOnly(wand));
        } finally {
            OutlineConfig.blacklistRing.clear();
        }
    }
}
