/*
 * Looks up particle sprites and tint colours that the inventory-particles mod registers for an
 * item, reaching its classes only through reflection. init resolves every handle once: a required
 * group sets present, while an optional spawner group and an optional family group are nulled on
 * failure without clearing present. spritesFor gathers class_1058 lists from registered configs,
 * with family atlases as a fallback, and caches them in CACHE. borrowedFor builds Borrowed entries
 * from live spawners (falling back to spritesFor), caches them in BORROWED_CACHE and picks one at
 * random on each call. Both caches share MISS_STAMP for timed retries, and invalidate empties all
 * three maps.
 */
package com.cytador.client.compat;

import com.cytador.CytaDor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1058;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_5819;

public final class InventoryParticlesCompat {

    /**
     * Default atlas id that resolve passes to getSprite when a texture reports no atlas of its
     * own.
     */
    public static final class_2960 ATLAS = class_2960.method_60655("inventory_particles", "textures/atlas/iparticles");

    private static final String CONFIGS_MANAGER = "net.lopymine.ip.resourcepack.manager.ParticlesConfigsManager";
    private static final String ATLAS_MANAGER   = "net.lopymine.ip.atlas.InventoryParticlesAtlasManager";

    /**
     * Set before the lookups run, so init runs its reflection once even when the mod is absent,
     * and present keeps its first outcome.
     */
    private static boolean initialized;
    private static boolean present;

    private static java.lang.reflect.Method  mGetSpawnersForItem;
    private static java.lang.reflect.Field   fRegisteredConfigs;
    private static java.lang.reflect.Method  mAtlasInstance;
    private static java.lang.reflect.Method  mGetSprite;
    private static java.lang.reflect.Method  mGetTextures;
    private static java.lang.reflect.Method  mTextureGetId;
    private static java.lang.reflect.Method  mGetHolders;
    private static java.lang.reflect.Method  mGetItemOrTag;
    private static java.lang.reflect.Method  mCachedItemGetItem;
    private static java.lang.reflect.Method  mTextureGetAtlas;
    private static java.lang.reflect.Field   fAtlasSprite;

    private static java.lang.reflect.Method  mFamilyConfigsForItem;
    private static java.lang.reflect.Method  mFamilyGetParticles;
    private static java.lang.reflect.Method  mFamilyDataGetTextures;
    private static java.lang.reflect.Method  mFamilyAtlasGet;
    private static java.lang.reflect.Method  mFamilyAtlasGetSprite;

    private static java.lang.reflect.Method  mSpawnerGetFunction;
    private static java.lang.reflect.Method  mSpawnerGetColorType;
    private static java.lang.reflect.Method  mAtlasTextureGetSprite;
    private static Class<?>                  cParticleConfig;
    private static java.lang.reflect.Method  mColorCopy;
    private static java.lang.reflect.Method  mColorCompile;
    private static java.lang.reflect.Method  mColorTick;

    /**
     * Keyed by item identity; each value is either a non-empty List of class_1058 or the NONE
     * sentinel, never an empty list.
     */
    private static final Map<class_1792, Object> CACHE = new IdentityHashMap<>();
    // Sentinel stored in the caches when an item has no sprites.
    private static final Object NONE = new Object();
    /**
     * Wall-clock millisecond time of an item's last miss, shared by CACHE and BORROWED_CACHE, so a
     * miss in either lookup stamps the item for both.
     */
    private static final Map<class_1792, Long> MISS_STAMP = new IdentityHashMap<>();
    /**
     * Misses are retried once this many milliseconds have passed; a miss stamped at 1000 blocks
     * calls at 3500 (2500 elapsed) but lets one at 4200 (3200 elapsed) search again.
     */
    private static final long RETRY_MS = 3_000L;

    private InventoryParticlesCompat() {
    }

    public static boolean isPresent() {
        init();
        return present;
    }

    private static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            Class<?> configs = Class.forName(CONFIGS_MANAGER);
            mGetSpawnersForItem = configs.getMethod("getSpawnersForItem", class_1792.class);
            fRegisteredConfigs = configs.getField("REGISTERED_CONFIGS");

            Class<?> atlas = Class.forName(ATLAS_MANAGER);
            mAtlasInstance = atlas.getMethod("getInstance");
            mGetSprite = atlas.getMethod("getSprite", class_2960.class, class_2960.class);

            Class<?> particleConfig = Class.forName("net.lopymine.ip.config.particle.ParticleConfig");
            mGetTextures = particleConfig.getMethod("getTextures");
            mGetHolders = particleConfig.getMethod("getHolders");
            mTextureGetId = Class.forName("net.lopymine.ip.element.texture.ITexture").getMethod("getId");
            mGetItemOrTag = Class.forName("net.lopymine.ip.config.particle.ParticleHolder").getMethod("getItemOrTag");
            mCachedItemGetItem = Class.forName("net.lopymine.ip.config.misc.CachedItem").getMethod("getItem");
            Class<?> atlasTexture = Class.forName("net.lopymine.ip.element.texture.AtlasTexture");
            mTextureGetAtlas = atlasTexture.getMethod("getAtlas");
            fAtlasSprite = atlasTexture.getDeclaredField("atlasSprite");
            // atlasSprite is a declared field read by resolve, so it needs setAccessible before
            // Field.get can read it.
            fAtlasSprite.setAccessible(true);

            try {
                cParticleConfig = particleConfig;
                Class<?> spawner = Class.forName("net.lopymine.ip.element.mod.spawner.ParticleSpawner");
                mSpawnerGetFunction = spawner.getMethod("getFunction");
                mSpawnerGetColorType = spawner.getMethod("getColorType");
                mAtlasTextureGetSprite = atlasTexture.getMethod("getAtlasSprite");
                Class<?> colorProvider = Class.forName("net.lopymine.ip.element.color.IColorProvider");
                mColorCopy = colorProvider.getMethod("copy");
                mColorCompile = colorProvider.getMethod("compile", class_1799.class, class_5819.class);
                mColorTick = colorProvider.getMethod("tick", class_5819.class);
            } catch (Throwable ignored) {
                // A null mSpawnerGetFunction is the marker viaSpawners checks, so a partial
                // failure in this group turns off the spawner path and leaves the other handles
                // unused.
                mSpawnerGetFunction = null;
            }

            try {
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
                // Likewise, a null mFamilyConfigsForItem makes familySprites return an empty list.
                mFamilyConfigsForItem = null;
            }
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Inventory Particles detecte, ses sprites sont disponibles.");
        } catch (Throwable t) {
            present = false;
        }
    }

    @SuppressWarnings("unchecked")
    public static List<class_1058> spritesFor(class_1792 item) {
        init();
        if (!present || item == null) {
            return null;
        }
        Object cached = CACHE.get(item);
        // A stored list is returned as is, so callers share the cached list object.
        if (cached != null && cached != NONE) {
            return castList(cached);
        }
        if (cached == NONE) {
            Long since = MISS_STAMP.get(item);
            // A NONE entry without a stamp (the stamp cleared by a later hit through the other
            // cache) is retried at once.
            if (since != null && System.currentTimeMillis() - since < RETRY_MS) {
                return null;
            }
            CACHE.remove(item);
        }

        List<class_1058> sprites = new ArrayList<>();
        try {
            // Items with no spawners are treated as misses without scanning the configs, even if a
            // config lists the item.
            Object spawners = mGetSpawnersForItem.invoke(null, item);
            if (spawners instanceof List<?> list && !list.isEmpty()) {
                Object manager = mAtlasInstance.invoke(null);
                for (Object tex : findTextures(item)) {
                    class_1058 tas = resolve(manager, tex);
                    if (tas != null) {
                        sprites.add(tas);
                    }
                }
                // Family atlases are consulted only when no registered texture resolved to a
                // usable sprite.
                if (sprites.isEmpty()) {
                    sprites.addAll(familySprites(item));
                }
            }
        } catch (Throwable t) {
            // Partial results are dropped on any reflection failure, so an error is cached as a
            // miss and retried after RETRY_MS.
            sprites.clear();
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

    /**
     * Same value scheme as CACHE, but holding non-empty lists of Borrowed.
     */
    private static final Map<class_1792, Object> BORROWED_CACHE = new java.util.IdentityHashMap<>();

    public static Borrowed borrowedFor(class_1799 stack) {
        init();
        if (!present || stack == null || stack.method_7960()) {
            return null;
        }
        class_1792 item = stack.method_7909();

        Object cached = BORROWED_CACHE.get(item);
        if (cached instanceof List<?> l && !l.isEmpty()) {
            // The candidate list is cached, not the choice, so every call draws again and an item
            // with several spawners can return a different entry each time.
            return tirage(castBorrowed(l));
        }
        if (cached == NONE) {
            Long since = MISS_STAMP.get(item);
            if (since != null && System.currentTimeMillis() - since < RETRY_MS) {
                return null;
            }
            BORROWED_CACHE.remove(item);
        }

        // viaSpawners returns null rather than an empty list when it finds nothing; only then is
        // the older sprite path tried, wrapped as one entry with argb -1.
        List<Borrowed> found = viaSpawners(item, stack);
        if (found == null) {
            List<class_1058> legacy = spritesFor(item);
            if (legacy != null && !legacy.isEmpty()) {
                found = List.of(new Borrowed(legacy, -1));
            }
        }
        if (found == null || found.isEmpty()) {
            BORROWED_CACHE.put(item, NONE);
            MISS_STAMP.put(item, System.currentTimeMillis());
            return null;
        }
        BORROWED_CACHE.put(item, found);
        MISS_STAMP.remove(item);
        return tirage(found);
    }

    /**
     * Picks uniformly with ThreadLocalRandom; a single entry skips the random call. Callers pass
     * only non-empty lists, since a zero size would make nextInt throw.
     */
    private static Borrowed tirage(List<Borrowed> types) {
        if (types.size() == 1) {
            return types.get(0);
        }
        return types.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(types.size()));
    }

    @SuppressWarnings("unchecked")
    private static List<Borrowed> castBorrowed(List<?> l) {
        return (List<Borrowed>) l;
    }

    /**
     * Builds one Borrowed per spawner whose captured config yields at least one non-missing
     * class_1058, with the tint computed for this stack.
     */
    private static List<Borrowed> viaSpawners(class_1792 item, class_1799 stack) {
        if (mSpawnerGetFunction == null) {
            return null;
        }
        List<Borrowed> trouves = new ArrayList<>();
        try {
            Object spawners = mGetSpawnersForItem.invoke(null, item);
            if (!(spawners instanceof List<?> list) || list.isEmpty()) {
                return null;
            }
            for (Object spawner : list) {
                // Each spawner has its own try, so one failing spawner is skipped without losing
                // the entries already gathered.
                try {
                    Object config = capturedConfig(spawner);
                    if (config == null) {
                        continue;
                    }
                    Object texList = mGetTextures.invoke(config);
                    if (!(texList instanceof List<?> textures) || textures.isEmpty()) {
                        continue;
                    }
                    List<class_1058> sprites = new ArrayList<>();
                    for (Object tex : textures) {
                        // Uses the texture's getAtlasSprite instead of resolve, so textures that
                        // are not AtlasTexture instances throw here and drop that whole spawner.
                        Object sprite = mAtlasTextureGetSprite.invoke(tex);
                        if (sprite instanceof class_1058 tas && !isMissing(tas)) {
                            sprites.add(tas);
                        }
                    }
                    if (sprites.isEmpty()) {
                        continue;
                    }
                    trouves.add(new Borrowed(sprites, tintOf(spawner, stack)));
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return trouves.isEmpty() ? null : trouves;
    }

    // The spawner's function keeps its particle config in a field; find the first non-null one.
    private static Object capturedConfig(Object spawner) throws Exception {
        Object fn = mSpawnerGetFunction.invoke(spawner);
        if (fn == null) {
            return null;
        }
        // Only fields declared on the function's runtime class are scanned, not inherited ones,
        // and any field whose type is the config class or a subtype qualifies.
        for (java.lang.reflect.Field f : fn.getClass().getDeclaredFields()) {
            if (cParticleConfig.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                Object v = f.get(fn);
                if (v != null) {
                    return v;
                }
            }
        }
        return null; 
    }

    /**
     * Returns -1 whenever no colour can be produced; as an int that is 0xFFFFFFFF, the same value
     * the legacy path stores.
     */
    private static int tintOf(Object spawner, class_1799 stack) {
        try {
            Object provider = mSpawnerGetColorType.invoke(spawner);
            if (provider == null) {
                return -1;
            }
            // compile and tick run on the object returned by copy, not on the provider held by the
            // spawner.
            Object mine = mColorCopy.invoke(provider);        
            if (mine == null) {
                return -1;
            }
            // A new random source is made for every call, so repeated calls for the same spawner
            // can give different colours.
            class_5819 rng = class_5819.method_43047();          
            mColorCompile.invoke(mine, stack, rng);             
            // tick's result is read as ARGB; for example 0x00FF8800 becomes 0xFFFF8800 below,
            // while 0x80FF8800 keeps its alpha.
            Object c = mColorTick.invoke(mine, rng);
            if (!(c instanceof Integer argb)) {
                return -1;                                     
            }
            // A color without alpha is treated as fully opaque.
            return (argb & 0xFF_000000) == 0 ? 0xFF_000000 | argb : argb; 
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * frames holds one or more class_1058 instances; argb is the tint from tintOf, or -1 when none
     * was computed.
     */
    public record Borrowed(List<class_1058> frames, int argb) {
    }

    @SuppressWarnings("unchecked")
    private static List<class_1058> castList(Object o) {
        return (List<class_1058>) o;
    }

    /**
     * Reads the static REGISTERED_CONFIGS map and collects the textures of every config, in any
     * map entry, whose holders name this item; a non-Map value yields an empty list.
     */
    private static List<Object> findTextures(class_1792 item) throws Exception {
        List<Object> textures = new ArrayList<>();
        Object raw = fRegisteredConfigs.get(null);
        if (!(raw instanceof Map<?, ?> map)) {
            return textures;
        }
        // Values that are not lists are ignored, and the same texture can appear twice if two
        // configs list the item.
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

    private static class_1058 resolve(Object manager, Object texture) {
        try {
            // The texture's own cached sprite wins when it is set and not missing; any failure
            // reading it falls through to the manager lookup.
            Object cached = fAtlasSprite.get(texture);
            if (cached instanceof class_1058 tas && !isMissing(tas)) {
                return tas;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object id = mTextureGetId.invoke(texture);
            if (!(id instanceof class_2960 rl)) {
                return null; 
            }
            // The texture's atlas overrides ATLAS only when getAtlas returns an id; a throw or
            // another type keeps the default.
            class_2960 atlas = ATLAS;
            try {
                Object a = mTextureGetAtlas.invoke(texture);
                if (a instanceof class_2960 ar) {
                    atlas = ar;
                }
            } catch (Throwable ignored) {
            }
            Object s = mGetSprite.invoke(manager, rl, atlas);
            if (!(s instanceof class_1058 tas) || isMissing(tas)) {
                return null;
            }
            return tas;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A sprite counts as missing only when its path equals "missingno"; a null name counts as
     * present.
     */
    private static boolean isMissing(class_1058 sprite) {
        class_2960 name = sprite.method_45851().method_45816();
        return name != null && "missingno".equals(name.method_12832());
    }

    private static List<class_1058> familySprites(class_1792 item) {
        List<class_1058> out = new ArrayList<>();
        if (mFamilyConfigsForItem == null) {
            return out;
        }
        try {
            // The item's registry id gives both the atlas key (its namespace) and the texture
            // prefix (its path).
            class_2960 itemId = net.minecraft.class_7923.field_41178.method_10221(item);
            if (itemId == null) {
                return out;
            }
            Object atlas = mFamilyAtlasGet.invoke(null, itemId.method_12836());
            Object configs = atlas == null ? null : mFamilyConfigsForItem.invoke(null, item);
            if (atlas == null || !(configs instanceof List<?> configList)) {
                return out;
            }
            // For an item path "diamond_sword" the prefix is "diamond_sword/", which method_45138
            // combines with each template id before the sprite lookup.
            String prefix = itemId.method_12832() + "/";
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
                        if (!(tpl instanceof class_2960 template)) {
                            continue;
                        }
                        Object s = mFamilyAtlasGetSprite.invoke(atlas, template.method_45138(prefix));
                        if (s instanceof class_1058 tas && !isMissing(tas)) {
                            out.add(tas);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // One failure discards every family sprite found so far, so the caller sees no family
            // result at all.
            out.clear();
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static boolean holdsItem(Object config, class_1792 item) throws Exception {
        Object holders = mGetHolders.invoke(config);
        if (!(holders instanceof Iterable<?> it)) {
            return false;
        }
        for (Object holder : it) {
            Object either = mGetItemOrTag.invoke(holder);
            if (!(either instanceof com.mojang.datafixers.util.Either<?, ?> e)) {
                continue;
            }
            java.util.Optional<?> left = e.left();
            if (left.isEmpty()) {
                continue; 
            }
            Object cached = left.get();
            // Compared by reference, matching the identity keys of the caches.
            if (mCachedItemGetItem.invoke(cached) == item) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing MISS_STAMP as well means earlier misses are searched again on the next call instead
     * of waiting out RETRY_MS.
     */
    public static void invalidate() {
        BORROWED_CACHE.clear();
        CACHE.clear();
        MISS_STAMP.clear();
    }
}
