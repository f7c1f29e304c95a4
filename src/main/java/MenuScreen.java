/*
 * Builds every menu page up front, then turns key presses, pointer taps, swipes and timer ticks
 * into numbered events for a StateTracker, which calls handleTransition back with its current
 * state. buildMenu fills the 21-slot panels array and stores, in each Page, the element handles
 * that the display's add methods return. It must finish before anything else runs, because it
 * creates the tracker last. Moving to a page pairs a requestState call with switchPanel, which
 * records the page and state being left so goBack can return to them. Scrolling text pages share
 * one set of scroll fields, which each scrolling state's -3 case recomputes with layoutRow.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The tracker calls handleTransition(state, event, event_id) back on this object. Negative events
 * are -1 for a tick, -3 for each state's setup case, -4 for select and -5 for back. Events -6, -7,
 * -8 and -9 come from the keys '2', '8', '4' and '6'. Event 0 carries a raw key in state 17, and
 * event 1 carries the deferred list selection.
 */
public final class MenuScreen implements TransitionHandler {

    /**
     * Row codes for panel 0. Each code is both the string id that becomes the row title and the
     * case that activateItem runs, so a new entry needs a string and a case. Without the
     * more-games feature, withoutLast turns this into {0, 51, 2, 6, 37}.
     */
    private static final int[] optionRowA = new int[]{0, 51, 2, 6, 37, 52};
    /**
     * Row codes for panel 1, the list opened in state 1. Trimmed the same way, it becomes {1, 0,
     * 51, 2, 6}.
     */
    private static final int[] optionRowB = new int[]{1, 0, 51, 2, 6, 52};
    /**
     * Panel 14 holds only codes 4 and 3. They open panel 4 in state 4 and panel 3 in state 8.
     */
    private static final int[] pairRow = new int[]{4, 3};
    /**
     * Panel 6 codes. buildOptionsList drops 62 and 89 from a copy, leaving seven rows.
     */
    private static final int[] optionsRow = new int[]{25, 7, 89, 40, 48, 59, 60, 79, 62};
    /**
     * Panel 13 codes. activateItem has no case for them, because state 13 handles -4 itself and
     * uses the row position to pick from GameTables.soundIds.
     */
    private static final int[] miscRow = new int[]{41, 42, 44, 43, 45, 46};
    /**
     * Panel 16 codes: 63 flips altMode in place and 64 opens the key panel 17.
     */
    private static final int[] toggleRow = new int[]{63, 64};
    /**
     * Panel 4 codes, each opening a scrolling text: 26 opens panel 10, 23 opens panel 8, 24 opens
     * panel 9 and 92 opens panel 20.
     */
    private static final int[] textPagesRow = new int[]{26, 23, 24, 92};
    /**
     * A single string id, placed before the level number on panel 2 when it is built and on each
     * entry into state 3.
     */
    private static final int[] levelLabelRow = new int[]{8};
    /**
     * Panel 17 rows. refreshKeyLabels reads GameTables.labelIds by row position, so rows and
     * titles line up only while this alias stays in place.
     */
    private static final int[] labelKeys = GameTables.labelIds;
    /**
     * Sprite ids for panel 13, one sprite per entry. refreshAllItems shows only the one at
     * panels[13].frameIndex.
     */
    private static final int[] hintKeys = GameTables.hintIds;
    private static int[] menuIdList;
    /**
     * menuIdList is read in pairs and only odd positions are used, as text ids. For example, eight
     * entries give menuCount 4.
     */
    private static int menuCount = (menuIdList = GameTables.menuIds).length / 2;
    /**
     * This field is static, so it is shared by all instances and survives between visits. Panel 10
     * therefore reopens on the page last shown.
     */
    private static int currentMenuIndex = 0;
    /**
     * Page icons for panel 10, one per menu page, indexed by currentMenuIndex.
     */
    private static final int[] iconKeys = GameTables.iconIds;
    private BlockCanvas display;
    private StateTracker stateMachine;
    private int screenWidth;
    private int screenHeight;
    private int restartLabel;
    private int exitLabel;
    private int helpLabel;
    private int settingsLabel;
    private int creditsLabel;
    private int musicLabel;
    private int[] labelIndexes;
    private int namesLabel;
    private int scoresLabel;
    private int languageLabel;
    private int aboutLabel;
    private int versionLabel;
    /**
     * Shared scroll state for whichever scrolling page is active. scrollOffset stays between
     * scrollMin (0 or below) and 0, and scrollStep is the distance one key press moves it.
     */
    private int scrollOffset;
    private int scrollMin;
    private int scrollStep;
    /**
     * Fling state. flingMode 0 scrolls toward scrollMin, 1 scrolls toward 0, and -1 is idle.
     * flingTimer starts at 1000 and counts down by each tick's elapsed value.
     */
    private int flingStep;
    private int flingMode;
    private int flingTimer;
    /**
     * Rows of [choice id, key], loaded on entering state 17. A key of 0 means unbound and sends
     * the exit through panel 18 instead of committing.
     */
    private int[][] keyBindings;
    /**
     * Set by saveState while panel 12 asks to confirm a change to code 25 or 48. savedMenu and
     * savedIndex point at the row to relabel once the change is confirmed.
     */
    private boolean confirmingChange;
    private int pendingCode;
    private int savedMenu;
    private int savedIndex;
    /**
     * Guards display.quit, so it is called at most once.
     */
    private boolean exitRequested;
    private int sliderCursor;
    /**
     * Five name slots, each an index into the letter tables, with slot 0 starting at index 1.
     * sliderDirections picks upperLetters for 1 and lowerLetters for 0.
     */
    private int[] sliderValues = {1, 0, 0, 0, 0};
    private int[] sliderDirections = {1, 0, 0, 0, 0};
    private boolean toggleFlag = false;
    /**
     * sliderGrowing flips each time sliderStep passes sliderMax during refreshNameEntry.
     */
    private boolean sliderGrowing = true;
    private int sliderMax = 10;
    private int sliderStep;
    /**
     * Indexed by the board's speed index to pick the speed label string.
     */
    private int[] speedOptions = GameTables.speedTable;
    /**
     * Slots 0 to 20, all filled by buildMenu. Page numbers differ from tracker states; the pairing
     * is listed at handleTransition.
     */
    private Page[] panels = new Page[21];
    private int activePanel = 0;
    /**
     * Row animation state. listExpanded marks the shaking phase and middlePanelIndex the middle
     * background slot. returnState is the list state to go back to, and pendingSelect marks a
     * selection still to run.
     */
    private boolean listExpanded;
    private int middlePanelIndex;
    private boolean pendingSelect;
    private int returnState;
    /**
     * Both sprites are used only for their bounds, which size and place the page buttons.
     */
    private Sprite2 bannerSprite;
    private Sprite2 footerSprite;

    /**
     * Only stores the canvas and copies the screen size. buildMenu must run before any other
     * method, because panels and stateMachine are still unset.
     */
    public MenuScreen(BlockCanvas canvas) {
        display = canvas;
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
    }

    /**
     * Wraps every text first, because the page builders take the int handles that wrapText returns
     * rather than strings. It then builds every page slot and lays out the main menu.
     */
    public final void buildMenu() {
        bannerSprite = new Sprite2(display,
                display.getSprite(64), 0, 0);
        footerSprite = new Sprite2(display,
                display.getSprite(63), 0, 0);
        // labelWidth leaves 20 pixels at each side, matching the x of 20 that addButton receives.
        // wrapWidth also subtracts the banner sprite's width (bounds index 2). With a 240-pixel
        // screen and a 12-pixel banner, texts wrap at 200 and 188 pixels.
        int labelWidth = screenWidth - 40;
        int wrapWidth = screenWidth - 40
                - bannerSprite.getBounds(0)[2];
        // These four wraps pass the two-character sequence backslash-n as the break marker, while
        // every later wrapText call passes a real newline character.
        musicLabel = display.wrapText(29, wrapWidth, "\\n");
        creditsLabel = display.wrapText(28, wrapWidth, "\\n");
        settingsLabel = display.wrapText(
                new StringBuffer().append(display.getString(16)).append(" ").append(
                        "1.8.26").toString(),
                wrapWidth, "\\n");
        versionLabel = display.wrapText(
                display.getString(93), wrapWidth, "\\n");
        // One wrapped text per menu page, taken from menuIdList[2i+1]. With eight entries, pages 0
        // to 3 read entries 1, 3, 5 and 7.
        labelIndexes = new int[menuCount];
        for (int i = 0; i < menuCount; i++) {
            labelIndexes[i] = display.wrapText(
                    menuIdList[i * 2 + 1], wrapWidth,
                    "\n");
        }
        restartLabel = display.wrapText(
                18, labelWidth, "\n");
        exitLabel = display.wrapText(
                47, labelWidth, "\n");
        helpLabel = display.wrapText(
                61, labelWidth, "\n");
        namesLabel = display.wrapText(
                display.getNamesText(), labelWidth,
                "\n");
        scoresLabel = display.wrapText(
                display.getScoresText(), labelWidth,
                "\n");
        languageLabel = display.wrapText(
                81, labelWidth, "\n");
        aboutLabel = display.wrapText(
                91, labelWidth, "\n");
        // panel 0: main menu
        panels[0] = new Page();
        // Each page starts with the same frame: title box, header box, then xPos, a label that
        // handlePointer treats as select. Next comes yPos, a titled box treated as back, and
        // finally refreshPage.
        display.addTitleBox(panels[0]);
        display.addHeaderBox(panels[0]);
        panels[0].xPos = display.addLabel(
                panels[0], display.getString(12));
        panels[0].yPos = display.addTitledBox(
                panels[0],
                display.getString(5));
        BlockCanvas.refreshPage(panels[0]);
        // When the more-games feature is off, the last code (52) is dropped, so its row is never
        // built. withoutLast returns a new array and leaves optionRowA unchanged.
        if (display.isMoreGamesEnabled()) {
            panels[0].links = optionRowA;
        } else {
            panels[0].links = withoutLast(optionRowA);
        }
        // buildGridItems needs links set first, because it sizes the background slots from
        // links.length. buildRowItems then adds one text row per code and fills xOffsets and
        // yOffsets.
        buildGridItems(0);
        buildRowItems(0);
        // buttonH is the shared row height, for example 24 for a 15-pixel font. It places the
        // level controls below.
        int buttonH = computeRowHeight();
        int iconW = footerSprite.getBounds(0)[2];
        int iconH = footerSprite.getBounds(0)[3];
        // panel 2: level selection
        panels[2] = new Page();
        display.addTitleBox(panels[2]);
        display.addHeaderBox(panels[2]);
        panels[2].xPos = display.addLabel(
                panels[2],
                display.getString(21));
        panels[2].yPos = display.addTitledBox(
                panels[2],
                display.getString(22));
        BlockCanvas.refreshPage(panels[2]);
        // The level page stacks its controls from y 76. The color button ends just above the first
        // row, the label sits two rows down, and the anchor starts one icon height below row
        // three. With buttonH 24 and iconH 10, they land at 90, 124 and 158.
        panels[2].color = display.addImageButton(
                panels[2], 63, 0, screenWidth / 2 - iconW / 2,
                buttonH + 76 - iconH, 400);
        // levelLabelRow[0] is 8, the same string id that state 3 puts in front of the block count.
        String label = new StringBuffer().append(display.getString(levelLabelRow[0])).append(" ").append(
                display.board.getLevel()).toString();
        // alpha is the level label. A tap on it selects in state 3, and the -3, -6 and -7 cases
        // rewrite its text.
        panels[2].alpha = panels[2].addTextBox(display, label, 4, screenWidth / 2,
                76 + (buttonH << 1), screenWidth,
                buttonH, 0x11);
        panels[2].anchor = display.addImageButton(
                panels[2], 63, 1, screenWidth / 2 - iconW / 2,
                76 + buttonH * 3 + iconH, 400);
        // panel 1: in-game menu
        panels[1] = new Page();
        display.addTitleBox(panels[1]);
        display.addHeaderBox(panels[1]);
        panels[1].xPos = display.addLabel(
                panels[1], display.getString(12));
        panels[1].yPos = display.addTitledBox(
                panels[1],
                display.getString(5));
        BlockCanvas.refreshPage(panels[1]);
        if (display.isMoreGamesEnabled()) {
            panels[1].links = optionRowB;
        } else {
            panels[1].links = withoutLast(optionRowB);
        }
        buildGridItems(1);
        buildRowItems(1);
        // panel 14
        panels[14] = new Page();
        display.addTitleBox(panels[14]);
        display.addHeaderBox(panels[14]);
        panels[14].xPos = display.addLabel(
                panels[14], display.getString(12));
        panels[14].yPos = display.addTitledBox(
                panels[14], display.getString(11));
        BlockCanvas.refreshPage(panels[14]);
        // Panel 14 has only two rows, so its window, background sprites and middle slot all come
        // out at size 2 with the middle at 0.
        panels[14].links = pairRow;
        buildGridItems(14);
        buildRowItems(14);
        // panel 4
        panels[4] = new Page();
        display.addTitleBox(panels[4]);
        display.addHeaderBox(panels[4]);
        panels[4].xPos = display.addLabel(
                panels[4], display.getString(12));
        panels[4].yPos = display.addTitledBox(
                panels[4], display.getString(11));
        BlockCanvas.refreshPage(panels[4]);
        panels[4].links = textPagesRow;
        buildGridItems(4);
        buildRowItems(4);
        // panel 8: scrolling credits text
        int fontSize = display.getFontSize(3) * 7;
        int imgW = footerSprite.getBounds(0)[2];
        // layoutRow runs before addButton, so the button receives scrollOffset 0. The shared
        // scroll fields keep this text's limits until the next layoutRow.
        layoutRow(creditsLabel);
        panels[8] = new Page();
        display.addTitleBox(panels[8]);
        display.addHeaderBox(panels[8]);
        panels[8].xPos = display.addLabel(
                panels[8],
                display.getString(21));
        BlockCanvas.refreshPage(panels[8]);
        display.addPanel(
                panels[8], fontSize, 76);
        // zOrder keeps the scrolling text's handle. moveScrollTo moves it to scrollOffset and
        // moveScrollBy hands it a new text handle.
        panels[8].zOrder = display.addButton(
                panels[8], creditsLabel, 20, 76,
                scrollOffset, fontSize);
        // color is at the top and sends -6 when tapped; anchor is at the bottom and sends -7.
        // updateScrollButtons shows each one only when a full step is possible in its direction.
        panels[8].color = display.addImageButton(
                panels[8], 63, 0,
                screenWidth - 20 - imgW, 76, 400);
        panels[8].anchor = display.addImageButton(
                panels[8], 63, 1,
                screenWidth - 20 - imgW,
                fontSize + 76 - display.getImageHeight(49) / 2, 400);
        // Each builder below that calls layoutRow overwrites the scroll fields again. This does no
        // harm, because every scrolling state recomputes them in its -3 case.
        buildMusicPanel();
        buildMenuPagesPanel();
        buildSettingsTextPanel();
        buildScoresPanel();
        buildOptionsList();
        // panel 7: quit confirmation
        int restartHeight = display.computeWrapHeight(restartLabel);
        panels[7] = new Page();
        display.addTitleBox(panels[7]);
        display.addHeaderBox(panels[7]);
        panels[7].xPos = display.addLabel(
                panels[7],
                display.getString(19));
        panels[7].yPos = display.addTitledBox(
                panels[7],
                display.getString(20));
        BlockCanvas.refreshPage(panels[7]);
        display.addPanel(
                panels[7], restartHeight,
                BlockCanvas.screenHeight / 2);
        display.addButton(panels[7], restartLabel,
                20, BlockCanvas.screenHeight / 2,
                scrollOffset, restartHeight);
        // This second call creates a new Page for slot 5, replacing the one built earlier in this
        // method, so only this build's handles are kept.
        buildScoresPanel();
        buildNameEntryPanel();
        buildExitPanel();
        buildDifficultyPanel();
        buildHelpTextPanel();
        buildTogglePanel();
        buildKeysPanel();
        buildLanguagePanel();
        buildAboutPanel();
        buildVersionPanel();
        // activePanel is still 0, so this positions the main menu rows around frameIndex 0 before
        // the first paint.
        layoutVisibleItems();
        // Created last: every method that calls stateMachine would hit a null reference before
        // this line has run.
        stateMachine = new StateTracker(this);
    }

    /**
     * Sends a tick to the tracker as event -1, with the given value as event_id. List states
     * answer with a page update, and scrolling states pass the value to updateFling, which
     * subtracts it from the fling timer.
     */
    public final void dispatchEvent(int event) {
        stateMachine.update(-1, event);
    }

    /**
     * Starts name entry at slot 0. Letters and case choices keep the values they had before.
     */
    public final void openNameEntry() {
        sliderCursor = 0;
        stateMachine.requestState(11);
        switchPanel(11);
    }

    /**
     * Each open method pairs requestState with switchPanel. The order matters because switchPanel
     * reads stateMachine.currentState into the page's layer.
     */
    public final void openMainMenu() {
        stateMachine.requestState(0);
        switchPanel(0);
    }

    /**
     * Scores use state 9 with panel 5; activateItem code 2 does the same.
     */
    public final void openScores() {
        stateMachine.requestState(9);
        switchPanel(5);
    }

    /**
     * Level selection uses state 3 with panel 2, whose -3 sets the arrows and label from
     * board.getLevel.
     */
    private void openLevelSelect() {
        stateMachine.requestState(3);
        switchPanel(2);
    }

    /**
     * Opens state 1 with panel 1, the list built from optionRowB, whose code 1 calls resumeGame.
     */
    public final void openAbout() {
        stateMachine.requestState(1);
        switchPanel(1);
    }

    /**
     * Until buildMenu fills the slot, panels[activePanel] is null and nothing is drawn.
     */
    public final void paintMenu(Graphics g) {
        if (currentPanel() != null) {
            currentPanel().paint(g);
        }
    }

    /**
     * Maps keys to events: -7 to -5; -6, -5 and '5' to -4; -4 and '6' to -9; -3 and '4' to -8; -2
     * and '8' to -7; -1 and '2' to -6. Other codes are ignored unless state 17 is active.
     */
    public final void handleKeyPress(int keyCode) {
        // In state 17, the raw key first goes to bindKey as event 0, and the switch still sends
        // its mapped event. Key -7 therefore both offers itself for binding and triggers
        // finishKeyBindings.
        if (stateMachine.isState(17)) {
            stateMachine.update(0, keyCode);
        }
        switch (keyCode) {
            case -7:
                stateMachine.update(-5, 0);
                break;
            case -6:
            case -5:
            case 53: // '5'
                stateMachine.update(-4, 0);
                return;
            case -4:
            case 54: // '6'
                stateMachine.update(-9, 0);
                return;
            case -3:
            case 52: // '4'
                stateMachine.update(-8, 0);
                return;
            case -2:
            case 56: // '8'
                stateMachine.update(-7, 0);
                return;
            case -1:
            case 50: // '2'
                stateMachine.update(-6, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Hit tests run in a fixed order for each state, and the first element hit sends its event. A
     * tap outside every tested element does nothing, and states not listed, such as 20, ignore
     * taps.
     */
    public final void handlePointer(int screenX, int screenY) {
        switch (stateMachine.currentState) {
            default:
                return;
            case 0:
            case 1:
            case 2:
            case 4:
            case 13:
            case 14:
            case 16:
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().xPos, screenX, screenY)) {
                    stateMachine.update(-4, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().yPos, screenX, screenY)) {
                    stateMachine.update(-5, 0);
                    return;
                }
                // Tapping the selected row relayouts and selects it with -4. Tapping any other row
                // only moves the selection there.
                if (currentPanel().xOffsets != null) {
                    for (int i = 0; i < optionCount(); i++)
                        if (BlockCanvas.hitTest(currentPanel(),
                                optionAt(i), screenX, screenY)) {
                            if (currentPanel().frameIndex == i) {
                                refreshAllItems();
                                stateMachine.update(-4, 0);
                                return;
                            }
                            currentPanel().frameIndex = i;
                            refreshSelection();
                            refreshAllItems();
                            return;
                        }
                }
                return;
            // On the level page, the label and xPos both select. color sends -6, which calls
            // advanceLevel, and anchor sends -7, which calls previousLevel.
            case 3:
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().alpha, screenX, screenY)) {
                    stateMachine.update(-4, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().yPos, screenX, screenY)) {
                    stateMachine.update(-5, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().xPos, screenX, screenY)) {
                    stateMachine.update(-4, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().color, screenX, screenY)) {
                    stateMachine.update(-6, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().anchor, screenX, screenY))
                    stateMachine.update(-7, 0);
                return;
            case 5:
            case 6:
            case 8:
            case 21:
                // Any tap stops a running fling by clearing its timer, even when no element is
                // hit.
                flingTimer = 0;
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().xPos, screenX, screenY)) {
                    stateMachine.update(-4, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().color, screenX, screenY)) {
                    stateMachine.update(-6, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().anchor, screenX, screenY))
                    stateMachine.update(-7, 0);
                return;
            case 7:
                flingTimer = 0;
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().xPos, screenX, screenY)) {
                    stateMachine.update(-4, 0);
                    return;
                }
                // Panel 10 adds its side buttons: rightButton sends -9 and leftButton sends -8.
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().rightButton, screenX, screenY)) {
                    stateMachine.update(-9, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().leftButton, screenX, screenY)) {
                    stateMachine.update(-8, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().color, screenX, screenY)) {
                    stateMachine.update(-6, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().anchor, screenX, screenY))
                    stateMachine.update(-7, 0);
                return;
            // The scores state does not clear flingTimer on a tap, so a fling there runs until its
            // timer ends.
            case 9:
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().xPos, screenX, screenY)) {
                    stateMachine.update(-4, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().color, screenX, screenY)) {
                    stateMachine.update(-6, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().anchor, screenX, screenY))
                    stateMachine.update(-7, 0);
                return;
            // Confirmation pages: xPos confirms with -4 and yPos returns with -5, which calls
            // goBack in each of these states.
            case 10:
            case 12:
            case 15:
            case 18:
            case 19:
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().xPos, screenX, screenY)) {
                    stateMachine.update(-4, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().yPos, screenX, screenY))
                    stateMachine.update(-5, 0);
                return;
            // Name entry tests six elements. color and anchor send -6 and -7, which change the
            // letter at the cursor, and the side buttons move the cursor.
            case 11:
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().xPos, screenX, screenY)) {
                    stateMachine.update(-4, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().yPos, screenX, screenY)) {
                    stateMachine.update(-5, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().color, screenX, screenY)) {
                    stateMachine.update(-6, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().anchor, screenX, screenY)) {
                    stateMachine.update(-7, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().rightButton, screenX, screenY)) {
                    stateMachine.update(-9, 0);
                    return;
                }
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().leftButton, screenX, screenY))
                    stateMachine.update(-8, 0);
                return;
            // Panel 17 has no xPos, so yPos is the only tappable element, and it ends key binding.
            case 17:
                if (BlockCanvas.hitTest(currentPanel(),
                        currentPanel().yPos, screenX, screenY))
                    stateMachine.update(-5, 0);
                break;
        }
    }

    /**
     * In list states, direction 0 and 1 step the selection backwards and forwards. In scrolling
     * states they start a fling toward the end (0) or the top (1). Other values do nothing.
     */
    public final void onSwipe(int direction) {
        switch (stateMachine.currentState) {
            default:
                return;
            case 0:
            case 1:
            case 2:
            case 4:
            case 13:
            case 14:
            case 16:
                // In list states, swipes move the selection directly rather than through the
                // tracker, and only when the page has rows.
                if (direction == 0) {
                    if (hasRows())
                        moveItemPrev();
                    return;
                }
                if (1 == direction && hasRows()) {
                    moveItemNext();
                    return;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 21:
                // A swipe in a scrolling state only arms a fling; the scrolling itself happens on
                // later -1 ticks in updateFling.
                if (direction == 0) {
                    setFling(0);
                    return;
                }
                if (1 == direction)
                    setFling(1);
                return;
        }
    }

    /**
     * States and pages pair as follows: 0/0, 1/1, 2/6, 3/2, 4/4, 5/8, 6/9, 7/10, 8/3, 9/5, 10/7,
     * and 11 to 19 with the same page number, then 21/20. State 20 keeps whatever page is current
     * while the row animation plays. States and events without a case are ignored.
     */
    public final void handleTransition(int state, int event, int event_id) {
        switch (state) {
            // States 0, 1, 4 and 14 select through the row animation: -4 starts it, and event 1
            // later runs activateItem. Back differs: -5 opens exit confirmation in states 0 and 1
            // and calls goBack in 4 and 14.
            case 0:
                switch (event) {
                    case -7:
                        moveItemNext();
                        return;
                    case -6:
                        moveItemPrev();
                        return;
                    case -5:
                        openExitConfirm();
                        return;
                    case -4:
                        beginListAnimation();
                        return;
                    // -3 here follows the return from animation state 20. pendingSelect is set only
                    // by endListAnimation, so any other entry into this state does nothing.
                    case -3:
                        completePendingReturn();
                        return;
                    case -1:
                        currentPanel().update();
                        return;
                    // Event 1 arrives from completePendingReturn after the animation has ended and
                    // the list state has been requested again.
                    case 1:
                        activateItem();
                        return;
                    default:
                        return;
                }
            case 1:
                switch (event) {
                    case -7:
                        moveItemNext();
                        return;
                    case -6:
                        moveItemPrev();
                        return;
                    case -5:
                        openExitConfirm();
                        return;
                    case -4:
                        beginListAnimation();
                        return;
                    case -3:
                        completePendingReturn();
                        return;
                    case -1:
                        currentPanel().update();
                        return;
                    case 1:
                        activateItem();
                        return;
                    default:
                        return;
                }
            // The options list (state 2) and states 13 and 16 act on -4 at once, without the row
            // animation.
            case 2:
                switch (event) {
                    case -7:
                        moveItemNext();
                        return;
                    case -6:
                        moveItemPrev();
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        activateItem();
                        return;
                    case -3:
                        // Entering the options list rewrites the labels of codes 7, 25 and 48 from
                        // the current settings.
                        refreshSettingsLabels();
                        return;
                    case -1:
                        currentPanel().update();
                        return;
                    default:
                        return;
                }
            case 3:
                switch (event) {
                    // -7 calls previousLevel and -6 calls advanceLevel. After each, the arrows
                    // are shown for levels 1 to 9 and the label shows string 8 with the level.
                    case -7:
                        display.previousLevel();
                        updateLevelButtons();
                        setPanelText(currentPanel(),
                                currentPanel().alpha,
                                new StringBuffer().append(display.getString(8)).append(
                                                " ").append(
                                                display.getBlockCount())
                                        .toString());
                        return;
                    case -6:
                        display.advanceLevel();
                        updateLevelButtons();
                        setPanelText(currentPanel(),
                                currentPanel().alpha,
                                new StringBuffer().append(display.getString(8)).append(
                                                " ").append(
                                                display.getBlockCount())
                                        .toString());
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        // The saved state is not restored, and state 1 with panel 1 is set before
                        // showScores.
                        display.setHasSavedState(false);
                        stateMachine.requestState(1);
                        switchPanel(1);
                        display.showScores();
                        return;
                    // On entry, the arrows and label are set from board.getLevel, so the page
                    // matches the board before any step.
                    case -3:
                        updateLevelButtons();
                        String s = new StringBuffer().append(display.getString(levelLabelRow[0])).append(" ").append(
                                        display.board.getLevel())
                                .toString();
                        panels[2].setText(panels[2].alpha, s);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (event) {
                    case -7:
                        moveItemNext();
                        return;
                    case -6:
                        moveItemPrev();
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        beginListAnimation();
                        return;
                    case -3:
                        completePendingReturn();
                        return;
                    case -1:
                        currentPanel().update();
                        return;
                    case 1:
                        activateItem();
                        return;
                    default:
                        return;
                }
            // Scrolling text states 5, 6, 8 and 21 differ only in which text layoutRow measures on
            // entry. -6 and -7 move one step, and -4 returns.
            case 5:
                switch (event) {
                    case -7:
                        scrollDown();
                        return;
                    case -6:
                        scrollUp();
                        return;
                    case -4:
                        goBack();
                        return;
                    case -3:
                        layoutRow(creditsLabel);
                        updateScrollButtons();
                        return;
                    case -1:
                        // The tick's event_id is the elapsed amount subtracted from the fling
                        // timer.
                        updateFling(event_id);
                        return;
                    default:
                        return;
                }
            case 6:
                switch (event) {
                    case -7:
                        scrollDown();
                        return;
                    case -6:
                        scrollUp();
                        return;
                    case -4:
                        goBack();
                        return;
                    case -3:
                        layoutRow(musicLabel);
                        updateScrollButtons();
                        return;
                    case -1:
                        updateFling(event_id);
                        return;
                    default:
                        return;
                }
            // State 7 pages through menuCount wrapped texts with -8 and -9. On entry it shows
            // currentMenuIndex, kept from the last visit.
            case 7:
                switch (event) {
                    case -9:
                        previousPage();
                        return;
                    case -8:
                        nextPage();
                        return;
                    case -7:
                        scrollDown();
                        return;
                    case -6:
                        scrollUp();
                        return;
                    case -4:
                        goBack();
                        return;
                    case -3:
                        layoutRow(
                                labelIndexes[currentMenuIndex]);
                        updateScrollButtons();
                        return;
                    case -1:
                        updateFling(event_id);
                        return;
                    default:
                        return;
                }
            case 8:
                switch (event) {
                    case -7:
                        scrollDown();
                        return;
                    case -6:
                        scrollUp();
                        return;
                    case -4:
                        goBack();
                        return;
                    case -3:
                        layoutRow(settingsLabel);
                        updateScrollButtons();
                        return;
                    case -1:
                        updateFling(event_id);
                        return;
                    default:
                        return;
                }
            // Scores scroll the names and scores columns together with moveListSliders instead of
            // moveScrollTo. -4 goes straight to the main menu instead of goBack.
            case 9:
                switch (event) {
                    case -7:
                        stepScrollDown();
                        moveListSliders(scrollOffset);
                        updateScrollButtons();
                        return;
                    case -6:
                        stepScrollUp();
                        moveListSliders(scrollOffset);
                        updateScrollButtons();
                        return;
                    case -4:
                        openMainMenu();
                        return;
                    // Both columns are rewrapped and then measured one after the other. The second
                    // layoutRow overwrites the first, so the scores text sets the scroll limits.
                    case -3:
                        refreshScoreTexts();
                        layoutRow(namesLabel);
                        layoutRow(scoresLabel);
                        updateScrollButtons();
                        return;
                    case -1:
                        updateFling(event_id);
                        return;
                    default:
                        return;
                }
            case 10:
                switch (event) {
                    default:
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        // exitRequested makes display.quit run once, even if -4 arrives again.
                        if (!exitRequested) {
                            exitRequested = true;
                            display.quit();
                        }
                        return;
                }
            // Name entry: -8 and -9 move the cursor, -6 and -7 change the letter, -5 switches the
            // slot's letter case, and -4 stores the name and shows scores.
            case 11:
                switch (event) {
                    default:
                        return;
                    case -9:
                        cursorRight();
                        refreshNameEntry();
                        updateNameCursor();
                        return;
                    case -8:
                        cursorLeft();
                        refreshNameEntry();
                        updateNameCursor();
                        return;
                    case -7:
                        previousLetter();
                        refreshNameEntry();
                        updateNameCursor();
                        return;
                    case -6:
                        nextLetter();
                        refreshNameEntry();
                        updateNameCursor();
                        return;
                    case -5:
                        toggleSliderDirection();
                        return;
                    case -4:
                        submitName();
                        openScores();
                        return;
                    case -3:
                        refreshNameEntry();
                        updateNameCursor();
                        return;
                }
            // Confirming applies the change recorded by saveState and then opens the main menu.
            // Returning with -5 leaves the setting as it was.
            case 12:
                switch (event) {
                    default:
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        confirmPendingChange();
                        openMainMenu();
                        return;
                }
            case 13:
                switch (event) {
                    case -7:
                        moveItemNext();
                        return;
                    case -6:
                        moveItemPrev();
                        return;
                    case -5:
                        goBack();
                        return;
                    // The chosen row's position picks the value from GameTables.soundIds, so
                    // miscRow and soundIds must line up by index.
                    case -4:
                        stateMachine.requestState(currentPanelState());
                        display.setDifficulty(
                                GameTables.soundIds[currentPanel().frameIndex]);
                        goBack();
                        return;
                    // On entry, the selection jumps to the row whose soundIds entry equals the
                    // current getDifficulty value.
                    case -3:
                        selectCurrentDifficulty();
                        return;
                    case -1:
                        currentPanel().update();
                        return;
                    default:
                        return;
                }
            case 14:
                switch (event) {
                    case -7:
                        moveItemNext();
                        return;
                    case -6:
                        moveItemPrev();
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        beginListAnimation();
                        return;
                    case -3:
                        completePendingReturn();
                        return;
                    case -1:
                        currentPanel().update();
                        return;
                    case 1:
                        activateItem();
                        return;
                    default:
                        return;
                }
            case 15:
                switch (event) {
                    default:
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        display.saveBoard();
                        openMainMenu();
                        return;
                }
            case 16:
                switch (event) {
                    case -7:
                        moveItemNext();
                        return;
                    case -6:
                        moveItemPrev();
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        activateItem();
                        return;
                    case -1:
                        currentPanel().update();
                        return;
                    default:
                        return;
                }
            case 17:
                switch (event) {
                    // Moves come only from bindKey, which re-sends -6 and -7 with event_id -1 and
                    // -2. handleKeyPress sends the same events with event_id 0, and those are
                    // ignored, so each arrow press moves once.
                    case -7:
                        if (event_id == -2)
                            moveItemNext();
                        return;
                    case -6:
                        if (event_id == -1)
                            moveItemPrev();
                        return;
                    // Leaving with -5 commits the bindings only when every key is bound; otherwise
                    // panel 18 asks first.
                    case -5:
                        finishKeyBindings(hasUnboundKey());
                        return;
                    // Entry reloads the bindings from display.getBoard before the row labels are
                    // written.
                    case -3:
                        keyBindings = display.getBoard();
                        refreshKeyLabels();
                        return;
                    case -1:
                        currentPanel().update();
                        return;
                    case 0:
                        bindKey(event_id);
                        return;
                    default:
                        return;
                }
            // Confirming here calls restoreBoard and leaves without assigning keyBindings to
            // keyMap.
            case 18:
                switch (event) {
                    default:
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        display.restoreBoard();
                        openMainMenu();
                        return;
                }
            // State 19 is the confirmation reached from code 0 in state 1; confirming opens level
            // selection.
            case 19:
                switch (event) {
                    default:
                        return;
                    case -5:
                        goBack();
                        return;
                    case -4:
                        openLevelSelect();
                        return;
                }
            // State 20 runs the row animation: -3 starts it, -1 ticks advance it, and event 1,
            // raised by updateListAnimation, ends it.
            case 20:
                switch (event) {
                    default:
                        return;
                    case 1:
                        endListAnimation();
                        return;
                    case -1:
                        updateListAnimation();
                        return;
                    case -3:
                        startListAnimation();
                        return;
                }
            case 21:
                switch (event) {
                    default:
                        return;
                    case -7:
                        scrollDown();
                        return;
                    case -6:
                        scrollUp();
                        return;
                    case -4:
                        goBack();
                        return;
                    case -3:
                        layoutRow(versionLabel);
                        updateScrollButtons();
                        return;
                    case -1:
                        updateFling(event_id);
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Runs the action for the selected row's code, which is links[frameIndex], the same value used
     * as the row's string id. Pages without links do nothing, and so do codes with no case.
     */
    private void activateItem() {
        if (currentPanel().links == null) {
            return;
        }
        // On every page built with links here, xOffsets has the same length as links, so any
        // reachable frameIndex is a valid index.
        switch (currentPanel().links[currentPanel().frameIndex]) {
            // From state 1, code 0 asks for confirmation first through state and panel 19; from
            // any other state it opens level selection directly.
            case 0:
                if (stateMachine.isState(1)) {
                    stateMachine.requestState(19);
                    switchPanel(19);
                    return;
                }
                openLevelSelect();
                return;

            // Code 1 acts only in state 1. In other states it leaves the switch without doing
            // anything.
            case 1:
                if (stateMachine.isState(1)) {
                    display.resumeGame();
                    return;
                }
                break;

            // Codes 2, 3, 4, 6, 23, 24, 26, 40, 51, 60, 62, 64 and 92 only open another page
            // through a requestState and switchPanel pair.
            case 2:
                stateMachine.requestState(9);
                switchPanel(5);
                return;

            case 3:
                stateMachine.requestState(8);
                switchPanel(3);
                return;

            case 4:
                stateMachine.requestState(4);
                switchPanel(4);
                return;

            case 6:
                stateMachine.requestState(2);
                switchPanel(6);
                return;

            // Code 7 runs the sound calls, then relabels its row from isStateZero through
            // refreshSoundLabel.
            case 7:
                display.playSound(GameTables.clickSound);
                display.pauseMusic();
                display.resumeMusic();
                display.stopSound(27);
                refreshSoundLabel();
                return;

            case 23:
                stateMachine.requestState(5);
                switchPanel(8);
                return;

            case 24:
                stateMachine.requestState(6);
                switchPanel(9);
                return;

            // While gameInProgress is set, the change waits for confirmation on panel 12. saveState
            // records the row so the label can be rewritten after the page has changed.
            case 25:
                if (display.gameInProgress) {
                    saveState(25);
                    stateMachine.requestState(12);
                    switchPanel(12);
                    return;
                }
                toggleOnOff();
                return;

            case 26:
                stateMachine.requestState(7);
                switchPanel(10);
                return;

            case 37:
                // gameEnded is set by confirmPendingChange. Until then this item restores the game and
                // starts through showScores in state 1.
                if (display.gameEnded) {
                    openLevelSelect();
                    return;
                }
                display.setHasSavedState(true);
                stateMachine.requestState(1);
                display.showScores();
                return;

            case 40:
                stateMachine.requestState(13);
                switchPanel(13);
                return;

            // Code 48 follows the same confirm-or-apply pattern as 25, using cycleSpeed.
            case 48:
                if (display.gameInProgress) {
                    saveState(48);
                    stateMachine.requestState(12);
                    switchPanel(12);
                    return;
                }
                cycleSpeed();
                return;

            case 51:
                stateMachine.requestState(14);
                switchPanel(14);
                return;

            case 52:
                display.showMoreGamesIfAvailable();
                return;

            // Codes 59 and 79 flip a setting and rewrite the row with the code's string followed
            // by string 9 when the new value is true, or string 10 otherwise. Code 79 also calls
            // vibrate(1000) when switched on.
            case 59:
                display.board.setEnabled(!display.board.isEnabled());
                if (display.board.isEnabled()) {
                    setItemText(currentPanel(),
                            currentPanel().frameIndex,
                            new StringBuffer().append(display.getString(59)).append(" ").append(
                                    display.getString(9)).toString());
                    return;
                }
                setItemText(currentPanel(),
                        currentPanel().frameIndex,
                        new StringBuffer().append(display.getString(59)).append(" ").append(
                                display.getString(10)).toString());
                return;

            case 60:
                stateMachine.requestState(15);
                switchPanel(15);
                return;

            case 62:
                stateMachine.requestState(16);
                switchPanel(16);
                return;

            // Code 63 flips altMode and shows string 66 when it is set and 65 when it is clear,
            // the same choice buildTogglePanel makes.
            case 63:
                display.board.altMode = !display.board.altMode;
                if (display.board.altMode) {
                    setItemText(currentPanel(),
                            currentPanel().frameIndex,
                            display.getString(66));
                    return;
                }
                setItemText(currentPanel(),
                        currentPanel().frameIndex,
                        display.getString(65));
                return;

            case 64:
                stateMachine.requestState(17);
                switchPanel(17);
                return;

            case 79:
                display.setVibrationEnabled(!display.isVibrationEnabled());
                if (display.isVibrationEnabled()) {
                    display.vibrate(1000);
                }
                if (display.isVibrationEnabled()) {
                    setItemText(currentPanel(),
                            currentPanel().frameIndex,
                            new StringBuffer().append(display.getString(79)).append(" ").append(
                                    display.getString(9)).toString());
                    return;
                }
                setItemText(currentPanel(),
                        currentPanel().frameIndex,
                        new StringBuffer().append(display.getString(79)).append(" ").append(
                                display.getString(10)).toString());
                return;

            // Code 89 rewrites its row with a fixed 0 followed by a percent sign.
            case 89:
                String txt = new StringBuffer().append(display.getString(89)).append(" ").append(
                        0).append(
                        "%").toString();
                setItemText(currentPanel(),
                        currentPanel().frameIndex, txt);
                return;

            // Code 92 opens the scrolling versionLabel page (state 21, panel 20).
            case 92:
                stateMachine.requestState(21);
                switchPanel(20);
                break;

            default:
                break;
        }
    }

    /**
     * Selecting a row runs as a chain. This records the list state and enters state 20, whose -3
     * starts the animation and whose -1 ticks advance it. Event 1 then calls endListAnimation,
     * which returns to returnState with pendingSelect set. That state's -3 raises event 1 again, and
     * only then does activateItem run.
     */
    private void beginListAnimation() {
        // returnState is where endListAnimation sends the tracker back; that state's -3 then fires
        // the deferred selection.
        returnState = stateMachine.currentState;
        stateMachine.requestState(20);
    }

    /**
     * Hides the priority button and starts the middle background sprite and the selected row
     * scrolling. updateListAnimation waits for the middle sprite to stop.
     */
    private void startListAnimation() {
        currentPanel().elements[currentPanel().priority].setVisible(false);
        // Uses the same middle-slot formula as buildGridItems and layoutVisibleItems: 5 or more
        // rows give a middle of 2, 4 rows give 1, and 1 or 2 rows give 0.
        int lim = 5 < optionCount() ? 5 : optionCount();
        middlePanelIndex = lim / 2;
        if (lim > 1 && lim % 2 == 0) {
            middlePanelIndex--;
        }
        currentPanel().elements[currentPanel().widths[middlePanelIndex]].startScrolling();
        currentPanel().elements[currentPanel().xOffsets[currentPanel().frameIndex]].startScrolling();
    }

    /**
     * Works in two phases over ticks. First it waits for the middle sprite to stop scrolling, then
     * shakes every background sprite and visible row. Second, once nothing shakes, it raises event
     * 1. Every other tick also updates the page.
     */
    private void updateListAnimation() {
        boolean animComplete;
        // The completion check only starts once the last background sprite has stopped, and it
        // then covers all rows in xOffsets, not only the shaken window.
        if (listExpanded) {
            if (!currentPanel().elements[currentPanel().widths[currentPanel().widths.length - 1]].shaking) {
                animComplete = true;
                for (int i = 0; i < currentPanel().widths.length; i++) {
                    if (currentPanel().elements[currentPanel().widths[i]].shaking) {
                        animComplete = false;
                    }
                }
                for (int i = 0; i < currentPanel().xOffsets.length; i++) {
                    if (currentPanel().elements[currentPanel().xOffsets[i]].shaking) {
                        animComplete = false;
                    }
                }
                if (animComplete) {
                    stateMachine.update(1, 0);
                    return;
                }
            }
        }
        if (!listExpanded) {
            if (!currentPanel().elements[currentPanel().widths[middlePanelIndex]].scrolling) {
                for (int i = 0; i < currentPanel().widths.length; i++) {
                    // Even slots shake with 2 and odd slots with 3. Rows follow the window order
                    // stored in yOffsets, so neighbouring rows alternate.
                    if (i % 2 == 0) {
                        currentPanel().elements[currentPanel().widths[i]].startShaking(2);
                    } else {
                        currentPanel().elements[currentPanel().widths[i]].startShaking(3);
                    }
                }
                for (int i = 0; i < currentPanel().yOffsets.length; i++) {
                    if (i % 2 == 0) {
                        currentPanel().elements[currentPanel().xOffsets[currentPanel().yOffsets[i]]].startShaking(2);
                    } else {
                        currentPanel().elements[currentPanel().xOffsets[currentPanel().yOffsets[i]]].startShaking(3);
                    }
                }
                listExpanded = true;
            }
        }
        currentPanel().update();
    }

    /**
     * Runs on a state's -3. Without a pending selection it does nothing, so ordinary entries into
     * list states do not select anything.
     */
    private void completePendingReturn() {
        if (pendingSelect) {
            pendingSelect = false;
            stateMachine.update(1, 0);
        }
    }

    /**
     * Every moved element is put back before leaving, so the next layout starts from the built
     * positions. pendingSelect tells the returning state's -3 to fire the selection.
     */
    private void endListAnimation() {
        for (int i = 0; i < currentPanel().widths.length; i++) {
            currentPanel().elements[currentPanel().widths[i]].restorePosition();
        }
        for (int i = 0; i < currentPanel().yOffsets.length; i++) {
            currentPanel().elements[currentPanel().xOffsets[currentPanel().yOffsets[i]]].restorePosition();
        }
        listExpanded = false;
        // Shows the priority button again after startListAnimation hid it, before the list state
        // is requested.
        currentPanel().elements[currentPanel().priority].setVisible(true);
        stateMachine.requestState(returnState);
        pendingSelect = true;
    }

    /**
     * Quit confirmation uses state 10 with panel 7.
     */
    private void openExitConfirm() {
        stateMachine.requestState(10);
        switchPanel(7);
    }

    /**
     * The letter index wraps around upperLetters: for a table of n entries, index n - 1 steps to
     * 0.
     */
    private void nextLetter() {
        sliderValues[sliderCursor]++;
        if (sliderValues[sliderCursor] > GameTables.upperLetters.length - 1) {
            sliderValues[sliderCursor] = 0;
        }
    }

    /**
     * Below 0 the index wraps to the last index of upperLetters. lowerLetters is read with the
     * same index, so both tables need the same length.
     */
    private void previousLetter() {
        sliderValues[sliderCursor]--;
        if (sliderValues[sliderCursor] < 0) {
            sliderValues[sliderCursor] = (byte) (GameTables.upperLetters.length - 1);
        }
    }

    /**
     * The cursor wraps over the five slots, from 0 to 4.
     */
    private void cursorLeft() {
        sliderCursor--;
        if (sliderCursor < 0) {
            sliderCursor = (byte) (sliderValues.length - 1);
        }
    }

    /**
     * The cursor wraps from slot 4 back to 0.
     */
    private void cursorRight() {
        sliderCursor++;
        if (sliderCursor > sliderValues.length - 1) {
            sliderCursor = 0;
        }
    }

    /**
     * Builds the name slot by slot, from upperLetters where the slot's direction is 1 and
     * lowerLetters otherwise, turning '_' into a space. It then stores the name against
     * board.getCount and saves the scores.
     */
    private void submitName() {
        String name = "";
        for (byte i = 0; i < sliderValues.length; i++) {
            if (sliderDirections[i] == 1) {
                if (GameTables.upperLetters[sliderValues[i]] == '_') {
                    name = new StringBuffer().append(name).append(" ").toString();
                } else {
                    name = new StringBuffer().append(name).append(GameTables.upperLetters[sliderValues[i]]).toString();
                }
            } else if (GameTables.lowerLetters[sliderValues[i]] == '_') {
                name = new StringBuffer().append(name).append(" ").toString();
            } else {
                name = new StringBuffer().append(name).append(GameTables.lowerLetters[sliderValues[i]]).toString();
            }
        }
        display.setName(display.board.getCount(), name);
        display.saveScores();
    }

    /**
     * Sets the shared scroll range for one wrapped text: scrollOffset restarts at 0 and may go
     * down to scrollMin. With a 15-pixel font the view is 45 pixels, so a 200-pixel text gives
     * scrollMin -155, and a 30-pixel text gives 0, which means no scrolling. scrollStep takes
     * getWrappedWidth for the text.
     */
    private void layoutRow(int textId) {
        int viewHeight = display.getFontSize(3) * 3;
        int step = display.getWrappedWidth(textId);
        scrollOffset = 0;
        scrollMin = viewHeight - display.computeWrapHeight(textId);
        if (scrollMin > 0) {
            scrollMin = 0;
        }
        scrollStep = step;
    }

    /**
     * Puts both scroll targets back to 0 and sets flingMode to -1, which updateFling ignores, so a
     * fling cannot carry over to the next page.
     */
    private void resetScroll() {
        scrollOffset = 0;
        moveListSliders(scrollOffset);
        moveScrollTo(scrollOffset);
        flingMode = -1;
    }

    /**
     * Scrolling up moves the offset toward 0, then redraws the text and the button visibility.
     */
    private void scrollUp() {
        stepScrollUp();
        moveScrollTo(scrollOffset);
        updateScrollButtons();
    }

    private void scrollDown() {
        stepScrollDown();
        moveScrollTo(scrollOffset);
        updateScrollButtons();
    }

    /**
     * Clamped at 0: with a step of 15, an offset of -10 becomes 0, not 5.
     */
    private void stepScrollUp() {
        scrollOffset += scrollStep;
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Clamped at scrollMin: a step of 15 from -150 with scrollMin -155 gives -155.
     */
    private void stepScrollDown() {
        scrollOffset -= scrollStep;
        if (scrollOffset < scrollMin) {
            scrollOffset = scrollMin;
        }
    }

    /**
     * Wraps forward, so with four pages index 3 goes to 0. The zOrder element gets the new text
     * handle, the range is remeasured, the icon is swapped and scrolling restarts at the top.
     */
    private void nextPage() {
        if (++currentMenuIndex == menuCount) {
            currentMenuIndex = 0;
        }
        moveScrollBy(labelIndexes[currentMenuIndex]);
        layoutRow(
                labelIndexes[currentMenuIndex]);
        updateMenuPageIcons();
        resetScroll();
        moveScrollTo(scrollOffset);
        updateScrollButtons();
    }

    /**
     * Wraps backward, so index 0 goes to menuCount - 1.
     */
    private void previousPage() {
        if (--currentMenuIndex < 0) {
            currentMenuIndex = menuCount - 1;
        }
        moveScrollBy(labelIndexes[currentMenuIndex]);
        layoutRow(
                labelIndexes[currentMenuIndex]);
        updateMenuPageIcons();
        resetScroll();
        updateScrollButtons();
    }

    /**
     * A fling moves a quarter scroll step per tick for 1000 units of elapsed time. With scrollStep
     * 16 and 50 per tick, that is 4 pixels per tick for 20 ticks, 80 pixels in total. A scrollStep
     * under 4 gives a step of 0.
     */
    private void setFling(int mode) {
        flingMode = mode;
        flingStep = scrollStep / 4;
        flingTimer = 1000;
    }

    /**
     * Moves only while the timer is positive. The timer keeps counting down even on ticks where no
     * step fits.
     */
    private void updateFling(int elapsed) {
        if (flingTimer > 0) {
            flingTimer -= elapsed;
            switch (flingMode) {
                case 0:
                    // Moves only when a whole flingStep fits, so a fling stops short of the limit.
                    // For example, offset -150 with scrollMin -155 and flingStep 4 goes to -154
                    // and then stays there.
                    if ((scrollOffset - flingStep >= scrollMin ? 1 : 0) != 0) {
                        scrollOffset -= flingStep;
                        if (scrollOffset < scrollMin) {
                            scrollOffset = scrollMin;
                        }
                        moveScrollTo(scrollOffset);
                        updateScrollButtons();
                        return;
                    }
                    break;

                case 1:
                    if ((scrollOffset + flingStep <= 0 ? 1 : 0) != 0) {
                        scrollOffset += flingStep;
                        if (scrollOffset > 0) {
                            scrollOffset = 0;
                        }
                        moveScrollTo(scrollOffset);
                        updateScrollButtons();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Relabels the row that asked for the change. That is the current page and row normally, or
     * the page and row saveState kept when the change is confirmed from panel 12.
     */
    private void toggleOnOff() {
        int menu = activePanel;
        int option = currentPanel().frameIndex;
        if (confirmingChange) {
            menu = savedMenu;
            option = savedIndex;
        }
        display.board.setOn(!display.board.isOn());
        if (display.board.isOn()) {
            setItemText(panels[menu], option,
                    display.getString(38));
            return;
        }
        setItemText(panels[menu], option,
                display.getString(39));
    }

    /**
     * Steps the speed index forward and wraps to 0 after the last entry of GameTables.speedSteps,
     * so three steps go 0, 1, 2, 0. The label reads string 48 plus the speedOptions string for the
     * new index, so speedOptions needs at least as many entries.
     */
    private void cycleSpeed() {
        int menu = activePanel;
        int option = currentPanel().frameIndex;
        if (confirmingChange) {
            menu = savedMenu;
            option = savedIndex;
        }
        if (display.board.getSpeedIndex() == GameTables.speedSteps.length - 1) {
            display.setSpeed(0);
        } else {
            display.setSpeed(display.board.getSpeedIndex() + 1);
        }
        String txt = display.getString(48);
        setItemText(panels[menu], option,
                new StringBuffer().append(txt).append(" ").append(
                        display.getString(
                                speedOptions[display.board.getSpeedIndex()]))
                        .toString());
    }

    /**
     * Relabels codes 7, 25 and 48 on the current page from the settings. Codes 25 and 48 must be
     * in panels[6].links, because the indexes found for them are used directly.
     */
    private void refreshSettingsLabels() {
        refreshSoundLabel();
        int vibrateIdx = -1;
        int speedIdx = -1;
        for (int i = 0; i < panels[6].links.length; i++) {
            if (panels[6].links[i] == 25) {
                vibrateIdx = i;
            }
            if (panels[6].links[i] == 48) {
                speedIdx = i;
            }
        }
        // Indexes are looked up in panel 6 but written on the active page, which is panel 6 when
        // state 2 runs its -3.
        int menu = activePanel;
        if (display.board.isOn()) {
            setItemText(panels[menu], vibrateIdx,
                    display.getString(38));
        } else {
            setItemText(panels[menu], vibrateIdx,
                    display.getString(39));
        }
        String txt = display.getString(48);
        setItemText(panels[menu], speedIdx,
                new StringBuffer().append(txt).append(" ").append(
                        display.getString(
                                speedOptions[display.board.getSpeedIndex()]))
                        .toString());
    }

    /**
     * Clearing gameInProgress makes later changes of 25 and 48 apply without confirmation. Setting
     * gameEnded makes item 37 open level selection. confirmingChange is cleared so later toggles
     * relabel the current page.
     */
    private void confirmPendingChange() {
        switch (pendingCode) {
            case 25:
                toggleOnOff();
                display.gameInProgress = false;
                display.gameEnded = true;
                break;
            case 48:
                cycleSpeed();
                display.gameInProgress = false;
                display.gameEnded = true;
                break;
            default:
                break;
        }
        // Cleared only after the apply step, since toggleOnOff and cycleSpeed read
        // confirmingChange to choose the saved row.
        confirmingChange = false;
    }

    /**
     * Remembers the code and the row it came from, because panel 12 becomes current before the
     * change is applied.
     */
    private void saveState(int which) {
        confirmingChange = true;
        pendingCode = which;
        savedMenu = activePanel;
        savedIndex = currentPanel().frameIndex;
    }

    /**
     * flag is true when some key is unbound; the tracker then moves to state 18 instead of
     * committing.
     */
    private void finishKeyBindings(boolean flag) {
        if (!flag) {
            display.board.keyMap = keyBindings;
            goBack();
            return;
        }
        stateMachine.requestState(18);
        switchPanel(18);
    }

    /**
     * Returns true when any binding has 0 as its key, for example a row {id, 0}.
     */
    private boolean hasUnboundKey() {
        boolean changed = false;
        for (int i = 0; i < keyBindings.length; i++) {
            if (keyBindings[i][1] == 0) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Binds a raw key to the selected row. The key is first translated through remapPairs, where
     * the last matching pair wins and 0 means no change, and is accepted only if it appears in
     * choiceIds. Keys -1 and -2 are never bound; they move the selection instead.
     */
    private void bindKey(int key) {
        if (key != -1 && key != -2) {
            int mapped = 0;
            for (int i = 0; i < GameTables.remapPairs.length; i++) {
                if (GameTables.remapPairs[i][0] == key) {
                    mapped = GameTables.remapPairs[i][1];
                }
            }
            if (mapped != 0) {
                key = mapped;
            }
            // The row's id is choiceIds[frameIndex], so the rows must follow choiceIds order. The
            // labels are refreshed at once.
            for (int i = 0; i < GameTables.choiceIds.length; i++) {
                if (GameTables.choiceIds[i] == key) {
                    BlockCanvas.setTableValue(keyBindings,
                            GameTables.choiceIds[currentPanel().frameIndex],
                            key);
                    refreshKeyLabels();
                }
            }
        }
        // These re-enter the tracker with event_id -1 or -2, the only values that state 17 accepts
        // for moving.
        if (key == -1) {
            stateMachine.update(-6, key);
        }
        if (key == -2) {
            stateMachine.update(-7, key);
        }
    }

    /**
     * If several entries match, the last one wins. If none match, frameIndex keeps its old value.
     */
    private void selectCurrentDifficulty() {
        int current = display.getDifficulty();
        for (int i = 0; i < GameTables.soundIds.length; i++) {
            if (GameTables.soundIds[i] == current) {
                currentPanel().frameIndex = i;
            }
        }
        refreshAllItems();
    }

    /**
     * Stores the page being left in frameCount and the tracker's current state in layer, then
     * resets scrolling and lays out the new page's rows. goBack reads both values.
     */
    private void switchPanel(int panelIndex) {
        panels[panelIndex].frameCount = activePanel;
        activePanel = panelIndex;
        panels[panelIndex].layer = stateMachine.currentState;
        resetScroll();
        layoutVisibleItems();
    }

    /**
     * Requests the recorded state and restores the previous page without calling switchPanel, so
     * scrolling is not reset and no new back record is written.
     */
    private void goBack() {
        stateMachine.requestState(currentPanel().layer);
        activePanel = currentPanel().frameCount;
    }

    private int currentPanelState() {
        return currentPanel().layer;
    }

    /**
     * xOffsets holds element handles, so optionAt returns a handle for Page calls, not a row
     * number.
     */
    private int optionAt(int index) {
        return currentPanel().xOffsets[index];
    }

    private boolean hasRows() {
        if (optionCount() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Pages without rows report 0, which makes hasRows false and layoutVisibleItems return at
     * once.
     */
    private int optionCount() {
        if (currentPanel().xOffsets != null) {
            return currentPanel().xOffsets.length;
        }
        return 0;
    }

    private Page currentPanel() {
        return panels[activePanel];
    }

    /**
     * Wraps from row 0 to the last row, then relayouts the window.
     */
    private void moveItemPrev() {
        currentPanel().frameIndex--;
        if (currentPanel().frameIndex < 0) {
            currentPanel().frameIndex = optionCount() - 1;
        }
        refreshAllItems();
    }

    /**
     * Wraps from the last row, such as 4 of 5, back to 0.
     */
    private void moveItemNext() {
        currentPanel().frameIndex++;
        if (currentPanel().frameIndex > optionCount() - 1) {
            currentPanel().frameIndex = 0;
        }
        refreshAllItems();
    }

    /**
     * Same layout as panel 8, but for musicLabel; state 6 uses this page.
     */
    private void buildMusicPanel() {
        int fontSize = display.getFontSize(3) * 7;
        int imgW = footerSprite.getBounds(0)[2];
        int imgH = footerSprite.getBounds(0)[3];
        layoutRow(musicLabel);
        panels[9] = new Page();
        display.addTitleBox(panels[9]);
        display.addHeaderBox(panels[9]);
        panels[9].xPos = display.addLabel(
                panels[9],
                display.getString(21));
        BlockCanvas.refreshPage(panels[9]);
        display.addPanel(
                panels[9], fontSize, 76);
        panels[9].zOrder = display.addButton(
                panels[9], musicLabel, 20, 76,
                scrollOffset, fontSize);
        panels[9].color = display.addImageButton(
                panels[9], 63, 0,
                screenWidth - 20 - imgW, 76, 400);
        panels[9].anchor = display.addImageButton(
                panels[9], 63, 1,
                screenWidth - 20 - imgW,
                fontSize + 76 - imgH, 400);
    }

    /**
     * Panel 10 splits a seven-line box into two lines for the page icon and five for text. With a
     * 15-pixel font the text starts at y 106 and is 75 pixels tall, and the lower button's top is
     * at 181 minus its height.
     */
    private void buildMenuPagesPanel() {
        int innerH = display.getFontSize(3);
        int totalH = innerH << 1;
        int firstLabel = innerH * 7;
        int viewH = firstLabel - totalH;
        int textId = labelIndexes[currentMenuIndex];
        int imgX = bannerSprite.getBounds(0)[2];
        int imgW = footerSprite.getBounds(0)[2];
        int imgH = footerSprite.getBounds(0)[3];
        layoutRow(
                labelIndexes[currentMenuIndex]);
        panels[10] = new Page();
        display.addTitleBox(panels[10]);
        display.addHeaderBox(panels[10]);
        panels[10].xPos = display.addLabel(
                panels[10],
                display.getString(21));
        BlockCanvas.refreshPage(panels[10]);
        display.addPanel(
                panels[10], firstLabel, 76);
        // One icon per iconKeys entry, all at the same spot and hidden, with only
        // currentMenuIndex's icon shown. updateMenuPageIcons repeats this on each page change, so
        // iconKeys needs at least menuCount entries.
        panels[10].tags = new int[iconKeys.length];
        for (int i = 0; i < iconKeys.length; i++) {
            panels[10].tags[i] = display.addImageButton(
                    panels[10], iconKeys[i], 9,
                    screenWidth / 2, 76 + innerH / 2, 100);
            panels[10].elements[panels[10].tags[i]].setVisible(false);
        }
        panels[10].elements[panels[10].tags[currentMenuIndex]].setVisible(true);
        panels[10].zOrder = display.addButton(
                panels[10], textId, 20,
                totalH + 76, scrollOffset, viewH);
        panels[10].leftButton = display.addImageButton(
                panels[10], 64, 0, 20, 76, 400);
        panels[10].rightButton = display.addImageButton(
                panels[10], 64, 1,
                screenWidth - 20 - imgX, 76, 400);
        panels[10].color = display.addImageButton(
                panels[10], 63, 0,
                screenWidth - 20 - imgW, totalH + 76, 400);
        panels[10].anchor = display.addImageButton(
                panels[10], 63, 1,
                screenWidth - 20 - imgW, viewH + 76 - imgH + totalH, 400);
    }

    /**
     * Panel 3 shows settingsLabel as a scrolling text; state 8 uses this page.
     */
    private void buildSettingsTextPanel() {
        int fontSize = display.getFontSize(3) * 7;
        int imgW = footerSprite.getBounds(0)[2];
        int imgH = footerSprite.getBounds(0)[3];
        layoutRow(settingsLabel);
        panels[3] = new Page();
        display.addTitleBox(panels[3]);
        display.addHeaderBox(panels[3]);
        panels[3].xPos = display.addLabel(
                panels[3],
                display.getString(21));
        BlockCanvas.refreshPage(panels[3]);
        display.addPanel(
                panels[3], fontSize, 76);
        panels[3].zOrder = display.addButton(
                panels[3], settingsLabel, 20, 76,
                scrollOffset, fontSize);
        panels[3].color = display.addImageButton(
                panels[3], 63, 0,
                screenWidth - 20 - imgW, 76, 400);
        panels[3].anchor = display.addImageButton(
                panels[3], 63, 1,
                screenWidth - 20 - imgW,
                fontSize + 76 - imgH, 400);
    }

    /**
     * Panel 5 places a header row, then two columns five lines tall side by side: names at x 20
     * and scores at 20 + screenWidth/2, which is 140 on a 240-pixel screen. Its buttons stay
     * within the columns' height.
     */
    private void buildScoresPanel() {
        int fontSize = display.getFontSize(3);
        int viewHeight = fontSize * 5;
        int viewH = computeRowHeight();
        int imgW = footerSprite.getBounds(0)[2];
        int imgH = footerSprite.getBounds(0)[3];
        panels[5] = new Page();
        display.addTitleBox(panels[5]);
        display.addHeaderBox(panels[5]);
        panels[5].xPos = display.addLabel(
                panels[5],
                display.getString(21));
        BlockCanvas.refreshPage(panels[5]);
        display.addPanel(
                panels[5], fontSize * 7, 76);
        String txt = display.getString(2);
        panels[5].alpha = panels[5].addTextItem(display, txt, 3,
                screenWidth / 2, 76, screenWidth, viewH, 0x11,
                110);
        panels[5].namesBox = display.addButton(
                panels[5], namesLabel, 20, viewH + 76,
                scrollOffset, viewHeight);
        panels[5].scoresBox = display.addButton(
                panels[5], scoresLabel, 20 + screenWidth / 2,
                viewH + 76, scrollOffset, viewHeight);
        panels[5].color = display.addImageButton(
                panels[5], 63, 0,
                screenWidth - 20 - imgW, viewH + 76, 400);
        panels[5].anchor = display.addImageButton(
                panels[5], 63, 1,
                screenWidth - 20 - imgW,
                viewH + 76 + viewHeight - imgH, 400);
    }

    /**
     * Panel 6 builds its rows itself rather than through buildRowItems. optionsRow must contain 62
     * and 89, because removeIndex needs a valid index. Both are dropped from a new array, and the
     * static table keeps every entry.
     */
    private void buildOptionsList() {
        // As the loop uses them, displayPanel holds the row height, imgW the running y offset and
        // imgH the width of image 21.
        int displayPanel = computeRowHeight();
        int imgW = 0;
        int imgH = display.getImageWidth(21);
        panels[6] = new Page();
        display.addTitleBox(panels[6]);
        display.addHeaderBox(panels[6]);
        panels[6].xPos = display.addLabel(
                panels[6], display.getString(12));
        panels[6].yPos = display.addTitledBox(
                panels[6], display.getString(11));
        BlockCanvas.refreshPage(panels[6]);
        panels[6].links = optionsRow;
        int checkIdx = -1;
        // Finds 62 by value and removes it, then finds 89 in the shortened array. For optionsRow
        // this leaves {25, 7, 40, 48, 59, 60, 79}: seven rows with a five-slot window.
        for (int j = 0; j < panels[6].links.length; j++) {
            if (panels[6].links[j] == 62) {
                checkIdx = j;
            }
        }
        panels[6].links = removeIndex(
                panels[6].links, checkIdx);
        int removeIdx = -1;
        for (int j = 0; j < panels[6].links.length; j++) {
            if (panels[6].links[j] == 89) {
                removeIdx = j;
            }
        }
        panels[6].links = removeIndex(panels[6].links, removeIdx);
        int visCount = panels[6].links.length;
        if (visCount > 5) {
            visCount = 5;
        }
        panels[6].yOffsets = new int[visCount];
        panels[6].xOffsets = new int[panels[6].links.length];
        buildGridItems(6);
        for (int i = 0; i < panels[6].links.length; i++) {
            String title = display.getString(panels[6].links[i]);
            // Codes whose label depends on a setting get it here. refreshSettingsLabels,
            // refreshSoundLabel and activateItem later rebuild the same strings.
            if (panels[6].links[i] == 7) {
                if (display.isStateZero()) {
                    title = new StringBuffer().append(display.getString(56)).append(" ").append(
                                    display.getString(10))
                            .toString();
                } else {
                    title = display.getString(57);
                }
            }
            if (panels[6].links[i] == 25) {
                if (display.board.isOn()) {
                    title = display.getString(38);
                } else {
                    title = display.getString(39);
                }
            }
            if (panels[6].links[i] == 48) {
                title = new StringBuffer().append(display.getString(panels[6].links[i])).append(" ").append(
                                display.getString(
                                        speedOptions[display.board.getSpeedIndex()]))
                        .toString();
            }
            if (panels[6].links[i] == 59) {
                if (display.board.isEnabled()) {
                    title = new StringBuffer().append(display.getString(59)).append(" ").append(
                                    display.getString(9))
                            .toString();
                } else {
                    title = new StringBuffer().append(display.getString(59)).append(" ").append(
                                    display.getString(10))
                            .toString();
                }
            }
            if (panels[6].links[i] == 79) {
                if (display.isVibrationEnabled()) {
                    title = new StringBuffer().append(display.getString(79)).append(" ").append(
                                    display.getString(9))
                            .toString();
                } else {
                    title = new StringBuffer().append(display.getString(79)).append(" ").append(
                                    display.getString(10))
                            .toString();
                }
            }
            if (panels[6].links[i] == 89) {
                title = new StringBuffer().append(display.getString(89)).append(" ").append(
                                0).append(
                                "%")
                        .toString();
            }
            // Rows start at y 76 and step by the row height. layoutVisibleItems later moves the
            // visible ones to positions starting at y 78.
            panels[6].xOffsets[i] = panels[6].addTextItem(display, title, 3,
                    screenWidth / 2, imgW + 76,
                    screenWidth, displayPanel, 0x11, 100);
            panels[6].setColor(panels[6].xOffsets[i], imgH);
            panels[6].activate(panels[6].xOffsets[i]);
            imgW += displayPanel;
        }
    }

    /**
     * Panel 11 centres the five letters at lettersX = screenWidth/2 - 5*charWidth/2, the same
     * offset that updateNameCursor computes. The color and anchor buttons sit above and below the
     * letters and follow the cursor, and the side buttons sit one character outside the row.
     */
    private void buildNameEntryPanel() {
        int rowHeight = computeRowHeight();
        int charWidth = display.measureText("W", 3);
        int innerH = display.getFontSize(3);
        int lettersY = 76 + (innerH << 2);
        // With a 240-pixel screen and charWidth 12, the letters span 90 to 150, and the right
        // button is at 90 + 6*12 = 162.
        int lettersX = (screenWidth >> 1) - (sliderValues.length * charWidth >> 1);
        int imgY = footerSprite.getBounds(0)[3];
        int imgX2 = bannerSprite.getBounds(0)[2];
        panels[11] = new Page();
        display.addTitleBox(panels[11]);
        display.addHeaderBox(panels[11]);
        panels[11].xPos = display.addLabel(
                panels[11],
                display.getString(21));
        panels[11].yPos = display.addTitledBox(
                panels[11],
                "A>a");
        BlockCanvas.refreshPage(panels[11]);
        display.addPanel(
                panels[11], rowHeight * 5, 76);
        panels[11].addTextItem(display, display.getString(15), 3,
                charWidth * 3, 76 - (rowHeight >> 1) + 3 + rowHeight,
                screenWidth, screenHeight, 0x14, 100);
        panels[11].speed = panels[11].addTextItem(display,
                String.valueOf(display.board.getCount()), 3,
                (screenWidth >> 1) + 24, 76 - (rowHeight >> 1) + 3 + rowHeight,
                screenWidth, screenHeight, 0x14, 100);
        panels[11].color = display.addImageButton(
                panels[11], 63, 0, lettersX - 1,
                lettersY - innerH - imgY, 400);
        panels[11].anchor = display.addImageButton(
                panels[11], 63, 1, lettersX - 1,
                lettersY + (innerH << 1) + 3, 400);
        panels[11].leftButton = display.addImageButton(
                panels[11], 64, 0, lettersX - imgX2 - charWidth,
                lettersY, 400);
        panels[11].rightButton = display.addImageButton(
                panels[11], 64, 1,
                lettersX + (sliderValues.length + 1) * charWidth,
                lettersY, 400);
        // One empty text item per slot, filled by refreshNameEntry.
        panels[11].frames = new int[sliderValues.length];
        for (int i = 0; i < sliderValues.length; i++) {
            panels[11].frames[i] = panels[11].addTextItem(display, "", 3,
                    lettersX + i * charWidth,
                    lettersY, charWidth, innerH, 0x14, 100);
        }
    }

    /**
     * Panel 12 shows exitLabel at half the screen height and serves as state 12's confirm step.
     */
    private void buildExitPanel() {
        int viewHeight = display.computeWrapHeight(exitLabel);
        panels[12] = new Page();
        display.addTitleBox(panels[12]);
        display.addHeaderBox(panels[12]);
        panels[12].xPos = display.addLabel(
                panels[12], display.getString(19));
        panels[12].yPos = display.addTitledBox(
                panels[12], display.getString(20));
        BlockCanvas.refreshPage(panels[12]);
        display.addPanel(
                panels[12],
                viewHeight, BlockCanvas.screenHeight / 2);
        display.addButton(panels[12],
                exitLabel, 20, BlockCanvas.screenHeight / 2,
                scrollOffset, viewHeight);
    }

    /**
     * Panel 13 has no header box. It pairs miscRow's six rows with one sprite per hintKeys entry,
     * each centred horizontally at y 10.
     */
    private void buildDifficultyPanel() {
        panels[13] = new Page();
        display.addTitleBox(panels[13]);
        panels[13].xPos = display.addLabel(
                panels[13], display.getString(21));
        panels[13].yPos = display.addTitledBox(
                panels[13], display.getString(11));
        BlockCanvas.refreshPage(panels[13]);
        panels[13].links = miscRow;
        panels[13].xOffsets = new int[miscRow.length];
        panels[13].heights = new int[hintKeys.length];
        buildGridItems(13);
        buildRowItems(13);
        for (int i = 0; i < hintKeys.length; i++) {
            int spriteId = hintKeys[i];
            int imgW = display.getImageWidth(spriteId);
            int imgH = display.getImageHeight(spriteId);
            int x = (screenWidth - imgW) / 2;
            panels[13].heights[i] = panels[13].addSprite(
                    display, spriteId, x, 10, imgW, imgH,
                    20, 100);
        }
    }

    /**
     * Panel 15 shows helpLabel; confirming in state 15 calls saveBoard.
     */
    private void buildHelpTextPanel() {
        int viewHeight = display.computeWrapHeight(helpLabel);
        panels[15] = new Page();
        display.addTitleBox(panels[15]);
        display.addHeaderBox(panels[15]);
        panels[15].xPos = display.addLabel(
                panels[15], display.getString(19));
        panels[15].yPos = display.addTitledBox(
                panels[15], display.getString(20));
        BlockCanvas.refreshPage(panels[15]);
        display.addPanel(
                panels[15],
                viewHeight, BlockCanvas.screenHeight / 2);
        display.addButton(panels[15], helpLabel,
                20, BlockCanvas.screenHeight / 2,
                scrollOffset, viewHeight);
    }

    /**
     * Panel 16 builds its two rows itself, so code 63 starts with the label for the current
     * altMode.
     */
    private void buildTogglePanel() {
        int viewH = computeRowHeight();
        int totalH = 0;
        int imgW = display.getImageWidth(21);
        panels[16] = new Page();
        display.addTitleBox(panels[16]);
        display.addHeaderBox(panels[16]);
        panels[16].xPos = display.addLabel(
                panels[16], display.getString(12));
        panels[16].yPos = display.addTitledBox(
                panels[16], display.getString(11));
        BlockCanvas.refreshPage(panels[16]);
        panels[16].links = toggleRow;
        panels[16].xOffsets = new int[toggleRow.length];
        int visCount = panels[16].links.length;
        if (visCount > 5) {
            visCount = 5;
        }
        panels[16].yOffsets = new int[visCount];
        buildGridItems(16);
        for (int i = 0; i < panels[16].links.length; i++) {
            String title = display.getString(panels[16].links[i]);
            if (toggleRow[i] == 63) {
                if (display.board.altMode) {
                    title = display.getString(66);
                } else {
                    title = display.getString(65);
                }
            }
            panels[16].xOffsets[i] = panels[16].addTextItem(display, title, 3,
                    screenWidth / 2, totalH + 76,
                    screenWidth, viewH, 0x11, 100);
            panels[16].setColor(panels[16].xOffsets[i], imgW);
            panels[16].activate(panels[16].xOffsets[i]);
            totalH += viewH;
        }
    }

    /**
     * Panel 17 lists labelKeys rows, first labelled with valueLabels by position. refreshKeyLabels
     * replaces these labels with the real bindings when state 17's -3 runs.
     */
    private void buildKeysPanel() {
        int viewH = computeRowHeight();
        int totalH = 0;
        int imgW = display.getImageWidth(21);
        panels[17] = new Page();
        display.addTitleBox(panels[17]);
        display.addHeaderBox(panels[17]);
        panels[17].yPos = display.addTitledBox(
                panels[17], display.getString(11));
        BlockCanvas.refreshPage(panels[17]);
        panels[17].links = labelKeys;
        panels[17].xOffsets = new int[labelKeys.length];
        int visCount = panels[17].links.length;
        if (visCount > 5) {
            visCount = 5;
        }
        panels[17].yOffsets = new int[visCount];
        buildGridItems(17);
        for (int i = 0; i < panels[17].links.length; i++) {
            String title = new StringBuffer().append(display.getString(panels[17].links[i]))
                                   .append(" ").append(GameTables.valueLabels[i])
                           .toString();
            panels[17].xOffsets[i] = panels[17].addTextItem(display, title, 3,
                    screenWidth / 2, totalH + 76,
                    screenWidth, viewH, 0x11, 100);
            panels[17].setColor(panels[17].xOffsets[i], imgW);
            panels[17].activate(panels[17].xOffsets[i]);
            totalH += viewH;
        }
    }

    /**
     * Panel 18 shows languageLabel; state 18 uses this page when a key is left unbound.
     */
    private void buildLanguagePanel() {
        int viewHeight = display.computeWrapHeight(languageLabel);
        panels[18] = new Page();
        display.addTitleBox(panels[18]);
        display.addHeaderBox(panels[18]);
        panels[18].xPos = display.addLabel(
                panels[18], display.getString(80));
        panels[18].yPos = display.addTitledBox(
                panels[18], display.getString(11));
        BlockCanvas.refreshPage(panels[18]);
        display.addPanel(
                panels[18],
                viewHeight, BlockCanvas.screenHeight / 2);
        display.addButton(panels[18],
                languageLabel, 20, BlockCanvas.screenHeight / 2,
                scrollOffset, viewHeight);
    }

    /**
     * Panel 19 shows aboutLabel and is the confirmation page for code 0 in state 1.
     */
    private void buildAboutPanel() {
        int viewHeight = display.computeWrapHeight(aboutLabel);
        panels[19] = new Page();
        display.addTitleBox(panels[19]);
        display.addHeaderBox(panels[19]);
        panels[19].xPos = display.addLabel(
                panels[19], display.getString(19));
        panels[19].yPos = display.addTitledBox(
                panels[19], display.getString(20));
        BlockCanvas.refreshPage(panels[19]);
        display.addPanel(
                panels[19],
                viewHeight, BlockCanvas.screenHeight / 2);
        display.addButton(panels[19], aboutLabel,
                20, BlockCanvas.screenHeight / 2,
                scrollOffset, viewHeight);
    }

    /**
     * Panel 20 shows versionLabel as a scrolling text for state 21.
     */
    private void buildVersionPanel() {
        int fontSize = display.getFontSize(3) * 7;
        int imgW = footerSprite.getBounds(0)[2];
        int imgH = footerSprite.getBounds(0)[3];
        layoutRow(versionLabel);
        panels[20] = new Page();
        display.addTitleBox(panels[20]);
        display.addHeaderBox(panels[20]);
        panels[20].xPos = display.addLabel(
                panels[20],
                display.getString(21));
        BlockCanvas.refreshPage(panels[20]);
        display.addPanel(
                panels[20], fontSize, 76);
        panels[20].zOrder = display.addButton(
                panels[20], versionLabel, 20, 76,
                scrollOffset, fontSize);
        panels[20].color = display.addImageButton(
                panels[20], 63, 0,
                screenWidth - 20 - imgW, 76, 400);
        panels[20].anchor = display.addImageButton(
                panels[20], 63, 1,
                screenWidth - 20 - imgW,
                fontSize + 76 - imgH, 400);
    }

    /**
     * Row height is the font size plus 60 percent, rounded down: 15 gives 24 and 12 gives 19.
     */
    private int computeRowHeight() {
        int fontSize = display.getFontSize(3);
        return fontSize + fontSize * 60 / 100;
    }

    /**
     * Adds one centred text row per code, stacked by row height, and records the handles in
     * xOffsets. yOffsets gets at most five slots for the visible window. links must be set before
     * this runs.
     */
    private void buildRowItems(int panelIndex) {
        int viewHeight = computeRowHeight();
        // Starts at 2, so the first row lands at y 78, the same first y that layoutVisibleItems
        // uses.
        int totalH = 2;
        int imgW = display.getImageWidth(21);
        int imgH = display.getImageHeight(21);
        panels[panelIndex].xOffsets = new int[panels[panelIndex].links.length];
        for (int i = 0; i < panels[panelIndex].links.length; i++) {
            String title = display.getString(
                    panels[panelIndex].links[i]);
            panels[panelIndex].xOffsets[i] = panels[panelIndex].addTextBox(
                    display, title, 3, screenWidth / 2,
                    totalH + 76, screenWidth, viewHeight, 0x11);
            panels[panelIndex].setColor(
                    panels[panelIndex].xOffsets[i], imgW);
            panels[panelIndex].setAnchor(
                    panels[panelIndex].xOffsets[i], imgH);
            panels[panelIndex].activate(
                    panels[panelIndex].xOffsets[i]);
            totalH += viewHeight;
        }
        int visCount = panels[panelIndex].links.length;
        if (visCount > 5) {
            visCount = 5;
        }
        panels[panelIndex].yOffsets = new int[visCount];
    }

    /**
     * Adds up to five background sprites, stacked from y 74. The middle slot uses image 22 and
     * also gets the priority button, which the row animation hides and restores.
     */
    private void buildGridItems(int panelIndex) {
        int rowY = -2;
        int imgW = display.getImageWidth(21);
        int imgH = display.getImageHeight(21);
        int widgetCount = panels[panelIndex].links.length;
        int visCount = widgetCount;
        if (widgetCount > 5) {
            visCount = 5;
        }
        panels[panelIndex].widths = new int[visCount];
        // For example, 7 codes give 5 slots with middle 2, 4 codes give middle 1, and 2 codes give
        // middle 0.
        int lim = 5 < widgetCount ? 5 : widgetCount;
        int middle = lim / 2;
        if (lim > 1 && lim % 2 == 0) {
            middle--;
        }
        for (int i = 0; i < visCount; i++) {
            int icon;
            if (i == middle) {
                icon = 22;
            } else {
                icon = 21;
            }
            panels[panelIndex].widths[i] = panels[panelIndex].addSprite(
                    display, icon, screenWidth / 2,
                    rowY + 76, display.getImageWidth(icon),
                    display.getImageHeight(icon), 0x11, 100);
            if (i == middle) {
                panels[panelIndex].priority = display.addImageButton(
                        panels[panelIndex], 76, 0,
                        screenWidth / 2 + 1,
                        rowY + 76 + imgH / 2, 100);
            }
            panels[panelIndex].setColor(panels[panelIndex].widths[i], imgW);
            panels[panelIndex].setAnchor(panels[panelIndex].widths[i], imgH);
            panels[panelIndex].activate(panels[panelIndex].widths[i]);
            // Slots step by image 21's height plus 3, even though the middle slot uses image 22.
            rowY += imgH + 3;
        }
    }

    /**
     * For each row, finds the binding whose first column is that row's choiceIds entry. The row
     * then shows the valueLabels entry at the bound key's position in choiceIds, or ' _' when the
     * key is 0.
     */
    private void refreshKeyLabels() {
        int bind = -1;
        for (int i = 0; i < optionCount(); i++) {
            for (int j = 0; j < keyBindings.length; j++) {
                if (keyBindings[j][0] == GameTables.choiceIds[i]) {
                    for (int k = 0; k < GameTables.choiceIds.length; k++) {
                        if (GameTables.choiceIds[k] == keyBindings[j][1]) {
                            bind = k;
                        }
                    }
                    // For example, a binding {choiceIds[2], choiceIds[4]} makes row 2 show
                    // valueLabels[4], while {choiceIds[2], 0} shows the underscore.
                    if (keyBindings[j][1] == 0) {
                        bind = -1;
                    }
                }
            }
            if (bind == -1) {
                setItemText(currentPanel(), i,
                        new StringBuffer().append(display.getString(GameTables.labelIds[i])).append(" _")
                                .toString());
            } else {
                setItemText(currentPanel(), i,
                        new StringBuffer().append(display.getString(GameTables.labelIds[i])).append(" ").append(
                                        GameTables.valueLabels[bind])
                                .toString());
            }
        }
    }

    /**
     * Drops the last entry, so {0, 51, 2, 6, 37, 52} becomes {0, 51, 2, 6, 37}.
     */
    private static int[] withoutLast(int[] arr) {
        return removeIndex(arr, arr.length - 1);
    }

    /**
     * Copies every entry except position skipIdx into a new array one shorter. skipIdx must lie
     * inside arr: with -1 the loop tries to store n values in n - 1 slots and throws, and an empty
     * arr cannot be shortened.
     */
    private static int[] removeIndex(int[] arr, int skipIdx) {
        int[] res = new int[arr.length - 1];
        int j = 0;
        for (int i = 0; i < arr.length; i++) {
            if (i != skipIdx) {
                res[j++] = arr[i];
            }
        }
        return res;
    }

    /**
     * Sets a page's xPos and yPos texts, treating null as an empty string.
     */
    private static void setPanelTexts(Page page, String st, String st2) {
        if (st == null) {
            st = "";
        }
        if (st2 == null) {
            st2 = "";
        }
        page.setText(page.xPos, st);
        page.setText(page.yPos, st2);
    }

    private static void setPanelText(Page page, int panelIndex, String label) {
        page.setText(panelIndex, label);
    }

    /**
     * Takes a row position and resolves it through xOffsets to the element handle, whereas
     * setPanelText takes a handle directly.
     */
    private static void setItemText(Page page, int panelIndex, String label) {
        page.setText(page.xOffsets[panelIndex], label);
    }

    /**
     * Runs after every selection change. It relayouts the window, shows only panel 13's hint
     * sprite for panels[13].frameIndex, refreshes row texts and stops the priority button's
     * animation. Pages without rows are left alone.
     */
    private void refreshAllItems() {
        if (currentPanel().xOffsets != null) {
            layoutVisibleItems();
            // Runs whichever page is current, but always reads panel 13's heights and frameIndex.
            if (panels[13].heights != null) {
                for (int i = 0; i < panels[13].heights.length; i++) {
                    setSubItemActive(i, false);
                }
                setSubItemActive(panels[13].frameIndex, true);
            }
            refreshSelection();
            currentPanel().elements[currentPanel().priority].stopAnimation();
        }
    }

    /**
     * Calls refreshText on every row, visible or not.
     */
    private void refreshSelection() {
        Page p = currentPanel();
        for (int i = 0; i < p.xOffsets.length; i++) {
            p.elements[p.xOffsets[i]].refreshText();
        }
    }

    private void setItemActive(int panelIndex, boolean flag) {
        currentPanel().setVisible(
                currentPanel().xOffsets[panelIndex], flag);
    }

    private void setSubItemActive(int panelIndex, boolean flag) {
        panels[13].setVisible(
                panels[13].heights[panelIndex], flag);
    }

    /**
     * Hides all rows, then shows a window of up to five rows with the selection in the middle
     * slot, wrapping past either end. The window's rows are recorded in yOffsets in order.
     */
    private void layoutVisibleItems() {
        if (optionCount() <= 0) {
            return;
        }

        for (int j = 0; j < optionCount(); j++) {
            setItemActive(j, false);
        }

        // The window runs from frameIndex - middle to frameIndex + half. With 7 rows and
        // frameIndex 0 it covers -2 to 2, which wraps to rows 5, 6, 0, 1, 2. With 4 rows the
        // selection is second, and with 2 rows it is first.
        int lim = 5 < optionCount() ? 5 : optionCount();
        int half = lim / 2;
        int slot = 0;
        int middle = half;
        if (lim > 1 && lim % 2 == 0) {
            middle--;
        }
        // mark the visible window around the selection, wrapping at both ends
        for (int i = currentPanel().frameIndex - middle; i <= currentPanel().frameIndex
                + half; i++) {
            int idx = i;
            // One wrap is enough, because the window never extends past either end by more than
            // half a window.
            if (i < 0) {
                idx = optionCount() + i;
            } else if (i > optionCount() - 1) {
                idx = i - optionCount();
            }
            setItemActive(idx, true);

            if (currentPanel().yOffsets != null && slot < currentPanel().yOffsets.length) {
                currentPanel().yOffsets[slot++] = idx;
            }
        }
        int viewHeight = computeRowHeight();
        int rowY = 2;
        int startIdx = currentPanel().frameIndex - middle;
        int endIdx = currentPanel().frameIndex
                + half;
        // The second pass stacks the shown rows from y 78 in window order, one row height apart.
        // With 24-pixel rows, a selection in slot 2 lands at 126.
        for (int i = startIdx; i <= endIdx; i++) {
            int idx = i;
            if (i < 0) {
                idx = optionCount() + i;
            } else if (i > optionCount() - 1) {
                idx = i - optionCount();
            }
            if (currentPanel().elements[currentPanel().xOffsets[idx]].isVisible()) {
                currentPanel().setPosition(optionAt(idx),
                        rowY + 76);
                rowY += viewHeight;
            }
        }
    }

    private void moveScrollTo(int v) {
        currentPanel().setY(currentPanel().zOrder, v);
    }

    /**
     * Moves both score columns to the same offset so they stay aligned.
     */
    private void moveListSliders(int v) {
        currentPanel().setY(currentPanel().namesBox, v);
        currentPanel().setY(currentPanel().scoresBox, v);
    }

    /**
     * Passes the wrapped-text handle n to setFrame on the zOrder element.
     */
    private void moveScrollBy(int n) {
        currentPanel().setFrame(currentPanel().zOrder, n);
    }

    private void setItemFrame(int p, int val) {
        currentPanel().setFrame(p, val);
    }

    /**
     * Shows color when another full step up fits and anchor when a full step down fits. With a
     * step of 15, offset 0 hides color, and offset -10 hides it too, since -10 + 15 is 5, above 0.
     */
    private void updateScrollButtons() {
        if ((scrollOffset + scrollStep <= 0 ? 1 : 0) != 0) {
            currentPanel().setVisible(currentPanel().color,
                    true);
        } else {
            currentPanel().setVisible(currentPanel().color,
                    false);
        }
        if ((scrollOffset - scrollStep >= scrollMin ? 1 : 0) != 0) {
            currentPanel().setVisible(currentPanel().anchor,
                    true);
            return;
        }
        currentPanel().setVisible(currentPanel().anchor,
                false);
    }

    /**
     * color shows while the level is below 9 and anchor while it is above 1, so level 1 hides
     * anchor and level 9 hides color.
     */
    private void updateLevelButtons() {
        if (display.board.getLevel() < 9) {
            currentPanel().setVisible(currentPanel().color,
                    true);
        } else {
            currentPanel().setVisible(currentPanel().color,
                    false);
        }
        if (display.board.getLevel() > 1) {
            currentPanel().setVisible(currentPanel().anchor,
                    true);
            return;
        }
        currentPanel().setVisible(currentPanel().anchor,
                false);
    }

    /**
     * Hides every page icon and shows the one for currentMenuIndex.
     */
    private void updateMenuPageIcons() {
        for (int i = 0; i < panels[10].tags.length; i++) {
            panels[10].elements[panels[10].tags[i]].setVisible(false);
        }
        panels[10].elements[panels[10].tags[currentMenuIndex]].setVisible(true);
    }

    /**
     * Writes the code 7 row on the current page. The label is string 56 plus string 10 when
     * isStateZero is true, otherwise string 57.
     */
    private void refreshSoundLabel() {
        for (int i = 0; i < panels[6].links.length; i++) {
            if (panels[6].links[i] == 7) {
                String label;
                if (display.isStateZero()) {
                    label = new StringBuffer().append(display.getString(56)).append(" ").append(
                                    display.getString(10))
                            .toString();
                } else {
                    label = display.getString(57);
                }
                setItemText(currentPanel(), i, label);
            }
        }
    }

    /**
     * Rewraps names and scores from the current data and hands the new handles to both columns.
     * State 9 calls this before layoutRow, so the measured heights match.
     */
    private void refreshScoreTexts() {
        int fixWidth = screenWidth - 40;
        namesLabel = display.wrapText(display.getNamesText(),
                fixWidth, "\n");
        scoresLabel = display.wrapText(display.getScoresText(),
                fixWidth, "\n");
        setItemFrame(currentPanel().namesBox, namesLabel);
        setItemFrame(currentPanel().scoresBox, scoresLabel);
    }

    /**
     * Refreshes the count text and all five letters, using upperLetters or lowerLetters according
     * to each slot's direction. Only the cursor slot also advances the sliderStep counter.
     */
    private void refreshNameEntry() {
        panels[11].setText(panels[11].speed,
                String.valueOf(display.board.getCount()));
        for (int i = 0; i < sliderValues.length; i++) {
            if (i == sliderCursor && sliderGrowing) {
                if (sliderDirections[i] == 1) {
                    String s = new StringBuffer().append(GameTables.upperLetters[sliderValues[i]]).append("")
                            .toString();
                    panels[11].setText(panels[11].frames[i], s);
                } else {
                    String s = new StringBuffer().append(GameTables.lowerLetters[sliderValues[i]]).append("")
                            .toString();
                    panels[11].setText(panels[11].frames[i], s);
                }
                // sliderStep counts refreshes of the cursor slot. Once it exceeds sliderMax,
                // sliderGrowing flips and counting restarts at 0, so with sliderMax 10 it flips
                // every twelfth refresh.
                if (sliderStep > sliderMax) {
                    sliderGrowing = !sliderGrowing;
                    sliderStep = -1;
                }
                sliderStep++;
            } else if (i == sliderCursor && !sliderGrowing) {
                if (sliderDirections[i] == 1) {
                    String s = new StringBuffer().append(GameTables.upperLetters[sliderValues[i]]).append("")
                            .toString();
                    panels[11].setText(panels[11].frames[i], s);
                } else {
                    String s = new StringBuffer().append(GameTables.lowerLetters[sliderValues[i]]).append("")
                            .toString();
                    panels[11].setText(panels[11].frames[i], s);
                }
                if (sliderStep > sliderMax) {
                    sliderGrowing = !sliderGrowing;
                    sliderStep = -1;
                }
                sliderStep++;
            } else if (i != sliderCursor) {
                if (sliderDirections[i] == 1) {
                    String s = new StringBuffer().append(GameTables.upperLetters[sliderValues[i]]).append("")
                            .toString();
                    panels[11].setText(panels[11].frames[i], s);
                } else {
                    String s = new StringBuffer().append(GameTables.lowerLetters[sliderValues[i]]).append("")
                            .toString();
                    panels[11].setText(panels[11].frames[i], s);
                }
            }
        }
    }

    /**
     * toggleFlag alternates on each call regardless of the slot, so the case given to the current
     * slot depends on how many -5 events came before. The yPos text alternates between "a>A" and
     * "A>a" along with it.
     */
    private void toggleSliderDirection() {
        toggleFlag = !toggleFlag;
        if (toggleFlag) {
            sliderDirections[sliderCursor] = 0;
            setPanelTexts(panels[11],
                    display.getString(21), "a>A");
            return;
        }
        sliderDirections[sliderCursor] = 1;
        setPanelTexts(panels[11],
                display.getString(21), "A>a");
    }

    /**
     * Moves color and anchor to the cursor's letter x through setHeight. With a 240-pixel screen
     * and charWidth 12, slot 2 gives 90 + 24 = 114. The side buttons are hidden at the first and
     * last slot.
     */
    private void updateNameCursor() {
        int charWidth = display.measureText("W", 3);
        int offsetX = (screenWidth >> 1) - (sliderValues.length * charWidth >> 1);
        panels[11].setHeight(
                panels[11].color,
                offsetX + sliderCursor * charWidth);
        panels[11].setHeight(
                panels[11].anchor,
                offsetX + sliderCursor * charWidth);
        if (sliderCursor == 0) {
            panels[11].setVisible(panels[11].leftButton, false);
        } else {
            panels[11].setVisible(panels[11].leftButton, true);
        }
        if (sliderCursor == sliderValues.length - 1) {
            panels[11].setVisible(panels[11].rightButton, false);
            return;
        }
        panels[11].setVisible(panels[11].rightButton, true);
    }
}
