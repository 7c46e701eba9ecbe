// Stand-in client input (the player's world and the server's packets): items held, dropped and shown in frames,
// and damage events, as the input lines describe them.
package standin;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.phys.Vec3;

/**
 * Registers the input verbs in Client.VERBS from its static initializer, so calling the empty
 * install() just makes that initializer run on first use. Each verb gets a word array. stack turns
 * the words into an ItemStack. inFront places dropped items and frames two blocks along the
 * player's horizontal look. add spawns the entity in the client level and prints it. damage hands
 * a built damage-event packet to the player's connection handler.
 */
public final class WorldInput {

    private WorldInput() {}

    static {
        Client.VERBS.put("hold", w -> player().setItemInHand(InteractionHand.MAIN_HAND, stack(w)));
        Client.VERBS.put("offhand", w -> player().setItemInHand(InteractionHand.OFF_HAND, stack(w)));
        Client.VERBS.put("drop", w -> {
            Vec3 at = inFront(2.0);
            add(new ItemEntity(Minecraft.getInstance().level, at.x, at.y, at.z, stack(w)));
        });
        Client.VERBS.put("frame-item", w -> {
            Vec3 at = inFront(2.0);
            ItemFrame frame = new ItemFrame(Minecraft.getInstance().level, at.x, at.y + 1.0, at.z, Direction.NORTH);
            frame.setItem(stack(w));
            add(frame);
        });
        Client.VERBS.put("damage", w -> player().connection.handleDamageEvent(
                new ClientboundDamageEventPacket(entityId(w[0]), entityId(w[1]), entityId(w[2]))));
    }

    /** Makes the verbs known to the input. */
    public static void install() {}

    private static net.minecraft.client.player.LocalPlayer player() {
        return Minecraft.getInstance().player;
    }

    /** {@code <item id> [enchanted] [damage <n>] [rarity <RARITY>]}; an unknown id becomes a new item. */
    static ItemStack stack(String[] w) {
        Identifier id = Identifier.tryParse(w[0].contains(":") ? w[0] : "minecraft:" + w[0]);
        if (id == null) throw new IllegalArgumentException("bad item id " + w[0]);
        Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id).orElseThrow().value()
                : Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
        ItemStack stack = new ItemStack(item);
        for (int i = 1; i < w.length; i++) {
            switch (w[i]) {
                case "enchanted" -> enchant(stack);
                case "damage" -> {
                    int damage = Integer.parseInt(w[++i]);
                    // A stack with no max damage gets twice the requested damage, at least 2:
                    // damage 5 gives max 10, and damage 0 gives max 2.
                    if (!stack.has(DataComponents.MAX_DAMAGE)) stack.set(DataComponents.MAX_DAMAGE, Math.max(damage, 1) * 2);
                    stack.set(DataComponents.DAMAGE, damage);
                }
                case "rarity" -> stack.set(DataComponents.RARITY, Rarity.valueOf(w[++i].toUpperCase(Locale.ROOT)));
                default -> throw new IllegalArgumentException("unknown word " + w[i]);
            }
        }
        return stack;
    }

    /** Puts the first enchantment of the world's registry that fits the stack (else the first one) on it. */
    private static void enchant(ItemStack stack) {
        Registry<Enchantment> registry = Minecraft.getInstance().level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> chosen = registry.listElements().filter(h -> h.value().canEnchant(stack)).findFirst()
                .map(h -> (Holder<Enchantment>) h)
                .orElseGet(() -> registry.listElements().findFirst().orElseThrow());
        ItemEnchantments.Mutable set = new ItemEnchantments.Mutable(EnchantmentHelper.getEnchantmentsForCrafting(stack));
        set.set(chosen, 1);
        EnchantmentHelper.setEnchantments(stack, set.toImmutable());
    }

    /** A point {@code distance} blocks in front of the player, at its feet. */
    static Vec3 inFront(double distance) {
        Entity p = player();
        Vec3 look = p.getLookAngle();
        return p.position().add(look.x * distance, 0.0, look.z * distance);
    }

    static void add(Entity entity) {
        Minecraft.getInstance().level.addEntity(entity);
        System.out.println("[world] " + entity.getType() + " " + entity.getId() + " at " + entity.blockPosition());
    }

    /** An entity id, or "player" for the local player's. */
    private static int entityId(String word) {
        return word.equals("player") ? player().getId() : Integer.parseInt(word);
    }
}
