/*
 * Registers the mod's configuration screen with Mod Menu; the factory builds it around the parent
 * screen and the shared config from the client entrypoint.
 */
package de.eltetix.rainbowtimer.integration;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import de.eltetix.rainbowtimer.client.RainbowTimerClient;
import de.eltetix.rainbowtimer.config.RainbowTimerConfigScreen;

public final class RainbowTimerModMenu implements ModMenuApi {
    @Override public ConfigScreenFactory<?> getModConfigScreenFactory() { return screen -> new RainbowTimerConfigScreen(screen, RainbowTimerClient.getConfig());
    }
}
