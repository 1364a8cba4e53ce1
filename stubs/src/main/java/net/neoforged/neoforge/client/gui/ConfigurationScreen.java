// Stand-in for NeoForge's ConfigurationScreen: opens the mod's section screen; values are edited in the toml file.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

/**
 * Shows one button for each of the mod's configs, which opens the screen made by the given section
 * factory, and a Done button that goes back to the parent screen.
 */
public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;
    private final SectionFactory sectionFactory;

    public ConfigurationScreen(ModContainer container, Screen parent, SectionFactory sectionFactory) {
        super(Component.literal("Configuration: " + container.getModId()));
        this.container = container;
        this.parent = parent;
        this.sectionFactory = sectionFactory;
    }

    @Override
    protected void init() {
        int y = 40;
        // Unlike NeoForge, which titles each section button after its config's type, every button
        // here reads Client settings.
        for (ModConfig config : container.getConfigs()) {
            Component title = Component.literal("Client settings");
            addRenderableWidget(Button.builder(title,
                    button -> minecraft.setScreen(sectionFactory.create(this, config.getType(), config, title)))
                    .bounds(width / 2 - 100, y, 200, 20).build());
            y += 24;
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(width / 2 - 100, height - 28, 200, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @FunctionalInterface
    public interface SectionFactory {
        Screen create(ConfigurationScreen parent, ModConfig.Type type, ModConfig config, Component title);
    }

    /** Shows the mod's synthetic rows (a label and its widget each) and Done. */
    public static class ConfigurationSectionScreen extends Screen {
        private final Screen parent;
        private final ModConfig modConfig;

        public ConfigurationSectionScreen(Screen parent, ModConfig.Type type, ModConfig modConfig, Component title) {
            super(title);
            this.parent = parent;
            this.modConfig = modConfig;
        }

        protected Collection<? extends Element> createSyntheticValues() {
            return List.of();
        }

        @Override
        protected void init() {
            int y = 30;
            Component values = Component.literal("Values: config/" + modConfig.getFileName());
            addRenderableWidget(new Label(values, width / 2 - 155, y));
            // Unlike NeoForge, which builds editable rows from the config's values, this stub
            // shows only the file-path label and the synthetic rows.
            for (Element element : new ArrayList<>(createSyntheticValues())) {
                y += 24;
                addRenderableWidget(new Label(element.name(), width / 2 - 155, y));
                AbstractWidget widget = element.widget();
                widget.x = width / 2 + 5;
                widget.y = y;
                addRenderableWidget(widget);
            }
            addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                    .bounds(width / 2 - 100, height - 28, 200, 20).build());
        }

        @Override
        public void onClose() {
            minecraft.setScreen(parent);
        }

        public record Element(Component name, Component tooltip, AbstractWidget widget, boolean undoable) {
        }

        private static final class Label extends AbstractWidget {
            private Label(Component text, int x, int y) {
                super(x, y, 150, 20, text);
            }

            @Override
            protected String kind() {
                return "label";
            }
        }
    }
}
