/*
 * Builds and runs the game's menu front end on MIDP: Page widget trees for menus, scrolling text,
 * a level picker, name entry, key mapping and language choice, all driven by numeric events. init
 * wraps every needed text through the host, fills all 21 page slots and creates the ScreenManager
 * last, so no key or open call may come before init finishes. handleSoftKey turns raw key codes
 * into small event numbers, and handleCommand takes a screen id matched against the same numbers
 * given to controller.setState and routes each event to navigation, scrolling or a settings
 * change. State numbers and page indices differ and are mostly set in pairs (state 9 with page 5,
 * state 3 with page 2), while openPage records the previous page and state on the page it opens so
 * returnToPrevious can step back one level. Shared state is this object's fields plus
 * host.settings, which the toggles read and write directly.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Implements Screen; paintScreen delegates to the page at index currentPage, so what is visible is
 * whatever widgets that Page holds.
 */
public final class MainMenuScreen implements Screen {
    /**
     * Engine that supplies texts, fonts, images, widgets and settings; every page is built through
     * it.
     */
    private GameEngine host;
    /**
     * Created at the end of init; its state field is what openPage records and returnToPrevious
     * restores.
     */
    private ScreenManager controller;

    /**
     * Copied from GameScreen in the constructor and used for all horizontal centring, e.g. labels
     * at x = screenWidth / 2.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Each of these row fields holds the id returned by host.wrapText or wrapResourceText for one
     * wrapped text; that id is what addTextArea, getTextHeight, getLineHeight and scrollToItem
     * take.
     */
    private int titleRow;
    private int subtitleRow;
    private int footerRow;
    private int versionRow;
    private int hintRow;
    private int optionRow;

    /**
     * One wrapped-text id per help entry, indexed by dataIndex; page 10 swaps its text area
     * between them.
     */
    private int[] dataKeys;

    /**
     * timerRow and scoreRow are wrapped again by updateTopLabelsText whenever page 5 gets a -3
     * event, because their source strings come from the host at that moment.
     */
    private int timerRow;
    private int scoreRow;
    private int statusRow;
    private int bottomRow;
    private int copyrightRow;

    /**
     * scrollOffset moves between scrollMin and 0, both non-positive, in steps of scrollStep, one
     * line height; scrollToItem sets all three for the text being shown.
     */
    private int scrollOffset;
    private int scrollMin;
    private int scrollStep;
    /**
     * Read by continueScroll; resetScroll sets it to -1, which matches neither of continueScroll's
     * cases.
     */
    private int scrollDirection;

    /**
     * Counted down by continueScroll, which does nothing while this is zero or less.
     */
    private int pendingTicks;
    /**
     * pendingCommand, savedIndex and savedSelection are filled by beginEdit so that confirmEdit
     * can later apply the change to the page and row that asked for it, not to the confirm page on
     * screen at that time.
     */
    private int pendingCommand;
    private int savedIndex;
    private int savedSelection;
    /**
     * Set once the exit is requested, so repeated confirm events in state 10 call host.requestExit
     * only the first time.
     */
    private boolean exitRequested;

    /**
     * Column of the name entry being edited, kept in 0 .. letterIndices.length - 1 by nextColumn
     * and previousColumn, which wrap.
     */
    private int cursorColumn;

    /**
     * Key mapping loaded from host.getKeyMapping; each entry is a pair whose second value 0 counts
     * as unassigned in hasEmptyPair and refreshKeyLabels.
     */
    private int[][] pairList;
    /**
     * True between beginEdit and confirmEdit; toggleSound and cycleDifficulty then target the
     * saved page and row.
     */
    private boolean inputLocked;
    /**
     * Per-column index into Resources.upperLetters or lowerLetters; five columns, the first
     * starting at 1 and the rest at 0.
     */
    private int[] letterIndices;
    /**
     * Per-column case choice, 1 selecting the upperLetters table and any other value lowerLetters;
     * only column 0 starts uppercase.
     */
    private int[] caseFlags;
    /**
     * One flag for all columns; toggleCase flips it and writes the resulting case into the column
     * under the cursor.
     */
    private boolean caseToggled;
    /**
     * blinkPhase and blinkCounter are advanced by updateLetters for the cursor column; the phase
     * flips once the counter passes blinkLimit.
     */
    private boolean blinkPhase;
    private int blinkLimit;
    private int blinkCounter;

    /**
     * Text ids per difficulty level, indexed by host.settings.getDifficulty().
     */
    private int[] difficultyTexts;

    /**
     * All 21 slots are filled by init; the index is the page number passed to openPage, not the
     * controller state.
     */
    private Page[] pages;
    private int currentPage;

    /**
     * True while the state-20 widget moves run; updateSelection sets it and resetFocus clears it.
     */
    private boolean menuActive;
    /**
     * Slot under the cursor among the visible rows, computed in updateFocus the same way
     * layoutMenuItems places the cursor.
     */
    private int centerIndex;
    /**
     * Set by resetFocus and cleared by resumeAfterPopup, so one finished animation allows one
     * activation.
     */
    private boolean pendingSelect;
    private int returnState;

    /**
     * Arrow sprites used for their frame sizes when laying out; getFrameBounds(0)[2] serves as a
     * width and [3] as a height.
     */
    private AnimationPlayer leftSprite;
    private AnimationPlayer rightSprite;

    /**
     * Item codes for pages 0 and 1; init drops the last entry of each, so page 0 lists 0, 51, 2,
     * 6, 37 and page 1 lists 1, 0, 51, 2, 6.
     */
    private static final int[] optionCodesA = {0, 51, 2, 6, 37, 52};
    private static final int[] optionCodesB = {1, 0, 51, 2, 6, 52};
    /**
     * Items of page 14; activateItem opens page 4 for code 4 and page 3 for code 3.
     */
    private static final int[] pairCodes = {4, 3};
    /**
     * Items of the options list on page 6; buildListPage removes code 79 and keeps the other eight
     * in this order.
     */
    private static final int[] pageCodes = {25, 7, 89, 40, 48, 59, 60, 79, 62};
    /**
     * Items of the language page 13; row i stands for Resources.languageCodes[i], since
     * readSelection and the state-13 confirm both index that table with the selected row.
     */
    private static final int[] languageItemCodes = {41, 42, 44, 43, 45, 46};
    /**
     * Items of page 16: code 63 flips the large-font setting and code 64 opens the key-mapping
     * page.
     */
    private static final int[] toggleCodes = {63, 64};
    /**
     * Items of page 4; activateItem opens pages 10, 8, 9 and 20 for them, in that order.
     */
    private static final int[] commandCodes = {26, 23, 24, 92};
    /**
     * Text id of the level label on page 2, shown followed by a space and the level number.
     */
    private static final int[] singleCode = {8};
    /**
     * Action text ids for the key-mapping page 17; row i is matched against Resources.keyCodes[i].
     */
    private static final int[] keyActionTexts = Resources.keyActionTexts;
    /**
     * Image ids for the language flags; one flag per entry is added to page 13.
     */
    private static final int[] flagImageIds = Resources.flagImages;
    private static int[] dataTable;
    // entries are stored in pairs, the second of each pair being a text id
    private static int dataCount = (dataTable = Resources.helpTexts).length / 2;
    /**
     * Static, so the chosen help entry stays selected across init calls and is shared by every
     * instance; it ranges 0 .. dataCount - 1.
     */
    private static int dataIndex = 0;
    /**
     * Animation ids for page 10's tab icons; tabIcons is indexed by dataIndex, so this table needs
     * at least dataCount entries.
     */
    private static final int[] labelCodes = Resources.helpTabIcons;

    /**
     * Only sets defaults and copies the screen size; no widget, page or controller exists until
     * init runs.
     */
    public MainMenuScreen(GameEngine host) {
        this.letterIndices = new int[]{1, 0, 0, 0, 0};
        this.caseFlags = new int[]{1, 0, 0, 0, 0};
        this.caseToggled = false;
        this.blinkPhase = true;
        this.blinkLimit = 10;
        this.difficultyTexts = Resources.difficultyTexts;
        // Size 21 matches the page numbers 0 to 20 that init builds.
        this.pages = new Page[21];
        this.currentPage = 0;

        this.host = host;
        this.screenWidth = GameScreen.screenWidth;
        this.screenHeight = GameScreen.screenHeight;
    }

    /**
     * Builds everything in a fixed order: sprites first because their frame sizes position arrows,
     * then all wrapped texts, then the pages, then the controller. Several builders call
     * scrollToItem before addTextArea so that scrollOffset is 0 when the text area takes its start
     * offset.
     */
    public final void init() {
        this.leftSprite = new AnimationPlayer(this.host,
                this.host.getAnimation(66), 0, 0);
        this.rightSprite = new AnimationPlayer(this.host,
                this.host.getAnimation(65), 0, 0);

        // Example: with screenWidth 240 the text width is 206, matching the x of 17 used for text
        // areas on both sides; body texts that share their row with an arrow sprite also lose that
        // sprite's width.
        int contentWidth = this.screenWidth - 34;
        int bodyRightEdge = this.screenWidth - 34
                - this.leftSprite.getFrameBounds(0)[2];

        // These four wrap calls pass the two-character sequence backslash n as the separator
        // argument, while the later calls pass a real newline character.
        this.optionRow = this.host.wrapResourceText(29,
                bodyRightEdge, "\\n");
        this.hintRow = this.host.wrapResourceText(27,
                bodyRightEdge, "\\n");
        // The version line is text 16, a space and a fixed version string, wrapped like the body
        // texts.
        this.versionRow = this.host.wrapText(
                new StringBuffer().append(
                        this.host.getText(16))
                        .append(" ").append("1.8.29")
                        .toString(),
                bodyRightEdge, "\\n");
        this.copyrightRow = this.host.wrapText(
                this.host.getText(93),
                bodyRightEdge, "\\n");
        this.dataKeys = new int[dataCount];
        // Entry i reads dataTable[(i << 1) + 1], the second half of pair i: for i = 2 that is
        // dataTable[5].
        for (int i = 0; i < dataCount; i++) {
            this.dataKeys[i] = this.host.wrapResourceText(
                    dataTable[(i << 1) + 1],
                    bodyRightEdge, "\n");
        }
        // These texts span the full content width because their pages have no side arrow beside
        // the text.
        this.titleRow = this.host.wrapResourceText(18,
                contentWidth, "\n");
        this.subtitleRow = this.host.wrapResourceText(47,
                contentWidth, "\n");
        this.footerRow = this.host.wrapResourceText(61,
                contentWidth, "\n");
        this.timerRow = this.host.wrapText(
                this.host.getTimerText(), contentWidth, "\n");
        this.scoreRow = this.host.wrapText(
                this.host.getScoreText(), contentWidth, "\n");
        this.statusRow = this.host.wrapResourceText(81,
                contentWidth, "\n");
        this.bottomRow = this.host.wrapResourceText(91,
                contentWidth, "\n");

        // Page 0, the first menu. Each menu page gets initPage and a background before any widget,
        // then its soft keys.
        this.pages[0] = new Page();
        this.host.initPage(this.pages[0]);
        this.host.addPageBackground(this.pages[0]);
        Page mainMenuPage = this.pages[0];
        mainMenuPage.leftKey = this.host.addLeftSoftKey(this.pages[0],
                this.host.getText(12));
        mainMenuPage.rightKey = this.host.addRightSoftKey(this.pages[0],
                this.host.getText(5));
        // layoutMenuItems and layoutItems both read itemCodes.length, so itemCodes must be set
        // first; layoutMenuItems adds the slot images and cursor, and layoutItems then adds the
        // labels and sizes visibleItems.
        mainMenuPage.itemCodes = withoutLast(optionCodesA);
        layoutMenuItems(0);
        layoutItems(0);

        // Duration argument for the arrow animations on page 2.
        final int MOVE_DURATION = 400;
        int gap = computeRowHeight();

        int arrowWidth = this.rightSprite.getFrameBounds(0)[2];
        int arrowHeight = this.rightSprite.getFrameBounds(0)[3];

        this.pages[2] = new Page();
        this.host.initPage(this.pages[2]);
        this.host.addPageBackground(this.pages[2]);
        this.pages[2].leftKey =
                this.host.addLeftSoftKey(this.pages[2],
                        this.host.getText(21));
        this.pages[2].rightKey =
                this.host.addRightSoftKey(this.pages[2],
                        this.host.getText(22));
        // Level picker, page 2: with gap 24 and arrowHeight 10 the up arrow sits at y 97, the
        // label row at 131 and the down arrow at 83 + 72 + 10 = 165, so the label lies between the
        // two arrows.
        this.pages[2].upArrow =
                this.host.addAnimation(this.pages[2], 65, 0,
                        this.screenWidth / 2 - arrowWidth / 2,
                        gap + 83 - arrowHeight,
                        MOVE_DURATION);

        // Built from host.settings.getLevel at init time; the -3 event in state 3 rebuilds the
        // same string later.
        String soundText = new StringBuffer().append(
                this.host.getText(singleCode[0])).append(" ").append(
                this.host.settings.getLevel()).toString();
        this.pages[2].titleLabel =
                this.pages[2].addText(this.host,
                        soundText, 4,
                        this.screenWidth / 2,
                        83 + (gap << 1), this.screenWidth, gap, 17);

        this.pages[2].downArrow =
                this.host.addAnimation(this.pages[2], 65, 1,
                        this.screenWidth / 2 - arrowWidth / 2,
                        83 + gap * 3 + arrowHeight,
                        MOVE_DURATION);

        // Page 1, the second menu, laid out like page 0 but with optionCodesB.
        this.pages[1] = new Page();
        this.host.initPage(this.pages[1]);
        this.host.addPageBackground(this.pages[1]);
        Page endMenuPage = this.pages[1];
        endMenuPage.leftKey = this.host.addLeftSoftKey(this.pages[1],
                this.host.getText(12));
        endMenuPage.rightKey = this.host.addRightSoftKey(this.pages[1],
                this.host.getText(5));
        endMenuPage.itemCodes = withoutLast(optionCodesB);
        layoutMenuItems(1);
        layoutItems(1);

        // Page 14, a two-item menu whose right soft key uses text 11 instead of text 5.
        this.pages[14] = new Page();
        this.host.initPage(this.pages[14]);
        this.host.addPageBackground(this.pages[14]);
        Page rankingPage = this.pages[14];
        rankingPage.leftKey = this.host.addLeftSoftKey(this.pages[14],
                this.host.getText(12));
        rankingPage.rightKey = this.host.addRightSoftKey(this.pages[14],
                this.host.getText(11));
        rankingPage.itemCodes = pairCodes;
        layoutMenuItems(14);
        layoutItems(14);

        // Page 4 lists the commandCodes items, each of which opens a text page.
        this.pages[4] = new Page();
        this.host.initPage(this.pages[4]);
        this.host.addPageBackground(this.pages[4]);
        Page settingsPage = this.pages[4];
        settingsPage.leftKey = this.host.addLeftSoftKey(this.pages[4],
                this.host.getText(12));
        settingsPage.rightKey = this.host.addRightSoftKey(this.pages[4],
                this.host.getText(11));
        settingsPage.itemCodes = commandCodes;
        layoutMenuItems(4);
        layoutItems(4);

        // Visible height of the scrolling text on pages 8 and 9: seven font heights.
        int gapNarrow = this.host.getFontHeight(3) * 7;
        int itemW = this.rightSprite.getFrameBounds(0)[2];
        // Called for its side effect of zeroing scrollOffset before addTextArea reads it.
        scrollToItem(this.hintRow);
        this.pages[8] = new Page();
        this.host.initPage(this.pages[8]);
        this.host.addPageBackground(this.pages[8]);
        this.pages[8].leftKey = this.host.addLeftSoftKey(this.pages[8],
                this.host.getText(21));
        // Text page 8 for hintRow, with up and down arrows at the right edge inside the 17-pixel
        // margin.
        this.host.setScrollArea(this.pages[8], gapNarrow, 83);
        this.pages[8].textArea = this.host.addTextArea(this.pages[8],
                this.hintRow, 17, 83, this.scrollOffset, gapNarrow);
        this.pages[8].upArrow = this.host.addAnimation(this.pages[8], 65, 0,
                this.screenWidth - 17 - itemW, 83, 400);
        // Unlike the other text pages, this down arrow is raised by half the height of image 51
        // rather than by the arrow sprite's height.
        this.pages[8].downArrow = this.host.addAnimation(this.pages[8], 65, 1,
                this.screenWidth - 17 - itemW,
                gapNarrow + 83 - this.host.getImageHeight(51) / 2, 400);

        int gapWide = this.host.getFontHeight(3) * 7;
        int leftW2 = this.rightSprite.getFrameBounds(0)[2];
        int leftH = this.rightSprite.getFrameBounds(0)[3];
        scrollToItem(this.optionRow);
        // Page 9 shows optionRow with the same layout as page 8.
        this.pages[9] = new Page();
        this.host.initPage(this.pages[9]);
        this.host.addPageBackground(this.pages[9]);
        this.pages[9].leftKey = this.host.addLeftSoftKey(this.pages[9],
                this.host.getText(21));
        this.host.setScrollArea(this.pages[9], gapWide, 83);
        this.pages[9].textArea = this.host.addTextArea(this.pages[9],
                this.optionRow, 17, 83, this.scrollOffset, gapWide);
        this.pages[9].upArrow = this.host.addAnimation(this.pages[9], 65, 0,
                this.screenWidth - 17 - leftW2, 83, 400);
        this.pages[9].downArrow = this.host.addAnimation(this.pages[9], 65, 1,
                this.screenWidth - 17 - leftW2, gapWide + 83 - leftH, 400);

        // buildGridPage reads dataKeys and dataIndex, so it must run after the dataKeys loop
        // above.
        buildGridPage();
        buildHeaderPage();
        buildMenuPage();
        buildListPage();

        // Page 7 is the exit confirmation: its text area is as tall as the wrapped text and starts
        // at half of GameEngine.contentHeight.
        int titleHeight = this.host.getTextHeight(this.titleRow);
        this.pages[7] = new Page();
        this.host.initPage(this.pages[7]);
        this.host.addPageBackground(this.pages[7]);
        this.pages[7].leftKey = this.host.addLeftSoftKey(this.pages[7],
                this.host.getText(19));
        this.pages[7].rightKey = this.host.addRightSoftKey(this.pages[7],
                this.host.getText(20));
        this.host.setScrollArea(this.pages[7], titleHeight,
                GameEngine.contentHeight / 2);
        this.host.addTextArea(this.pages[7], this.titleRow, 17,
                GameEngine.contentHeight / 2, this.scrollOffset, titleHeight);

        buildMenuPage();
        buildLetterPage();
        buildStatusPage();
        buildTotalPage();
        buildToggledPage();
        buildNamePage();
        buildCountPage();
        buildBottomPage();
        buildBottomPage2();
        buildCountPage2();
        // currentPage is still 0 here, so this lays out the visible rows of the main menu before
        // the first paint.
        updateVisibleItems();

        // Created last; every method that uses controller, including dispatchKey and the open
        // methods, needs init to have run first.
        this.controller = new ScreenManager(this);
    }

    /**
     * Sends event -1 with the key code as value; handleCommand answers -1 with a page update or,
     * on text pages, continueScroll(eventCode).
     */
    public final void dispatchKey(int keyCode) {
        this.controller.sendEvent(-1, keyCode);
    }

    /**
     * Starts the name entry at column 0, in state 11 on page 11.
     */
    public final void openHelp() {
        this.cursorColumn = 0;
        this.controller.setState(11);
        openPage(11);
    }

    public final void openMainMenu() {
        this.controller.setState(0);
        openPage(0);
    }

    /**
     * State 9 pairs with page 5, the two-column timer and score page.
     */
    public final void openGame() {
        this.controller.setState(9);
        openPage(5);
    }

    /**
     * State 3 pairs with page 2, the level picker.
     */
    private void openConfirm() {
        this.controller.setState(3);
        openPage(2);
    }


    /**
     * State 1 pairs with page 1, the second menu.
     */
    public final void openAbout() {
        this.controller.setState(1);
        openPage(1);
    }


    /**
     * Draws nothing until a page exists at currentPage.
     */
    public final void paintScreen(Graphics g) {
        if (currentPage() != null) {
            currentPage().paint(g);
        }
    }


    /**
     * Maps raw key codes to events: -7 to -5; -6, -5 and 53 to -4; -4 and 54 to -9; -3 and 52 to
     * -8; -2 and 56 to -7; -1 and 50 to -6. 50, 52, 53, 54 and 56 are the MIDP number-key codes
     * for 2, 4, 5, 6 and 8. Any other key sends no mapped event.
     */
    public final void handleSoftKey(int key) {
        // In the key-mapping state the raw code is also sent as event 0 first, so handleTile can
        // record it; the mapped event below still follows.
        if (this.controller.isState(17)) {
            this.controller.sendEvent(0, key);
        }
        switch (key) {
            case -7:
                this.controller.sendEvent(-5, 0);
                return;
            case -6:
            case -5:
            case 53:
                this.controller.sendEvent(-4, 0);
                return;
            case -4:
            case 54:
                this.controller.sendEvent(-9, 0);
                return;
            case -3:
            case 52:
                this.controller.sendEvent(-8, 0);
                return;
            case -2:
            case 56:
                this.controller.sendEvent(-7, 0);
                return;
            case -1:
            case 50:
                this.controller.sendEvent(-6, 0);
                return;
            default:
                return;
        }
    }

    /**
     * Dispatch on screenId, which uses the same numbers as controller.setState. Across the
     * branches -6 and -7 step up and down, -4 confirms, -5 backs out, -8 and -9 move sideways, -3
     * rebuilds the page's content and -1 advances animation or scrolling; unmatched events return
     * without effect.
     */
    public final void handleCommand(int screenId, int keyCode, int eventCode) {
        // Key mapping, page 17. Events -6 and -7 move only when eventCode is -1 or -2, the values
        // handleTile forwards; the plain -6 or -7 that handleSoftKey sends afterwards carries 0
        // and is ignored, so one press moves one row.
        if (screenId == 17) {
            switch (keyCode) {
                case -6:
                    if (eventCode == -1) {
                        moveUp();
                    }
                    return;
                case -5:
                    // Leaving is diverted to page 18 while any action still has no key.
                    finishAction(hasEmptyPair());
                    return;
                case -1:
                    currentPage().update();
                    return;
                case -3:
                    // Loads the current mapping into pairList; handleTile and finishAction work on
                    // this array.
                    this.pairList = this.host.getKeyMapping();
                    refreshKeyLabels();
                    return;
                case 0:
                    handleTile(eventCode);
                    return;
                case -7:
                    if (eventCode == -2) {
                        moveDown();
                    }
                    return;
                default:
                    return;
            }
        }


        // State 20 runs the selection animation on the menu page still shown.
        if (screenId == 20) {
            switch (keyCode) {
                case 1:
                    resetFocus();
                    return;
                case -3:
                    updateFocus();
                    return;
                case -1:
                    updateSelection();
                    return;
                default:
                    return;
            }
        }


        // State 18 warns about unassigned keys: back returns to the mapping page, confirm resets
        // the mapping and goes to the main menu.
        if (screenId == 18) {
            switch (keyCode) {
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    this.host.resetKeyMapping();
                    openMainMenu();
                    return;
                default:
                    return;
            }
        }


        // State 15 clears the records on confirm and goes to the main menu.
        if (screenId == 15) {
            switch (keyCode) {
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    this.host.resetRecords();
                    openMainMenu();
                    return;
                default:
                    return;
            }
        }


        // State 12 confirms a sound or difficulty change started by beginEdit; confirmEdit applies
        // it to the saved row.
        if (screenId == 12) {
            switch (keyCode) {
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    confirmEdit();
                    openMainMenu();
                    return;
                default:
                    return;
            }
        }


        // State 19 is reached from menu code 0 while in state 1; confirming opens the level
        // picker.
        if (screenId == 19) {
            switch (keyCode) {
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    openConfirm();
                    return;
                default:
                    return;
            }
        }


        // State 8 shows versionRow on page 3; -6 scrolls toward the start of the text and -7
        // toward the end.
        if (screenId == 8) {
            switch (keyCode) {
                case -6:
                    scrollForward();
                    return;
                case -3:
                    scrollToItem(this.versionRow);
                    updateScrollBounds();
                    return;
                case -1:
                    continueScroll(eventCode);
                    return;
                case -4:
                    returnToPrevious();
                    return;
                case -7:
                    scrollBackward();
                    return;
                default:
                    return;
            }
        }


        // State 9, page 5: the two columns share scrollOffset.
        if (screenId == 9) {
            switch (keyCode) {
                // The strings are wrapped again first so the columns show the host's current
                // values; the second scrollToItem overwrites the first, so the bounds follow the
                // score text.
                case -3:
                    updateTopLabelsText();
                    scrollToItem(this.timerRow);
                    scrollToItem(this.scoreRow);
                    updateScrollBounds();
                    return;
                case -1:
                    continueScroll(eventCode);
                    return;
                // Back from this state always goes to the main menu, not to the previous page.
                case -4:
                    openMainMenu();
                    return;
                case -6:
                    // Moves both columns without touching page 5's text area.
                    stepForward();
                    updateScrollPosition(this.scrollOffset);
                    updateScrollBounds();
                    return;
                case -7:
                    stepBackward();
                    updateScrollPosition(this.scrollOffset);
                    updateScrollBounds();
                    return;
                default:
                    return;
            }
        }


        // State 5 shows hintRow on page 8.
        if (screenId == 5) {
            switch (keyCode) {
                case -6:
                    scrollForward();
                    return;
                case -3:
                    scrollToItem(this.hintRow);
                    updateScrollBounds();
                    return;
                case -4:
                    returnToPrevious();
                    return;
                case -1:
                    continueScroll(eventCode);
                    return;
                case -7:
                    scrollBackward();
                    return;
                default:
                    return;
            }
        }


        // State 6 shows optionRow on page 9.
        if (screenId == 6) {
            switch (keyCode) {
                case -3:
                    scrollToItem(this.optionRow);
                    updateScrollBounds();
                    return;
                case -6:
                    scrollForward();
                    return;
                case -4:
                    returnToPrevious();
                    return;
                case -1:
                    continueScroll(eventCode);
                    return;
                case -7:
                    scrollBackward();
                    return;
                default:
                    return;
            }
        }


        // State 7, page 10, help entries: -9 and -8 step through dataKeys with wrap, and -3 resets
        // the scroll range for the current entry.
        if (screenId == 7) {
            switch (keyCode) {
                case -9:
                    previousEntry();
                    return;
                case -8:
                    nextEntry();
                    return;
                case -3:
                    scrollToItem(this.dataKeys[dataIndex]);
                    updateScrollBounds();
                    return;
                case -6:
                    scrollForward();
                    return;
                case -4:
                    returnToPrevious();
                    return;
                case -1:
                    continueScroll(eventCode);
                    return;
                case -7:
                    scrollBackward();
                    return;
                default:
                    return;
            }
        }


        // State 10 is the exit confirmation on page 7.
        if (screenId == 10) {
            switch (keyCode) {
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    if (!this.exitRequested) {
                        this.exitRequested = true;
                        this.host.requestExit();
                    }
                    return;
                default:
                    return;
            }
        }


        // State 11, name entry on page 11. After each change updateLetters redraws the letters and
        // updateLetterCursor moves the arrows to the cursor column.
        if (screenId == 11) {
            switch (keyCode) {
                case -9:
                    nextColumn();
                    updateLetters();
                    updateLetterCursor();
                    return;
                case -8:
                    previousColumn();
                    updateLetters();
                    updateLetterCursor();
                    return;
                case -3:
                    updateLetters();
                    updateLetterCursor();
                    return;
                case -6:
                    previousLetter();
                    updateLetters();
                    updateLetterCursor();
                    return;
                case -5:
                    // Only flips the case flag and the soft key label; the letter itself changes
                    // when updateLetters next runs.
                    toggleCase();
                    return;
                case -7:
                    nextLetter();
                    updateLetters();
                    updateLetterCursor();
                    return;
                case -4:
                    // Stores the name before moving to state 9.
                    submitWord();
                    openGame();
                    return;
                default:
                    return;
            }
        }


        // State 13, language choice on page 13.
        if (screenId == 13) {
            switch (keyCode) {
                case -3:
                    readSelection();
                    return;
                case -6:
                    moveUp();
                    return;
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    // The state is set to the stored previous state before setLanguage;
                    // returnToPrevious then sets it again and restores the previous page.
                    this.controller.setState(previousState());
                    this.host.setLanguage(Resources.languageCodes[currentPage().selected]);
                    returnToPrevious();
                    return;
                case -1:
                    currentPage().update();
                    return;
                case -7:
                    moveDown();
                    return;
                default:
                    return;
            }
        }


        // State 3, level picker on page 2.
        if (screenId == 3) {
            switch (keyCode) {
                case -4:
                    // Starts a new game, not a resumed one, after switching to state 1 and page 1.
                    this.host.setResume(false);
                    this.controller.setState(1);
                    openPage(1);
                    this.host.startGame();
                    return;
                case -7:
                    // -7 raises and -6 lowers the level through the host; updateCounters then
                    // hides an arrow at either end and the label is rebuilt from host.getLevel.
                    this.host.nextLevel();
                    updateCounters();
                    setItemText(
                            currentPage(), currentPage().titleLabel,
                            new StringBuffer().append(this.host.getText(8))
                                    .append(" ").append(this.host.getLevel())
                                    .toString());
                    return;
                case -6:
                    this.host.previousLevel();
                    updateCounters();
                    setItemText(
                            currentPage(), currentPage().titleLabel,
                            new StringBuffer().append(this.host.getText(8))
                                    .append(" ").append(this.host.getLevel())
                                    .toString());
                    return;
                case -5:
                    returnToPrevious();
                    return;
                // Rebuilds the label on pages[2] from host.settings.getLevel with the singleCode
                // text.
                case -3:
                    updateCounters();
                    setItemText(
                            this.pages[2],
                            this.pages[2].titleLabel,
                            new StringBuffer().append(this.host.getText(singleCode[0])).
                                append(" ").append(this.host.settings.getLevel()).
                                toString());
                    return;
                default:
                    return;
            }
        }


        // State 16, font and key options on page 16.
        if (screenId == 16) {
            switch (keyCode) {
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    activateItem();
                    return;
                case -6:
                    moveUp();
                    return;
                case -1:
                    currentPage().update();
                    return;
                case -7:
                    moveDown();
                    return;
                default:
                    return;
            }
        }


        // State 14: back opens the exit confirmation rather than returning, as on the two main
        // menus.
        if (screenId == 14) {
            switch (keyCode) {
                case -5:
                    openExitConfirm();
                    return;
                case -4:
                    openPopup();
                    return;
                case -3:
                    resumeAfterPopup();
                    return;
                case -6:
                    moveUp();
                    return;
                case -1:
                    currentPage().update();
                    return;
                case 1:
                    activateItem();
                    return;
                case -7:
                    moveDown();
                    return;
                default:
                    return;
            }
        }


        // State 4, command list on page 4: -4 starts the state-20 sequence through openPopup, and
        // activation comes later.
        if (screenId == 4) {
            switch (keyCode) {
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    openPopup();
                    return;
                case -3:
                    resumeAfterPopup();
                    return;
                case -6:
                    moveUp();
                    return;
                case -1:
                    currentPage().update();
                    return;
                case 1:
                    activateItem();
                    return;
                case -7:
                    moveDown();
                    return;
                default:
                    return;
            }
        }


        // State 0, main menu on page 0; back opens the exit confirmation instead of returning.
        if (screenId == 0) {
            switch (keyCode) {
                case -6:
                    moveUp();
                    return;
                case -5:
                    openExitConfirm();
                    return;
                case -4:
                    openPopup();
                    return;
                case -3:
                    resumeAfterPopup();
                    return;
                case -1:
                    currentPage().update();
                    return;
                case 1:
                    activateItem();
                    return;
                case -7:
                    moveDown();
                    return;
                default:
                    return;
            }
        }


        // State 1 reacts to the same events as state 0, on page 1.
        if (screenId == 1) {
            switch (keyCode) {
                case -6:
                    moveUp();
                    return;
                case -5:
                    openExitConfirm();
                    return;
                case -4:
                    openPopup();
                    return;
                case -3:
                    resumeAfterPopup();
                    return;
                case -1:
                    currentPage().update();
                    return;
                case 1:
                    activateItem();
                    return;
                case -7:
                    moveDown();
                    return;
                default:
                    return;
            }
        }


        if (screenId == 21) {
            switch (keyCode) {
                case -3:
                    scrollToItem(this.copyrightRow);
                    updateScrollBounds();
                    return;
                case -6:
                    scrollForward();
                    return;
                case -4:
                    returnToPrevious();
                    return;
                case -1:
                    continueScroll(eventCode);
                    return;
                case -7:
                    scrollBackward();
                    return;
                default:
                    return;
            }
        }


        // State 2, options list on page 6; confirm activates at once, without the state-20
        // animation.
        if (screenId == 2) {
            switch (keyCode) {
                case -5:
                    returnToPrevious();
                    return;
                case -4:
                    activateItem();
                    return;
                case -3:
                    // Rewrites the progress, sound and difficulty labels from the host's current
                    // values.
                    refreshOptionLabels();
                    return;
                case -6:
                    moveUp();
                    return;
                case -1:
                    currentPage().update();
                    return;
                case -7:
                    moveDown();
                    return;
                default:
                    return;
            }
        }
    }


    /**
     * Acts on the code of the current page's selected row; does nothing when the page has no
     * itemCodes or the code has no case. Most cases pair a controller state with a page; the
     * toggles write host.settings and relabel the row in place.
     */
    private void activateItem() {
        if (currentPage().itemCodes != null) switch (this.currentPage().
            itemCodes[this.currentPage().selected]) {
        case 25:
            // When the host asks for confirmation, the change waits on page 12 and is applied by
            // confirmEdit; otherwise sound toggles at once.
            if (this.host.needsConfirm) {
                beginEdit(25);
                this.controller.setState(12);
                openPage(12);
            }
            else {
                toggleSound();
            }
            break;
        case 63:
            // The row text becomes text 66 when large font is on and text 65 when off.
            boolean useLargeFont = !this.host.settings.largeFont;
            this.host.settings.largeFont = useLargeFont;
            if (this.host.settings.largeFont) {
                setItemTextAt(currentPage(), this.currentPage().selected,
                            this.host.getText(66));
            }
            else {
                setItemTextAt(currentPage(), this.currentPage().selected,
                            this.host.getText(65));
            }
            break;
        case 64:
            this.controller.setState(17);
            openPage(17);
            break;
        case 48:
            if (this.host.needsConfirm) {
                beginEdit(48);
                this.controller.setState(12);
                openPage(12);
            }
            else {
                cycleDifficulty();
            }
            break;
        // From state 1 this first asks for confirmation on page 19; elsewhere it goes straight to
        // the level picker.
        case 0:
            if (this.controller.isState(1)) {
                this.controller.setState(19);
                openPage(19);
            }
            else {
                openConfirm();
            }
            break;
        case 1:
            // Resumes only from state 1; in other states this code does nothing.
            if (this.controller.isState(1)) {
                this.host.setResume(true);
                this.host.startGame();
            }
            break;
        case 2:
            this.controller.setState(9);
            openPage(5);
            break;
        case 3:
            this.controller.setState(8);
            openPage(3);
            break;
        case 4:
            this.controller.setState(4);
            openPage(4);
            break;
        case 6:
            this.controller.setState(2);
            openPage(6);
            break;
        case 7:
            // Restores default values, resets and saves the host state, shows notice 29 and
            // relabels the progress row.
            this.host.applyValues(Resources.defaultValues);
            this.host.resetState();
            this.host.saveState();
            this.host.showNotice(29);
            updateCardLabels();
            break;
        case 40:
            this.controller.setState(13);
            openPage(13);
            break;
        case 52:
            this.host.quit();
            break;
        case 60:
            this.controller.setState(15);
            openPage(15);
            break;
        case 51:
            this.controller.setState(14);
            openPage(14);
            break;
        case 37:
            // Opens the level picker when host.confirmed is set; otherwise starts a resumed game
            // directly.
            if (this.host.confirmed) {
                openConfirm();
            }
            else {
                this.host.setResume(true);
                this.controller.setState(1);
                this.host.startGame();
            }
            break;
        case 26:
            this.controller.setState(7);
            openPage(10);
            break;
        case 23:
            this.controller.setState(5);
            openPage(8);
            break;
        case 24:
            this.controller.setState(6);
            openPage(9);
            break;
        case 62:
            this.controller.setState(16);
            openPage(16);
            break;
        case 79:
            // Turning vibration on also calls host.vibrate(1000) once; the row then reads text 79
            // followed by text 9 when on or text 10 when off.
            this.host.setVibration(!this.host.isVibration());
            if (this.host.isVibration()) {
                this.host.vibrate(1000);
            }
            if (this.host.isVibration()) {
                setItemTextAt(currentPage(), this.currentPage().selected,
                            new StringBuffer().append(this.host.getText(79)).
                            append(" ").
                            append(this.host.getText(9)).toString());
            }
            else {
                setItemTextAt(currentPage(), this.currentPage().selected,
                            new StringBuffer().append(this.host.getText(79)).
                            append(" ").
                            append(this.host.getText(10)).toString());
            }
            break;
        case 59:
            // Same on/off labelling as vibration, using text 59.
            boolean shake = !this.host.settings.isShakeOn();
            this.host.settings.setShakeOn(shake);
            if (this.host.settings.isShakeOn()) {
                setItemTextAt(currentPage(), this.currentPage().selected,
                            new StringBuffer().append(this.host.getText(59)).
                            append(" ").
                            append(this.host.getText(9)).toString());
            }
            else {
                setItemTextAt(currentPage(), this.currentPage().selected,
                            new StringBuffer().append(this.host.getText(59)).
                            append(" ").
                            append(this.host.getText(10)).toString());
            }
            break;
        case 89:
            // The row shows text 89, a space, the new volume from GameEngine.getVolume and a
            // percent sign.
            GameEngine.cycleVolume();
            String percent = new StringBuffer().append(this.host.getText(89)).
                append(" ").
                append(GameEngine.getVolume()).
                append(
                    "%").
                toString();
            setItemTextAt(currentPage(), this.currentPage().selected, percent);
            break;
        case 92:
            this.controller.setState(21);
            openPage(20);
        } // end of switch
    }


    /**
     * Entering state 20 plays the selection animation, and returnState keeps the state to come
     * back to. Full path: -4 enters state 20. updateSelection moves the widgets and then sends
     * event 1. Event 1 runs resetFocus, which restores the state and sets pendingSelect. The
     * next -3 in that state calls resumeAfterPopup, whose event 1 reaches activateItem.
     */
    private void openPopup() {
        this.returnState = this.controller.state;
        this.controller.setState(20);
    }

    /**
     * Event -3 in state 20. Example: with 5 rows centerIndex is 2; with 4 rows 4 / 2 = 2 minus one
     * gives 1; with 2 rows it is 0.
     */
    private void updateFocus() {
        currentPage().widgets[currentPage().cursor].setVisible(false);

        int gap = 5 < itemCount() ? 5 : itemCount();
        centerIndex = gap / 2;
        if (gap > 1 && gap % 2 == 0) {
            centerIndex--;
        }

        // Shakes the centre slot image and the selected row's label, the two widgets under the
        // cursor.
        currentPage().widgets[currentPage().slotImages[centerIndex]].startShake();
        currentPage().widgets[currentPage().itemLabels[currentPage().selected]].startShake();
    }

    /**
     * Runs on each -1 in state 20. The first pass starts the moves and sets menuActive; later
     * passes wait until every slot image and every item label has stopped moving, then send event
     * 1, which resetFocus handles.
     */
    private void updateSelection() {
        boolean ready = true;
        // Checking the last slot first skips the full scan while that slot is still moving.
        if (this.menuActive
            &&
                !currentPage().widgets[currentPage().slotImages[currentPage().slotImages.length - 1]].
                moving) {
            ready = true;
            for (int i = 0; i < currentPage().slotImages.length; i++) {
                if (currentPage().widgets[currentPage().slotImages[i]].moving) {
                    ready = false;
                }
            }
            for (int i1 = 0; i1 < currentPage().itemLabels.length; i1++) {
                if (currentPage().widgets[currentPage().itemLabels[i1]].moving) {
                    ready = false;
                }
            }
            if (ready) {
                this.controller.sendEvent(1, 0);
                return;
            }
        }

        // Starts the moves only while the centre slot's ready flag is false; even positions get
        // move 2 and odd positions move 3, alternating down the column.
        if (!this.menuActive && 
            !currentPage().widgets[currentPage().slotImages[centerIndex]].ready) {
            for (int i = 0; i < currentPage().slotImages.length; i++) {
                if (i % 2 == 0) {
                    currentPage().widgets[currentPage().slotImages[i]].startMove(2);
                }
                else {
                    currentPage().widgets[currentPage().slotImages[i]].startMove(3);
                }
            }

            // visibleItems holds the on-screen rows in display order, so the same even/odd rule
            // applies to the label beside each slot.
            for (int i2 = 0; i2 < currentPage().visibleItems.length; i2++) {
                if (i2 % 2 == 0) {
                    currentPage().widgets[
                        currentPage().itemLabels[currentPage().visibleItems[i2]]].startMove(2);
                }
                else {
                    currentPage().widgets[
                        currentPage().itemLabels[currentPage().visibleItems[i2]]].startMove(3);
                }
            }
            this.menuActive = true;
        }
        // Advances the page's widgets by one step, including any moves just started.
        currentPage().update();
    }

    /**
     * Clearing pendingSelect first means one popup leads to at most one activation. A -3 with
     * no popup before it does nothing.
     */
    private void resumeAfterPopup() {
        if (this.pendingSelect) {
            this.pendingSelect = false;
            this.controller.sendEvent(1, 0);
        }
    }

    /**
     * Every moved widget goes back to its origin and the cursor shows again before the saved state
     * returns. pendingSelect makes the next -3 in that state activate the item.
     */
    private void resetFocus() {
        for (int i = 0; i < currentPage().slotImages.length; i++) {
            currentPage().widgets[currentPage().slotImages[i]].returnToOrigin();
        }
        for (int i2 = 0; i2 < currentPage().visibleItems.length; i2++) {
            currentPage().widgets[currentPage().itemLabels[currentPage().visibleItems[i2]]].
                returnToOrigin();
        }
        this.menuActive = false;
        currentPage().widgets[currentPage().cursor].setVisible(true);
        this.controller.setState(returnState);
        this.pendingSelect = true;
    }


    /**
     * State 10 pairs with page 7.
     */
    private void openExitConfirm() {
        this.controller.setState(10);
        openPage(7);
    }


    /**
     * Moves forward through the letter table; index upperLetters.length - 1 wraps to 0. Both
     * tables are read with this index, so lowerLetters needs at least as many entries as
     * upperLetters.
     */
    private void previousLetter() {
        letterIndices[cursorColumn]++;
        if (letterIndices[cursorColumn] > Resources.upperLetters.length - 1) {
            letterIndices[cursorColumn] = 0;
        }
    }


    /**
     * Moves backward; index 0 wraps to upperLetters.length - 1. The byte cast keeps that value
     * unchanged only while the length is at most 128.
     */
    private void nextLetter() {
        letterIndices[cursorColumn]--;
        if (letterIndices[cursorColumn] < 0) {
            letterIndices[cursorColumn] =
                    (byte) (Resources.upperLetters.length - 1);
        }
    }


    /**
     * Column 0 wraps to the last column.
     */
    private void previousColumn() {
        this.cursorColumn--;
        if (this.cursorColumn < 0) {
            this.cursorColumn =
                    (byte) (letterIndices.length - 1);
        }
    }



    private void nextColumn() {
        this.cursorColumn++;
        if (this.cursorColumn > letterIndices.length - 1) {
            this.cursorColumn = 0;
        }
    }


    /**
     * Builds the name from the five columns, each read from the table its caseFlags entry picks;
     * an underscore in either table becomes a space.
     */
    private void submitWord() {
        String word = "";
        for (byte i = 0; i < letterIndices.length; i++) {
            if (caseFlags[i] == 1) {

                if (Resources.upperLetters[letterIndices[i]] == '_') {
                    word = new StringBuffer().append(word).append(" ").
                        toString();
                }
                else {
                    word = new StringBuffer().append(word).append(
                        Resources.upperLetters[letterIndices[i]]).toString();
                }
            }
            else {
                if (Resources.lowerLetters[letterIndices[i]] == '_') {
                    word = new StringBuffer().append(word).append(" ").
                        toString();
                }
                else {
                    word = new StringBuffer().append(word).append(
                        Resources.lowerLetters[letterIndices[i]]).toString();
                }
            }

        }
        // Saves the name for the player slot given by settings.getPlayerIndex, then commits it
        // through the host.
        this.host.setPlayerName(this.host.settings.getPlayerIndex(), word);
        this.host.commitName();
    }

    /**
     * Sets the scroll range for one wrapped text: scrollMin is three font heights minus the text
     * height, capped at 0 so short texts cannot scroll. Example: font height 15 and text height
     * 120 give scrollMin 45 - 120 = -75, and scrollStep becomes the line height.
     */
    private void scrollToItem(int row) {
        int av = this.host.getFontHeight(3) * 3;
        int labelHeight = this.host.getLineHeight(row);
        this.scrollOffset = 0;
        this.scrollMin = av - this.host.getTextHeight(row);
        if (this.scrollMin > 0) {
            this.scrollMin = 0;
        }
        this.scrollStep = labelHeight;
    }

    /**
     * Moves to the start of the text on the current page, pushing offset 0 to its two columns and
     * its text area; openPage calls it after switching, so it acts on the new page.
     */
    private void resetScroll() {
        this.scrollOffset = 0;
        updateScrollPosition(this.scrollOffset);
        updateTextPosition(this.scrollOffset);
        this.scrollDirection = -1;
    }

    /**
     * Steps toward the start of the text, clamped at 0, then moves the text area and updates the
     * arrows.
     */
    private void scrollForward() {
        stepForward();
        updateTextPosition(this.scrollOffset);
        updateScrollBounds();
    }

    /**
     * Steps toward the end of the text, clamped at scrollMin, then moves the text area and updates
     * the arrows.
     */
    private void scrollBackward() {
        stepBackward();
        updateTextPosition(this.scrollOffset);
        updateScrollBounds();
    }

    /**
     * Example: step 15 at offset -10 gives 5, clamped to 0.
     */
    private void stepForward() {
        this.scrollOffset += this.scrollStep;
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }
    }

    /**
     * Example: step 15 at offset -70 with scrollMin -75 gives -85, clamped to -75.
     */
    private void stepBackward() {
        this.scrollOffset -= this.scrollStep;
        if (this.scrollOffset < this.scrollMin) {
            this.scrollOffset = this.scrollMin;
        }
    }

    /**
     * Wraps from the last entry back to 0. The new text is set before scrollToItem so the range
     * matches the content, then the tab icon and offset follow.
     */
    private void nextEntry() {
        dataIndex++;
        if (dataIndex == dataCount) {
            dataIndex = 0;
        }
        setContentText(this.dataKeys[dataIndex]);

        scrollToItem(this.dataKeys[dataIndex]);
        updateHighlight();
        resetScroll();
        updateTextPosition(this.scrollOffset);
        updateScrollBounds();
    }

    /**
     * Wraps from 0 to dataCount - 1; otherwise the same steps as nextEntry.
     */
    private void previousEntry() {
        dataIndex--;
        if (dataIndex < 0) {
            dataIndex = dataCount - 1;
        }
        setContentText(this.dataKeys[dataIndex]);

        scrollToItem(this.dataKeys[dataIndex]);
        updateHighlight();
        resetScroll();
        updateScrollBounds();
    }

    /**
     * Runs only while pendingTicks is positive, reducing it by ticks; directions 0 and 1 reapply
     * the current offset to the text area and arrows when it lies in range.
     */
    private void continueScroll(int ticks) {
        if (this.pendingTicks > 0) {
            this.pendingTicks -= ticks;
            switch (this.scrollDirection) {
                case 0:
                    if (this.scrollOffset >= this.scrollMin) {
                        if (this.scrollOffset < this.scrollMin) {
                            this.scrollOffset = this.scrollMin;
                        }
                        updateTextPosition(this.scrollOffset);
                        updateScrollBounds();
                        return;
                    }
                    break;
                case 1:
                    if (this.scrollOffset <= 0) {
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }
                        updateTextPosition(this.scrollOffset);
                        updateScrollBounds();
                    }
                    break;
            }
        }
    }


    /**
     * Flips sound in host.settings and shows text 38 for on or 39 for off; while inputLocked the
     * row is the one saved by beginEdit, since page 12 is on screen then.
     */
    private void toggleSound() {
        int page = this.currentPage;
        int index = currentPage().selected;
        if (this.inputLocked) {
            page = this.savedIndex;
            index = this.savedSelection;
        }
        boolean sound = !this.host.settings.isSoundOn();
        this.host.settings.setSoundOn(sound);
        if (this.host.settings.isSoundOn()) {
            setItemTextAt(this.pages[page], index, this.host.getText(38));
        }
        else {
            setItemTextAt(this.pages[page], index, this.host.getText(39));
        }
    }


    /**
     * Advances the difficulty with wrap: with three difficulties, 2 goes to 0. The row shows text
     * 48, a space and that level's name from difficultyTexts.
     */
    private void cycleDifficulty() {
        int page = this.currentPage;
        int index = currentPage().selected;
        if (this.inputLocked) {
            page = this.savedIndex;
            index = this.savedSelection;
        }
        if (this.host.settings.getDifficulty() == Resources.difficulties.length - 1) {
            this.host.setDifficulty(0);
        }
        else {
            this.host.setDifficulty(this.host.settings.getDifficulty() + 1);
        }

        String label = this.host.getText(48);

        setItemTextAt(this.pages[page], index,
                      new StringBuffer().append(label).append(" ").
                      append(this.host.getText(this.difficultyTexts[this.host.settings.
                              getDifficulty()])).toString());
    }

    /**
     * Finds the sound and difficulty rows by code in page 6, which after buildListPage are rows 0
     * and 4, and writes their labels on the current page, so it must run while page 6 is shown.
     */
    private void refreshOptionLabels() {
        updateCardLabels();
        int sound = -1;
        int difficulty = -1;
        for (int i = 0; i < this.pages[6].itemCodes.length; i++) {
            if (this.pages[6].itemCodes[i] == 25) {
                sound = i;
            }
            if (this.pages[6].itemCodes[i] == 48) {
                difficulty = i;
            }
        }
        int page = this.currentPage;
        if (this.host.settings.isSoundOn()) {
            setItemTextAt(this.pages[page], sound, this.host.getText(38));
        }
        else {
            setItemTextAt(this.pages[page], sound, this.host.getText(39));
        }
        String label = this.host.getText(48);
        setItemTextAt(this.pages[page], difficulty,
                      new StringBuffer().append(label).append(" ").
                      append(this.host.getText(this.difficultyTexts[this.host.settings.
                              getDifficulty()])).toString());
    }

    /**
     * Applies the change saved by beginEdit and clears needsConfirm, so later changes of either
     * kind apply at once; setting host.confirmed makes menu code 37 open the level picker instead
     * of resuming. inputLocked is cleared in every case.
     */
    private void confirmEdit() {
        switch (this.pendingCommand) {
            case 25:
                toggleSound();
                this.host.needsConfirm = false;
                this.host.confirmed = true;
                break;
            case 48:
                cycleDifficulty();
                this.host.needsConfirm = false;
                this.host.confirmed = true;
                break;
        }
        this.inputLocked = false;
    }

    /**
     * The argument is the item code, 25 or 48, rather than a page id; the current page and
     * selection are saved with it.
     */
    private void beginEdit(int pageId) {
        this.inputLocked = true;
        this.pendingCommand = pageId;
        this.savedIndex = this.currentPage;
        this.savedSelection = currentPage().selected;
    }

    /**
     * If any action has no key, warning page 18 opens; otherwise pairList becomes the saved
     * mapping and the previous page returns.
     */
    private void finishAction(boolean hasEmpty) {
        if (hasEmpty) {
            this.controller.setState(18);
            openPage(18);
        }
        else {
            this.host.settings.keyMapping = this.pairList;
            returnToPrevious();
        }
    }

    /**
     * Scans every pair; any second value of 0 counts as empty.
     */
    private boolean hasEmptyPair() {
        boolean hasEmpty = false;
        for (int i = 0; i < this.pairList.length; i++) {
            if (this.pairList[i][1] == 0) {
                hasEmpty = true;
            }
        }
        return hasEmpty;
    }


    /**
     * Event 0 in state 17 with a raw key code. -1 and -2 are only forwarded as -6 and -7 moves;
     * any other code goes through keyAliases, where the last matching alias wins and no match
     * keeps the code, and if the result is in Resources.keyCodes it is assigned to the action on
     * the selected row.
     */
    private void handleTile(int keyVal) {
        if (keyVal != -1 && keyVal != -2) {
            int newKey = 0;
            for (int i = 0; i < Resources.keyAliases.length; i++) {
                if (Resources.keyAliases[i][0] == keyVal) {
                    newKey = Resources.keyAliases[i][1];
                }
            }
            if (newKey == 0) {
                newKey = keyVal;
            }
            keyVal = newKey;

            for (int j = 0; j < Resources.keyCodes.length; j++) {
                if (Resources.keyCodes[j] == newKey) {
                    GameEngine.assignKey(this.pairList,
                    Resources.keyCodes[
                            currentPage().selected], newKey);
                    refreshKeyLabels();
                }
            }
        }
        if (keyVal == -1) {
            this.controller.sendEvent(-6, keyVal);
        }
        if (keyVal == -2) {
            this.controller.sendEvent(-7, keyVal);
        }
    }


    /**
     * Selects the row whose language code matches host.getLanguage; if none matches, the previous
     * selection stays. refreshLabels then shows the matching flag.
     */
    private void readSelection() {
        int selected = this.host.getLanguage();
        for (int i = 0; i < Resources.languageCodes.length; i++) {
            if (Resources.languageCodes[i] == selected) {
                currentPage().selected = i;
            }
        }
        refreshLabels();
    }

    /**
     * Records where to return on the target page before switching, so returnToPrevious can restore
     * both the page and the state it came from. Each page remembers one origin; opening it again
     * overwrites it.
     */
    private void openPage(int pageId) {
        this.pages[pageId].previousPage = this.currentPage;
        this.currentPage = pageId;
        this.pages[pageId].previousState = this.controller.state;
        resetScroll();
        updateVisibleItems();
    }

    /**
     * Reads the stored state and page from the page being left.
     */
    private void returnToPrevious() {
        this.controller.setState(currentPage().previousState);
        this.currentPage = currentPage().previousPage;
    }

    private int previousState() {
        return currentPage().previousState;
    }

    /**
     * Pages without item labels, such as the text pages, count as empty, which makes
     * updateVisibleItems a no-op there.
     */
    private int itemCount() {
        if (currentPage().itemLabels != null) {
            return currentPage().itemLabels.length;
        }
        return 0;
    }

    private Page currentPage() {
        return this.pages[this.currentPage];
    }

    /**
     * Wraps from the first row to the last; refreshLabels then lays out the visible rows and the
     * cursor again.
     */
    private void moveUp() {
        currentPage().selected--;
        if (currentPage().selected < 0) {
            currentPage().selected = itemCount() - 1;
        }
        refreshLabels();
    }

    /**
     * Wraps from the last row to the first.
     */
    private void moveDown() {
        currentPage().selected++;
        if (currentPage().selected > 
            itemCount() - 1) {
            currentPage().selected = 0;
        }
        refreshLabels();
    }

    /**
     * Page 10, help: a tab row at y 83 with one icon per entry, only the current one visible, then
     * the text area two font heights lower. Example: font height 15 gives textTop 30, areaHeight
     * 105 and a text height of 75.
     */
    private void buildGridPage() {
        int fontHeight = this.host.getFontHeight(3);
        int textTop = (fontHeight << 1);
        int areaHeight = fontHeight * 7;
        int textHeight = areaHeight - textTop;
        int labelCode = dataKeys[dataIndex];
        int leftArrowWidth = this.leftSprite.getFrameBounds(0)[2];
        int arrowWidth = this.rightSprite.getFrameBounds(0)[2];
        int arrowHeight = this.rightSprite.getFrameBounds(0)[3];
        scrollToItem(dataKeys[dataIndex]);
        this.pages[10] = new Page();
        this.host.initPage(this.pages[10]);
        this.host.addPageBackground(this.pages[10]);

        this.pages[10].leftKey = this.host.addLeftSoftKey(this.pages[10],
                this.host.getText(21));

        this.host.setScrollArea(this.pages[10], areaHeight, 83);

        this.pages[10].tabIcons = new int[labelCodes.length];
        for (int i = 0; i < labelCodes.length; i++) {
            this.pages[10].tabIcons[i] =
                    this.host.addAnimation(this.pages[10],
                        labelCodes[i], 9, this.screenWidth / 2, 83 + (fontHeight / 2),
                        100);
            this.pages[10].widgets[this.pages[10].tabIcons[i]].setVisible(false);
        }
        this.pages[10].widgets[this.pages[10].tabIcons[dataIndex]].setVisible(true);

        this.pages[10].textArea =
                this.host.addTextArea(this.pages[10],
                        labelCode, 17, textTop + 83,
                        this.scrollOffset, textHeight);

        // Left and right arrows on the tab row use animation 66 frames 0 and 1; the up and down
        // arrows sit at the top and bottom right of the text area.
        this.pages[10].leftArrow = this.host.addAnimation(this.pages[10], 66, 0, 17, 83, 400);
        this.pages[10].rightArrow =
                this.host.addAnimation(this.pages[10], 66, 1,
                        this.screenWidth - 17 - leftArrowWidth, 83,
                        400);

        this.pages[10].upArrow =
                this.host.addAnimation(this.pages[10], 65, 0,
                        this.screenWidth - 17 - arrowWidth, textTop + 83,
                        400);

        this.pages[10].downArrow =
                this.host.addAnimation(this.pages[10], 65, 1,
                        this.screenWidth - 17 - arrowWidth,
                        textHeight + 83 - arrowHeight + textTop, 400);
    }

    /**
     * Page 3 shows versionRow in a seven-font-height area with arrows at its top and bottom right.
     */
    private void buildHeaderPage() {
        int areaHeight = this.host.getFontHeight(3) * 7;
        int arrowWidth = this.rightSprite.getFrameBounds(0)[2];
        int arrowHeight = this.rightSprite.getFrameBounds(0)[3];

        scrollToItem(this.versionRow);
        this.pages[3] = new Page();
        this.host.initPage(this.pages[3]);
        this.host.addPageBackground(this.pages[3]);
        this.pages[3].leftKey = this.host.addLeftSoftKey(this.pages[3],
                this.host.getText(21));

        this.host.setScrollArea(this.pages[3], areaHeight, 83);

        this.pages[3].textArea =
                this.host.addTextArea(this.pages[3],
                        this.versionRow, 17, 83,
                        this.scrollOffset, areaHeight);

        this.pages[3].upArrow =
                this.host.addAnimation(this.pages[3], 65, 0,
                        this.screenWidth - 17 - arrowWidth, 83,
                        400);

        this.pages[3].downArrow =
                this.host.addAnimation(this.pages[3], 65, 1,
                        this.screenWidth - 17 - arrowWidth, areaHeight + 83 - arrowHeight,
                        400);
    }

    /**
     * Page 5: a centred title row, then timerRow and scoreRow as two text areas side by side, the
     * right one starting at half the screen width plus 17. Each column is five font heights tall.
     */
    private void buildMenuPage() {
        int fontHeight = host.getFontHeight(3);
        int columnHeight = fontHeight * 5;
        int gap = computeRowHeight();
        int arrowWidth = rightSprite.getFrameBounds(0)[2];
        int arrowHeight = rightSprite.getFrameBounds(0)[3];
        pages[5] = new Page();
        host.initPage(pages[5]);
        host.addPageBackground(pages[5]);
        pages[5].leftKey =
                host.addLeftSoftKey(pages[5], host.getText(21));

        host.setScrollArea(pages[5],
                fontHeight * 7, 83);

        String title = host.getText(2);
        pages[5].titleLabel = pages[5].addLayeredText(host, title, 3,
                screenWidth / 2, 83, screenWidth, gap, 17, 110);
        pages[5].leftColumn = host.addTextArea(pages[5], timerRow, 17,
                gap + 83, scrollOffset, columnHeight);
        pages[5].rightColumn = host.addTextArea(pages[5], scoreRow,
                17 + screenWidth / 2, gap + 83, scrollOffset, columnHeight);
        pages[5].upArrow = host.addAnimation(pages[5], 65, 0,
                screenWidth - 17 - arrowWidth, gap + 83, 400);
        pages[5].downArrow = host.addAnimation(pages[5], 65, 1,
                screenWidth - 17 - arrowWidth,
                gap + 83 + columnHeight - arrowHeight, 400);
    }

    /**
     * Page 6, the options list. Each row's text depends on its code and the host's current
     * settings; rows start at y 83 and updateVisibleItems repositions them later.
     */
    private void buildListPage() {
        int gap = computeRowHeight();
        int y = 0;
        int baseline = host.getImageWidth(23);
        pages[6] = new Page();
        host.initPage(pages[6]);
        host.addPageBackground(pages[6]);
        pages[6].leftKey = host.addLeftSoftKey(pages[6], host.getText(12));
        pages[6].rightKey = host.addRightSoftKey(pages[6], host.getText(11));
        pages[6].itemCodes = pageCodes;
        // the entry with code 79 is left out of this list
        int vibrationIndex = -1;
        for (int i = 0; i < pages[6].itemCodes.length; i++) {
            if (pages[6].itemCodes[i] == 79) {
                vibrationIndex = i;
            }
        }
        // removeAt needs a valid index, so pageCodes must contain code 79.
        pages[6].itemCodes = removeAt(pages[6].itemCodes, vibrationIndex);
        // At most five rows are shown at a time.
        pages[6].visibleItems = new int[pages[6].itemCodes.length > 5 ? 5 : pages[6].itemCodes.length];
        pages[6].itemLabels = new int[pages[6].itemCodes.length];
        layoutMenuItems(6);
        for (int i = 0; i < pages[6].itemCodes.length; i++) {
            String text = host.getText(pages[6].itemCodes[i]);
            // Code 7 shows texts 56 and 10 when the host has progress, text 57 otherwise.
            if (pages[6].itemCodes[i] == 7) {
                if (host.hasProgress()) {
                    text = new StringBuffer().append(host.getText(56)).append(" ")
                            .append(host.getText(10)).toString();
                }
                else {
                    text = host.getText(57);
                }
            }
            if (pages[6].itemCodes[i] == 25) {
                if (host.settings.isSoundOn()) {
                    text = host.getText(38);
                }
                else {
                    text = host.getText(39);
                }
            }
            if (pages[6].itemCodes[i] == 48) {
                text = new StringBuffer().append(host.getText(pages[6].itemCodes[i])).append(" ")
                        .append(host.getText(difficultyTexts[host.settings.getDifficulty()])).toString();
            }
            if (pages[6].itemCodes[i] == 59) {
                if (host.settings.isShakeOn()) {
                    text = new StringBuffer().append(host.getText(59)).append(" ")
                            .append(host.getText(9)).toString();
                }
                else {
                    text = new StringBuffer().append(host.getText(59)).append(" ")
                            .append(host.getText(10)).toString();
                }
            }
            if (pages[6].itemCodes[i] == 79) {
                if (host.isVibration()) {
                    text = new StringBuffer().append(host.getText(79)).append(" ")
                            .append(host.getText(9)).toString();
                }
                else {
                    text = new StringBuffer().append(host.getText(79)).append(" ")
                            .append(host.getText(10)).toString();
                }
            }
            if (pages[6].itemCodes[i] == 89) {
                text = new StringBuffer().append(host.getText(89)).append(" ")
                        .append(GameEngine.getVolume()).append("%").toString();
            }
            pages[6].itemLabels[i] =
                    pages[6].addLayeredText(host, text, 3, screenWidth / 2,
                            y + 83, screenWidth, gap, 17, 100);
            // Every row label takes the width of image 23, the same width as the slot images
            // behind it.
            pages[6].setWidth(pages[6].itemLabels[i], baseline);
            pages[6].layout(pages[6].itemLabels[i]);
            y += gap;
        }
    }

    /**
     * Page 11, name entry: five letter labels in a row centred on the screen. Example: screenWidth
     * 240 and a "W" width of 12 give gridLeft 120 - 30 = 90 and letters at x 90, 102, 114, 126 and
     * 138.
     */
    private void buildLetterPage() {
        int gap = computeRowHeight();

        int letterWidth = host.getTextWidth("W", 3);
        int fontHeight = host.getFontHeight(3);

        // Four font heights below the content top.
        int gridTop = 83 + (fontHeight << 2);

        int gridLeft = (screenWidth >> 1) -
                ((letterIndices.length * letterWidth) >> 1);

        int arrowHeight = rightSprite.getFrameBounds(0)[3];
        int leftW = leftSprite.getFrameBounds(0)[2];
        pages[11] = new Page();
        host.initPage(pages[11]);
        host.addPageBackground(pages[11]);

        pages[11].leftKey =
                host.addLeftSoftKey(pages[11], host.getText(21));

        // The right soft key shows the case switch label; toggleCase swaps it between "A>a" and
        // "a>A".
        pages[11].rightKey =
                host.addRightSoftKey(pages[11], "A>a");

        host.setScrollArea(pages[11], gap * 5, 83);
        pages[11].addLayeredText(this.host, this.host.getText(15),
                    3, letterWidth * 3, 83 - (gap >> 1) + 3 + gap, this.screenWidth,
                    this.screenHeight, 20, 100);
        pages[11].indexLabel = pages[11].addLayeredText(this.host,
                                  String.valueOf(this.host.settings.getPlayerIndex()),
                                  3, (this.screenWidth >> 1) + 24, 83 - (gap >> 1) + 3 + gap,
                                  this.screenWidth, this.screenHeight, 20, 100);
        // The up and down arrows start above and below the first column; updateLetterCursor moves
        // them with the cursor.
        pages[11].upArrow =
                host.addAnimation(pages[11], 65, 0,
                        gridLeft - 1, gridTop - fontHeight - arrowHeight, 400);
        pages[11].downArrow =
                host.addAnimation(pages[11], 65, 1,
                        gridLeft - 1, gridTop + (fontHeight << 1) + 3, 400);

        // The left and right arrows stand one letter width outside the row of letters.
        pages[11].leftArrow =
                host.addAnimation(pages[11], 66, 0,
                        gridLeft - leftW - letterWidth, gridTop, 400);
        pages[11].rightArrow =
                host.addAnimation(pages[11], 66, 1,
                        gridLeft + (letterIndices.length + 1) * letterWidth,
                        gridTop, 400);

        pages[11].letterLabels =
                new int[letterIndices.length];

        for (int i = 0; i < letterIndices.length; i++) {
            pages[11].letterLabels[i] =
                    pages[11].addLayeredText(host, "",
                                3, gridLeft + i * letterWidth, gridTop,
                                letterWidth, fontHeight, 20, 100);
        }
    }

    /**
     * Page 12, a confirmation showing subtitleRow, centred vertically like page 7.
     */
    private void buildStatusPage() {
        int textHeight = host.getTextHeight(subtitleRow);
        pages[12] = new Page();
        host.initPage(pages[12]);
        host.addPageBackground(pages[12]);

        pages[12].leftKey =
                host.addLeftSoftKey(pages[12], host.getText(19));

        pages[12].rightKey =
                host.addRightSoftKey(pages[12], host.getText(20));

        host.setScrollArea(pages[12], textHeight, GameEngine.contentHeight / 2);

        host.addTextArea(pages[12], subtitleRow, 17,
                       GameEngine.contentHeight / 2, scrollOffset, textHeight);
    }

    /**
     * Page 13 gets no page background, unlike the other pages; its rows use layoutMenuItems and
     * layoutItems like the main menus.
     */
    private void buildTotalPage() {
        pages[13] = new Page();
        host.initPage(pages[13]);

        pages[13].leftKey =
                host.addLeftSoftKey(pages[13], host.getText(21));

        pages[13].rightKey =
                host.addRightSoftKey(pages[13], host.getText(11));

        pages[13].itemCodes = languageItemCodes;
        pages[13].itemLabels = new int[languageItemCodes.length];
        // flagImages run parallel to the language items, and refreshLabels shows only
        // flagImages[pages[13].selected]. So flagImageIds needs at least as many entries as
        // languageItemCodes.
        pages[13].flagImages = new int[flagImageIds.length];
        layoutMenuItems(13);
        layoutItems(13);

        // Every flag image is centred horizontally at y 10, above the menu rows.
        for (int i = 0; i < flagImageIds.length; i++) {
            int imageId = flagImageIds[i];
            int iconWidth = host.getImageWidth(imageId);
            int iconHeight = host.getImageHeight(imageId);
            int itemX = (screenWidth - iconWidth) / 2;
            pages[13].flagImages[i] =
                    pages[13].addImage(host, imageId, itemX,
                                         10, iconWidth, iconHeight, 20, 100);
        }
    }

    /**
     * Page 15, the records reset confirmation, showing footerRow.
     */
    private void buildToggledPage() {
        int textHeight = host.getTextHeight(footerRow);
        pages[15] = new Page();
        host.initPage(pages[15]);
        host.addPageBackground(pages[15]);

        pages[15].leftKey =
                host.addLeftSoftKey(pages[15], host.getText(19));

        pages[15].rightKey =
                host.addRightSoftKey(pages[15], host.getText(20));

        host.setScrollArea(pages[15], textHeight, GameEngine.contentHeight / 2);

        host.addTextArea(pages[15], footerRow, 17,
                       GameEngine.contentHeight / 2, scrollOffset, textHeight);
    }

    /**
     * Page 16: two rows, the first showing the current large-font state.
     */
    private void buildNamePage() {
        int step = computeRowHeight();
        int y = 0;
        int label = host.getImageWidth(23);
        pages[16] = new Page();
        host.initPage(pages[16]);
        host.addPageBackground(pages[16]);

        pages[16].leftKey =
                host.addLeftSoftKey(pages[16], host.getText(12));

        pages[16].rightKey =
                host.addRightSoftKey(pages[16], host.getText(11));

        pages[16].itemCodes = toggleCodes;
        pages[16].itemLabels = new int[toggleCodes.length];
        pages[16].visibleItems = new int[pages[16].itemCodes.length > 5 ? 5 : pages[16].itemCodes.length];
        layoutMenuItems(16);
        for (int i = 0; i < pages[16].itemCodes.length; i++) {

            String text_i = host.getText(pages[16].itemCodes[i]);
            if (toggleCodes[i] == 63) {
                if (host.settings.largeFont) {
                    text_i = host.getText(66);
                }
                else {
                    text_i = host.getText(65);
                }
            }

            pages[16].itemLabels[i] =
                    pages[16].addLayeredText(host, text_i, 3, screenWidth / 2, 83 + y,
                                         screenWidth, step, 17, 100);

            pages[16].setWidth(pages[16].itemLabels[i], label);
            pages[16].layout(pages[16].itemLabels[i]);

            y += step;
        }
    }

    /**
     * Page 17, key mapping. Initial labels pair action i with Resources.keyNames[i]; the -3 event
     * replaces them through refreshKeyLabels from the loaded mapping. It has a right soft key
     * only.
     */
    private void buildCountPage() {
        int step = computeRowHeight();
        int em = 0;
        int label = host.getImageWidth(23);
        pages[17] = new Page();
        host.initPage(pages[17]);
        host.addPageBackground(pages[17]);

        pages[17].rightKey =
                host.addRightSoftKey(pages[17], host.getText(11));

        pages[17].itemCodes = keyActionTexts;
        pages[17].itemLabels = new int[keyActionTexts.length];
        pages[17].visibleItems = new int[pages[17].itemCodes.length > 5 ? 5 : pages[17].itemCodes.length];
        layoutMenuItems(17);
        for (int i = 0; i < pages[17].itemCodes.length; i++) {

            String text_i =
                    new StringBuffer().append(host.getText(pages[17].itemCodes[i])).append(
                            " ").append(Resources.keyNames[i]).toString();

            pages[17].itemLabels[i] =
                    pages[17].addLayeredText(host, text_i, 3, screenWidth / 2,
                                         83 + em, screenWidth, step, 17, 100);

            pages[17].setWidth(pages[17].itemLabels[i], label);
            pages[17].layout(pages[17].itemLabels[i]);

            em += step;
        }
    }

    /**
     * Page 18, the unassigned-key warning, showing statusRow.
     */
    private void buildBottomPage() {
        int textHeight = host.getTextHeight(statusRow);
        pages[18] = new Page();
        host.initPage(pages[18]);
        host.addPageBackground(pages[18]);

        pages[18].leftKey =
                host.addLeftSoftKey(pages[18], host.getText(80));

        pages[18].rightKey =
                host.addRightSoftKey(pages[18], host.getText(11));

        host.setScrollArea(pages[18], textHeight, GameEngine.contentHeight / 2);

        host.addTextArea(pages[18], statusRow, 17,
                       GameEngine.contentHeight / 2, scrollOffset, textHeight);
    }

    /**
     * Page 19, a confirmation showing bottomRow.
     */
    private void buildBottomPage2() {
        int textHeight = host.getTextHeight(bottomRow);
        pages[19] = new Page();
        host.initPage(pages[19]);
        host.addPageBackground(pages[19]);

        pages[19].leftKey =
                host.addLeftSoftKey(pages[19], host.getText(19));

        pages[19].rightKey =
                host.addRightSoftKey(pages[19], host.getText(20));

        host.setScrollArea(pages[19], textHeight, GameEngine.contentHeight / 2);

        host.addTextArea(pages[19], bottomRow, 17,
                       GameEngine.contentHeight / 2, scrollOffset, textHeight);
    }

    private void buildCountPage2() {
        int areaHeight = host.getFontHeight(3) * 7;
        int arrowWidth = this.rightSprite.getFrameBounds(0)[2];
        int arrowHeight = this.rightSprite.getFrameBounds(0)[3];

        int labelCode = copyrightRow;
        scrollToItem(labelCode);
        pages[20] = new Page();
        host.initPage(pages[20]);
        host.addPageBackground(pages[20]);

        pages[20].leftKey =
                host.addLeftSoftKey(pages[20], host.getText(21));

        host.setScrollArea(pages[20], areaHeight, 83);

        pages[20].textArea =
                host.addTextArea(pages[20], labelCode, 17, 83,
                               scrollOffset, areaHeight);

        pages[20].upArrow =
                host.addAnimation(pages[20], 65, 0,
                       screenWidth - 17 - arrowWidth, 83, 400);

        pages[20].downArrow =
                host.addAnimation(pages[20], 65, 1,
                       screenWidth - 17 - arrowWidth, areaHeight + 83 - arrowHeight, 400);
    }

    /**
     * Row pitch is 1.6 font heights with integer division: font height 15 gives 15 + 900 / 100 =
     * 24.
     */
    private int computeRowHeight() {
        int second = host.getFontHeight(3);
        return second + (second * 60) / 100;
    }

    /**
     * Adds one text label per item code, one row pitch apart from y 85, sized to image 23, and
     * sizes visibleItems to at most five.
     */
    private void layoutItems(int pageId) {
        int step = computeRowHeight();
        int y = 2;
        int label = host.getImageWidth(23);

        int value = host.getImageHeight(23);
        pages[pageId].itemLabels =
                new int[pages[pageId].itemCodes.length];

        for (int i = 0; i < pages[pageId].itemCodes.length; i++) {
            String text =
                    host.getText(pages[pageId].itemCodes[i]);

            pages[pageId].itemLabels[i] =
                    pages[pageId].addText(host, text, 3,
                                         screenWidth / 2, y + 83,
                                         screenWidth, step, 17);

            pages[pageId].setWidth(pages[pageId].itemLabels[i], label);
            pages[pageId].setHeight(pages[pageId].itemLabels[i], value);
            pages[pageId].layout(pages[pageId].itemLabels[i]);
            y += step;
        }
        pages[pageId].visibleItems =
                new int[pages[pageId].itemCodes.length > 5 ? 5 : pages[pageId].itemCodes.length];
    }

    /**
     * Adds one slot image per visible row, at most five, starting 2 pixels above the content top;
     * the centre slot uses image 24 and carries the cursor animation, the others image 23.
     * Example: four items put the centre at slot 1, five at slot 2.
     */
    private void layoutMenuItems(int pageId) {
        int yBase = -2;
        int step = computeRowHeight();
        int label = host.getImageWidth(23);
        int value = host.getImageHeight(23);
        int count = pages[pageId].itemCodes.length > 5 ? 5 :
                pages[pageId].itemCodes.length;
        int n = pages[pageId].itemCodes.length;
        int em = 5 < n ? 5 : n;
        int slot = em / 2;
        if (em > 1 && em % 2 == 0) {
            slot--;
        }
        pages[pageId].slotImages = new int[count];
        for (int i = 0; i < count; i++) {
            int image;
            image = (i == slot ? 24 : 23);
            pages[pageId].slotImages[i] =
                    pages[pageId].addImage(host, image, screenWidth / 2,
                                             83 + yBase,
                                             host.getImageWidth(image), host.getImageHeight(image),
                                             17, 100);
            if (i == slot) {
                pages[pageId].cursor =
                        host.addAnimation(pages[pageId], 78, 0,
                                        screenWidth / 2 + 1, 83 + yBase + (value / 2),
                                        100);
            }
            pages[pageId].setWidth(pages[pageId].slotImages[i], label);
            pages[pageId].setHeight(pages[pageId].slotImages[i], value);
            pages[pageId].layout(pages[pageId].slotImages[i]);
            yBase += step;
        }
    }

    /**
     * For each row, finds the pair whose first value is that row's key code and labels the row
     * with the name of the key in its second value, or with an underscore when that value is 0.
     */
    private void refreshKeyLabels() {
        int labelIndex = -1;
        for (int i = 0; i < itemCount(); i++) {
            for (int j = 0; j < this.pairList.length; j++) {
                if (this.pairList[j][0] ==
                    Resources.keyCodes[i]) {
                    for (int k = 0; k < Resources.keyCodes.length; k++) {
                        if (Resources.keyCodes[k] ==
                            this.pairList[j][1]) {
                            labelIndex = k;
                        }
                    }
                    // A second value of 0 overrides any key found in the loop above.
                    if (this.pairList[j][1] == 0) {
                        labelIndex = -1;
                    }
                }
            }
            if (labelIndex == -1) {
                setItemTextAt(currentPage(), i,
                            new StringBuffer().append(this.host.getText(Resources.keyActionTexts[i])).
                        append(" _").toString());
            }
            else {
                setItemTextAt(currentPage(), i,
                            new StringBuffer().append(this.host.getText(Resources.keyActionTexts[i])).
                        append(" ").
                        append(Resources.keyNames[labelIndex]).toString());
            }
        }
    }

    /**
     * Needs a non-empty list.
     */
    private static int[] withoutLast(int[] list) {
        return removeAt(list, list.length - 1);
    }

    /**
     * Returns a copy without index n; n must be a valid index, otherwise all elements are copied
     * into an array one shorter and the copy overflows.
     */
    private static int[] removeAt(int[] list, int n) {
        int[] copy = new int[list.length - 1];
        int out = 0;
        for (int i = 0; i < list.length; i++) {
            if (i != n) {
                copy[out++] = list[i];
            }
        }
        return copy;
    }

    /**
     * A null text is written as an empty string.
     */
    private static void setPageText(Page page,
                                    String left,
                                    String right) {
        if (left == null) {
            left = "";
        }
        if (right == null) {
            right = "";
        }
        page.setText(page.leftKey, left);
        page.setText(page.rightKey, right);
    }

    private static void setItemText(Page page, int n, String text) {
        page.setText(n, text);
    }

    /**
     * n is a row index, mapped through itemLabels to the widget id, unlike setItemText, which
     * takes the widget id directly.
     */
    private static void setItemTextAt(Page page, int n, String text) {
        page.setText(page.itemLabels[n], text);
    }

    /**
     * Runs after every selection change: lays out the visible rows again, resets page 13's flags
     * even when another page is current, re-measures every label and refreshes the cursor. Pages
     * without item labels skip all of it.
     */
    private void refreshLabels() {
        if (currentPage().itemLabels != null) {
            updateVisibleItems();
            if (this.pages[13].flagImages != null) {
                for (int i = 0; i < this.pages[13].flagImages.length; i++) {
                    setFlagVisible(i, false);
                }
                setFlagVisible(this.pages[13].selected, true);
            }
            Page page = currentPage();
            for (int i = 0; i < page.itemLabels.length; i++) {
                page.widgets[page.itemLabels[i]].remeasure();
            }
            currentPage().widgets[
                    currentPage().cursor].refresh();
        }
    }

    private void setItemVisible(int n, boolean flag) {
        currentPage().setVisible(
        currentPage().itemLabels[n], flag);
    }

    private void setFlagVisible(int n, boolean flag) {
        this.pages[13].setVisible(this.pages[13].
                                       flagImages[n], flag);
    }

    /**
     * Shows the rows around the selection and stacks them one row pitch apart from y 85. Example:
     * eight items with row 0 selected show rows 6, 7, 0, 1, 2, so the selection lands in the
     * middle slot where the cursor is.
     */
    private void updateVisibleItems() {
        if (itemCount() > 0) {
            for (int i = 0; i < itemCount(); i++) {
                setItemVisible(i, false);
            }
            int visibleCount = 5 < itemCount() ? 5 : itemCount();
            int half = visibleCount / 2;
            int filled = 0;
            int slot = half;
            if (visibleCount > 1 && visibleCount % 2 == 0) {
                slot--;
            }
            // mark the items around the selection visible, wrapping at both ends
            for (int i = currentPage().selected -
                 slot; i <= 
                 currentPage().selected + half; i++) {
                // One wrap at each end is enough because the range never spans more than itemCount
                // rows.
                int j = i;
                if (j < 0) {
                    j = itemCount() + i;
                }
                else if (j > 
                         itemCount() - 1) {
                    j = i - itemCount();
                }
                setItemVisible(j, true);
                // visibleItems receives the rows in display order, which updateSelection and
                // resetFocus rely on.
                if (currentPage().visibleItems !=
                    null && filled < 
                    currentPage().visibleItems.length) {
                    currentPage().visibleItems[filled++] = j;
                }
            }
            int rowHeight = computeRowHeight();
            int y = 2;

            int first = currentPage().selected - slot;
            int last = currentPage().selected + half;

            for (int k = first; k <= last; k++) {
                int l = k;
                if (l < 0) {
                    l = itemCount() + k;
                }
                else if (l > 
                         itemCount() - 1) {
                    l = k - itemCount();
                }
                if (!currentPage().widgets[
                        currentPage().itemLabels[l]].isVisible()) {
                    continue;
                }
                currentPage().setY(
                        currentPage().itemLabels[l],
                        83 + y);
                y += rowHeight;
            }
        }
    }

    /**
     * Used for single text pages; page 5's columns go through updateScrollPosition instead.
     */
    private void updateTextPosition(int offset) {
        currentPage().setScroll(currentPage().textArea,
                        offset);
    }

    private void updateScrollPosition(int offset) {
        currentPage().setScroll(currentPage().leftColumn,
                                      offset);
        currentPage().setScroll(currentPage().rightColumn,
                                      offset);
    }

    private void setContentText(int textId) {
        currentPage().setContent(currentPage().textArea,
                                  textId);
    }

    private void setItemContent(int id, int textId) {
        currentPage().setContent(id, textId);
    }

    /**
     * Shows the up arrow while one more forward step fits and the down arrow while one more
     * backward step fits. Example: scrollMin -75 and step 15 show only the down arrow at offset 0
     * and only the up arrow at -75.
     */
    private void updateScrollBounds() {
        if (this.scrollOffset + this.scrollStep <= 0) {
            currentPage().setVisible(currentPage().upArrow, true);
        }
        else {
            currentPage().setVisible(currentPage().upArrow, false);
        }
        if (this.scrollOffset - this.scrollStep >= this.scrollMin) {
            currentPage().setVisible(currentPage().downArrow, true);
        }
        else {
            currentPage().setVisible(currentPage().downArrow, false);
        }
    }

    /**
     * The level picker's arrows reflect the range 1 to 9: at level 9 the up arrow hides, at level
     * 1 the down arrow hides.
     */
    private void updateCounters() {
        if (this.host.settings.getLevel() < 9) {
            currentPage().setVisible(currentPage().upArrow, true);
        }
        else {
            currentPage().setVisible(currentPage().upArrow, false);
        }
        if (this.host.settings.getLevel() > 1) {
            currentPage().setVisible(currentPage().downArrow, true);
        }
        else {
            currentPage().setVisible(currentPage().downArrow, false);
        }
    }

    /**
     * Exactly one tab icon, the one for dataIndex, stays visible.
     */
    private void updateHighlight() {
        for (int i = 0; i < this.pages[10].tabIcons.length; i++) {
            this.pages[10].widgets[this.pages[10].tabIcons[i]].setVisible(false);
        }
        this.pages[10].widgets[this.pages[10].tabIcons[dataIndex]].setVisible(true);
    }

    /**
     * Finds the row with code 7 on page 6 and relabels it on the current page with the same rule
     * buildListPage uses.
     */
    private void updateCardLabels() {
        for (int i = 0; i < this.pages[6].itemCodes.length; i++) {
            if (this.pages[6].itemCodes[i] == 7) {
                String text1;
                if (this.host.hasProgress()) {
                    text1 = new StringBuffer().append(this.host.getText(56)).
                        append(" ").
                        append(
                            this.host.getText(10)).toString();
                }
                else {
                    text1 = this.host.getText(57);
                }
                setItemTextAt(currentPage(), i, text1);
            }
        }
    }

    /**
     * Wraps the host's current timer and score strings again and swaps them into the two columns
     * of the current page.
     */
    private void updateTopLabelsText() {
        int w = this.screenWidth - 34;
        this.timerRow = this.host.wrapText(this.host.getTimerText(), w, "\n");
        this.scoreRow = this.host.wrapText(this.host.getScoreText(), w, "\n");

        setItemContent(currentPage().leftColumn, this.timerRow);
        setItemContent(currentPage().rightColumn, this.scoreRow);
    }

    /**
     * Also refreshes the player index label. Every column shows its letter in its own case; for
     * the cursor column each call also advances blinkCounter, flipping blinkPhase on every twelfth
     * call because the counter restarts at 0 after passing blinkLimit 10.
     */
    private void updateLetters() {
        this.pages[11].setText(this.pages[11].
                                   indexLabel,
                                   String.
                                   valueOf(this.host.settings.
                getPlayerIndex()));

        for (int i = 0; i < this.letterIndices.length; i++) {
            String blinkChar_i;
            if (i == this.cursorColumn && this.blinkPhase) {
                if (this.caseFlags[i] == 1) {
                    blinkChar_i = new StringBuffer().append(Resources.
                            upperLetters[this.letterIndices[i]])
                            .append("").toString();
                    this.pages[11].setText(
                        this.pages[11].letterLabels[i], blinkChar_i);
                }
                else {
                    blinkChar_i = new StringBuffer().append(Resources.
                            lowerLetters[this.letterIndices[i]])
                            .append("").toString();
                    this.pages[11].setText(
                        this.pages[11].letterLabels[i], blinkChar_i);
                }
                if (this.blinkCounter > this.blinkLimit) {
                    this.blinkPhase = !this.blinkPhase;
                    this.blinkCounter = -1;
                }
                this.blinkCounter++;
            }
            else if (i == this.cursorColumn && !this.blinkPhase) {
                if (this.caseFlags[i] == 1) {
                    blinkChar_i = new StringBuffer().append(Resources.
                            upperLetters[this.letterIndices[i]])
                            .append("").toString();
                    this.pages[11].setText(
                        this.pages[11].letterLabels[i], blinkChar_i);
                }
                else {
                    blinkChar_i = new StringBuffer().append(Resources.
                            lowerLetters[this.letterIndices[i]])
                            .append("").toString();
                    this.pages[11].setText(
                        this.pages[11].letterLabels[i], blinkChar_i);
                }
                if (this.blinkCounter > this.blinkLimit) {
                    this.blinkPhase = !this.blinkPhase;
                    this.blinkCounter = -1;
                }
                this.blinkCounter++;
            }
            else if (i != this.cursorColumn) {
                if (this.caseFlags[i] == 1) {
                    blinkChar_i = new StringBuffer().append(Resources.
                            upperLetters[this.letterIndices[i]])
                            .append("").toString();
                    this.pages[11].setText(
                        this.pages[11].letterLabels[i], blinkChar_i);
                }
                else {
                    blinkChar_i = new StringBuffer().append(Resources.
                            lowerLetters[this.letterIndices[i]])
                            .append("").toString();
                    this.pages[11].setText(
                        this.pages[11].letterLabels[i], blinkChar_i);
                }
            }
        }
    }

    /**
     * The case written depends on caseToggled, not on the column's current case: a first press on
     * column 0 sets it to lowercase, and a next press on another column sets that one to
     * uppercase.
     */
    private void toggleCase() {
        this.caseToggled = !this.caseToggled;
        if (this.caseToggled) {
            this.caseFlags[this.cursorColumn] = 0;

            setPageText(this.pages[11],
                                      this.host.getText(21), "a>A");
        }
        else {
            this.caseFlags[this.cursorColumn] = 1;

            setPageText(this.pages[11],
                                      this.host.getText(21), "A>a");
        }
    }

    /**
     * Puts both vertical arrows over the cursor column and hides the left or right arrow at the
     * first or last column. Example: gridLeft 90, letter width 12 and column 3 give x 126.
     */
    private void updateLetterCursor() {
        int letterWidth = this.host.getTextWidth("W", 3);
        int gridLeft = (screenWidth >> 1) -
                ((letterIndices.length * letterWidth) >> 1);
        pages[11].setX(pages[11].upArrow,
                            gridLeft + this.cursorColumn * letterWidth);

        pages[11].setX(pages[11].downArrow,
                            gridLeft + this.cursorColumn * letterWidth);
        if (this.cursorColumn == 0) {
            pages[11].setVisible(pages[11].leftArrow, false);
        }
        else {
            pages[11].setVisible(pages[11].leftArrow, true);
        }
        if (this.cursorColumn == this.letterIndices.length - 1) {
            pages[11].setVisible(pages[11].rightArrow, false);
        }
        else {
            pages[11].setVisible(pages[11].rightArrow, true);
        }
    }

}
