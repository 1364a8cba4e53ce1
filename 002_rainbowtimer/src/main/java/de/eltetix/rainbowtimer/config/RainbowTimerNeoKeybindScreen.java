/*
 * Lets the player rebind the four timer key mappings from NeoKeyMappings. Each row has a key
 * button that starts a capture and an X button that unbinds that row's key. While a capture is
 * pending, keyPressed takes the next key and binds it, or unbinds the mapping if the key is ESC.
 * selectedMapping and selectedButton track at most one pending capture and are cleared together. A
 * back button returns to the parent screen, and an extra button opens the milestone screen with
 * this screen as its parent.
 */
package de.eltetix.rainbowtimer.config;

import com.mojang.blaze3d.platform.InputConstants;

import de.eltetix.rainbowtimer.feature.MilestoneSettings;
import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.input.NeoKeyMappings;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class RainbowTimerNeoKeybindScreen extends Screen {
    private static final int CONTROL_WIDTH = 300;
    private final Screen parent;
    /**
     * Set together by beginCapture and cleared together by keyPressed, the X buttons and unbind
     * all. While non-null, the next key press rebinds this mapping.
     */
    private KeyMapping selectedMapping;
    private Button selectedButton;

    public RainbowTimerNeoKeybindScreen(Screen parent) {
        super(Component.literal(LanguageText.tr("RainbowTimer Tasten", "RainbowTimer Keys")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Centers the 300-pixel column, so a screen width of 400 gives x = 50. Rows then sit 26
        // pixels apart from y = 52.
        int x = width / 2 - CONTROL_WIDTH / 2;
        int y = 52;
        addKeybindRow(x, y, LanguageText.tr("Start / Pause / Weiter", "Start / pause / resume"), NeoKeyMappings.startPause());
        y += 26;
        addKeybindRow(x, y, LanguageText.tr("Timer-Anzeige ein / aus", "Toggle timer HUD"), NeoKeyMappings.toggleHud());
        y += 26;
        addKeybindRow(x, y, LanguageText.tr("Config öffnen", "Open config"), NeoKeyMappings.openConfig());
        y += 26;
        addKeybindRow(x, y, LanguageText.tr("Sicherer Reset", "Safe reset"), NeoKeyMappings.safeReset());
        y += 30;
        addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Meilensteine öffnen...", "Open milestones...")
                        + " (" + MilestoneSettings.customMilestones().size() + ")"),
                        button -> minecraft.setScreenAndShow(new RainbowTimerNeoMilestoneScreen(this)))
                .bounds(x, y, CONTROL_WIDTH, 20).build());
        y += 26;
        // Unbinds all four mappings and drops any pending capture. rebuildWidgets runs init again,
        // so every row label shows its new unbound state.
        addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Alle Tasten entfernen", "Unbind all keys")), button -> {
            NeoKeyMappings.unbind(NeoKeyMappings.startPause());
            NeoKeyMappings.unbind(NeoKeyMappings.toggleHud());
            NeoKeyMappings.unbind(NeoKeyMappings.openConfig());
            NeoKeyMappings.unbind(NeoKeyMappings.safeReset());
            selectedMapping = null;
            selectedButton = null;
            rebuildWidgets();
        }).bounds(x, y, CONTROL_WIDTH, 20).build());
        addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Zurück zu Einstellungen", "Back to settings")),
                        button -> onClose())
                .bounds(x, height - 28, CONTROL_WIDTH, 20).build());
    }

    private void addKeybindRow(int x, int y, String label, KeyMapping mapping) {
        // The key button is 300 - 28 - 4 = 268 wide, and the X button starts at x + 272, leaving a
        // 4-pixel gap.
        int clearWidth = 28;
        Button keyButton = Button.builder(keybindLabel(label, mapping), button -> beginCapture(label, mapping, button))
                .bounds(x, y, CONTROL_WIDTH - clearWidth - 4, 20).build();
        addRenderableWidget(keyButton);
        addRenderableWidget(Button.builder(Component.literal("X"), button -> {
            NeoKeyMappings.unbind(mapping);
            // A pending capture is cancelled only if it belongs to this row, so a later key press
            // cannot rebind a key that was just cleared.
            if (selectedMapping == mapping) {
                selectedMapping = null;
                selectedButton = null;
            }
            keyButton.setMessage(keybindLabel(label, mapping));
        }).bounds(x + CONTROL_WIDTH - clearWidth, y, clearWidth, 20).build());
    }

    private void beginCapture(String label, KeyMapping mapping, Button button) {
        // The earlier row's label string is not stored, so actionName rebuilds it from the mapping
        // to undo that row's "press a key" prompt.
        if (selectedButton != null && selectedMapping != null) {
            selectedButton.setMessage(keybindLabel(actionName(selectedMapping), selectedMapping));
        }
        selectedMapping = mapping;
        selectedButton = button;
        button.setMessage(Component.literal(label + ": > " + LanguageText.tr("Taste drücken", "Press a key") + " <"));
    }

    private Component keybindLabel(String label, KeyMapping mapping) {
        return Component.literal(label + ": ").append(mapping.getTranslatedKeyMessage());
    }

    /**
     * Maps a mapping back to its row label by identity; any mapping that is not one of the first
     * three gets the safe-reset label.
     */
    private String actionName(KeyMapping mapping) {
        if (mapping == NeoKeyMappings.startPause()) return LanguageText.tr("Start / Pause / Weiter", "Start / pause / resume");
        if (mapping == NeoKeyMappings.toggleHud()) return LanguageText.tr("Timer-Anzeige ein / aus", "Toggle timer HUD");
        if (mapping == NeoKeyMappings.openConfig()) return LanguageText.tr("Config öffnen", "Open config");
        return LanguageText.tr("Sicherer Reset", "Safe reset");
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // While capturing, the state is cleared first and true is returned. This keeps the press,
        // including ESC, away from the default screen key handling.
        if (selectedMapping != null) {
            KeyMapping mapping = selectedMapping;
            Button button = selectedButton;
            selectedMapping = null;
            selectedButton = null;
            if (input.key() == GLFW.GLFW_KEY_ESCAPE) {
                NeoKeyMappings.unbind(mapping);
            } else {
                NeoKeyMappings.setKey(mapping, InputConstants.getKey(input));
            }
            if (button != null) {
                button.setMessage(keybindLabel(actionName(mapping), mapping));
            }
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The translucent dark fill is drawn first, so the widgets and the centered title and hint
        // appear on top of it.
        graphics.fill(0, 0, width, height, 0xD0101010);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal(LanguageText.tr(
                "Button anklicken und Taste drücken - ESC entfernt die Belegung",
                "Click a button and press a key - ESC unbinds it"
        )), width / 2, 38, 0xFFBDBDBD);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
