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
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Pont OPTIONNEL vers Inventory Particles.
 *
 * On n'embarque rien : on résout les classes du mod au runtime par réflexion, et
 * on emprunte les sprites de particules directement dans ses atlas.
 *
 * Par défaut on utilise l'atlas {@link #ATLAS} ; si la texture indique son propre
 * atlas (getAtlas()), c'est celui-ci qui est interrogé via getSprite(id, atlasId).
 */
public final class InventoryParticlesCompat {

    public static final Identifier ATLAS = Identifier.fromNamespaceAndPath(
            "inventory_particles", "textures/atlas/iparticles");

    private static final String CONFIGS_MANAGER =
            "net.lopymine.ip.resourcepack.manager.ParticlesConfigsManager";
    private static final String ATLAS_MANAGER =
            "net.lopymine.ip.atlas.InventoryParticlesAtlasManager";

    private static boolean initialized;
    private static boolean present;

    private static java.lang.reflect.Method mGetSpawnersForItem;
    private static Field fRegisteredConfigs;
    private static java.lang.reflect.Method mAtlasInstance;
    private static java.lang.reflect.Method mGetSprite;
    private static java.lang.reflect.Method mGetTextures;   // ParticleConfig.getTextures()
    private static java.lang.reflect.Method mTextureGetId;  // ITexture.getId()
    private static java.lang.reflect.Method mGetHolders;    // ParticleConfig.getHolders()
    private static java.lang.reflect.Method mGetItemOrTag;  // ParticleHolder.getItemOrTag()
    private static java.lang.reflect.Method mCachedItemGetItem; // CachedItem.getItem()

    /** AtlasTexture : atlas propre de la texture et sprite déjà résolu (champ privé). */
    private static java.lang.reflect.Method mTextureGetAtlas;   // AtlasTexture.getAtlas()
    private static Field fAtlasSprite;                          // AtlasTexture.atlasSprite (privé)

    /** Pack de famille : configs de famille par item, la liste des particules
     *  (templates), l'atlas de famille du namespace et son sélecteur
     *  getSprite(template préfixé par le chemin de l'item + "/"). */
    private static java.lang.reflect.Method mFamilyConfigsForItem;
    private static java.lang.reflect.Method mFamilyGetParticles;
    private static java.lang.reflect.Method mFamilyDataGetTextures;
    private static java.lang.reflect.Method mFamilyAtlasGet;
    private static java.lang.reflect.Method mFamilyAtlasGetSprite;

    // Emprunt AVEC TINT (ParticleSpawner.getFunction() -> config capturée + getColorType()).
    private static java.lang.reflect.Method mSpawnerGetFunction;   // getFunction()
    private static java.lang.reflect.Method mSpawnerGetColorType;  // getColorType()
    private static java.lang.reflect.Method mAtlasTextureGetSprite; // AtlasTexture.getAtlasSprite()
    private static Class<?> cParticleConfig;
    private static java.lang.reflect.Method mColorCopy;
    private static java.lang.reflect.Method mColorCompile;
    private static java.lang.reflect.Method mColorTick;

    // Cache : Item -> sprites (List) OU NONE (aucun sprite trouvé lors du dernier essai).
    private static final Map<Item, Object> CACHE = new IdentityHashMap<>();
    /** Sentinelle : « aucun sprite trouvé pour cet item ». */
    private static final Object NONE = new Object();

    // Un résultat négatif n'est pas figé à vie : on mémorise l'horodatage de l'échec
    // et on ne le respecte que pendant RETRY_MS ; au-delà on retente.
    private static final Map<Item, Long> MISS_STAMP = new IdentityHashMap<>();
    /**
     * A miss answers null for 3 000 ms after its stamp; the first call at or past that age runs
     * the lookup again.
     */
    private static final long RETRY_MS = 3_000L;

    private InventoryParticlesCompat() {
    }

    public static boolean isPresent() {
        init();
        return present;
    }

    /**
     * Runs once per session: the flag is set before the lookups, so a failure is never retried and
     * present stays false.
     */
    private static void init() {
        if (initialized) return;
        initialized = true;
        try {
            Class<?> configs = Class.forName(CONFIGS_MANAGER);
            mGetSpawnersForItem = configs.getMethod("getSpawnersForItem", Item.class);
            fRegisteredConfigs = configs.getField("REGISTERED_CONFIGS");

            Class<?> atlas = Class.forName(ATLAS_MANAGER);
            mAtlasInstance = atlas.getMethod("getInstance");
            mGetSprite = atlas.getMethod("getSprite", Identifier.class, Identifier.class);

            Class<?> particleConfig = Class.forName(
                    "net.lopymine.ip.config.particle.ParticleConfig");
            mGetTextures = particleConfig.getMethod("getTextures");
            mGetHolders = particleConfig.getMethod("getHolders");
            mTextureGetId = Class.forName("net.lopymine.ip.element.texture.ITexture")
                    .getMethod("getId");

            // ParticleHolder -> item ciblé : getItemOrTag() -> Either<CachedItem,...>.left().getItem()
            mGetItemOrTag = Class.forName("net.lopymine.ip.config.particle.ParticleHolder")
                    .getMethod("getItemOrTag");
            mCachedItemGetItem = Class.forName("net.lopymine.ip.config.misc.CachedItem")
                    .getMethod("getItem");

            // AtlasTexture : getAtlas() + champ privé atlasSprite (pour préférer
            // un sprite DÉJÀ résolu par la texture).
            Class<?> atlasTexture = Class.forName("net.lopymine.ip.element.texture.AtlasTexture");
            mTextureGetAtlas = atlasTexture.getMethod("getAtlas");
            fAtlasSprite = atlasTexture.getDeclaredField("atlasSprite");
            fAtlasSprite.setAccessible(true);

            // Emprunt AVEC TINT : getFunction() -> config + getColorType().
            try {
                cParticleConfig = particleConfig; // déjà résolue ci-dessus
                Class<?> spawner = Class.forName("net.lopymine.ip.element.mod.spawner.ParticleSpawner");
                mSpawnerGetFunction = spawner.getMethod("getFunction");
                mSpawnerGetColorType = spawner.getMethod("getColorType");
                mAtlasTextureGetSprite = atlasTexture.getMethod("getAtlasSprite");
                Class<?> colorProvider = Class.forName("net.lopymine.ip.element.color.IColorProvider");
                mColorCopy = colorProvider.getMethod("copy");
                mColorCompile = colorProvider.getMethod("compile", ItemStack.class, RandomSource.class);
                mColorTick = colorProvider.getMethod("tick", RandomSource.class);
            } catch (Throwable notc) {
                // Only this method is checked before the tinted path runs, so clearing it here is
                // what turns that path off, even if the lookups before the failure succeeded.
                mSpawnerGetFunction = null; // tint indispo -> chemin spritesFor seul
            }

            // Pack de famille : configs de famille par item, particules du pack
            // (templates) et atlas de famille du namespace.
            try {
                mFamilyConfigsForItem = Class.forName(
                                "net.lopymine.ip.family.FamilyParticlesManager")
                        .getMethod("getFamilyConfigsForItem", Item.class);
                mFamilyGetParticles = Class.forName(
                                "net.lopymine.ip.family.FamilyParticleConfig")
                        .getMethod("getParticles");
                mFamilyDataGetTextures = Class.forName(
                                "net.lopymine.ip.family.FamilyParticleData")
                        .getMethod("getTextures");
                Class<?> famAtlas = Class.forName(
                        "net.lopymine.ip.family.atlas.manager.FamilyParticlesAtlasManager");
                mFamilyAtlasGet = famAtlas.getMethod("get", String.class);
                mFamilyAtlasGetSprite = famAtlas.getMethod("getSprite", Identifier.class);
            } catch (Throwable ignored) {
                // This is the only family member checked before use, so nulling it here turns the
                // family fallback off as a whole.
                mFamilyConfigsForItem = null; // pack de famille indispo -> chemin classique seul
            }

            // Reached only when every required lookup above succeeded. A failure in the tint or
            // family blocks does not unset it.
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Inventory Particles detecte, ses sprites sont disponibles.");
        } catch (Throwable t) {
            present = false; // Inventory Particles absent : on ne touche pas au rendu par défaut
        }
    }

    /**
     * Sprites de particules de l'item, ou null si indisponible. Le résultat est caché
     * par item ; un résultat négatif n'est conservé que RETRY_MS, après quoi on retente.
     */
    public static List<TextureAtlasSprite> spritesFor(Item item) {
        init();
        if (!present || item == null) return null;
        // Items are compared by identity, so one entry serves every stack of the same item.
        Object cached = CACHE.get(item);
        if (cached != null) {
            if (cached != NONE) return castList(cached); // hit positif
            // Négatif : expiré (RETRY_MS) → on retire puis on retente plus bas.
            Long since = MISS_STAMP.get(item);
            // A negative entry with no stamp counts as expired. The stamp map is shared with
            // borrowedFor, so a stamp written by either method restarts the window for both.
            if (since == null || System.currentTimeMillis() - since >= RETRY_MS) {
                CACHE.remove(item);
            } else {
                return null; // négatif encore frais, on patiente
            }
        }
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try {
            Object spawners = mGetSpawnersForItem.invoke(null, item);
            // With no spawner the item is a miss at once, and the family pack is never tried. The
            // family fallback only runs for items that have at least one spawner.
            if (!(spawners instanceof List<?> l) || l.isEmpty()) {
                // Inventory Particles n'a aucun spawner pour cet item.
                CACHE.put(item, NONE);
                MISS_STAMP.put(item, System.currentTimeMillis());
                return null;
            }
            Object manager = mAtlasInstance.invoke(null);
            for (Object tex : findTextures(item)) {
                TextureAtlasSprite tas = resolve(manager, tex);
                if (tas != null) sprites.add(tas);
            }
            // Rien via les configs classiques : repli sur le pack de famille.
            if (sprites.isEmpty()) sprites.addAll(familySprites(item));
        } catch (Throwable t) {
            // Any failure drops the sprites already gathered, so a partial list is never cached.
            sprites.clear(); // échec inattendu : ne rien afficher (jamais de crash)
        }
        if (sprites.isEmpty()) {                 // rien d'exploitable
            CACHE.put(item, NONE);
            MISS_STAMP.put(item, System.currentTimeMillis());
            return null;
        }
        // Sprites réels : on les cache et on oublie tout échec passé.
        CACHE.put(item, sprites);
        MISS_STAMP.remove(item);
        return sprites;
    }

    /**
     * Sprites empruntés + la couleur ARGB (0xAARRGGBB) du spawner qui les porte, -1 pour
     * aucune teinte. Stratégie :
     *  (1) spawners dont la config capturée a des textures → tint via IColorProvider (tintOf) ;
     *  (2) sinon spritesFor() (configs classiques puis pack de famille), sans teinte ;
     *  (3) rien → null.
     */
    public record Borrowed(List<TextureAtlasSprite> frames, int argb) { }

    /**
     * Keyed by Item, not by stack: the tint worked out for the first stack seen is reused for
     * every later stack of that item until invalidate().
     */
    private static final Map<Item, Object> BORROWED_CACHE = new IdentityHashMap<>();

    public static Borrowed borrowedFor(net.minecraft.world.item.ItemStack stack) {
        init();
        if (!present || stack == null || stack.isEmpty()) return null;
        Item item = stack.getItem();
        Object cached = BORROWED_CACHE.get(item);
        if (cached instanceof Borrowed b) return b;
        if (cached == NONE) {
            Long since = MISS_STAMP.get(item);
            if (since == null || System.currentTimeMillis() - since >= RETRY_MS) {
                BORROWED_CACHE.remove(item);
            } else {
                return null;
            }
        }
        // (1) spawners avec tint
        Borrowed found = viaSpawners(item, stack);
        // (2) repli sans teinte
        if (found == null) {
            // Miss stamps from this call are overwritten just below, and a hit here clears the
            // stamp.
            List<TextureAtlasSprite> legacy = spritesFor(item);
            if (legacy != null && !legacy.isEmpty()) found = new Borrowed(legacy, -1);
        }
        if (found == null) {
            BORROWED_CACHE.put(item, NONE);
            MISS_STAMP.put(item, System.currentTimeMillis());
            return null;
        }
        BORROWED_CACHE.put(item, found);
        MISS_STAMP.remove(item);
        return found;
    }

    /** Stratégie (1) : spawners avec textures + colorType (tint IColorProvider). */
    private static Borrowed viaSpawners(Item item, net.minecraft.world.item.ItemStack stack) {
        if (mSpawnerGetFunction == null) return null;
        try {
            Object spawners = mGetSpawnersForItem.invoke(null, item);
            if (!(spawners instanceof List<?> list) || list.isEmpty()) return null;
            // The first spawner that yields at least one non-missing sprite wins. Its sprites and
            // tint are returned, and later spawners are not looked at.
            for (Object spawner : list) {
                try {
                    Object config = capturedConfig(spawner);
                    if (config == null) continue;
                    Object texList = mGetTextures.invoke(config);
                    if (!(texList instanceof List<?> textures) || textures.isEmpty()) continue;
                    List<TextureAtlasSprite> sprites = new ArrayList<>();
                    for (Object tex : textures) {
                        // This reads the sprite the texture already holds. It does not use
                        // resolve(), so no getSprite fallback is tried on this path.
                        Object s = mAtlasTextureGetSprite.invoke(tex);
                        if (s instanceof TextureAtlasSprite tas && !isMissing(tas)) sprites.add(tas);
                    }
                    if (sprites.isEmpty()) continue; // aucun sprite valide pour ce spawner
                    return new Borrowed(sprites, tintOf(spawner, stack));
                } catch (Throwable ignored) {
                    // spawner exotique : ignoré, les suivants sont essayés
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Config capturée dans getFunction() (premier champ non nul de type ParticleConfig). */
    private static Object capturedConfig(Object spawner) throws Exception {
        Object fn = mSpawnerGetFunction.invoke(spawner);
        if (fn == null) return null;
        // Scans only the declared fields of the function object's own class, not superclasses. The
        // first non-null field whose type is a ParticleConfig is used.
        for (Field f : fn.getClass().getDeclaredFields()) {
            if (cParticleConfig.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                Object v = f.get(fn);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Couleur ARGB du spawner via une copie de son IColorProvider (copy/compile/tick).
     *  Indisponible → -1. */
    private static int tintOf(Object spawner, net.minecraft.world.item.ItemStack stack) {
        try {
            Object provider = mSpawnerGetColorType.invoke(spawner);
            if (provider == null) return -1;
            // compile and tick run on this copy rather than on the spawner's own provider.
            Object mine = mColorCopy.invoke(provider);
            if (mine == null) return -1;
            // A fresh random source is used for each call. The resulting tint is then frozen by
            // BORROWED_CACHE.
            net.minecraft.util.RandomSource rng = net.minecraft.util.RandomSource.create();
            mColorCompile.invoke(mine, stack, rng);
            Object c = mColorTick.invoke(mine, rng);
            if (!(c instanceof Integer argb)) return -1;
            // A zero alpha byte is forced opaque. For example, 0x00FF8800 becomes 0xFFFF8800, and
            // 0 becomes 0xFF000000. An opaque white result, 0xFFFFFFFF, equals -1, the value that
            // means no tint.
            return (argb & 0xFF000000) == 0 ? (0xFF000000 | argb) : argb; // alpha opaque si absent
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * The cast holds because spritesFor only ever stores an ArrayList of sprites or NONE, and NONE
     * is filtered out before this is called.
     */
    @SuppressWarnings("unchecked")
    private static List<TextureAtlasSprite> castList(Object o) {
        return (List<TextureAtlasSprite>) o;
    }

    /** Textures des configs enregistrées (REGISTERED_CONFIGS) qui visent cet item. */
    private static List<Object> findTextures(Item item) throws Exception {
        List<Object> textures = new ArrayList<>();
        // Expects a static Map whose values are lists of configs. Any other shape yields no
        // textures.
        Object raw = fRegisteredConfigs.get(null);
        if (!(raw instanceof Map<?, ?> map)) return textures;
        for (Object value : map.values()) {
            if (!(value instanceof List<?> configs)) continue;
            for (Object config : configs) {
                if (!holdsItem(config, item)) continue;
                Object texList = mGetTextures.invoke(config);
                // Textures are not deduplicated. An item matched by several configs can get the
                // same sprite more than once.
                if (texList instanceof List<?> l) textures.addAll(l);
            }
        }
        return textures;
    }

    /**
     * Résout le sprite d'une texture. Priorité : le sprite déjà stocké dans le champ
     * atlasSprite de la texture. Repli : getSprite(id, atlas) via le gestionnaire, avec
     * l'atlas de la texture ou {@link #ATLAS} par défaut.
     */
    private static TextureAtlasSprite resolve(Object manager, Object texture) {
        try {
            // A sprite the texture has already resolved is preferred. A missing sprite here falls
            // through to the lookup below.
            Object cached = fAtlasSprite.get(texture);
            if (cached instanceof TextureAtlasSprite tas && !isMissing(tas)) return tas;
        } catch (Throwable ignored) {
            // champ illisible : on se rabat sur getSprite.
        }
        try {
            Object id = mTextureGetId.invoke(texture);
            if (!(id instanceof Identifier rl)) return null;
            // The texture's own atlas replaces this only when getAtlas() returns an Identifier.
            Identifier atlas = ATLAS;
            try {
                Object a = mTextureGetAtlas.invoke(texture);
                if (a instanceof Identifier ar) atlas = ar;
            } catch (Throwable ignored) {
                // repli par défaut : ATLAS.
            }
            Object s = mGetSprite.invoke(manager, rl, atlas);
            if (s instanceof TextureAtlasSprite tas && !isMissing(tas)) return tas;
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Vrai si le sprite est le sprite « missingno » de l'atlas. */
    private static boolean isMissing(TextureAtlasSprite sprite) {
        Identifier name = sprite.contents().name();
        // Only the path is compared, so a "missingno" sprite in any namespace counts as missing.
        return name != null && "missingno".equals(name.getPath());
    }

    /**
     * Sprites du PACK DE FAMILLE pour un item : les templates des configs de famille de
     * l'item, résolus dans l'atlas de famille du namespace avec le préfixe
     * {chemin de l'item}/. Atlas absent, aucun template ou échec → liste vide.
     */
    private static List<TextureAtlasSprite> familySprites(Item item) {
        List<TextureAtlasSprite> out = new ArrayList<>();
        if (mFamilyConfigsForItem == null) return out;
        try {
            // The family atlas is chosen by the item's namespace, and templates are looked up
            // under the item's path.
            Identifier itemId = BuiltInRegistries.ITEM.getKey(item);
            if (itemId == null) return out;
            Object atlas = mFamilyAtlasGet.invoke(null, itemId.getNamespace());
            if (atlas == null) return out;
            Object configs = mFamilyConfigsForItem.invoke(null, item);
            if (!(configs instanceof List<?> configList)) return out;
            // For example, item minecraft:diamond_sword with template "spark" asks the "minecraft"
            // family atlas for path "diamond_sword/spark".
            String prefix = itemId.getPath() + "/";
            for (Object config : configList) {
                Object datas = mFamilyGetParticles.invoke(config);
                if (!(datas instanceof List<?> dataList)) continue;
                for (Object data : dataList) {
                    Object templates = mFamilyDataGetTextures.invoke(data);
                    if (!(templates instanceof List<?> tplList)) continue;
                    for (Object tpl : tplList) {
                        if (!(tpl instanceof Identifier template)) continue;
                        Object s = mFamilyAtlasGetSprite.invoke(atlas, template.withPrefix(prefix));
                        if (s instanceof TextureAtlasSprite tas && !isMissing(tas)) out.add(tas);
                    }
                }
            }
        } catch (Throwable ignored) {
            // Any failure drops everything gathered, so the caller sees an empty list rather than
            // a partial one.
            out.clear(); // échec réflexif : ne rien afficher (chemin normal)
        }
        return out;
    }

    /**
     * La config s'applique-t-elle à cet item ? Vrai si un de ses holders vise l'item
     * directement ; les holders par tag ne sont pas résolus.
     */
    private static boolean holdsItem(Object config, Item item) throws Exception {
        Object holders = mGetHolders.invoke(config);
        // Tag holders are never expanded, so configs that target the item only through a tag do
        // not match here.
        if (!(holders instanceof Iterable<?> it)) return false;
        for (Object holder : it) {
            Object either = mGetItemOrTag.invoke(holder);
            if (!(either instanceof com.mojang.datafixers.util.Either<?, ?> e)) continue;
            Optional<?> left = e.left(); // gauche : CachedItem (.getItem()) ; droite = tag (ignoré)
            if (left.isEmpty()) continue;
            Object cached = left.get();
            // Identity comparison, the same as the cache keys.
            if (mCachedItemGetItem.invoke(cached) == item) return true;
        }
        return false;
    }

    /**
     * Efface les sprites, les emprunts teintés et les horodatages d'échec.
     */
    public static void invalidate() {
        // All three are cleared together. The miss stamps are shared by both caches, so clearing
        // only one cache would leave stale stamps behind.
        BORROWED_CACHE.clear();
        CACHE.clear();
        MISS_STAMP.clear();
    }
}
