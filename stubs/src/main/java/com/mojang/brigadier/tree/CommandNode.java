// Stand-in for com.mojang.brigadier.tree.CommandNode (host class not served by any registry), for the astoutline build: only the members the build calls.
package com.mojang.brigadier.tree;

public class CommandNode {
}
