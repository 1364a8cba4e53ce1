/*
 * Builds a paged settings screen for the timer HUD whose controls edit a working copy of the timer
 * configuration and separate milestone fields, never the live objects directly. Each page is
 * assembled by init, and every page change, scroll or structural edit calls rebuildWidgets, which
 * discards the widgets and runs init again from the page, scroll offsets and preset slot kept in
 * fields. The render pass draws a styled preview of a fixed duration from the draft, then
 * page-specific hints and row labels. Done copies the draft into the live config, saves it and
 * passes the milestone values to MilestoneSettings; closing any other way drops the edits. Key
 * bindings are the exception and are written to RainbowTimerKeyMappings as soon as they change.
 */
package de.eltetix.rainbowtimer.config;

import com.mojang.blaze3d.platform.InputConstants;

import de.eltetix.rainbowtimer.feature.CustomMilestone;
import de.eltetix.rainbowtimer.feature.MilestoneSettings;
import de.eltetix.rainbowtimer.i18n.LanguageText;
import de.eltetix.rainbowtimer.input.RainbowTimerKeyMappings;
import de.eltetix.rainbowtimer.render.TimerHudRenderer;
import de.eltetix.rainbowtimer.sound.TimerSounds;
import de.eltetix.rainbowtimer.timer.TimeParser;
import de.eltetix.rainbowtimer.timer.TimerFormatter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Every widget callback writes into the draft or into this screen's own fields; anything that must
 * outlive a rebuild is kept in a field, because init recreates every widget from scratch.
 */
public final class RainbowTimerConfigScreen extends Screen {
    /**
     * All pages lay out one centered 300-pixel column; half-width controls are 148 wide with a
     * 4-pixel gap, which adds back up to 300.
     */
    private static final int CONTROL_WIDTH = 300;
    private static final int CONTROL_HEIGHT = 20;
    /**
     * Both colors are opaque ARGB values for edit-box text: white while the input is accepted, red
     * when a hex value or milestone entry is rejected.
     */
    private static final int VALID_TEXT_COLOR = 0xFFFFFFFF;
    private static final int INVALID_TEXT_COLOR = 0xFFFF5555;

    /**
     * The first hex row sits at y 130 because the page's toggle, count and Randomize rows fill y
     * 58 to 126 above it, and rows repeat every 21 pixels after that.
     */
    private static final int HEX_LABEL_WIDTH = 64;
    private static final int HEX_LOCK_WIDTH = 26;
    private static final int HEX_ROW_GAP = 21;
    private static final int HEX_FIRST_ROW_Y = 130;
    /**
     * Reserves the space under the hex rows for the status line drawn at height minus 64 and the
     * navigation and action rows at height minus 46 and minus 24.
     */
    private static final int HEX_CONTENT_BOTTOM_MARGIN = 72;

    /**
     * Cycle order for the interval button; nextMilestoneInterval walks this array and wraps from
     * the last entry back to the first.
     */
    private static final int[] MILESTONE_INTERVALS = {10, 15, 30, 45, 60};
    /**
     * A fixed duration shown as the preview at the top of every page, so format and style changes
     * are visible without a running timer.
     */
    private static final long PREVIEW_MILLIS = 982_334_000L;

    private final Screen parent;
    /**
     * liveConfig is written only in saveAndClose; draft starts as a copy of it and takes every
     * control change, so leaving without Done discards those edits.
     */
    private final TimerConfig liveConfig;
    private TimerConfig draft;

    /**
     * The current page is a field so it survives rebuilds; init reads it to decide which page
     * builder runs.
     */
    private ConfigPage page = ConfigPage.DISPLAY;
    /**
     * Holds the edit box of each hex index shown in the current build; init nulls every slot first
     * so indexes scrolled away or on other pages keep no box from an earlier build.
     */
    private final EditBox[] hexBoxes = new EditBox[TimerConfig.MAX_HEX_COLOR_COUNT];
    /**
     * Index of the first hex row shown; clamped against the color count and visible rows before
     * each use.
     */
    private int hexScrollOffset;
    /**
     * Preset slot chosen on the presets page, kept in the range 0 to 4 by initHexPresetsPage.
     */
    private int selectedHexPresetSlot;
    private EditBox hexPresetNameBox;
    /**
     * Key capture state: beginKeyCapture sets both fields together and every exit clears both;
     * while selectedKeyMapping is non-null the next key press is bound instead of handled
     * normally.
     */
    private KeyMapping selectedKeyMapping;
    private Button selectedKeyButton;

    /**
     * Milestone values are drafted here instead of in TimerConfig because they come from and
     * return to MilestoneSettings; like the draft, they only take effect in saveAndClose.
     */
    private boolean milestonesEnabledDraft;
    private boolean recurringMilestonesEnabledDraft;
    private int milestoneIntervalMinutesDraft;
    private final List<CustomMilestone> customMilestonesDraft;
    private EditBox milestoneTimeBox;
    private EditBox milestoneMessageBox;
    /**
     * Index of the first custom milestone row shown on the Milestones page.
     */
    private int milestoneScrollOffset;

    /**
     * Snapshots every editable value when the screen opens; the ArrayList copy lets the page add,
     * replace and remove milestones without touching the list MilestoneSettings returned.
     */
    public RainbowTimerConfigScreen(Screen parent, TimerConfig liveConfig) {
        super(Component.literal(LanguageText.tr("RainbowTimer Einstellungen", "RainbowTimer Settings")));
        this.parent = parent;
        this.liveConfig = liveConfig;
        this.draft = liveConfig.copy();
        this.milestonesEnabledDraft = MilestoneSettings.enabled();
        this.recurringMilestonesEnabledDraft = MilestoneSettings.recurringEnabled();
        this.milestoneIntervalMinutesDraft = MilestoneSettings.intervalMinutes();
        this.customMilestonesDraft = new ArrayList<>(MilestoneSettings.customMilestones());
    }

    @Override
    protected void init() {
        for (int index = 0; index < hexBoxes.length; index++) {
            hexBoxes[index] = null;
        }

        // Centers the 300-pixel column; page content starts at y 58, below the title at 10, the
        // preview at 28 and the hint line at 43 drawn in extractRenderState.
        int left = this.width / 2 - CONTROL_WIDTH / 2;
        int y = 58;
        switch (page) {
            case DISPLAY -> initDisplayPage(left, y);
            case MILESTONES -> initMilestonesPage(left, y);
            case STYLE -> initStylePage(left, y);
            case HEX_COLORS -> initHexColorsPage(left, y);
            case HEX_PRESETS -> initHexPresetsPage(left, y);
            case SOUNDS -> initSoundsPage(left, y);
            case KEYBINDS -> initKeybindsPage(left, y);
            default -> {
            }
        }

        // The bottom rows are anchored to the screen height so they stay put whatever the page
        // holds; the scrolling pages size their lists to stop above them.
        int navigationY = this.height - 46;
        int actionsY = this.height - 24;

        // Page buttons wrap around, so from DISPLAY the left button leads to KEYBINDS; each label
        // names the target page, not the current one.
        this.addRenderableWidget(Button.builder(Component.literal("← " + page.previous().displayName()), button -> {
                    page = page.previous();
                    rebuildWidgets();
                })
                .bounds(this.width / 2 - 152, navigationY, 148, CONTROL_HEIGHT)
                .build());

        this.addRenderableWidget(Button.builder(Component.literal(page.next().displayName() + " →"), button -> {
                    page = page.next();
                    rebuildWidgets();
                })
                .bounds(this.width / 2 + 4, navigationY, 148, CONTROL_HEIGHT)
                .build());

        // Reset restores only drafted values and jumps to the first page; nothing is stored until
        // Done, and key bindings are left as they are.
        this.addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Zurücksetzen", "Reset")), button -> {
                    draft.resetDefaults();
                    milestonesEnabledDraft = true;
                    recurringMilestonesEnabledDraft = true;
                    // These values are the milestone defaults used by Reset; this default is also the
                    // interval that nextMilestoneInterval falls back to.
                    milestoneIntervalMinutesDraft = MilestoneSettings.DEFAULT_INTERVAL_MINUTES;
                    customMilestonesDraft.clear();
                    // The list is empty after the clear, so the only valid offset is 0.
                    milestoneScrollOffset = 0;
                    page = ConfigPage.DISPLAY;
                    rebuildWidgets();
                })
                .bounds(this.width / 2 - 152, actionsY, 148, CONTROL_HEIGHT)
                .build());

        this.addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Fertig", "Done")), button -> saveAndClose())
                .bounds(this.width / 2 + 4, actionsY, 148, CONTROL_HEIGHT)
                .build());
    }

    /**
     * Display page: position, size, time format, background, the X/Y offset pair and a milestone
     * shortcut row, each control writing straight into the draft through a setter or method
     * reference.
     */
    private void initDisplayPage(int x, int y) {
        this.addRenderableWidget(CycleButton.builder(position -> Component.literal(position.displayName()), draft.position())
                .withValues(TimerPosition.values())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal("Position"), (button, value) -> draft.setPosition(value)));
        y += 22;

        this.addRenderableWidget(new IntegerSlider(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                LanguageText.tr("Größe", "Size"), "%", TimerConfig.MIN_SIZE_PERCENT, TimerConfig.MAX_SIZE_PERCENT,
                draft.sizePercent(), draft::setSizePercent));
        y += 22;

        this.addRenderableWidget(CycleButton.builder(format ->
                        Component.literal(format.displayName()), draft.displayFormat())
                .withValues(TimerDisplayFormat.values())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Zeitformat", "Time format")),
                        (button, value) -> draft.setDisplayFormat(value)));
        y += 22;

        this.addRenderableWidget(CycleButton.onOffBuilder(draft.backgroundEnabled())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Schwarzer Hintergrund", "Dark background")),
                        (button, value) -> draft.setBackgroundEnabled(value)));
        y += 22;

        // The X and Y offset sliders share one row as two 148-pixel halves at x and x + 152.
        this.addRenderableWidget(new IntegerSlider(x, y, 148, CONTROL_HEIGHT,
                "X", " px", TimerConfig.MIN_X_OFFSET, TimerConfig.MAX_X_OFFSET, draft.xOffset(), draft::setXOffset));
        this.addRenderableWidget(new IntegerSlider(x + 152, y, 148, CONTROL_HEIGHT,
                "Y", " px", TimerConfig.MIN_Y_OFFSET, TimerConfig.MAX_Y_OFFSET, draft.yOffset(), draft::setYOffset));
        y += 22;

        // These two controls repeat the Milestones page's toggle and interval; both pages read and
        // write the same draft fields, so a change on one shows on the other after navigating.
        this.addRenderableWidget(CycleButton.onOffBuilder(milestonesEnabledDraft)
                .create(x, y, 148, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Meilensteine", "Milestones")),
                        (button, value) -> milestonesEnabledDraft = value));
        this.addRenderableWidget(Button.builder(
                        Component.literal(milestoneIntervalButtonLabel(milestoneIntervalMinutesDraft)),
                        button -> {
                            // The button relabels itself instead of rebuilding the page, because
                            // only its own text depends on the interval.
                            milestoneIntervalMinutesDraft = nextMilestoneInterval(milestoneIntervalMinutesDraft);
                            button.setMessage(Component.literal(milestoneIntervalButtonLabel(milestoneIntervalMinutesDraft)));
                        }).bounds(x + 152, y, 148, CONTROL_HEIGHT).build());
    }

    /**
     * Style page: preset, color mode, gradient direction, two preset colors, animation speed and
     * three text-effect toggles, all bound to the draft.
     */
    private void initStylePage(int x, int y) {
        this.addRenderableWidget(CycleButton.builder(preset -> Component.literal(preset.displayName()), draft.preset())
                .withValues(TimerPreset.values())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal("Preset"), (button, value) -> {
                            // A preset can change several other draft values, so the page is
                            // rebuilt for the remaining buttons to show the values the preset set.
                            draft.applyPreset(value);
                            rebuildWidgets();
                        }));
        y += 22;

        this.addRenderableWidget(CycleButton.builder(mode -> Component.literal(mode.displayName()), draft.colorMode())
                .withValues(TimerColorMode.values())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Farbmodus", "Color mode")),
                        (button, value) -> draft.setColorMode(value)));
        y += 22;

        this.addRenderableWidget(CycleButton.builder(direction -> Component.literal(direction.displayName()),
                        draft.gradientDirection())
                .withValues(GradientDirection.values())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Verlaufsrichtung", "Gradient direction")),
                        (button, value) -> draft.setGradientDirection(value)));
        y += 22;

        this.addRenderableWidget(CycleButton.builder(preset -> Component.literal(preset.displayName()), draft.primaryColor())
                .withValues(TimerColorPreset.values())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Farbe 1 (Preset)", "Color 1 (preset)")),
                        (button, value) -> draft.setPrimaryColor(value)));
        y += 22;

        this.addRenderableWidget(CycleButton.builder(preset -> Component.literal(preset.displayName()), draft.secondaryColor())
                .withValues(TimerColorPreset.values())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Farbe 2 (Preset)", "Color 2 (preset)")),
                        (button, value) -> draft.setSecondaryColor(value)));
        y += 22;

        this.addRenderableWidget(new IntegerSlider(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                LanguageText.tr("Animationsgeschwindigkeit", "Animation speed"), "%", TimerConfig.MIN_SPEED_PERCENT, TimerConfig.MAX_SPEED_PERCENT,
                draft.rainbowSpeedPercent(), draft::setRainbowSpeedPercent));
        y += 22;

        this.addRenderableWidget(CycleButton.onOffBuilder(draft.boldText())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Fett", "Bold")),
                        (button, value) -> draft.setBoldText(value)));
        y += 22;

        this.addRenderableWidget(CycleButton.onOffBuilder(draft.textShadow())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Textschatten", "Text shadow")),
                        (button, value) -> draft.setTextShadow(value)));
        y += 22;

        this.addRenderableWidget(CycleButton.onOffBuilder(draft.outlineEnabled())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Umrandung", "Outline")),
                        (button, value) -> draft.setOutlineEnabled(value)));
    }

    /**
     * Milestones page: two toggles, the interval button with list scroll arrows, an input row of
     * time, message and add button, then a scrolling list where each entry loads itself into the
     * inputs and has its own remove button.
     */
    private void initMilestonesPage(int x, int y) {
        this.addRenderableWidget(CycleButton.onOffBuilder(milestonesEnabledDraft)
                .create(x, y, 148, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Alle Meilensteine", "All milestones")),
                        (button, value) -> milestonesEnabledDraft = value));
        this.addRenderableWidget(CycleButton.onOffBuilder(recurringMilestonesEnabledDraft)
                .create(x + 152, y, 148, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Regelmäßig", "Recurring")),
                        (button, value) -> recurringMilestonesEnabledDraft = value));
        y += 22;

        this.addRenderableWidget(Button.builder(
                        Component.literal(milestoneIntervalButtonLabel(milestoneIntervalMinutesDraft)),
                        button -> {
                            milestoneIntervalMinutesDraft = nextMilestoneInterval(milestoneIntervalMinutesDraft);
                            button.setMessage(Component.literal(milestoneIntervalButtonLabel(milestoneIntervalMinutesDraft)));
                        }).bounds(x, y, 244, CONTROL_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("▲"), button -> scrollMilestones(-1))
                .bounds(x + 248, y, 24, CONTROL_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("▼"), button -> scrollMilestones(1))
                .bounds(x + 276, y, 24, CONTROL_HEIGHT).build());
        y += 24;

        // The input row sits at y 104; the time box holds text that TimeParser reads only when "+"
        // is pressed.
        milestoneTimeBox = new EditBox(font, x, y, 88, CONTROL_HEIGHT,
                Component.literal(LanguageText.tr("Zeit", "Time")));
        milestoneTimeBox.setMaxLength(24);
        milestoneTimeBox.setHint(Component.literal("0:05:30"));
        this.addRenderableWidget(milestoneTimeBox);

        milestoneMessageBox = new EditBox(font, x + 92, y, 160, CONTROL_HEIGHT,
                Component.literal(LanguageText.tr("Nachricht", "Message")));
        milestoneMessageBox.setMaxLength(CustomMilestone.MAX_MESSAGE_LENGTH);
        milestoneMessageBox.setHint(Component.literal(LanguageText.tr("z. B. Nether!", "e.g. Nether!")));
        this.addRenderableWidget(milestoneMessageBox);

        this.addRenderableWidget(Button.builder(Component.literal("+"), button -> addCustomMilestoneFromInputs())
                .bounds(x + 256, y, 44, CONTROL_HEIGHT).build());
        y += 24;

        // The list starts at y 128 on this page; on a 240-pixel-high screen visibleMilestoneRows
        // gives (240 - 48 - 128) / 22 = 2 rows, and it never exceeds 5.
        int visibleRows = visibleMilestoneRows(y);
        // Clamping before the loop keeps the offset valid after the list shrank or the window was
        // resized, so get(index) stays in range.
        clampMilestoneScroll(visibleRows);
        int end = Math.min(customMilestonesDraft.size(), milestoneScrollOffset + visibleRows);
        for (int index = milestoneScrollOffset; index < end; index++) {
            // Copies the loop variable into an effectively final local so the remove lambda
            // captures this row's index.
            int removeIndex = index;
            CustomMilestone milestone = customMilestonesDraft.get(index);

            // The entry label uses the draft's display format so it matches the preview; a blank
            // message adds no suffix.
            String label = TimerFormatter.formatMilestone(milestone.timeMillis(), draft.displayFormat());
            if (!milestone.message().isBlank()) {
                label += " – " + milestone.message();
            }

            this.addRenderableWidget(Button.builder(Component.literal(label), button -> {
                        // Loads the entry back into the inputs in DIGITAL form for TimeParser to
                        // read; adding it again with the same time replaces this entry instead of
                        // duplicating it.
                        milestoneTimeBox.setValue(TimerFormatter.formatMilestone(milestone.timeMillis(), TimerDisplayFormat.DIGITAL));
                        milestoneMessageBox.setValue(milestone.message());
                    })
                    .bounds(x, y, 264, CONTROL_HEIGHT)
                    .build());

            this.addRenderableWidget(Button.builder(Component.literal("X"), button -> {
                        // remove(int) removes by position, and the captured index is the list
                        // index because rows map one-to-one from milestoneScrollOffset.
                        customMilestonesDraft.remove(removeIndex);
                        // Clamps with the list start of 128 (HEX_FIRST_ROW_Y - 2), which is where
                        // this page draws its first row, so deleting near the end does not leave
                        // blank rows.
                        clampMilestoneScroll(visibleMilestoneRows(HEX_FIRST_ROW_Y - 2));
                        rebuildWidgets();
                    })
                    .bounds(x + 268, y, 32, CONTROL_HEIGHT)
                    .build());
            y += 22;
        }
    }

    /**
     * Parses the time box and rejects zero or negative times, then either replaces the entry with
     * the same time or appends a new one, keeps the list in CustomMilestone's natural order and
     * scrolls toward the end. Every rejection leaves the list unchanged and turns the time text
     * red.
     */
    private void addCustomMilestoneFromInputs() {
        try {
            long time = TimeParser.parseMillis(milestoneTimeBox.getValue());
            // A non-positive time is thrown as IllegalArgumentException so it takes the same
            // red-text path as unparsable input.
            if (time <= 0L) {
                throw new IllegalArgumentException("zero");
            }
            CustomMilestone milestone = new CustomMilestone(time, milestoneMessageBox.getValue());
            // A matching time is replaced before the capacity check, so editing an existing
            // entry's message still works when the list is full.
            for (int index = 0; index < customMilestonesDraft.size(); index++) {
                if (customMilestonesDraft.get(index).timeMillis() == time) {
                    customMilestonesDraft.set(index, milestone);
                    // sort(null) orders the list by the natural ordering of CustomMilestone.
                    customMilestonesDraft.sort(null);
                    rebuildWidgets();
                    return;
                }
            }

            // The cap applies only to new times; a full list rejects the add by coloring the time
            // box red, with no other message.
            if (customMilestonesDraft.size() >= MilestoneSettings.MAX_CUSTOM_MILESTONES) {
                milestoneTimeBox.setTextColor(INVALID_TEXT_COLOR);
                return;
            }

            customMilestonesDraft.add(milestone);
            customMilestonesDraft.sort(null);
            // Scrolls to the end of the list: 7 entries with 5 visible rows gives offset 2,
            // showing entries 3 to 7, and fewer entries than rows gives 0.
            milestoneScrollOffset = Math.max(0, customMilestonesDraft.size() - visibleMilestoneRows(HEX_FIRST_ROW_Y - 2));
            rebuildWidgets();
        } catch (IllegalArgumentException ignored) {
            milestoneTimeBox.setTextColor(INVALID_TEXT_COLOR);
        }
    }

    /**
     * Rows of 22 pixels that fit between startY and 48 pixels above the bottom, where the
     * navigation row begins, limited to 1 through 5 so at least one entry shows on very small
     * screens.
     */
    private int visibleMilestoneRows(int startY) {
        return Math.max(1, Math.min(5, (this.height - 48 - startY) / 22));
    }

    /**
     * Keeps the offset within 0 to size minus visibleRows; with 3 entries and 5 rows the maximum
     * is 0.
     */
    private void clampMilestoneScroll(int visibleRows) {
        int max = Math.max(0, customMilestonesDraft.size() - visibleRows);
        milestoneScrollOffset = Math.max(0, Math.min(milestoneScrollOffset, max));
    }

    /**
     * Moves the list one row per arrow click and rebuilds only when the clamped offset changed, so
     * clicking past either end does nothing.
     */
    private void scrollMilestones(int rowDelta) {
        int visibleRows = visibleMilestoneRows(HEX_FIRST_ROW_Y - 2);
        int max = Math.max(0, customMilestonesDraft.size() - visibleRows);
        int newOffset = Math.max(0, Math.min(max, milestoneScrollOffset + rowDelta));
        if (newOffset != milestoneScrollOffset) {
            milestoneScrollOffset = newOffset;
            rebuildWidgets();
        }
    }

    /**
     * HEX colors page: a toggle, the color count with scroll arrows, Randomize, then one row per
     * visible color with an edit box and a lock button.
     */
    private void initHexColorsPage(int x, int y) {
        this.addRenderableWidget(CycleButton.onOffBuilder(draft.customHexColorsEnabled())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Eigene HEX-Farben", "Custom HEX colors")),
                        (button, value) -> draft.setCustomHexColorsEnabled(value)));
        y += 24;

        int topControlsY = y;
        int firstHexY = HEX_FIRST_ROW_Y;
        int visibleRows = visibleHexRowCapacity(firstHexY);
        clampHexScrollOffset(visibleRows);

        // The count button is 52 pixels narrower than the column to leave room for two 22-pixel
        // arrows with 4-pixel gaps.
        int countWidgetWidth = CONTROL_WIDTH - 52;
        this.addRenderableWidget(CycleButton.builder(count -> Component.literal(Integer.toString(count)),
                        draft.hexColorCount())
                .withValues(2, 3, 4, 5, 6, 7, 8, 9, 10)
                .create(x, topControlsY, countWidgetWidth, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Anzahl HEX-Farben", "Number of HEX colors")),
                        (button, value) -> {
                            // A smaller count can put the offset past the new maximum: count 10
                            // with 4 visible rows and offset 6, changed to count 5, clamps the
                            // offset to 1.
                            draft.setHexColorCount(value);
                            clampHexScrollOffset(visibleHexRowCapacity(HEX_FIRST_ROW_Y));
                            rebuildWidgets();
                        }));

        this.addRenderableWidget(Button.builder(Component.literal("▲"), button -> scrollHexRows(-1))
                .bounds(x + countWidgetWidth + 4, topControlsY, 22, CONTROL_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("▼"), button -> scrollHexRows(1))
                .bounds(x + countWidgetWidth + 28, topControlsY, 22, CONTROL_HEIGHT).build());

        this.addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Zufällig", "Randomize")),
                        button -> {
                            // Rebuilds so the boxes show the randomized values.
                            draft.randomizeActiveHexColors();
                            rebuildWidgets();
                        })
                .bounds(x, topControlsY + 24, CONTROL_WIDTH, CONTROL_HEIGHT)
                .build());

        // Row layout: a 64-pixel label column drawn in extractRenderState, then a box of 300 - 64
        // - 26 - 4 = 206 pixels, then the lock button after another 4-pixel gap.
        int boxX = x + HEX_LABEL_WIDTH;
        int boxWidth = CONTROL_WIDTH - HEX_LABEL_WIDTH - HEX_LOCK_WIDTH - 4;
        int lockX = boxX + boxWidth + 4;
        int end = Math.min(draft.hexColorCount(), hexScrollOffset + visibleRows);

        for (int index = hexScrollOffset; index < end; index++) {
            int hexIndex = index;
            // Row position is relative to the scroll offset, so the first visible index always
            // sits at y 130.
            int rowY = firstHexY + (index - hexScrollOffset) * HEX_ROW_GAP;

            EditBox hexBox = new EditBox(font, boxX, rowY, boxWidth, CONTROL_HEIGHT,
                    Component.literal(LanguageText.tr("HEX-Farbe " + (index + 1), "HEX color " + (index + 1))));
            // Seven characters fit "#RRGGBB"; the shorter "#RGB" form mentioned in the hint fits
            // as well.
            hexBox.setMaxLength(7);
            hexBox.setHint(Component.literal("#RRGGBB"));
            // The value is set before the responder is attached, so loading the stored value does
            // not call back into the draft; the initial text color is therefore computed
            // separately below.
            hexBox.setValue(draft.hexColor(index));
            // Every edit recolors the text; only valid values reach the draft, and a locked index
            // is never overwritten from here.
            hexBox.setResponder(value -> {
                boolean valid = TimerConfig.isValidHexColor(value);
                hexBox.setTextColor(valid ? VALID_TEXT_COLOR : INVALID_TEXT_COLOR);
                if (valid && !draft.isHexColorLocked(hexIndex)) {
                    draft.setHexColor(hexIndex, value);
                }
            });
            hexBox.setTextColor(TimerConfig.isValidHexColor(hexBox.getValue()) ? VALID_TEXT_COLOR : INVALID_TEXT_COLOR);
            // Locked rows are inactive, so their boxes cannot be edited.
            hexBox.active = !draft.isHexColorLocked(index);
            hexBoxes[index] = hexBox;
            this.addRenderableWidget(hexBox);

            // Toggling a lock rebuilds the page so the box's active state and the padlock label
            // follow the new lock value.
            this.addRenderableWidget(Button.builder(
                            Component.literal(draft.isHexColorLocked(index) ? "🔒" : "🔓"), button -> {
                                draft.setHexColorLocked(hexIndex, !draft.isHexColorLocked(hexIndex));
                                rebuildWidgets();
                            })
                    .bounds(lockX, rowY, HEX_LOCK_WIDTH, CONTROL_HEIGHT).build());
        }
    }

    /**
     * Rows of 21 pixels that fit between firstHexY and the bottom margin, limited to 1 through
     * MAX_HEX_COLOR_COUNT. At height 360 that is (360 - 72 - 130) / 21 = 7 rows; at height 200 the
     * negative space is raised to 21, giving 1 row.
     */
    private int visibleHexRowCapacity(int firstHexY) {
        int availableHeight = Math.max(HEX_ROW_GAP, this.height - HEX_CONTENT_BOTTOM_MARGIN - firstHexY);
        return Math.max(1, Math.min(TimerConfig.MAX_HEX_COLOR_COUNT, availableHeight / HEX_ROW_GAP));
    }

    /**
     * Keeps the offset within 0 to count minus visibleRows, so a shrinking count or window never
     * leaves the window past the last color.
     */
    private void clampHexScrollOffset(int visibleRows) {
        int maxOffset = Math.max(0, draft.hexColorCount() - visibleRows);
        hexScrollOffset = Math.max(0, Math.min(hexScrollOffset, maxOffset));
    }

    /**
     * One row per arrow click, rebuilding only when the clamped offset actually changed.
     */
    private void scrollHexRows(int rowDelta) {
        int visibleRows = visibleHexRowCapacity(HEX_FIRST_ROW_Y);
        int maxOffset = Math.max(0, draft.hexColorCount() - visibleRows);
        int newOffset = Math.max(0, Math.min(maxOffset, hexScrollOffset + rowDelta));
        if (newOffset != hexScrollOffset) {
            hexScrollOffset = newOffset;
            rebuildWidgets();
        }
    }

    /**
     * HEX presets page: choose one of five slots, name it, and save, load or delete the draft's
     * hex setup in that slot.
     */
    private void initHexPresetsPage(int x, int y) {
        // Clamps to the five slots 0 through 4 that the cycle button offers.
        selectedHexPresetSlot = Math.max(0, Math.min(4, selectedHexPresetSlot));

        // Each choice's label includes that slot's stored name, so cycling shows what every slot
        // holds.
        this.addRenderableWidget(CycleButton.builder(slot ->
                        Component.literal((slot + 1) + ": " + draft.hexPresetName(slot)), selectedHexPresetSlot)
                .withValues(0, 1, 2, 3, 4)
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Preset-Speicherplatz", "Preset slot")),
                        (button, value) -> {
                            // Rebuilds so the name box reloads the newly selected slot's name.
                            selectedHexPresetSlot = value;
                            rebuildWidgets();
                        }));
        y += 24;

        hexPresetNameBox = new EditBox(font, x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                Component.literal(LanguageText.tr("Preset-Name", "Preset name")));
        hexPresetNameBox.setMaxLength(24);
        hexPresetNameBox.setHint(Component.literal(LanguageText.tr("z. B. Ocean", "e.g. Ocean")));
        hexPresetNameBox.setValue(draft.hexPresetName(selectedHexPresetSlot));
        this.addRenderableWidget(hexPresetNameBox);
        y += 30;

        // Three equal buttons across the column: (300 - 8) / 3 = 97 pixels each, with two 4-pixel
        // gaps.
        int buttonWidth = (CONTROL_WIDTH - 8) / 3;
        this.addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Speichern", "Save")), button -> {
                    // Save reads the name box at click time; text typed into the box is lost on
                    // the next rebuild unless saved first.
                    draft.saveHexPreset(selectedHexPresetSlot, hexPresetNameBox.getValue());
                    rebuildWidgets();
                })
                .bounds(x, y, buttonWidth, CONTROL_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Laden", "Load")), button -> {
                    // Nothing changes when loadHexPreset returns false; on success the hex scroll
                    // goes back to the top because the loaded color count may differ.
                    if (draft.loadHexPreset(selectedHexPresetSlot)) {
                        hexScrollOffset = 0;
                        rebuildWidgets();
                    }
                })
                .bounds(x + buttonWidth + 4, y, buttonWidth, CONTROL_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Löschen", "Delete")), button -> {
                    draft.deleteHexPreset(selectedHexPresetSlot);
                    rebuildWidgets();
                })
                .bounds(x + (buttonWidth + 4) * 2, y, buttonWidth, CONTROL_HEIGHT).build());
        y += 34;

        // Jumps straight to the HEX colors page instead of stepping through previous/next.
        this.addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Zu HEX-Farben", "Go to HEX colors")),
                        button -> {
                            page = ConfigPage.HEX_COLORS;
                            rebuildWidgets();
                        })
                .bounds(x, y, CONTROL_WIDTH, CONTROL_HEIGHT)
                .build());
    }

    /**
     * Sounds page: on/off, volume, sound theme and a test button, all bound to the draft.
     */
    private void initSoundsPage(int x, int y) {
        this.addRenderableWidget(CycleButton.onOffBuilder(draft.soundsEnabled())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Timer-Sounds", "Timer sounds")),
                        (button, value) -> draft.setSoundsEnabled(value)));
        y += 22;

        this.addRenderableWidget(new IntegerSlider(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                LanguageText.tr("Lautstärke", "Volume"), "%", TimerConfig.MIN_SOUND_VOLUME_PERCENT, TimerConfig.MAX_SOUND_VOLUME_PERCENT,
                draft.soundVolumePercent(), draft::setSoundVolumePercent));
        y += 22;

        this.addRenderableWidget(CycleButton.builder(theme -> Component.literal(theme.displayName()), draft.soundTheme())
                .withValues(TimerSoundTheme.values())
                .create(x, y, CONTROL_WIDTH, CONTROL_HEIGHT,
                        Component.literal(LanguageText.tr("Sound-Paket", "Sound theme")),
                        (button, value) -> draft.setSoundTheme(value)));
        y += 30;

        // Passes the draft rather than liveConfig, so the test works from the unsaved settings on
        // screen.
        this.addRenderableWidget(Button.builder(Component.literal(LanguageText.tr("Sound testen", "Test sound")),
                        button -> TimerSounds.preview(draft))
                .bounds(x, y, CONTROL_WIDTH, CONTROL_HEIGHT)
                .build());
    }

    /**
     * Keybinds page: one row per mapping, 30 pixels apart, then an unbind-all button. Unlike other
     * pages, changes here go straight to RainbowTimerKeyMappings, so neither Reset nor closing
     * without Done undoes them.
     */
    private void initKeybindsPage(int x, int y) {
        addKeybindRow(x, y, LanguageText.tr("Start / Pause / Weiter", "Start / pause / resume"),
                RainbowTimerKeyMappings.startPause());
        y += 30;
        addKeybindRow(x, y, LanguageText.tr("Timer-Anzeige ein / aus", "Toggle timer HUD"),
                RainbowTimerKeyMappings.toggleHud());
        y += 30;
        addKeybindRow(x, y, LanguageText.tr("Config öffnen", "Open config"),
                RainbowTimerKeyMappings.openConfig());
        y += 30;
        addKeybindRow(x, y, LanguageText.tr("Sicherer Reset", "Safe reset"),
                RainbowTimerKeyMappings.safeReset());
        y += 34;

        this.addRenderableWidget(Button.builder(
                        Component.literal(LanguageText.tr("Alle Tasten entfernen", "Unbind all keys")),
                        button -> {
                            RainbowTimerKeyMappings.unbind(RainbowTimerKeyMappings.startPause());
                            RainbowTimerKeyMappings.unbind(RainbowTimerKeyMappings.toggleHud());
                            RainbowTimerKeyMappings.unbind(RainbowTimerKeyMappings.openConfig());
                            RainbowTimerKeyMappings.unbind(RainbowTimerKeyMappings.safeReset());
                            // Clearing the capture state keeps a pending capture from binding the
                            // next key after every mapping was unbound.
                            selectedKeyMapping = null;
                            selectedKeyButton = null;
                            rebuildWidgets();
                        })
                .bounds(x, y, CONTROL_WIDTH, CONTROL_HEIGHT)
                .build());
    }

    /**
     * Row layout: a key button 300 - 28 - 4 = 268 pixels wide, then a 28-pixel X button flush with
     * the column's right edge.
     */
    private void addKeybindRow(int x, int y, String label, KeyMapping mapping) {
        int clearWidth = CONTROL_HEIGHT + 8;
        Button keyButton = Button.builder(keybindLabel(label, mapping),
                        button -> beginKeyCapture(label, mapping, button))
                .bounds(x, y, CONTROL_WIDTH - clearWidth - 4, CONTROL_HEIGHT)
                .build();
        this.addRenderableWidget(keyButton);

        // Unbinds, cancels the capture if this row was capturing, and relabels the key button in
        // place without a rebuild.
        this.addRenderableWidget(Button.builder(Component.literal("X"), button -> {
                    RainbowTimerKeyMappings.unbind(mapping);
                    if (selectedKeyMapping == mapping) {
                        selectedKeyMapping = null;
                        selectedKeyButton = null;
                    }
                    keyButton.setMessage(keybindLabel(label, mapping));
                })
                .bounds(x + CONTROL_WIDTH - clearWidth, y, clearWidth, CONTROL_HEIGHT)
                .build());
    }

    /**
     * Only one row captures at a time: starting a capture first restores the label of the button
     * that was capturing. That label is rebuilt through keybindActionName because the earlier
     * row's label argument is not stored.
     */
    private void beginKeyCapture(String label, KeyMapping mapping, Button button) {
        if (selectedKeyButton != null && selectedKeyMapping != null) {
            selectedKeyButton.setMessage(keybindLabel(keybindActionName(selectedKeyMapping), selectedKeyMapping));
        }

        selectedKeyMapping = mapping;
        selectedKeyButton = button;
        button.setMessage(Component.literal(label + ": > " + LanguageText.tr("Taste drücken", "Press a key") + " <"));
    }

    private Component keybindLabel(String label, KeyMapping mapping) {
        return Component.literal(label + ": ").append(mapping.getTranslatedKeyMessage());
    }

    /**
     * Maps a mapping back to its row text by identity; any mapping other than the first three
     * falls through to the safe-reset text, so these texts must match the labels passed in
     * initKeybindsPage.
     */
    private String keybindActionName(KeyMapping mapping) {
        if (mapping == RainbowTimerKeyMappings.startPause()) {
            return LanguageText.tr("Start / Pause / Weiter", "Start / pause / resume");
        }
        if (mapping == RainbowTimerKeyMappings.toggleHud()) {
            return LanguageText.tr("Timer-Anzeige ein / aus", "Toggle timer HUD");
        }
        if (mapping == RainbowTimerKeyMappings.openConfig()) {
            return LanguageText.tr("Config öffnen", "Open config");
        }
        return LanguageText.tr("Sicherer Reset", "Safe reset");
    }

    /**
     * While a capture is pending, the key event is consumed: the state is cleared first, then the
     * key is bound and the label updated, and true is returned so super never sees it. Escape is
     * therefore bound like any other key instead of closing the screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (selectedKeyMapping != null) {
            KeyMapping mapping = selectedKeyMapping;
            Button button = selectedKeyButton;
            selectedKeyMapping = null;
            selectedKeyButton = null;
            RainbowTimerKeyMappings.setKey(mapping, InputConstants.getKey(event));
            if (button != null) {
                button.setMessage(keybindLabel(keybindActionName(mapping), mapping));
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Draws the header shared by every page: the title, the fixed preview duration styled from the
     * draft's format and colors, and a one-line hint.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);

        String preview = TimerFormatter.format(PREVIEW_MILLIS, draft.displayFormat());
        graphics.centeredText(this.font, TimerHudRenderer.createStyledText(preview, draft), this.width / 2, 28, 0xFFFFFFFF);

        // Default hint is the page name plus the current size; each later check replaces it for
        // one specific page, and since pages differ at most one applies.
        String hint = page.displayName() + LanguageText.tr("  •  Größe ", "  •  Size ") + draft.sizePercent() + "%";
        if (page == ConfigPage.HEX_COLORS) {
            hint = draft.customHexColorsEnabled()
                    ? LanguageText.tr("HEX-Farben aktiv  •  #RRGGBB oder #RGB", "HEX colors enabled  •  #RRGGBB or #RGB")
                    : LanguageText.tr("HEX-Farben aus  •  Preset-Farben werden benutzt", "HEX colors off  •  preset colors are used");
        }
        if (page == ConfigPage.HEX_PRESETS) {
            hint = LanguageText.tr("HEX-Presets speichern Farben, Locks und Richtung", "HEX presets save colors, locks and direction");
        }
        if (page == ConfigPage.KEYBINDS) {
            hint = LanguageText.tr("Alle Tasten sind beim ersten Start nicht belegt", "All keys are unbound on first launch");
        }
        if (page == ConfigPage.MILESTONES) {
            hint = LanguageText.tr("Eigene Zeit + optionale Nachricht • maximal 20",
                    "Custom time + optional message • maximum 20");
        }
        graphics.centeredText(this.font, Component.literal(hint), this.width / 2, 43, 0xFFBDBDBD);

        // Hex row labels are plain text, not widgets, so they are drawn every frame with the same
        // row math as initHexColorsPage; clamping here keeps them aligned with the boxes after a
        // resize.
        if (page == ConfigPage.HEX_COLORS) {
            int labelX = this.width / 2 - CONTROL_WIDTH / 2;
            int firstHexY = HEX_FIRST_ROW_Y;
            int visibleRows = visibleHexRowCapacity(firstHexY);
            clampHexScrollOffset(visibleRows);
            int end = Math.min(draft.hexColorCount(), hexScrollOffset + visibleRows);
            for (int index = hexScrollOffset; index < end; index++) {
                int rowY = firstHexY + (index - hexScrollOffset) * HEX_ROW_GAP;
                graphics.text(this.font, Component.literal("HEX " + (index + 1)),
                        labelX, rowY + 6, 0xFFE0E0E0, false);
            }

            // The row range appears only when not every color fits: 8 colors, 5 visible and offset
            // 2 give "rows 3-7".
            String scrollInfo = draft.hexColorCount() > visibleRows
                    ? LanguageText.tr("  •  Zeilen ", "  •  rows ") + (hexScrollOffset + 1) + "-" + end
                    : "";
            graphics.centeredText(this.font,
                    Component.literal(LanguageText.tr("Aktiv: " + draft.hexColorCount() + " Farben", "Active: " + draft.hexColorCount() + " colors")
                            + scrollInfo + LanguageText.tr("  •  Schloss schützt den Wert", "  •  lock protects the value")),
                    this.width / 2, this.height - HEX_CONTENT_BOTTOM_MARGIN + 8, 0xFF9E9E9E);
        }

        // The status line at y 172 sits just below the "Go to HEX colors" button, which spans y
        // 146 to 166 on this page.
        if (page == ConfigPage.HEX_PRESETS) {
            String status = draft.hasHexPreset(selectedHexPresetSlot)
                    ? LanguageText.tr("Gespeichert: ", "Saved: ") + draft.hexPresetName(selectedHexPresetSlot)
                    : LanguageText.tr("Speicherplatz ist leer", "Preset slot is empty");
            graphics.centeredText(this.font,
                    Component.literal(status + LanguageText.tr("  •  Laden aktiviert den fließenden HEX-Verlauf",
                            "  •  loading enables the flowing HEX gradient")),
                    this.width / 2, 172, 0xFF9E9E9E);
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent without applying the draft, so leaving this way discards every
        // edit except key bindings.
        this.minecraft.setScreenAndShow(parent);
    }

    /**
     * Copies before saving so the stored config matches the draft, hands over the milestone drafts
     * in the same step, then returns to the parent.
     */
    private void saveAndClose() {
        liveConfig.copyFrom(draft);
        liveConfig.save();
        MilestoneSettings.setAll(milestonesEnabledDraft, recurringMilestonesEnabledDraft,
                milestoneIntervalMinutesDraft, customMilestonesDraft);
        this.minecraft.setScreenAndShow(parent);
    }

    private static String milestoneIntervalButtonLabel(int minutes) {
        // Sixty minutes is shown as one hour; every other value is shown as minutes.
        String value = minutes == 60 ? LanguageText.tr("1 Std.", "1 hr") : minutes + " min";
        return LanguageText.tr("Abstand", "Interval") + ": " + value;
    }

    /**
     * Returns the entry after the current value, wrapping from 60 back to 10; a value not in the
     * array falls back to DEFAULT_INTERVAL_MINUTES.
     */
    private static int nextMilestoneInterval(int current) {
        for (int index = 0; index < MILESTONE_INTERVALS.length; index++) {
            if (MILESTONE_INTERVALS[index] == current) {
                return MILESTONE_INTERVALS[(index + 1) % MILESTONE_INTERVALS.length];
            }
        }
        return MilestoneSettings.DEFAULT_INTERVAL_MINUTES;
    }

    /**
     * Declaration order sets the navigation cycle; next and previous wrap around both ends.
     */
    private enum ConfigPage {
        DISPLAY("Anzeige", "Display"),
        MILESTONES("Meilensteine", "Milestones"),
        STYLE("Stil", "Style"),
        HEX_COLORS("HEX-Farben", "HEX colors"),
        HEX_PRESETS("HEX-Presets", "HEX presets"),
        SOUNDS("Sounds", "Sounds"),
        KEYBINDS("Tasten", "Keys");

        private final String germanName;
        private final String englishName;

        ConfigPage(String germanName, String englishName) {
            this.germanName = germanName;
            this.englishName = englishName;
        }

        /**
         * The name is resolved through LanguageText.tr on each call rather than stored, so labels
         * follow the language active when they are built.
         */
        String displayName() {
            return LanguageText.tr(germanName, englishName);
        }

        ConfigPage next() {
            ConfigPage[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        ConfigPage previous() {
            ConfigPage[] values = values();
            // floorMod keeps the index non-negative: DISPLAY's ordinal 0 gives -1, which floorMod
            // maps to 6, KEYBINDS, where % would give -1.
            return values[Math.floorMod(ordinal() - 1, values.length)];
        }
    }
}
