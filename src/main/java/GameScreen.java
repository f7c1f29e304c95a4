/*
 * Runs the menu screens of a Java ME game on top of a GameHost engine: initPages lays out text,
 * sprite and tile widgets on a fixed array of Preview pages, and the rest of the class moves among
 * those pages. Raw keys enter through handleKey and handleKeyPress, which turn them into small
 * negative action codes and pass them to a StateTracker. The tracker hands them back to
 * handleTransition together with a state, and a per-state switch picks the helper to run. openPage
 * and goBack keep the page path by storing the previous page and state on the page being opened.
 * The helpers share activePage, each page's selection and one set of scroll fields, so only one
 * scrolling text is tracked at a time. initPages must run before paint or any key call, because it
 * creates screenStack and fills the pages array.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A menu screen that builds all 21 Preview pages up front in initPages and shows
 * pages[activePage]. screenStack states select the handler in handleTransition. State and page numbers
 * differ: for example, state 9 shows page 5 and state 3 shows page 2.
 */
public final class GameScreen implements TransitionHandler {
  /**
   * Action ids for page 0. removeLast drops the final entry when the page is built, so the rows
   * are 0, 51, 2, 6 and 37. Each id is also the string id of its row label in initItems.
   */
  private static final int[] mainMenuIds = new int[]{
          0, 51, 2, 6, 37, 52
  };
  /**
   * Action ids for page 1. After removeLast the rows are 1, 0, 51, 2 and 6; selectItem treats 1 as
   * resume and sends 0 through the confirmation page 19 while state 1 is enabled.
   */
  private static final int[] resumeMenuIds = new int[]{
          1, 0, 51, 2, 6, 52
  };
  /**
   * Rows of page 14: id 4 opens the help list on page 4, and id 3 opens the scrolling text on page
   * 3 in state 8.
   */
  private static final int[] helpAboutMenuIds = new int[]{
          4, 3
  };
  /**
   * Source list for page 6. Each id doubles as the string id of its row label, and
   * buildSettingsMenu appends extra text to some of them, such as the on/off suffix for 59.
   */
  private static final int[] optionsMenuIds = new int[]{
          25, 7, 89, 40, 48, 59, 60, 79, 62
  };
  /**
   * Row labels for page 13. The row index, not the id, picks the language: state 13 indexes
   * GameData.flagLanguages with the selection, and refreshPage shows the flag sprite at the same
   * index, so this order has to line up with flagLanguages and flagImageIds.
   */
  private static final int[] languageIds = new int[]{
          41, 42, 44, 43, 45, 46
  };
  /**
   * Rows of page 16: 63 flips board.useKeyMap and relabels itself, 64 opens the key binding page
   * 17.
   */
  private static final int[] controlsMenuIds = new int[]{
          63, 64
  };
  /**
   * Rows of page 4: 26 opens the bonus pages (state 7, page 10), 23 and 24 open the two scrolling
   * help texts on pages 8 and 9, and 92 opens the scoring text on page 20.
   */
  private static final int[] helpMenuIds = new int[]{
          26, 23, 24, 92
  };
  /**
   * Holds the single prefix string of the level label on page 2; the level number from
   * board.getLevel is appended after a space.
   */
  private static final int[] levelTextIds = new int[]{
          8
  };
  /**
   * Used as page 17's action list, so its length sets how many key binding rows exist;
   * refreshKeyLabels indexes keyLabelIds and GameData.bindableKeys with the same row index.
   */
  private static final int[] labelIds = GameData.keyLabelIds;
  /**
   * One flag sprite per language row on page 13; refreshPage turns on the flag whose index equals
   * page 13's selection and turns the others off.
   */
  private static final int[] flagImageIds = GameData.flagImageIds;
  /**
   * Flat list read two entries at a time through pairCount; the class only reads the odd entries.
   */
  private static int[] textPairs;
  /**
   * The pairs form a flat list. textPairs is assigned inside this initializer, so it is
   * set before pairCount is read. Only the second entry of each pair, at i * 2 + 1, is wrapped in
   * initPages.
   */
  private static int pairCount = (GameScreen.textPairs = GameData.textPairs).length / 2;
  /**
   * Index of the bonus pair shown on page 10, kept in 0..pairCount-1 by the wrapping in nextItem
   * and previousItem. Because it is static, its value survives into any later GameScreen instance.
   */
  private static int currentIndex = 0;
  /**
   * layoutBonuses adds one tile per entry to page 10, all hidden except the tile at currentIndex.
   */
  private static final int[] bonusImageIds = GameData.bonusImageIds;
  /**
   * Source of strings, fonts, images, widgets and game state; almost every layout step and action
   * handler calls it.
   */
  private GameHost engine;

  /**
   * Created at the very end of initPages with this screen as its handler. handleKey,
   * handleKeyPress and the page helpers all call it, so none of them may run before initPages.
   */
  private StateTracker screenStack;

  /**
   * Copied from Config in the constructor. Layout centers on screenWidth / 2 and keeps a 17-pixel
   * margin on both sides, hence the screenWidth - 34 text widths in initPages and
   * refreshScoreTexts.
   */
  private int screenWidth;

  private int screenHeight;

  /**
   * This and the other int text fields below hold ids returned by engine.wrapText or wrapTextAt
   * rather than strings; they are passed on to addWidget, getTextHeight and scrollToItem.
   */
  private int quitText;

  private int savedGameText;

  private int resetScoresText;

  private int aboutText;

  /**
   * The two help texts are wrapped to contentWidth, which is narrower than textWidth, so the side
   * arrow column fits beside them.
   */
  private int firstHelpText;

  private int secondHelpText;

  /**
   * One wrapped text id per pair in textPairs, indexed by currentIndex.
   */
  private int[] bonusTexts;

  private int namesText;

  /**
   * namesText and scoresText are rebuilt by refreshScoreTexts on action -3 in state 9, so scores
   * added by submitName show up on page 5.
   */
  private int scoresText;

  private int unboundKeyText;

  private int newGameText;

  private int scoringText;

  /**
   * Offset applied to the current scrolling text. addScrollStep and subtractScrollStep keep it
   * within scrollMin..0, where 0 is the start of the text.
   */
  private int scrollOffset;

  /**
   * Lowest value scrollOffset may take. scrollToItem sets it to the three-line area minus the text
   * height, capped at 0, so text no taller than the area cannot scroll.
   */
  private int scrollMin;

  /**
   * Size of one scroll move: the line height of the text last passed to scrollToItem.
   */
  private int scrollStep;

  /**
   * Chooses the branch in applyScroll; updateScroll sets it to -1, which matches neither branch.
   */
  private int scrollState;

  /**
   * applyScroll does anything only while this is above zero, and subtracts its argument from it on
   * each call.
   */
  private int scrollTimer;

  /**
   * Key map being edited on page 17. Column 0 of a row is compared with GameData.bindableKeys and
   * column 1 holds the bound key, with 0 meaning unbound.
   */
  private int[][] editedKeyMap;

  /**
   * True from beginEdit until commitEdit. While set, toggleBonuses and cycleBlockSet relabel the
   * recorded editPage/editItem row instead of the current selection, because the confirmation page
   * 12 is current when commitEdit runs.
   */
  private boolean editing;

  /**
   * Action id, 25 or 48, that commitEdit will apply; other values make commitEdit change nothing
   * but the editing flag.
   */
  private int editTarget;

  /**
   * editPage and editItem are the page index and row index captured by beginEdit before page 12
   * becomes active.
   */
  private int editPage;

  private int editItem;

  /**
   * Guard for the quit confirmation in state 10; it is never reset in this class.
   */
  private boolean quitting;

  /**
   * Slot 0..4 being edited on page 11; nextCursor and previousCursor wrap it at both ends.
   */
  private int cursorIndex;

  /**
   * Per-slot index into GameData.upperLetters and lowerLetters. Five slots make a five-character
   * name; the first slot starts at index 1 and the others at 0.
   */
  private int[] letterIndex = new int[]{
          1, 0, 0, 0, 0
  };

  /**
   * For each slot, 1 selects upperLetters and 0 selects lowerLetters, both in submitName and in
   * refreshNameField.
   */
  private int[] letterCase = new int[]{
          1, 0, 0, 0, 0
  };

  /**
   * One flag for the whole name field, flipped by toggleCase. The direction of the next toggle and
   * the subtitle text follow this flag, not the case of the slot under the cursor.
   */
  private boolean caseToggled;
  {
    caseToggled = false;
  }

  /**
   * Blink phase of the cursor slot, flipped inside refreshNameField.
   */
  private boolean cursorBlink;
  {
    cursorBlink = true;
  }

  /**
   * refreshNameField flips cursorBlink once cycleCount passes this limit. With 10 the counter runs
   * 0..11, so the first flip comes on the 12th call and then one every 12 calls.
   */
  private int cycleLimit;
  {
    cycleLimit = 10;
  }

  /**
   * Calls to refreshNameField since the last blink flip, reset to -1 and then raised to 0 at the
   * flip.
   */
  private int cycleCount;

  /**
   * Indexed by board.getPieceSet() to name the current piece set in page 6's row label.
   */
  private int[] pieceSetNameIds = GameData.pieceSetNameIds;

  private Preview[] pages = new Preview[21];

  /**
   * Index in pages of the page that is painted and handled. openPage and goBack are the only
   * writers.
   */
  private int activePage = 0;

  /**
   * False during the first phase of a transition and true during the second; endTransition sets it
   * back to false.
   */
  private boolean scanning;

  /**
   * Tab slot that swings when a transition starts, computed like the highlighted slot in
   * initSelector so the two stay in step.
   */
  private int focusIndex;

  /**
   * Set by endTransition and cleared by selectAfterTransition, so one finished transition leads to
   * at most one selection.
   */
  private boolean pendingSelect;

  /**
   * State to return to after state 20, recorded by startTransition and restored by endTransition.
   */
  private int savedState;

  /**
   * Sprite 49 wraps the side arrows and sprite 48 the up and down arrows; image params [2] and [3]
   * of these frames feed the arrow positions in every layout helper.
   */
  private Sprite2 headerFrame;

  private Sprite2 footerFrame;

  /**
   * Only records the engine and the screen size; initPages has to be called before the screen is
   * used.
   */
  public GameScreen(GameHost engine) {
    this.engine = engine;
    screenWidth = Config.screenWidth;
    screenHeight = Config.screenHeight;
  }

  /**
   * Pages are built in a fixed order. Several layouts call scrollToItem just before addWidget, so
   * the widget is created with scrollOffset reset to 0 instead of whatever an earlier page left
   * there.
   */
  public final void initPages() {
    headerFrame = new Sprite2(engine, engine.getSprite(49), 0, 0);
    footerFrame = new Sprite2(engine, engine.getSprite(48), 0, 0);

    // 17-pixel margins on both sides. contentWidth also leaves room for a side arrow, which sits
    // at the right margin on page 10; with a width of 240 and a 10-pixel arrow, textWidth is 206
    // and contentWidth 196.
    int textWidth = screenWidth - 34;
    int contentWidth = screenWidth - 34 - headerFrame.getImageParams(0)[2];

    // These four calls pass a backslash followed by n as the break marker, while the calls from
    // the bonus loop onward pass a real newline character.
    secondHelpText = engine.wrapText(29, contentWidth, "\\n");
    firstHelpText = engine.wrapText(27, contentWidth, "\\n");
    aboutText = engine.wrapTextAt(engine.getString(16) + " " + "1.8.33", contentWidth, "\\n");
    scoringText = engine.wrapTextAt(engine.getString(93), contentWidth, "\\n");

    // Only the second entry of each pair is wrapped here; the first entry is not read anywhere in
    // this class.
    bonusTexts = new int[pairCount];
    for (int i = 0; i < pairCount; i++) {
      bonusTexts[i] = engine.wrapText(textPairs[i * 2 + 1], contentWidth, "\n");
    }

    // Texts for the single-screen question pages are wrapped to the full textWidth because those
    // pages have no arrow column.
    quitText = engine.wrapText(18, textWidth, "\n");
    savedGameText = engine.wrapText(47, textWidth, "\n");
    resetScoresText = engine.wrapText(61, textWidth, "\n");
    namesText = engine.wrapTextAt(engine.formatNames(), textWidth, "\n");
    scoresText = engine.wrapTextAt(engine.formatScores(), textWidth, "\n");
    unboundKeyText = engine.wrapText(81, textWidth, "\n");
    newGameText = engine.wrapText(91, textWidth, "\n");

    // Main menu. Title and subtitle come from strings 12 and 5, the same pair used by the resume
    // menu on page 1.
    pages[0] = new Preview();
    engine.addTitle(pages[0]);
    engine.addFooter(pages[0]);
    pages[0].titleId = engine.addTopText(pages[0], engine.getString(12));
    pages[0].subtitleId = engine.addBottomText(pages[0], engine.getString(5));
    // removeLast returns a new array one entry shorter; the static array itself keeps its last id.
    pages[0].actions = removeLast(mainMenuIds);
    // initSelector reads actions.length to size the tabs, so actions must be set first;
    // initSelector adds the tab frames and gauge, then initItems adds the label rows and
    // visibleRows.
    initSelector(0);
    initItems(0);

    // Level picker on page 2. With a font size of 10 the row height is 12: the up arrow ends just
    // above y 78, the label sits at 66 + 24 = 90, and the down arrow starts at 66 + 36 +
    // arrowHeight + 5.
    int rowHeight = getRowHeight();
    int arrowWidth = footerFrame.getImageParams(0)[2];
    int arrowHeight = footerFrame.getImageParams(0)[3];
    pages[2] = new Preview();
    engine.addTitle(pages[2]);
    engine.addFooter(pages[2]);
    pages[2].titleId = engine.addTopText(pages[2], engine.getString(21));
    pages[2].subtitleId = engine.addBottomText(pages[2], engine.getString(22));
    pages[2].upArrow = engine.addTile(pages[2], 48, 0, screenWidth / 2 - arrowWidth / 2, rowHeight + 66 - arrowHeight, 400);
    String levelLabel = engine.getString(levelTextIds[0]) + " " + engine.board.getLevel();
    // bodyId is the widget rewritten by the level handlers in state 3.
    pages[2].bodyId = pages[2].addTextBox(engine, levelLabel, 1, screenWidth / 2, 66 + (rowHeight << 1), screenWidth, rowHeight, 17);
    pages[2].downArrow = engine.addTile(pages[2], 48, 1, screenWidth / 2 - arrowWidth / 2, 66 + rowHeight * 3 + arrowHeight + 5, 400);

    pages[1] = new Preview();
    engine.addTitle(pages[1]);
    engine.addFooter(pages[1]);
    pages[1].titleId = engine.addTopText(pages[1], engine.getString(12));
    pages[1].subtitleId = engine.addBottomText(pages[1], engine.getString(5));
    pages[1].actions = removeLast(resumeMenuIds);
    initSelector(1);
    initItems(1);

    pages[14] = new Preview();
    engine.addTitle(pages[14]);
    engine.addFooter(pages[14]);
    pages[14].titleId = engine.addTopText(pages[14], engine.getString(12));
    pages[14].subtitleId = engine.addBottomText(pages[14], engine.getString(11));
    pages[14].actions = helpAboutMenuIds;
    initSelector(14);
    initItems(14);

    pages[4] = new Preview();
    engine.addTitle(pages[4]);
    engine.addFooter(pages[4]);
    pages[4].titleId = engine.addTopText(pages[4], engine.getString(12));
    pages[4].subtitleId = engine.addBottomText(pages[4], engine.getString(11));
    pages[4].actions = helpMenuIds;
    initSelector(4);
    initItems(4);

    // Help text on page 8 is shown in an area five font lines tall starting at y 66, with arrows
    // at the right margin.
    int hintHeight = engine.getFontSize(0) * 5;
    int hintArrowWidth = footerFrame.getImageParams(0)[2];
    // Resets scrollOffset to 0 so the widget added below starts at the top of the text.
    scrollToItem(firstHelpText);
    pages[8] = new Preview();
    engine.addTitle(pages[8]);
    engine.addFooter(pages[8]);
    pages[8].titleId = engine.addTopText(pages[8], engine.getString(21));
    engine.addRow(pages[8], hintHeight, 66);
    pages[8].scrollId = engine.addWidget(pages[8], firstHelpText, 17, 66, scrollOffset, hintHeight);
    pages[8].upArrow = engine.addTile(pages[8], 48, 0, screenWidth - 17 - hintArrowWidth, 66, 400);
    pages[8].downArrow = engine.addTile(pages[8], 48, 1, screenWidth - 17 - hintArrowWidth, hintHeight + 66 - engine.getImageHeight(42) / 2, 400);

    int nameHeight = engine.getFontSize(0) * 5;
    int nameArrowWidth = footerFrame.getImageParams(0)[2];
    int nameArrowHeight = footerFrame.getImageParams(0)[3];
    scrollToItem(secondHelpText);
    pages[9] = new Preview();
    engine.addTitle(pages[9]);
    engine.addFooter(pages[9]);
    pages[9].titleId = engine.addTopText(pages[9], engine.getString(21));
    engine.addRow(pages[9], nameHeight, 66);
    pages[9].scrollId = engine.addWidget(pages[9], secondHelpText, 17, 66, scrollOffset, nameHeight);
    pages[9].upArrow = engine.addTile(pages[9], 48, 0, screenWidth - 17 - nameArrowWidth, 66, 400);
    pages[9].downArrow = engine.addTile(pages[9], 48, 1, screenWidth - 17 - nameArrowWidth, nameHeight + 66 - nameArrowHeight, 400);

    // Order matters here: layoutBonuses needs bonusTexts, and page 6 must exist before
    // refreshOptionLabels or refreshPlayLabel run.
    layoutBonuses();
    layoutAbout();
    layoutScores();
    buildSettingsMenu();

    // Quit question on page 7 is centered vertically; its area is exactly as tall as the wrapped
    // text, so it never scrolls.
    int textHeight = engine.getTextHeight(quitText);
    pages[7] = new Preview();
    engine.addTitle(pages[7]);
    engine.addFooter(pages[7]);
    pages[7].titleId = engine.addTopText(pages[7], engine.getString(19));
    pages[7].subtitleId = engine.addBottomText(pages[7], engine.getString(20));
    engine.addRow(pages[7], textHeight, Config.screenHeight / 2);
    engine.addWidget(pages[7], quitText, 17, Config.screenHeight / 2, scrollOffset, textHeight);

    // Builds page 5 again with the same texts, replacing the page made by the call above.
    layoutScores();
    layoutNameEntry();
    layoutSavedGameQuestion();
    layoutLanguages();
    layoutResetScores();
    layoutControls();
    layoutKeys();
    layoutUnboundKeys();
    layoutNewGameQuestion();
    layoutScoring();
    // activePage is still 0 here, so this positions page 0's rows around its selection before the
    // first paint.
    layoutVisibleItems();

    // The tracker is created only after all pages exist, so no transition can touch a page that
    // has not been built.
    screenStack = new StateTracker(this);
  }

  /**
   * Sends action -1 with the raw value. Menu states use -1 to refresh the page, and scrolling
   * states pass the value to applyScroll, which subtracts it from scrollTimer.
   */
  public final void handleKey(int keyCode) {
    screenStack.update(-1, keyCode);
  }

  /**
   * Only the cursor is reset; letters, cases and the blink phase keep the values left by the
   * previous name entry.
   */
  public final void showNameEntry() {
    cursorIndex = 0;
    screenStack.requestState(11);
    openPage(11);
  }

  /**
   * Page 0 records the page it was opened from, so a later goBack from the home page returns
   * there.
   */
  public final void openHome() {
    screenStack.requestState(0);
    openPage(0);
  }

  /**
   * Also the target after submitName, which makes page 11 the return page of page 5; state 9
   * therefore leaves with openHome rather than goBack.
   */
  public final void openScores() {
    screenStack.requestState(9);
    openPage(5);
  }

  /**
   * Page 2 records the caller as its return page; after the confirmation page 19, back from the
   * picker returns to page 19.
   */
  private void openLevelSelect() {
    screenStack.requestState(3);
    openPage(2);
  }

  /**
   * Resume menu on page 1 in state 1, the state that selectItem checks before resuming or asking
   * page 19 for confirmation.
   */
  public final void openResumeMenu() {
    screenStack.requestState(1);
    openPage(1);
  }

  /**
   * Before initPages the pages array holds nulls, so nothing is drawn.
   */
  public final void paint(Graphics gc) {
    Preview current = currentPage();
    if (current != null) {
      currentPage().paint(gc);
    }
  }

  /**
   * 50, 52, 53, 54 and 56 are the MIDP key codes of the digits 2, 4, 5, 6 and 8, so the keypad
   * works alongside the negative device codes: 2 and -1 give -6, 8 and -6 give -7, 4 and -2 give
   * -8, 6 and -5 give -9, and 5, -20 or -21 give -4.
   */
  public final void handleKeyPress(int keyCode) {
    // While state 17 is enabled, every raw key is first sent as action 0 so that bindKey
    // can bind it. The navigation mapping below still runs afterwards.
    if (screenStack.isState(17)) {
      screenStack.update(0, keyCode);
    }
    // Keys not listed here reach the tracker only through the state 17 capture above.
    switch (keyCode) {
      case -22:
        screenStack.update(-5, 0);
        break;
      case -21:
      case -20:
      case 53:
        screenStack.update(-4, 0);
        return;
      case -6:
      case 56:
        screenStack.update(-7, 0);
        return;
      case -5:
      case 54:
        screenStack.update(-9, 0);
        return;
      case -2:
      case 52:
        screenStack.update(-8, 0);
        return;
      case -1:
      case 50:
        screenStack.update(-6, 0);
        return;
      default:
        break;
    }
  }

  /**
   * event is the screenStack state. Navigation actions come from handleKeyPress: -4 confirm, -5
   * back, -6/-7 previous/next, -8/-9 item or cursor moves. Action -1 comes from handleKey, 0 from
   * state 17 key capture, and 1 from updateTransition and selectAfterTransition.
   */
  public final void handleTransition(int event, int action, int keyCode) {
    switch (event) {
      // Main and resume menus share this handling; back opens the quit question instead of leaving
      // the page.
      case 0:
      case 1:
        switch (action) {
          case -7:
            selectNext();
            break;
          case -6:
            selectPrevious();
            break;
          case -5:
            openQuitQuestion();
            break;
          case -4:
            // Confirm does not select yet: it enters state 20 for the animation, and the row is
            // chosen later when action -3 reaches selectAfterTransition.
            startTransition();
            break;
          case -3:
            selectAfterTransition();
            break;
          case -1:
            currentPage().refresh();
            break;
          case 1:
            selectItem();
            break;
        }
        break;
      // Options page 6 selects at once on confirm, with no transition animation, and -3 rewrites
      // its toggle and piece set labels.
      case 2:
        switch (action) {
          case -7:
            selectNext();
            break;
          case -6:
            selectPrevious();
            break;
          case -5:
            goBack();
            break;
          // Rows 25 and 48 may lead to the confirmation page 12 while engine.gameStarted is set.
          case -4:
            selectItem();
            break;
          case -3:
            refreshOptionLabels();
            break;
          case -1:
            currentPage().refresh();
            break;
        }
        break;
      // Level picker. Action -7 calls previousLevel and -6 advanceLevel; updateLevelArrows then
      // shows the arrows that still have room.
      case 3:
        switch (action) {
          case -7:
            engine.previousLevel();
            updateLevelArrows();
            // The label is rebuilt from string 8, the same prefix as levelTextIds[0].
            setItemText(currentPage(), currentPage().bodyId, engine.getString(8) + " " + engine.getLevel());
            break;
          case -6:
            engine.advanceLevel();
            updateLevelArrows();
            setItemText(currentPage(), currentPage().bodyId, engine.getString(8) + " " + engine.getLevel());
            break;
          case -5:
            goBack();
            break;
          // The saved-state flag is cleared and state 1 with page 1 are set before startGame, so
          // page 1 records the picker as its return page.
          case -4:
            engine.setHasSavedState(false);
            screenStack.requestState(1);
            openPage(1);
            engine.startGame();
            break;
          case -3:
            updateLevelArrows();
            // Rebuilds the label from the board level and refreshes the arrows when the picker is
            // entered.
            String levelLabel = engine.getString(levelTextIds[0]) + " " + engine.board.getLevel();
            pages[2].setText(pages[2].bodyId, levelLabel);
            break;
        }
        break;
      // Help list and help/about menu: same as the main menu except that back returns to the
      // previous page.
      case 4:
      case 14:
        switch (action) {
          case -7:
            selectNext();
            break;
          case -6:
            selectPrevious();
            break;
          case -5:
            goBack();
            break;
          case -4:
            startTransition();
            break;
          case -3:
            selectAfterTransition();
            break;
          case -1:
            currentPage().refresh();
            break;
          case 1:
            selectItem();
            break;
        }
        break;
      // Help text page 8. Confirm returns to the help list; -3 reloads the scroll limits for
      // firstHelpText and the arrows.
      case 5:
        switch (action) {
          case -7:
            scrollUp();
            break;
          case -6:
            scrollDown();
            break;
          case -4:
            goBack();
            break;
          case -3:
            scrollToItem(firstHelpText);
            updateArrows();
            break;
          case -1:
            // Action -1 carries the value passed to handleKey.
            applyScroll(keyCode);
            break;
        }
        break;
      case 6:
        switch (action) {
          case -7:
            scrollUp();
            break;
          case -6:
            scrollDown();
            break;
          case -4:
            goBack();
            break;
          case -3:
            scrollToItem(secondHelpText);
            updateArrows();
            break;
          case -1:
            applyScroll(keyCode);
            break;
        }
        break;
      case 7:
        switch (action) {
          case -9:
            previousItem();
            break;
          case -8:
            nextItem();
            break;
          case -7:
            scrollUp();
            break;
          case -6:
            scrollDown();
            break;
          case -4:
            goBack();
            break;
          case -3:
            scrollToItem(bonusTexts[currentIndex]);
            updateArrows();
            break;
          case -1:
            applyScroll(keyCode);
            break;
        }
        break;
      case 8:
        switch (action) {
          case -7:
            scrollUp();
            break;
          case -6:
            scrollDown();
            break;
          case -4:
            goBack();
            break;
          case -3:
            scrollToItem(aboutText);
            updateArrows();
            break;
          case -1:
            applyScroll(keyCode);
            break;
        }
        break;
      // Scores page 5: both columns move by one shared step, and -3 rebuilds the texts so recent
      // scores appear.
      case 9:
        switch (action) {
          // Uses setScrollBoth instead of setScrollY because the names and scores columns are two
          // widgets.
          case -7:
            subtractScrollStep();
            setScrollBoth(scrollOffset);
            updateArrows();
            break;
          case -6:
            addScrollStep();
            setScrollBoth(scrollOffset);
            updateArrows();
            break;
          case -4:
            openHome();
            break;
          // Both columns share one offset. The second scrollToItem call wins, so the step and
          // bounds come from the scores text in scoresText.
          case -3:
            refreshScoreTexts();
            scrollToItem(namesText);
            scrollToItem(scoresText);
            updateArrows();
            break;
          case -1:
            applyScroll(keyCode);
            break;
        }
        break;
      // Quit question: back returns to the menu that opened it.
      case 10:
        switch (action) {
          case -5:
            goBack();
            break;
          case -4:
            // quitting makes engine.quit run at most once, however often confirm is pressed.
            if (!quitting) {
              quitting = true;
              engine.quit();
            }
            break;
        }
        break;
      // Name entry: -9 and -8 move the cursor and -7/-6 change the letter, each followed by a
      // redraw. Back toggles the letter case instead of leaving, so confirming is the only way off
      // this page.
      case 11:
        switch (action) {
          case -9:
            nextCursor();
            refreshNameField();
            updateCursorArrows();
            break;
          case -8:
            previousCursor();
            refreshNameField();
            updateCursorArrows();
            break;
          case -7:
            previousLetter();
            refreshNameField();
            updateCursorArrows();
            break;
          case -6:
            nextLetter();
            refreshNameField();
            updateCursorArrows();
            break;
          case -5:
            toggleCase();
            break;
          // The name is saved before the scores page opens, so the new entry is already in the
          // list that refreshScoreTexts formats.
          case -4:
            submitName();
            openScores();
            break;
          case -3:
            refreshNameField();
            updateCursorArrows();
            break;
        }
        break;
      case 12:
        switch (action) {
          case -5:
            goBack();
            break;
          case -4:
            commitEdit();
            openHome();
            break;
        }
        break;
      // Language list on page 13: moving the selection also switches the visible flag through
      // refreshPage.
      case 13:
        switch (action) {
          case -7:
            selectNext();
            break;
          case -6:
            selectPrevious();
            break;
          case -5:
            goBack();
            break;
          // The language is applied by row index before goBack leaves page 13.
          case -4:
            screenStack.requestState(getPreviousState());
            // selection indexes GameData.flagLanguages. syncSelection picks the row whose value
            // equals engine.getLanguage().
            engine.changeLanguage(GameData.flagLanguages[currentPage().selection]);
            goBack();
            break;
          case -3:
            syncSelection();
            break;
          case -1:
            currentPage().refresh();
            break;
        }
        break;
      // Reset scores question: confirm clears the scores and goes home.
      case 15:
        switch (action) {
          case -5:
            goBack();
            break;
          case -4:
            engine.resetScores();
            openHome();
            break;
        }
        break;
      // Controls menu page 16: confirm acts at once through selectItem.
      case 16:
        switch (action) {
          case -7:
            selectNext();
            break;
          case -6:
            selectPrevious();
            break;
          case -5:
            goBack();
            break;
          case -4:
            selectItem();
            break;
          case -1:
            currentPage().refresh();
            break;
        }
        break;
      // Key binding page 17: all raw keys arrive as action 0 and go to bindKey.
      case 17:
        switch (action) {
          // Only keyCode -6, which bindKey re-sends, moves down a row; the mapped call from
          // handleKeyPress carries 0 and is ignored.
          case -7:
            if (keyCode == -6) {
              selectNext();
            }
            break;
          // Only the re-dispatch from bindKey carries the raw key code. The generic
          // mapping in handleKeyPress sends keyCode 0 and is ignored here, so one press moves the
          // cursor only once.
          case -6:
            if (keyCode == -1) {
              selectPrevious();
            }
            break;
          // Back is the way out: applyKeyMap stores the edits when no key is unbound, otherwise it
          // opens the warning page 18.
          case -5:
            applyKeyMap(hasUnboundKey());
            break;
          case -3:
            // Key edits go into editedKeyMap; board.keyMap is written only in applyKeyMap.
            editedKeyMap = engine.getKeyMap();
            refreshKeyLabels();
            break;
          case -1:
            currentPage().refresh();
            break;
          case 0:
            bindKey(keyCode);
            break;
        }
        break;
      // Warning about an unbound key: confirm calls engine.resetKeyMap and goes home, back returns
      // to page 17.
      case 18:
        switch (action) {
          case -5:
            goBack();
            break;
          case -4:
            engine.resetKeyMap();
            openHome();
            break;
        }
        break;
      case 19:
        switch (action) {
          case -5:
            goBack();
            break;
          // Confirmation of a new game; accepting opens the level picker with page 19 as its
          // return page.
          case -4:
            openLevelSelect();
            break;
        }
        break;
      // Transition state: -3 starts the swing, -1 advances it by one frame, and action 1 ends it.
      case 20:
        switch (action) {
          case -3:
            swingSelection();
            break;
          case -1:
            updateTransition();
            break;
          case 1:
            endTransition();
            break;
        }
        break;
      // Scoring text on page 20, scrolled like the help pages.
      case 21:
        switch (action) {
          case -7:
            scrollUp();
            break;
          case -6:
            scrollDown();
            break;
          case -4:
            goBack();
            break;
          case -3:
            scrollToItem(scoringText);
            updateArrows();
            break;
          case -1:
            applyScroll(keyCode);
            break;
        }
        break;
    }
  }

  /**
   * Acts on the id at the current row. Ids without a case do nothing, and pages without an action
   * list are skipped by the null check.
   */
  private void selectItem() {
    if (currentPage().actions == null) {
      return;
    }
    switch (currentPage().actions[currentPage().selection]) {
      case 0:
        // When state 1 is enabled, page 19 asks for confirmation first; its confirm leads to
        // openLevelSelect.
        if (screenStack.isState(1)) {
          screenStack.requestState(19);
          openPage(19);
          return;
        }
        openLevelSelect();
        return;

      // Resuming requires state 1; in any other state this id does nothing.
      case 1:
        if (screenStack.isState(1)) {
          engine.setHasSavedState(true);
          engine.startGame();
          return;
        }
        return;

      case 2:
        screenStack.requestState(9);
        openPage(5);
        return;

      case 3:
        screenStack.requestState(8);
        openPage(3);
        return;

      case 4:
        screenStack.requestState(4);
        openPage(4);
        return;

      case 6:
        screenStack.requestState(2);
        openPage(6);
        return;

      // Plays the start sound, stops audio, restarts, then relabels the row from engine.isPlaying.
      case 7:
        engine.playEffect(GameData.startSound);
        engine.stopAudio();
        engine.restart();
        refreshPlayLabel();
        return;

      case 23:
        screenStack.requestState(5);
        openPage(8);
        return;

      case 24:
        screenStack.requestState(6);
        openPage(9);
        return;

      case 25:
        // With gameStarted set, the change is deferred: beginEdit records the page and row, and
        // the confirmation page applies it via commitEdit. commitEdit then clears gameStarted and
        // sets gameEnded.
        if (engine.gameStarted) {
          beginEdit(25);
          screenStack.requestState(12);
          openPage(12);
          return;
        }
        toggleBonuses();
        return;

      case 26:
        screenStack.requestState(7);
        openPage(10);
        return;

      case 37:
        // gameEnded sends this entry through the level picker; otherwise the game resumes directly.
        if (engine.gameEnded) {
          openLevelSelect();
          return;
        }
        engine.setHasSavedState(true);
        screenStack.requestState(1);
        engine.startGame();
        return;

      case 40:
        screenStack.requestState(13);
        openPage(13);
        return;

      case 48:
        if (engine.gameStarted) {
          beginEdit(48);
          screenStack.requestState(12);
          openPage(12);
          return;
        }
        cycleBlockSet();
        return;

      case 51:
        screenStack.requestState(14);
        openPage(14);
        return;

      case 52:
        engine.showAbout();
        return;

      // Label is string 59 plus string 9 when the guide is on and string 10 when it is off, the
      // same format buildSettingsMenu uses.
      case 59:
        engine.board.setGuideOn(!engine.board.isGuideOn());
        if (engine.board.isGuideOn()) {
          setItemTextByIndex(currentPage(), currentPage().selection, engine.getString(59) + " " + engine.getString(9));
          return;
        }
        setItemTextByIndex(currentPage(), currentPage().selection, engine.getString(59) + " " + engine.getString(10));
        return;

      case 60:
        screenStack.requestState(15);
        openPage(15);
        return;

      case 62:
        screenStack.requestState(16);
        openPage(16);
        return;

      case 63:
        engine.board.useKeyMap = !engine.board.useKeyMap;
        if (engine.board.useKeyMap) {
          setItemTextByIndex(currentPage(), currentPage().selection, engine.getString(66));
          return;
        }
        setItemTextByIndex(currentPage(), currentPage().selection, engine.getString(65));
        return;

      case 64:
        screenStack.requestState(17);
        openPage(17);
        return;

      // The vibration is triggered only when the setting has just been turned on.
      case 79:
        engine.setVibrationEnabled(!engine.isVibrationEnabled());
        if (engine.isVibrationEnabled()) {
          engine.vibrate(1000);
        }
        if (engine.isVibrationEnabled()) {
          setItemTextByIndex(currentPage(), currentPage().selection, engine.getString(79) + " " + engine.getString(9));
          return;
        }
        setItemTextByIndex(currentPage(), currentPage().selection, engine.getString(79) + " " + engine.getString(10));
        return;

      case 89:
        setItemTextByIndex(currentPage(), currentPage().selection, engine.getString(89) + " " + 0 + "%");
        return;

      case 92:
        screenStack.requestState(21);
        openPage(20);
        return;
    }
  }

  /**
   * Saves the menu state so endTransition can return to it; from here on actions are routed to the
   * state 20 case.
   */
  private void startTransition() {
    savedState = screenStack.currentState;
    screenStack.requestState(20);
  }

  /**
   * Hides the gauge, then swings the middle tab and the selected row. With 6 items, scanCount is 5
   * and focusIndex 2; with 4 items, scanCount is 4 and focusIndex 2 - 1 = 1, the slot initSelector
   * gave the highlighted frame.
   */
  private void swingSelection() {
    currentPage().widgets[currentPage().gauge].setVisible(false);
    int scanCount = 5 < getItemCount() ? 5 : getItemCount();
    focusIndex = scanCount / 2;
    if (scanCount > 1 && scanCount % 2 == 0) {
      focusIndex--;
    }
    currentPage().widgets[currentPage().tabIds[focusIndex]].startSwing();
    currentPage().widgets[currentPage().rowIds[currentPage().selection]].startSwing();
  }

  /**
   * The transition runs in two phases. Before scanning starts, it waits until the middle tab is no
   * longer swinging, then gives tabs and visible rows alternating moves 2 and 3. Once scanning, it
   * waits until every tab and row is at rest and then sends action 1, which ends the transition.
   */
  private void updateTransition() {
    // Phase two: checking the last tab first skips the full scan while that tab is still moving.
    if (scanning) {
      Preview preview = currentPage();
      int lastTabId = currentPage().tabIds[currentPage().tabIds.length - 1];
      if (!preview.widgets[lastTabId].moving) {
        boolean allClear = true;
        for (int i = 0; i < currentPage().tabIds.length; i++) {
          if (currentPage().widgets[currentPage().tabIds[i]].moving) {
            allClear = false;
          }
        }
        for (int i = 0; i < currentPage().rowIds.length; i++) {
          if (currentPage().widgets[currentPage().rowIds[i]].moving) {
            allClear = false;
          }
        }
        if (allClear) {
          // Action 1 reaches the state 20 case, which calls endTransition.
          screenStack.update(1, 0);
          return;
        }
      }
    }
    // Phase one runs also on the frame where phase two found the widgets still moving, but then
    // scanning is already true and this block is skipped.
    if (!scanning) {
      Preview preview = currentPage();
      int focusTabId = currentPage().tabIds[focusIndex];
      if (!preview.widgets[focusTabId].swinging) {
        for (int i = 0; i < currentPage().tabIds.length; i++) {
          if (i % 2 == 0) {
            currentPage().widgets[currentPage().tabIds[i]].startMove(2);
          } else {
            currentPage().widgets[currentPage().tabIds[i]].startMove(3);
          }
        }
        // visibleRows holds the row indexes placed by layoutVisibleItems, so only rows on screen
        // are animated.
        for (int i = 0; i < currentPage().visibleRows.length; i++) {
          if (i % 2 == 0) {
            currentPage().widgets[currentPage().rowIds[currentPage().visibleRows[i]]].startMove(2);
          } else {
            currentPage().widgets[currentPage().rowIds[currentPage().visibleRows[i]]].startMove(3);
          }
        }
        scanning = true;
      }
    }
    // Redraws on every frame, whichever phase ran.
    currentPage().refresh();
  }

  /**
   * pendingSelect is set by endTransition. The action 1 sent here selects the current item once
   * after the transition has finished.
   */
  private void selectAfterTransition() {
    if (pendingSelect) {
      pendingSelect = false;
      screenStack.update(1, 0);
    }
  }

  /**
   * Resets every animated widget, selects the gauge again, and returns to the state saved by
   * startTransition. pendingSelect lets the next selectAfterTransition act on the selection.
   */
  private void endTransition() {
    for (int i = 0; i < currentPage().tabIds.length; i++) {
      currentPage().widgets[currentPage().tabIds[i]].returnToStart();
    }
    for (int i = 0; i < currentPage().visibleRows.length; i++) {
      currentPage().widgets[currentPage().rowIds[currentPage().visibleRows[i]]].returnToStart();
    }
    scanning = false;
    currentPage().widgets[currentPage().gauge].setVisible(true);
    screenStack.requestState(savedState);
    pendingSelect = true;
  }

  private void openQuitQuestion() {
    screenStack.requestState(10);
    openPage(7);
  }

  /**
   * Wraps over the length of upperLetters. lowerLetters is read with the same index, so it needs
   * at least as many entries.
   */
  private void nextLetter() {
    letterIndex[cursorIndex]++;
    if (letterIndex[cursorIndex] > GameData.upperLetters.length - 1) {
      letterIndex[cursorIndex] = 0;
    }
  }

  private void previousLetter() {
    letterIndex[cursorIndex]--;
    if (letterIndex[cursorIndex] < 0) {
      // The byte cast leaves the value unchanged while the alphabet has at most 128 letters.
      letterIndex[cursorIndex] = (byte) (GameData.upperLetters.length - 1);
    }
  }

  /**
   * With 5 slots, moving left from slot 0 lands on slot 4.
   */
  private void previousCursor() {
    cursorIndex--;
    if (cursorIndex < 0) {
      cursorIndex = (byte) (letterIndex.length - 1);
    }
  }

  private void nextCursor() {
    cursorIndex++;
    if (cursorIndex > letterIndex.length - 1) {
      cursorIndex = 0;
    }
  }

  /**
   * Builds the name one slot at a time from the table chosen by letterCase, turning an underscore
   * into a space. The result always has five characters, blanks included.
   */
  private void submitName() {
    String name = "";
    for (byte c = 0; c < letterIndex.length; c = (byte) (c + 1)) {
      if (letterCase[c] == 1) {
        if (GameData.upperLetters[letterIndex[c]] == '_') {
          name = name + " ";
          continue;
        }
        name = name + GameData.upperLetters[letterIndex[c]];
        continue;
      }
      if (GameData.lowerLetters[letterIndex[c]] == '_') {
        name = name + " ";
        continue;
      }
      name = name + GameData.lowerLetters[letterIndex[c]];
    }
    // The score is added and then saved, so the stored list includes the new entry.
    engine.addScore(engine.board.getScore(), name);
    engine.saveScores();
  }

  /**
   * Resets the offset and sets limits for one text; the widget is not moved here. With a font size
   * of 10 the area is 30: a text 80 high gives scrollMin -50, a text 20 high gives 0.
   */
  private void scrollToItem(int idx) {
    int area = engine.getFontSize(0) * 3;
    int step = engine.getLineHeight(idx);
    scrollOffset = 0;
    // getTextHeight and getLineHeight take the same wrapped text id, so both limits describe the
    // same text.
    scrollMin = area - engine.getTextHeight(idx);
    if (scrollMin > 0) {
      scrollMin = 0;
    }
    scrollStep = step;
  }

  /**
   * Resets the single scroll widget and both score columns of the current page; openPage calls it
   * so that a reopened page starts at the top.
   */
  private void updateScroll() {
    scrollOffset = 0;
    setScrollBoth(scrollOffset);
    setScrollY(scrollOffset);
    scrollState = -1;
  }

  /**
   * Moves one step toward 0 and clamps there: offset -24 with step 12 becomes -12, and -6 becomes
   * 0.
   */
  private void scrollDown() {
    addScrollStep();
    setScrollY(scrollOffset);
    updateArrows();
  }

  /**
   * Moves one step toward scrollMin and clamps there: with scrollMin -50, offset -48 and step 12
   * give -60, stored as -50.
   */
  private void scrollUp() {
    subtractScrollStep();
    setScrollY(scrollOffset);
    updateArrows();
  }

  /**
   * Shared by scrollDown and the scores page; the clamp keeps the offset at or below 0.
   */
  private void addScrollStep() {
    scrollOffset += scrollStep;
    if (scrollOffset > 0) {
      scrollOffset = 0;
    }
  }

  /**
   * The clamp keeps the offset at or above scrollMin, which is never positive.
   */
  private void subtractScrollStep() {
    scrollOffset -= scrollStep;
    if (scrollOffset < scrollMin) {
      scrollOffset = scrollMin;
    }
  }

  /**
   * Wraps to 0 after the last pair, swaps the widget's text, recomputes the scroll limits, selects
   * the matching tile and returns the text to its start.
   */
  private void nextItem() {
    if (++currentIndex == pairCount) {
      currentIndex = 0;
    }
    setScrollText(bonusTexts[currentIndex]);
    scrollToItem(bonusTexts[currentIndex]);
    updateSelection();
    // updateScroll also writes the zeroed offset to the scroll widget.
    updateScroll();
    setScrollY(scrollOffset);
    updateArrows();
  }

  /**
   * Wraps to pairCount - 1 below 0; otherwise it mirrors nextItem.
   */
  private void previousItem() {
    if (--currentIndex < 0) {
      currentIndex = pairCount - 1;
    }
    setScrollText(bonusTexts[currentIndex]);
    scrollToItem(bonusTexts[currentIndex]);
    updateSelection();
    updateScroll();
    updateArrows();
  }

  /**
   * Acts only while scrollTimer is above zero and scrollState is 0 or 1, and lowers scrollTimer by
   * the given value on each call.
   */
  private void applyScroll(int keyCode) {
    if (scrollTimer > 0) {
      scrollTimer -= keyCode;
      switch (scrollState) {
        case 0:
          if (scrollOffset >= scrollMin) {
            scrollOffset = scrollOffset;
            if (scrollOffset < scrollMin) {
              scrollOffset = scrollMin;
            }
            setScrollY(scrollOffset);
            updateArrows();
          }
          return;
        case 1:
          if (scrollOffset > 0) {
            return;
          }
          scrollOffset = scrollOffset;
          if (scrollOffset > 0) {
            scrollOffset = 0;
          }
          setScrollY(scrollOffset);
          updateArrows();
          return;
      }
    }
  }

  /**
   * Flips the spawn setting and writes string 38 or 39 as the row label.
   */
  private void toggleBonuses() {
    int pageIndex = activePage;
    int itemIndex = currentPage().selection;
    // When applied from commitEdit, the page and row come from beginEdit, because page 12 is
    // current at that point.
    if (editing) {
      pageIndex = editPage;
      itemIndex = editItem;
    }
    engine.board.setSpawnEnabled(!engine.board.isSpawnEnabled());
    if (engine.board.isSpawnEnabled()) {
      setItemTextByIndex(pages[pageIndex], itemIndex, engine.getString(38));
      return;
    }
    setItemTextByIndex(pages[pageIndex], itemIndex, engine.getString(39));
  }

  /**
   * Difficulty wraps from the last level back to 0. pieceSetNameIds must have a name for every
   * level.
   */
  private void cycleBlockSet() {
    int pageIndex = activePage;
    int itemIndex = currentPage().selection;
    if (editing) {
      pageIndex = editPage;
      itemIndex = editItem;
    }
    // The piece set count is the length of GameData.directionTables: with 3 tables, set 2 wraps to
    // 0 and set 0 becomes 1.
    if (engine.board.getPieceSet() == GameData.directionTables.length - 1) {
      engine.setPieceSet(0);
    } else {
      engine.setPieceSet(engine.board.getPieceSet() + 1);
    }
    String label = engine.getString(48);
    setItemTextByIndex(pages[pageIndex], itemIndex, label + " " + engine.getString(pieceSetNameIds[engine.board.getPieceSet()]));
  }

  /**
   * Finds the rows of ids 25 and 48 on page 6 by search, so their labels stay right whatever
   * buildSettingsMenu removed, and writes to the active page, which is page 6 in state 2.
   */
  private void refreshOptionLabels() {
    refreshPlayLabel();
    int toggleIndex = -1;
    int difficultyIndex = -1;
    for (int i = 0; i < pages[6].actions.length; i++) {
      if (pages[6].actions[i] == 25) {
        toggleIndex = i;
      }
      if (pages[6].actions[i] == 48) {
        difficultyIndex = i;
      }
    }
    // Writes to activePage, not pages[6] directly.
    int pageIndex = activePage;
    if (engine.board.isSpawnEnabled()) {
      setItemTextByIndex(pages[pageIndex], toggleIndex, engine.getString(38));
    } else {
      setItemTextByIndex(pages[pageIndex], toggleIndex, engine.getString(39));
    }
    String label = engine.getString(48);
    setItemTextByIndex(pages[pageIndex], difficultyIndex, label + " " + engine.getString(pieceSetNameIds[engine.board.getPieceSet()]));
  }

  /**
   * Applies the deferred change and clears gameStarted, so later presses of 25 or 48 apply at once.
   * editing must stay true until after the cycle call so it targets the recorded row.
   */
  private void commitEdit() {
    switch (editTarget) {
      case 25:
        toggleBonuses();
        engine.gameStarted = false;
        engine.gameEnded = true;
        break;
      case 48:
        cycleBlockSet();
        engine.gameStarted = false;
        engine.gameEnded = true;
        break;
      default:
        break;
    }
    // Cleared after the switch so the cycle calls above still see the recorded row.
    editing = false;
  }

  /**
   * Records the row before page 12 becomes active, since currentPage() changes as soon as openPage
   * runs.
   */
  private void beginEdit(int itemId) {
    editing = true;
    editTarget = itemId;
    editPage = activePage;
    editItem = currentPage().selection;
  }

  /**
   * Without an unbound key the edited map becomes board.keyMap and the page closes; otherwise the
   * warning page opens with page 17 as its return page.
   */
  private void applyKeyMap(boolean incomplete) {
    if (!incomplete) {
      engine.board.keyMap = editedKeyMap;
      goBack();
      return;
    }
    screenStack.requestState(18);
    openPage(18);
  }

  /**
   * Scans column 1 of every row and reports true if any of them is 0.
   */
  private boolean hasUnboundKey() {
    boolean hasZero = false;
    for (int i = 0; i < editedKeyMap.length; i++) {
      if (editedKeyMap[i][1] == 0) {
        hasZero = true;
      }
    }
    return hasZero;
  }

  /**
   * Keys -1 and -6 are kept for moving between rows and are never bound.
   */
  private void bindKey(int key) {
    if (key != -1 && key != -6) {
      int altCode = 0;
      // The last alias row whose first column equals the key wins; with no match the key stays as
      // pressed.
      for (int i = 0; i < GameData.keyAliases.length; i++) {
        if (GameData.keyAliases[i][0] == key) {
          altCode = GameData.keyAliases[i][1];
        }
      }
      key = altCode == 0 ? key : altCode;
      // A key not listed in bindableKeys is ignored. The row's own key, bindableKeys at the
      // selection, receives the new binding, which assumes page 17's rows follow bindableKeys
      // order.
      for (int i = 0; i < GameData.bindableKeys.length; i++) {
        if (GameData.bindableKeys[i] == key) {
          GameHost.updateIndexTable(editedKeyMap, GameData.bindableKeys[currentPage().selection], key);
          refreshKeyLabels();
        }
      }
    }
    // Moving is re-sent with the raw code, which is what the state 17 cases check for.
    if (key == -1) {
      screenStack.update(-6, key);
    }
    if (key == -6) {
      screenStack.update(-7, key);
    }
  }

  /**
   * Puts the selection on the row of the current language; if none matches, the selection stays
   * where it was.
   */
  private void syncSelection() {
    int language = engine.getLanguage();
    for (int i = 0; i < GameData.flagLanguages.length; i++) {
      if (GameData.flagLanguages[i] == language) {
        currentPage().selection = i;
      }
    }
    refreshPage();
  }

  /**
   * Stores the old page on the new one before changing activePage; opening a page again overwrites
   * its return page and state.
   */
  private void openPage(int idx) {
    pages[idx].returnPage = activePage;
    activePage = idx;
    pages[idx].returnState = screenStack.currentState;
    updateScroll();
    layoutVisibleItems();
  }

  private void goBack() {
    // The return state is read before activePage changes; swapping the two lines would read the
    // return state of the page being returned to.
    screenStack.requestState(currentPage().returnState);
    activePage = currentPage().returnPage;
  }

  private int getPreviousState() {
    return currentPage().returnState;
  }

  /**
   * Question pages have no rows, so this returns 0 and layoutVisibleItems leaves them alone.
   */
  private int getItemCount() {
    if (currentPage().rowIds != null) {
      return currentPage().rowIds.length;
    }
    return 0;
  }

  private Preview currentPage() {
    return pages[activePage];
  }

  /**
   * With 6 items, moving back from 0 selects 5.
   */
  private void selectPrevious() {
    currentPage().selection--;
    if (currentPage().selection < 0) {
      currentPage().selection = getItemCount() - 1;
    }
    refreshPage();
  }

  /**
   * With 6 items, moving on from 5 selects 0.
   */
  private void selectNext() {
    currentPage().selection++;
    if (currentPage().selection > getItemCount() - 1) {
      currentPage().selection = 0;
    }
    refreshPage();
  }

  /**
   * With a font size of 10: topOffset 20, areaHeight 50 and a text area 30 high below the tiles,
   * with the tiles at y 71.
   */
  private void layoutBonuses() {
    int fontSize = engine.getFontSize(0);
    int topOffset = fontSize << 1;
    int areaHeight = fontSize * 5;
    int textHeight = areaHeight - topOffset;
    int text = bonusTexts[currentIndex];
    int sideArrowWidth = headerFrame.getImageParams(0)[2];
    int arrowWidth = footerFrame.getImageParams(0)[2];
    int arrowHeight = footerFrame.getImageParams(0)[3];
    scrollToItem(bonusTexts[currentIndex]);
    pages[10] = new Preview();
    engine.addTitle(pages[10]);
    engine.addFooter(pages[10]);
    pages[10].titleId = engine.addTopText(pages[10], engine.getString(21));
    engine.addRow(pages[10], areaHeight, 66);
    // One tile per bonusImageIds entry. Only the cell for currentIndex starts selected.
    pages[10].cellIds = new int[bonusImageIds.length];
    for (int idx = 0; idx < bonusImageIds.length; idx++) {
      pages[10].cellIds[idx] = engine.addTile(pages[10], bonusImageIds[idx], 9, screenWidth / 2, 66 + fontSize / 2, 100);
      pages[10].widgets[pages[10].cellIds[idx]].setVisible(false);
    }
    pages[10].widgets[pages[10].cellIds[currentIndex]].setVisible(true);
    // The text starts topOffset below the row top so the tiles above it stay clear.
    pages[10].scrollId = engine.addWidget(pages[10], text, 17, topOffset + 66, scrollOffset, textHeight);
    pages[10].leftArrow = engine.addTile(pages[10], 49, 0, 17, 66, 400);
    pages[10].rightArrow = engine.addTile(pages[10], 49, 1, screenWidth - 17 - sideArrowWidth, 66, 400);
    pages[10].upArrow = engine.addTile(pages[10], 48, 0, screenWidth - 17 - arrowWidth, topOffset + 66, 400);
    pages[10].downArrow = engine.addTile(pages[10], 48, 1, screenWidth - 17 - arrowWidth, textHeight + 66 - arrowHeight + topOffset, 400);
  }

  /**
   * Same layout as the help pages, five font lines tall, with aboutText as the scrolled text.
   */
  private void layoutAbout() {
    int fontSize = engine.getFontSize(0) * 5;
    int frameWidth = footerFrame.getImageParams(0)[2];
    int scrollWidth = footerFrame.getImageParams(0)[3];
    scrollToItem(aboutText);
    pages[3] = new Preview();
    engine.addTitle(pages[3]);
    engine.addFooter(pages[3]);
    pages[3].titleId = engine.addTopText(pages[3], engine.getString(21));
    engine.addRow(pages[3], fontSize, 66);
    pages[3].scrollId = engine.addWidget(pages[3], aboutText, 17, 66, scrollOffset, fontSize);
    pages[3].upArrow = engine.addTile(pages[3], 48, 0, screenWidth - 17 - frameWidth, 66, 400);
    pages[3].downArrow = engine.addTile(pages[3], 48, 1, screenWidth - 17 - frameWidth, fontSize + 66 - scrollWidth, 400);
  }

  /**
   * Page 5 shows a heading row and then two columns of the same height: names at x 17 and scores
   * from the middle of the screen.
   */
  private void layoutScores() {
    int fontSize = engine.getFontSize(0);
    int totalHeight = fontSize << 2;
    int rowHeight = getRowHeight();
    int frameWidth = footerFrame.getImageParams(0)[2];
    int frameHeight = footerFrame.getImageParams(0)[3];
    pages[5] = new Preview();
    engine.addTitle(pages[5]);
    engine.addFooter(pages[5]);
    pages[5].titleId = engine.addTopText(pages[5], engine.getString(21));
    engine.addRow(pages[5], fontSize * 5, 66);
    String label = engine.getString(2);
    // bodyId holds the heading from string 2, placed at the top of the area.
    pages[5].bodyId = pages[5].addTextItem(engine, label, 0, screenWidth / 2, 66, screenWidth, rowHeight, 17, 110);
    // namesId and scoresId are the widgets that setScrollBoth and refreshScoreTexts update
    // together.
    pages[5].namesId = engine.addWidget(pages[5], namesText, 17, rowHeight + 66, scrollOffset, totalHeight);
    pages[5].scoresId = engine.addWidget(pages[5], scoresText, 17 + screenWidth / 2, rowHeight + 66, scrollOffset, totalHeight);
    pages[5].upArrow = engine.addTile(pages[5], 48, 0, screenWidth - 17 - frameWidth, rowHeight + 66, 400);
    pages[5].downArrow = engine.addTile(pages[5], 48, 1, screenWidth - 17 - frameWidth, rowHeight + 66 + totalHeight - frameHeight, 400);
  }

  /**
   * Page 6 shows optionsMenuIds without 7, 89 and 79. Each removed id must be present, because
   * removeAt with index -1 overruns the shorter result. The rows left are 25, 40, 48, 59, 60 and
   * 62.
   */
  private void buildSettingsMenu() {
    int rowHeight = getRowHeight();
    int offsetY = 0;
    int labelWidth = engine.getImageWidth(19);
    pages[6] = new Preview();
    engine.addTitle(pages[6]);
    engine.addFooter(pages[6]);
    pages[6].titleId = engine.addTopText(pages[6], engine.getString(12));
    pages[6].subtitleId = engine.addBottomText(pages[6], engine.getString(11));
    pages[6].actions = optionsMenuIds;
    int hiddenIndex = -1;
    for (int i = 0; i < pages[6].actions.length; i++) {
      if (pages[6].actions[i] == 7) {
        hiddenIndex = i;
      }
    }
    pages[6].actions = removeAt(pages[6].actions, hiddenIndex);
    hiddenIndex = -1;
    for (int i = 0; i < pages[6].actions.length; i++) {
      if (pages[6].actions[i] == 89) {
        hiddenIndex = i;
      }
    }
    pages[6].actions = removeAt(pages[6].actions, hiddenIndex);
    hiddenIndex = -1;
    for (int i = 0; i < pages[6].actions.length; i++) {
      if (pages[6].actions[i] == 79) {
        hiddenIndex = i;
      }
    }
    pages[6].actions = removeAt(pages[6].actions, hiddenIndex);
    // At most 5 rows are visible at a time; rowIds covers all the rows kept.
    int maxVisible = pages[6].actions.length;
    if (maxVisible > 5) {
      maxVisible = 5;
    }
    pages[6].visibleRows = new int[maxVisible];
    pages[6].rowIds = new int[pages[6].actions.length];
    initSelector(6);
    // Rows are first stacked at 66 + i * rowHeight; layoutVisibleItems later moves the visible
    // ones around the selection.
    for (int i = 0; i < pages[6].actions.length; i++) {
      String label = engine.getString(pages[6].actions[i]);
      if (pages[6].actions[i] == 7) {
        if (engine.isPlaying()) {
          label = engine.getString(56) + " " + engine.getString(10);
        } else {
          label = engine.getString(57);
        }
      }
      if (pages[6].actions[i] == 25) {
        if (engine.board.isSpawnEnabled()) {
          label = engine.getString(38);
        } else {
          label = engine.getString(39);
        }
      }
      if (pages[6].actions[i] == 48) {
        label = engine.getString(pages[6].actions[i]) + " " + engine.getString(pieceSetNameIds[engine.board.getPieceSet()]);
      }
      if (pages[6].actions[i] == 59) {
        if (engine.board.isGuideOn()) {
          label = engine.getString(59) + " " + engine.getString(9);
        } else {
          label = engine.getString(59) + " " + engine.getString(10);
        }
      }
      if (pages[6].actions[i] == 79) {
        if (engine.isVibrationEnabled()) {
          label = engine.getString(79) + " " + engine.getString(9);
        } else {
          label = engine.getString(79) + " " + engine.getString(10);
        }
      }
      if (pages[6].actions[i] == 89) {
        label = engine.getString(89) + " " + 0 + "%";
      }
      // The label width is taken from the tab image 19, so rows match the tab frames.
      pages[6].rowIds[i] = pages[6].addTextItem(engine, label, 0, screenWidth / 2, offsetY + 66, screenWidth, rowHeight, 17, 100);
      pages[6].setWidth(pages[6].rowIds[i], labelWidth);
      pages[6].fixLayout(pages[6].rowIds[i]);
      offsetY += rowHeight;
    }
  }

  /**
   * Five slots are centered on one character width measured with "W". With width 240 and a
   * 10-pixel W, x is 120 - 25 = 95 and the slots sit at 95, 105, 115, 125 and 135.
   */
  private void layoutNameEntry() {
    int rowHeight = getRowHeight();
    int charWidth = engine.measureText("W", 0);
    int charHeight = engine.getFontSize(0);
    int y = 66 + (charHeight << 2);
    int x = (screenWidth >> 1) - (letterIndex.length * charWidth >> 1);
    int frameWidth = footerFrame.getImageParams(0)[3];
    int frameHeight = headerFrame.getImageParams(0)[2];
    pages[11] = new Preview();
    engine.addTitle(pages[11]);
    engine.addFooter(pages[11]);
    pages[11].titleId = engine.addTopText(pages[11], engine.getString(21));
    pages[11].subtitleId = engine.addBottomText(pages[11], "A>a");
    engine.addRow(pages[11], rowHeight * 5, 66);
    // The label from string 15 sits one row down from the top; the score value is on the same line
    // just right of center.
    pages[11].addTextItem(engine, engine.getString(15), 0, charWidth * 3, 66 - (rowHeight >> 1) + 3 + rowHeight, this.screenWidth, this.screenHeight, 20, 100);
    pages[11].valueId = pages[11].addTextItem(engine, String.valueOf(engine.board.getScore()), 0, (this.screenWidth >> 1) + 24, 66 - (rowHeight >> 1) + 3 + rowHeight, this.screenWidth, this.screenHeight, 20, 100);
    // The up and down arrows start over slot 0; updateCursorArrows moves them to the cursor slot.
    pages[11].upArrow = engine.addTile(pages[11], 48, 0, x - 1, y - charHeight - frameWidth, 400);
    pages[11].downArrow = engine.addTile(pages[11], 48, 1, x - 1, y + (charHeight << 1) + 3, 400);
    pages[11].leftArrow = engine.addTile(pages[11], 49, 0, x - frameHeight - charWidth, y, 400);
    pages[11].rightArrow = engine.addTile(pages[11], 49, 1, x + (letterIndex.length + 1) * charWidth, y, 400);
    // Slots start empty and are filled by refreshNameField.
    pages[11].letterIds = new int[letterIndex.length];
    for (int i = 0; i < letterIndex.length; i++) {
      pages[11].letterIds[i] = pages[11].addTextItem(engine, "", 0, x + i * charWidth, y, charWidth, charHeight, 20, 100);
    }
  }

  private void layoutSavedGameQuestion() {
    int fontSize = engine.getTextHeight(savedGameText);
    pages[12] = new Preview();
    engine.addTitle(pages[12]);
    engine.addFooter(pages[12]);
    pages[12].titleId = engine.addTopText(pages[12], engine.getString(19));
    pages[12].subtitleId = engine.addBottomText(pages[12], engine.getString(20));
    engine.addRow(pages[12], fontSize, Config.screenHeight / 2);
    engine.addWidget(pages[12], savedGameText, 17, Config.screenHeight / 2, scrollOffset, fontSize);
  }

  /**
   * The language page has no footer, and its flags are centered near the top at y 10.
   */
  private void layoutLanguages() {
    pages[13] = new Preview();
    engine.addTitle(pages[13]);
    pages[13].titleId = engine.addTopText(pages[13], engine.getString(21));
    pages[13].subtitleId = engine.addBottomText(pages[13], engine.getString(11));
    pages[13].actions = languageIds;
    pages[13].rowIds = new int[languageIds.length];
    pages[13].iconIds = new int[flagImageIds.length];
    initSelector(13);
    initItems(13);
    // Flag sprites are added in flagImageIds order, so icon i belongs to row i.
    for (int i = 0; i < flagImageIds.length; i++) {
      int slotCode = flagImageIds[i];
      int slotWidth = engine.getImageWidth(slotCode);
      int slotHeight = engine.getImageHeight(slotCode);
      int slotX = (screenWidth - slotWidth) / 2;
      pages[13].iconIds[i] = pages[13].addSprite(engine, slotCode, slotX, 10, slotWidth, slotHeight, 20, 100);
    }
  }

  private void layoutResetScores() {
    int fontSize = engine.getTextHeight(resetScoresText);
    pages[15] = new Preview();
    engine.addTitle(pages[15]);
    engine.addFooter(pages[15]);
    pages[15].titleId = engine.addTopText(pages[15], engine.getString(19));
    pages[15].subtitleId = engine.addBottomText(pages[15], engine.getString(20));
    engine.addRow(pages[15], fontSize, Config.screenHeight / 2);
    engine.addWidget(pages[15], resetScoresText, 17, Config.screenHeight / 2, scrollOffset, fontSize);
  }

  /**
   * Controls page 16 with at most 5 rows visible.
   */
  private void layoutControls() {
    int rowHeight = getRowHeight();
    int offsetY = 0;
    int labelWidth = engine.getImageWidth(19);
    pages[16] = new Preview();
    engine.addTitle(pages[16]);
    engine.addFooter(pages[16]);
    pages[16].titleId = engine.addTopText(pages[16], engine.getString(12));
    pages[16].subtitleId = engine.addBottomText(pages[16], engine.getString(11));
    pages[16].actions = controlsMenuIds;
    pages[16].rowIds = new int[controlsMenuIds.length];
    int maxVisible = pages[16].actions.length;
    if (maxVisible > 5) {
      maxVisible = 5;
    }
    pages[16].visibleRows = new int[maxVisible];
    initSelector(16);
    for (int i = 0; i < pages[16].actions.length; i++) {
      String label = engine.getString(pages[16].actions[i]);
      // The label of 63 shows string 66 or 65 depending on board.useKeyMap, as selectItem does
      // after a toggle.
      if (controlsMenuIds[i] == 63) {
        if (engine.board.useKeyMap) {
          label = engine.getString(66);
        } else {
          label = engine.getString(65);
        }
      }
      pages[16].rowIds[i] = pages[16].addTextItem(engine, label, 0, screenWidth / 2, offsetY + 66, this.screenWidth, rowHeight, 17, 100);
      pages[16].setWidth(pages[16].rowIds[i], labelWidth);
      pages[16].fixLayout(pages[16].rowIds[i]);
      offsetY += rowHeight;
    }
  }

  /**
   * Key binding page 17 has no title, only the subtitle.
   */
  private void layoutKeys() {
    int rowHeight = getRowHeight();
    int offsetY = 0;
    int labelWidth = engine.getImageWidth(19);
    pages[17] = new Preview();
    engine.addTitle(pages[17]);
    engine.addFooter(pages[17]);
    pages[17].subtitleId = engine.addBottomText(pages[17], engine.getString(11));
    pages[17].actions = labelIds;
    pages[17].rowIds = new int[labelIds.length];
    int maxVisible = pages[17].actions.length;
    if (maxVisible > 5) {
      maxVisible = 5;
    }
    pages[17].visibleRows = new int[maxVisible];
    initSelector(17);
    for (int i = 0; i < pages[17].actions.length; i++) {
      // The first labels use keyNames at the row index; refreshKeyLabels later writes the names of
      // the keys actually bound.
      String label = engine.getString(pages[17].actions[i]) + " " + GameData.keyNames[i];
      pages[17].rowIds[i] = pages[17].addTextItem(engine, label, 0, screenWidth / 2, offsetY + 66, this.screenWidth, rowHeight, 17, 100);
      pages[17].setWidth(pages[17].rowIds[i], labelWidth);
      pages[17].fixLayout(pages[17].rowIds[i]);
      offsetY += rowHeight;
    }
  }

  /**
   * Unbound key warning, titled with string 80.
   */
  private void layoutUnboundKeys() {
    int fontSize = engine.getTextHeight(unboundKeyText);
    pages[18] = new Preview();
    engine.addTitle(pages[18]);
    engine.addFooter(pages[18]);
    pages[18].titleId = engine.addTopText(pages[18], engine.getString(80));
    pages[18].subtitleId = engine.addBottomText(pages[18], engine.getString(11));
    engine.addRow(pages[18], fontSize, Config.screenHeight / 2);
    engine.addWidget(pages[18], unboundKeyText, 17, Config.screenHeight / 2, scrollOffset, fontSize);
  }

  /**
   * New game question shown before the level picker.
   */
  private void layoutNewGameQuestion() {
    int fontSize = engine.getTextHeight(newGameText);
    pages[19] = new Preview();
    engine.addTitle(pages[19]);
    engine.addFooter(pages[19]);
    pages[19].titleId = engine.addTopText(pages[19], engine.getString(19));
    pages[19].subtitleId = engine.addBottomText(pages[19], engine.getString(20));
    engine.addRow(pages[19], fontSize, Config.screenHeight / 2);
    engine.addWidget(pages[19], newGameText, 17, Config.screenHeight / 2, scrollOffset, fontSize);
  }

  /**
   * Scoring text on page 20, laid out like the help pages.
   */
  private void layoutScoring() {
    int fontSize = engine.getFontSize(0) * 5;
    int frameWidth = footerFrame.getImageParams(0)[2];
    int frameHeight = footerFrame.getImageParams(0)[3];
    scrollToItem(scoringText);
    pages[20] = new Preview();
    engine.addTitle(pages[20]);
    engine.addFooter(pages[20]);
    pages[20].titleId = engine.addTopText(pages[20], engine.getString(21));
    engine.addRow(pages[20], fontSize, 66);
    pages[20].scrollId = engine.addWidget(pages[20], scoringText, 17, 66, scrollOffset, fontSize);
    pages[20].upArrow = engine.addTile(pages[20], 48, 0, screenWidth - 17 - frameWidth, 66, 400);
    pages[20].downArrow = engine.addTile(pages[20], 48, 1, screenWidth - 17 - frameWidth, fontSize + 66 - frameHeight, 400);
  }

  private int getRowHeight() {
    int fontSize = engine.getFontSize(0);
    // Font size plus 20 percent in integer math: a size of 11 gives 11 + 220 / 100 = 13, and 10
    // gives 12.
    return fontSize + fontSize * 20 / 100;
  }

  private void initItems(int idx) {
    int rowHeight = getRowHeight();
    // Rows start 5 pixels above y 66, while initSelector's tabs start 2 pixels above it.
    int offsetY = -5;
    int labelWidth = engine.getImageWidth(19);
    int labelHeight = engine.getImageHeight(19);
    pages[idx].rowIds = new int[pages[idx].actions.length];
    for (int i = 0; i < pages[idx].actions.length; i++) {
      String label = engine.getString(pages[idx].actions[i]);
      pages[idx].rowIds[i] = pages[idx].addTextBox(engine, label, 0, screenWidth / 2, offsetY + 66, screenWidth, rowHeight, 17);
      pages[idx].setWidth(pages[idx].rowIds[i], labelWidth);
      pages[idx].setHeight(pages[idx].rowIds[i], labelHeight);
      pages[idx].fixLayout(pages[idx].rowIds[i]);
      offsetY += rowHeight;
    }
    // visibleRows is sized here but filled by layoutVisibleItems.
    int maxVisible = pages[idx].actions.length;
    if (maxVisible > 5) {
      maxVisible = 5;
    }
    pages[idx].visibleRows = new int[maxVisible];
  }

  /**
   * At most 5 tab frames, whatever the number of items, since the list scrolls under them.
   */
  private void initSelector(int idx) {
    int offsetY = -2;
    int rowHeight = getRowHeight();
    int labelWidth = engine.getImageWidth(19);
    int labelHeight = engine.getImageHeight(19);
    int totalItems = pages[idx].actions.length;
    int maxVisible = totalItems;
    if (totalItems > 5) {
      maxVisible = 5;
    }
    pages[idx].tabIds = new int[maxVisible];
    // With 6 items the middle slot is 2; with 4 items it is 1, one above the true middle because
    // of the even count.
    int mid = 5 < totalItems ? 5 : totalItems;
    int midIndex = mid / 2;
    if (mid > 1 && mid % 2 == 0) {
      midIndex--;
    }
    for (int i = 0; i < maxVisible; i++) {
      // the middle slot uses the highlighted frame
      int slotLabel = i == midIndex ? 20 : 19;
      pages[idx].tabIds[i] = pages[idx].addSprite(engine, slotLabel, screenWidth / 2, offsetY + 66, engine.getImageWidth(slotLabel), engine.getImageHeight(slotLabel), 17, 100);
      // The gauge is added right after the middle tab; transitions hide it and refreshPage rewinds
      // it.
      if (i == midIndex) {
        pages[idx].gauge = engine.addTile(pages[idx], 53, 0, screenWidth / 2 + 1, offsetY + 66 + labelHeight / 2, 100);
      }
      pages[idx].setWidth(pages[idx].tabIds[i], labelWidth);
      pages[idx].setHeight(pages[idx].tabIds[i], labelHeight);
      pages[idx].fixLayout(pages[idx].tabIds[i]);
      offsetY += rowHeight;
    }
  }

  /**
   * For each row, looks up the map row for that row's bindable key, turns its bound key into an
   * index in bindableKeys and shows the matching name; a bound value of 0 gives "_".
   */
  private void refreshKeyLabels() {
    int keyIndex = -1;
    for (int i = 0; i < getItemCount(); i++) {
      for (int j = 0; j < editedKeyMap.length; j++) {
        if (editedKeyMap[j][0] == GameData.bindableKeys[i]) {
          for (int k = 0; k < GameData.bindableKeys.length; k++) {
            if (GameData.bindableKeys[k] == editedKeyMap[j][1]) {
              keyIndex = k;
            }
          }
          if (editedKeyMap[j][1] == 0) {
            keyIndex = -1;
          }
        }
      }
      if (keyIndex == -1) {
        setItemTextByIndex(currentPage(), i, engine.getString(GameData.keyLabelIds[i]) + " _");
      } else {
        setItemTextByIndex(currentPage(), i, engine.getString(GameData.keyLabelIds[i]) + " " + GameData.keyNames[keyIndex]);
      }
    }
  }

  /**
   * An empty input makes new int[-1] throw NegativeArraySizeException.
   */
  private static int[] removeLast(int[] in) {
    return removeAt(in, in.length - 1);
  }

  /**
   * Copies all entries except the one at index, in order: [25, 7, 89] with index 1 gives [25, 89].
   */
  private static int[] removeAt(int[] array, int index) {
    int[] result = new int[array.length - 1];
    int resultI = 0;
    for (int i = 0; i < array.length; i++) {
      if (i != index) {
        result[resultI++] = array[i];
      }
    }
    return result;
  }

  /**
   * Null title or subtitle becomes an empty string before being set.
   */
  private static void setPageText(Preview page, String title, String subtitle) {
    if (title == null) {
      title = "";
    }
    if (subtitle == null) {
      subtitle = "";
    }
    page.setText(page.titleId, title);
    page.setText(page.subtitleId, subtitle);
  }

  private static void setItemText(Preview page, int itemId, String label) {
    page.setText(itemId, label);
  }

  /**
   * index is the row position, translated to the widget id through rowIds.
   */
  private static void setItemTextByIndex(Preview page, int index, String label) {
    page.setText(page.rowIds[index], label);
  }

  /**
   * Repositions the visible rows, then sets the flags of page 13's icons from page 13's selection,
   * whichever page is current.
   */
  private void refreshPage() {
    if (currentPage().rowIds != null) {
      layoutVisibleItems();
      if (pages[13].iconIds != null) {
        for (int i = 0; i < pages[13].iconIds.length; i++) {
          setIconVisible(i, false);
        }
        setIconVisible(pages[13].selection, true);
      }
      Preview page = currentPage();
      for (int i = 0; i < page.rowIds.length; i++) {
        // Refits the row widgets after their text may have changed.
        page.widgets[page.rowIds[i]].fitToText();
      }
      // Restarts the gauge so it follows the new selection.
      currentPage().widgets[currentPage().gauge].rewind();
    }
  }

  /**
   * Writes the visibility flag of one row by its position, not by widget id.
   */
  private void setRowVisible(int index, boolean checked) {
    currentPage().setFlag(currentPage().rowIds[index], checked);
  }

  private void setIconVisible(int index, boolean checked) {
    pages[13].setFlag(pages[13].iconIds[index], checked);
  }

  /**
   * Hides every row, then shows up to 5 around the selection, wrapping at both ends.
   */
  private void layoutVisibleItems() {
    if (getItemCount() > 0) {
      for (int i = 0; i < getItemCount(); i++) {
        setRowVisible(i, false);
      }
      // With 6 items and selection 0, before and after are both 2, so rows 4, 5, 0, 1 and 2 are
      // shown; with 4 items before is 1, giving rows 3, 0, 1 and 2. Either way the selection lands
      // on the slot initSelector highlighted.
      int visibleCount = 5 < getItemCount() ? 5 : getItemCount();
      int after = visibleCount / 2;
      int slot = 0;
      int before = after;
      if (visibleCount > 1 && visibleCount % 2 == 0) {
        before--;
      }
      // rows around the selection wrap around both ends of the list
      for (int i = currentPage().selection - before; i <= currentPage().selection + after; i++) {
        int index = i;
        if (i < 0) {
          index = getItemCount() + i;
        } else if (i > getItemCount() - 1) {
          index = i - getItemCount();
        }
        setRowVisible(index, true);
        if (currentPage().visibleRows != null && slot < currentPage().visibleRows.length) {
          currentPage().visibleRows[slot++] = index;
        }
      }
      // Rows are then stacked top to bottom from 66 - 5 in the order just visited.
      int rowHeight = getRowHeight();
      int offsetY = -5;
      int first = currentPage().selection - before;
      int last = currentPage().selection + after;
      for (int i = first; i <= last; i++) {
        int index = i;
        if (i < 0) {
          index = getItemCount() + i;
        } else if (i > getItemCount() - 1) {
          index = i - getItemCount();
        }
        Preview page = currentPage();
        int rowId = currentPage().rowIds[index];
        if (page.widgets[rowId].isVisible()) {
          currentPage().setY(currentPage().rowIds[index], offsetY + 66);
          offsetY += rowHeight;
        }
      }
    }
  }

  /**
   * Scrolls the page's single scroll widget; pages without one use the scroll id they were built
   * with.
   */
  private void setScrollY(int y) {
    currentPage().setScroll(currentPage().scrollId, y);
  }

  /**
   * Moves both score columns by the same offset, keeping names and scores on the same lines.
   */
  private void setScrollBoth(int y) {
    currentPage().setScroll(currentPage().namesId, y);
    currentPage().setScroll(currentPage().scoresId, y);
  }

  /**
   * Replaces the scroll widget's text in place; used by the bonus pages when the pair changes.
   */
  private void setScrollText(int textId) {
    currentPage().setContent(currentPage().scrollId, textId);
  }

  private void setWidgetContent(int widgetId, int textId) {
    currentPage().setContent(widgetId, textId);
  }

  /**
   * Up is shown while one step toward 0 still fits. With step 12, offset 0 hides it and offset -12
   * shows it.
   */
  private void updateArrows() {
    if (scrollOffset + scrollStep <= 0) {
      currentPage().setFlag(currentPage().upArrow, true);
    } else {
      currentPage().setFlag(currentPage().upArrow, false);
    }
    // Down is shown while a full step stays within scrollMin: with scrollMin -50, offset -36 shows
    // it and -48 hides it.
    if (scrollOffset - scrollStep >= scrollMin) {
      currentPage().setFlag(currentPage().downArrow, true);
    } else {
      currentPage().setFlag(currentPage().downArrow, false);
    }
  }

  /**
   * Level arrows are shown while the level is below 9 and above 1 respectively.
   */
  private void updateLevelArrows() {
    if (engine.board.getLevel() < 9) {
      currentPage().setFlag(currentPage().upArrow, true);
    } else {
      currentPage().setFlag(currentPage().upArrow, false);
    }
    if (engine.board.getLevel() > 1) {
      currentPage().setFlag(currentPage().downArrow, true);
    } else {
      currentPage().setFlag(currentPage().downArrow, false);
    }
  }

  /**
   * Exactly one cell is selected on page 10. bonusImageIds must have at least pairCount entries.
   */
  private void updateSelection() {
    // Hides all tiles first, then shows the one at currentIndex.
    for (int i = 0; i < pages[10].cellIds.length; i++) {
      pages[10].widgets[pages[10].cellIds[i]].setVisible(false);
    }
    pages[10].widgets[pages[10].cellIds[currentIndex]].setVisible(true);
  }

  /**
   * Relabels id 7's row from engine.isPlaying, writing to the current page at page 6's index.
   */
  private void refreshPlayLabel() {
    for (int i = 0; i < pages[6].actions.length; i++) {
      if (pages[6].actions[i] == 7) {
        String label;
        if (engine.isPlaying()) {
          label = engine.getString(56) + " " + engine.getString(10);
        } else {
          label = engine.getString(57);
        }
        setItemTextByIndex(currentPage(), i, label);
      }
    }
  }

  /**
   * Rewraps the name and score lists to the full text width and swaps them into the current page's
   * two column widgets.
   */
  private void refreshScoreTexts() {
    int textWidth = screenWidth - 34;
    namesText = engine.wrapTextAt(engine.formatNames(), textWidth, "\n");
    scoresText = engine.wrapTextAt(engine.formatScores(), textWidth, "\n");
    setWidgetContent(currentPage().namesId, namesText);
    setWidgetContent(currentPage().scoresId, scoresText);
  }

  /**
   * Rewrites the score and all five letters; the blink counter advances once per call at the
   * cursor slot.
   */
  private void refreshNameField() {
    pages[11].setText(pages[11].valueId, String.valueOf(engine.board.getScore()));
    for (int i = 0; i < letterIndex.length; i++) {
      if (i == cursorIndex && cursorBlink) {
        if (letterCase[i] == 1) {
          String letter = GameData.upperLetters[letterIndex[i]] + "";
          pages[11].setText(pages[11].letterIds[i], letter);
        } else {
          String letter = GameData.lowerLetters[letterIndex[i]] + "";
          pages[11].setText(pages[11].letterIds[i], letter);
        }
        // Flip point of the blink, counted as described at cycleLimit.
        if (cycleCount > cycleLimit) {
          cursorBlink = !cursorBlink;
          cycleCount = -1;
        }
        cycleCount++;
        continue;
      }
      if (i == cursorIndex && !cursorBlink) {
        if (letterCase[i] == 1) {
          String letter = GameData.upperLetters[letterIndex[i]] + "";
          pages[11].setText(pages[11].letterIds[i], letter);
        } else {
          String letter = GameData.lowerLetters[letterIndex[i]] + "";
          pages[11].setText(pages[11].letterIds[i], letter);
        }
        if (cycleCount > cycleLimit) {
          cursorBlink = !cursorBlink;
          cycleCount = -1;
        }
        cycleCount++;
        continue;
      }
      // Slots away from the cursor are drawn in their own case and do not touch the blink counter.
      if (i != cursorIndex) {
        if (letterCase[i] == 1) {
          String letter = GameData.upperLetters[letterIndex[i]] + "";
          pages[11].setText(pages[11].letterIds[i], letter);
        } else {
          String letter = GameData.lowerLetters[letterIndex[i]] + "";
          pages[11].setText(pages[11].letterIds[i], letter);
        }
      }
    }
  }

  /**
   * Sets the case of the slot under the cursor and shows the direction of the next toggle in the
   * subtitle, "a>A" after switching to lower case.
   */
  private void toggleCase() {
    caseToggled = !caseToggled;
    if (caseToggled) {
      letterCase[cursorIndex] = 0;
      setPageText(pages[11], engine.getString(21), "a>A");
    } else {
      letterCase[cursorIndex] = 1;
      setPageText(pages[11], engine.getString(21), "A>a");
    }
  }

  /**
   * startX must match the x computed in layoutNameEntry, or the arrows drift off the letters. Left and
   * right arrows are hidden at the first and last slot, even though cursor movement wraps.
   */
  private void updateCursorArrows() {
    int charWidth = engine.measureText("W", 0);
    int startX = (screenWidth >> 1) - (letterIndex.length * charWidth >> 1);
    // With startX 95, a 10-pixel W and the cursor on slot 2, both arrows move to x 115.
    pages[11].setX(pages[11].upArrow, startX + cursorIndex * charWidth);
    pages[11].setX(pages[11].downArrow, startX + cursorIndex * charWidth);
    if (cursorIndex == 0) {
      pages[11].setFlag(pages[11].leftArrow, false);
    } else {
      pages[11].setFlag(pages[11].leftArrow, true);
    }
    if (cursorIndex == letterIndex.length - 1) {
      pages[11].setFlag(pages[11].rightArrow, false);
      return;
    }
    pages[11].setFlag(pages[11].rightArrow, true);
  }
}
