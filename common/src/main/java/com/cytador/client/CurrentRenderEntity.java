package com.cytador.client;

import net.minecraft.world.entity.Entity;

/**
 * L'entite dont l'item est en cours de rendu (porteur, cadre, item au sol) ; null hors de ce rendu.
 * Par fil, comme {@link CurrentItem} (le rendu se fait sur le fil de rendu).
 */
public final class CurrentRenderEntity {

    private CurrentRenderEntity() {}

    /** L'entite courante du fil. */
    private static final ThreadLocal<Entity> ENTITY = new ThreadLocal<>();

    /** Fixe l'entite dont l'item va etre rendu. */
    public static void set(Entity entity) {
        ENTITY.set(entity);
    }

    /** Oublie l'entite courante. */
    public static void clear() {
        // remove() drops this thread's slot. get() then returns null, as on a thread that never
        // called set().
        ENTITY.remove();
    }

    /** L'entite en cours de rendu, ou null si aucune. */
    public static Entity get() {
        return ENTITY.get();
    }
}
