package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.platform.PlatformHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * AS-Outline — atténuation du flickering HUD avec Gnetum : on désactive son cache HUD (PRE et POST)
 * pour nos listeners d'outline.
 *
 * <p>No-op si Gnetum n'est pas installé. Tout accès passe par réflexion ({@code Class.forName}) pour
 * ne jamais lier Gnetum statiquement.</p>
 */
public final class GnetumCompat {
	private GnetumCompat() {}

	/**
	 * null until first asked. done becomes true only after both PRE and POST settings were
	 * changed.
	 */
	private static Boolean loaded;
	private static boolean done;

	public static boolean isLoaded() {
		if (loaded == null) {
			loaded = PlatformHelper.isModLoaded("gnetum");
			if (Boolean.TRUE.equals(loaded)) CytaDor.LOGGER.info("AS-Outline: Gnetum détecté → on désactivera son cache HUD pour notre outline (anti-flicker)");
		}
		return loaded;
	}

	/** Désactive le cache Gnetum pour notre module ; retente à chaque appel tant que ça n'a pas réussi. */
	public static void ensureUncached() {
		if (done || !isLoaded()) return;
		try {
			Class<?> gnetum = Class.forName("me.decce.gnetum.Gnetum");

			// Force l'init de Gnetum avant de lire ses réglages de cache.
			gnetum.getMethod("ensureInitialized").invoke(null);

			Class<?> elementType = Class.forName("me.decce.gnetum.ElementType");
			Object pre = enumValue(elementType, "PRE");
			Object post = enumValue(elementType, "POST");
			Method getCacheSetting = gnetum.getMethod("getCacheSetting", String.class, elementType);

			// getName() is null for an unnamed module. The fallback then targets Gnetum's
			// OTHER_MODS entry instead of a per-mod setting.
			String modid = CytaDor.class.getModule().getName();
			if (modid != null) {
				disableCaching(getCacheSetting.invoke(null, modid, pre));
				disableCaching(getCacheSetting.invoke(null, modid, post));
			} else {
				Object other = gnetum.getField("OTHER_MODS").get(null);
				disableCaching(getCacheSetting.invoke(null, other, pre));
				disableCaching(getCacheSetting.invoke(null, other, post));
			}
			// Reached only if every reflective step succeeded. Any exception leaves done false, so
			// the next call retries. That happens every call, which is why the failure is logged
			// at debug.
			done = true;
			CytaDor.LOGGER.info("AS-Outline: Gnetum — cache HUD désactivé pour nos listeners outline (module={})", modid);
		} catch (Throwable t) {
			// Gnetum pas encore prêt, ou API changée : on logue en debug et on laisse retenter.
			CytaDor.LOGGER.debug("AS-Outline: Gnetum ensureUncached retry ({})", t.toString());
		}
	}

	private static void disableCaching(Object cacheSetting) throws Exception {
		// A null setting is skipped silently, and done can still become true afterwards.
		if (cacheSetting == null) return;
		Field enabledF = cacheSetting.getClass().getField("enabled");
		Object enabled = enabledF.get(cacheSetting);
		Class<?> abv = Class.forName("me.decce.gnetum.util.AnyBooleanValue");
		// Forces the current value to OFF and the default to false, so a reset to defaults does
		// not turn caching back on.
		enabled.getClass().getField("value").set(enabled, enumValue(abv, "OFF"));
		enabled.getClass().getField("defaultValue").setBoolean(enabled, false);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object enumValue(Class<?> enumClass, String name) {
		// Raw cast because the enum class is only known at runtime. An unknown name throws, and
		// ensureUncached catches it.
		return Enum.valueOf((Class) enumClass, name);
	}
}
