/*
 * Names the mod-loader platform this build targets, as a fixed string.
 */
package architectury_inject_RBOutline_common_cc53ae50e34348a4a08703c30caf12c3_0617f9e6ee6de2e685c9b32d14406730cfe18d828f195c0d04a6e9f7dd32a9d1astoutline300devjar;

public final class PlatformMethods {
    /**
     * No runtime detection happens; every call returns the same constant.
     */
    public static String getCurrentTarget() {
        return "neoforge";
    }
}
