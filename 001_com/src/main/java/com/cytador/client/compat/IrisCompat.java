/*
 * Uses the Iris shader API through reflection: the static block checks once whether it is there,
 * and isShaderPackActive asks whether a shader pack is in use, keeping the answer for 50 ms. A
 * second, lazy set of handles lets callers read the world-rendering pipeline's phase, switch it to
 * NONE with setPhaseNone, and put it back with restorePhase using the value returned. unwrap
 * searches wrapper MultiBufferSource objects by reflection for an underlying BufferSource.
 * useDeferredOutline combines the shader check with OutlineConfig.forceDeferred.
 */
package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.renderer.MultiBufferSource;

public final class IrisCompat {
    /**
     * Final values fixed by the static block; when IRIS_PRESENT is false, both Method fields are
     * null.
     */
    private static final boolean IRIS_PRESENT;
    private static final Method GET_INSTANCE;
    private static final Method IS_SHADER_PACK_IN_USE;

    /**
     * API instance fetched on the first real query and reused afterwards.
     */
    private static Object cachedInstance;

    /**
     * 50,000,000 ns is 50 ms; activeStamp is the nanoTime of the last real query, and activeCached
     * is its result.
     */
    private static final long CACHE_TTL_NANOS = 50_000_000L;
    private static long activeStamp = 0L;
    private static boolean activeCached = false;

    /**
     * phaseInit guards one attempt only; phaseOk is true only when all four methods and the NONE
     * constant were found.
     */
    private static boolean phaseInit = false;
    private static boolean phaseOk = false;
    private static Method mGetPipelineManager;
    private static Method mGetPipelineNullable;
    private static Method mGetPhase;
    private static Method mSetPhase;
    private static Object phaseNoneValue;

    static {
        boolean present = false;
        Method gi = null, inUse = null;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            gi = api.getMethod("getInstance");
            inUse = api.getMethod("isShaderPackInUse");
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Iris API v0 détectée — compat mode activable.");
        } catch (Throwable t) {
            CytaDor.LOGGER.info("AS-Outline: Iris non détecté.");
        }
        IRIS_PRESENT = present;
        GET_INSTANCE = gi;
        IS_SHADER_PACK_IN_USE = inUse;
    }

    private IrisCompat() {
    }

    public static boolean isShaderPackActive() {
        if (!IRIS_PRESENT) {
            return false;
        }
        long now = System.nanoTime();
        // Example: two calls 10 ms apart make one reflective query; the second returns
        // activeCached. activeStamp is set before the query, so a failed query is also held as
        // false for 50 ms.
        if (now - activeStamp < CACHE_TTL_NANOS) {
            return activeCached;
        }
        activeStamp = now;

        try {
            if (cachedInstance == null) {
                cachedInstance = GET_INSTANCE.invoke(null);
            }
            Object result = IS_SHADER_PACK_IN_USE.invoke(cachedInstance);
            // Any result that is not a Boolean counts as not in use.
            activeCached = result instanceof Boolean b && b;
        } catch (Throwable t) {
            activeCached = false;
        }
        return activeCached;
    }

    public static boolean useDeferredOutline() {
        // True when a shader pack is active or the config forces it, so the forced mode works even
        // without Iris.
        return isShaderPackActive() || OutlineConfig.forceDeferred;
    }

    public static MultiBufferSource.BufferSource unwrap(MultiBufferSource source) {
        return unwrapInternal(source, 0);
    }

    private static void initPhase() {
        if (phaseInit) {
            return;
        }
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
            // The raw Class cast lets Enum.valueOf work on an enum type known only at runtime; a
            // missing NONE constant throws, and the catch sets phaseOk to false.
            Object none = Enum.valueOf((Class) phaseClass, "NONE");
            phaseNoneValue = none;
            phaseOk = true;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris OK (runes main shader-safe).");
        } catch (Throwable t) {
            phaseOk = false;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris indispo ({}).", t.toString());
        }
    }

    /**
     * Returns null when no pipeline is loaded and throws on reflective failure; each caller
     * catches and treats both as "no phase".
     */
    private static Object pipeline() throws Exception {
        Object pm = mGetPipelineManager.invoke(null);
        return mGetPipelineNullable.invoke(pm);
    }

    /**
     * Returns the enum constant name of the current phase, or null when phase control is
     * unavailable, no pipeline exists, or the call fails.
     */
    public static String currentPhaseName() {
        initPhase();
        if (!phaseOk) {
            return null;
        }
        try {
            Object p = pipeline();
            if (p == null) {
                return null;
            }
            Object phase = mGetPhase.invoke(p);
            return phase == null ? null : ((Enum<?>) phase).name();
        } catch (Throwable t) {
            return null;
        }
    }

    // Switches the pipeline to the NONE phase and returns the previous phase for restorePhase.
    public static Object setPhaseNone() {
        initPhase();
        if (!phaseOk) {
            return null;
        }
        try {
            Object p = pipeline();
            if (p == null) {
                return null;
            }
            // The previous phase is read before the switch so the caller can pass it to
            // restorePhase after its own drawing.
            Object prev = mGetPhase.invoke(p);
            mSetPhase.invoke(p, phaseNoneValue);
            return prev;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Does not call initPhase; it relies on an earlier setPhaseNone, and a null prev makes it a
     * no-op.
     */
    public static void restorePhase(Object prev) {
        if (!phaseOk || prev == null) {
            return;
        }
        try {
            Object p = pipeline();
            if (p != null) {
                mSetPhase.invoke(p, prev);
            }
        } catch (Throwable ignored) {
        }
    }

    // Looks through instance fields of wrapper sources for an underlying BufferSource.
    private static MultiBufferSource.BufferSource unwrapInternal(MultiBufferSource source, int depth) {
        if (source == null) {
            return null;
        }
        if (source instanceof MultiBufferSource.BufferSource direct) {
            return direct;
        }
        // Fields are scanned through depths 0 to 4; a source reached at depth 5 is returned only
        // if it is itself a BufferSource.
        if (depth > 4) {
            return null;
        }

        Class<?> cls = source.getClass();
        // Walks up the superclass chain, stopping before Object, so fields inherited from wrapper
        // base classes are searched too.
        for (Class<?> current = cls; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field f : current.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    // setAccessible can throw for module-protected classes; the catch skips just
                    // that field.
                    f.setAccessible(true);
                    Object value = f.get(source);
                    if (value instanceof MultiBufferSource.BufferSource bs) {
                        return bs;
                    }
                    // The nested != source test stops direct self-reference, and the depth cap
                    // bounds longer cycles.
                    if (value instanceof MultiBufferSource nested && nested != source) {
                        MultiBufferSource.BufferSource result = unwrapInternal(nested, depth + 1);
                        if (result != null) {
                            return result;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }
}
