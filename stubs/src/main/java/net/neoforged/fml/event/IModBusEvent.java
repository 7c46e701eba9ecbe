// Stand-in for FML's IModBusEvent (not served by any registry), for the astoutline build: marks the events posted
// on a mod's own bus rather than on NeoForge.EVENT_BUS.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
