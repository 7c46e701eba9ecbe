// Stand-in for Minecraft's PermissionSet (not served by any registry), for the astoutline build: the permissions a
// command source holds; only ALL_PERMISSIONS is used.
package net.minecraft.server.permissions;

public final class PermissionSet {
    public static final PermissionSet ALL_PERMISSIONS = new PermissionSet("all");

    private final String name;

    private PermissionSet(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "PermissionSet[" + name + "]"; }
}
