// Stand-in for Fabric Loader's Version (not served by any registry), for the astoutline build: a mod's version as
// its metadata writes it.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();

    static Version of(String text) {
        return () -> text;
    }
}
