package com.cytador.client;

import com.cytador.CytaDor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Désactive, par réflexion, le cache HUD de Gnetum pour les listeners de notre outline.
 * Sans effet si Gnetum n'est pas chargé.
 */
public final class GnetumCompat {

    private GnetumCompat() {}

    /**
     * Null until the first check, then cached.
     */
    private static Boolean loaded;
    private static boolean done;

    public static boolean isLoaded() {
        if (loaded == null) {
            ModList ml = ModList.get();
            loaded = ml != null && ml.isLoaded("gnetum");
            if (loaded) CytaDor.LOGGER.info("AS-Outline: Gnetum détecté → on désactivera son cache HUD pour notre outline (anti-flicker)");
        }
        return loaded;
    }

    /**
     * Turns off Gnetum's PRE and POST cache settings for this mod's module, or for Gnetum's
     * OTHER_MODS entry when the module is unnamed. Retried on each call until it succeeds.
     */
    public static void ensureUncached() {
        if (done || !isLoaded()) return;
        try {
            Class<?> gnetum = Class.forName("me.decce.gnetum.Gnetum");
            // Gnetum is initialised before its cache settings are read.
            gnetum.getMethod("ensureInitialized").invoke(null);
            Class<?> elementType = Class.forName("me.decce.gnetum.ElementType");
            Object pre = enumValue(elementType, "PRE");
            Object post = enumValue(elementType, "POST");
            Method getCacheSetting = gnetum.getMethod("getCacheSetting", String.class, elementType);
            // Null when this mod's classes sit in the unnamed module.
            String modid = OutlineCompositor.class.getModule().getName();
            if (modid != null) {
                disableCaching(getCacheSetting.invoke(null, modid, pre));
                disableCaching(getCacheSetting.invoke(null, modid, post));
            } else {
                // Unnamed module: fall back to Gnetum's shared entry for other mods.
                Object other = gnetum.getField("OTHER_MODS").get(null);
                disableCaching(getCacheSetting.invoke(null, other, pre));
                disableCaching(getCacheSetting.invoke(null, other, post));
            }
            // Set only after all settings are switched off. Any failure before this leaves it
            // false, so the next call tries again.
            done = true;
            CytaDor.LOGGER.info("AS-Outline: Gnetum — cache HUD désactivé pour nos listeners outline (module={})", modid);
        } catch (Throwable t) {
            // Non-fatal: retried on the next call.
            CytaDor.LOGGER.debug("AS-Outline: Gnetum ensureUncached retry ({})", t.toString());
        }
    }

    private static void disableCaching(Object cacheSetting) throws Exception {
        // A missing setting is skipped without failing the whole attempt.
        if (cacheSetting == null) return;
        Field enabledF = cacheSetting.getClass().getField("enabled");
        Object enabled = enabledF.get(cacheSetting);
        Class<?> abv = Class.forName("me.decce.gnetum.util.AnyBooleanValue");
        // Both the current value and the default are switched off.
        enabled.getClass().getField("value").set(enabled, enumValue(abv, "OFF"));
        enabled.getClass().getField("defaultValue").setBoolean(enabled, false);
    }

    private static Object enumValue(Class<?> enumClass, String name) {
        // Throws IllegalArgumentException for an unknown constant name, which ensureUncached()
        // catches.
        return Enum.valueOf((Class<Enum>) enumClass.asSubclass(Enum.class), name);
    }
}
