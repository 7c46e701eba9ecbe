/*
 * Reaches the Iris shader mod through reflection so the outline code can adapt to it without a
 * compile-time dependency. The static initializer resolves the public API once; isShaderPackActive
 * caches its answer for 50 ms, and useDeferredOutline also honours OutlineConfig.forceDeferred.
 * Phase and bypass control are resolved lazily on first use and come as save/restore pairs:
 * setPhaseNone and setBypass return the previous state, to be handed to restorePhase and
 * restoreBypass. unwrap digs through wrapping class_4597 instances to the class_4597.class_4598
 * they hold.
 */
package com.cytador.client.compat;

import com.cytador.CytaDor;
import com.cytador.client.OutlineConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_4597;

public final class IrisCompat {

    private static final boolean IRIS_PRESENT;
    private static final Method GET_INSTANCE;
    private static final Method IS_SHADER_PACK_IN_USE;

    private static Object cachedInstance;
    /**
     * 50,000,000 ns is 50 ms, so a call 30 ms after the last query returns the cached answer while
     * one 60 ms after queries Iris again.
     */
    private static final long CACHE_TTL_NANOS = 50_000_000L;
    private static long activeStamp;
    private static boolean activeCached;

    private static boolean phaseInit;
    private static boolean phaseOk;
    private static Method mGetPipelineManager;
    private static Method mGetPipelineNullable;
    private static Method mGetPhase;
    private static Method mSetPhase;
    private static Object phaseNoneValue;

    private static boolean bypassInit;
    private static Field fBypass;

    static {
        boolean present = false;
        Method getInstance = null;
        Method isInUse = null;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            getInstance = apiClass.getMethod("getInstance");
            isInUse = apiClass.getMethod("isShaderPackInUse");
            present = true;
            CytaDor.LOGGER.info("AS-Outline: Iris API v0 détectée, compat mode activable.");
        } catch (Throwable t) {
            CytaDor.LOGGER.info("AS-Outline: Iris non détecté.");
        }
        IRIS_PRESENT = present;
        GET_INSTANCE = getInstance;
        IS_SHADER_PACK_IN_USE = isInUse;
        activeStamp = 0L;
        activeCached = false;
        phaseInit = false;
        phaseOk = false;
    }

    private IrisCompat() {
    }

    public static boolean isShaderPackActive() {
        if (!IRIS_PRESENT) {
            return false;
        }
        long now = System.nanoTime();
        // The difference of two nanoTime values is used, which stays correct even if the clock
        // values themselves are negative.
        if (now - activeStamp < CACHE_TTL_NANOS) {
            return activeCached;
        }
        // The stamp moves before the query, so a failing query also caches false for the next 50
        // ms.
        activeStamp = now;
        try {
            if (cachedInstance == null) {
                // The API instance is fetched once and reused for later queries.
                cachedInstance = GET_INSTANCE.invoke(null);
            }
            Object result = IS_SHADER_PACK_IN_USE.invoke(cachedInstance);
            // A null or non-Boolean result counts as inactive.
            activeCached = result instanceof Boolean b && b;
        } catch (Throwable t) {
            activeCached = false;
        }
        return activeCached;
    }

    public static boolean useDeferredOutline() {
        return isShaderPackActive() || OutlineConfig.forceDeferred;
    }

    public static class_4597.class_4598 unwrap(class_4597 source) {
        return unwrapInternal(source, 0);
    }

    @SuppressWarnings("unchecked")
    private static void initPhase() {
        if (phaseInit) {
            return;
        }
        // Set first, so a failed lookup is not retried; phaseOk then stays false and every phase
        // method does nothing.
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
            // The NONE constant is resolved once here; if the enum lacks it, valueOf throws and
            // phase control stays off.
            Object none = Enum.valueOf((Class<Enum>) phaseClass, "NONE");
            phaseNoneValue = none;
            phaseOk = true;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris OK (runes main shader-safe).");
        } catch (Throwable t) {
            phaseOk = false;
            CytaDor.LOGGER.info("AS-Outline: contrôle de phase Iris indispo ({}).", t.toString());
        }
    }

    private static Object pipeline() throws Exception {
        // Both calls run each time, so the pipeline is read fresh and can be null, which every
        // caller checks.
        Object pm = mGetPipelineManager.invoke(null);
        return mGetPipelineNullable.invoke(pm);
    }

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
            // Returns the enum constant's name, or null when the pipeline or phase is absent or
            // the call fails.
            return phase == null ? null : ((Enum<?>) phase).name();
        } catch (Throwable t) {
            return null;
        }
    }

    // Switches the Iris pipeline to phase NONE and returns the previous phase.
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
            // The previous phase is read before the change so restorePhase can put it back; null
            // means nothing was changed or the lookup failed.
            Object prev = mGetPhase.invoke(p);
            mSetPhase.invoke(p, phaseNoneValue);
            return prev;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the field's old value for restoreBypass; false is returned both when the field is
     * unavailable and when reading or writing it fails.
     */
    public static boolean setBypass(boolean value) {
        initBypass();
        if (fBypass == null) {
            return false;
        }
        try {
            boolean prev = fBypass.getBoolean(null);
            fBypass.setBoolean(null, value);
            return prev;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Does not call initBypass, so before any setBypass call it does nothing.
     */
    public static void restoreBypass(boolean prev) {
        if (fBypass == null) {
            return;
        }
        try {
            fBypass.setBoolean(null, prev);
        } catch (Throwable ignored) {
        }
    }

    private static void initBypass() {
        if (bypassInit) {
            return;
        }
        bypassInit = true;
        try {
            // A static declared field, read and written with a null target; setAccessible allows
            // access when it is not public.
            fBypass = Class.forName("net.irisshaders.iris.vertices.ImmediateState")
                    .getDeclaredField("bypass");
            fBypass.setAccessible(true);
            CytaDor.LOGGER.info("AS-Outline: Iris ImmediateState.bypass resolu.");
        } catch (Throwable t) {
            fBypass = null;
        }
    }

    public static void restorePhase(Object prev) {
        // A null previous phase, as setPhaseNone returns on any failure, is ignored, so passing
        // its result back is always allowed.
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

    // Searches the instance fields of wrapping sources (up to a few levels) for the underlying immediate buffer source.
    private static class_4597.class_4598 unwrapInternal(class_4597 source, int depth) {
        if (source == null) {
            return null;
        }
        // Checked before the depth limit, so a direct class_4598 is returned at any depth.
        if (source instanceof class_4597.class_4598 direct) {
            return direct;
        }
        // Wrappers at depths 0 to 4 are searched, so the buffer is found through at most five
        // nested wrappers.
        if (depth > 4) {
            return null;
        }
        Class<?> cls = source.getClass();
        // Walks superclasses too, so fields declared on a parent wrapper are also searched.
        for (Class<?> current = cls; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field f : current.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object value = f.get(source);
                    // The first field holding a class_4598 directly is returned before deeper
                    // wrappers are explored.
                    if (value instanceof class_4597.class_4598 bs) {
                        return bs;
                    }
                    // A wrapper that refers to itself is skipped to avoid recursing on the same
                    // object.
                    if (!(value instanceof class_4597 nested) || nested == source) {
                        continue;
                    }
                    class_4597.class_4598 result = unwrapInternal(nested, depth + 1);
                    if (result != null) {
                        return result;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }
}
