// Stand-in for net.minecraft.commands.Commands (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.commands;

public class Commands {
}
