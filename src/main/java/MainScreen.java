/*
 * Builds a set of menu pages for a MIDP canvas and drives them from key events. initScreen creates
 * text blocks and up to 21 Page objects through the GameHost, positions page 0's list and then
 * creates the StateMachine. handleKey and sendKey turn device keys and ticks into small negative
 * event numbers for that machine, and handleCommand routes each event by state to list navigation,
 * text scrolling, a five-column name editor, confirmation steps or an answer table editor. Every
 * page shares the scrollOffset, scrollMin and scrollStep fields and the currentPage index, so each
 * page recomputes them when it becomes active. paint draws only the current page.
 */
import javax.microedition.lcdui.Graphics;

public final class MainScreen implements ScreenHandler {
    /**
     * Each entry is both the text id shown on a menu row, through host.getText, and the action
     * code that activateItem switches on. optionRowA and optionRowB both end in 52; withoutLast drops
     * that entry when the host's isFullMenu returns false.
     */
    private static final int[] optionRowA = new int[] { 0, 51, 2, 6, 37, 52 };
    private static final int[] optionRowB = new int[] { 1, 0, 51, 2, 6, 52 };
    private static final int[] pairRow = new int[] { 4, 3 };
    /**
     * Codes for page 6. layoutOptionsPage removes the single 89 entry, which leaves eight rows,
     * and builds composite texts for 7, 25, 48, 59 and 79.
     */
    private static final int[] optionsRow = new int[] { 25, 7, 89, 40, 48, 59, 60, 79, 62 };
    private static final int[] miscRow = new int[] { 41, 42, 44, 43, 45, 46 };
    private static final int[] toggleRow = new int[] { 63, 64 };
    private static final int[] textPagesRow = new int[] { 26, 23, 24, 92 };
    /**
     * Only levelLabelRow[0] is read, as the text id placed before the level number on page 2.
     */
    private static final int[] levelLabelRow = new int[] { 8 };
    /**
     * Label codes for page 17. refreshAnswers reads the same table through Data.itemLabels and
     * pairs list row i with Data.answerCodes[i].
     */
    private static final int[] rowCodes = Data.itemLabels;
    private static final int[] gridCodes = Data.gridCodes;
    // Pairs of codes; the odd entries are the text ids of the slot pages.
    private static int[] slotCodes = Data.slotCodes;
    /**
     * Each slot uses two entries, so an odd length rounds down: five entries give two slots.
     */
    private static int slotCount = slotCodes.length / 2;
    /**
     * This field is static, so every MainScreen shares the chosen slot and a newly built screen
     * keeps it. It stays in the range 0 to slotCount-1 because nextSlot and previousSlot wrap it.
     */
    private static int slotIndex = 0;
    /**
     * Image ids for the wheel buttons on page 10. highlightWheel indexes the buttons by slotIndex,
     * so this table needs at least slotCount entries.
     */
    private static final int[] wheelCodes = Data.wheelCodes;
    /**
     * One entry per editor column, each an index into Data.charsPrimary or Data.lettersAlt. The
     * array length, five, sets the number of columns for the cursor moves, the drawing, the arrow
     * placement and the page layout. The indexes start at 1, 0, 0, 0, 0.
     */
    private final int[] cursorDigits = new int[] { 1, 0, 0, 0, 0 };
    /**
     * Chooses the character table for each column: 1 reads Data.charsPrimary and any other value
     * reads Data.lettersAlt. The first column starts on charsPrimary and the other four start on
     * lettersAlt.
     */
    private final int[] letterCase = new int[] { 1, 0, 0, 0, 0 };
    /**
     * A single flag serves all columns. Each toggleCase flips it and writes the result into the
     * cursor column only.
     */
    private boolean caseToggled = false;
    private int cursorColumn;
    /**
     * drawCursorDigits counts calls in blinkCounter while it draws the cursor column. Once the
     * count passes blinkLimit it flips cursorBlink.
     */
    private boolean cursorBlink = true;
    private int blinkCounter;
    private int blinkLimit = 10;
    /**
     * These three fields describe the one scrollable text that all pages share. The offset runs
     * from scrollMin, which is zero or negative, up to 0 and moves by scrollStep.
     * computeScrollRange sets all three fields.
     */
    private int scrollStep;
    private int scrollMin;
    private int scrollOffset;
    private int scrollDirection;
    private int pendingTicks;
    /**
     * These label fields hold ids returned by host.addText for wrapped text blocks. Pages show the
     * blocks through addListText, and computeScrollRange and getViewHeight measure them.
     */
    private int titleLabel;
    private int hintLabel;
    private int valueLabelA;
    private int valueLabelB;
    private int selectLabel;
    private int backLabel;
    private int okLabel;
    private int versionLabel;
    /**
     * One text block per slot, in the same order as slotIndex.
     */
    private int[] slotLabels;
    private int footerLabel;
    private int statusLabel;
    private int creditLabel;
    /**
     * Copied from Layout when the screen is built. Every x position on the pages is derived from
     * screenWidth.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Created at the end of initScreen. Every method that dispatches an event or sets a state
     * therefore needs initScreen to have run first.
     */
    private StateMachine stateMachine;
    private GameHost host;
    /**
     * Rows of [code, value] from host.getAnswers. Only the state 17 handler for event -3 loads the
     * table, and a value of 0 marks a code with no answer yet.
     */
    private int[][] answerTable;
    /**
     * Set by beginEdit while the confirmation page for code 25 or 48 is open. During that time the
     * current page is page 12, so savedSlot and savedEntry keep the page and row that opened it.
     * toggleFlagA and cycleMode then rewrite that row.
     */
    private boolean confirmingChange;
    private int pendingCode;
    private int savedSlot;
    private int savedEntry;
    /**
     * The state saved by rememberState before the state 20 selection sequence. refreshSelection
     * restores it.
     */
    private int returnState;
    /**
     * Makes sure repeated confirmations in state 10 call host.quit only once.
     */
    private boolean quitRequested;
    private TextMetrics textMetricsA;
    private TextMetrics textMetricsB;
    /**
     * Text ids indexed by gameState.getMode(). The table needs one entry for every mode value that
     * cycleMode can produce.
     */
    private int[] modeLabelIds = Data.modeLabelIds;
    /**
     * initScreen fills all indexes from 0 to 20. enterState and the handlers address the pages by
     * these fixed numbers.
     */
    private Page[] pages = new Page[21];
    private int currentPage = 0;
    /**
     * The window position of the centre row. scrollToCenter sets it and updateSelection reads it.
     */
    private int middleIndex;
    /**
     * Shows whether updateSelection has started the state 20 sequence. refreshSelection clears it.
     */
    private boolean itemsSelected;
    /**
     * Set by refreshSelection and used once by resumeFromPending, which turns the next event -3
     * into activateItem.
     */
    private boolean pendingSelect;

    /**
     * Stores only the host and the screen size. The pages and the state machine come from
     * initScreen.
     */
    public MainScreen(GameHost owner) {
        this.host = owner;
        this.screenWidth = Layout.width;
        this.screenHeight = Layout.height;
    }

    /**
     * Must run once before any other public method. Text blocks come first, because several page
     * builders measure them through computeScrollRange and getViewHeight. The pages follow, then
     * layoutItems for page 0, and the StateMachine comes last.
     */
    public final void initScreen() {
        // A measures image 65 and B measures image 64, the images used for the side arrow buttons
        // and the up/down arrow buttons. getBounds(0)[2] serves as a width and [3] as a height.
        this.textMetricsA = new TextMetrics(this.host, this.host.getImage(65), 0, 0);
        this.textMetricsB = new TextMetrics(this.host, this.host.getImage(64), 0, 0);
        // Text areas start at x 25, so subtracting 50 leaves the same margin on the right.
        // slotWidth also leaves room for one side arrow.
        int labelWidth = this.screenWidth - 50;
        int slotWidth = this.screenWidth - 50 - this.textMetricsA.getBounds(0)[2];
        this.hintLabel = this.host.addText(29, slotWidth, "\\n");
        this.titleLabel = this.host.addText(27, slotWidth, "\\n");
        this.versionLabel = this.host.addText((this.host.getText(16) + " 1.8.29"), slotWidth,
                "\\n");
        this.footerLabel = this.host.addText(this.host.getText(93), slotWidth, "\\n");
        this.slotLabels = new int[slotCount];
        // Slot i takes its text id from slotCodes[2*i+1]. With slotCount 3 the ids come from
        // entries 1, 3 and 5.
        for (int i = 0; i < slotCount; i++) {
            this.slotLabels[i] = this.host.addText(slotCodes[(i << 1) + 1], slotWidth, "\n");
        }
        this.selectLabel = this.host.addText(18, labelWidth, "\n");
        this.backLabel = this.host.addText(47, labelWidth, "\n");
        this.okLabel = this.host.addText(61, labelWidth, "\n");
        this.valueLabelA = this.host.addText(this.host.getItemCountText(), labelWidth, "\n");
        this.valueLabelB = this.host.addText(this.host.getTitleId(), labelWidth, "\n");
        this.statusLabel = this.host.addText(81, labelWidth, "\n");
        this.creditLabel = this.host.addText(91, labelWidth, "\n");

        // Page 0 is the first list page. labelCodes must be set before layoutScrollRows and
        // layoutRows run, because both size their arrays from it. The background rows are added
        // before the text rows.
        this.pages[0] = new Page();
        this.host.addPage(this.pages[0]);
        this.host.attachPage(this.pages[0]);
        this.pages[0].firstText = this.host.addLabel(this.pages[0], this.host.getText(12));
        this.pages[0].secondText = this.host.attachPageText(this.pages[0], this.host.getText(5));
        if (this.host.isFullMenu()) {
            this.pages[0].labelCodes = optionRowA;
        } else {
            this.pages[0].labelCodes = withoutLast(optionRowA);
        }
        this.layoutScrollRows(0);
        this.layoutRows(0);

        // Page 2 shows the level with an arrow above it and an arrow below it. With rowHeight 16
        // and arrowHeight 8, the upper arrow sits at y 138, the text at 162 and the lower arrow at
        // 186.
        int rowHeight = this.lineHeight();
        int arrowWidth = this.textMetricsB.getBounds(0)[2];
        int arrowHeight = this.textMetricsB.getBounds(0)[3];
        this.pages[2] = new Page();
        this.host.addPage(this.pages[2]);
        this.host.attachPage(this.pages[2]);
        this.pages[2].firstText = this.host.addLabel(this.pages[2], this.host.getText(21));
        this.pages[2].secondText = this.host.attachPageText(this.pages[2], this.host.getText(22));
        // The arrow is centred horizontally: half the screen width minus half the arrow width.
        this.pages[2].prevArrow = this.host.attachPageButton(this.pages[2], 64, 0,
                this.screenWidth / 2 - arrowWidth / 2, rowHeight + 130 - arrowHeight, 400);
        String levelText = this.host.getText(levelLabelRow[0]) + " " + this.host.gameState.getLevel();
        this.pages[2].messageIndex = this.pages[2].addTextRow(this.host, levelText, 4, this.screenWidth / 2,
                130 + (rowHeight << 1), this.screenWidth, rowHeight, 17);
        this.pages[2].nextArrow = this.host.attachPageButton(this.pages[2], 64, 1,
                this.screenWidth / 2 - arrowWidth / 2, 130 + rowHeight * 3 + arrowHeight, 400);

        // Page 1 is built the same way as page 0, but from optionRowB.
        this.pages[1] = new Page();
        this.host.addPage(this.pages[1]);
        this.host.attachPage(this.pages[1]);
        this.pages[1].firstText = this.host.addLabel(this.pages[1], this.host.getText(12));
        this.pages[1].secondText = this.host.attachPageText(this.pages[1], this.host.getText(5));
        if (this.host.isFullMenu()) {
            this.pages[1].labelCodes = optionRowB;
        } else {
            this.pages[1].labelCodes = withoutLast(optionRowB);
        }
        this.layoutScrollRows(1);
        this.layoutRows(1);

        // Pages 14 and 4 are plain list pages built from pairRow and textPagesRow, and every entry is
        // kept.
        this.pages[14] = new Page();
        this.host.addPage(this.pages[14]);
        this.host.attachPage(this.pages[14]);
        this.pages[14].firstText = this.host.addLabel(this.pages[14], this.host.getText(12));
        this.pages[14].secondText = this.host.attachPageText(this.pages[14], this.host.getText(11));
        this.pages[14].labelCodes = pairRow;
        this.layoutScrollRows(14);
        this.layoutRows(14);

        this.pages[4] = new Page();
        this.host.addPage(this.pages[4]);
        this.host.attachPage(this.pages[4]);
        this.pages[4].firstText = this.host.addLabel(this.pages[4], this.host.getText(12));
        this.pages[4].secondText = this.host.attachPageText(this.pages[4], this.host.getText(11));
        this.pages[4].labelCodes = textPagesRow;
        this.layoutScrollRows(4);
        this.layoutRows(4);

        // Pages 8 and 9 each show one scrolling text block, seven units tall, at y 130, with up
        // and down arrows at the right margin. computeScrollRange runs first because addListText
        // takes scrollOffset, which it has just reset to 0.
        int titleHeight = this.host.getUnit(3) * 7;
        int titleArrowWidth = this.textMetricsB.getBounds(0)[2];
        this.computeScrollRange(this.titleLabel);
        this.pages[8] = new Page();
        this.host.addPage(this.pages[8]);
        this.host.attachPage(this.pages[8]);
        this.pages[8].firstText = this.host.addLabel(this.pages[8], this.host.getText(21));
        this.host.placeItem(this.pages[8], titleHeight, 130);
        this.pages[8].listIndex = this.host.addListText(this.pages[8], this.titleLabel, 25, 130,
                this.scrollOffset, titleHeight);
        this.pages[8].prevArrow = this.host.attachPageButton(this.pages[8], 64, 0,
                this.screenWidth - 25 - titleArrowWidth, 130, 400);
        this.pages[8].nextArrow = this.host.attachPageButton(this.pages[8], 64, 1,
                this.screenWidth - 25 - titleArrowWidth, titleHeight + 130 - this.host.getImageHeight(50) / 2, 400);

        int hintHeight = this.host.getUnit(3) * 7;
        int hintArrowWidth = this.textMetricsB.getBounds(0)[2];
        int hintArrowHeight = this.textMetricsB.getBounds(0)[3];
        this.computeScrollRange(this.hintLabel);
        this.pages[9] = new Page();
        this.host.addPage(this.pages[9]);
        this.host.attachPage(this.pages[9]);
        this.pages[9].firstText = this.host.addLabel(this.pages[9], this.host.getText(21));
        this.host.placeItem(this.pages[9], hintHeight, 130);
        this.pages[9].listIndex = this.host.addListText(this.pages[9], this.hintLabel, 25, 130,
                this.scrollOffset, hintHeight);
        this.pages[9].prevArrow = this.host.attachPageButton(this.pages[9], 64, 0,
                this.screenWidth - 25 - hintArrowWidth, 130, 400);
        this.pages[9].nextArrow = this.host.attachPageButton(this.pages[9], 64, 1,
                this.screenWidth - 25 - hintArrowWidth, hintHeight + 130 - hintArrowHeight, 400);

        // The remaining builders create pages 10, 3, 5, 6, 7, 11, 12, 13, 15, 16, 17, 18, 19 and
        // 20. Each one reuses the shared scroll fields, which still hold offset 0.
        this.layoutWheelPage();
        this.layoutTitlePage();
        this.layoutMenuPage();
        this.layoutOptionsPage();
        this.layoutSelectPage();
        this.layoutMenuPage();
        this.layoutKeyboardPage();
        this.layoutBackPage();
        this.layoutChoicesPage();
        this.layoutOkPage();
        this.layoutModePage();
        this.layoutRecordPage();
        this.layoutStatusPage();
        this.layoutNamePage();
        this.layoutCreditPage();
        // currentPage is still 0 at this point, so this call positions the visible window of page
        // 0.
        this.layoutItems();
        this.stateMachine = new StateMachine(this);
    }

    /**
     * Sends key as the argument of event -1. List states turn that event into page.activate(), and
     * scroll states pass it to tickScroll.
     */
    public final void sendKey(int key) {
        this.stateMachine.dispatch(-1, key);
    }

    /**
     * Opens the five-column name editor, state 11 on page 11, with the cursor on the first column.
     * The character indexes and case flags keep the values from the last visit.
     */
    public final void showNameEntry() {
        this.cursorColumn = 0;
        this.stateMachine.setState(11);
        this.enterState(11);
    }

    /**
     * State 0 pairs with page 0, the first list page.
     */
    public final void showMainMenu() {
        this.stateMachine.setState(0);
        this.enterState(0);
    }

    /**
     * State 9 pairs with page 5, whose two value text blocks scroll together.
     */
    public final void showScores() {
        this.stateMachine.setState(9);
        this.enterState(5);
    }

    /**
     * State 3 pairs with page 2, where events step the host value and rewrite the level text.
     */
    private void showLevelSelect() {
        this.stateMachine.setState(3);
        this.enterState(2);
    }

    /**
     * State 1 pairs with page 1, the second list page.
     */
    public final void showSubMenu() {
        this.stateMachine.setState(1);
        this.enterState(1);
    }

    /**
     * Draws only the current page and skips drawing when that slot has no Page.
     */
    public final void paint(Graphics g) {
        Page menu = this.getCurrentPage();
        if (menu != null) {
            this.getCurrentPage().paint(g);
        }
    }

    /**
     * When the machine can enter state 17, the raw key first goes out as event 0, and case 17
     * passes it to applyAnswer. The switch below then dispatches the mapped event as well, so one
     * press can produce two dispatches. The codes 50, 52, 53, 54 and 56 are the Canvas KEY_NUM2,
     * KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8 values. Keys not listed produce no mapped event.
     */
    public final void handleKey(int keyCode) {
        if (this.stateMachine.canEnter(17)) {
            this.stateMachine.dispatch(0, keyCode);
        }

        switch (keyCode) {
            case -22:
                this.stateMachine.dispatch(-5, 0);
                return;
            case -21:
            case -20:
            case 53:
                this.stateMachine.dispatch(-4, 0);
                return;
            case -6:
            case 56:
                this.stateMachine.dispatch(-7, 0);
                return;
            case -5:
            case 54:
                this.stateMachine.dispatch(-9, 0);
                return;
            case -2:
            case 52:
                this.stateMachine.dispatch(-8, 0);
                return;
            case -1:
            case 50:
                this.stateMachine.dispatch(-6, 0);
                return;
            default:
                return;
        }
    }

    /**
     * The case numbers match the values this class gives to stateMachine.setState, not page
     * indexes. For example, state 9 works on page 5, state 10 on page 7 and state 5 on page 8, as
     * paired by activateItem and the show methods. Within a state, -7 and -6 step forward and
     * back, -9 and -8 step sideways, -4 accepts, -5 mostly goes back, and -3 rebuilds the page
     * from current data. Event -1 carries the sendKey value, and events 1 and 0 come from internal
     * dispatches.
     */
    public final void handleCommand(int state, int key, int keyCode) {
        switch (state) {
            // States 0, 1, 4 and 14 share this list handling. Event -4 saves the state and starts
            // the state 20 selection sequence. When that sequence ends, the next -3 calls
            // resumeFromPending, which dispatches event 1 and runs activateItem for the selected
            // row. Event -5 opens the records page.
            case 0:
                switch (key) {
                    case -7:
                        this.selectNextItem();
                        return;
                    case -6:
                        this.selectPrevItem();
                        return;
                    case -5:
                        this.openRecords();
                        return;
                    case -4:
                        this.rememberState();
                        return;
                    case -3:
                        this.resumeFromPending();
                        return;
                    case -1:
                        this.getCurrentPage().activate();
                        return;
                    case 1:
                        this.activateItem();
                        return;
                    default:
                        return;
                }
            case 1:
                switch (key) {
                    case -7:
                        this.selectNextItem();
                        return;
                    case -6:
                        this.selectPrevItem();
                        return;
                    case -5:
                        this.openRecords();
                        return;
                    case -4:
                        this.rememberState();
                        return;
                    case -3:
                        this.resumeFromPending();
                        return;
                    case -1:
                        this.getCurrentPage().activate();
                        return;
                    case 1:
                        this.activateItem();
                        return;
                    default:
                        return;
                }
            // State 2 works on page 6. Event -4 runs the selected row's action at once, without
            // the state 20 sequence. Event -3 rewrites the rows whose text depends on host or game
            // state.
            case 2:
                switch (key) {
                    case -7:
                        this.selectNextItem();
                        return;
                    case -6:
                        this.selectPrevItem();
                        return;
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        this.activateItem();
                        return;
                    case -3:
                        this.refreshModeLabels();
                        return;
                    case -1:
                        this.getCurrentPage().activate();
                        return;
                    default:
                        return;
                }
            // State 3 works on page 2. Each step asks the host for the next or previous value,
            // updates the arrows against the level bounds and rewrites the message row with text 8
            // and the host's value text.
            case 3:
                switch (key) {
                    case -7:
                        this.host.nextValue();
                        this.updateScrollArrows();
                        setText(this.getCurrentPage(), this.getCurrentPage().messageIndex,
                                this.host.getText(8) + " " + this.host.getValueText());
                        return;
                    case -6:
                        this.host.prevValue();
                        this.updateScrollArrows();
                        setText(this.getCurrentPage(), this.getCurrentPage().messageIndex,
                                this.host.getText(8) + " " + this.host.getValueText());
                        return;
                    case -5:
                        this.returnToPrevious();
                        return;
                    // Leaves editing and opens state 1 on page 1 directly, so returnToPrevious is
                    // not used here.
                    case -4:
                        this.host.setEditing(false);
                        this.stateMachine.setState(1);
                        this.enterState(1);
                        this.host.refreshScreen();
                        return;
                    case -3:
                        this.updateScrollArrows();
                        String levelText = this.host.getText(levelLabelRow[0]) + " "
                                + this.host.gameState.getLevel();
                        this.pages[2].setText(this.pages[2].messageIndex, levelText);
                        return;
                    default:
                        return;
                }
            case 4:
                switch (key) {
                    case -7:
                        this.selectNextItem();
                        return;
                    case -6:
                        this.selectPrevItem();
                        return;
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        this.rememberState();
                        return;
                    case -3:
                        this.resumeFromPending();
                        return;
                    case -1:
                        this.getCurrentPage().activate();
                        return;
                    case 1:
                        this.activateItem();
                        return;
                    default:
                        return;
                }
            // States 5, 6, 8 and 21 each scroll one text block: titleLabel, hintLabel,
            // versionLabel or footerLabel. Event -3 measures the block again, which also resets
            // the offset to 0.
            case 5:
                switch (key) {
                    case -7:
                        this.scrollUp();
                        return;
                    case -6:
                        this.scrollDown();
                        return;
                    case -4:
                        this.returnToPrevious();
                        return;
                    case -3:
                        this.computeScrollRange(this.titleLabel);
                        this.updateArrows();
                        return;
                    case -1:
                        this.tickScroll(keyCode);
                        return;
                    default:
                        return;
                }
            case 6:
                switch (key) {
                    case -7:
                        this.scrollUp();
                        return;
                    case -6:
                        this.scrollDown();
                        return;
                    case -4:
                        this.returnToPrevious();
                        return;
                    case -3:
                        this.computeScrollRange(this.hintLabel);
                        this.updateArrows();
                        return;
                    case -1:
                        this.tickScroll(keyCode);
                        return;
                    default:
                        return;
                }
            // State 7 works on the wheel page. Events -9 and -8 change the slot, which swaps the
            // page's text block and measures the new one.
            case 7:
                switch (key) {
                    case -9:
                        this.previousSlot();
                        return;
                    case -8:
                        this.nextSlot();
                        return;
                    case -7:
                        this.scrollUp();
                        return;
                    case -6:
                        this.scrollDown();
                        return;
                    case -4:
                        this.returnToPrevious();
                        return;
                    case -3:
                        this.computeScrollRange(this.slotLabels[slotIndex]);
                        this.updateArrows();
                        return;
                    case -1:
                        this.tickScroll(keyCode);
                        return;
                    default:
                        return;
                }
            case 8:
                switch (key) {
                    case -7:
                        this.scrollUp();
                        return;
                    case -6:
                        this.scrollDown();
                        return;
                    case -4:
                        this.returnToPrevious();
                        return;
                    case -3:
                        this.computeScrollRange(this.versionLabel);
                        this.updateArrows();
                        return;
                    case -1:
                        this.tickScroll(keyCode);
                        return;
                    default:
                        return;
                }
            // Both value blocks move by the same offset. Event -3 first recreates them and then
            // measures both. The second computeScrollRange overwrites the first, so the scroll
            // limits come from valueLabelB alone.
            case 9:
                switch (key) {
                    case -7:
                        this.stepRight();
                        this.scrollAll(this.scrollOffset);
                        this.updateArrows();
                        return;
                    case -6:
                        this.stepLeft();
                        this.scrollAll(this.scrollOffset);
                        this.updateArrows();
                        return;
                    case -4:
                        this.showMainMenu();
                        return;
                    case -3:
                        this.reloadLabels();
                        this.computeScrollRange(this.valueLabelA);
                        this.computeScrollRange(this.valueLabelB);
                        this.updateArrows();
                        return;
                    case -1:
                        this.tickScroll(keyCode);
                        return;
                    default:
                        return;
                }
            // State 10 quits on -4 and goes back on -5.
            case 10:
                switch (key) {
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        if (!this.quitRequested) {
                            this.quitRequested = true;
                            this.host.quit();
                        }
                        return;
                    default:
                        return;
                }
            // The sideways events move the cursor column and wrap at both ends. The vertical
            // events change the character index of that column. Each redraw also moves the up and
            // down arrows to the cursor column.
            case 11:
                switch (key) {
                    case -9:
                        this.moveCursorRight();
                        this.drawCursorDigits();
                        this.updateCursorArrows();
                        return;
                    case -8:
                        this.moveCursorLeft();
                        this.drawCursorDigits();
                        this.updateCursorArrows();
                        return;
                    case -7:
                        this.decrementDigit();
                        this.drawCursorDigits();
                        this.updateCursorArrows();
                        return;
                    case -6:
                        this.incrementDigit();
                        this.drawCursorDigits();
                        this.updateCursorArrows();
                        return;
                    case -5:
                        this.toggleCase();
                        return;
                    // Stores the edited name and then opens state 9 on page 5.
                    case -4:
                        this.submitText();
                        this.showScores();
                        return;
                    case -3:
                        this.drawCursorDigits();
                        this.updateCursorArrows();
                        return;
                    default:
                        return;
                }
            // Applies the change that beginEdit saved and then returns to the main list.
            case 12:
                switch (key) {
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        this.commitEdit();
                        this.showMainMenu();
                        return;
                    default:
                        return;
                }
            // State 13 works on page 13. Event -3 moves the selection to the row whose record
            // value matches the host, and -4 stores the selected row's value and goes back.
            case 13:
                switch (key) {
                    case -7:
                        this.selectNextItem();
                        return;
                    case -6:
                        this.selectPrevItem();
                        return;
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        this.stateMachine.setState(this.getPendingState());
                        // Data.recordValues is indexed by the page row, so it needs one entry for
                        // each miscRow row.
                        this.host.setRecordValue(Data.recordValues[this.getCurrentPage().selected]);
                        this.returnToPrevious();
                        return;
                    case -3:
                        this.syncSelectionFromData();
                        return;
                    case -1:
                        this.getCurrentPage().activate();
                        return;
                    default:
                        return;
                }
            case 14:
                switch (key) {
                    case -7:
                        this.selectNextItem();
                        return;
                    case -6:
                        this.selectPrevItem();
                        return;
                    case -5:
                        this.openRecords();
                        return;
                    case -4:
                        this.rememberState();
                        return;
                    case -3:
                        this.resumeFromPending();
                        return;
                    case -1:
                        this.getCurrentPage().activate();
                        return;
                    case 1:
                        this.activateItem();
                        return;
                    default:
                        return;
                }
            // State 15 asks the host to reset on -4 and goes back on -5.
            case 15:
                switch (key) {
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        this.host.confirmReset();
                        this.showMainMenu();
                        return;
                    default:
                        return;
                }
            case 16:
                switch (key) {
                    case -7:
                        this.selectNextItem();
                        return;
                    case -6:
                        this.selectPrevItem();
                        return;
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        this.activateItem();
                        return;
                    case -1:
                        this.getCurrentPage().activate();
                        return;
                    default:
                        return;
                }
            // Navigation here follows only the events that applyAnswer re-dispatches. A raw key -6
            // becomes event -7 with keyCode -6, and a raw -1 becomes event -6 with keyCode -1. The
            // -7 and -6 events that handleKey sends with keyCode 0 fail these checks and do
            // nothing.
            case 17:
                switch (key) {
                    case -7:
                        if (keyCode == -6) {
                            this.selectNextItem();
                        }
                        return;
                    case -6:
                        if (keyCode == -1) {
                            this.selectPrevItem();
                        }
                        return;
                    // Leaving stores the table at once when no row is unanswered. Otherwise state
                    // 18 asks for confirmation first.
                    case -5:
                        this.endEdit(this.hasPendingAnswer());
                        return;
                    // This is the only place answerTable is loaded. Event -5 and the answer keys
                    // rely on this event having come first.
                    case -3:
                        this.answerTable = this.host.getAnswers();
                        this.refreshAnswers();
                        return;
                    case -1:
                        this.getCurrentPage().activate();
                        return;
                    case 0:
                        this.applyAnswer(keyCode);
                        return;
                    default:
                        return;
                }
            // State 18 confirms the answers through the host on -4, or goes back on -5.
            case 18:
                switch (key) {
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        this.host.confirmAnswers();
                        this.showMainMenu();
                        return;
                    default:
                        return;
                }
            // Event -4 continues to level selection, state 3 on page 2, as the main list would have
            // done without this step.
            case 19:
                switch (key) {
                    case -5:
                        this.returnToPrevious();
                        return;
                    case -4:
                        this.showLevelSelect();
                        return;
                    default:
                        return;
                }
            // State 20 is the selection sequence. Event -3 centres the highlight, each -1 advances
            // it, and event 1 ends it.
            case 20:
                switch (key) {
                    case -3:
                        this.scrollToCenter();
                        return;
                    case -1:
                        this.updateSelection();
                        return;
                    case 1:
                        this.refreshSelection();
                        return;
                    default:
                        return;
                }
            case 21:
                switch (key) {
                    case -7:
                        this.scrollUp();
                        return;
                    case -6:
                        this.scrollDown();
                        return;
                    case -4:
                        this.returnToPrevious();
                        return;
                    case -3:
                        this.computeScrollRange(this.footerLabel);
                        this.updateArrows();
                        return;
                    case -1:
                        this.tickScroll(keyCode);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Runs the action for the selected row, chosen by that row's code in labelCodes. Pages without
     * labelCodes do nothing. Most branches set a state and open its page with enterState. The
     * toggle branches rewrite the selected row's text in place.
     */
    private void activateItem() {
        int[] items = this.getCurrentPage().labelCodes;
        if (items != null) {
            switch (items[this.getCurrentPage().selected]) {
                // When the machine can enter state 1, a confirmation page (state 19) comes first.
                // Its -4 leads to the same showLevelSelect.
                case 0:
                    if (this.stateMachine.canEnter(1)) {
                        this.stateMachine.setState(19);
                        this.enterState(19);
                        return;
                    }

                    this.showLevelSelect();
                    return;
                // Starts the host only when state 1 can be entered. Otherwise the row does
                // nothing.
                case 1:
                    if (this.stateMachine.canEnter(1)) {
                        this.host.start();
                        return;
                    }

                    return;
                case 2:
                    this.stateMachine.setState(9);
                    this.enterState(5);
                    return;
                case 3:
                    this.stateMachine.setState(8);
                    this.enterState(3);
                    return;
                case 4:
                    this.stateMachine.setState(4);
                    this.enterState(4);
                    return;
                case 6:
                    this.stateMachine.setState(2);
                    this.enterState(6);
                    return;
                // Plays the sound table, resets and clears the host, sets its timer and then
                // rewrites the code 7 row. That row depends on the host's on/off state, which the
                // reset may change.
                case 7:
                    this.host.playSound(Data.soundIds);
                    this.host.resetGame();
                    this.host.clearBoard();
                    this.host.setTimer(28);
                    this.refreshTitleLabels();
                    return;
                case 23:
                    this.stateMachine.setState(5);
                    this.enterState(8);
                    return;
                case 24:
                    this.stateMachine.setState(6);
                    this.enterState(9);
                    return;
                // When host.canEdit is set, the change waits for confirmation on page 12, and
                // beginEdit remembers this row. Otherwise the flag toggles at once.
                case 25:
                    if (this.host.canEdit) {
                        this.beginEdit(25);
                        this.stateMachine.setState(12);
                        this.enterState(12);
                        return;
                    }

                    this.toggleFlagA();
                    return;
                case 26:
                    this.stateMachine.setState(7);
                    this.enterState(10);
                    return;
                // If the host is already edited, this goes to level selection. Otherwise it switches
                // the host into editing and sets state 1 without enterState, so currentPage stays
                // the same.
                case 37:
                    if (this.host.edited) {
                        this.showLevelSelect();
                        return;
                    }

                    this.host.setEditing(true);
                    this.stateMachine.setState(1);
                    this.host.refreshScreen();
                    return;
                case 40:
                    this.stateMachine.setState(13);
                    this.enterState(13);
                    return;
                // The same confirmation rule as code 25, but the change applied is cycleMode.
                case 48:
                    if (this.host.canEdit) {
                        this.beginEdit(48);
                        this.stateMachine.setState(12);
                        this.enterState(12);
                        return;
                    }

                    this.cycleMode();
                    return;
                case 51:
                    this.stateMachine.setState(14);
                    this.enterState(14);
                    return;
                case 52:
                    this.host.showHelp();
                    return;
                // The row reads label 59 followed by text 9 when isEnabled is true, or text 10
                // when it is false. This matches the text layoutOptionsPage writes.
                case 59:
                    this.host.gameState.setEnabled(!this.host.gameState.isEnabled());
                    if (this.host.gameState.isEnabled()) {
                        setTextAt(this.getCurrentPage(), this.getCurrentPage().selected,
                                (this.host.getText(59) + " " + this.host.getText(9)));
                    } else {
                        setTextAt(this.getCurrentPage(), this.getCurrentPage().selected,
                                (this.host.getText(59) + " " + this.host.getText(10)));
                    }

                    return;
                case 60:
                    this.stateMachine.setState(15);
                    this.enterState(15);
                    return;
                case 62:
                    this.stateMachine.setState(16);
                    this.enterState(16);
                    return;
                // The row text becomes text 66 when flagged and text 65 otherwise, as
                // layoutModePage sets it at build time.
                case 63:
                    this.host.gameState.flagged = !this.host.gameState.flagged;
                    if (this.host.gameState.flagged) {
                        setTextAt(this.getCurrentPage(), this.getCurrentPage().selected,
                                this.host.getText(66));
                    } else {
                        setTextAt(this.getCurrentPage(), this.getCurrentPage().selected,
                                this.host.getText(65));
                    }

                    return;
                case 64:
                    this.stateMachine.setState(17);
                    this.enterState(17);
                    return;
                // setDelay(1000) is called only when sound is switched on. The row text follows
                // the same 9/10 pattern as code 59.
                case 79:
                    this.host.setSoundOn(!this.host.isSoundOn());
                    if (this.host.isSoundOn()) {
                        this.host.setDelay(1000);
                    }

                    if (this.host.isSoundOn()) {
                        setTextAt(this.getCurrentPage(), this.getCurrentPage().selected,
                                (this.host.getText(79) + " " + this.host.getText(9)));
                    } else {
                        setTextAt(this.getCurrentPage(), this.getCurrentPage().selected,
                                (this.host.getText(79) + " " + this.host.getText(10)));
                    }

                    return;
                case 89:
                    int percent = 0;
                    String percentText = this.host.getText(89) + " " + percent + "%";
                    setTextAt(this.getCurrentPage(), this.getCurrentPage().selected, percentText);
                    return;
                // Code 92 opens state 21, which scrolls footerLabel on page 20.
                case 92:
                    this.stateMachine.setState(21);
                    this.enterState(20);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Saves the current state before switching to state 20. The page is not changed, so the
     * sequence runs on the list page that was showing.
     */
    private void rememberState() {
        this.returnState = this.stateMachine.state;
        this.stateMachine.setState(20);
    }

    /**
     * The middle index matches the centre row of layoutScrollRows, where the selected item sits.
     * Five visible rows give 2, four give 1, three give 1, and two or one give 0. The method
     * unselects the arrow button and then selects the centre background row and the selected item.
     */
    private void scrollToCenter() {
        this.getCurrentPage().items[this.getCurrentPage().arrowIndex].setSelected(false);
        int visibleCount = 5 < this.getItemCount() ? 5 : this.getItemCount();

        this.middleIndex = visibleCount / 2;
        if (visibleCount > 1 && visibleCount % 2 == 0) {
            --this.middleIndex;
        }

        this.getCurrentPage().items[this.getCurrentPage().topRowIds[this.middleIndex]].select();
        this.getCurrentPage().items[this.getCurrentPage().itemIds[this.getCurrentPage().selected]]
                .select();
    }

    /**
     * Runs on each -1 tick in state 20. Once the sequence has started and the last background row
     * is no longer checked, it looks at every background row and item. If none is checked it
     * dispatches event 1, which case 20 maps to refreshSelection. The first tick on which the
     * middle row is not locked gives background rows and visible items alternating kinds 2 and 3,
     * starting with 2. activate() runs on every tick that does not end the sequence.
     */
    private void updateSelection() {
        if (this.itemsSelected) {
            if (!this.getCurrentPage().items[this.getCurrentPage().topRowIds[this
                    .getCurrentPage().topRowIds.length - 1]].checked) {
                boolean allCleared = true;
                for (int i = 0; i < this.getCurrentPage().topRowIds.length; ++i) {
                    if (this.getCurrentPage().items[this.getCurrentPage().topRowIds[i]].checked) {
                        allCleared = false;
                    }
                }

                for (int i = 0; i < this.getCurrentPage().itemIds.length; ++i) {
                    if (this.getCurrentPage().items[this.getCurrentPage().itemIds[i]].checked) {
                        allCleared = false;
                    }
                }

                if (allCleared) {
                    this.stateMachine.dispatch(1, 0);
                    return;
                }
            }
        }

        if (!this.itemsSelected && !this.getCurrentPage().items[this.getCurrentPage().topRowIds[this.middleIndex]].locked) {
            for (int i = 0; i < this.getCurrentPage().topRowIds.length; ++i) {
                if (i % 2 == 0) {
                    this.getCurrentPage().items[this.getCurrentPage().topRowIds[i]].setKind(2);
                } else {
                    this.getCurrentPage().items[this.getCurrentPage().topRowIds[i]].setKind(3);
                }
            }

            for (int i = 0; i < this.getCurrentPage().visibleIds.length; ++i) {
                if (i % 2 == 0) {
                    this.getCurrentPage().items[this.getCurrentPage().itemIds[this.getCurrentPage().visibleIds[i]]]
                            .setKind(2);
                } else {
                    this.getCurrentPage().items[this.getCurrentPage().itemIds[this.getCurrentPage().visibleIds[i]]]
                            .setKind(3);
                }
            }

            this.itemsSelected = true;
        }

        this.getCurrentPage().activate();
    }

    /**
     * Acts once after refreshSelection. The flag is cleared before dispatching event 1, so a later
     * -3 does not repeat the action.
     */
    private void resumeFromPending() {
        if (this.pendingSelect) {
            this.pendingSelect = false;
            this.stateMachine.dispatch(1, 0);
        }
    }

    /**
     * Ends the sequence. It clears the background rows and visible items, selects the arrow again,
     * restores the saved state and sets pendingSelect for resumeFromPending.
     */
    private void refreshSelection() {
        for (int i = 0; i < this.getCurrentPage().topRowIds.length; ++i) {
            this.getCurrentPage().items[this.getCurrentPage().topRowIds[i]].clear();
        }

        for (int i = 0; i < this.getCurrentPage().visibleIds.length; ++i) {
            this.getCurrentPage().items[this.getCurrentPage().itemIds[this.getCurrentPage().visibleIds[i]]]
                    .clear();
        }

        this.itemsSelected = false;
        this.getCurrentPage().items[this.getCurrentPage().arrowIndex].setSelected(true);
        this.stateMachine.setState(this.returnState);
        this.pendingSelect = true;
    }

    /**
     * State 10 pairs with page 7, a single centred text block.
     */
    private void openRecords() {
        this.stateMachine.setState(10);
        this.enterState(7);
    }

    /**
     * Wraps from the last index of Data.charsPrimary back to 0; with a 10-character table, index 9
     * becomes 0. The same bound applies when the column reads Data.lettersAlt, which must
     * therefore be at least as long.
     */
    private void incrementDigit() {
        ++this.cursorDigits[this.cursorColumn];
        if (this.cursorDigits[this.cursorColumn] > Data.charsPrimary.length - 1) {
            this.cursorDigits[this.cursorColumn] = 0;
        }

    }

    /**
     * Wraps below 0 to the last index. The byte cast keeps that value only while charsPrimary has
     * at most 128 entries.
     */
    private void decrementDigit() {
        --this.cursorDigits[this.cursorColumn];
        if (this.cursorDigits[this.cursorColumn] < 0) {
            this.cursorDigits[this.cursorColumn] = (byte) (Data.charsPrimary.length - 1);
        }

    }

    /**
     * Wraps over the five columns: moving left from 0 gives 4.
     */
    private void moveCursorLeft() {
        --this.cursorColumn;
        if (this.cursorColumn < 0) {
            this.cursorColumn = (byte) (this.cursorDigits.length - 1);
        }

    }

    /**
     * Wraps over the five columns: moving right from 4 gives 0.
     */
    private void moveCursorRight() {
        ++this.cursorColumn;
        if (this.cursorColumn > this.cursorDigits.length - 1) {
            this.cursorColumn = 0;
        }

    }

    /**
     * Builds the name with one character per column, from the table that the column's letterCase
     * selects, and turns '_' into a space. Columns showing A, _, B, _, _ therefore give "A B  ",
     * and the trailing spaces are kept. The name is stored under the current counter and then
     * applied.
     */
    private void submitText() {
        String letter = "";

        for (byte i = 0; i < this.cursorDigits.length; ++i) {
            if (this.letterCase[i] == 1) {
                if (Data.charsPrimary[this.cursorDigits[i]] == '_') {
                    letter = letter + " ";
                } else {
                    letter = letter + Data.charsPrimary[this.cursorDigits[i]];
                }
            } else if (Data.lettersAlt[this.cursorDigits[i]] == '_') {
                letter = letter + " ";
            } else {
                letter = letter + Data.lettersAlt[this.cursorDigits[i]];
            }
        }

        this.host.setName(this.host.gameState.getCounter(), letter);
        this.host.applyName();
    }

    /**
     * Sets the scroll limits for one text block and resets the offset to 0. With getUnit(3) at 10
     * and a view height of 100, the offset may go down to 30 - 100 = -70. A view height of 20
     * gives +10, which is clamped to 0, so nothing scrolls. Each step is the block's
     * getContentHeight.
     */
    private void computeScrollRange(int textId) {
        int rows = this.host.getUnit(3) * 3;
        int row = this.host.getContentHeight(textId);
        this.scrollOffset = 0;
        this.scrollMin = rows - this.host.getViewHeight(textId);
        if (this.scrollMin > 0) {
            this.scrollMin = 0;
        }

        this.scrollStep = row;
    }

    /**
     * Moves the list block and both value blocks back to offset 0. enterState calls this, so every
     * page opens with offset 0.
     */
    private void resetScroll() {
        this.scrollOffset = 0;
        this.scrollAll(this.scrollOffset);
        this.scrollTo(this.scrollOffset);
        this.scrollDirection = -1;
    }

    /**
     * Moves the offset one step toward 0, applies it to the list block and refreshes the arrows.
     */
    private void scrollDown() {
        this.stepLeft();
        this.scrollTo(this.scrollOffset);
        this.updateArrows();
    }

    /**
     * Moves the offset one step toward scrollMin, applies it to the list block and refreshes the
     * arrows.
     */
    private void scrollUp() {
        this.stepRight();
        this.scrollTo(this.scrollOffset);
        this.updateArrows();
    }

    /**
     * Adds one step but never goes above 0: an offset of -10 with a step of 12 becomes 0, not 2.
     */
    private void stepLeft() {
        this.scrollOffset += this.scrollStep;
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }

    }

    /**
     * Subtracts one step but never goes below scrollMin. With scrollMin -70, an offset of -60 and
     * a step of 12 gives -70.
     */
    private void stepRight() {
        this.scrollOffset -= this.scrollStep;
        if (this.scrollOffset < this.scrollMin) {
            this.scrollOffset = this.scrollMin;
        }

    }

    /**
     * Wraps after the last slot. It then points page 10's list slot at the new slot's text,
     * measures that text, moves the wheel highlight and resets the offset. computeScrollRange must
     * run after the swap and before updateArrows, or the arrows would use the old block's limits.
     */
    private void nextSlot() {
        ++slotIndex;
        if (slotIndex == slotCount) {
            slotIndex = 0;
        }

        this.setDisplayPosition(this.slotLabels[slotIndex]);
        this.computeScrollRange(this.slotLabels[slotIndex]);
        this.highlightWheel();
        this.resetScroll();
        this.scrollTo(this.scrollOffset);
        this.updateArrows();
    }

    /**
     * Wraps below 0 to the last slot, then updates the page in the same order as nextSlot.
     */
    private void previousSlot() {
        --slotIndex;
        if (slotIndex < 0) {
            slotIndex = slotCount - 1;
        }

        this.setDisplayPosition(this.slotLabels[slotIndex]);
        this.computeScrollRange(this.slotLabels[slotIndex]);
        this.highlightWheel();
        this.resetScroll();
        this.updateArrows();
    }

    private void tickScroll(int elapsed) {
        if (this.pendingTicks > 0) {
            this.pendingTicks -= elapsed;
            switch (this.scrollDirection) {
                case 0:
                    if (this.scrollOffset >= this.scrollMin) {
                        this.scrollOffset = this.scrollOffset;
                        if (this.scrollOffset < this.scrollMin) {
                            this.scrollOffset = this.scrollMin;
                        }

                        this.scrollTo(this.scrollOffset);
                        this.updateArrows();
                        return;
                    }
                    break;
                case 1:
                    if (this.scrollOffset <= 0) {
                        this.scrollOffset = this.scrollOffset;
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }

                        this.scrollTo(this.scrollOffset);
                        this.updateArrows();
                    }
                    break;
                default:
                    return;
            }
        }

    }

    /**
     * Flips the muted flag and rewrites the row text to text 38 when muted or text 39 otherwise.
     * During a confirmation the current page is page 12, so the saved page and row are used
     * instead.
     */
    private void toggleFlagA() {
        int pageIndex = this.currentPage;
        int itemIndex = this.getCurrentPage().selected;
        if (this.confirmingChange) {
            pageIndex = this.savedSlot;
            itemIndex = this.savedEntry;
        }

        this.host.gameState.setMuted(!this.host.gameState.isMuted());
        if (this.host.gameState.isMuted()) {
            setTextAt(this.pages[pageIndex], itemIndex, this.host.getText(38));
        } else {
            setTextAt(this.pages[pageIndex], itemIndex, this.host.getText(39));
        }

    }

    /**
     * Advances the mode by one and wraps from the last index of Data.modeValues to 0; with three
     * values the sequence is 0, 1, 2, 0. The row then reads text 48 followed by the mode's label
     * from modeLabelIds. The page and row follow the same confirmation rule as toggleFlagA.
     */
    private void cycleMode() {
        int pageIndex = this.currentPage;
        int itemIndex = this.getCurrentPage().selected;
        if (this.confirmingChange) {
            pageIndex = this.savedSlot;
            itemIndex = this.savedEntry;
        }

        if (this.host.gameState.getMode() == Data.modeValues.length - 1) {
            this.host.setMode(0);
        } else {
            this.host.setMode(this.host.gameState.getMode() + 1);
        }

        String modeText = this.host.getText(48);
        setTextAt(this.pages[pageIndex], itemIndex,
                modeText + " " + this.host.getText(this.modeLabelIds[this.host.gameState.getMode()]));
    }

    /**
     * Finds the rows for codes 25 and 48 by scanning page 6's codes, but writes into the current
     * page, which is page 6 in state 2. Both codes must be present, because a row of -1 would
     * index itemIds at -1. optionsRow contains both.
     */
    private void refreshModeLabels() {
        this.refreshTitleLabels();
        int flagRow = -1;
        int modeRow = -1;

        for (int i = 0; i < this.pages[6].labelCodes.length; ++i) {
            if (this.pages[6].labelCodes[i] == 25) {
                flagRow = i;
            }

            if (this.pages[6].labelCodes[i] == 48) {
                modeRow = i;
            }
        }

        int pageIndex = this.currentPage;
        if (this.host.gameState.isMuted()) {
            setTextAt(this.pages[pageIndex], flagRow, this.host.getText(38));
        } else {
            setTextAt(this.pages[pageIndex], flagRow, this.host.getText(39));
        }

        String modeText = this.host.getText(48);
        setTextAt(this.pages[pageIndex], modeRow,
                modeText + " " + this.host.getText(this.modeLabelIds[this.host.gameState.getMode()]));
    }

    /**
     * Applies the change that beginEdit saved. It clears canEdit and sets edited, so later
     * selections of these rows skip confirmation. Any other code only clears confirmingChange.
     */
    private void commitEdit() {
        switch (this.pendingCode) {
            case 25:
                this.toggleFlagA();
                this.host.canEdit = false;
                this.host.edited = true;
                break;
            case 48:
                this.cycleMode();
                this.host.canEdit = false;
                this.host.edited = true;
                break;
            default:
                break;
        }

        this.confirmingChange = false;
    }

    /**
     * Remembers the code and the row that opened the confirmation. This must run before enterState
     * moves currentPage to page 12.
     */
    private void beginEdit(int menuCode) {
        this.confirmingChange = true;
        this.pendingCode = menuCode;
        this.savedSlot = this.currentPage;
        this.savedEntry = this.getCurrentPage().selected;
    }

    /**
     * A true value means at least one row is still unanswered.
     */
    private void endEdit(boolean value) {
        if (!value) {
            this.host.gameState.answers = this.answerTable;
            this.returnToPrevious();
        } else {
            this.stateMachine.setState(18);
            this.enterState(18);
        }
    }

    /**
     * Returns true if any row's value is 0. An empty table gives false.
     */
    private boolean hasPendingAnswer() {
        boolean found = false;

        for (int i = 0; i < this.answerTable.length; ++i) {
            if (this.answerTable[i][1] == 0) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Translates the raw key through Data.answerMap, whose rows are [key, code]; the last match
     * wins and no match keeps the key. If the result is one of Data.answerCodes, it is stored for
     * the selected row's code and the rows are rewritten. Keys -1 and -6 skip the lookup and are
     * sent back as navigation events for case 17.
     */
    private void applyAnswer(int answer) {
        if (answer != -1 && answer != -6) {
            int code = 0;

            for (int i = 0; i < Data.answerMap.length; ++i) {
                if (Data.answerMap[i][0] == answer) {
                    code = Data.answerMap[i][1];
                }
            }

            answer = code == 0 ? answer : code;

            for (int i = 0; i < Data.answerCodes.length; ++i) {
                if (Data.answerCodes[i] == answer) {
                    GameHost.setAnswer(this.answerTable, Data.answerCodes[this.getCurrentPage().selected], answer);
                    this.refreshAnswers();
                }
            }
        }

        if (answer == -1) {
            this.stateMachine.dispatch(-6, answer);
        }

        if (answer == -6) {
            this.stateMachine.dispatch(-7, answer);
        }

    }

    /**
     * Selects the last row whose record value equals the host's value. With no match the selection
     * stays where it was. refreshPage then rebuilds the window.
     */
    private void syncSelectionFromData() {
        int value = this.host.getRecordValue();

        for (int i = 0; i < Data.recordValues.length; ++i) {
            if (Data.recordValues[i] == value) {
                this.getCurrentPage().selected = i;
            }
        }

        this.refreshPage();
    }

    /**
     * Opens page stateIndex and records where to return: the page that was current and the
     * machine's state as read now. Every caller in this class calls setState first, so resumeState
     * holds the value that state has after that call. The offset is then reset and the list window
     * rebuilt.
     */
    private void enterState(int stateIndex) {
        this.pages[stateIndex].previousPage = this.currentPage;
        this.currentPage = stateIndex;
        this.pages[stateIndex].resumeState = this.stateMachine.state;
        this.resetScroll();
        this.layoutItems();
    }

    /**
     * Restores the state and page recorded when the current page was opened. Both are read from
     * the current page before currentPage changes. The list window is not rebuilt.
     */
    private void returnToPrevious() {
        this.stateMachine.setState(this.getCurrentPage().resumeState);
        this.currentPage = this.getCurrentPage().previousPage;
    }

    private int getPendingState() {
        return this.getCurrentPage().resumeState;
    }

    /**
     * Returns 0 for pages without list items, so layoutItems and refreshAnswers skip them.
     */
    private int getItemCount() {
        return this.getCurrentPage().itemIds != null ? this.getCurrentPage().itemIds.length
                : 0;
    }

    private Page getCurrentPage() {
        return this.pages[this.currentPage];
    }

    /**
     * Wraps from the first row to the last before the window is redrawn.
     */
    private void selectPrevItem() {
        this.getCurrentPage().selected--;
        if (this.getCurrentPage().selected < 0) {
            this.getCurrentPage().selected = this.getItemCount() - 1;
        }

        this.refreshPage();
    }

    /**
     * Wraps from the last row to the first before the window is redrawn.
     */
    private void selectNextItem() {
        this.getCurrentPage().selected++;
        if (this.getCurrentPage().selected > this.getItemCount() - 1) {
            this.getCurrentPage().selected = 0;
        }

        this.refreshPage();
    }

    /**
     * Builds page 10: a row of wheel buttons at the top, all placed at one point with only the
     * current slot selected, the slot's text block below them and side arrows for changing slot.
     * With getUnit(3) at 10, pad is 20 and middleHeight is 70 - 20 = 50, so the text starts at y
     * 150 and is 50 tall.
     */
    private void layoutWheelPage() {
        int spacing = this.host.getUnit(3);
        int pad = spacing << 1;
        int pageTop = spacing * 7;
        int middleHeight = pageTop - pad;
        int titleTextId = this.slotLabels[slotIndex];
        int wheelLabelWidth = this.textMetricsA.getBounds(0)[2];
        int arrowWidth = this.textMetricsB.getBounds(0)[2];
        int arrowHeight = this.textMetricsB.getBounds(0)[3];
        this.computeScrollRange(this.slotLabels[slotIndex]);
        this.pages[10] = new Page();
        this.host.addPage(this.pages[10]);
        this.host.attachPage(this.pages[10]);
        this.pages[10].firstText = this.host.addLabel(this.pages[10], this.host.getText(21));
        this.host.placeItem(this.pages[10], pageTop, 130);
        this.pages[10].wheelIds = new int[wheelCodes.length];

        // One button per wheel code, all unselected at first. highlightWheel later repeats the
        // same unselect-then-select pattern.
        for (int i = 0; i < wheelCodes.length; ++i) {
            this.pages[10].wheelIds[i] = this.host.attachPageButton(this.pages[10], wheelCodes[i], 9,
                    this.screenWidth / 2, 130 + spacing / 2, 100);
            this.pages[10].items[this.pages[10].wheelIds[i]].setSelected(false);
        }

        this.pages[10].items[this.pages[10].wheelIds[slotIndex]].setSelected(true);
        this.pages[10].listIndex = this.host.addListText(this.pages[10], titleTextId, 25, pad + 130,
                this.scrollOffset, middleHeight);
        this.pages[10].leftArrow = this.host.attachPageButton(this.pages[10], 65, 0, 25, 130, 400);
        this.pages[10].rightArrow = this.host.attachPageButton(this.pages[10], 65, 1,
                this.screenWidth - 25 - wheelLabelWidth, 130, 400);
        this.pages[10].prevArrow = this.host.attachPageButton(this.pages[10], 64, 0,
                this.screenWidth - 25 - arrowWidth, pad + 130, 400);
        this.pages[10].nextArrow = this.host.attachPageButton(this.pages[10], 64, 1,
                this.screenWidth - 25 - arrowWidth, middleHeight + 130 - arrowHeight + pad, 400);
    }

    /**
     * Builds page 3, one scrolling block for versionLabel, laid out like pages 8 and 9.
     */
    private void layoutTitlePage() {
        int pageHeight = this.host.getUnit(3) * 7;
        int arrowWidth = this.textMetricsB.getBounds(0)[2];
        int arrowHeight = this.textMetricsB.getBounds(0)[3];
        this.computeScrollRange(this.versionLabel);
        this.pages[3] = new Page();
        this.host.addPage(this.pages[3]);
        this.host.attachPage(this.pages[3]);
        this.pages[3].firstText = this.host.addLabel(this.pages[3], this.host.getText(21));
        this.host.placeItem(this.pages[3], pageHeight, 130);
        this.pages[3].listIndex = this.host.addListText(this.pages[3], this.versionLabel, 25, 130,
                this.scrollOffset, pageHeight);
        this.pages[3].prevArrow = this.host.attachPageButton(this.pages[3], 64, 0,
                this.screenWidth - 25 - arrowWidth, 130, 400);
        this.pages[3].nextArrow = this.host.attachPageButton(this.pages[3], 64, 1,
                this.screenWidth - 25 - arrowWidth, pageHeight + 130 - arrowHeight, 400);
    }

    /**
     * Builds page 5: a centred title row, then two value blocks side by side, each five units
     * tall, with up and down arrows on the right. With lineHeight 16 and getUnit(3) at 10, the
     * blocks start at y 146 and the lower arrow ends at y 196.
     */
    private void layoutMenuPage() {
        int spacing = this.host.getUnit(3);
        int listHeight = spacing * 5;
        int rowTotal = this.lineHeight();
        int arrowWidth = this.textMetricsB.getBounds(0)[2];
        int arrowHeight = this.textMetricsB.getBounds(0)[3];
        this.pages[5] = new Page();
        this.host.addPage(this.pages[5]);
        this.host.attachPage(this.pages[5]);
        this.pages[5].firstText = this.host.addLabel(this.pages[5], this.host.getText(21));
        this.host.placeItem(this.pages[5], spacing * 7, 130);
        String title = this.host.getText(2);
        this.pages[5].messageIndex = this.pages[5].addText(this.host, title, 3, this.screenWidth / 2, 130,
                this.screenWidth, rowTotal, 17, 110);
        this.pages[5].valueIndexA = this.host.addListText(this.pages[5], this.valueLabelA, 25, rowTotal + 130,
                this.scrollOffset, listHeight);
        this.pages[5].valueIndexB = this.host.addListText(this.pages[5], this.valueLabelB, 25 + this.screenWidth / 2,
                rowTotal + 130, this.scrollOffset, listHeight);
        this.pages[5].prevArrow = this.host.attachPageButton(this.pages[5], 64, 0,
                this.screenWidth - 25 - arrowWidth, rowTotal + 130, 400);
        this.pages[5].nextArrow = this.host.attachPageButton(this.pages[5], 64, 1,
                this.screenWidth - 25 - arrowWidth, rowTotal + 130 + listHeight - arrowHeight, 400);
    }

    /**
     * Builds page 6 from optionsRow without the 89 row. Rows whose text depends on host or game state
     * get composite texts, the same ones activateItem and refreshModeLabels write later.
     */
    private void layoutOptionsPage() {
        int rowHeight = this.lineHeight();
        int rowSpacing = this.screenWidth;
        int cursorY = 0;
        int glyphWidth = this.host.getImageWidth(22);
        this.pages[6] = new Page();
        this.host.addPage(this.pages[6]);
        this.host.attachPage(this.pages[6]);
        this.pages[6].firstText = this.host.addLabel(this.pages[6], this.host.getText(12));
        this.pages[6].secondText = this.host.attachPageText(this.pages[6], this.host.getText(11));
        this.pages[6].labelCodes = optionsRow;
        int removeIndex = -1;

        // Finds the 89 entry. optionsRow holds it exactly once, so removeIndex is a valid position.
        for (int i = 0; i < this.pages[6].labelCodes.length; ++i) {
            if (this.pages[6].labelCodes[i] == 89) {
                removeIndex = i;
            }
        }

        this.pages[6].labelCodes = removeAt(this.pages[6].labelCodes, removeIndex);
        // The window shows at most five rows, so visibleIds is sized from the eight remaining
        // codes capped at five.
        int visibleCount = this.pages[6].labelCodes.length;
        if (visibleCount > 5) {
            visibleCount = 5;
        }

        this.pages[6].visibleIds = new int[visibleCount];
        this.pages[6].itemIds = new int[this.pages[6].labelCodes.length];
        this.layoutScrollRows(6);

        for (int i = 0; i < this.pages[6].labelCodes.length; ++i) {
            String text = this.host.getText(this.pages[6].labelCodes[i]);
            // Code 7 shows text 56 with text 10 when the host's isOn returns true, and text 57
            // alone otherwise. refreshTitleLabels writes the same texts.
            if (this.pages[6].labelCodes[i] == 7) {
                if (this.host.isOn()) {
                    text = this.host.getText(56) + " " + this.host.getText(10);
                } else {
                    text = this.host.getText(57);
                }
            }

            if (this.pages[6].labelCodes[i] == 25) {
                if (this.host.gameState.isMuted()) {
                    text = this.host.getText(38);
                } else {
                    text = this.host.getText(39);
                }
            }

            if (this.pages[6].labelCodes[i] == 48) {
                text = this.host.getText(this.pages[6].labelCodes[i]) + " "
                        + this.host.getText(this.modeLabelIds[this.host.gameState.getMode()]);
            }

            if (this.pages[6].labelCodes[i] == 59) {
                if (this.host.gameState.isEnabled()) {
                    text = this.host.getText(59) + " " + this.host.getText(9);
                } else {
                    text = this.host.getText(59) + " " + this.host.getText(10);
                }
            }

            if (this.pages[6].labelCodes[i] == 79) {
                if (this.host.isSoundOn()) {
                    text = this.host.getText(79) + " " + this.host.getText(9);
                } else {
                    text = this.host.getText(79) + " " + this.host.getText(10);
                }
            }
            if (this.pages[6].labelCodes[i] == 89) {
                text = this.host.getText(89) + " " + 0 + "%";
            }
            // Rows start at y 130 and stack by lineHeight. layoutItems later moves the visible
            // ones under the window.
            this.pages[6].itemIds[i] = this.pages[6].addText(this.host, text, 3, this.screenWidth / 2,
                    cursorY + 130, rowSpacing, rowHeight, 17, 100);
            this.pages[6].setItemWidth(this.pages[6].itemIds[i], glyphWidth);
            this.pages[6].showItem(this.pages[6].itemIds[i]);
            cursorY += rowHeight;
        }

    }

    /**
     * Pages 7, 12, 15, 18 and 19 each hold one text block, as tall as its getViewHeight, placed at
     * half the canvas height and without scroll arrows.
     */
    private void layoutSelectPage() {
        int textHeight = this.host.getViewHeight(this.selectLabel);
        this.pages[7] = new Page();
        this.host.addPage(this.pages[7]);
        this.host.attachPage(this.pages[7]);
        this.pages[7].firstText = this.host.addLabel(this.pages[7], this.host.getText(19));
        this.pages[7].secondText = this.host.attachPageText(this.pages[7], this.host.getText(20));
        this.host.placeItem(this.pages[7], textHeight, GameHost.canvasHeight / 2);
        this.host.addListText(this.pages[7], this.selectLabel, 25, GameHost.canvasHeight / 2, this.scrollOffset,
                textHeight);
    }

    /**
     * Builds page 11: a caption and the counter on one line, five character cells centred on
     * screen, up and down arrows that updateCursorArrows later moves over the cursor column, and
     * side arrows outside the cells. Because * binds before >>, cursorX is half the screen width
     * minus half of five cell widths: a width of 240 with 10-pixel cells gives 120 - 25 = 95.
     */
    private void layoutKeyboardPage() {
        int lineHeight = this.lineHeight();
        int charWidth = this.host.measureWidth("W", 3);
        int miniFontHeight = this.host.getUnit(3);
        int digitY = 130 + (miniFontHeight << 2);
        int cursorX = (this.screenWidth >> 1) - (this.cursorDigits.length * charWidth >> 1);
        int arrowHeight = this.textMetricsB.getBounds(0)[3];
        int sideArrowWidth = this.textMetricsA.getBounds(0)[2];
        this.pages[11] = new Page();
        this.host.addPage(this.pages[11]);
        this.host.attachPage(this.pages[11]);
        this.pages[11].firstText = this.host.addLabel(this.pages[11], this.host.getText(21));
        // The soft label starts as A>a. toggleCase switches it with the case flag.
        this.pages[11].secondText = this.host.attachPageText(this.pages[11], "A>a");
        this.host.placeItem(this.pages[11], lineHeight * 5, 130);
        this.pages[11].addText(this.host, this.host.getText(15), 3, charWidth * 3,
                130 - (lineHeight >> 1) + 3 + lineHeight, this.screenWidth, this.screenHeight, 20, 100);
        this.pages[11].counterIndex = this.pages[11].addText(this.host,
                String.valueOf(this.host.gameState.getCounter()), 3, (this.screenWidth >> 1) + 24,
                130 - (lineHeight >> 1) + 3 + lineHeight, this.screenWidth, this.screenHeight, 20, 100);
        this.pages[11].prevArrow = this.host.attachPageButton(this.pages[11], 64, 0, cursorX - 1,
                digitY - miniFontHeight - arrowHeight, 400);
        this.pages[11].nextArrow = this.host.attachPageButton(this.pages[11], 64, 1, cursorX - 1,
                digitY + (miniFontHeight << 1) + 3, 400);
        this.pages[11].leftArrow = this.host.attachPageButton(this.pages[11], 65, 0,
                cursorX - sideArrowWidth - charWidth, digitY, 400);
        this.pages[11].rightArrow = this.host.attachPageButton(this.pages[11], 65, 1,
                cursorX + (this.cursorDigits.length + 1) * charWidth, digitY, 400);
        // The cells start empty, and drawCursorDigits fills them.
        this.pages[11].digitIds = new int[this.cursorDigits.length];

        for (int i = 0; i < this.cursorDigits.length; ++i) {
            this.pages[11].digitIds[i] = this.pages[11].addText(this.host, "", 3, cursorX + i * charWidth, digitY,
                    charWidth, miniFontHeight, 20, 100);
        }

    }

    private void layoutBackPage() {
        int textHeight = this.host.getViewHeight(this.backLabel);
        this.pages[12] = new Page();
        this.host.addPage(this.pages[12]);
        this.host.attachPage(this.pages[12]);
        this.pages[12].firstText = this.host.addLabel(this.pages[12], this.host.getText(19));
        this.pages[12].secondText = this.host.attachPageText(this.pages[12], this.host.getText(20));
        this.host.placeItem(this.pages[12], textHeight, GameHost.canvasHeight / 2);
        this.host.addListText(this.pages[12], this.backLabel, 25, GameHost.canvasHeight / 2, this.scrollOffset,
                textHeight);
    }

    /**
     * Builds page 13: a list of miscRow rows plus one centred image per gridCodes entry at y 10.
     * refreshPage shows only the image at page 13's selected index, so gridCodes needs an entry
     * for every row.
     */
    private void layoutChoicesPage() {
        this.pages[13] = new Page();
        this.host.addPage(this.pages[13]);
        this.pages[13].firstText = this.host.addLabel(this.pages[13], this.host.getText(21));
        this.pages[13].secondText = this.host.attachPageText(this.pages[13], this.host.getText(11));
        this.pages[13].labelCodes = miscRow;
        this.pages[13].itemIds = new int[miscRow.length];
        this.pages[13].choiceIds = new int[gridCodes.length];
        this.layoutScrollRows(13);
        this.layoutRows(13);

        for (int i = 0; i < gridCodes.length; ++i) {
            int choice = gridCodes[i];
            int width = this.host.getImageWidth(choice);
            int height = this.host.getImageHeight(choice);
            int x = (this.screenWidth - width) / 2;
            this.pages[13].choiceIds[i] = this.pages[13].addImage(this.host, choice, x, 10, width, height, 20, 100);
        }

    }

    private void layoutOkPage() {
        int textHeight = this.host.getViewHeight(this.okLabel);
        this.pages[15] = new Page();
        this.host.addPage(this.pages[15]);
        this.host.attachPage(this.pages[15]);
        this.pages[15].firstText = this.host.addLabel(this.pages[15], this.host.getText(19));
        this.pages[15].secondText = this.host.attachPageText(this.pages[15], this.host.getText(20));
        this.host.placeItem(this.pages[15], textHeight, GameHost.canvasHeight / 2);
        this.host.addListText(this.pages[15], this.okLabel, 25, GameHost.canvasHeight / 2, this.scrollOffset,
                textHeight);
    }

    /**
     * Builds page 16 from toggleRow. The code 63 row shows text 66 or text 65 depending on
     * gameState.flagged.
     */
    private void layoutModePage() {
        int rowHeight = this.lineHeight();
        int rowSpacing = this.screenWidth;
        int cursorY = 0;
        int glyphWidth = this.host.getImageWidth(22);
        this.pages[16] = new Page();
        this.host.addPage(this.pages[16]);
        this.host.attachPage(this.pages[16]);
        this.pages[16].firstText = this.host.addLabel(this.pages[16], this.host.getText(12));
        this.pages[16].secondText = this.host.attachPageText(this.pages[16], this.host.getText(11));
        this.pages[16].labelCodes = toggleRow;
        this.pages[16].itemIds = new int[toggleRow.length];
        this.pages[16].visibleIds = (this.pages[16].labelCodes.length < 5)
                ? new int[this.pages[16].labelCodes.length]
                : new int[5];
        this.layoutScrollRows(16);

        for (int i = 0; i < this.pages[16].labelCodes.length; ++i) {
            String text = this.host.getText(this.pages[16].labelCodes[i]);
            if (toggleRow[i] == 63) {
                if (this.host.gameState.flagged) {
                    text = this.host.getText(66);
                } else {
                    text = this.host.getText(65);
                }
            }

            this.pages[16].itemIds[i] = this.pages[16].addText(this.host, text, 3, this.screenWidth / 2,
                    cursorY + 130, rowSpacing, rowHeight, 17, 100);
            this.pages[16].setItemWidth(this.pages[16].itemIds[i], glyphWidth);
            this.pages[16].showItem(this.pages[16].itemIds[i]);
            cursorY += rowHeight;
        }

    }

    /**
     * Page 17 starts each row as its label followed by the answer text at the same index.
     * refreshAnswers replaces these texts with the stored answers once state 17 loads the table.
     */
    private void layoutRecordPage() {
        int rowHeight = this.lineHeight();
        int rowSpacing = this.screenWidth;
        int cursorY = 0;
        int glyphWidth = this.host.getImageWidth(22);
        this.pages[17] = new Page();
        this.host.addPage(this.pages[17]);
        this.host.attachPage(this.pages[17]);
        this.pages[17].secondText = this.host.attachPageText(this.pages[17], this.host.getText(11));
        this.pages[17].labelCodes = rowCodes;
        this.pages[17].itemIds = new int[rowCodes.length];
        this.pages[17].visibleIds = (this.pages[17].labelCodes.length < 5)
                ? new int[this.pages[17].labelCodes.length]
                : new int[5];
        this.layoutScrollRows(17);

        for (int i = 0; i < this.pages[17].labelCodes.length; ++i) {
            String text = this.host.getText(this.pages[17].labelCodes[i]) + " " + Data.answerTexts[i];
            this.pages[17].itemIds[i] = this.pages[17].addText(this.host, text, 3, this.screenWidth / 2,
                    cursorY + 130, rowSpacing, rowHeight, 17, 100);
            this.pages[17].setItemWidth(this.pages[17].itemIds[i], glyphWidth);
            this.pages[17].showItem(this.pages[17].itemIds[i]);
            cursorY += rowHeight;
        }

    }

    /**
     * Builds page 18, the answer confirmation: a single centred block for statusLabel with its own
     * title texts.
     */
    private void layoutStatusPage() {
        int textHeight = this.host.getViewHeight(this.statusLabel);
        this.pages[18] = new Page();
        this.host.addPage(this.pages[18]);
        this.host.attachPage(this.pages[18]);
        this.pages[18].firstText = this.host.addLabel(this.pages[18], this.host.getText(80));
        this.pages[18].secondText = this.host.attachPageText(this.pages[18], this.host.getText(11));
        this.host.placeItem(this.pages[18], textHeight, GameHost.canvasHeight / 2);
        this.host.addListText(this.pages[18], this.statusLabel, 25, GameHost.canvasHeight / 2, this.scrollOffset,
                textHeight);
    }

    /**
     * Builds page 19, the confirmation shown before level selection: a single centred block for
     * creditLabel.
     */
    private void layoutNamePage() {
        int textHeight = this.host.getViewHeight(this.creditLabel);
        this.pages[19] = new Page();
        this.host.addPage(this.pages[19]);
        this.host.attachPage(this.pages[19]);
        this.pages[19].firstText = this.host.addLabel(this.pages[19], this.host.getText(19));
        this.pages[19].secondText = this.host.attachPageText(this.pages[19], this.host.getText(20));
        this.host.placeItem(this.pages[19], textHeight, GameHost.canvasHeight / 2);
        this.host.addListText(this.pages[19], this.creditLabel, 25, GameHost.canvasHeight / 2, this.scrollOffset,
                textHeight);
    }

    /**
     * Builds page 20, one scrolling block for footerLabel, laid out like page 3.
     */
    private void layoutCreditPage() {
        int pageHeight = this.host.getUnit(3) * 7;
        int arrowWidth = this.textMetricsB.getBounds(0)[2];
        int arrowHeight = this.textMetricsB.getBounds(0)[3];
        this.computeScrollRange(this.footerLabel);
        this.pages[20] = new Page();
        this.host.addPage(this.pages[20]);
        this.host.attachPage(this.pages[20]);
        this.pages[20].firstText = this.host.addLabel(this.pages[20], this.host.getText(21));
        this.host.placeItem(this.pages[20], pageHeight, 130);
        this.pages[20].listIndex = this.host.addListText(this.pages[20], this.footerLabel, 25, 130,
                this.scrollOffset, pageHeight);
        this.pages[20].prevArrow = this.host.attachPageButton(this.pages[20], 64, 0,
                this.screenWidth - 25 - arrowWidth, 130, 400);
        this.pages[20].nextArrow = this.host.attachPageButton(this.pages[20], 64, 1,
                this.screenWidth - 25 - arrowWidth, pageHeight + 130 - arrowHeight, 400);
    }

    /**
     * Returns 1.6 times getUnit(3) using integer division: 10 gives 16, and 11 gives 11 + 6 = 17.
     */
    private int lineHeight() {
        int spacing = this.host.getUnit(3);
        return spacing + spacing * 60 / 100;
    }

    /**
     * Adds one text row per label code, the first 2 pixels below y 130 and the rest one lineHeight
     * apart, each sized to image 22. visibleIds gets room for at most five entries, to match the
     * window in layoutItems. labelCodes must be set before this runs.
     */
    private void layoutRows(int pageIndex) {
        int lineHeight = this.lineHeight();
        int rowSpacing = this.screenWidth;
        int rowHeight = 2;
        int glyphWidth = this.host.getImageWidth(22);
        int fontHeight = this.host.getImageHeight(22);
        this.pages[pageIndex].itemIds = new int[this.pages[pageIndex].labelCodes.length];

        for (int i = 0; i < this.pages[pageIndex].labelCodes.length; ++i) {
            String rowText = this.host.getText(this.pages[pageIndex].labelCodes[i]);
            this.pages[pageIndex].itemIds[i] = this.pages[pageIndex].addTextRow(this.host, rowText, 3,
                    this.screenWidth / 2, rowHeight + 130, rowSpacing, lineHeight, 17);
            this.pages[pageIndex].setItemWidth(this.pages[pageIndex].itemIds[i], glyphWidth);
            this.pages[pageIndex].setItemHeight(this.pages[pageIndex].itemIds[i], fontHeight);
            this.pages[pageIndex].showItem(this.pages[pageIndex].itemIds[i]);
            rowHeight += lineHeight;
        }

        this.pages[pageIndex].visibleIds = (this.pages[pageIndex].labelCodes.length < 5)
                ? new int[this.pages[pageIndex].labelCodes.length]
                : new int[5];
    }

    /**
     * Adds up to five background rows starting at y 128, which is 4 pixels above the text rows:
     * image 23 on the centre row and image 22 elsewhere, plus the arrow button on the centre row.
     * centerRow uses the same rule as rowsBefore in layoutItems, so the selected item always lands
     * on it: five rows give 2 and four give 1.
     */
    private void layoutScrollRows(int pageIndex) {
        int rowHeight = -2;
        int lineHeight = this.lineHeight();
        int glyphWidth = this.host.getImageWidth(22);
        int fontHeight = this.host.getImageHeight(22);
        int codeCount = this.pages[pageIndex].labelCodes.length;
        int rowCount = codeCount;
        if (codeCount > 5) {
            rowCount = 5;
        }

        this.pages[pageIndex].topRowIds = new int[rowCount];
        int middleRow = 5 < codeCount ? 5 : codeCount;
        int centerRow = middleRow / 2;
        if (middleRow > 1 && middleRow % 2 == 0) {
            --centerRow;
        }

        for (int i = 0; i < rowCount; ++i) {
            int rowImage;
            if (i == centerRow) {
                rowImage = 23;
            } else {
                rowImage = 22;
            }

            this.pages[pageIndex].topRowIds[i] = this.pages[pageIndex].addImage(this.host, rowImage,
                    this.screenWidth / 2, rowHeight + 130, this.host.getImageWidth(rowImage),
                    this.host.getImageHeight(rowImage), 17, 100);
            if (i == centerRow) {
                this.pages[pageIndex].arrowIndex = this.host.attachPageButton(this.pages[pageIndex], 77, 0,
                        this.screenWidth / 2 + 1, rowHeight + 130 + fontHeight / 2, 100);
            }

            this.pages[pageIndex].setItemWidth(this.pages[pageIndex].topRowIds[i], glyphWidth);
            this.pages[pageIndex].setItemHeight(this.pages[pageIndex].topRowIds[i], fontHeight);
            this.pages[pageIndex].showItem(this.pages[pageIndex].topRowIds[i]);
            rowHeight += lineHeight;
        }

    }

    /**
     * For each list row i, finds the table row whose code equals Data.answerCodes[i]. Its value is
     * turned into that value's position in Data.answerCodes, and the same position indexes
     * Data.answerTexts; a value of 0 shows "_". For example, a table row [answerCodes[0],
     * answerCodes[3]] makes list row 0 show answerTexts[3].
     */
    private void refreshAnswers() {
        int selectedIndex = -1;

        for (int i = 0; i < this.getItemCount(); ++i) {
            for (int i1 = 0; i1 < this.answerTable.length; ++i1) {
                if (this.answerTable[i1][0] == Data.answerCodes[i]) {
                    for (int i2 = 0; i2 < Data.answerCodes.length; ++i2) {
                        if (Data.answerCodes[i2] == this.answerTable[i1][1]) {
                            selectedIndex = i2;
                        }
                    }

                    if (this.answerTable[i1][1] == 0) {
                        selectedIndex = -1;
                    }
                }
            }

            if (selectedIndex == -1) {
                setTextAt(this.getCurrentPage(), i,
                        (this.host.getText(Data.itemLabels[i]) + " " + "_"));
            } else {
                setTextAt(this.getCurrentPage(), i, (this.host.getText(Data.itemLabels[i]) + " "
                        + Data.answerTexts[selectedIndex]));
            }
        }

    }

    /**
     * data needs at least one entry.
     */
    private static int[] withoutLast(int[] data) {
        return removeAt(data, data.length - 1);
    }

    /**
     * Copies every element except the one at index into an array one shorter. index must lie
     * inside the array: with an index outside it, nothing is skipped and the copy runs past the
     * end of the shorter array.
     */
    private static int[] removeAt(int[] data, int index) {
        int[] out = new int[data.length - 1];
        int o = 0;

        for (int i = 0; i < data.length; ++i) {
            if (i != index) {
                out[o++] = data[i];
            }
        }

        return out;
    }

    /**
     * Writes the page's two title texts and turns null into an empty string.
     */
    private static void setTexts(Page page, String one, String two) {
        if (one == null) {
            one = "";
        }

        if (two == null) {
            two = "";
        }

        page.setText(page.firstText, one);
        page.setText(page.secondText, two);
    }

    private static void setText(Page page, int index, String value) {
        page.setText(index, value);
    }

    /**
     * slot is a row position, mapped through itemIds to the Page's item id. setText, by contrast,
     * takes the item id directly.
     */
    private static void setTextAt(Page page, int slot, String value) {
        page.setText(page.itemIds[slot], value);
    }

    /**
     * Redraws after a selection change. It rebuilds the window, then shows only page 13's image
     * for that page's selected row, which happens whichever page is current. It then calls hide()
     * on every item and show() on the arrow button. Pages without itemIds are left unchanged.
     */
    private void refreshPage() {
        if (this.getCurrentPage().itemIds != null) {
            this.layoutItems();
            if (this.pages[13].choiceIds != null) {
                for (int i = 0; i < this.pages[13].choiceIds.length; ++i) {
                    this.setChoiceFocus(i, false);
                }

                this.setChoiceFocus(this.pages[13].selected, true);
            }

            Page page = this.getCurrentPage();
            for (int i = 0; i < page.itemIds.length; ++i) {
                page.items[page.itemIds[i]].hide();
            }

            this.getCurrentPage().items[this.getCurrentPage().arrowIndex].show();
        }
    }

    private void setItemFocus(int index, boolean flag) {
        this.getCurrentPage().setVisible(this.getCurrentPage().itemIds[index], flag);
    }

    private void setChoiceFocus(int choiceIndex, boolean flag) {
        this.pages[13].setVisible(this.pages[13].choiceIds[choiceIndex], flag);
    }

    /**
     * Shows a window of at most five items around the selection and hides all others. For five
     * items, rowsBefore and halfRows are both 2. For an even count, one fewer row sits above the
     * selection: four items give one row above and two below.
     */
    private void layoutItems() {
        if (this.getItemCount() > 0) {
            for (int i = 0; i < this.getItemCount(); ++i) {
                this.setItemFocus(i, false);
            }

            int visibleCount = 5 < this.getItemCount() ? 5 : this.getItemCount();
            int halfRows = visibleCount / 2;
            int visible = 0;
            int rowsBefore = halfRows;
            if (visibleCount > 1 && visibleCount % 2 == 0) {
                rowsBefore--;
            }

            // The window runs from rowsBefore rows above the selection to halfRows rows below and
            // wraps once at either end. Eight items with selection 0 give items 6, 7, 0, 1, 2. One
            // wrap is enough because the window is never larger than the item count.
            for (int row = this.getCurrentPage().selected - rowsBefore; row <= this.getCurrentPage().selected
                    + halfRows; ++row) {
                int itemIndex = row;
                if (row < 0) {
                    itemIndex = this.getItemCount() + row;
                } else if (row > this.getItemCount() - 1) {
                    itemIndex = row - this.getItemCount();
                }

                this.setItemFocus(itemIndex, true);
                if (this.getCurrentPage().visibleIds != null
                        && visible < this.getCurrentPage().visibleIds.length) {
                    this.getCurrentPage().visibleIds[visible++] = itemIndex;
                }
            }

            // The second pass stacks the shown items from y 132 in window order, one lineHeight
            // apart, so wrapped items appear above the selection.
            int textHeight = this.lineHeight();
            int rowSpacing = 2;
            int first = this.getCurrentPage().selected - rowsBefore;
            int last = this.getCurrentPage().selected + halfRows;

            for (int row = first; row <= last; ++row) {
                int itemIndex = row;
                if (row < 0) {
                    itemIndex = this.getItemCount() + row;
                } else if (row > this.getItemCount() - 1) {
                    itemIndex = row - this.getItemCount();
                }

                if (this.getCurrentPage().items[this.getCurrentPage().itemIds[itemIndex]].isVisible()) {
                    this.getCurrentPage().setPosition(this.getCurrentPage().itemIds[itemIndex],
                            rowSpacing + 130);
                    rowSpacing += textHeight;
                }
            }

        }
    }

    /**
     * Moves the page's list block to the given offset.
     */
    private void scrollTo(int value) {
        this.getCurrentPage().moveItem(this.getCurrentPage().listIndex, value);
    }

    private void scrollAll(int value) {
        this.getCurrentPage().moveItem(this.getCurrentPage().valueIndexA, value);
        this.getCurrentPage().moveItem(this.getCurrentPage().valueIndexB, value);
    }

    /**
     * Points the page's list slot at another text block, as nextSlot and previousSlot need.
     */
    private void setDisplayPosition(int value) {
        this.getCurrentPage().setTextId(this.getCurrentPage().listIndex, value);
    }

    private void setSlotValue(int slot, int value) {
        this.getCurrentPage().setTextId(slot, value);
    }

    /**
     * The previous arrow shows only when a full step toward 0 fits, and the next arrow only when a
     * full step toward scrollMin fits. With a step of 12, an offset of -24 shows the previous
     * arrow and an offset of -6 hides it, even though stepLeft could still move to 0.
     */
    private void updateArrows() {
        boolean state = this.scrollOffset + this.scrollStep <= 0;
        if (state) {
            this.getCurrentPage().setVisible(this.getCurrentPage().prevArrow, true);
        } else {
            this.getCurrentPage().setVisible(this.getCurrentPage().prevArrow, false);
        }

        state = this.scrollOffset - this.scrollStep >= this.scrollMin;
        if (state) {
            this.getCurrentPage().setVisible(this.getCurrentPage().nextArrow, true);
        } else {
            this.getCurrentPage().setVisible(this.getCurrentPage().nextArrow, false);
        }

    }

    /**
     * Shows the previous arrow while the level is below 9 and the next arrow while it is above 1,
     * so at level 9 only the next arrow remains.
     */
    private void updateScrollArrows() {
        if (this.host.gameState.getLevel() < 9) {
            this.getCurrentPage().setVisible(this.getCurrentPage().prevArrow, true);
        } else {
            this.getCurrentPage().setVisible(this.getCurrentPage().prevArrow, false);
        }

        if (this.host.gameState.getLevel() > 1) {
            this.getCurrentPage().setVisible(this.getCurrentPage().nextArrow, true);
        } else {
            this.getCurrentPage().setVisible(this.getCurrentPage().nextArrow, false);
        }

    }

    /**
     * Unselects every wheel button and then selects the one for slotIndex, so exactly one button
     * stays selected.
     */
    private void highlightWheel() {
        for (int i = 0; i < this.pages[10].wheelIds.length; ++i) {
            this.pages[10].items[this.pages[10].wheelIds[i]].setSelected(false);
        }

        this.pages[10].items[this.pages[10].wheelIds[slotIndex]].setSelected(true);
    }

    /**
     * Rewrites the code 7 row from the host's on/off state. It finds the row in page 6's codes but
     * writes into the current page, so it expects page 6 to be current.
     */
    private void refreshTitleLabels() {

        for (int i = 0; i < this.pages[6].labelCodes.length; ++i) {
            if (this.pages[6].labelCodes[i] == 7) {
                String textTitle;
                if (this.host.isOn()) {
                    textTitle = this.host.getText(56) + " " + this.host.getText(10);
                } else {
                    textTitle = this.host.getText(57);
                }

                setTextAt(this.getCurrentPage(), i, textTitle);
            }
        }

    }

    /**
     * Creates fresh value text blocks from the host's current texts and points page 5's two slots
     * at them. computeScrollRange must run afterwards, as the state 9 handler for -3 does.
     */
    private void reloadLabels() {
        int labelWidth = this.screenWidth - 50;
        this.valueLabelA = this.host.addText(this.host.getItemCountText(), labelWidth, "\n");
        this.valueLabelB = this.host.addText(this.host.getTitleId(), labelWidth, "\n");
        this.setSlotValue(this.getCurrentPage().valueIndexA, this.valueLabelA);
        this.setSlotValue(this.getCurrentPage().valueIndexB, this.valueLabelB);
    }

    /**
     * Writes the counter and then one character per column, from the table that the column's
     * letterCase selects. Drawing the cursor column also advances the blink counter.
     */
    private void drawCursorDigits() {
        this.pages[11].setText(this.pages[11].counterIndex,
                String.valueOf(this.host.gameState.getCounter()));

        for (int i = 0; i < this.cursorDigits.length; ++i) {
            String text;
            if (i == this.cursorColumn && this.cursorBlink) {
                if (this.letterCase[i] == 1) {
                    text = Data.charsPrimary[this.cursorDigits[i]] + "";
                    this.pages[11].setText(this.pages[11].digitIds[i], text);
                } else {
                    text = Data.lettersAlt[this.cursorDigits[i]] + "";
                    this.pages[11].setText(this.pages[11].digitIds[i], text);
                }

                if (this.blinkCounter > this.blinkLimit) {
                    this.cursorBlink = !this.cursorBlink;
                    this.blinkCounter = -1;
                }

                ++this.blinkCounter;
            } else if (i == this.cursorColumn && !this.cursorBlink) {
                if (this.letterCase[i] == 1) {
                    text = Data.charsPrimary[this.cursorDigits[i]] + "";
                    this.pages[11].setText(this.pages[11].digitIds[i], text);
                } else {
                    text = Data.lettersAlt[this.cursorDigits[i]] + "";
                    this.pages[11].setText(this.pages[11].digitIds[i], text);
                }

                if (this.blinkCounter > this.blinkLimit) {
                    this.cursorBlink = !this.cursorBlink;
                    this.blinkCounter = -1;
                }

                ++this.blinkCounter;
            } else if (i != this.cursorColumn) {
                if (this.letterCase[i] == 1) {
                    text = Data.charsPrimary[this.cursorDigits[i]] + "";
                    this.pages[11].setText(this.pages[11].digitIds[i], text);
                } else {
                    text = Data.lettersAlt[this.cursorDigits[i]] + "";
                    this.pages[11].setText(this.pages[11].digitIds[i], text);
                }
            }
        }

    }

    /**
     * Flips caseToggled and writes it into the cursor column only. A 0 selects Data.lettersAlt and
     * the soft label reads a>A; a 1 selects Data.charsPrimary and the label reads A>a. The new
     * character appears at the next drawCursorDigits.
     */
    private void toggleCase() {
        this.caseToggled = !this.caseToggled;
        if (this.caseToggled) {
            this.letterCase[this.cursorColumn] = 0;
            setTexts(this.pages[11], this.host.getText(21), "a>A");
        } else {
            this.letterCase[this.cursorColumn] = 1;
            setTexts(this.pages[11], this.host.getText(21), "A>a");
        }

    }

    /**
     * Moves the up and down arrows over the cursor cell. With a width of 240 and 10-pixel cells,
     * column 2 sits at 95 + 20 = 115. The side arrows are hidden on the first and last column,
     * even though moving the cursor wraps.
     */
    private void updateCursorArrows() {
        int charWidth = this.host.measureWidth("W", 3);
        int digitsLeft = (this.screenWidth >> 1)
                - (this.cursorDigits.length * charWidth >> 1);
        this.pages[11].setX(this.pages[11].prevArrow, digitsLeft + this.cursorColumn * charWidth);
        this.pages[11].setX(this.pages[11].nextArrow, digitsLeft + this.cursorColumn * charWidth);
        if (this.cursorColumn == 0) {
            this.pages[11].setVisible(this.pages[11].leftArrow, false);
        } else {
            this.pages[11].setVisible(this.pages[11].leftArrow, true);
        }

        if (this.cursorColumn == this.cursorDigits.length - 1) {
            this.pages[11].setVisible(this.pages[11].rightArrow, false);
        } else {
            this.pages[11].setVisible(this.pages[11].rightArrow, true);
        }

    }
}
