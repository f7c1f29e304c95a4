/*
 * Drives a paged menu system: initialize builds twenty-one Panel pages through GameCore, and a
 * MenuController created last turns key presses into numbered commands that come back through
 * handleCommand. handleKeyPress maps keys to command codes, and handleCommand switches on the
 * controller state and the command, each state working on the page held in currentPage. pushPage
 * and popPage link pages into a return chain by storing the previous page and controller state on
 * the panel being entered. Scrolling, list-window, name-entry and choice-table state lives in
 * shared fields, so a page's -3 handler resets the parts it uses. List pages play an animation
 * through state 20 before the chosen item runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu implements InputListener
{
    /**
     * Item codes for page 0. Each code is both the string id passed to game.getString for the row
     * label and the value activateItem switches on. On a non-compact layout dropLast removes the
     * final code 52, whose action is game.togglePause.
     */
    private static final int[] mainMenuIds = { 0, 51, 2, 6, 37, 52 };

    /**
     * Page 1's codes: the main list with code 1 in front and without 37. Code 1 calls
     * game.quitGame when controller flag 1 is set.
     */
    private static final int[] pageOneIds = { 1, 0, 51, 2, 6, 52 };

    /**
     * Codes for page 14; activateItem sends 4 to page 4 and 3 to page 3.
     */
    private static final int[] shortMenuIds = { 4, 3 };

    /**
     * Codes for the options page 6, which shows five of the nine at a time. refreshOptionLabels
     * and refreshNewGameLabel find codes 25, 48 and 7 in this list by position.
     */
    private static final int[] optionsMenuIds = { 25, 7, 89, 40, 48, 59, 60, 79, 62 };

    /**
     * Codes for page 13 that only label rows. activateItem has no case for them; state 13 instead
     * maps the selected position into Constants.selectionIds on the -4 command.
     */
    private static final int[] listMenuIds = { 41, 42, 44, 43, 45, 46 };

    /**
     * Codes for page 16: 63 flips game.state.toggleC and 64 opens page 17.
     */
    private static final int[] toggleMenuIds = { 63, 64 };

    /**
     * Codes for page 4: 26, 23, 24 and 92 open pages 10, 8, 9 and 20.
     */
    private static final int[] tabMenuIds = { 26, 23, 24, 92 };

    /**
     * Its one entry, string id 8, prefixes the value shown on the dialog page 2.
     */
    private static final int[] singleMenuIds = { 8 };

    private static final int[] labelIds = Constants.labelIds;

    private static final int[] itemIds = Constants.itemIds;

    /**
     * Flat table read in pairs. Only the second entry of each pair, at index 2i+1, is turned into
     * text for pairRows.
     */
    private static int[] pairTable;

    private static final int pairCount;

    static 
    {
        // Example: a table of 8 ints gives pairCount 4; an odd trailing entry is dropped by the
        // integer division.
        pairCount = (pairTable = Constants.pairTable).length / 2;
    }

    /**
     * Index of the pair shown on page 10. It is static, so it is shared by every GameMenu
     * instance. It also picks the selected swatch, so spriteIds must be at least pairCount long.
     */
    private static int selectedIndex;

    /**
     * Sprite ids for the swatch buttons built on page 10, one button per entry.
     */
    private static final int[] spriteIds;

    static 
    {
        selectedIndex = 0;
        spriteIds = Constants.spriteIds;
    }

    private GameCore game;

    private MenuController controller;

    private int screenWidth;

    private int screenHeight;

    /**
     * This field and the ones down to statusY hold text-block ids returned by game.addText in
     * initialize, not screen positions. Pages show them through addText or setTextBlock, and
     * setScrollRange measures them by id.
     */
    private int indicatorY;

    private int secondRowY;

    private int thirdRowY;

    private int versionY;

    private int hintY;

    private int titleY;

    private int clockY;

    private int dateY;

    private int footerY;

    private int bottomY;

    private int statusY;

    /**
     * Current vertical offset of the scrolling text, kept between scrollMin and 0. One set of
     * scroll fields serves whichever page is current, so each scrolling page recomputes them in
     * its -3 handler.
     */
    private int scrollOffset;

    /**
     * Lowest allowed offset, set by setScrollRange; it is 0 when the text fits.
     */
    private int scrollMin;

    /**
     * Distance moved per scroll press: the line height of the measured text.
     */
    private int scrollStep;

    /**
     * Selects the autoRepeat branch. 0 and 1 act, while the -1 set by resetScroll leaves it idle.
     */
    private int scrollDirection;

    /**
     * autoRepeat acts only while this is positive, and it lowers it by each tick's delta.
     */
    private int repeatTimer;

    /**
     * Text-block ids built from pairTable, indexed like selectedIndex.
     */
    private int[] pairRows;

    /**
     * Working copy of the rows read from game.getChoiceTable on page 17's -3 command. Edits go
     * here and reach game.state.choiceTable only when applyChoices finds no row whose value column
     * is 0.
     */
    private int[][] choiceTable;

    /**
     * Set by beginPendingAction while a confirmation page is open. While it is set, toggleOptionA
     * and cycleModeOption write their label into pendingPage and pendingItem instead of the
     * current page. commitPendingAction clears it.
     */
    private boolean actionPending;

    private int pendingActionId;

    private int pendingPage;

    private int pendingItem;

    private boolean exitRequested;

    /**
     * Position being edited on page 11, from 0 to charIndices.length - 1; moveNextChar and
     * movePrevChar wrap it.
     */
    private int cursorIndex;

    /**
     * Per-position index into Constants.upperChars or lowerChars for the five entry characters.
     * The first starts at 1, the rest at 0.
     */
    private int[] charIndices = { 1, 0, 0, 0, 0 };

    /**
     * Per-position case: 1 reads upperChars, any other value reads lowerChars.
     */
    private int[] upperFlags = { 1, 0, 0, 0, 0 };

    /**
     * One flag for the whole entry, not per position. toggleCase flips it and writes the matching
     * case into the position under the cursor.
     */
    private boolean caseToggled = false;

    private boolean blinkOn = true;

    /**
     * redrawCharacters flips blinkOn once blinkCounter passes this limit, then restarts the count.
     */
    private int blinkLimit = 10;

    private int blinkCounter;

    /**
     * String ids for mode names, indexed by game.state.getModeIndex().
     */
    private int[] modeLabelIds = Constants.modeLabelIds;

    /**
     * Pages indexed 0 to 20. A page index differs from the controller state that shows it: for
     * example, state 9 shows page 5 and state 3 shows page 2.
     */
    private Panel[] panels = new Panel[21];

    /**
     * Index into panels of the page that paint, getCurrentPanel and every list or scroll helper
     * act on.
     */
    private int currentPage = 0;

    /**
     * False while state 20 waits for the highlight to finish, and true once rows and items have
     * been sent sliding out; endTransition clears it.
     */
    private boolean selectionMode;

    /**
     * Row slot in the visible window that startTransition highlights. It is computed with the same
     * centre rule as layoutRows.
     */
    private int centerIndex;

    /**
     * Set by endTransition so that the next -3 in the restored state runs activateItem once
     * through resumeAfterTransition.
     */
    private boolean pendingReturn;

    /**
     * Controller state saved by beginTransition and restored by endTransition.
     */
    private int returnState;

    /**
     * Bounds of sprite 65, the left and right arrow buttons; entry 2 of getBounds(0) is used as a
     * width when placing buttons. footerMetrics does the same for sprite 64, the scroll arrows,
     * and also uses entry 3 as a height.
     */
    private LayoutMetrics headerMetrics;

    private LayoutMetrics footerMetrics;

    /**
     * Copies the canvas size once. All layout in initialize uses these copies, so a later change
     * to GameCanvas's size is not picked up.
     */
    public GameMenu(GameCore game)
    {
        this.game = game;
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
    }

    /**
     * Must run before any input reaches this menu. It creates the text blocks, builds every page
     * and creates the controller last, so dispatchKey or handleKeyPress called earlier throws on
     * the null controller.
     */
    public final void initialize()
    {
        headerMetrics = new LayoutMetrics(game, game.getSprite(65), 0, 0);
        footerMetrics = new LayoutMetrics(game, game.getSprite(64), 0, 0);
        // Text blocks are wrapped to the screen width minus 26 pixels on each side, the x margin
        // the pages use; valueWidth also leaves room for one arrow button. Example: width 240
        // gives labelWidth 188.
        int labelWidth = this.screenWidth - 52;
        int valueWidth = screenWidth - 52 - headerMetrics.getBounds(0)[2];
        titleY = game.addText(29, valueWidth, "\\n");
        hintY = game.addText(27, valueWidth, "\\n");
        versionY = game.addText(new StringBuffer().append(game.getString(16)).append(" ").append("1.8.32").toString(), valueWidth, "\\n");
        statusY = game.addText(game.getString(93), valueWidth, "\\n");
        // One text block per pair. Example: i = 2 reads pairTable[5].
        pairRows = new int[pairCount];
        for(int i = 0; i < pairCount; i++)
            pairRows[i] = game.addText(pairTable[(i << 1) + 1], valueWidth, "\n");

        indicatorY = game.addText(18, labelWidth, "\n");
        secondRowY = game.addText(47, labelWidth, "\n");
        thirdRowY = game.addText(61, labelWidth, "\n");
        clockY = game.addText(game.getClockId(), labelWidth, "\n");
        dateY = game.addText(game.getDateId(), labelWidth, "\n");
        footerY = game.addText(81, labelWidth, "\n");
        bottomY = game.addText(91, labelWidth, "\n");
        panels[0] = new Panel();
        game.addPanel(panels[0]);
        game.initPanel(panels[0]);
        panels[0].headerId = game.addLabel(panels[0], game.getString(12));
        panels[0].footerId = game.addSubLabel(panels[0], game.getString(5));
        // Compact layouts keep all six codes; otherwise the trailing one is dropped. itemCodes
        // must be final before layoutRows and initRows read its length.
        if(game.isCompactLayout())
            panels[0].itemCodes = mainMenuIds;
        else
            panels[0].itemCodes = dropLast(mainMenuIds);
        // layoutRows sizes rowIds and places the centre marker from the item count, then initRows
        // adds the text rows and visibleIndices. Later list pages follow the same order.
        layoutRows(0);
        initRows(0);
        // Page 2 is a value dialog: a message line with up and down arrows from sprite 64 above
        // and below it, spaced by rowHeight from y 138.
        int rowHeight = computeRowHeight();
        int menuWidth = footerMetrics.getBounds(0)[2];
        int menuHeight = footerMetrics.getBounds(0)[3];
        panels[2] = new Panel();
        game.addPanel(panels[2]);
        game.initPanel(panels[2]);
        panels[2].headerId = game.addLabel(panels[2], game.getString(21));
        panels[2].footerId = game.addSubLabel(panels[2], game.getString(22));
        // The up arrow is lifted by its own height above row 1, the message sits on row 2, and the
        // down arrow is pushed the same amount below row 3. Example: rowHeight 19, arrow height 8
        // gives up at 149, message at 176 and down at 203.
        panels[2].scrollUpId = game.addButton(panels[2], 64, 0, screenWidth / 2 - menuWidth / 2, (rowHeight + 138) - menuHeight, 400);
        String text = new StringBuffer().append(game.getString(singleMenuIds[0])).append(" ").append(game.state.getValue()).toString();
        panels[2].messageId = panels[2].addLine(game, text, 4, screenWidth / 2, 138 + (rowHeight << 1), screenWidth, rowHeight, 17);
        panels[2].scrollDownId = game.addButton(panels[2], 64, 1, screenWidth / 2 - menuWidth / 2, 138 + rowHeight * 3 + menuHeight, 400);
        panels[1] = new Panel();
        game.addPanel(panels[1]);
        game.initPanel(panels[1]);
        panels[1].headerId = game.addLabel(panels[1], game.getString(12));
        panels[1].footerId = game.addSubLabel(panels[1], game.getString(5));
        if(game.isCompactLayout())
            panels[1].itemCodes = pageOneIds;
        else
            panels[1].itemCodes = dropLast(pageOneIds);
        layoutRows(1);
        initRows(1);
        panels[14] = new Panel();
        game.addPanel(panels[14]);
        game.initPanel(panels[14]);
        panels[14].headerId = game.addLabel(panels[14], game.getString(12));
        panels[14].footerId = game.addSubLabel(panels[14], game.getString(11));
        panels[14].itemCodes = shortMenuIds;
        layoutRows(14);
        initRows(14);
        panels[4] = new Panel();
        game.addPanel(panels[4]);
        game.initPanel(panels[4]);
        panels[4].headerId = game.addLabel(panels[4], game.getString(12));
        panels[4].footerId = game.addSubLabel(panels[4], game.getString(11));
        panels[4].itemCodes = tabMenuIds;
        layoutRows(4);
        initRows(4);
        // Pages 8 and 9 follow the buildPanelThree pattern: a window seven font rows tall at y
        // 138, with scroll arrows at its right edge.
        int spacing8 = game.getFontSpacing(3) * 7;
        int headerWidth8 = footerMetrics.getBounds(0)[2];
        // Resets scrollOffset to 0, so the text block is created unscrolled.
        setScrollRange(hintY);
        panels[8] = new Panel();
        game.addPanel(panels[8]);
        game.initPanel(panels[8]);
        panels[8].headerId = game.addLabel(panels[8], game.getString(21));
        game.placePanel(panels[8], spacing8, 138);
        panels[8].contentId = game.addText(panels[8], hintY, 26, 138, scrollOffset, spacing8);
        panels[8].scrollUpId = game.addButton(panels[8], 64, 0, (screenWidth - 26) - headerWidth8, 138, 400);
        panels[8].scrollDownId = game.addButton(panels[8], 64, 1, (screenWidth - 26) - headerWidth8, (spacing8 + 138) - game.getImageHeight(50) / 2, 400);
        int spacing9 = game.getFontSpacing(3) * 7;
        int headerWidth9 = footerMetrics.getBounds(0)[2];
        int headerHeight9 = footerMetrics.getBounds(0)[3];
        setScrollRange(titleY);
        panels[9] = new Panel();
        game.addPanel(panels[9]);
        game.initPanel(panels[9]);
        panels[9].headerId = game.addLabel(panels[9], game.getString(21));
        game.placePanel(panels[9], spacing9, 138);
        panels[9].contentId = game.addText(panels[9], titleY, 26, 138, scrollOffset, spacing9);
        panels[9].scrollUpId = game.addButton(panels[9], 64, 0, (screenWidth - 26) - headerWidth9, 138, 400);
        panels[9].scrollDownId = game.addButton(panels[9], 64, 1, (screenWidth - 26) - headerWidth9, (spacing9 + 138) - headerHeight9, 400);
        // The remaining pages read pairRows, the text ids and the metrics set above, so they must
        // be built after them.
        buildPanelTen();
        buildPanelThree();
        buildPanelFive();
        buildPanelSix();
        buildPanelSeven();
        buildPanelFive();
        buildPanelEleven();
        buildPanelTwelve();
        buildPanelThirteen();
        buildPanelFifteen();
        buildPanelSixteen();
        buildPanelSeventeen();
        buildPanelEighteen();
        buildPanelNineteen();
        buildPanelTwenty();
        // Positions the visible window of page 0, which is the current page at this point.
        layoutVisible();
        // The controller receives this menu and calls back into handleCommand.
        controller = new MenuController(this);
    }

    /**
     * Sends the value as the argument of command -1, which most states treat as a per-tick update.
     * States 5 to 9 and 21 pass it to autoRepeat as a delta, list states re-activate the current
     * panel, and state 20 advances the transition.
     */
    public final void dispatchKey(int key)
    {
        controller.dispatch(-1, key);
    }

    /**
     * Starts name entry at the first character. charIndices and upperFlags keep whatever the
     * previous entry left in them.
     */
    public final void enterEditMode()
    {
        cursorIndex = 0;
        controller.transition(11);
        pushPage(11);
    }

    /**
     * Each show or open method sets the controller state and then pushes the page that state
     * drives, so the pushed page records the page it was reached from.
     */
    public final void showMainMenu()
    {
        controller.transition(0);
        pushPage(0);
    }

    /**
     * State 9 pairs with page 5, the clock and date page.
     */
    public final void showSubMenu()
    {
        controller.transition(9);
        pushPage(5);
    }

    /**
     * State 3 pairs with page 2, the value dialog.
     */
    private void openDialog()
    {
        controller.transition(3);
        pushPage(2);
    }

    public final void showSecondaryMenu()
    {
        controller.transition(1);
        pushPage(1);
    }

    /**
     * Draws nothing while panels[currentPage] is null, as it is before initialize.
     */
    public final void paint(Graphics graphics) {
        if(getCurrentPanel() != null)
            getCurrentPanel().renderOverlay(graphics);
    }

    /**
     * When controller flag 17 is set, the raw key first goes out as command 0 and is then also
     * mapped below. State 17's arg checks keep the second dispatch from moving the selection
     * twice.
     */
    public final void handleKeyPress(int key)
    {
        if(controller.hasFlag(17))
            controller.dispatch(0, key);
        // Maps key codes to commands. -6, -5 and 53 give -4; -7 gives -5; -1 and 50 give -6; -2
        // and 56 give -7; -3 and 52 give -8; -4 and 54 give -9. 50, 52, 53, 54 and 56 are the MIDP
        // Canvas codes of keys 2, 4, 5, 6 and 8; other keys dispatch nothing here.
        switch(key)
        {
        case -7: 
            controller.dispatch(-5, 0);
            return;

        case -6: 
        case -5: 
        case 53: 
            controller.dispatch(-4, 0);
            return;

        case -4: 
        case 54: 
            controller.dispatch(-9, 0);
            return;

        case -3: 
        case 52: 
            controller.dispatch(-8, 0);
            return;

        case -2: 
        case 56: 
            controller.dispatch(-7, 0);
            return;

        case -1: 
        case 50: 
            controller.dispatch(-6, 0);
            return;

        default:
            break;
        }
    }

    /**
     * Receives controller callbacks: id is the controller state and command is a code from
     * handleKeyPress or one of these: -3, which each state uses to refresh its page; -1, the
     * per-tick update carrying arg; 0 for raw choice input; 1 for a finished transition. A state
     * ignores any command it does not list.
     */
    public final void handleCommand(int id, int command, int arg)
    {
        switch(id)
        {
        // States 0, 1, 4 and 14 are animated list menus. -4 does not activate the item at once but
        // starts state 20; the 1 dispatched through resumeAfterTransition after the animation runs
        // activateItem.
        case 0: 
            switch(command)
            {
            case -7: 
                selectNextItem();
                break;

            case -6: 
                selectPrevItem();
                return;

            case -5: 
                showExitConfirm();
                return;

            case -4: 
                beginTransition();
                return;

            case -3: 
                resumeAfterTransition();
                return;

            case -1: 
                getCurrentPanel().activate();
                return;

            case 1: 
                activateItem();
                return;

            default:
                break;
            }
            return;

        case 1: 
            switch(command)
            {
            case -7: 
                selectNextItem();
                break;

            case -6: 
                selectPrevItem();
                return;

            case -5: 
                showExitConfirm();
                return;

            case -4: 
                beginTransition();
                return;

            case -3: 
                resumeAfterTransition();
                return;

            case -1: 
                getCurrentPanel().activate();
                return;

            case 1: 
                activateItem();
                return;

            default:
                break;
            }
            return;

        // State 2, the options page, activates on -4 without the animation. Its -3 rewrites the
        // labels for codes 25, 48 and 7 from the current game state.
        case 2: 
            switch(command)
            {
            case -7: 
                selectNextItem();
                break;

            case -6: 
                selectPrevItem();
                return;

            case -5: 
                popPage();
                return;

            case -4: 
                activateItem();
                return;

            case -3: 
                refreshOptionLabels();
                return;

            case -1: 
                getCurrentPanel().activate();
                return;

            default:
                break;
            }
            return;

        // State 3 steps the value with nextSlot or prevSlot. The arrows are recomputed from
        // game.state.getValue() against the range 1 to 9 before the message is rewritten.
        case 3: 
            switch(command)
            {
            case -7: 
                game.nextSlot();
                updateCountArrows();
                setTextAt(getCurrentPanel(), getCurrentPanel().messageId, new StringBuffer().append(game.getString(8)).append(" ").append(game.getSlotLabel()).toString());
                break;

            case -6: 
                game.prevSlot();
                updateCountArrows();
                setTextAt(getCurrentPanel(), getCurrentPanel().messageId, new StringBuffer().append(game.getString(8)).append(" ").append(game.getSlotLabel()).toString());
                return;

            case -5: 
                popPage();
                return;

            // Confirms: unpauses, moves to state 1 and page 1, then resumes the timer.
            case -4: 
            {
                game.setPaused(false);
                controller.transition(1);
                pushPage(1);
                game.resumeTimer();
                return;
            }

            // Rewrites page 2's message directly through panels[2], from string 8 and the current
            // value.
            case -3: 
            {
                updateCountArrows();
                String text = new StringBuffer().append(game.getString(singleMenuIds[0])).append(" ").append(game.state.getValue()).toString();
                panels[2].setText(panels[2].messageId, text);
                return;
            }

            default:
                break;
            }
            return;

        case 4: 
            switch(command)
            {
            case -7: 
                selectNextItem();
                break;

            case -6: 
                selectPrevItem();
                return;

            case -5: 
                popPage();
                return;

            case -4: 
                beginTransition();
                return;

            case -3: 
                resumeAfterTransition();
                return;

            case -1: 
                getCurrentPanel().activate();
                return;

            case 1: 
                activateItem();
                return;

            default:
                break;
            }
            return;

        // States 5, 6, 8 and 21 are plain scrolling text pages. Their -3 resets the range for
        // their own block: hintY, titleY, versionY and statusY.
        case 5: 
            switch(command)
            {
            case -7: 
                scrollDown();
                return;

            case -6: 
                scrollUp();
                return;

            case -4: 
                popPage();
                return;

            case -3: 
                setScrollRange(hintY);
                updateScrollArrows();
                return;

            case -1: 
                autoRepeat(arg);
                break;

            default:
                break;
            }
            return;

        case 6: 
            switch(command)
            {
            case -7: 
                scrollDown();
                return;

            case -6: 
                scrollUp();
                return;

            case -4: 
                popPage();
                return;

            case -3: 
                setScrollRange(titleY);
                updateScrollArrows();
                return;

            case -1: 
                autoRepeat(arg);
                break;

            default:
                break;
            }
            return;

        // State 7 is the pair viewer. -9 and -8 step through the pairs with wraparound, and -3
        // remeasures the pair chosen by the static selectedIndex.
        case 7: 
            switch(command)
            {
            case -9: 
                selectPrevItemPair();
                break;

            case -8: 
                selectNextItemPair();
                return;

            case -7: 
                scrollDown();
                return;

            case -6: 
                scrollUp();
                return;

            case -4: 
                popPage();
                return;

            case -3: 
                setScrollRange(pairRows[selectedIndex]);
                updateScrollArrows();
                return;

            case -1: 
                autoRepeat(arg);
                return;

            default:
                break;
            }
            return;

        case 8: 
            switch(command)
            {
            case -7: 
                scrollDown();
                return;

            case -6: 
                scrollUp();
                return;

            case -4: 
                popPage();
                return;

            case -3: 
                setScrollRange(versionY);
                updateScrollArrows();
                return;

            case -1: 
                autoRepeat(arg);
                break;

            default:
                break;
            }
            return;

        // State 9 scrolls the clock and date blocks together through applyScrollBoth rather than a
        // content block. Its -4 goes to the main menu instead of popping.
        case 9: 
            switch(command)
            {
            case -7: 
                stepScrollDown();
                applyScrollBoth(scrollOffset);
                updateScrollArrows();
                return;

            case -6: 
                stepScrollUp();
                applyScrollBoth(scrollOffset);
                updateScrollArrows();
                return;

            case -4: 
                showMainMenu();
                return;

            // Rebuilds both blocks first, then measures them. The second setScrollRange overwrites
            // the first, so the range comes from the date block's height.
            case -3: 
                refreshTimeLabels();
                setScrollRange(clockY);
                setScrollRange(dateY);
                updateScrollArrows();
                return;

            case -1: 
                autoRepeat(arg);
                break;

            default:
                break;
            }
            return;

        // Exit confirmation: exitRequested makes stopGame run at most once, however many times -4
        // arrives.
        case 10: 
            switch(command)
            {
            case -5: 
                popPage();
                break;

            case -4: 
                if(!exitRequested)
                {
                    exitRequested = true;
                    game.stopGame();
                    return;
                }
                break;

            default:
                break;
            }
            return;

        // Name entry: -9 and -8 move the cursor, -7 and -6 change the character, -5 switches case,
        // and -4 stores the text and opens page 5. Each edit redraws all five cells and moves the
        // arrows.
        case 11: 
            switch(command)
            {
            case -9: 
                moveNextChar();
                redrawCharacters();
                updateCursorArrows();
                return;

            case -8: 
                movePrevChar();
                redrawCharacters();
                updateCursorArrows();
                return;

            case -7: 
                cycleCharPrev();
                redrawCharacters();
                updateCursorArrows();
                return;

            case -6: 
                cycleCharNext();
                redrawCharacters();
                updateCursorArrows();
                return;

            case -5: 
                toggleCase();
                break;

            case -4: 
                commitText();
                showSubMenu();
                return;

            case -3: 
                redrawCharacters();
                updateCursorArrows();
                return;

            default:
                break;
            }
            return;

        // Confirmation for a deferred option: -4 applies it on the page recorded by
        // beginPendingAction, then shows the main menu.
        case 12: 
            switch(command)
            {
            case -5: 
                popPage();
                break;

            case -4: 
                commitPendingAction();
                showMainMenu();
                return;

            default:
                break;
            }
            return;

        // State 13 writes the chosen selection id into game before returning. Its -3 moves the
        // selection to the entry matching game.getCurrentId().
        case 13: 
            switch(command)
            {
            case -7: 
                selectNextItem();
                return;

            case -6: 
                selectPrevItem();
                return;

            case -5: 
                popPage();
                return;

            // The explicit transition and popPage both use the same saved state, since
            // getSavedState and popPage read the same panel field.
            case -4: 
                controller.transition(getSavedState());
                game.setCurrentId(Constants.selectionIds[getCurrentPanel().selectedIndex]);
                popPage();
                return;

            case -3: 
                syncSelectionFromGame();
                return;

            case -1: 
                getCurrentPanel().activate();
                break;

            default:
                break;
            }
            return;

        case 14: 
            switch(command)
            {
            case -7: 
                selectNextItem();
                break;

            case -6: 
                selectPrevItem();
                return;

            case -5: 
                popPage();
                return;

            case -4: 
                beginTransition();
                return;

            case -3: 
                resumeAfterTransition();
                return;

            case -1: 
                getCurrentPanel().activate();
                return;

            case 1: 
                activateItem();
                return;

            default:
                break;
            }
            return;

        // Save confirmation: -4 calls game.saveGame and returns to the main menu.
        case 15: 
            switch(command)
            {
            case -5: 
                popPage();
                break;

            case -4: 
                game.saveGame();
                showMainMenu();
                return;

            default:
                break;
            }
            return;

        case 16: 
            switch(command)
            {
            case -7: 
                selectNextItem();
                return;

            case -6: 
                selectPrevItem();
                return;

            case -5: 
                popPage();
                return;

            case -4: 
                activateItem();
                return;

            case -1: 
                getCurrentPanel().activate();
                break;

            default:
                break;
            }
            return;

        // Choice editor: key input arrives as command 0 through handleChoice, and -5 leaves
        // through applyChoices, which either stores the table or shows page 18.
        case 17: 
            switch(command)
            {
            // Only the -7 that handleChoice re-dispatches with arg -2 moves the selection. The -7
            // from the ordinary key mapping carries 0 and is ignored; -6 below works the same way
            // with -1.
            case -7: 
                if(arg == -2)
                {
                    selectNextItem();
                    return;
                }
                break;

            case -6: 
                if(arg == -1)
                {
                    selectPrevItem();
                    return;
                }
                break;

            case -5: 
                applyChoices(hasUnsetChoice());
                return;

            // Takes a fresh table from game whenever the page is refreshed, dropping edits that
            // were not applied.
            case -3: 
                choiceTable = game.getChoiceTable();
                refreshLabels();
                return;

            case -1: 
                getCurrentPanel().activate();
                break;

            case 0: 
                handleChoice(arg);
                return;

            default:
                break;
            }
            return;

        // Reached when some choices are unset: -5 returns to the editor, while -4 calls loadGame
        // and shows the main menu without storing the edited table.
        case 18: 
            switch(command)
            {
            case -5: 
                popPage();
                break;

            case -4: 
                game.loadGame();
                showMainMenu();
                return;

            default:
                break;
            }
            return;

        // Shown for code 0 when controller flag 1 is set; -4 goes on into the value dialog.
        case 19: 
            switch(command)
            {
            case -5: 
                popPage();
                break;

            case -4: 
                openDialog();
                return;

            default:
                break;
            }
            return;

        // Transition state: -3 starts the highlight, each -1 tick advances it, and 1 ends it and
        // restores returnState.
        case 20: 
            switch(command)
            {
            case -3: 
                startTransition();
                return;

            case -1: 
                updateTransition();
                return;

            case 1: 
                endTransition();
                break;

            default:
                break;
            }
            return;

        case 21: 
            switch(command)
            {
            case -7: 
                scrollDown();
                return;

            case -6: 
                scrollUp();
                return;

            case -4: 
                popPage();
                return;

            case -3: 
                setScrollRange(statusY);
                updateScrollArrows();
                return;

            case -1: 
                autoRepeat(arg);
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Runs the action for the selected row's code. Codes with no case, such as page 13's 41 to 46,
     * do nothing, and so does a page without itemCodes.
     */
    private void activateItem()
    {
        if(getCurrentPanel().itemCodes != null)
        {
            switch(getCurrentPanel().itemCodes[getCurrentPanel().selectedIndex])
            {
            // With controller flag 1 set, asks for confirmation on page 19 before the dialog;
            // otherwise opens the dialog directly.
            case 0: 
                if(controller.hasFlag(1))
                {
                    controller.transition(19);
                    pushPage(19);
                    return;
                }
                openDialog();
                return;

            // Quits only when flag 1 is set; without it the code does nothing.
            case 1: 
                if(controller.hasFlag(1))
                {
                    game.quitGame();
                    return;
                }
                break;

            case 2: 
                controller.transition(9);
                pushPage(5);
                return;

            case 3: 
                controller.transition(8);
                pushPage(3);
                return;

            case 4: 
                controller.transition(4);
                pushPage(4);
                return;

            case 6: 
                controller.transition(2);
                pushPage(6);
                return;

            // Starts a new game with a sound, reset, newGame and scene 28, then rewrites the
            // code-7 label, which depends on game.hasRecord().
            case 7: 
            {
                game.playSound(Constants.soundId);
                game.resetGame();
                game.newGame();
                game.changeScene(28);
                refreshNewGameLabel();
                return;
            }

            case 23: 
                controller.transition(5);
                pushPage(8);
                return;

            case 24: 
                controller.transition(6);
                pushPage(9);
                return;

            // When game.confirmed is set, the change waits behind page 12 and commitPendingAction
            // applies it; otherwise it applies at once. Code 48 below follows the same path.
            case 25: 
                if(game.confirmed)
                {
                    beginPendingAction(25);
                    controller.transition(12);
                    pushPage(12);
                    return;
                }
                toggleOptionA();
                return;

            case 26: 
                controller.transition(7);
                pushPage(10);
                return;

            // Without inputReady, pauses the game and switches to state 1 without pushing a page,
            // so currentPage stays as it was.
            case 37: 
                if(game.inputReady)
                {
                    openDialog();
                    return;
                }
                game.setPaused(true);
                controller.transition(1);
                game.resumeTimer();
                return;

            case 40: 
                controller.transition(13);
                pushPage(13);
                return;

            case 48: 
                if(game.confirmed)
                {
                    beginPendingAction(48);
                    controller.transition(12);
                    pushPage(12);
                    return;
                }
                cycleModeOption();
                return;

            case 51: 
                controller.transition(14);
                pushPage(14);
                return;

            // Toggles pause without changing the page or any label.
            case 52: 
                game.togglePause();
                return;

            case 59: 
            {
                // The label is rebuilt from the new value: string 59 followed by string 9 when set
                // and string 10 when cleared, matching buildPanelSix.
                boolean toggled = !game.state.isToggleB();
                game.state.setToggleB(toggled);
                if(game.state.isToggleB())
                {
                    setTextIndexed(getCurrentPanel(), getCurrentPanel().selectedIndex, new StringBuffer().append(game.getString(59)).append(" ").append(game.getString(9)).toString());
                    return;
                }
                setTextIndexed(getCurrentPanel(), getCurrentPanel().selectedIndex, new StringBuffer().append(game.getString(59)).append(" ").append(game.getString(10)).toString());
                return;
            }

            case 60: 
                controller.transition(15);
                pushPage(15);
                return;

            case 62: 
                controller.transition(16);
                pushPage(16);
                return;

            case 63: 
            {
                boolean toggled = !game.state.toggleC;
                game.state.toggleC = toggled;
                if(game.state.toggleC)
                {
                    setTextIndexed(getCurrentPanel(), getCurrentPanel().selectedIndex, game.getString(66));
                    return;
                }
                setTextIndexed(getCurrentPanel(), getCurrentPanel().selectedIndex, game.getString(65));
                return;
            }

            case 64: 
                controller.transition(17);
                pushPage(17);
                return;

            // Vibrates once, as feedback, only when vibration has just been turned on. It then
            // writes the on or off label the same way as code 59.
            case 79: 
            {
                game.setVibrationEnabled(!game.isVibrationEnabled());
                if(game.isVibrationEnabled())
                    game.vibrate(1000);
                if(game.isVibrationEnabled())
                {
                    setTextIndexed(getCurrentPanel(), getCurrentPanel().selectedIndex, new StringBuffer().append(game.getString(79)).append(" ").append(game.getString(9)).toString());
                    return;
                }
                setTextIndexed(getCurrentPanel(), getCurrentPanel().selectedIndex, new StringBuffer().append(game.getString(79)).append(" ").append(game.getString(10)).toString());
                return;
            }

            // raiseLevel is static on GameCore. The label shows the new level followed by a
            // percent sign, in the same form buildPanelSix first wrote.
            case 89: 
            {
                GameCore.raiseLevel();
                String text = new StringBuffer().append(game.getString(89)).append(" ").append(GameCore.getLevel()).append("%").toString();
                setTextIndexed(getCurrentPanel(), getCurrentPanel().selectedIndex, text);
                return;
            }

            case 92: 
                controller.transition(21);
                pushPage(20);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Saves the current state so endTransition can return to it, then enters state 20. The page
     * does not change, so the animation runs on the list that was showing.
     */
    private void beginTransition()
    {
        returnState = controller.stateId;
        controller.transition(20);
    }

    /**
     * Deselects the centre marker and highlights both the centre row and the selected item, which
     * layoutVisible placed on that row.
     */
    private void startTransition()
    {
        Panel panel = getCurrentPanel();
        int markerId = getCurrentPanel().marker;
        panel.items[markerId].setSelected(false);
        // Same centre rule as layoutRows: 5 visible gives slot 2, 4 gives 1, 2 gives 0 and 1 gives
        // 0.
        int visible = 5 < selectableCount() ? 5 : selectableCount();
        centerIndex = visible / 2;
        if(visible > 1 && visible % 2 == 0)
            centerIndex--;
        Panel panel1 = getCurrentPanel();
        int rowId = getCurrentPanel().rowIds[centerIndex];
        panel1.items[rowId].highlight();
        Panel panel2 = getCurrentPanel();
        int itemId = getCurrentPanel().itemIndices[getCurrentPanel().selectedIndex];
        panel2.items[itemId].highlight();
    }

    /**
     * Two phases, chosen by selectionMode. First, once the centre row's highlight has ended, all
     * rows and visible items start sliding out and selectionMode is set. Then, once the last row
     * has stopped, every row and item is checked, and if none is moving, command 1 is dispatched
     * to end the transition.
     */
    private void updateTransition()
    {
        if(selectionMode)
        {
            Panel panel = getCurrentPanel();
            int lastRow = getCurrentPanel().rowIds[getCurrentPanel().rowIds.length - 1];
            // The other rows and items are scanned only after the last row has stopped.
            if(!panel.items[lastRow].moving)
            {
                boolean finished = true;
                for(int i = 0; i < getCurrentPanel().rowIds.length; i++)
                {
                    Panel panel1 = getCurrentPanel();
                    int rowId = getCurrentPanel().rowIds[i];
                    if(panel1.items[rowId].moving)
                        finished = false;
                }

                for(int i = 0; i < getCurrentPanel().itemIndices.length; i++)
                {
                    Panel panel1 = getCurrentPanel();
                    int itemId = getCurrentPanel().itemIndices[i];
                    if(panel1.items[itemId].moving)
                        finished = false;
                }

                if(finished)
                {
                    controller.dispatch(1, 0);
                    return;
                }
            }
        }
        // This runs while selectionMode is false; setting it at the end makes the slide-out start
        // only once.
        if(!selectionMode)
        {
            Panel panel = getCurrentPanel();
            int centerRow = getCurrentPanel().rowIds[centerIndex];
            if(!panel.items[centerRow].highlighted)
            {
                // rows and visible items slide out in alternating directions
                for(int i = 0; i < getCurrentPanel().rowIds.length; i++)
                {
                    Panel panel1 = getCurrentPanel();
                    int rowId = getCurrentPanel().rowIds[i];
                    if(i % 2 == 0)
                        panel1.items[rowId].slideOut(2);
                    else
                        panel1.items[rowId].slideOut(3);
                }

                for(int i = 0; i < getCurrentPanel().visibleIndices.length; i++)
                {
                    Panel panel1 = getCurrentPanel();
                    int itemId = getCurrentPanel().itemIndices[getCurrentPanel().visibleIndices[i]];
                    if(i % 2 == 0)
                        panel1.items[itemId].slideOut(2);
                    else
                        panel1.items[itemId].slideOut(3);
                }

                selectionMode = true;
            }
        }
        // Called on every tick, whatever the phase.
        getCurrentPanel().activate();
    }

    /**
     * Consumes pendingReturn so the item runs once. A -3 at any other time in these states does
     * nothing.
     */
    private void resumeAfterTransition()
    {
        if(pendingReturn)
        {
            pendingReturn = false;
            controller.dispatch(1, 0);
        }
    }

    /**
     * Puts rows and visible items back in place, clears selectionMode for the next run, selects
     * the marker again and returns to returnState. It then arms pendingReturn so that state's -3
     * handler activates the item.
     */
    private void endTransition()
    {
        for(int i = 0; i < getCurrentPanel().rowIds.length; i++)
        {
            Panel panel = getCurrentPanel();
            int rowId = getCurrentPanel().rowIds[i];
            panel.items[rowId].resetPosition();
        }

        for(int i = 0; i < getCurrentPanel().visibleIndices.length; i++)
        {
            Panel panel = getCurrentPanel();
            int itemId = getCurrentPanel().itemIndices[getCurrentPanel().visibleIndices[i]];
            panel.items[itemId].resetPosition();
        }

        selectionMode = false;
        Panel panel = getCurrentPanel();
        int markerId = getCurrentPanel().marker;
        panel.items[markerId].setSelected(true);
        controller.transition(returnState);
        pendingReturn = true;
    }

    /**
     * State 10 pairs with page 7.
     */
    private void showExitConfirm()
    {
        controller.transition(10);
        pushPage(7);
    }

    /**
     * Wraps past the last character to 0. The bound comes from upperChars even when the position
     * reads lowerChars.
     */
    private void cycleCharNext()
    {
        charIndices[cursorIndex]++;
        if(charIndices[cursorIndex] > Constants.upperChars.length - 1)
            charIndices[cursorIndex] = 0;
    }

    /**
     * Wraps below 0 to the last index of upperChars.
     */
    private void cycleCharPrev()
    {
        charIndices[cursorIndex]--;
        if(charIndices[cursorIndex] < 0)
            charIndices[cursorIndex] = (byte)(Constants.upperChars.length - 1);
    }

    /**
     * Wraps from 0 to the last position, which is 4 with five characters.
     */
    private void movePrevChar()
    {
        cursorIndex--;
        if(cursorIndex < 0)
            cursorIndex = (byte)(charIndices.length - 1);
    }

    private void moveNextChar()
    {
        cursorIndex++;
        if(cursorIndex > charIndices.length - 1)
            cursorIndex = 0;
    }

    /**
     * Builds the string position by position from the table chosen by upperFlags, writing a space
     * wherever the character is '_'. Example: if position 0 is upper and reads 'A' while the
     * others read 'b', '_', 'c', 'd' from lowerChars, the result is "Ab cd". It stores the string
     * in the current slot and ends typing.
     */
    private void commitText()
    {
        String text = "";
        for(int i = 0; i < charIndices.length; i++)
            if(upperFlags[i] == 1)
            {
                if(Constants.upperChars[charIndices[i]] == '_')
                    text = new StringBuffer().append(text).append(" ").toString();
                else
                    text = new StringBuffer().append(text).append(Constants.upperChars[charIndices[i]]).toString();
            } else
            if(Constants.lowerChars[charIndices[i]] == '_')
                text = new StringBuffer().append(text).append(" ").toString();
            else
                text = new StringBuffer().append(text).append(Constants.lowerChars[charIndices[i]]).toString();

        game.setSlotText(game.state.getSlot(), text);
        game.stopTyping();
    }

    /**
     * Measures a text block for a window three font rows tall and resets the offset. Example:
     * spacing 12 gives a 36-pixel window. A block 100 high then gives scrollMin -64, a block that
     * fits gives 0, and a 12-pixel line height gives scrollStep 12.
     */
    private void setScrollRange(int textId)
    {
        int contentHeight = game.getFontSpacing(3) * 3;
        int lineHeight = game.getLineHeight(textId);
        scrollOffset = 0;
        scrollMin = contentHeight - game.getTextHeight(textId);
        if(scrollMin > 0)
            scrollMin = 0;
        scrollStep = lineHeight;
    }

    /**
     * Puts both the clock and date pair and the content block of the current page back to the top,
     * and idles autoRepeat.
     */
    private void resetScroll()
    {
        scrollOffset = 0;
        applyScrollBoth(scrollOffset);
        applyScroll(scrollOffset);
        scrollDirection = -1;
    }

    /**
     * Offsets rise toward 0, so scrolling up adds scrollStep. Both scroll helpers clamp, then
     * reposition the content block and refresh the arrows.
     */
    private void scrollUp()
    {
        stepScrollUp();
        applyScroll(scrollOffset);
        updateScrollArrows();
    }

    private void scrollDown()
    {
        stepScrollDown();
        applyScroll(scrollOffset);
        updateScrollArrows();
    }

    private void stepScrollUp()
    {
        scrollOffset += scrollStep;
        if(scrollOffset > 0)
            scrollOffset = 0;
    }

    /**
     * Example: with scrollMin -64 and step 12 the offset goes 0, -12, and so on to -60, then -72
     * is clamped to -64.
     */
    private void stepScrollDown()
    {
        scrollOffset -= scrollStep;
        if(scrollOffset < scrollMin)
            scrollOffset = scrollMin;
    }

    /**
     * Wraps from pairCount - 1 to 0, swaps the pair's text into the content block, remeasures it,
     * moves the swatch selection and scrolls back to the top.
     */
    private void selectNextItemPair()
    {
        if(++selectedIndex == pairCount)
            selectedIndex = 0;
        setContentText(pairRows[selectedIndex]);
        setScrollRange(pairRows[selectedIndex]);
        updateSwatches();
        resetScroll();
        applyScroll(scrollOffset);
        updateScrollArrows();
    }

    /**
     * Same as selectNextItemPair in the other direction. resetScroll already applies offset 0, so
     * no separate applyScroll call is needed here.
     */
    private void selectPrevItemPair()
    {
        if(--selectedIndex < 0)
            selectedIndex = pairCount - 1;
        setContentText(pairRows[selectedIndex]);
        setScrollRange(pairRows[selectedIndex]);
        updateSwatches();
        resetScroll();
        updateScrollArrows();
    }

    /**
     * Counts repeatTimer down by the tick delta. For direction 0 or 1 it reapplies the current
     * offset within its bound and refreshes the arrows; once the timer is 0 or below, nothing
     * happens.
     */
    private void autoRepeat(int delta)
    {
        if(repeatTimer > 0)
        {
            repeatTimer -= delta;
            switch(scrollDirection)
            {
            case 0:
                if(scrollOffset >= scrollMin)
                {
                    if(scrollOffset < scrollMin)
                        scrollOffset = scrollMin;
                    applyScroll(scrollOffset);
                    updateScrollArrows();
                    return;
                }
                break;

            case 1:
                if(scrollOffset <= 0)
                {
                    if(scrollOffset > 0)
                        scrollOffset = 0;
                    applyScroll(scrollOffset);
                    updateScrollArrows();
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Flips toggle A in game.state and writes string 38 or 39 onto a row. With a confirmation
     * pending, that row is the one recorded by beginPendingAction, since the current page is then
     * the confirmation page.
     */
    private void toggleOptionA()
    {
        int panelIndex = currentPage;
        int item = getCurrentPanel().selectedIndex;
        if(actionPending)
        {
            panelIndex = pendingPage;
            item = pendingItem;
        }
        boolean toggled = !game.state.isToggleA();
        game.state.setToggleA(toggled);
        if(game.state.isToggleA())
        {
            setTextIndexed(panels[panelIndex], item, game.getString(38));
            return;
        } else
        {
            setTextIndexed(panels[panelIndex], item, game.getString(39));
            return;
        }
    }

    /**
     * Advances the mode index, wrapping from the last index of Constants.modeValues back to 0;
     * with three values it goes 0, 1, 2, 0. The label pairs string 48 with the mode's name and
     * goes to the pending row when one is recorded.
     */
    private void cycleModeOption()
    {
        int panelIndex = currentPage;
        int item = getCurrentPanel().selectedIndex;
        if(actionPending)
        {
            panelIndex = pendingPage;
            item = pendingItem;
        }
        if(game.state.getModeIndex() == Constants.modeValues.length - 1)
            game.setModeIndex(0);
        else
            game.setModeIndex(game.state.getModeIndex() + 1);
        String label = game.getString(48);
        setTextIndexed(panels[panelIndex], item, new StringBuffer().append(label).append(" ").append(game.getString(modeLabelIds[game.state.getModeIndex()])).toString());
    }

    /**
     * Rewrites the three state-dependent labels on the current page. The positions of codes 25 and
     * 48 come from page 6's list, so both codes must be present, or index -1 reaches
     * setTextIndexed. With optionsMenuIds they sit at 0 and 4.
     */
    private void refreshOptionLabels()
    {
        refreshNewGameLabel();
        int panelIndex = -1;
        int item = -1;
        for(int i = 0; i < panels[6].itemCodes.length; i++)
        {
            if(panels[6].itemCodes[i] == 25)
                panelIndex = i;
            if(panels[6].itemCodes[i] == 48)
                item = i;
        }

        int page = currentPage;
        if(game.state.isToggleA())
            setTextIndexed(panels[page], panelIndex, game.getString(38));
        else
            setTextIndexed(panels[page], panelIndex, game.getString(39));
        String label = game.getString(48);
        setTextIndexed(panels[page], item, new StringBuffer().append(label).append(" ").append(game.getString(modeLabelIds[game.state.getModeIndex()])).toString());
    }

    /**
     * Runs the recorded action while actionPending is still true, so the label goes to the
     * recorded row. It then clears confirmed and sets inputReady before dropping the pending flag;
     * other ids only clear the flag.
     */
    private void commitPendingAction()
    {
        switch(pendingActionId)
        {
        case 25:
            toggleOptionA();
            game.confirmed = false;
            game.inputReady = true;
            break;

        case 48:
            cycleModeOption();
            game.confirmed = false;
            game.inputReady = true;
            break;

        default:
            break;
        }
        actionPending = false;
    }

    /**
     * Records the action, and the page and row it came from, before the confirmation page replaces
     * the current page.
     */
    private void beginPendingAction(int actionId)
    {
        actionPending = true;
        pendingActionId = actionId;
        pendingPage = currentPage;
        pendingItem = getCurrentPanel().selectedIndex;
    }

    /**
     * Stores the working table into game.state only when every row has a value. Otherwise it shows
     * page 18 and keeps the working copy.
     */
    private void applyChoices(boolean hasUnset)
    {
        if(!hasUnset)
        {
            game.state.choiceTable = choiceTable;
            popPage();
            return;
        }
        controller.transition(18);
        pushPage(18);
    }

    /**
     * True when any row's value column is 0, the unset marker that refreshLabels shows as an
     * underscore; an empty table gives false.
     */
    private boolean hasUnsetChoice()
    {
        boolean found = false;
        for(int i = 0; i < choiceTable.length; i++)
            if(choiceTable[i][1] == 0)
                found = true;

        return found;
    }

    /**
     * Handles a raw key on the choice page. Keys -1 and -2 are re-dispatched as -6 and -7 to move
     * the selection. Any other key is first translated through Constants.aliasTable. If the result
     * is one of Constants.choiceIds, it becomes the value of the selected row's entry and the
     * labels are redrawn. Keys that match nothing are ignored.
     */
    private void handleChoice(int value)
    {
        if(value != -1 && value != -2)
        {
            int mapped = 0;
            for(int i = 0; i < Constants.aliasTable.length; i++)
            {
                if(Constants.aliasTable[i][0] == value)
                    mapped = Constants.aliasTable[i][1];
            }

            // The last matching alias row wins, and 0 means no alias. Example: a row {k, v} with v
            // nonzero turns key k into v, while no matching row leaves the key as it was.
            value = mapped != 0 ? mapped : value;
            for(int i = 0; i < Constants.choiceIds.length; i++)
            {
                if(Constants.choiceIds[i] == value)
                {
                    GameCore.setTableValue(choiceTable, Constants.choiceIds[getCurrentPanel().selectedIndex], value);
                    refreshLabels();
                }
            }

        }
        if(value == -1)
            controller.dispatch(-6, value);
        if(value == -2)
            controller.dispatch(-7, value);
    }

    /**
     * Selects the entry whose selection id equals game's current id, taking the last match if
     * there are duplicates. With no match the selection stays where it was. It then redraws.
     */
    private void syncSelectionFromGame()
    {
        int current = game.getCurrentId();
        for(int i = 0; i < Constants.selectionIds.length; i++)
            if(Constants.selectionIds[i] == current)
                getCurrentPanel().selectedIndex = i;

        refreshPage();
    }

    /**
     * Stores the current page and controller.stateId on the target panel before switching; these
     * are the return point popPage uses. The scroll position is then reset and the window relaid
     * for the new page.
     */
    private void pushPage(int page)
    {
        panels[page].savedPage = currentPage;
        currentPage = page;
        panels[page].savedIndex = controller.stateId;
        resetScroll();
        layoutVisible();
    }

    /**
     * Transitions first, while the current panel is still the one being left, since both values
     * are read from it; then restores the previous page. Scroll and window are not reset here.
     */
    private void popPage()
    {
        controller.transition(getCurrentPanel().savedIndex);
        currentPage = getCurrentPanel().savedPage;
    }

    private int getSavedState()
    {
        return getCurrentPanel().savedIndex;
    }

    /**
     * Number of text rows on the current page, or 0 for pages without them, which makes
     * layoutVisible and refreshPage do nothing.
     */
    private int selectableCount()
    {
        if(getCurrentPanel().itemIndices != null)
            return getCurrentPanel().itemIndices.length;
        else
            return 0;
    }

    private Panel getCurrentPanel()
    {
        return panels[currentPage];
    }

    /**
     * Moves the selection with wraparound, for example from 0 to count - 1, then relays the window
     * and focus.
     */
    private void selectPrevItem()
    {
        getCurrentPanel().selectedIndex--;
        if(getCurrentPanel().selectedIndex < 0)
            getCurrentPanel().selectedIndex = selectableCount() - 1;
        refreshPage();
    }

    private void selectNextItem()
    {
        getCurrentPanel().selectedIndex++;
        if(getCurrentPanel().selectedIndex > selectableCount() - 1)
            getCurrentPanel().selectedIndex = 0;
        refreshPage();
    }

    /**
     * Pair viewer: a swatch row and left and right arrows at y 138, with the pair's text below in
     * a window five font rows tall. Example: spacing 12 gives a total of 84 and rowsDouble 24, so
     * the text starts at y 162 and is 60 high.
     */
    private void buildPanelTen()
    {
        int factor = game.getFontSpacing(3);
        int rowsDouble = factor << 1;
        int rowsTotal = factor * 7;
        int rowsOffset = rowsTotal - rowsDouble;
        int pairRow = pairRows[selectedIndex];
        int headerWidth = headerMetrics.getBounds(0)[2];
        int footerWidth = footerMetrics.getBounds(0)[2];
        int footerHeight = footerMetrics.getBounds(0)[3];
        setScrollRange(pairRows[selectedIndex]);
        panels[10] = new Panel();
        game.addPanel(panels[10]);
        game.initPanel(panels[10]);
        panels[10].headerId = game.addLabel(panels[10], game.getString(21));
        game.placePanel(panels[10], rowsTotal, 138);
        // All swatches share one position and start deselected; only the one for selectedIndex is
        // then selected.
        panels[10].swatchIds = new int[spriteIds.length];
        for(int i = 0; i < spriteIds.length; i++)
        {
            panels[10].swatchIds[i] = game.addButton(panels[10], spriteIds[i], 9, screenWidth / 2, 138 + factor / 2, 100);
            Panel panel = panels[10];
            int swatch = panels[10].swatchIds[i];
            panel.items[swatch].setSelected(false);
        }

        Panel panel = panels[10];
        int swatch = panels[10].swatchIds[selectedIndex];
        panel.items[swatch].setSelected(true);
        panels[10].contentId = game.addText(panels[10], pairRow, 26, rowsDouble + 138, scrollOffset, rowsOffset);
        panels[10].leftArrowId = game.addButton(panels[10], 65, 0, 26, 138, 400);
        panels[10].rightArrowId = game.addButton(panels[10], 65, 1, (screenWidth - 26) - headerWidth, 138, 400);
        panels[10].scrollUpId = game.addButton(panels[10], 64, 0, (screenWidth - 26) - footerWidth, rowsDouble + 138, 400);
        panels[10].scrollDownId = game.addButton(panels[10], 64, 1, (screenWidth - 26) - footerWidth, (rowsOffset + 138) - footerHeight + rowsDouble, 400);
    }

    /**
     * A text page seven font rows tall with scroll arrows at the right. The down arrow's y is the
     * window bottom minus the arrow height.
     */
    private void buildPanelThree()
    {
        int spacing = game.getFontSpacing(3) * 7;
        int footerWidth = footerMetrics.getBounds(0)[2];
        int footerHeight = footerMetrics.getBounds(0)[3];
        setScrollRange(versionY);
        panels[3] = new Panel();
        game.addPanel(panels[3]);
        game.initPanel(panels[3]);
        panels[3].headerId = game.addLabel(panels[3], game.getString(21));
        game.placePanel(panels[3], spacing, 138);
        panels[3].contentId = game.addText(panels[3], versionY, 26, 138, scrollOffset, spacing);
        panels[3].scrollUpId = game.addButton(panels[3], 64, 0, (screenWidth - 26) - footerWidth, 138, 400);
        panels[3].scrollDownId = game.addButton(panels[3], 64, 1, (screenWidth - 26) - footerWidth, (spacing + 138) - footerHeight, 400);
    }

    /**
     * Clock and date page: a title line, then the clock block at the left margin and the date
     * block at mid-screen. Both are five font rows tall and scroll together.
     */
    private void buildPanelFive()
    {
        int factor = game.getFontSpacing(3);
        int rowsOffset = factor * 5;
        int rowHeight = computeRowHeight();
        int footerWidth = footerMetrics.getBounds(0)[2];
        int footerHeight = footerMetrics.getBounds(0)[3];
        panels[5] = new Panel();
        game.addPanel(panels[5]);
        game.initPanel(panels[5]);
        panels[5].headerId = game.addLabel(panels[5], game.getString(21));
        game.placePanel(panels[5], factor * 7, 138);
        String text = game.getString(2);
        panels[5].messageId = panels[5].addLine(game, text, 3, screenWidth / 2, 138, screenWidth, rowHeight, 17, 110);
        panels[5].clockId = game.addText(panels[5], clockY, 26, rowHeight + 138, scrollOffset, rowsOffset);
        panels[5].dateId = game.addText(panels[5], dateY, 26 + screenWidth / 2, rowHeight + 138, scrollOffset, rowsOffset);
        panels[5].scrollUpId = game.addButton(panels[5], 64, 0, (screenWidth - 26) - footerWidth, rowHeight + 138, 400);
        panels[5].scrollDownId = game.addButton(panels[5], 64, 1, (screenWidth - 26) - footerWidth, (rowHeight + 138 + rowsOffset) - footerHeight, 400);
    }

    /**
     * Options page. It builds rows itself instead of using initRows because several labels combine
     * a string with live state: record, toggles, mode, vibration and level. Rows start at y 138,
     * without initRows' 2-pixel shift.
     */
    private void buildPanelSix()
    {
        int rowHeight = computeRowHeight();
        int rowY = 0;
        int valueWidth = game.getImageWidth(22);
        panels[6] = new Panel();
        game.addPanel(panels[6]);
        game.initPanel(panels[6]);
        panels[6].headerId = game.addLabel(panels[6], game.getString(12));
        panels[6].footerId = game.addSubLabel(panels[6], game.getString(11));
        panels[6].itemCodes = optionsMenuIds;
        int length;
        // At most five rows are visible at once.
        if((length = panels[6].itemCodes.length) > 5)
            length = 5;
        panels[6].visibleIndices = new int[length];
        panels[6].itemIndices = new int[panels[6].itemCodes.length];
        layoutRows(6);
        for(int i = 0; i < panels[6].itemCodes.length; i++)
        {
            String text = game.getString(panels[6].itemCodes[i]);
            if(panels[6].itemCodes[i] == 7)
                if(game.hasRecord())
                    text = new StringBuffer().append(game.getString(56)).append(" ").append(game.getString(10)).toString();
                else
                    text = game.getString(57);
            if(panels[6].itemCodes[i] == 25)
                if(game.state.isToggleA())
                    text = game.getString(38);
                else
                    text = game.getString(39);
            if(panels[6].itemCodes[i] == 48)
                text = new StringBuffer().append(game.getString(panels[6].itemCodes[i])).append(" ").append(game.getString(modeLabelIds[game.state.getModeIndex()])).toString();
            if(panels[6].itemCodes[i] == 59)
                if(game.state.isToggleB())
                    text = new StringBuffer().append(game.getString(59)).append(" ").append(game.getString(9)).toString();
                else
                    text = new StringBuffer().append(game.getString(59)).append(" ").append(game.getString(10)).toString();
            if(panels[6].itemCodes[i] == 79)
                if(game.isVibrationEnabled())
                    text = new StringBuffer().append(game.getString(79)).append(" ").append(game.getString(9)).toString();
                else
                    text = new StringBuffer().append(game.getString(79)).append(" ").append(game.getString(10)).toString();
            if(panels[6].itemCodes[i] == 89)
                text = new StringBuffer().append(game.getString(89)).append(" ").append(GameCore.getLevel()).append("%").toString();
            panels[6].itemIndices[i] = panels[6].addLine(game, text, 3, screenWidth / 2, rowY + 138, screenWidth, rowHeight, 17, 100);
            panels[6].setItemSize(panels[6].itemIndices[i], valueWidth);
            panels[6].markRow(panels[6].itemIndices[i]);
            rowY += rowHeight;
        }

    }

    /**
     * Message page centred vertically: header and footer labels with one text block whose height
     * is its own text height.
     */
    private void buildPanelSeven()
    {
        int spacing = game.getTextHeight(indicatorY);
        panels[7] = new Panel();
        game.addPanel(panels[7]);
        game.initPanel(panels[7]);
        panels[7].headerId = game.addLabel(panels[7], game.getString(19));
        panels[7].footerId = game.addSubLabel(panels[7], game.getString(20));
        game.placePanel(panels[7], spacing, GameCore.canvasHeight / 2);
        game.addText(panels[7], indicatorY, 26, GameCore.canvasHeight / 2, scrollOffset, spacing);
    }

    /**
     * Name-entry page: a caption and the slot number on the first row, five character cells
     * centred at y 138 plus four font rows, scroll arrows above and below the cursor, and left and
     * right arrows outside the cells.
     */
    private void buildPanelEleven()
    {
        int rowHeight = computeRowHeight();
        int charWidth = game.getStringWidth("W", 3);
        int factor = game.getFontSpacing(3);
        int rowY = 138 + (factor << 2);
        // Example: width 240 and character width 10 give startX = 120 - 25 = 95, so the cells run
        // from 95 to 145.
        int startX = (screenWidth >> 1) - ((charIndices.length * charWidth) >> 1);
        int footerHeight = footerMetrics.getBounds(0)[3];
        int headerWidth = headerMetrics.getBounds(0)[2];
        panels[11] = new Panel();
        game.addPanel(panels[11]);
        game.initPanel(panels[11]);
        panels[11].headerId = game.addLabel(panels[11], game.getString(21));
        panels[11].footerId = game.addSubLabel(panels[11], "A>a");
        game.placePanel(panels[11], rowHeight * 5, 138);
        panels[11].addLine(game, game.getString(15), 3, charWidth * 3, (138 - (rowHeight >> 1) + 3) + rowHeight, screenWidth, screenHeight, 20, 100);
        panels[11].valueId = panels[11].addLine(game, String.valueOf(game.state.getSlot()), 3, (screenWidth >> 1) + 24, (138 - (rowHeight >> 1) + 3) + rowHeight, screenWidth, screenHeight, 20, 100);
        panels[11].scrollUpId = game.addButton(panels[11], 64, 0, startX - 1, (rowY - factor) - footerHeight, 400);
        panels[11].scrollDownId = game.addButton(panels[11], 64, 1, startX - 1, (rowY + (factor << 1)) + 3, 400);
        panels[11].leftArrowId = game.addButton(panels[11], 65, 0, (startX - headerWidth) - charWidth, rowY, 400);
        // The right arrow sits one cell width past the last cell: 95 + 6 * 10 = 155 in the
        // example.
        panels[11].rightArrowId = game.addButton(panels[11], 65, 1, startX + (charIndices.length + 1) * charWidth, rowY, 400);
        panels[11].charIds = new int[charIndices.length];
        for(int i = 0; i < charIndices.length; i++)
            panels[11].charIds[i] = panels[11].addLine(game, "", 3, startX + i * charWidth, rowY, charWidth, factor, 20, 100);

    }

    private void buildPanelTwelve()
    {
        int spacing = game.getTextHeight(secondRowY);
        panels[12] = new Panel();
        game.addPanel(panels[12]);
        game.initPanel(panels[12]);
        panels[12].headerId = game.addLabel(panels[12], game.getString(19));
        panels[12].footerId = game.addSubLabel(panels[12], game.getString(20));
        game.placePanel(panels[12], spacing, GameCore.canvasHeight / 2);
        game.addText(panels[12], secondRowY, 26, GameCore.canvasHeight / 2, scrollOffset, spacing);
    }

    /**
     * List page with a row of images at y 10, one per entry of itemIds, each centred horizontally.
     * refreshPage enables only the one matching this page's selection.
     */
    private void buildPanelThirteen()
    {
        panels[13] = new Panel();
        game.addPanel(panels[13]);
        panels[13].headerId = game.addLabel(panels[13], game.getString(21));
        panels[13].footerId = game.addSubLabel(panels[13], game.getString(11));
        panels[13].itemCodes = listMenuIds;
        // Replaced by initRows, which allocates its own array.
        panels[13].itemIndices = new int[listMenuIds.length];
        panels[13].digitIds = new int[itemIds.length];
        layoutRows(13);
        initRows(13);
        for(int i = 0; i < itemIds.length; i++)
        {
            int imageId = itemIds[i];
            int width = game.getImageWidth(imageId);
            int height = game.getImageHeight(imageId);
            int left = (screenWidth - width) / 2;
            panels[13].digitIds[i] = panels[13].addItem(game, imageId, left, 10, width, height, 20, 100);
        }

    }

    private void buildPanelFifteen()
    {
        int spacing = game.getTextHeight(thirdRowY);
        panels[15] = new Panel();
        game.addPanel(panels[15]);
        game.initPanel(panels[15]);
        panels[15].headerId = game.addLabel(panels[15], game.getString(19));
        panels[15].footerId = game.addSubLabel(panels[15], game.getString(20));
        game.placePanel(panels[15], spacing, GameCore.canvasHeight / 2);
        game.addText(panels[15], thirdRowY, 26, GameCore.canvasHeight / 2, scrollOffset, spacing);
    }

    /**
     * Two-row toggle page; the code-63 row reads game.state.toggleC to choose string 66 or 65.
     */
    private void buildPanelSixteen()
    {
        int rowHeight = computeRowHeight();
        int rowY = 0;
        int valueWidth = game.getImageWidth(22);
        panels[16] = new Panel();
        game.addPanel(panels[16]);
        game.initPanel(panels[16]);
        panels[16].headerId = game.addLabel(panels[16], game.getString(12));
        panels[16].footerId = game.addSubLabel(panels[16], game.getString(11));
        panels[16].itemCodes = toggleMenuIds;
        panels[16].itemIndices = new int[toggleMenuIds.length];
        int length;
        if((length = panels[16].itemCodes.length) > 5)
            length = 5;
        panels[16].visibleIndices = new int[length];
        layoutRows(16);
        for(int i = 0; i < panels[16].itemCodes.length; i++)
        {
            String text = game.getString(panels[16].itemCodes[i]);
            if(toggleMenuIds[i] == 63)
                if(game.state.toggleC)
                    text = game.getString(66);
                else
                    text = game.getString(65);
            panels[16].itemIndices[i] = panels[16].addLine(game, text, 3, screenWidth / 2, rowY + 138, screenWidth, rowHeight, 17, 100);
            panels[16].setItemSize(panels[16].itemIndices[i], valueWidth);
            panels[16].markRow(panels[16].itemIndices[i]);
            rowY += rowHeight;
        }

    }

    /**
     * Choice editor page. Each row joins a label string with the Constants.choiceLabels entry at
     * the same position; refreshLabels later rewrites these from the working table. The page has
     * no header label.
     */
    private void buildPanelSeventeen()
    {
        int rowHeight = computeRowHeight();
        int rowY = 0;
        int valueWidth = game.getImageWidth(22);
        panels[17] = new Panel();
        game.addPanel(panels[17]);
        game.initPanel(panels[17]);
        panels[17].footerId = game.addSubLabel(panels[17], game.getString(11));
        panels[17].itemCodes = labelIds;
        panels[17].itemIndices = new int[labelIds.length];
        int length;
        if((length = panels[17].itemCodes.length) > 5)
            length = 5;
        panels[17].visibleIndices = new int[length];
        layoutRows(17);
        for(int i = 0; i < panels[17].itemCodes.length; i++)
        {
            String text = new StringBuffer().append(game.getString(panels[17].itemCodes[i])).append(" ").append(Constants.choiceLabels[i]).toString();
            panels[17].itemIndices[i] = panels[17].addLine(game, text, 3, screenWidth / 2, rowY + 138, screenWidth, rowHeight, 17, 100);
            panels[17].setItemSize(panels[17].itemIndices[i], valueWidth);
            panels[17].markRow(panels[17].itemIndices[i]);
            rowY += rowHeight;
        }

    }

    /**
     * Message page for unset choices, centred vertically.
     */
    private void buildPanelEighteen()
    {
        int spacing = game.getTextHeight(footerY);
        panels[18] = new Panel();
        game.addPanel(panels[18]);
        game.initPanel(panels[18]);
        panels[18].headerId = game.addLabel(panels[18], game.getString(80));
        panels[18].footerId = game.addSubLabel(panels[18], game.getString(11));
        game.placePanel(panels[18], spacing, GameCore.canvasHeight / 2);
        game.addText(panels[18], footerY, 26, GameCore.canvasHeight / 2, scrollOffset, spacing);
    }

    private void buildPanelNineteen()
    {
        int spacing = game.getTextHeight(bottomY);
        panels[19] = new Panel();
        game.addPanel(panels[19]);
        game.initPanel(panels[19]);
        panels[19].headerId = game.addLabel(panels[19], game.getString(19));
        panels[19].footerId = game.addSubLabel(panels[19], game.getString(20));
        game.placePanel(panels[19], spacing, GameCore.canvasHeight / 2);
        game.addText(panels[19], bottomY, 26, GameCore.canvasHeight / 2, scrollOffset, spacing);
    }

    /**
     * Scrolling text page for statusY, with the same layout as page 3.
     */
    private void buildPanelTwenty()
    {
        int rowsOffset = game.getFontSpacing(3) * 7;
        int footerWidth = footerMetrics.getBounds(0)[2];
        int footerHeight = footerMetrics.getBounds(0)[3];
        setScrollRange(statusY);
        panels[20] = new Panel();
        game.addPanel(panels[20]);
        game.initPanel(panels[20]);
        panels[20].headerId = game.addLabel(panels[20], game.getString(21));
        game.placePanel(panels[20], rowsOffset, 138);
        panels[20].contentId = game.addText(panels[20], statusY, 26, 138, scrollOffset, rowsOffset);
        panels[20].scrollUpId = game.addButton(panels[20], 64, 0, (screenWidth - 26) - footerWidth, 138, 400);
        panels[20].scrollDownId = game.addButton(panels[20], 64, 1, (screenWidth - 26) - footerWidth, (rowsOffset + 138) - footerHeight, 400);
    }

    /**
     * Row pitch is 1.6 font rows, rounded down: spacing 12 gives 12 + 7 = 19.
     */
    private int computeRowHeight()
    {
        int factor = game.getFontSpacing(3);
        return factor + (factor * 60) / 100;
    }

    /**
     * Adds one label row per code from y 140, each sized to image 22, then allocates
     * visibleIndices for at most five. itemCodes must be set first; layoutVisible later moves the
     * rows to their final places.
     */
    private void initRows(int panelIndex)
    {
        int rowHeight = computeRowHeight();
        int rowY = 2;
        int valueWidth = game.getImageWidth(22);
        int valueHeight = game.getImageHeight(22);
        panels[panelIndex].itemIndices = new int[panels[panelIndex].itemCodes.length];
        for(int i = 0; i < panels[panelIndex].itemCodes.length; i++)
        {
            String text = game.getString(panels[panelIndex].itemCodes[i]);
            panels[panelIndex].itemIndices[i] = panels[panelIndex].addLine(game, text, 3, screenWidth / 2, rowY + 138, screenWidth, rowHeight, 17);
            panels[panelIndex].setItemSize(panels[panelIndex].itemIndices[i], valueWidth);
            panels[panelIndex].setItemHeight(panels[panelIndex].itemIndices[i], valueHeight);
            panels[panelIndex].markRow(panels[panelIndex].itemIndices[i]);
            rowY += rowHeight;
        }

        int length;
        if((length = panels[panelIndex].itemCodes.length) > 5)
            length = 5;
        panels[panelIndex].visibleIndices = new int[length];
    }

    /**
     * Adds the background rows for at most five visible entries, from y 136 at rowHeight pitch.
     * The centre slot uses image 23 instead of 22 and gets the marker button, though all sizes
     * come from image 22.
     */
    private void layoutRows(int panelIndex)
    {
        int rowY = -2;
        int rowHeight = computeRowHeight();
        int width = game.getImageWidth(22);
        int height = game.getImageHeight(22);
        int length;
        int rowCount = length = panels[panelIndex].itemCodes.length;
        if(length > 5)
            rowCount = 5;
        panels[panelIndex].rowIds = new int[rowCount];
        int visible;
        int half = (visible = 5 < length ? 5 : length) / 2;
        // Even counts take the upper of the two middle slots, which matches layoutVisible putting
        // the same number of entries before the selection. Examples: 5 gives 2, 4 gives 1, 2 gives
        // 0.
        if(visible > 1 && visible % 2 == 0)
            half--;
        for(int i = 0; i < rowCount; i++)
        {
            int imageId;
            if(i == half)
                imageId = 23;
            else
                imageId = 22;
            panels[panelIndex].rowIds[i] = panels[panelIndex].addItem(game, imageId, screenWidth / 2, rowY + 138, game.getImageWidth(imageId), game.getImageHeight(imageId), 17, 100);
            if(i == half)
                panels[panelIndex].marker = game.addButton(panels[panelIndex], 77, 0, screenWidth / 2 + 1, rowY + 138 + height / 2, 100);
            panels[panelIndex].setItemSize(panels[panelIndex].rowIds[i], width);
            panels[panelIndex].setItemHeight(panels[panelIndex].rowIds[i], height);
            panels[panelIndex].markRow(panels[panelIndex].rowIds[i]);
            rowY += rowHeight;
        }

    }

    /**
     * For each row, finds the working-table entry keyed by that row's choice id and the position
     * of its value in Constants.choiceIds. It then writes the label with that choice's name, or
     * with an underscore when choice is -1, which a value of 0 forces.
     */
    private void refreshLabels()
    {
        int choice = -1;
        for(int i = 0; i < selectableCount(); i++)
        {
            for(int j = 0; j < choiceTable.length; j++)
            {
                if(choiceTable[j][0] == Constants.choiceIds[i])
                {
                    for(int k = 0; k < Constants.choiceIds.length; k++)
                    {
                        if(Constants.choiceIds[k] == choiceTable[j][1])
                            choice = k;
                    }

                    if(choiceTable[j][1] == 0)
                        choice = -1;
                }
            }

            if(choice == -1)
                setTextIndexed(getCurrentPanel(), i, new StringBuffer().append(game.getString(Constants.labelIds[i])).append(" _").toString());
            else
                setTextIndexed(getCurrentPanel(), i, new StringBuffer().append(game.getString(Constants.labelIds[i])).append(" ").append(Constants.choiceLabels[choice]).toString());
        }

    }

    /**
     * Copies all but the last entry: {0, 51, 2, 6, 37, 52} becomes {0, 51, 2, 6, 37}. An empty
     * array makes the allocation throw NegativeArraySizeException.
     */
    private static int[] dropLast(int ids[])
    {
        int last = ids.length - 1;
        int source[] = ids;
        int result[] = new int[ids.length - 1];
        int out = 0;
        for(int i = 0; i < source.length; i++)
        {
            if(i != last)
                result[out++] = source[i];
        }

        return result;
    }

    /**
     * Writes a page's header and footer labels, turning null into an empty string.
     */
    private static void setTexts(Panel panel, String first, String second)
    {
        if(first == null)
            first = "";
        if(second == null)
            second = "";
        panel.setText(panel.headerId, first);
        panel.setText(panel.footerId, second);
    }

    private static void setTextAt(Panel panel, int index, String text)
    {
        panel.setText(index, text);
    }

    /**
     * Takes a row position and maps it through itemIndices to the panel item id, unlike setTextAt,
     * which takes the item id directly.
     */
    private static void setTextIndexed(Panel panel, int index, String text)
    {
        panel.setText(panel.itemIndices[index], text);
    }

    /**
     * Runs after a selection change. It relays the window, moves page 13's image selection to that
     * page's own selection, resets every row item of the current page and refocuses the marker.
     * Page 13's images are updated whatever page is current.
     */
    private void refreshPage()
    {
        if(getCurrentPanel().itemIndices != null)
        {
            layoutVisible();
            if(panels[13].digitIds != null)
            {
                for(int i = 0; i < panels[13].digitIds.length; i++)
                    setDigitState(i, false);

                setDigitState(panels[13].selectedIndex, true);
            }
            Panel panel = getCurrentPanel();
            for(int i = 0; i < panel.itemIndices.length; i++)
                panel.items[panel.itemIndices[i]].reset();

            Panel panel1 = getCurrentPanel();
            int index = getCurrentPanel().marker;
            panel1.items[index].applyFocus();
        }
    }

    /**
     * Takes a row position and maps it through itemIndices.
     */
    private void setItemState(int index, boolean state)
    {
        getCurrentPanel().setActive(getCurrentPanel().itemIndices[index], state);
    }

    private void setDigitState(int index, boolean state)
    {
        panels[13].setActive(panels[13].digitIds[index], state);
    }

    /**
     * Example: six rows with selection 0 show five, two before and two after, so the window -2 to
     * 2 wraps to 4, 5, 0, 1, 2. Four rows with selection 0 show one before and two after: 3, 0, 1,
     * 2. The selection lands on slot "before", the centre row from layoutRows.
     */
    private void layoutVisible()
    {
        if(selectableCount() > 0)
        {
            for(int i = 0; i < selectableCount(); i++)
                setItemState(i, false);

            // show up to five items around the selection, wrapping at both ends
            int visible;
            int after = (visible = 5 < selectableCount() ? 5 : selectableCount()) / 2;
            int visibleCount = 0;
            int before = after;
            if(visible > 1 && visible % 2 == 0)
                before--;
            // One wrap step is enough because the window is never longer than the row count.
            for(int i = getCurrentPanel().selectedIndex - before; i <= getCurrentPanel().selectedIndex + after; i++)
            {
                int index = i;
                if(i < 0)
                    index = selectableCount() + i;
                else
                if(i > selectableCount() - 1)
                    index = i - selectableCount();
                setItemState(index, true);
                if(getCurrentPanel().visibleIndices != null && visibleCount < getCurrentPanel().visibleIndices.length)
                    getCurrentPanel().visibleIndices[visibleCount++] = index;
            }

            // A second pass stacks the items in window order from y 140, one row pitch apart,
            // skipping any item that reports itself not visible.
            int rowHeight = computeRowHeight();
            int rowY = 2;
            int start = getCurrentPanel().selectedIndex - before;
            int end = getCurrentPanel().selectedIndex + after;
            for(int i = start; i <= end; i++)
            {
                int wrapped = i;
                if(i < 0)
                    wrapped = selectableCount() + i;
                else
                if(i > selectableCount() - 1)
                    wrapped = i - selectableCount();
                Panel panel = getCurrentPanel();
                int itemId = getCurrentPanel().itemIndices[wrapped];
                if(panel.items[itemId].isVisible())
                {
                    getCurrentPanel().placeItem(getCurrentPanel().itemIndices[wrapped], rowY + 138);
                    rowY += rowHeight;
                }
            }

        }
    }

    /**
     * Moves the current page's content block to the given offset.
     */
    private void applyScroll(int offset)
    {
        getCurrentPanel().setPosition(getCurrentPanel().contentId, offset);
    }

    /**
     * Moves the clock and date blocks of the current page; only page 5 sets these ids.
     */
    private void applyScrollBoth(int offset)
    {
        getCurrentPanel().setPosition(getCurrentPanel().clockId, offset);
        getCurrentPanel().setPosition(getCurrentPanel().dateId, offset);
    }

    private void setContentText(int textId)
    {
        getCurrentPanel().setTextBlock(getCurrentPanel().contentId, textId);
    }

    /**
     * Changes which text block a panel element shows, using ids from game.addText.
     */
    private void setPanelValue(int id, int value)
    {
        getCurrentPanel().setTextBlock(id, value);
    }

    /**
     * Enables the up arrow only when a full step up stays at or below 0, and the down arrow only
     * when a full step down stays at or above scrollMin. Example: offset 0, step 12 and scrollMin
     * -64 give up off and down on.
     */
    private void updateScrollArrows()
    {
        if(scrollOffset + scrollStep <= 0)
            getCurrentPanel().setActive(getCurrentPanel().scrollUpId, true);
        else
            getCurrentPanel().setActive(getCurrentPanel().scrollUpId, false);
        if(scrollOffset - scrollStep >= scrollMin)
        {
            getCurrentPanel().setActive(getCurrentPanel().scrollDownId, true);
            return;
        }
        getCurrentPanel().setActive(getCurrentPanel().scrollDownId, false);
    }

    /**
     * Arrows for the dialog value: up while the value is below 9, down while it is above 1.
     */
    private void updateCountArrows()
    {
        if(game.state.getValue() < 9)
            getCurrentPanel().setActive(getCurrentPanel().scrollUpId, true);
        else
            getCurrentPanel().setActive(getCurrentPanel().scrollUpId, false);
        if(game.state.getValue() > 1)
        {
            getCurrentPanel().setActive(getCurrentPanel().scrollDownId, true);
            return;
        }
        getCurrentPanel().setActive(getCurrentPanel().scrollDownId, false);
    }

    /**
     * Deselects every swatch on page 10 and selects the one at the static selectedIndex.
     */
    private void updateSwatches()
    {
        for(int i = 0; i < panels[10].swatchIds.length; i++)
        {
            Panel panel = panels[10];
            int swatch = panels[10].swatchIds[i];
            panel.items[swatch].setSelected(false);
        }

        Panel panel = panels[10];
        int swatch = panels[10].swatchIds[selectedIndex];
        panel.items[swatch].setSelected(true);
    }

    /**
     * Rewrites the code-7 row on the current page: string 56 with string 10 when game has a
     * record, else string 57. It uses page 6's positions, so the current page must share that
     * layout.
     */
    private void refreshNewGameLabel()
    {
        for(int i = 0; i < panels[6].itemCodes.length; i++)
            if(panels[6].itemCodes[i] == 7)
            {
                String text;
                if(game.hasRecord())
                    text = new StringBuffer().append(game.getString(56)).append(" ").append(game.getString(10)).toString();
                else
                    text = game.getString(57);
                setTextIndexed(getCurrentPanel(), i, text);
            }

    }

    /**
     * Creates new clock and date text blocks, replaces the stored ids and points the page elements
     * at them. The current page must be page 5 for clockId and dateId to be set.
     */
    private void refreshTimeLabels()
    {
        int labelWidth = screenWidth - 52;
        clockY = game.addText(game.getClockId(), labelWidth, "\n");
        dateY = game.addText(game.getDateId(), labelWidth, "\n");
        setPanelValue(getCurrentPanel().clockId, clockY);
        setPanelValue(getCurrentPanel().dateId, dateY);
    }

    /**
     * Writes the slot number and all five cells from the character tables. The cell under the
     * cursor also advances blinkCounter; once it passes blinkLimit, blinkOn flips and the count
     * restarts at 0. With limit 10, a flip comes every twelfth call.
     */
    private void redrawCharacters()
    {
        panels[11].setText(panels[11].valueId, String.valueOf(game.state.getSlot()));
        for(int i = 0; i < charIndices.length; i++)
            if(i == cursorIndex && blinkOn)
            {
                if(upperFlags[i] == 1)
                {
                    String text = new StringBuffer().append(Constants.upperChars[charIndices[i]]).append("").toString();
                    panels[11].setText(panels[11].charIds[i], text);
                } else
                {
                    String text1 = new StringBuffer().append(Constants.lowerChars[charIndices[i]]).append("").toString();
                    panels[11].setText(panels[11].charIds[i], text1);
                }
                if(blinkCounter > blinkLimit)
                {
                    blinkOn = !blinkOn;
                    blinkCounter = -1;
                }
                blinkCounter++;
            } else
            if(i == cursorIndex && !blinkOn)
            {
                if(upperFlags[i] == 1)
                {
                    String text2 = new StringBuffer().append(Constants.upperChars[charIndices[i]]).append("").toString();
                    panels[11].setText(panels[11].charIds[i], text2);
                } else
                {
                    String text3 = new StringBuffer().append(Constants.lowerChars[charIndices[i]]).append("").toString();
                    panels[11].setText(panels[11].charIds[i], text3);
                }
                if(blinkCounter > blinkLimit)
                {
                    blinkOn = !blinkOn;
                    blinkCounter = -1;
                }
                blinkCounter++;
            } else
            if(i != cursorIndex)
                if(upperFlags[i] == 1)
                {
                    String text4 = new StringBuffer().append(Constants.upperChars[charIndices[i]]).append("").toString();
                    panels[11].setText(panels[11].charIds[i], text4);
                } else
                {
                    String text5 = new StringBuffer().append(Constants.lowerChars[charIndices[i]]).append("").toString();
                    panels[11].setText(panels[11].charIds[i], text5);
                }
    }

    /**
     * Sets the cursor's position to lower case when caseToggled becomes true and to upper case
     * when it becomes false, and updates the footer hint. Because the flag is shared, making
     * position 0 lower case and then toggling at position 1 sets position 1 to upper case.
     */
    private void toggleCase()
    {
        caseToggled = !caseToggled;
        if(caseToggled)
        {
            upperFlags[cursorIndex] = 0;
            setTexts(panels[11], game.getString(21), "a>A");
            return;
        }
        upperFlags[cursorIndex] = 1;
        setTexts(panels[11], game.getString(21), "A>a");
    }

    /**
     * Moves the up and down arrows over the cursor cell, using the same startX as
     * buildPanelEleven: width 240, character width 10 and cursor 2 give x 115. The left arrow is
     * hidden at the first cell and the right arrow at the last.
     */
    private void updateCursorArrows()
    {
        int charWidth = game.getStringWidth("W", 3);
        int startX = (screenWidth >> 1) - ((charIndices.length * charWidth) >> 1);
        panels[11].moveTo(panels[11].scrollUpId, startX + cursorIndex * charWidth);
        panels[11].moveTo(panels[11].scrollDownId, startX + cursorIndex * charWidth);
        if(cursorIndex == 0)
            panels[11].setActive(panels[11].leftArrowId, false);
        else
            panels[11].setActive(panels[11].leftArrowId, true);
        if(cursorIndex == charIndices.length - 1)
        {
            panels[11].setActive(panels[11].rightArrowId, false);
            return;
        }
        panels[11].setActive(panels[11].rightArrowId, true);
    }

}
