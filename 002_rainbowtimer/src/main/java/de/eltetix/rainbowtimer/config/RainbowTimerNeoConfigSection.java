/*
 * Extends the NeoForge config section screen with four extra rows. These open the key binding
 * screen, switch the milestone overlay on or off, cycle the milestone interval, and open the
 * custom milestone screen. The toggle and interval buttons change MilestoneSettings directly and
 * then relabel themselves. The two screen buttons pass this section as their parent, so closing
 * those screens returns here. All text is picked in German or English through LanguageText.tr.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.feature.MilestoneSettings;
import de.eltetix.rainbowtimer.i18n.LanguageText;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

public final class RainbowTimerNeoConfigSection extends ConfigurationScreen.ConfigurationSectionScreen {
    public RainbowTimerNeoConfigSection(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
        super(parent, type, modConfig, title);
    }

    /**
     * Each Element pairs a name, a description and its button. The buttons are created here, so
     * their labels show the settings as they were when this list was built.
     */
    @Override
    protected Collection<? extends ConfigurationScreen.ConfigurationSectionScreen.Element> createSyntheticValues() {
        Button keyButton = Button.builder(Component.literal(LanguageText.tr("Tasten öffnen...", "Open keys...")),
                        button -> minecraft.setScreenAndShow(new RainbowTimerNeoKeybindScreen(this)))
                .width(150).build();
        Button milestoneButton = Button.builder(milestoneLabel(), button -> {
                    // After the setting changes, the button's label is recomputed at once, so the
                    // row shows the new state without rebuilding the screen.
                    MilestoneSettings.toggle();
                    button.setMessage(milestoneLabel());
                }).width(150).build();
        Button intervalButton = Button.builder(milestoneIntervalLabel(), button -> {
                    MilestoneSettings.cycleIntervalMinutes();
                    button.setMessage(milestoneIntervalLabel());
                }).width(150).build();
        // The milestone count in the label is read only when the button is built, so it does not
        // update while this screen stays open.
        Button customMilestoneButton = Button.builder(Component.literal(LanguageText.tr("Öffnen...", "Open...") + " ("
                        + MilestoneSettings.customMilestones().size() + ")"),
                button -> minecraft.setScreenAndShow(new RainbowTimerNeoMilestoneScreen(this))).width(150).build();
        return List.of(
                new Element(Component.literal(LanguageText.tr("Tasten", "Keys")),
                        Component.literal(LanguageText.tr(
                                "Start/Pause, HUD, Config und sicherer Reset. Anfangs ist nichts belegt.",
                                "Start/pause, HUD, config and safe reset. Everything starts unbound."
                        )), keyButton, false),
                new Element(Component.literal(LanguageText.tr("Meilenstein-Einblendung", "Milestone overlay")),
                        Component.literal(LanguageText.tr(
                                "Blendet erreichte Meilensteine ungefähr 3,5 Sekunden groß ein.",
                                "Shows reached milestones as a large overlay for about 3.5 seconds."
                        )), milestoneButton, false),
                new Element(Component.literal(LanguageText.tr("Meilenstein-Abstand", "Milestone interval")),
                        Component.literal(LanguageText.tr(
                                "Wählbar: 10, 15, 30, 45 oder 60 Minuten.",
                                "Choose 10, 15, 30, 45, or 60 minutes."
                        )), intervalButton, false),
                new Element(Component.literal(LanguageText.tr("Eigene Meilensteine", "Custom milestones")),
                        Component.literal(LanguageText.tr(
                                "Bis zu 20 eigene Zeiten mit optionaler Nachricht.",
                                "Up to 20 custom times with an optional message."
                        )), customMilestoneButton, false)
        );
    }

    private static Component milestoneLabel() {
        return Component.literal(MilestoneSettings.enabled()
                ? LanguageText.tr("AN", "ON")
                : LanguageText.tr("AUS", "OFF"));
    }

    /**
     * The interval label shows 60 as "1 hour" and every other value as minutes, so 15 shows as "15
     * minutes".
     */
    private static Component milestoneIntervalLabel() {
        int minutes = MilestoneSettings.intervalMinutes();
        return Component.literal(minutes == 60
                ? LanguageText.tr("1 Stunde", "1 hour")
                : minutes + LanguageText.tr(" Minuten", " minutes"));
    }
}
