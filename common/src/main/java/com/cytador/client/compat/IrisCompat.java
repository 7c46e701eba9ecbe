package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;
import com.cytador.client.debug.OutlineDebug;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Pont OPTIONNEL vers Iris (Iris API v0 et classes internes), sur le modèle
 * d'InventoryParticlesCompat : résolution au runtime par réflexion, le mod n'a AUCUNE
 * dépendance dure sur Iris.
 *
 * Méthodes null/safe : si Iris est absent ou si la réflexion échoue, tout renvoie
 * false/null et le rendu vanilla reste intact.
 */
public final class IrisCompat {

    private static final boolean IRIS_PRESENT;
    private static final Method GET_INSTANCE;
    private static final Method IS_SHADER_PACK_IN_USE;
    private static final Method IS_RENDERING_SHADOW_PASS;
    private static Object cachedInstance;

    // Cache de isShaderPackInUse() : rafraîchi au plus toutes les ~50 ms
    // (horodatage en nanosecondes).
    private static final long CACHE_TTL_NANOS = 50_000_000L;
    private static long activeStamp;
    private static boolean activeCached;

    // Contrôle de phase du pipeline Iris (lecture / forçage de WorldRenderingPhase).
    // Réflexion résolue une fois ; phaseOk=false -> toutes les opérations de phase sont des no-op.
    private static boolean phaseInit;
    private static boolean phaseOk;
    private static java.lang.reflect.Method mGetPipelineManager;
    private static java.lang.reflect.Method mGetPipelineNullable;
    private static java.lang.reflect.Method mGetPhase;
    private static java.lang.reflect.Method mSetPhase;
    private static Object phaseNoneValue;

    // ImmediateState.bypass d'Iris, résolu une fois. Champ absent -> fBypass null
    // -> setBypass/restoreBypass ne font rien.
    private static boolean bypassInit;
    private static java.lang.reflect.Field fBypass;

    static {
        boolean present = false;
        Method getInstance = null;
        Method isInUse = null;
        Method isShadow = null;
        try {
            // All three methods must resolve. If any of them is missing, the whole API is treated
            // as absent and every later call returns false.
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            getInstance = apiClass.getMethod("getInstance");
            isInUse = apiClass.getMethod("isShaderPackInUse");
            isShadow = apiClass.getMethod("isRenderingShadowPass");
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Iris API v0 détectée, compat mode activable.");
        } catch (Throwable ignored) {
            // Iris absent : on ne touche rien, le mod se comporte exactement comme sans lui.
            CytaDor.LOGGER.info("AS-Outline: Iris non détecté.");
        }
        IRIS_PRESENT = present;
        GET_INSTANCE = getInstance;
        IS_SHADER_PACK_IN_USE = isInUse;
        IS_RENDERING_SHADOW_PASS = isShadow;
    }

    /** Vrai pendant le rendu des ombres d'un pack Iris (API v0). false si Iris absent
     *  ou en cas d'erreur. */
    public static boolean isRenderingShadowPass() {
        if (!IRIS_PRESENT || IS_RENDERING_SHADOW_PASS == null) return false;
        try {
            Object inst = cachedInstance;
            // The API instance is fetched lazily and shared with isShaderPackActive, so
            // getInstance runs only until it first succeeds.
            if (inst == null) { inst = GET_INSTANCE.invoke(null); cachedInstance = inst; }
            return Boolean.TRUE.equals(IS_RENDERING_SHADOW_PASS.invoke(inst));
        } catch (Throwable ignored) { return false; }
    }

    private IrisCompat() {
    }

    /** True si Iris est présent ET qu'un shader-pack est actuellement actif (mode compat). */
    public static boolean isShaderPackActive() {
        if (!IRIS_PRESENT) return false;
        long now = System.nanoTime();
        if (now - activeStamp < CACHE_TTL_NANOS) return activeCached;
        // The stamp is set before the call, so a failing or slow API call is also retried at most
        // once per 50 ms. At 60 fps, with frames of about 16.7 ms, the reflective call runs
        // roughly every third frame.
        activeStamp = now;
        try {
            if (cachedInstance == null) cachedInstance = GET_INSTANCE.invoke(null);
            Object result = IS_SHADER_PACK_IN_USE.invoke(cachedInstance);
            // A non-Boolean or null result counts as no active pack.
            activeCached = result instanceof Boolean b && b;
        } catch (Throwable t) {
            // Si l'API change / casse, on tombe en silencieux sur le mode vanilla.
            activeCached = false;
        }
        return activeCached;
    }

    /**
     * Pipeline différé si un shader-pack Iris est actif, ou si la config le force.
     */
    public static boolean useDeferredOutline() {
        // The config flag forces the deferred path even when Iris is absent.
        return isShaderPackActive() || OutlineConfig.forceDeferred;
    }

    /**
     * Essaie d'extraire le SubmitNodeCollector sous-jacent, en parcourant au besoin les
     * champs d'instance (profondeur bornée). Null si introuvable.
     */
    public static SubmitNodeCollector unwrap(SubmitNodeCollector source) {
        return unwrapInternal(source, 0);
    }

    /** Résout (une fois) le contrôle de phase Iris. Réflexion pure, aucune dépendance dure. */
    private static void initPhase() {
        if (phaseInit) return;
        // The flag is set before the try, so a failed resolution is never retried. In that case
        // phaseOk stays false and every phase operation stays a no-op.
        phaseInit = true;
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            mGetPipelineManager = irisClass.getMethod("getPipelineManager");
            Class<?> pmClass = Class.forName("net.irisshaders.iris.pipeline.PipelineManager");
            mGetPipelineNullable = pmClass.getMethod("getPipelineNullable");
            Class<?> pipelineClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPipeline");
            Class<?> phaseClass = Class.forName("net.irisshaders.iris.pipeline.WorldRenderingPhase");
            mGetPhase = pipelineClass.getMethod("getPhase");
            mSetPhase = pipelineClass.getMethod("setPhase", phaseClass);
            // NONE is resolved once here. If the enum has no NONE constant, valueOf throws, which
            // disables phase control entirely.
            Object none = Enum.valueOf(phaseClass.asSubclass(Enum.class), "NONE");
            phaseNoneValue = none;
            phaseOk = true;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris OK (runes main shader-safe).");
        } catch (Throwable t) {
            phaseOk = false;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris indispo ({}).", t.toString());
        }
    }

    private static Object pipeline() throws Exception {
        // getPipelineManager is static, which is why it is invoked with a null receiver.
        Object pm = mGetPipelineManager.invoke(null);
        return mGetPipelineNullable.invoke(pm);
    }

    /** Phase Iris courante (nom enum), null si indisponible. */
    public static String currentPhaseName() {
        initPhase();
        if (!phaseOk) return null;
        try {
            Object p = pipeline();
            // A null pipeline is reported the same way as unavailable phase control.
            if (p == null) return null;
            Object phase = mGetPhase.invoke(p);
            return phase == null ? null : ((Enum<?>) phase).name();
        } catch (Throwable t) {
            return null;
        }
    }

    /** True pendant le pass main d'Iris (HandRenderer.isActive()), via réflexion.
     *  false si indisponible. */
    public static boolean isHandPassActive() {
        try {
            // The class is looked up again on every call, with nothing cached. If Iris is absent,
            // forName throws and the method returns false.
            Class<?> c = Class.forName("net.irisshaders.iris.pathways.HandRenderer");
            Object inst = c.getField("INSTANCE").get(null);
            if (inst == null) return false;
            return Boolean.TRUE.equals(c.getMethod("isActive").invoke(inst));
        } catch (Throwable t) {
            return false;
        }
    }

    /** True pendant le pass translucide de la main (HandRenderer actif mais pas en rendu
     *  solide), via réflexion. false si indisponible. */
    public static boolean isHandTranslucentPass() {
        try {
            Class<?> c = Class.forName("net.irisshaders.iris.pathways.HandRenderer");
            Object inst = c.getField("INSTANCE").get(null);
            if (inst == null) return false;
            boolean actif = Boolean.TRUE.equals(c.getMethod("isActive").invoke(inst));
            boolean solide = Boolean.TRUE.equals(c.getMethod("isRenderingSolid").invoke(inst));
            // isRenderingSolid is queried even when the hand renderer is inactive, but the result
            // is false whenever actif is false.
            return actif && !solide;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Associe un pipeline à la ShaderKey Iris nommée {@code cleShader} via
     *  IrisPipelines.assignPipeline. Retourne false si les arguments sont nuls, si la
     *  méthode est absente ou en cas d'échec. */
    public static boolean assignPipeline(Object pipeline, String cleShader) {
        if (pipeline == null || cleShader == null) return false;
        try {
            Class<?> cPipelines = Class.forName("net.irisshaders.iris.pipeline.IrisPipelines");
            Class<?> cKey = Class.forName("net.irisshaders.iris.pipeline.programs.ShaderKey");
            // An unknown key name makes valueOf throw. That is caught, recorded as a failure and
            // returns false.
            Object cle = Enum.valueOf(cKey.asSubclass(Enum.class), cleShader);
            // The first public method with this name and two parameters is taken without checking
            // its parameter types. If the types do not match, invoke throws and the catch below
            // returns false.
            for (java.lang.reflect.Method m : cPipelines.getMethods()) {
                if (m.getName().equals("assignPipeline") && m.getParameterCount() == 2) {
                    m.invoke(null, pipeline, cle);
                    if (com.cytador.client.debug.OutlineDebug.enabled) {
                        com.cytador.client.debug.OutlineDebug.bump("C.iris.pipeline.declare." + cleShader);
                    }
                    return true;
                }
            }
            com.cytador.client.debug.OutlineDebug.bump("C.iris.pipeline.methodeAbsente");
            return false;
        } catch (Throwable t) {
            com.cytador.client.debug.OutlineDebug.note("C.iris.pipeline.echec", t::toString);
            return false;
        }
    }

    /** Force WorldRenderingPhase.NONE et retourne la phase précédente (à restaurer via
     *  {@link #restorePhase}). null si indisponible. */
    public static Object setPhaseNone() {
        initPhase();
        if (!phaseOk) return null;
        try {
            Object p = pipeline();
            if (p == null) return null;
            // The current phase must be read before forcing NONE. The caller has to pass this
            // value to restorePhase, and a null return means nothing was changed.
            Object prev = mGetPhase.invoke(p);
            mSetPhase.invoke(p, phaseNoneValue);
            return prev;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Force ImmediateState.bypass et retourne la valeur précédente à restaurer via
     * {@link #restoreBypass}. false si le champ est indisponible.
     */
    public static boolean setBypass(boolean value) {
        initBypass();
        if (fBypass == null) return false;
        try {
            // A false return means either that the previous value was false or that the field is
            // unavailable. Passing it back to restoreBypass is correct in both cases.
            boolean prev = fBypass.getBoolean(null);
            fBypass.setBoolean(null, value);
            return prev;
        } catch (Throwable t) { return false; }
    }

    /** Restaure ImmediateState.bypass (no-op si le champ est indisponible). */
    public static void restoreBypass(boolean prev) {
        // This does not call initBypass. If setBypass has never run, fBypass is null and this does
        // nothing.
        if (fBypass == null) return;
        try { fBypass.setBoolean(null, prev); } catch (Throwable ignored) {}
    }

    private static void initBypass() {
        if (bypassInit) return;
        bypassInit = true;
        try {
            Class<?> c = Class.forName("net.irisshaders.iris.vertices.ImmediateState");
            // The field is looked up as declared and made accessible, and because it is static it
            // is read and written with a null receiver.
            fBypass = c.getDeclaredField("bypass");
            fBypass.setAccessible(true);
            CytaDor.LOGGER.info("AS-Outline: Iris ImmediateState.bypass resolu.");
        } catch (Throwable t) { fBypass = null; }
    }

    /** Restaure la phase précédente capturée par {@link #setPhaseNone} (no-op si prev null). */
    public static void restorePhase(Object prev) {
        // This does not call initPhase. Before setPhaseNone has run, phaseOk is still false, so
        // this does nothing.
        if (!phaseOk || prev == null) return;
        try {
            Object p = pipeline();
            if (p != null) mSetPhase.invoke(p, prev);
        } catch (Throwable ignored) {
        }
    }

    private static SubmitNodeCollector unwrapInternal(SubmitNodeCollector source, int depth) {
        if (source == null) return null;
        if (((Object) source) instanceof SubmitNodeCollector direct) return direct; // JDK 17 : motif sur un sous-type refusé sans cast
        if (depth > 4) return null;
        Class<?> cls = source.getClass();
        for (Class<?> current = cls; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field f : current.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(source);
                    if (value instanceof SubmitNodeCollector bs) return bs;
                    if (value instanceof SubmitNodeCollector nested && nested != source) {
                        SubmitNodeCollector result = unwrapInternal(nested, depth + 1);
                        if (result != null) return result;
                    }
                } catch (Throwable ignored) {
                    // champ inaccessible : on continue
                }
            }
        }
        return null;
    }
}
