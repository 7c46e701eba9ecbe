// Stand-in for NeoForge's IModInfo (not served by any registry), for the astoutline build: a loaded mod's id, display
// name and version, as its metadata gives them.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    Version getVersion();

    /** The mod's version; toString() is the version text. */
    record Version(String text) {
        @Override
        public String toString() { return text; }
    }

    static IModInfo of(String modId, String displayName, String version) {
        Version v = new Version(version);
        return new IModInfo() {
            @Override public String getModId() { return modId; }
            @Override public String getDisplayName() { return displayName; }
            @Override public Version getVersion() { return v; }
        };
    }
}
