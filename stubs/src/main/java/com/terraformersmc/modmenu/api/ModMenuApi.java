// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint, which gives the mod's config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /**
     * Abstract here; Mod Menu gives a default whose factory makes null screens.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
