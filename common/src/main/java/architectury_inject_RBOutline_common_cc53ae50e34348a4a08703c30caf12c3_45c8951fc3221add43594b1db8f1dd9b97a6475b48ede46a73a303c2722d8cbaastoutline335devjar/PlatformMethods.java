package architectury_inject_RBOutline_common_cc53ae50e34348a4a08703c30caf12c3_45c8951fc3221add43594b1db8f1dd9b97a6475b48ede46a73a303c2722d8cbaastoutline335devjar;

/**
 * Architectury platform stub for the Fabric target.
 */
public final class PlatformMethods {
    /**
     * @return The current target ({@code "fabric"}).
     */
    public static String getCurrentTarget() {
        // Always returns this constant; nothing is looked up at runtime.
        return "fabric";
    }
}
