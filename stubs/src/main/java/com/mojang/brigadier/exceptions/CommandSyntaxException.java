// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
