// Stand-in for FML's ModContainer (not served by any registry), for the astoutline build: one loaded mod.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) {
        this.info = info;
    }

    public String getModId() { return info.getModId(); }

    public IModInfo getModInfo() { return info; }
}
