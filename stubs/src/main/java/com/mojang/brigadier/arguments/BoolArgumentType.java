// Stand-in for com.mojang.brigadier.arguments.BoolArgumentType (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
