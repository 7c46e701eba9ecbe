package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_4597;

/**
 * Soft-dependency on Iris, reached solely via reflection.
 *
 * <p>Detection of the Iris API (v0) is static; every call is wrapped in
 * {@code Throwable} catches so a missing or changed Iris never breaks the mod.
 */
public final class IrisCompat {
    private IrisCompat() {}

    /**
     * IRIS_PRESENT is true only when both methods were found, so GET_INSTANCE and
     * IS_SHADER_PACK_IN_USE are non-null exactly when it is set.
     */
    private static final boolean IRIS_PRESENT;
    private static final Method GET_INSTANCE;
    private static final Method IS_SHADER_PACK_IN_USE;

    static {
        boolean present = false;
        Method getInstance = null;
        Method isInUse = null;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            getInstance = apiClass.getMethod("getInstance");
            isInUse = apiClass.getMethod("isShaderPackInUse");
            // Set only after both lookups succeed. A missing class or method, or a linkage error,
            // lands in the catch and leaves all three fields at their defaults.
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Iris API v0 détectée — compat mode activable.");
        } catch (Throwable ignored) {
            CytaDor.LOGGER.info("AS-Outline: Iris non détecté.");
        }
        IRIS_PRESENT = present;
        GET_INSTANCE = getInstance;
        IS_SHADER_PACK_IN_USE = isInUse;
    }

    /**
     * Fetched on the first successful query and reused afterwards. These cache fields are plain
     * statics with no synchronization.
     */
    private static Object cachedInstance;
    private static final long CACHE_TTL_NANOS = 50_000_000L; // 50 ms
    private static long activeStamp;
    private static boolean activeCached;

    /** True when a shaderpack is in use (cached ~50 ms). */
    public static boolean isShaderPackActive() {
        if (!IRIS_PRESENT) return false;
        long now = System.nanoTime();
        // The subtraction form stays correct across nanoTime wrap-around. With a 50 ms TTL,
        // repeated calls within one frame reuse a single reflective query.
        if (now - activeStamp < CACHE_TTL_NANOS) return activeCached;
        // The stamp is set before the call, so a failing query is also cached as false for 50 ms
        // instead of being retried on every call.
        activeStamp = now;
        try {
            if (cachedInstance == null) cachedInstance = GET_INSTANCE.invoke(null);
            Object result = IS_SHADER_PACK_IN_USE.invoke(cachedInstance);
            // A null or non-Boolean result counts as false.
            activeCached = (result instanceof Boolean b) && b;
        } catch (Throwable t) {
            activeCached = false;
        }
        return activeCached;
    }

    /**
     * True when the contour must take the deferred replay path: either a
     * shaderpack is active or {@link OutlineConfig#forceDeferred} is set.
     */
    public static boolean useDeferredOutline() {
        return isShaderPackActive() || OutlineConfig.forceDeferred;
    }

    /**
     * Finds the BufferSource behind a possibly wrapped buffer source:
     *   1. the source itself if it already is a BufferSource
     *   2. otherwise a recursive walk of declared instance fields (max depth 4)
     *
     * Null when the source can't be resolved.
     */
    public static class_4597.class_4598 unwrap(class_4597 source) {
        return unwrapInternal(source, 0);
    }

    // ══ Shaderpack pipeline-phase control ══
    //
    // Reads and temporarily sets the active Iris pipeline's WorldRenderingPhase
    // (Iris.getPipelineManager().getPipelineNullable().getPhase()/setPhase()).
    // All reflection + try/catch → silent fallback if unavailable.

    private static boolean phaseInit, phaseOk;
    private static Method mGetPipelineManager, mGetPipelineNullable, mGetPhase, mSetPhase;
    private static Object phaseNoneValue;

    private static void initPhase() {
        // This runs once: phaseInit is set before the try, so a failed lookup is never retried and
        // phaseOk stays false.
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
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object none = Enum.valueOf((Class<Enum>) phaseClass, "NONE");
            phaseNoneValue = none;
            phaseOk = true;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris OK (runes main shader-safe).");
        } catch (Throwable t) {
            phaseOk = false;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris indispo ({}).", t.toString());
        }
    }

    /**
     * Callers must have checked phaseOk first, otherwise the Method fields are null. May return
     * null when no pipeline is active.
     */
    private static Object pipeline() throws Exception {
        Object pm = mGetPipelineManager.invoke(null);
        return mGetPipelineNullable.invoke(pm);
    }

    /** Current phase name (diagnostic), or null (no pipeline/Iris). */
    public static String currentPhaseName() {
        initPhase();
        if (!phaseOk) return null;
        try {
            Object p = pipeline();
            if (p == null) return null;
            Object phase = mGetPhase.invoke(p);
            return phase == null ? null : ((Enum<?>) phase).name();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Sets the NONE phase (until restorePhase). Returns previous phase (null = none). */
    public static Object setPhaseNone() {
        initPhase();
        if (!phaseOk) return null;
        try {
            Object p = pipeline();
            if (p == null) return null;
            // The previous phase is read before overwriting. Callers hand this value back to
            // restorePhase once their drawing is done.
            Object prev = mGetPhase.invoke(p);
            mSetPhase.invoke(p, phaseNoneValue);
            return prev;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Restores the previous phase (null = no-op). */
    public static void restorePhase(Object prev) {
        // Skips initPhase. A non-null prev can only come from setPhaseNone, which has already run
        // it.
        if (!phaseOk || prev == null) return;
        try {
            Object p = pipeline();
            // The pipeline is looked up again. If it is gone by now, nothing is restored.
            if (p != null) mSetPhase.invoke(p, prev);
        } catch (Throwable ignored) {}
    }

    /** Recursive unwrap helper: walks instance fields up to maxDepth levels. */
    private static class_4597.class_4598 unwrapInternal(class_4597 source, int depth) {
        if (source == null) return null;
        if (source instanceof class_4597.class_4598 direct) return direct;
        // The direct check comes before the depth limit, so wrappers nested up to depth 4 are
        // searched, and a buffer source reached at depth 5 is still returned.
        if (depth > 4) return null;

        Class<?> cls = source.getClass();
        // getDeclaredFields lists only the class's own fields, so inherited wrapper fields need
        // the superclass walk.
        while (cls != null && cls != Object.class) {
            for (Field f : cls.getDeclaredFields()) {
                // Instance fields only.
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    // Can throw when module access is denied. The catch moves on to the next
                    // field.
                    f.setAccessible(true);
                    Object value = f.get(source);
                    if (value instanceof class_4597.class_4598 buffer) return buffer;
                    // Skipping self-references stops the trivial cycle. Longer cycles end at the
                    // depth limit.
                    if (value instanceof class_4597 nested && nested != source) {
                        var result = unwrapInternal(nested, depth + 1);
                        if (result != null) return result;
                    }
                } catch (Throwable ignored) {
                    // Reflective access can fail — try next field.
                }
            }
            cls = cls.getSuperclass();
        }
        return null;
    }
}
