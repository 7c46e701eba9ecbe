// Stand-in for net.neoforged.fml.common.EventBusSubscriber (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.neoforged.fml.common;

public class EventBusSubscriber {
}
