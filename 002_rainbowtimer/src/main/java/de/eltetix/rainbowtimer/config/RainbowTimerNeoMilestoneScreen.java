/*
 * Builds the milestone settings screen: two on/off buttons, an interval cycler, scroll arrows, a
 * time and message entry row, a scrollable list of custom milestones, and footer buttons. Each
 * change is written straight to MilestoneSettings. The screen is then redrawn by rebuildWidgets,
 * which runs init again, so the rows and labels are recomputed from the settings. Only
 * scrollOffset lives on this screen across rebuilds, and init clamps it before laying out at most
 * five rows.
 */
package de.eltetix.rainbowtimer.config;

import de.eltetix.rainbowtimer.feature.CustomMilestone;
import de.eltetix.rainbowtimer.feature.MilestoneSettings;
import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.timer.TimeParser;
import de.eltetix.rainbowtimer.timer.TimerFormatter;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RainbowTimerNeoMilestoneScreen extends Screen {

    private static final int CONTROL_WIDTH = 300;
    private static final int INVALID_TEXT_COLOR = 0xFFFF5555;

    private final Screen parent;
    private EditBox timeBox;
    private EditBox messageBox;
    /**
     * Index of the first listed milestone. It is kept between 0 and the milestone count minus the
     * visible rows.
     */
    private int scrollOffset;

    public RainbowTimerNeoMilestoneScreen(Screen parent) {
        super(Component.literal(LanguageText.tr("Eigene Meilensteine", "Custom Milestones")));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int left = width / 2 - CONTROL_WIDTH / 2;
        // Control rows are 24 pixels apart from y = 52, so the list starts at 52 + 24 + 24 + 24 =
        // 124. The handlers below pass that same value to visibleRows.
        int y = 52;

        addRenderableWidget(Button.builder(allMilestonesLabel(), button -> {
            MilestoneSettings.toggle();
            // The label is read back from the settings after the change, so the button shows the
            // new state without a rebuild.
            button.setMessage(allMilestonesLabel());
        }).bounds(left, y, 148, 20).build());

        addRenderableWidget(Button.builder(recurringLabel(), button -> {
            MilestoneSettings.setRecurringEnabled(!MilestoneSettings.recurringEnabled());
            button.setMessage(recurringLabel());
        }).bounds(left + 152, y, 148, 20).build());

        y += 24;
        addRenderableWidget(Button.builder(intervalLabel(), button -> {
            MilestoneSettings.cycleIntervalMinutes();
            button.setMessage(intervalLabel());
        }).bounds(left, y, 244, 20).build());

        // Arrows go through scroll, which only rebuilds when the offset really moves.
        addRenderableWidget(Button.builder(Component.literal("▲"), button -> scroll(-1))
                .bounds(left + 248, y, 24, 20).build());
        addRenderableWidget(Button.builder(Component.literal("▼"), button -> scroll(1))
                .bounds(left + 276, y, 24, 20).build());

        y += 24;
        timeBox = new EditBox(font, left, y, 88, 20, Component.literal(LanguageText.tr("Zeit", "Time")));
        timeBox.setMaxLength(24);
        timeBox.setHint(Component.literal("0:05:30"));
        addRenderableWidget(timeBox);

        messageBox = new EditBox(font, left + 92, y, 160, 20, Component.literal(LanguageText.tr("Nachricht", "Message")));
        // Same cap that CustomMilestone trims messages to.
        messageBox.setMaxLength(CustomMilestone.MAX_MESSAGE_LENGTH);
        messageBox.setHint(Component.literal(LanguageText.tr("z. B. Nether!", "e.g. Nether!")));
        addRenderableWidget(messageBox);

        addRenderableWidget(Button.builder(Component.literal("+"), button -> addMilestone())
                .bounds(left + 256, y, 44, 20).build());

        y += 24;
        int visible = visibleRows(y);
        // Clamping before indexing keeps a list that has shrunk from leaving the offset past its
        // end. For example, 3 milestones with 5 visible rows force offset 0.
        clampScroll(visible);
        List<CustomMilestone> milestones = MilestoneSettings.customMilestones();
        int end = Math.min(milestones.size(), scrollOffset + visible);
        for (int index = scrollOffset; index < end; index++) {
            CustomMilestone milestone = milestones.get(index);
            // Effectively final copy, so the delete button removes the index this row had when it
            // was built.
            int rowIndex = index;
            String label = TimerFormatter.formatMilestone(milestone.timeMillis(), TimerDisplayFormat.DIGITAL);
            if (!milestone.message().isBlank()) label += " – " + milestone.message();
            addRenderableWidget(Button.builder(Component.literal(label), button -> {
                // Only fills the entry boxes from this row; the stored milestone is not changed
                // here.
                timeBox.setValue(TimerFormatter.formatMilestone(milestone.timeMillis(), TimerDisplayFormat.DIGITAL));
                messageBox.setValue(milestone.message());
            }).bounds(left, y, CONTROL_WIDTH - 36, 20).build());
            addRenderableWidget(Button.builder(Component.literal("X"), button -> {
                MilestoneSettings.removeCustomMilestone(rowIndex);
                // Re-clamps against the list top of 124, so deleting the last row of a scrolled
                // page pulls the view back.
                clampScroll(visibleRows(52 + 24 + 24 + 24));
                rebuildWidgets();
            }).bounds(left + CONTROL_WIDTH - 32, y, 32, 20).build());
            y += 22;
        }

        addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Alle eigenen löschen", "Delete all custom")), button -> {
            MilestoneSettings.clearCustomMilestones();
            // The list is empty now, so the only valid offset is 0.
            scrollOffset = 0;
            rebuildWidgets();
        }).bounds(left, height - 28, 148, 20).build());

        addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Fertig", "Done")), button -> onClose())
                .bounds(left + 152, height - 28, 148, 20).build());
    }

    /**
     * A parse failure (IllegalArgumentException), a time of zero or less, or a false result from
     * addCustomMilestone turns the time text red and leaves the list alone.
     */
    private void addMilestone() {
        try {
            long timeMillis = TimeParser.parseMillis(timeBox.getValue());
            if (timeMillis <= 0L || !MilestoneSettings.addCustomMilestone(timeMillis, messageBox.getValue())) {
                timeBox.setTextColor(INVALID_TEXT_COLOR);
                return;
            }
            // Jumps to the last page so the newest end of the list shows. For example, 8
            // milestones with 5 rows gives offset 3. The rebuild replaces both entry boxes, so a
            // red colour does not carry over.
            scrollOffset = Math.max(0, MilestoneSettings.customMilestones().size() - visibleRows(52 + 24 + 24 + 24));
            rebuildWidgets();
        } catch (IllegalArgumentException exception) {
            timeBox.setTextColor(INVALID_TEXT_COLOR);
        }
    }

    /**
     * Moves one row within 0 to count minus visible rows. Pressing an arrow at either end changes
     * nothing and does not rebuild.
     */
    private void scroll(int direction) {
        int maxScroll = Math.max(0, MilestoneSettings.customMilestones().size() - visibleRows(52 + 24 + 24 + 24));
        int newScroll = Math.max(0, Math.min(maxScroll, scrollOffset + direction));
        if (newScroll != scrollOffset) {
            scrollOffset = newScroll;
            rebuildWidgets();
        }
    }

    /**
     * Counts 22-pixel rows between listTop and 52 pixels above the bottom, clamped to 1..5. For
     * example, height 240 and top 124 gives (240 − 52 − 124) / 22 = 2 rows.
     */
    private int visibleRows(int listTop) {
        return Math.max(1, Math.min(5, (height - 52 - listTop) / 22));
    }

    private void clampScroll(int visible) {
        int count = MilestoneSettings.customMilestones().size();
        int maxScroll = Math.max(0, count - visible);
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
    }

    private Component allMilestonesLabel() {
        return Component.literal(LanguageText.tr("Alle", "All") + ": " + (MilestoneSettings.enabled()
                ? LanguageText.tr("AN", "ON") : LanguageText.tr("AUS", "OFF")));
    }

    private Component recurringLabel() {
        return Component.literal(LanguageText.tr("Regelmäßig", "Recurring") + ": " + (MilestoneSettings.recurringEnabled()
                ? LanguageText.tr("AN", "ON") : LanguageText.tr("AUS", "OFF")));
    }

    private Component intervalLabel() {
        int minutes = MilestoneSettings.intervalMinutes();
        // Exactly 60 reads as one hour; every other value is shown in minutes.
        return Component.literal(LanguageText.tr("Abstand", "Interval") + ": " + (minutes == 60
                ? LanguageText.tr("1 Std.", "1 hr") : minutes + " min"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn first, so the widgets from super and the text after them appear on
        // top of it.
        graphics.fill(0, 0, width, height, 0xD0101010);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 18, 0xFFFFFFFF);
        graphics.centeredText(font,
                Component.literal(LanguageText.tr("Zeit anklicken zum Bearbeiten • maximal 20", "Click a time to edit it • maximum 20")),
                width / 2, 38, 0xFFBDBDBD);
    }

    @Override
    public void onClose() {
        // Returns to the screen this one was opened from.
        minecraft.setScreenAndShow(parent);
    }
}
