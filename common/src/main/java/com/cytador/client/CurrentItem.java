/*
 * Keeps, per thread, the item stack and display context currently being rendered, so code with no
 * direct access to them can read them. set and clear replace the current pair outright, while push
 * and pop save the previous pair on per-thread stacks and restore it, so nested renders need one
 * pop per push. stack() returns ItemStack.EMPTY instead of null when nothing is set, but context()
 * can return null.
 */
package com.cytador.client;

import com.cytador.client.debug.OutlineDebug;

import java.util.LinkedList;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class CurrentItem {
    private CurrentItem() {
    }

    private static final ThreadLocal<ItemStack> STACK = new ThreadLocal<>();
    private static final ThreadLocal<ItemDisplayContext> CONTEXT = new ThreadLocal<>();

    public static void set(ItemStack stack, ItemDisplayContext context) {
        STACK.set(stack);
        CONTEXT.set(context);
    }

    public static void clear() {
        STACK.remove();
        CONTEXT.remove();
    }

    public static ItemStack stack() {
        ItemStack s = STACK.get();
        return s == null ? ItemStack.EMPTY : s;
    }

    public static ItemDisplayContext context() {
        return CONTEXT.get();
    }

    // The previous values may be null, so the saved stacks must accept null elements.
    private static final ThreadLocal<LinkedList<ItemStack>> PREV_STACK =
              ThreadLocal.withInitial(LinkedList::new);

    private static final ThreadLocal<LinkedList<ItemDisplayContext>> PREV_CONTEXT =
              ThreadLocal.withInitial(LinkedList::new);

    public static void push(ItemStack stack, ItemDisplayContext context) {
        // The outgoing values, possibly null, are saved before being overwritten, so the debug
        // counter reports depth as the number of saved entries.
        PREV_STACK.get().push(STACK.get());
        PREV_CONTEXT.get().push(CONTEXT.get());
        if (OutlineDebug.enabled) {
            OutlineDebug.bump("Z.item.portee",
                  "profondeur " + PREV_STACK.get().size());
        }
        STACK.set(stack);
        CONTEXT.set(context);
    }

    public static void pop() {
        LinkedList<ItemStack> ps = PREV_STACK.get();
        LinkedList<ItemDisplayContext> pc = PREV_CONTEXT.get();
        // A pop with nothing saved sets the current values to null rather than throwing.
        STACK.set(ps.isEmpty() ? null : ps.pop());
        CONTEXT.set(pc.isEmpty() ? null : pc.pop());
    }
}
