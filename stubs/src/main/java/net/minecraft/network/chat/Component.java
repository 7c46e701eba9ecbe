// Stand-in for net.minecraft.network.chat.Component (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.network.chat;

public class Component {
}
