package com.cytador.client.compat;

import com.mojang.datafixers.util.Either;
import com.cytador.CytaDor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1058;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Looks up the particle sprites the "Inventory Particles" mod associates with an item,
 * so they can be outlined as well.
 */
public final class InventoryParticlesCompat {

    private InventoryParticlesCompat() {}

    /** Inventory Particles' sprite atlas, used when a texture names no atlas itself. */
    public static final class_2960 ATLAS = class_2960.method_60655("inventory_particles", "textures/atlas/iparticles");
    private static final String CONFIGS_MANAGER = "net.lopymine.ip.resourcepack.manager.ParticlesConfigsManager";
    private static final String ATLAS_MANAGER = "net.lopymine.ip.atlas.InventoryParticlesAtlasManager";

    // ─── Reflection handles, resolved on first use (same pattern as ApotheosisCompat:
    //     no import -> compiles and runs with or without the mod). ─────────────────
    private static boolean initialized;
    private static boolean present;
    private static Method mGetSpawnersForItem;   // (Item) -> List of spawners
    private static Field  fRegisteredConfigs;    // Map of lists of ParticleConfig
    private static Method mAtlasInstance;        // InventoryParticlesAtlasManager.getInstance()
    private static Method mGetSprite;            // manager.getSprite(id, atlasId) -> sprite
    private static Method mGetTextures;          // ParticleConfig.getTextures()
    private static Method mGetHolders;           // ParticleConfig.getHolders()
    private static Method mTextureGetId;         // ITexture.getId()
    private static Method mGetItemOrTag;         // ParticleHolder.getItemOrTag() -> Either
    private static Method mCachedItemGetItem;    // CachedItem.getItem() -> Item
    private static Method mTextureGetAtlas;      // AtlasTexture.getAtlas()
    private static Field  fAtlasSprite;          // AtlasTexture.atlasSprite
    // ── Family packs: their sprites live in FamilyParticlesAtlasManager.
    //    Optional: when missing, mFamilyConfigsForItem stays null. ──
    private static Method mFamilyConfigsForItem; // (Item) -> list of FamilyParticleConfig
    private static Method mFamilyGetParticles;   // FamilyParticleConfig.getParticles()
    private static Method mFamilyDataGetTextures; // FamilyParticleData.getTextures() -> id templates
    private static Method mFamilyAtlasGet;       // FamilyParticlesAtlasManager.get(namespace)
    private static Method mFamilyAtlasGetSprite; // that atlas .getSprite(id)

    /** item (by identity) -> its sprite list, or {@link #NONE} for a recent miss. */
    private static final Map<class_1792, Object> CACHE = new IdentityHashMap<>();
    /**
     * Sentinel that tells a recorded miss apart from "never looked up", since get returns null for
     * both otherwise.
     */
    private static final Object NONE = new Object();
    /** item -> when its resolve last came back EMPTY; a miss expires after
     *  {@link #RETRY_MS} instead of being cached forever. */
    private static final Map<class_1792, Long> MISS_STAMP = new IdentityHashMap<>();
    /**
     * A miss at t=0 returns null without asking the mod until t=3000 ms, then the item is resolved
     * again.
     */
    private static final long RETRY_MS = 3_000L;

    /** Is the mod present and its base API wired? Resolves the handles on first call;
     *  false if the mod is absent or its API changed shape. */
    public static boolean isPresent() { init(); return present; }

    private static void init() {
        // initialized is set first, so a failed init is never retried and present stays false.
        if (initialized) return;
        initialized = true;
        try {
            // Any missing class, method or field in this block aborts it. present is only set true
            // at its end, so partly assigned handles are never used.
            Class<?> configs = Class.forName("net.lopymine.ip.resourcepack.manager.ParticlesConfigsManager");
            mGetSpawnersForItem = configs.getMethod("getSpawnersForItem", class_1792.class);
            fRegisteredConfigs = configs.getField("REGISTERED_CONFIGS");

            Class<?> atlas = Class.forName("net.lopymine.ip.atlas.InventoryParticlesAtlasManager");
            mAtlasInstance = atlas.getMethod("getInstance");
            mGetSprite = atlas.getMethod("getSprite",
                    class_2960.class, class_2960.class);

            Class<?> particleConfig = Class.forName("net.lopymine.ip.config.particle.ParticleConfig");
            mGetTextures = particleConfig.getMethod("getTextures");
            mGetHolders = particleConfig.getMethod("getHolders");
            mTextureGetId = Class.forName("net.lopymine.ip.element.texture.ITexture").getMethod("getId");
            mGetItemOrTag = Class.forName("net.lopymine.ip.config.particle.ParticleHolder").getMethod("getItemOrTag");
            mCachedItemGetItem = Class.forName("net.lopymine.ip.config.misc.CachedItem").getMethod("getItem");
            Class<?> atlasTexture = Class.forName("net.lopymine.ip.element.texture.AtlasTexture");
            mTextureGetAtlas = atlasTexture.getMethod("getAtlas");
            // getDeclaredField plus setAccessible is used here because the field is read directly
            // rather than through a public getter. A failure disables the whole compat.
            fAtlasSprite = atlasTexture.getDeclaredField("atlasSprite");
            fAtlasSprite.setAccessible(true);
            // Family packs are OPTIONAL: any reflection miss here costs only the
            // family sprites, the base-pack lookup above already worked.
            try {
                // Only this handle is reset on failure. familySprites checks just this one, so the
                // other family handles are never used when it is null.
                mFamilyConfigsForItem = Class.forName("net.lopymine.ip.family.FamilyParticlesManager")
                        .getMethod("getFamilyConfigsForItem", class_1792.class);
                mFamilyGetParticles = Class.forName("net.lopymine.ip.family.FamilyParticleConfig")
                        .getMethod("getParticles");
                mFamilyDataGetTextures = Class.forName("net.lopymine.ip.family.FamilyParticleData")
                        .getMethod("getTextures");
                Class<?> famAtlas = Class.forName("net.lopymine.ip.family.atlas.manager.FamilyParticlesAtlasManager");
                mFamilyAtlasGet = famAtlas.getMethod("get", String.class);
                mFamilyAtlasGetSprite = famAtlas.getMethod("getSprite", class_2960.class);
            } catch (Throwable ignored) {
                mFamilyConfigsForItem = null; // family sprites unavailable
            }
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Inventory Particles detecte, ses sprites sont disponibles.");
        } catch (Throwable t) {
            present = false; // mod absent or its API changed shape: the effect silently stays off
        }
    }

    /**
     * The particle sprites of the given item (possibly several), or null when
     * it has none (or Inventory Particles is absent). Missing sprites are skipped, so a
     * broken one never blocks the others.
     */
    public static List<class_1058> spritesFor(class_1792 item) {
        init();
        if (!present || item == null) return null;
        Object cached = CACHE.get(item);
        // Hits never expire. They last until invalidate is called.
        if (cached != null && cached != NONE) return castList(cached);
        if (cached == NONE) {
            // Expired miss: try again.
            Long since = MISS_STAMP.get(item);
            // A miss younger than RETRY_MS is answered without calling the mod.
            if (since != null && System.currentTimeMillis() - since < RETRY_MS) return null;
            CACHE.remove(item);
        }

        // Only look up sprites when the mod reports spawners for the item.
        List<class_1058> sprites = new ArrayList<>();
        try {
            // Static methods, hence the null receiver.
            Object spawners = mGetSpawnersForItem.invoke(null, item);
            // A non-List or empty result counts as a miss.
            if (spawners instanceof List<?> l && !l.isEmpty()) {
                Object manager = mAtlasInstance.invoke(null);
                // Base packs first.
                for (Object tex : findTextures(item)) {
                    class_1058 tas = resolve(manager, tex);
                    if (tas != null) sprites.add(tas);
                }
                // Only when the base packs give nothing, use the family-pack sprites.
                if (sprites.isEmpty()) sprites.addAll(familySprites(item));
            }
        } catch (Throwable ignored) {
            // Partial results from a failing pass are dropped. The item is then recorded as a miss
            // and retried after RETRY_MS.
            sprites.clear(); // API changed shape: degrade to "no particles", never crash
        }

        if (sprites.isEmpty()) {
            CACHE.put(item, NONE);
            MISS_STAMP.put(item, System.currentTimeMillis());
            return null;
        }
        CACHE.put(item, sprites);
        MISS_STAMP.remove(item);
        return sprites;
    }

    @SuppressWarnings("unchecked")
    private static List<class_1058> castList(Object o) { return (List<class_1058>) o; }

    /** The texture wrappers of every registered ParticleConfig linked to the item,
     *  across all loaded packs. */
    private static List<Object> findTextures(class_1792 item) throws Exception {
        List<Object> textures = new ArrayList<>();
        Object raw = fRegisteredConfigs.get(null);
        // The registered configs are read on every call, so configs added after init are seen.
        if (!(raw instanceof Map<?, ?> registered)) return textures;
        for (Object value : registered.values()) {
            if (!(value instanceof List<?> configs)) continue;
            for (Object config : configs) {
                if (!holdsItem(config, item)) continue;
                Object texList = mGetTextures.invoke(config);
                if (texList instanceof List<?> l) textures.addAll(l);
            }
        }
        return textures;
    }

    /** The sprite for a texture wrapper (its cached sprite, or looked up through the
     *  atlas manager), or null when unavailable/missing. */
    private static class_1058 resolve(Object manager, Object texture) {
        try {
            // The sprite already held by the texture wins. The missingno placeholder counts as
            // absent, and the manager lookup is tried next.
            Object cached = fAtlasSprite.get(texture);
            if (cached instanceof class_1058 tas && !isMissing(tas)) return tas;
        } catch (Throwable ignored) {
            // fall through to the manager lookup
        }
        try {
            Object id = mTextureGetId.invoke(texture);
            if (!(id instanceof class_2960 rl)) return null;
            class_2960 atlas = ATLAS;
            // If the texture names no atlas, or is not an AtlasTexture so the call throws, ATLAS
            // is used.
            try { Object a = mTextureGetAtlas.invoke(texture);
                if (a instanceof class_2960 ar) atlas = ar; } catch (Throwable ignored) {}
            Object s = mGetSprite.invoke(manager, rl, atlas);
            return (s instanceof class_1058 tas && !isMissing(tas)) ? tas : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether the sprite is the "missingno" placeholder. */
    private static boolean isMissing(class_1058 sprite) {
        // Only the path is compared; the namespace is ignored.
        class_2960 name = sprite.method_45851().method_45816();
        return name != null && "missingno".equals(name.method_12832());
    }

    /**
     * Inventory Particles' family packs: their particle textures are templates,
     * prefixed with the item's path and resolved through the mod's per-namespace
     * atlas. Any API mismatch gives an empty list, never a crash.
     */
    private static List<class_1058> familySprites(class_1792 item) {
        List<class_1058> out = new ArrayList<>();
        if (mFamilyConfigsForItem == null) return out;
        try {
            class_2960 itemId = class_7923.field_41178.method_10221(item);
            if (itemId == null) return out;
            // Family atlases are per namespace, taken from the item's own id.
            Object atlas = mFamilyAtlasGet.invoke(null, itemId.method_12836()); // may be null
            if (atlas == null) return out;
            Object configs = mFamilyConfigsForItem.invoke(null, item);
            if (!(configs instanceof List<?> configList)) return out;

            // Item "ns:sword" gives the prefix "sword/", which is put before every template path.
            String prefix = itemId.method_12832() + "/";
            for (Object config : configList) {
                Object datas = mFamilyGetParticles.invoke(config);
                if (!(datas instanceof List<?> dataList)) continue;
                for (Object data : dataList) {
                    Object templates = mFamilyDataGetTextures.invoke(data);
                    if (!(templates instanceof List<?> tplList)) continue;
                    for (Object tpl : tplList) {
                        if (!(tpl instanceof class_2960 template)) continue;
                        Object s = mFamilyAtlasGetSprite.invoke(atlas, template.method_45138(prefix));
                        if (s instanceof class_1058 tas && !isMissing(tas)) out.add(tas);
                    }
                }
            }
        } catch (Throwable ignored) {
            // One failure discards every family sprite, including those already found.
            out.clear(); // API shape changed: no family particles, never crash
        }
        return out;
    }

    /** Does this ParticleConfig name the given item in its item/tag filter? */
    private static boolean holdsItem(Object config, class_1792 item) throws Exception {
        Object holders = mGetHolders.invoke(config);
        if (!(holders instanceof Iterable<?> it)) return false;
        for (Object holder : it) {
            Object either = mGetItemOrTag.invoke(holder);
            if (!(either instanceof Either<?, ?> e)) continue;
            // Tag entries are skipped, so an item reached only through a tag gets no base
            // textures.
            Optional<?> left = e.left(); // empty for a tag entry
            if (left.isEmpty()) continue;
            Object cached = left.get();
            // Compared by identity, matching the cache keys.
            if (mCachedItemGetItem.invoke(cached) == item) return true;
        }
        return false;
    }

    /** Drop the cache so sprites are re-resolved. */
    public static void invalidate() {
        // Both maps are cleared together, so the next spritesFor call re-queries every item,
        // pending misses included.
        CACHE.clear();
        MISS_STAMP.clear();
    }
}
