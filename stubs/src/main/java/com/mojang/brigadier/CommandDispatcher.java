// Stand-in for com.mojang.brigadier.CommandDispatcher (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.brigadier;

public class CommandDispatcher {
}
