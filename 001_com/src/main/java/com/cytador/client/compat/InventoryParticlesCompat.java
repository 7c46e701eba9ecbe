/*
 * Finds particle sprites for an item from an optional particle library, reached only by
 * reflection. init resolves all class and member handles once; if any required one is missing,
 * present stays false and spritesFor returns null. spritesFor gathers textures from registered
 * configs whose holders name the item and resolves each to a sprite. If none resolve, it falls
 * back to namespace-keyed family atlases. Results are cached per item instance; misses are stored
 * as NONE with a timestamp and retried after RETRY_MS, and invalidate drops both maps.
 */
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

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class InventoryParticlesCompat {
    /**
     * Default atlas id that resolve uses when a texture's own getAtlas call fails or does not
     * return a ResourceLocation.
     */
    public static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("inventory_particles", "textures/atlas/iparticles");

    /**
     * Fully qualified class names that init loads with Class.forName; a wrong name makes init fail
     * and leaves present false.
     */
    private static final String CONFIGS_MANAGER = "net.lopymine.ip.resourcepack.manager.ParticlesConfigsManager";
    private static final String ATLAS_MANAGER = "net.lopymine.ip.atlas.InventoryParticlesAtlasManager";

    /**
     * initialized is set before any lookup, so a failed init is never retried; present becomes
     * true only after every required handle is found.
     */
    private static boolean initialized;
    private static boolean present;

    /**
     * Reflective handles filled by init; they stay null while present is false, so each use is
     * guarded by a present check.
     */
    private static Method mGetSpawnersForItem;
    private static Field fRegisteredConfigs;
    private static Method mAtlasInstance;
    private static Method mGetSprite;
    private static Method mGetTextures;
    private static Method mTextureGetId;
    private static Method mGetHolders;
    private static Method mGetItemOrTag;
    private static Method mCachedItemGetItem;
    private static Method mTextureGetAtlas;
    private static Field fAtlasSprite;

    /**
     * Optional family handles; mFamilyConfigsForItem is assigned first and reset to null if any
     * later family lookup fails, so a non-null value means all five are usable.
     */
    private static Method mFamilyConfigsForItem;
    private static Method mFamilyGetParticles;
    private static Method mFamilyDataGetTextures;
    private static Method mFamilyAtlasGet;
    private static Method mFamilyAtlasGetSprite;

    /**
     * Keyed by item identity, not equals; each value is either a sprite list built by spritesFor
     * or the NONE marker.
     */
    private static final Map<Item, Object> CACHE = new IdentityHashMap<>();
    // Cache marker for items that resolved to no sprites; retried after RETRY_MS.
    private static final Object NONE = new Object();

    /**
     * Wall-clock millis of the last miss per item; it is read only while that item's cache entry
     * is NONE.
     */
    private static final Map<Item, Long> MISS_STAMP = new IdentityHashMap<>();
    /**
     * 3000 ms, so a missing item is looked up again at most once every three seconds.
     */
    private static final long RETRY_MS = 3000L;

    private InventoryParticlesCompat() {
    }

    public static boolean isPresent() {
        // Calling this forces the one-time reflective setup, so the answer is final after the
        // first call.
        init();
        return present;
    }

    private static void init() {
        if (initialized) {
            return;
        }
        // Marked before the try block so a thrown lookup does not cause repeated Class.forName
        // attempts on later calls.
        initialized = true;
        try {
            Class<?> configs = Class.forName(CONFIGS_MANAGER);
            mGetSpawnersForItem = configs.getMethod("getSpawnersForItem", Item.class);
            fRegisteredConfigs = configs.getField("REGISTERED_CONFIGS");

            Class<?> atlas = Class.forName(ATLAS_MANAGER);
            mAtlasInstance = atlas.getMethod("getInstance");
            mGetSprite = atlas.getMethod("getSprite", ResourceLocation.class, ResourceLocation.class);

            Class<?> particleConfig = Class.forName("net.lopymine.ip.config.particle.ParticleConfig");
            mGetTextures = particleConfig.getMethod("getTextures");
            mGetHolders = particleConfig.getMethod("getHolders");

            Class<?> texture = Class.forName("net.lopymine.ip.element.texture.ITexture");
            mTextureGetId = texture.getMethod("getId");

            Class<?> holder = Class.forName("net.lopymine.ip.config.particle.ParticleHolder");
            mGetItemOrTag = holder.getMethod("getItemOrTag");

            Class<?> cached = Class.forName("net.lopymine.ip.config.misc.CachedItem");
            mCachedItemGetItem = cached.getMethod("getItem");

            Class<?> atlasTexture = Class.forName("net.lopymine.ip.element.texture.AtlasTexture");
            mTextureGetAtlas = atlasTexture.getMethod("getAtlas");
            // getDeclaredField sees only fields declared on this class itself, and setAccessible
            // is needed because the field may be private.
            fAtlasSprite = atlasTexture.getDeclaredField("atlasSprite");
            fAtlasSprite.setAccessible(true);

            // Nested try: a missing family API only disables the fallback and does not clear
            // present.
            try {
                mFamilyConfigsForItem = Class.forName("net.lopymine.ip.family.FamilyParticlesManager")
                        .getMethod("getFamilyConfigsForItem", Item.class);
                mFamilyGetParticles = Class.forName("net.lopymine.ip.family.FamilyParticleConfig")
                        .getMethod("getParticles");
                mFamilyDataGetTextures = Class.forName("net.lopymine.ip.family.FamilyParticleData")
                        .getMethod("getTextures");
                Class<?> famAtlas = Class.forName("net.lopymine.ip.family.atlas.manager.FamilyParticlesAtlasManager");
                mFamilyAtlasGet = famAtlas.getMethod("get", String.class);
                mFamilyAtlasGetSprite = famAtlas.getMethod("getSprite", ResourceLocation.class);
            } catch (Throwable ignored) {
                mFamilyConfigsForItem = null;
            }

            // Reached only when all required lookups above succeeded.
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Inventory Particles detecte, ses sprites sont disponibles.");
        } catch (Throwable t) {
            present = false;
        }
    }

    public static List<TextureAtlasSprite> spritesFor(Item item) {
        init();
        // Null means "no sprites": returned when the library is absent, the item is null, or the
        // lookup misses.
        if (!present || item == null) {
            return null;
        }
        Object cached = CACHE.get(item);
        // Returns the same cached list instance each time, so callers share it and should not
        // modify it.
        if (cached != null && cached != NONE) {
            return castList(cached);
        }
        if (cached == NONE) {
            Long since = MISS_STAMP.get(item);
            // Example: a miss recorded at 1000 ms and a call at 2500 ms gives 1500 < 3000, so the
            // call returns null; a call at 4000 ms gives 3000 >= 3000, so the entry is dropped and
            // rebuilt. A missing stamp also forces a rebuild.
            if (since == null || System.currentTimeMillis() - since >= RETRY_MS) {
                CACHE.remove(item);
            } else {
                return null;
            }
        }

        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try {
            Object spawners = mGetSpawnersForItem.invoke(null, item);
            // Sprites are searched only when the spawner list is non-empty; otherwise sprites
            // stays empty and the item is recorded as a miss.
            if (spawners instanceof List<?> list && !list.isEmpty()) {
                Object manager = mAtlasInstance.invoke(null);
                for (Object tex : findTextures(item)) {
                    TextureAtlasSprite tas = resolve(manager, tex);
                    if (tas != null) {
                        sprites.add(tas);
                    }
                }
                // Family sprites are tried only when no regular texture resolved, so the two
                // sources are never mixed.
                if (sprites.isEmpty()) {
                    sprites.addAll(familySprites(item));
                }
            }
        } catch (Throwable t) {
            // Any reflective failure discards partial results, and the item is treated as a miss
            // below.
            sprites.clear();
        }

        // An empty result is cached as NONE with a fresh timestamp, which starts the RETRY_MS
        // wait.
        if (sprites.isEmpty()) {
            CACHE.put(item, NONE);
            MISS_STAMP.put(item, System.currentTimeMillis());
            return null;
        }
        // A hit clears any older miss stamp, so a later invalidate-free miss starts from a clean
        // state.
        CACHE.put(item, sprites);
        MISS_STAMP.remove(item);
        return sprites;
    }

    @SuppressWarnings("unchecked")
    private static List<TextureAtlasSprite> castList(Object o) {
        // The unchecked cast holds because spritesFor is the only writer of CACHE and stores only
        // the NONE marker or TextureAtlasSprite lists, and NONE is excluded before this call.
        return (List<TextureAtlasSprite>) (List<?>) o;
    }

    /**
     * Walks every list value of the static REGISTERED_CONFIGS map and collects textures from
     * configs holding the item. Textures are not deduplicated, so a config reachable under two
     * keys adds its textures twice. A non-Map value yields an empty list.
     */
    private static List<Object> findTextures(Item item) throws Exception {
        List<Object> textures = new ArrayList<>();
        Object raw = fRegisteredConfigs.get(null);
        if (!(raw instanceof Map<?, ?> map)) {
            return textures;
        }
        for (Object value : map.values()) {
            if (!(value instanceof List<?> configs)) {
                continue;
            }
            for (Object config : configs) {
                if (!holdsItem(config, item)) {
                    continue;
                }
                Object texList = mGetTextures.invoke(config);
                if (texList instanceof List<?> l) {
                    textures.addAll(l);
                }
            }
        }
        return textures;
    }

    /**
     * First tries the sprite already stored on the texture, then asks the atlas manager by texture
     * id and atlas id. Returns null when both fail or yield the missing sprite. Reading
     * fAtlasSprite throws for textures of another class; that exception is swallowed, and
     * resolution moves on to the id path.
     */
    private static TextureAtlasSprite resolve(Object manager, Object texture) {
        try {
            Object cached = fAtlasSprite.get(texture);
            if (cached instanceof TextureAtlasSprite tas && !isMissing(tas)) {
                return tas;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object id = mTextureGetId.invoke(texture);
            if (!(id instanceof ResourceLocation rl)) {
                return null;
            }
            ResourceLocation atlas = ATLAS;
            try {
                // A failure or a non-ResourceLocation result keeps the default ATLAS.
                Object a = mTextureGetAtlas.invoke(texture);
                if (a instanceof ResourceLocation ar) {
                    atlas = ar;
                }
            } catch (Throwable ignored) {
            }
            Object s = mGetSprite.invoke(manager, rl, atlas);
            if (!(s instanceof TextureAtlasSprite tas) || isMissing(tas)) {
                return null;
            }
            return tas;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isMissing(TextureAtlasSprite sprite) {
        // The check goes by the sprite name's path only, so any namespace whose sprite path is
        // "missingno" counts as missing.
        ResourceLocation name = sprite.contents().name();
        return name != null && "missingno".equals(name.getPath());
    }

    /**
     * Looks up the family atlas by the item's namespace, then turns every template id from the
     * item's family configs into a sprite id by prefixing the item path. For example, item
     * "foo:bar" with template "x:spark" requests "x:bar/spark", since withPrefix changes only the
     * path. Non-list values and non-ResourceLocation templates are skipped.
     */
    private static List<TextureAtlasSprite> familySprites(Item item) {
        List<TextureAtlasSprite> out = new ArrayList<>();
        if (mFamilyConfigsForItem == null) {
            return out;
        }
        try {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            if (itemId == null) {
                return out;
            }
            Object atlas = mFamilyAtlasGet.invoke(null, itemId.getNamespace());
            if (atlas == null) {
                return out;
            }
            Object configs = mFamilyConfigsForItem.invoke(null, item);
            if (!(configs instanceof List<?> configList)) {
                return out;
            }
            String prefix = itemId.getPath() + "/";
            for (Object config : configList) {
                Object datas = mFamilyGetParticles.invoke(config);
                if (!(datas instanceof List<?> dataList)) {
                    continue;
                }
                for (Object data : dataList) {
                    Object templates = mFamilyDataGetTextures.invoke(data);
                    if (!(templates instanceof List<?> tplList)) {
                        continue;
                    }
                    for (Object tpl : tplList) {
                        if (!(tpl instanceof ResourceLocation template)) {
                            continue;
                        }
                        Object s = mFamilyAtlasGetSprite.invoke(atlas, template.withPrefix(prefix));
                        if (s instanceof TextureAtlasSprite tas && !isMissing(tas)) {
                            out.add(tas);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // One failure empties the whole result rather than returning a partial set.
            out.clear();
        }
        return out;
    }


    @SuppressWarnings("unchecked")
    private static boolean holdsItem(Object config, Item item) throws Exception {
        Object holders = mGetHolders.invoke(config);
        if (!(holders instanceof Iterable<?> it)) {
            return false;
        }
        for (Object holder : it) {
            Object either = mGetItemOrTag.invoke(holder);
            if (!(either instanceof Either<?, ?>)) {
                continue;
            }
            @SuppressWarnings("rawtypes")
            Optional<?> left = ((Either) either).left();
            if (left.isEmpty()) {
                continue;
            }
            Object cached = left.get();
            if (mCachedItemGetItem.invoke(cached) == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears cached hits and misses so the next spritesFor call rebuilds from the library; the
     * init state and present flag are kept.
     */
    public static void invalidate() {
        CACHE.clear();
        MISS_STAMP.clear();
    }
}
