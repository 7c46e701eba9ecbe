// Stand-in for net.minecraft.server.permissions.PermissionSet (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.server.permissions;

public class PermissionSet {
}
