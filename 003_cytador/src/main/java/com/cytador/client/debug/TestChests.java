/*
 * Fills a grid of double chests beside the player with enchanted items for testing outlines,
 * spreading the work over several ticks. build() filters every registered item, enchants each one
 * that passes at level 1, and turns the result into setblock and item replace commands held in the
 * shared static QUEUE. tick() then sends that queue through the player's field_3944, a fixed
 * number of commands per call. build() needs a loaded world, and calling it again while commands
 * remain cancels the pending fill instead of starting another.
 */
package com.cytador.client.debug;

import com.cytador.client.color.OutlineTargets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Debug : place des doubles coffres en grille a cote du joueur et y depose
 * un item de chaque type enchantable (hors armures) enchante avec le premier
 * enchantement applicable (de preference "unbreaking"). Remplissage etale
 * dans le temps via /setblock + /item replace.
 */
public final class TestChests {

  private TestChests() {}

  /**
   * Slots in one half of a double chest; two halves give the 54 items per chest used in build().
   */
  private static final int SLOTS = 27;
  /**
   * Maximum commands sent by one tick() call: 136 queued commands take three calls (60, 60, 16).
   */
  private static final int PER_TICK = 60;
  private static final int MAX_CHESTS = 100;

  /**
   * Pending commands in send order, shared by build() and tick(); a non-empty queue also means a
   * fill is still running.
   */
  private static final Deque<String> QUEUE = new ArrayDeque<>();
  /**
   * Enchantment id that enchant() picks over any other applicable one.
   */
  private static final net.minecraft.class_2960 PREFERRED =
    net.minecraft.class_2960.method_60655("minecraft", "unbreaking");

  public static net.minecraft.class_2561 build() {
    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
    if (mc.field_1724 == null || mc.field_1687 == null) {
      return net.minecraft.class_2561.method_43470("§cAS-Outline§r : pas de monde charge.");
    }
    // Running build() again mid-fill only empties the queue, so chests already placed stay partly
    // filled and nothing new is queued.
    if (!QUEUE.isEmpty()) {
      QUEUE.clear();
      return net.minecraft.class_2561.method_43470("§dAS-Outline§r : remplissage en cours annule.");
    }

    net.minecraft.class_7225.class_7226<net.minecraft.class_1887> enchants =
      mc.field_1687.method_30349().method_46762(net.minecraft.class_7924.field_41265);
    List<net.minecraft.class_1799> keep = new ArrayList<>();
    for (net.minecraft.class_1792 item : net.minecraft.class_7923.field_41178) {
      net.minecraft.class_1799 stack = new net.minecraft.class_1799(item);
      if (!stack.method_7923()) continue;
      if ((Object) item instanceof net.minecraft.class_1738) continue;
      if (!stack.method_7963()) continue;
      // enchant() changes the stack itself, so shouldOutline below sees the enchanted stack, not
      // the bare item.
      if (!enchant(stack, enchants)) continue;
      if (!OutlineTargets.shouldOutline(stack)) continue;
      keep.add(stack);
    }
    if (keep.isEmpty()) {
      return net.minecraft.class_2561.method_43470("§cAS-Outline§r : aucun item enchantable trouve.");
    }

    // Ceiling division by 54 slots per double chest, capped at MAX_CHESTS: 130 items give
    // (130+53)/54 = 3 chests, while 6000 items give 100 chests, 5400 placed and 600 reported as
    // ignored.
    int chests = Math.min(MAX_CHESTS, (keep.size() + 54 - 1) / 54);
    int placed = Math.min(keep.size(), chests * 54);
    net.minecraft.class_2338 base = mc.field_1724.method_24515().method_10084();
    // Near-square grid: 3 chests give cols = ceil(sqrt 3) = 2, so two chests in the first row and
    // one in the second.
    int cols = Math.max(1, (int) Math.ceil(Math.sqrt(chests)));

    int index = 0;
    for (int c = 0; c < chests; c++) {
      int col = c % cols;
      int row = c / cols;
      // Columns step 2 in x starting 2 blocks from base; rows step 3 in z because each double
      // chest spans z and z+1, leaving one free block between rows.
      int x = base.method_10263() + 2 + col * 2;
      int y = base.method_10264();
      int z = base.method_10260() + row * 3;
      // Both halves are queued before their item commands, so the container exists when the queue
      // reaches its slots.
      QUEUE.add("setblock " + x + " " + y + " " + z
        + " minecraft:chest[facing=west,type=right] replace");
      QUEUE.add("setblock " + x + " " + y + " " + (z + 1)
        + " minecraft:chest[facing=west,type=left] replace");
      for (int half = 0; half < 2; half++) {
        int bz = z + half;
        // index runs across halves and chests, filling slots 0 to 26 of one half and then the
        // other, and stops at placed, so the last chest may stay partly empty.
        for (int slot = 0; slot < SLOTS && index < placed; slot++, index++) {
          QUEUE.add("item replace block " + x + " " + y + " " + bz
            + " container." + slot + " with " + describe(keep.get(index)));
        }
      }
    }
    String msg = "§dAS-Outline§r : " + placed + " items dans " + chests + " doubles coffres";
    if (placed < keep.size()) msg += " §7(" + (keep.size() - placed) + " ignores, plafond de 100 coffres)";
    return net.minecraft.class_2561.method_43470(msg);
  }

  /**
   * Enchante le stack avec le premier enchantement applicable (de preference
   * "unbreaking" quand il s'applique). False si aucun ne s'applique.
   */
  private static boolean enchant(net.minecraft.class_1799 stack,
      net.minecraft.class_7225.class_7226<net.minecraft.class_1887> registry) {
    // Scans the registry in order and keeps the first applicable enchantment, unless the preferred
    // id also applies, in which case it wins and the scan stops.
    net.minecraft.class_6880<net.minecraft.class_1887> chosen = null;
    for (var holder : registry.method_42017().toList()) {
      if (!holder.comp_349().method_8192(stack)) continue;
      if (holder.method_40237().method_29177().equals(PREFERRED)) {
        chosen = holder;
        break;
      }
      if (chosen == null) chosen = holder;
    }
    if (chosen == null) return false;
    // Builds a set holding only the chosen enchantment at level 1 and writes it onto the stack.
    net.minecraft.class_9304.class_9305 levels =
      new net.minecraft.class_9304.class_9305(net.minecraft.class_9304.field_49385);
    levels.method_57547(chosen, 1);
    net.minecraft.class_1890.method_57530(stack, levels.method_57549());
    return true;
  }

  /**
   * Serialise le stack pour /item replace : id de l'item et, s'il y en a un,
   * son premier enchantement au niveau 1.
   */
  private static String describe(net.minecraft.class_1799 stack) {
    net.minecraft.class_2960 id = net.minecraft.class_7923.field_41178.method_10221(stack.method_7909());
    net.minecraft.class_2960 ench = null;
    // Only the first entry is read; enchant() adds a single enchantment, so this is the one it
    // chose.
    for (var entry : net.minecraft.class_1890.method_57532(stack).method_57539()) {
      ench = entry.getKey().method_40230().map(k -> k.method_29177()).orElse(null);
      break;
    }
    // With no enchantment, or one whose key is absent, only the bare item id is sent.
    if (ench == null) return id.toString();
    // An item with unbreaking becomes its id followed by
    // [minecraft:enchantments={"minecraft:unbreaking":1}]; the level is always written as 1,
    // matching enchant().
    return id + "[minecraft:enchantments={\"" + ench + "\":1}]";
  }

  public static void tick() {
    if (QUEUE.isEmpty()) return;
    net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
    // Without a player or its field_3944, the queued commands are dropped instead of being kept
    // for a later tick.
    if (mc.field_1724 == null || mc.field_1724.field_3944 == null) { QUEUE.clear(); return; }
    for (int i = 0; i < PER_TICK && !QUEUE.isEmpty(); i++) {
      mc.field_1724.field_3944.method_45730(QUEUE.poll());
    }
  }
}
