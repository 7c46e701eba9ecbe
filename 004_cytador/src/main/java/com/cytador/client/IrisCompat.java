package com.cytador.client;

import com.cytador.CytaDor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Compatibilité Iris. Deux rôles :
 *
 * <ol>
 *   <li><b>{@link #isShaderPackActive()}</b> : détection via l'API v0 publique.</li>
 *   <li><b>{@link #unwrap(MultiBufferSource)}</b> : tente d'extraire
 *       le {@link MultiBufferSource.BufferSource} caché derrière un wrapper.</li>
 * </ol>
 *
 * S'y ajoute le contrôle de la phase de rendu Iris (voir plus bas).
 */
public final class IrisCompat {

    /**
     * True only when both API methods were found; these three finals are set once in the static
     * block and never change.
     */
    private static final boolean IRIS_PRESENT;
    private static final Method GET_INSTANCE;
    private static final Method IS_SHADER_PACK_IN_USE;
    /**
     * Fetched on the first successful isShaderPackActive call and then reused for the rest of the
     * session; it is never reset.
     */
    private static Object cachedInstance;
    /**
     * Starts empty, so the first wrapper class is always logged. After that, a line is logged only
     * when the class differs from the previous one.
     */
    private static String lastUnwrappedClass = "";

    static {
        boolean present = false;
        Method getInstance = null;
        Method isInUse = null;
        // Throwable is caught so that a missing class or a linkage error leaves IRIS_PRESENT false
        // and both methods null.
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            getInstance = apiClass.getMethod("getInstance");
            isInUse = apiClass.getMethod("isShaderPackInUse");
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Iris API v0 détectée — compat mode activable.");
        } catch (Throwable ignored) {
            CytaDor.LOGGER.info("AS-Outline: Iris non détecté.");
        }
        IRIS_PRESENT = present;
        GET_INSTANCE = getInstance;
        IS_SHADER_PACK_IN_USE = isInUse;
    }

    private IrisCompat() {}

    public static boolean isShaderPackActive() {
        if (!IRIS_PRESENT) return false;
        try {
            // getInstance is static, hence the null receiver.
            if (cachedInstance == null) cachedInstance = GET_INSTANCE.invoke(null);
            Object result = IS_SHADER_PACK_IN_USE.invoke(cachedInstance);
            // A null or non-Boolean result counts as no shader pack. Any reflection failure also
            // returns false.
            return (result instanceof Boolean b) && b;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tente d'extraire le {@link MultiBufferSource.BufferSource} vanilla du wrapper
     * fourni. Si tout échoue, retourne {@code null}.
     */
    public static MultiBufferSource.BufferSource unwrap(MultiBufferSource source) {
        return unwrapInternal(source, 0);
    }

    private static MultiBufferSource.BufferSource unwrapInternal(MultiBufferSource source, int depth) {
        if (source == null) return null;
        // This is checked before the depth limit, so a direct BufferSource is still returned at
        // depth 5.
        if (source instanceof MultiBufferSource.BufferSource direct) return direct;
        // unwrap starts at depth 0, so a wrapper at depth 5 or deeper that is not itself a
        // BufferSource yields null. This bounds cycles longer than the self-reference check below.
        if (depth > 4) return null;

        Class<?> cls = source.getClass();
        String name = cls.getName();
        if (!name.equals(lastUnwrappedClass)) {
            lastUnwrappedClass = name;
            CytaDor.LOGGER.info("AS-Outline: bufferSource wrapper détecté = {}", name);
        }

        // Parcourt les champs d'instance de toute la hiérarchie : un BufferSource direct
        // est renvoyé tel quel, un autre MultiBufferSource est déballé récursivement.
        for (Class<?> current = cls; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field f : current.getDeclaredFields()) {
                // Static fields belong to the class and not to this wrapper, so they are skipped.
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    // setAccessible or get can throw, for example under module access rules; the
                    // catch below then skips only this field.
                    f.setAccessible(true);
                    Object value = f.get(source);
                    if (value instanceof MultiBufferSource.BufferSource bs) return bs;
                    // nested != source stops a field that points back to the same object. Longer
                    // loops end at the depth limit.
                    if (value instanceof MultiBufferSource nested && nested != source) {
                        MultiBufferSource.BufferSource result = unwrapInternal(nested, depth + 1);
                        if (result != null) return result;
                    }
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    // =========================================================================
    //  WORLD-RENDERING-PHASE — runes "main-pass-safe" sous shaderpacks
    // =========================================================================
    //
    //  On passe le champ "phase" du pipeline Iris à NONE le temps de notre draw,
    //  puis on le restaure.
    //
    //  Réflexion résolue paresseusement (si l'init échoue → no-op).
    //  La réflexion cible les classes internes d'Iris, hors API v0.
    // =========================================================================

    private static boolean phaseInit = false;
    /**
     * Stays false until initPhase succeeds. Every phase method returns early while it is false.
     */
    private static boolean phaseOk = false;
    private static java.lang.reflect.Method mGetPipelineManager;
    private static java.lang.reflect.Method mGetPipelineNullable;
    private static java.lang.reflect.Method mGetPhase;
    private static java.lang.reflect.Method mSetPhase;
    private static Object phaseNoneValue;

    /**
     * phaseInit is set before the lookup, so a failed lookup is never retried and the phase
     * methods stay no-ops.
     */
    private static void initPhase() {
        if (phaseInit) return;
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
            // The enum class is only known at runtime, hence the raw cast. A missing NONE constant
            // throws here and leaves phaseOk false.
            Object none = java.lang.Enum.valueOf((Class<? extends java.lang.Enum>) phaseClass, "NONE");
            phaseNoneValue = none;
            phaseOk = true;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris OK (runes main shader-safe).");
        } catch (Throwable t) {
            phaseOk = false;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris indispo ({}).", t.toString());
        }
    }

    /**
     * Returns null when Iris has no active pipeline. Every caller checks for that.
     */
    private static Object pipeline() throws Exception {
        Object pm = mGetPipelineManager.invoke(null);
        return mGetPipelineNullable.invoke(pm);
    }

    /** Nom de la phase courante ou null si indispo. */
    public static String currentPhaseName() {
        initPhase();
        if (!phaseOk) return null;
        try {
            Object p = pipeline();
            if (p == null) return null;
            Object phase = mGetPhase.invoke(p);
            return phase == null ? null : ((java.lang.Enum<?>) phase).name();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Force la phase à NONE et renvoie la phase d'origine (à restaurer), ou null si indispo. */
    public static Object setPhaseNone() {
        initPhase();
        if (!phaseOk) return null;
        try {
            Object p = pipeline();
            if (p == null) return null;
            // The previous phase is read before the overwrite so the caller can pass it to
            // restorePhase after its draw.
            Object prev = mGetPhase.invoke(p);
            mSetPhase.invoke(p, phaseNoneValue);
            return prev;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Restaure la phase précédemment renvoyée par {@link #setPhaseNone()}. */
    public static void restorePhase(Object prev) {
        // initPhase is not called here; with no prior setPhaseNone, phaseOk is false and this does
        // nothing. A null prev, meaning phase control was unavailable, is also a no-op.
        if (!phaseOk || prev == null) return;
        try {
            Object p = pipeline();
            // The pipeline is fetched again. If it changed since setPhaseNone, prev is applied to
            // the current one.
            if (p != null) mSetPhase.invoke(p, prev);
        } catch (Throwable ignored) {}
    }
}
