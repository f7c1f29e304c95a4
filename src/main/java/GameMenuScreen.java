/*
 * Builds and drives a set of MIDP menu panels for a game: buildMenus fills all 21 slots of the
 * menus array with MenuPanel objects made from GameCanvas texts, sprites and labels, then creates
 * the MenuStack that holds the current state id. onKeyPressed turns raw key codes into negative
 * action codes for menuStack.dispatch, and onCommand takes a state id, an action and a value and
 * moves a cursor, scrolls a text box, edits a five-character entry, rebinds keys or changes
 * settings. State ids and panel indices are separate numberings, so each transition pairs
 * menuStack.goTo(state) with openMenu(panel), and restoreMenu walks back using what openMenu
 * recorded. All scroll, blink, edit and animation state lives in fields shared by every panel, and
 * buildMenus must finish before any show, key or command method runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen implements CommandListener {
   /**
    * Item codes for the root list; buildMenus passes this through dropLast, so menus[0] shows only
    * 0, 51, 2, 6 and 37. Each code is both the string id that layoutMenu uses for the row label
    * and the case activateItem switches on.
    */
   private static final int[] rootItems = new int[]{0, 51, 2, 6, 37, 52};
   /**
    * Item codes for the pause list; dropLast leaves 1, 0, 51, 2 and 6 in menus[1], with the same
    * code-to-label and code-to-action meaning as rootItems.
    */
   private static final int[] pauseItems = new int[]{1, 0, 51, 2, 6, 52};
   /**
    * Used unchanged as the rows of menus[14], reached from item code 51.
    */
   private static final int[] pairItems = new int[]{4, 3};
   /**
    * Rows of the options panel menus[6]; buildMainMenu removes code 89 before building rows, so
    * the panel holds the other eight codes and shows five at a time.
    */
   private static final int[] optionItems = new int[]{25, 7, 89, 40, 48, 59, 60, 79, 62};
   /**
    * Rows of menus[13]; the cursor over these rows also indexes GameData.levelCodes in state 13
    * and infoLabelIds in refreshMenu, so both tables need an entry for each row.
    */
   private static final int[] settingsItems = new int[]{41, 42, 44, 43, 45, 46};
   private static final int[] controlItems = new int[]{63, 64};
   private static final int[] mainItems = new int[]{26, 23, 24, 92};
   /**
    * Only entry 0 is read, as the string id for the start-level title of menus[2].
    */
   private static final int[] backItems = new int[]{8};
   /**
    * Row labels of the key-binding panel menus[17]; refreshItemLabels and buildKeysMenu index
    * this, GameData.valueLabels and GameData.pairKeys by the same row number.
    */
   private static final int[] keyLabelIds = GameData.labelIds;
   private static final int[] infoLabelIds = GameData.infoIds;
   /**
    * Flat table read in pairs; buildMenus builds one level text from each odd entry (index 2i+1).
    */
   private static int[] levelOrder = GameData.levelPairs;
   /**
    * Integer halving, so a table of 10 entries gives 5 levels and a trailing unpaired entry is
    * ignored.
    */
   private static int levelCount = levelOrder.length / 2;
   /**
    * Static, so the chosen level survives between openings of the level panel and is shared by
    * every instance; nextLevel and prevLevel wrap it to stay within 0 to levelCount - 1.
    */
   private static int selectedLevel = 0;
   /**
    * One icon per entry is added to menus[10] and only the one at selectedLevel is shown, so this
    * needs at least levelCount entries.
    */
   private static final int[] hintLabelIds = GameData.hintIds;
   private GameCanvas canvas;
   private MenuStack menuStack;
   private int screenWidth;
   private int screenHeight;
   private int startPromptText;
   private int changePromptText;
   private int clearPromptText;
   private int versionLabel;
   private int scoreLabel;
   private int nameLabel;
   private int[] levelIds;
   private int timeLabel;
   private int dateLabel;
   private int unassignedPromptText;
   private int restartPromptText;
   private int urlLabel;
   /**
    * Vertical offset for the scrolling text of the active panel: 0 shows the top, more negative
    * values move the text up, and scrollUp and scrollDown keep it within scrollMin to 0.
    */
   private int scrollOffset;
   /**
    * Lowest allowed scrollOffset, computed by setScrollLimits; 0 when the text fits, so such text
    * never scrolls.
    */
   private int scrollMin;
   /**
    * Distance moved per scroll key, equal to the line height of the text last passed to
    * setScrollLimits.
    */
   private int scrollStep;
   /**
    * Used by updateScroll: 0 and 1 pick a clamp branch, and resetScroll sets -1 so neither runs.
    */
   private int scrollDirection;
   /**
    * updateScroll only acts while this is positive and subtracts the elapsed value from it each
    * call.
    */
   private int scrollTicks;
   /**
    * Working copy of the key pairs, loaded from the canvas when state 17 gets action -3;
    * applyChoice edits it, and exitOrSave copies it to settings.pairs only when no row has a zero
    * second value.
    */
   private int[][] pendingPairs;
   /**
    * True between beginEdit and finishEdit; toggleSound and cycleDifficulty then label the row
    * saved in savedIndex and savedCursor instead of the active panel's cursor row.
    */
   private boolean inEdit;
   /**
    * Item code (25 or 48) whose change finishEdit applies once the change prompt is confirmed.
    */
   private int pendingAction;
   private int savedIndex;
   private int savedCursor;
   /**
    * Guards canvas.startGame so that repeated confirms in state 10 start the game once; this class
    * never clears it.
    */
   private boolean gameStarted;
   /**
    * Column of the five-cell entry being edited, 0 to digitValues.length - 1.
    */
   private int cursorColumn;
   /**
    * Per-column index into GameData.upperChars or GameData.lowerChars; increment and decrement
    * wrap it using the length of upperChars.
    */
   private int[] digitValues;
   /**
    * Per-column case choice: 1 picks upperChars, any other value lowerChars, in both refreshDigits
    * and submitDigits.
    */
   private int[] digitCaseFlags;
   /**
    * Shared case toggle; toggleCase flips it and copies the result into the current column's flag.
    */
   private boolean lowerCase;
   private boolean blinkOn;
   /**
    * refreshDigits flips blinkOn once blinkCounter passes this, so with 10 the flag changes every
    * 12 refreshes.
    */
   private int blinkLimit;
   private int blinkCounter;
   private int[] difficultyLabels;
   /**
    * Panels indexed by panel number, which differs from the state ids used with menuStack; for
    * example state 9 shows menus[5] and state 7 shows menus[10].
    */
   private MenuPanel[] menus;
   /**
    * Index into menus of the panel that render draws and that getActiveMenu returns; openMenu and
    * restoreMenu are the only methods shown that change it.
    */
   private int activeMenuIndex;
   /**
    * Set while the slots and rows of the selection animation are moving; updateSelection uses it
    * to tell the start phase from the wait-for-stop phase.
    */
   private boolean animating;
   /**
    * Slot that focusNext shakes and updateSelection waits on; computed as in layoutFocusable so it
    * matches the slot that carries the marker.
    */
   private int centerIndex;
   /**
    * Set by confirmSelection and cleared by resumeFromPending, which then dispatches the deferred
    * action 1.
    */
   private boolean pendingSelect;
   /**
    * State id saved by saveSelection before entering state 20 and restored by confirmSelection.
    */
   private int savedState;
   /**
    * Kept for its frame widths: getFrame(0)[2] gives the width of the left and right arrows used
    * when placing texts and arrows.
    */
   private SpriteIcon sideArrowIcon;
   /**
    * Kept for its frame size: getFrame(0)[2] and [3] give the up and down arrow width and height
    * used in every scroll panel layout.
    */
   private SpriteIcon measureIcon;

   /**
    * Only stores the canvas and screen size and sets entry and blink defaults; no panel exists
    * until buildMenus runs. The entry starts as five cells, the first upper-case with value 1 and
    * the rest lower-case with value 0.
    */
   public GameMenuScreen(GameCanvas canvas) {
      this.digitValues = new int[]{1, 0, 0, 0, 0};
      this.digitCaseFlags = new int[]{1, 0, 0, 0, 0};
      this.lowerCase = false;
      this.blinkOn = true;
      this.blinkLimit = 10;
      this.difficultyLabels = GameData.cycleTable;
      this.menus = new MenuPanel[21];
      this.activeMenuIndex = 0;
      this.canvas = canvas;
      this.screenWidth = Config.SCREEN_WIDTH;
      this.screenHeight = Config.SCREEN_HEIGHT;
   }

   /**
    * Creates every panel in a fixed order, then the MenuStack; show, key and command methods all
    * need menuStack, so they must not run before this returns.
    */
   public final void buildMenus() {
      // The two icons are created first because their frame sizes feed the text widths and arrow
      // positions below.
      this.sideArrowIcon = new SpriteIcon(this.canvas, this.canvas.loadImage(62), 0, 0);
      this.measureIcon = new SpriteIcon(this.canvas, this.canvas.loadImage(61), 0, 0);
      // The screen width minus two 13-pixel margins, matching the x of 13 at which text rows are
      // placed; scroll texts also leave room for a side arrow.
      int fullWidth = this.screenWidth - 26;
      int textWidth = this.screenWidth - 26 - this.sideArrowIcon.getFrame(0)[2];
      this.nameLabel = this.canvas.addText(29, textWidth, "\\n");
      this.scoreLabel = this.canvas.addText(27, textWidth, "\\n");
      this.versionLabel = this.canvas.addText(this.canvas.getString(16) + " " + "1.8.29", textWidth, "\\n");
      this.urlLabel = this.canvas.addText(this.canvas.getString(93), textWidth, "\\n");
      this.levelIds = new int[levelCount];

      // For level i the text comes from levelOrder[2i + 1]; with i = 2 that is entry 5.
      for(int i = 0; i < levelCount; ++i) {
         this.levelIds[i] = this.canvas.addText(levelOrder[(i << 1) + 1], textWidth, "\n");
      }

      this.startPromptText = this.canvas.addText(18, fullWidth, "\n");
      this.changePromptText = this.canvas.addText(47, fullWidth, "\n");
      this.clearPromptText = this.canvas.addText(61, fullWidth, "\n");
      this.timeLabel = this.canvas.addText(this.canvas.timeKey(), fullWidth, "\n");
      this.dateLabel = this.canvas.addText(this.canvas.dateKey(), fullWidth, "\n");
      this.unassignedPromptText = this.canvas.addText(81, fullWidth, "\n");
      this.restartPromptText = this.canvas.addText(91, fullWidth, "\n");
      // Each panel follows the same pattern: attach it to the canvas, add its header labels, then
      // add rows, icons and texts whose returned ids are kept on the panel for later updates.
      this.menus[0] = new MenuPanel();
      this.canvas.attachPanel(this.menus[0]);
      this.canvas.attachFrame(this.menus[0]);
      this.menus[0].firstLabel = this.canvas.addLabel(this.menus[0], this.canvas.getString(12));
      this.menus[0].secondLabel = this.canvas.addRightLabel(this.menus[0], this.canvas.getString(5));
      // itemCodes must be set before layoutFocusable, which sizes the slot icons from it, and
      // before layoutMenu, which creates one row per code plus the visibleRows array.
      this.menus[0].itemCodes = dropLast(rootItems);
      this.layoutFocusable(0);
      this.layoutMenu(0);
      // computeRowHeight is 1.35 units rounded down, so rows in every list are spaced alike.
      int rowHeight = this.computeRowHeight();
      int arrowWidth = this.measureIcon.getFrame(0)[2];
      int arrowHeight = this.measureIcon.getFrame(0)[3];
      this.menus[2] = new MenuPanel();
      this.canvas.attachPanel(this.menus[2]);
      this.canvas.attachFrame(this.menus[2]);
      this.menus[2].firstLabel = this.canvas.addLabel(this.menus[2], this.canvas.getString(21));
      this.menus[2].secondLabel = this.canvas.addRightLabel(this.menus[2], this.canvas.getString(22));
      // The up arrow sits just above the second row, the title on the third row and the down arrow
      // below the fourth; with rowHeight 18 and arrowHeight 8 that puts them at y 69, 95 and 121.
      this.menus[2].upArrow = this.canvas.addIcon(this.menus[2], 61, 0, this.screenWidth / 2 - arrowWidth / 2, rowHeight + 59 - arrowHeight, 400);
      // The title joins a string with the canvas's current start level; state 3 rewrites it
      // whenever that level changes.
      this.menus[2].titleId = this.menus[2].addText(this.canvas, this.canvas.getString(backItems[0]) + " " + this.canvas.settings.getStartLevel(), 1, this.screenWidth / 2, 59 + (rowHeight << 1), this.screenWidth, rowHeight, 17);
      this.menus[2].downArrow = this.canvas.addIcon(this.menus[2], 61, 1, this.screenWidth / 2 - arrowWidth / 2, 59 + rowHeight * 3 + arrowHeight, 400);
      this.menus[1] = new MenuPanel();
      this.canvas.attachPanel(this.menus[1]);
      this.canvas.attachFrame(this.menus[1]);
      this.menus[1].firstLabel = this.canvas.addLabel(this.menus[1], this.canvas.getString(12));
      this.menus[1].secondLabel = this.canvas.addRightLabel(this.menus[1], this.canvas.getString(5));
      this.menus[1].itemCodes = dropLast(pauseItems);
      this.layoutFocusable(1);
      this.layoutMenu(1);
      this.menus[14] = new MenuPanel();
      this.canvas.attachPanel(this.menus[14]);
      this.canvas.attachFrame(this.menus[14]);
      this.menus[14].firstLabel = this.canvas.addLabel(this.menus[14], this.canvas.getString(12));
      this.menus[14].secondLabel = this.canvas.addRightLabel(this.menus[14], this.canvas.getString(11));
      this.menus[14].itemCodes = pairItems;
      this.layoutFocusable(14);
      this.layoutMenu(14);
      this.menus[4] = new MenuPanel();
      this.canvas.attachPanel(this.menus[4]);
      this.canvas.attachFrame(this.menus[4]);
      this.menus[4].firstLabel = this.canvas.addLabel(this.menus[4], this.canvas.getString(12));
      this.menus[4].secondLabel = this.canvas.addRightLabel(this.menus[4], this.canvas.getString(11));
      this.menus[4].itemCodes = mainItems;
      this.layoutFocusable(4);
      this.layoutMenu(4);
      // Scroll boxes are six units tall, starting at y 59 just below the header.
      int boxHeight = this.canvas.getUnit(0) * 6;
      arrowWidth = this.measureIcon.getFrame(0)[2];
      // Resets scrollOffset to 0 and sets the limits for the score text, so the row added below
      // starts at the top of its text.
      this.setScrollLimits(this.scoreLabel);
      this.menus[8] = new MenuPanel();
      this.canvas.attachPanel(this.menus[8]);
      this.canvas.attachFrame(this.menus[8]);
      this.menus[8].firstLabel = this.canvas.addLabel(this.menus[8], this.canvas.getString(21));
      this.canvas.setPanelSize(this.menus[8], boxHeight, 59);
      this.menus[8].screenTextId = this.canvas.addRow(this.menus[8], this.scoreLabel, 13, 59, this.scrollOffset, boxHeight);
      this.menus[8].upArrow = this.canvas.addIcon(this.menus[8], 61, 0, this.screenWidth - 13 - arrowWidth, 59, 400);
      // Scroll panels put both arrows at the right edge, 13 pixels in, the up arrow at the top of
      // the box and the down arrow near its bottom.
      this.menus[8].downArrow = this.canvas.addIcon(this.menus[8], 61, 1, this.screenWidth - 13 - arrowWidth, boxHeight + 59 - this.canvas.spriteHeight(47) / 2, 400);
      boxHeight = this.canvas.getUnit(0) * 6;
      arrowWidth = this.measureIcon.getFrame(0)[2];
      arrowHeight = this.measureIcon.getFrame(0)[3];
      this.setScrollLimits(this.nameLabel);
      this.menus[9] = new MenuPanel();
      this.canvas.attachPanel(this.menus[9]);
      this.canvas.attachFrame(this.menus[9]);
      this.menus[9].firstLabel = this.canvas.addLabel(this.menus[9], this.canvas.getString(21));
      this.canvas.setPanelSize(this.menus[9], boxHeight, 59);
      this.menus[9].screenTextId = this.canvas.addRow(this.menus[9], this.nameLabel, 13, 59, this.scrollOffset, boxHeight);
      this.menus[9].upArrow = this.canvas.addIcon(this.menus[9], 61, 0, this.screenWidth - 13 - arrowWidth, 59, 400);
      this.menus[9].downArrow = this.canvas.addIcon(this.menus[9], 61, 1, this.screenWidth - 13 - arrowWidth, boxHeight + 59 - arrowHeight, 400);
      // The helpers below fill the remaining panel slots; each uses the shared scrollOffset left
      // at 0 by its own or an earlier setScrollLimits call.
      this.buildLevelMenu();
      this.buildVersionMenu();
      this.buildOptionsMenu();
      this.buildMainMenu();
      int promptHeight = this.canvas.getTextHeight(this.startPromptText);
      this.menus[7] = new MenuPanel();
      this.canvas.attachPanel(this.menus[7]);
      this.canvas.attachFrame(this.menus[7]);
      this.menus[7].firstLabel = this.canvas.addLabel(this.menus[7], this.canvas.getString(19));
      this.menus[7].secondLabel = this.canvas.addRightLabel(this.menus[7], this.canvas.getString(20));
      // Confirmation prompts are one text block placed at half the canvas height, with the panel
      // sized to that text's height.
      this.canvas.setPanelSize(this.menus[7], promptHeight, GameCanvas.canvasHeight / 2);
      this.canvas.addRow(this.menus[7], this.startPromptText, 13, GameCanvas.canvasHeight / 2, this.scrollOffset, promptHeight);
      this.buildOptionsMenu();
      this.buildDigitMenu();
      this.buildChangeMenu();
      this.buildInfoMenu();
      this.buildClearMenu();
      this.buildControlsMenu();
      this.buildKeysMenu();
      this.buildUnassignedMenu();
      this.buildRestartMenu();
      this.buildUrlMenu();
      // Lays out the rows of menus[0], since activeMenuIndex is still 0 here.
      this.layoutVisibleItems();
      // Created last, after every panel exists.
      this.menuStack = new MenuStack(this);
   }

   /**
    * Passes command as the value of action -1; scroll states hand that value to updateScroll,
    * state 20 steps the selection animation, and list states call activate on their panel.
    */
   public final void sendCommand(int command) {
      this.menuStack.dispatch(-1, command);
   }

   /**
    * Resets the entry cursor to the first cell and opens the five-cell entry panel (state 11,
    * menus[11]).
    */
   public final void showHelp() {
      this.cursorColumn = 0;
      this.menuStack.goTo(11);
      this.openMenu(11);
   }

   public final void showMainMenu() {
      this.menuStack.goTo(0);
      this.openMenu(0);
   }

   /**
    * State 9 with menus[5], the panel with two scrolling text columns.
    */
   public final void showOptions() {
      this.menuStack.goTo(9);
      this.openMenu(5);
   }

   /**
    * State 3 with menus[2], where the start level is chosen before the game begins.
    */
   private void showConfirm() {
      this.menuStack.goTo(3);
      this.openMenu(2);
   }

   /**
    * State 1 with the pause list menus[1].
    */
   public final void showGameScreen() {
      this.menuStack.goTo(1);
      this.openMenu(1);
   }

   /**
    * Draws nothing while the active slot is empty, which is the case until buildMenus has created
    * menus[0].
    */
   public final void render(Graphics graphics) {
      if (this.getActiveMenu() != null) {
         this.getActiveMenu().render(graphics);
      }

   }

   /**
    * When menuStack.canAct(17) holds, the raw key also goes to the stack as action 0, which state
    * 17 hands to applyChoice for key rebinding; the switch below still runs, so the key is
    * dispatched a second time as navigation.
    */
   public final void onKeyPressed(int key) {
      if (this.menuStack.canAct(17)) {
         this.menuStack.dispatch(0, key);
      }

      // Several raw codes map to each action: -7 gives -5, handled as back; -6, -5 and 53 give -4,
      // handled as select; -4 and 54 give -9; -3 and 52 give -8; -2 and 56 give -7, handled as
      // down; -1 and 50 give -6, handled as up. Other keys send nothing.
      switch(key) {
      case -7:
         this.menuStack.dispatch(-5, 0);
         break;
      case -6:
      case -5:
      case 53:
         this.menuStack.dispatch(-4, 0);
         break;
      case -4:
      case 54:
         this.menuStack.dispatch(-9, 0);
         break;
      case -3:
      case 52:
         this.menuStack.dispatch(-8, 0);
         break;
      case -2:
      case 56:
         this.menuStack.dispatch(-7, 0);
         break;
      case -1:
      case 50:
         this.menuStack.dispatch(-6, 0);
         break;
      default:
         return;
      }

   }

   /**
    * menuId is a state id, not a panel index. States 0, 1, 4 and 14 are lists with the selection
    * animation; 5, 6, 8 and 21 are scroll texts; 7 is level info; 9 holds two text columns; 11 is
    * the character entry; 17 is key rebinding; 20 is the animation itself; the rest are lists or
    * yes/no prompts.
    */
   public final void onCommand(int menuId, int action, int value) {
      switch(menuId) {
      // List states: up and down move the wrapping cursor, -4 starts the selection animation
      // through saveSelection, and -3 runs any activation that confirmSelection left pending.
      case 0:
         switch(action) {
         case -7:
            this.moveDown();
            break;
         case -6:
            this.moveUp();
            break;
         case -5:
            this.showLevelSelect();
            break;
         case -4:
            this.saveSelection();
            break;
         case -3:
            this.resumeFromPending();
            break;
         case -1:
            this.getActiveMenu().activate();
            break;
         case 1:
            this.activateItem();
         }

         return;
      case 1:
         switch(action) {
         case -7:
            this.moveDown();
            break;
         case -6:
            this.moveUp();
            break;
         case -5:
            this.showLevelSelect();
            break;
         case -4:
            this.saveSelection();
            break;
         case -3:
            this.resumeFromPending();
            break;
         case -1:
            this.getActiveMenu().activate();
            break;
         case 1:
            this.activateItem();
         }

         return;
      // Options list (menus[6]): select acts at once through activateItem without the animation,
      // back returns to the previous panel, and -3 rewrites the save, sound and difficulty labels
      // from current settings.
      case 2:
         switch(action) {
         case -7:
            this.moveDown();
            break;
         case -6:
            this.moveUp();
            break;
         case -5:
            this.restoreMenu();
            break;
         case -4:
            this.activateItem();
            break;
         case -3:
            this.refreshOptionLabels();
            break;
         case -1:
            this.getActiveMenu().activate();
         }

         return;
      // Start-level chooser: the down and up actions step the canvas option and rewrite the title
      // with the new value, and confirming stops the running flag, shows the pause list and
      // resumes the game.
      case 3:
         switch(action) {
         case -7:
            this.canvas.nextOption();
            this.updateLevelArrows();
            setTextAt(this.getActiveMenu(), this.getActiveMenu().titleId, this.canvas.getString(8) + " " + this.canvas.getStatusValue());
            return;
         case -6:
            this.canvas.prevOption();
            this.updateLevelArrows();
            setTextAt(this.getActiveMenu(), this.getActiveMenu().titleId, this.canvas.getString(8) + " " + this.canvas.getStatusValue());
            return;
         case -5:
            this.restoreMenu();
            return;
         case -4:
            // setRunning(false) here contrasts with item 37 in activateItem, which resumes with
            // setRunning(true).
            this.canvas.setRunning(false);
            this.menuStack.goTo(1);
            this.openMenu(1);
            this.canvas.resumeGame();
            return;
         case -3:
            this.updateLevelArrows();
            this.menus[2].setLabelText(this.menus[2].titleId, this.canvas.getString(backItems[0]) + " " + this.canvas.settings.getStartLevel());
            return;
         default:
            return;
         }
      case 4:
         switch(action) {
         case -7:
            this.moveDown();
            break;
         case -6:
            this.moveUp();
            break;
         case -5:
            this.restoreMenu();
            break;
         case -4:
            this.saveSelection();
            break;
         case -3:
            this.resumeFromPending();
            break;
         case -1:
            this.getActiveMenu().activate();
            break;
         case 1:
            this.activateItem();
         }

         return;
      // Scroll text states follow one pattern: down and up move by one line and update the arrows,
      // -4 returns, and -3 resets the limits for the panel's own text so the arrows match it.
      case 5:
         switch(action) {
         case -7:
            this.scrollForward();
            return;
         case -6:
            this.scrollBack();
            return;
         case -5:
         default:
            break;
         case -4:
            this.restoreMenu();
            return;
         case -3:
            this.setScrollLimits(this.scoreLabel);
            this.updateScrollArrows();
            break;
         case -1:
            this.updateScroll(value);
         }

         return;
      case 6:
         switch(action) {
         case -7:
            this.scrollForward();
            return;
         case -6:
            this.scrollBack();
            return;
         case -5:
         default:
            break;
         case -4:
            this.restoreMenu();
            return;
         case -3:
            this.setScrollLimits(this.nameLabel);
            this.updateScrollArrows();
            break;
         case -1:
            this.updateScroll(value);
         }

         return;
      // Level info: actions -9 and -8 switch to the previous or next level text, and the other
      // actions scroll the current level text.
      case 7:
         switch(action) {
         case -9:
            this.prevLevel();
            return;
         case -8:
            this.nextLevel();
            return;
         case -7:
            this.scrollForward();
            return;
         case -6:
            this.scrollBack();
            return;
         case -5:
         default:
            break;
         case -4:
            this.restoreMenu();
            return;
         case -3:
            // The limits come from the text of the currently selected level, since selectedLevel
            // persists between visits.
            this.setScrollLimits(this.levelIds[selectedLevel]);
            this.updateScrollArrows();
            break;
         case -1:
            this.updateScroll(value);
            return;
         }

         return;
      case 8:
         switch(action) {
         case -7:
            this.scrollForward();
            return;
         case -6:
            this.scrollBack();
            return;
         case -5:
         default:
            break;
         case -4:
            this.restoreMenu();
            return;
         case -3:
            this.setScrollLimits(this.versionLabel);
            this.updateScrollArrows();
            break;
         case -1:
            this.updateScroll(value);
         }

         return;
      // Two-column panel: scrolling moves both the time and date columns together, and -4 goes to
      // the main menu instead of back.
      case 9:
         switch(action) {
         case -7:
            this.scrollDown();
            this.setColumnsY(this.scrollOffset);
            this.updateScrollArrows();
            return;
         case -6:
            this.scrollUp();
            this.setColumnsY(this.scrollOffset);
            this.updateScrollArrows();
            return;
         default:
            break;
         case -4:
            this.showMainMenu();
            return;
         case -3:
            // Rebuilds the two texts before their limits are computed; the second setScrollLimits
            // call overwrites the first, so the date text's height sets the range for both
            // columns.
            this.loadLabels();
            this.setScrollLimits(this.timeLabel);
            this.setScrollLimits(this.dateLabel);
            this.updateScrollArrows();
            break;
         case -1:
            this.updateScroll(value);
         }

         return;
      // Start prompt: confirming starts the game once, guarded by gameStarted; back returns to the
      // previous panel.
      case 10:
         switch(action) {
         case -5:
            this.restoreMenu();
            break;
         case -4:
            if (!this.gameStarted) {
               this.gameStarted = true;
               this.canvas.startGame();
            }
         }

         return;
      // Character entry: -9 and -8 move the column, down and up step the character, -5 toggles
      // case, and -4 saves the entry and moves to the two-column panel.
      case 11:
         switch(action) {
         case -9:
            this.nextColumn();
            this.refreshDigits();
            this.updateDigitArrows();
            return;
         case -8:
            this.prevColumn();
            this.refreshDigits();
            this.updateDigitArrows();
            return;
         case -7:
            this.decrementDigit();
            this.refreshDigits();
            this.updateDigitArrows();
            return;
         case -6:
            this.incrementDigit();
            this.refreshDigits();
            this.updateDigitArrows();
            return;
         // Falls through to the break, so the cells are not redrawn until the next refresh.
         case -5:
            this.toggleCase();
         case -2:
         default:
            break;
         case -4:
            this.submitDigits();
            this.showOptions();
            break;
         case -3:
            this.refreshDigits();
            this.updateDigitArrows();
         }

         return;
      // Change prompt: confirming applies the edit saved by beginEdit and goes to the main menu;
      // back leaves the setting unchanged.
      case 12:
         switch(action) {
         case -5:
            this.restoreMenu();
            break;
         case -4:
            this.finishEdit();
            this.showMainMenu();
         default:
            return;
         }

         return;
      // State 13 list: on -3 the cursor jumps to the row whose level code matches the canvas
      // level, and confirming stores the code under the cursor as the new level before returning.
      case 13:
         switch(action) {
         case -7:
            this.moveDown();
            return;
         case -6:
            this.moveUp();
            return;
         case -5:
            this.restoreMenu();
            return;
         case -4:
            this.menuStack.goTo(this.getReturnState());
            // The cursor of menus[13] indexes GameData.levelCodes directly, so that table needs an
            // entry for every settingsItems row.
            this.canvas.setLevel(GameData.levelCodes[this.getActiveMenu().cursor]);
            this.restoreMenu();
            return;
         case -3:
            this.syncFromStorage();
            return;
         case -1:
            this.getActiveMenu().activate();
         default:
            return;
         }
      case 14:
         switch(action) {
         case -7:
            this.moveDown();
            break;
         case -6:
            this.moveUp();
            break;
         case -5:
            this.restoreMenu();
            break;
         case -4:
            this.saveSelection();
            break;
         case -3:
            this.resumeFromPending();
            break;
         case -1:
            this.getActiveMenu().activate();
            break;
         case 1:
            this.activateItem();
         }

         return;
      // Clear prompt: confirming clears the save and shows the main menu.
      case 15:
         switch(action) {
         case -5:
            this.restoreMenu();
            break;
         case -4:
            this.canvas.clearSave();
            this.showMainMenu();
         default:
            return;
         }

         return;
      // Controls list: select acts at once through activateItem, without the animation used by
      // states 0, 1, 4 and 14.
      case 16:
         switch(action) {
         case -7:
            this.moveDown();
            return;
         case -6:
            this.moveUp();
            return;
         case -5:
            this.restoreMenu();
            return;
         case -4:
            this.activateItem();
            return;
         case -3:
         default:
            break;
         case -1:
            this.getActiveMenu().activate();
         }

         return;
      // Key rebinding: -3 loads a fresh copy of the pairs and redraws the rows, action 0 applies a
      // pressed key, and back either commits the pairs or warns about unassigned ones.
      case 17:
         switch(action) {
         case -7:
            // Up and down only move here when the value is -2 or -1, which only applyChoice sends;
            // the plain navigation dispatch from onKeyPressed carries value 0, so one arrow press
            // moves the cursor once and not twice.
            if (value == -2) {
               this.moveDown();
            }
            break;
         case -6:
            if (value == -1) {
               this.moveUp();
            }
            break;
         case -5:
            this.exitOrSave(this.hasUnmatched());
            break;
         case -4:
         default:
            break;
         case -3:
            this.pendingPairs = this.canvas.loadPairs();
            this.refreshItemLabels();
            break;
         case -1:
            this.getActiveMenu().activate();
            break;
         case 0:
            this.applyChoice(value);
         }

         return;
      // Unassigned-key warning: confirming saves the game and shows the main menu; back returns to
      // the rebinding panel.
      case 18:
         switch(action) {
         case -5:
            this.restoreMenu();
            break;
         case -4:
            this.canvas.saveGame();
            this.showMainMenu();
         default:
            return;
         }

         return;
      // Restart prompt: confirming goes on to the start-level chooser.
      case 19:
         switch(action) {
         case -5:
            this.restoreMenu();
            break;
         case -4:
            this.showConfirm();
         default:
            return;
         }

         return;
      // Selection animation, entered from saveSelection: -3 starts the shake, each -1 tick
      // advances updateSelection, and action 1 arrives once every element has stopped.
      case 20:
         switch(action) {
         case -3:
            this.focusNext();
            return;
         case -1:
            this.updateSelection();
            return;
         case 1:
            this.confirmSelection();
         default:
            return;
         }
      case 21:
         switch(action) {
         case -7:
            this.scrollForward();
            break;
         case -6:
            this.scrollBack();
            break;
         case -5:
         default:
            return;
         case -4:
            this.restoreMenu();
            break;
         case -3:
            this.setScrollLimits(this.urlLabel);
            this.updateScrollArrows();
            break;
         case -1:
            this.updateScroll(value);
         }
      }

   }

   /**
    * Acts on the item code under the active panel's cursor; panels without itemCodes ignore the
    * call. Codes not listed here do nothing.
    */
   private void activateItem() {
      if (this.getActiveMenu().itemCodes != null) {
         switch(this.getActiveMenu().itemCodes[this.getActiveMenu().cursor]) {
         case 0:
            // With menuStack.canAct(1) the restart prompt (state 19) comes first; otherwise the
            // start-level chooser opens directly.
            if (this.menuStack.canAct(1)) {
               this.menuStack.goTo(19);
               this.openMenu(19);
            } else {
               this.showConfirm();
            }
            break;
         case 1:
            if (this.menuStack.canAct(1)) {
               this.canvas.toggleMusic();
            }
            break;
         case 2:
            this.menuStack.goTo(9);
            this.openMenu(5);
            break;
         case 3:
            this.menuStack.goTo(8);
            this.openMenu(3);
            break;
         case 4:
            this.menuStack.goTo(4);
            this.openMenu(4);
            break;
         case 6:
            this.menuStack.goTo(2);
            this.openMenu(6);
            break;
         case 7:
            // Reloads the level with the game paused, then rewrites the save row label so it
            // reflects canvas.hasSave afterwards.
            this.canvas.playSound(GameData.soundClick);
            this.canvas.pauseGame();
            this.canvas.loadLevel();
            this.canvas.beginAction(25);
            this.refreshSaveLabel();
            break;
         case 23:
            this.menuStack.goTo(5);
            this.openMenu(8);
            break;
         case 24:
            this.menuStack.goTo(6);
            this.openMenu(9);
            break;
         case 25:
            // While canvas.canReplay is set the change is deferred: beginEdit records the row and
            // the change prompt opens, and finishEdit applies it only on confirm.
            if (this.canvas.canReplay) {
               this.beginEdit(25);
               this.menuStack.goTo(12);
               this.openMenu(12);
            } else {
               this.toggleSound();
            }
            break;
         case 26:
            this.menuStack.goTo(7);
            this.openMenu(10);
            break;
         case 37:
            // When menuReady is set this opens the start-level chooser; otherwise the game resumes
            // in state 1 without calling openMenu, so the active panel stays as it was.
            if (this.canvas.menuReady) {
               this.showConfirm();
            } else {
               this.canvas.setRunning(true);
               this.menuStack.goTo(1);
               this.canvas.resumeGame();
            }
            break;
         case 40:
            this.menuStack.goTo(13);
            this.openMenu(13);
            break;
         case 48:
            if (this.canvas.canReplay) {
               this.beginEdit(48);
               this.menuStack.goTo(12);
               this.openMenu(12);
            } else {
               this.cycleDifficulty();
            }
            break;
         case 51:
            this.menuStack.goTo(14);
            this.openMenu(14);
            break;
         case 52:
            this.canvas.exitApp();
            break;
         case 59:
            // Toggle rows write their own label at the cursor row, using the same string pairs as
            // buildMainMenu so the built and toggled labels agree.
            this.canvas.settings.setEffectsOn(!this.canvas.settings.isEffectsOn());
            if (this.canvas.settings.isEffectsOn()) {
               setItemLabel(this.getActiveMenu(), this.getActiveMenu().cursor, this.canvas.getString(59) + " " + this.canvas.getString(9));
            } else {
               setItemLabel(this.getActiveMenu(), this.getActiveMenu().cursor, this.canvas.getString(59) + " " + this.canvas.getString(10));
            }
            break;
         case 60:
            this.menuStack.goTo(15);
            this.openMenu(15);
            break;
         case 62:
            this.menuStack.goTo(16);
            this.openMenu(16);
            break;
         case 63:
            this.canvas.settings.altControls = !this.canvas.settings.altControls;
            if (this.canvas.settings.altControls) {
               setItemLabel(this.getActiveMenu(), this.getActiveMenu().cursor, this.canvas.getString(66));
            } else {
               setItemLabel(this.getActiveMenu(), this.getActiveMenu().cursor, this.canvas.getString(65));
            }
            break;
         case 64:
            this.menuStack.goTo(17);
            this.openMenu(17);
            break;
         case 79:
            this.canvas.setVibrateOn(!this.canvas.isVibrateOn());
            // vibrate(1000) runs only when vibration has just been switched on, as immediate
            // feedback.
            if (this.canvas.isVibrateOn()) {
               this.canvas.vibrate(1000);
            }

            if (this.canvas.isVibrateOn()) {
               setItemLabel(this.getActiveMenu(), this.getActiveMenu().cursor, this.canvas.getString(79) + " " + this.canvas.getString(9));
            } else {
               setItemLabel(this.getActiveMenu(), this.getActiveMenu().cursor, this.canvas.getString(79) + " " + this.canvas.getString(10));
            }
            break;
         case 89:
            // Rewrites the row with a fixed 0 percent; this code is removed from menus[6] by
            // buildMainMenu, so it only applies to a panel that still lists it.
            setItemLabel(this.getActiveMenu(), this.getActiveMenu().cursor, this.canvas.getString(89) + " " + 0 + "%");
            break;
         case 92:
            this.menuStack.goTo(21);
            this.openMenu(20);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Remembers the current state so confirmSelection can return to it, then enters the animation
    * state 20.
    */
   private void saveSelection() {
      this.savedState = this.menuStack.currentId;
      this.menuStack.goTo(20);
   }

   /**
    * Hides the selection marker and starts a shake on the centre slot and on the cursor's row. The
    * centre index comes from the shown row count: 5 rows give 2, 4 give 1, 2 or 1 give 0.
    */
   private void focusNext() {
      this.getActiveMenu().elements[this.getActiveMenu().markerId].setVisible(false);
      int visible = 5 < this.getItemCount() ? 5 : this.getItemCount();
      this.centerIndex = visible / 2;
      if (visible > 1 && visible % 2 == 0) {
         --this.centerIndex;
      }

      this.getActiveMenu().elements[this.getActiveMenu().slotIds[this.centerIndex]].startShake();
      this.getActiveMenu().elements[this.getActiveMenu().rowIds[this.getActiveMenu().cursor]].startShake();
   }

   /**
    * Called per tick in state 20. First pass: nothing is animating, so once the centre slot stops
    * shaking every slot and visible row starts moving, even positions with startMove(2) and odd
    * ones with startMove(3). Later passes: when the last slot and then all slots and rows have
    * stopped, action 1 is dispatched and the method returns early.
    */
   private void updateSelection() {
      if (this.animating && !this.getActiveMenu().elements[this.getActiveMenu().slotIds[this.getActiveMenu().slotIds.length - 1]].moving) {
         boolean allStopped = true;

         for(int i = 0; i < this.getActiveMenu().slotIds.length; ++i) {
            if (this.getActiveMenu().elements[this.getActiveMenu().slotIds[i]].moving) {
               allStopped = false;
            }
         }

         for(int i = 0; i < this.getActiveMenu().rowIds.length; ++i) {
            if (this.getActiveMenu().elements[this.getActiveMenu().rowIds[i]].moving) {
               allStopped = false;
            }
         }

         if (allStopped) {
            this.menuStack.dispatch(1, 0);
            return;
         }
      }

      if (!this.animating && !this.getActiveMenu().elements[this.getActiveMenu().slotIds[this.centerIndex]].shaking) {
         for(int i = 0; i < this.getActiveMenu().slotIds.length; ++i) {
            if (i % 2 == 0) {
               this.getActiveMenu().elements[this.getActiveMenu().slotIds[i]].startMove(2);
            } else {
               this.getActiveMenu().elements[this.getActiveMenu().slotIds[i]].startMove(3);
            }
         }

         // visibleRows holds the row indices in screen order as filled by layoutVisibleItems, so
         // the moved rows are exactly the ones on screen.
         for(int i = 0; i < this.getActiveMenu().visibleRows.length; ++i) {
            if (i % 2 == 0) {
               this.getActiveMenu().elements[this.getActiveMenu().rowIds[this.getActiveMenu().visibleRows[i]]].startMove(2);
            } else {
               this.getActiveMenu().elements[this.getActiveMenu().rowIds[this.getActiveMenu().visibleRows[i]]].startMove(3);
            }
         }

         this.animating = true;
      }

      this.getActiveMenu().activate();
   }

   /**
    * Completes the two-step selection: confirmSelection sets pendingSelect, and when the restored
    * list state gets action -3 this dispatches action 1, which those states handle with
    * activateItem. Clearing the flag first keeps a second -3 from activating twice.
    */
   private void resumeFromPending() {
      if (this.pendingSelect) {
         this.pendingSelect = false;
         this.menuStack.dispatch(1, 0);
      }

   }

   /**
    * Puts every moved element back, shows the marker again and returns to the state saved by
    * saveSelection, leaving pendingSelect set for the deferred activation.
    */
   private void confirmSelection() {
      // Positions are restored from the same visibleRows that updateSelection moved, which relies
      // on the cursor not changing while state 20 is active.
      for(int i = 0; i < this.getActiveMenu().slotIds.length; ++i) {
         this.getActiveMenu().elements[this.getActiveMenu().slotIds[i]].restorePosition();
      }

      for(int i = 0; i < this.getActiveMenu().visibleRows.length; ++i) {
         this.getActiveMenu().elements[this.getActiveMenu().rowIds[this.getActiveMenu().visibleRows[i]]].restorePosition();
      }

      this.animating = false;
      this.getActiveMenu().elements[this.getActiveMenu().markerId].setVisible(true);
      this.menuStack.goTo(this.savedState);
      this.pendingSelect = true;
   }

   /**
    * Opens the start prompt panel menus[7] under state 10.
    */
   private void showLevelSelect() {
      this.menuStack.goTo(10);
      this.openMenu(7);
   }

   /**
    * Wraps from the last character back to index 0; the upper-case table length bounds both cases,
    * so lowerChars needs at least as many entries.
    */
   private void incrementDigit() {
      ++this.digitValues[this.cursorColumn];
      if (this.digitValues[this.cursorColumn] > GameData.upperChars.length - 1) {
         this.digitValues[this.cursorColumn] = 0;
      }

   }

   /**
    * Wraps from 0 to the last index of upperChars.
    */
   private void decrementDigit() {
      --this.digitValues[this.cursorColumn];
      if (this.digitValues[this.cursorColumn] < 0) {
         this.digitValues[this.cursorColumn] = (byte)(GameData.upperChars.length - 1);
      }

   }

   /**
    * Wraps from the first column to the last; for five cells, 0 becomes 4.
    */
   private void prevColumn() {
      --this.cursorColumn;
      if (this.cursorColumn < 0) {
         this.cursorColumn = this.digitValues.length - 1;
      }

   }

   /**
    * Wraps from the last column back to 0.
    */
   private void nextColumn() {
      ++this.cursorColumn;
      if (this.cursorColumn > this.digitValues.length - 1) {
         this.cursorColumn = 0;
      }

   }

   /**
    * Builds the entry one cell at a time from the case table chosen by that cell's flag, turning
    * each '_' into a space, then saves it against the current score and commits it.
    */
   private void submitDigits() {
      String entry = "";

      for(byte i = 0; i < this.digitValues.length; ++i) {
         if (this.digitCaseFlags[i] == 1) {
            if (GameData.upperChars[this.digitValues[i]] == '_') {
               entry = entry + " ";
            } else {
               entry = entry + GameData.upperChars[this.digitValues[i]];
            }
         } else if (GameData.lowerChars[this.digitValues[i]] == '_') {
            entry = entry + " ";
         } else {
            entry = entry + GameData.lowerChars[this.digitValues[i]];
         }
      }

      this.canvas.saveEntry(this.canvas.settings.getScore(), entry);
      this.canvas.commitEntry();
   }

   /**
    * Sets the scroll range for one text: the view is three units tall, so with unit 10 and a
    * 100-pixel text scrollMin is 30 - 100 = -70, and with a 20-pixel text it is clamped to 0. Also
    * resets the offset to the top and sets the step to the text's line height.
    */
   private void setScrollLimits(int textId) {
      int viewHeight = this.canvas.getUnit(0) * 3;
      int lineHeight = this.canvas.getLineHeight(textId);
      this.scrollOffset = 0;
      this.scrollMin = viewHeight - this.canvas.getTextHeight(textId);
      if (this.scrollMin > 0) {
         this.scrollMin = 0;
      }

      this.scrollStep = lineHeight;
   }

   /**
    * Returns the panel's text and both columns to the top and disables updateScroll's direction
    * branches; openMenu calls this for every panel it opens.
    */
   private void resetScroll() {
      this.scrollOffset = 0;
      this.setColumnsY(this.scrollOffset);
      this.setSelectorY(this.scrollOffset);
      this.scrollDirection = -1;
   }

   /**
    * Scrolling back raises the offset toward 0, then moves the panel's text and redraws the
    * arrows.
    */
   private void scrollBack() {
      this.scrollUp();
      this.setSelectorY(this.scrollOffset);
      this.updateScrollArrows();
   }

   private void scrollForward() {
      this.scrollDown();
      this.setSelectorY(this.scrollOffset);
      this.updateScrollArrows();
   }

   /**
    * Adds one step and stops at 0, so the top of the text never moves below the top of the view.
    */
   private void scrollUp() {
      this.scrollOffset += this.scrollStep;
      if (this.scrollOffset > 0) {
         this.scrollOffset = 0;
      }

   }

   /**
    * Subtracts one step and stops at scrollMin; with step 12 and scrollMin -30, offsets go 0, -12,
    * -24, -30.
    */
   private void scrollDown() {
      this.scrollOffset -= this.scrollStep;
      if (this.scrollOffset < this.scrollMin) {
         this.scrollOffset = this.scrollMin;
      }

   }

   /**
    * Wraps to 0 after the last level, points the panel text at the new level's text, recomputes
    * its scroll range, shows only that level's icon and scrolls back to the top.
    */
   private void nextLevel() {
      ++selectedLevel;
      if (selectedLevel == levelCount) {
         selectedLevel = 0;
      }

      this.setSelectorFrame(this.levelIds[selectedLevel]);
      this.setScrollLimits(this.levelIds[selectedLevel]);
      this.updateLevelSelection();
      this.resetScroll();
      this.setSelectorY(this.scrollOffset);
      this.updateScrollArrows();
   }

   /**
    * Wraps from 0 to the last level and does the same updates as nextLevel.
    */
   private void prevLevel() {
      --selectedLevel;
      if (selectedLevel < 0) {
         selectedLevel = levelCount - 1;
      }

      this.setSelectorFrame(this.levelIds[selectedLevel]);
      this.setScrollLimits(this.levelIds[selectedLevel]);
      this.updateLevelSelection();
      this.resetScroll();
      this.updateScrollArrows();
   }

   /**
    * Runs only while scrollTicks is positive, counting it down by the elapsed value; direction 0
    * holds the offset at or above scrollMin and direction 1 at or below 0, then moves the text and
    * arrows to match.
    */
   private void updateScroll(int elapsed) {
      if (this.scrollTicks > 0) {
         this.scrollTicks -= elapsed;
         switch(this.scrollDirection) {
         case 0:
            if (this.scrollOffset >= this.scrollMin) {
               this.scrollOffset = this.scrollOffset;
               if (this.scrollOffset < this.scrollMin) {
                  this.scrollOffset = this.scrollMin;
               }

               this.setSelectorY(this.scrollOffset);
               this.updateScrollArrows();
            }
            break;
         case 1:
            if (this.scrollOffset <= 0) {
               this.scrollOffset = this.scrollOffset;
               if (this.scrollOffset > 0) {
                  this.scrollOffset = 0;
               }

               this.setSelectorY(this.scrollOffset);
               this.updateScrollArrows();
            }
         }

      }
   }

   /**
    * Flips the sound setting and writes the matching label; during an edit the label goes to the
    * row recorded by beginEdit, because the active panel is then the change prompt.
    */
   private void toggleSound() {
      int menuIndex = this.activeMenuIndex;
      int cursor = this.getActiveMenu().cursor;
      if (this.inEdit) {
         menuIndex = this.savedIndex;
         cursor = this.savedCursor;
      }

      this.canvas.settings.setSoundOn(!this.canvas.settings.isSoundOn());
      if (this.canvas.settings.isSoundOn()) {
         setItemLabel(this.menus[menuIndex], cursor, this.canvas.getString(38));
      } else {
         setItemLabel(this.menus[menuIndex], cursor, this.canvas.getString(39));
      }

   }

   /**
    * Steps the difficulty, wrapping to 0 after the last index of GameData.difficultyIds; with
    * three ids it goes 0, 1, 2, 0. The label reads difficultyLabels at the new index, so that
    * table must cover every difficulty.
    */
   private void cycleDifficulty() {
      int menuIndex = this.activeMenuIndex;
      int cursor = this.getActiveMenu().cursor;
      if (this.inEdit) {
         menuIndex = this.savedIndex;
         cursor = this.savedCursor;
      }

      if (this.canvas.settings.getDifficulty() == GameData.difficultyIds.length - 1) {
         this.canvas.setDifficulty(0);
      } else {
         this.canvas.setDifficulty(this.canvas.settings.getDifficulty() + 1);
      }

      setItemLabel(this.menus[menuIndex], cursor, this.canvas.getString(48) + " " + this.canvas.getString(this.difficultyLabels[this.canvas.settings.getDifficulty()]));
   }

   /**
    * Finds the rows of codes 25 and 48 in menus[6] and writes their labels into the active panel,
    * which in state 2 is menus[6]; the row indices come from menus[6] either way.
    */
   private void refreshOptionLabels() {
      this.refreshSaveLabel();
      int soundRow = -1;
      int difficultyRow = -1;

      for(int i = 0; i < this.menus[6].itemCodes.length; ++i) {
         if (this.menus[6].itemCodes[i] == 25) {
            soundRow = i;
         }

         if (this.menus[6].itemCodes[i] == 48) {
            difficultyRow = i;
         }
      }

      int menuIndex = this.activeMenuIndex;
      if (this.canvas.settings.isSoundOn()) {
         setItemLabel(this.menus[menuIndex], soundRow, this.canvas.getString(38));
      } else {
         setItemLabel(this.menus[menuIndex], soundRow, this.canvas.getString(39));
      }

      setItemLabel(this.menus[menuIndex], difficultyRow, this.canvas.getString(48) + " " + this.canvas.getString(this.difficultyLabels[this.canvas.settings.getDifficulty()]));
   }

   /**
    * Applies the change recorded by beginEdit, then clears canReplay and sets menuReady so later
    * presses of the same item act immediately. inEdit is cleared last because toggleSound and
    * cycleDifficulty read it to find the saved row.
    */
   private void finishEdit() {
      switch(this.pendingAction) {
      case 25:
         this.toggleSound();
         this.canvas.canReplay = false;
         this.canvas.menuReady = true;
         break;
      case 48:
         this.cycleDifficulty();
         this.canvas.canReplay = false;
         this.canvas.menuReady = true;
      }

      this.inEdit = false;
   }

   /**
    * Must run while the options panel is still active, so savedIndex and savedCursor refer to that
    * panel's row and not the prompt's.
    */
   private void beginEdit(int action) {
      this.inEdit = true;
      this.pendingAction = action;
      this.savedIndex = this.activeMenuIndex;
      this.savedCursor = this.getActiveMenu().cursor;
   }

   /**
    * Commits the working pairs only when every binding has a key; otherwise the warning prompt
    * (state 18) opens and settings.pairs is left unchanged.
    */
   private void exitOrSave(boolean unmatched) {
      if (!unmatched) {
         this.canvas.settings.pairs = this.pendingPairs;
         this.restoreMenu();
      } else {
         this.menuStack.goTo(18);
         this.openMenu(18);
      }
   }

   /**
    * True if any row's second value is 0, the value refreshItemLabels also treats as unassigned;
    * an empty pendingPairs gives false.
    */
   private boolean hasUnmatched() {
      boolean unmatched = false;

      for(int i = 0; i < this.pendingPairs.length; ++i) {
         if (this.pendingPairs[i][1] == 0) {
            unmatched = true;
         }
      }

      return unmatched;
   }

   /**
    * Keys -1 and -2 are only turned into up and down navigation. Any other key is first translated
    * through GameData.pairTable, with the last matching row winning and a zero result leaving the
    * key as pressed, and is then bound to the binding under the cursor if it appears in
    * GameData.pairKeys; a key not in pairKeys changes nothing.
    */
   private void applyChoice(int key) {
      if (key != -1 && key != -2) {
         int mapped = 0;

         for(int i = 0; i < GameData.pairTable.length; ++i) {
            if (GameData.pairTable[i][0] == key) {
               mapped = GameData.pairTable[i][1];
            }
         }

         key = mapped == 0 ? key : mapped;

         for(int i = 0; i < GameData.pairKeys.length; ++i) {
            if (GameData.pairKeys[i] == key) {
               GameCanvas.assignKey(this.pendingPairs, GameData.pairKeys[this.getActiveMenu().cursor], key);
               this.refreshItemLabels();
            }
         }
      }

      if (key == -1) {
         this.menuStack.dispatch(-6, key);
      }

      if (key == -2) {
         this.menuStack.dispatch(-7, key);
      }

   }

   /**
    * Moves the cursor to the row whose level code equals the canvas level, with the last match
    * winning; if none match the cursor is left where it was.
    */
   private void syncFromStorage() {
      int level = this.canvas.getLevel();

      for(int i = 0; i < GameData.levelCodes.length; ++i) {
         if (GameData.levelCodes[i] == level) {
            this.getActiveMenu().cursor = i;
         }
      }

      this.refreshMenu();
   }

   /**
    * Records the previous panel and the stack's current state on the new panel, makes it active,
    * scrolls it to the top and lays out its rows. Callers pair this with a goTo for the matching
    * state id.
    */
   private void openMenu(int menuId) {
      this.menus[menuId].savedParent = this.activeMenuIndex;
      this.activeMenuIndex = menuId;
      this.menus[menuId].savedPos = this.menuStack.currentId;
      this.resetScroll();
      this.layoutVisibleItems();
   }

   /**
    * savedPos is read before activeMenuIndex changes, so it comes from the panel being left, not
    * from its parent.
    */
   private void restoreMenu() {
      this.menuStack.goTo(this.getActiveMenu().savedPos);
      this.activeMenuIndex = this.getActiveMenu().savedParent;
   }

   private int getReturnState() {
      return this.getActiveMenu().savedPos;
   }

   /**
    * Panels without rowIds count as empty, which makes the cursor and layout helpers do nothing
    * for text-only panels.
    */
   private int getItemCount() {
      return this.getActiveMenu().rowIds != null ? this.getActiveMenu().rowIds.length : 0;
   }

   private MenuPanel getActiveMenu() {
      return this.menus[this.activeMenuIndex];
   }

   /**
    * Wraps from the first row to the last, then redraws the five-row window around the new cursor.
    */
   private void moveUp() {
      --this.getActiveMenu().cursor;
      if (this.getActiveMenu().cursor < 0) {
         this.getActiveMenu().cursor = this.getItemCount() - 1;
      }

      this.refreshMenu();
   }

   /**
    * Wraps from the last row to the first, then redraws the window.
    */
   private void moveDown() {
      ++this.getActiveMenu().cursor;
      if (this.getActiveMenu().cursor > this.getItemCount() - 1) {
         this.getActiveMenu().cursor = 0;
      }

      this.refreshMenu();
   }

   /**
    * Layout of the level panel: the top two units hold the level icon and the left and right
    * arrows, the text fills the remaining four units below them, and the up and down arrows sit at
    * the text's right edge. With unit 10 the text starts at y 79 and is 40 tall.
    */
   private void buildLevelMenu() {
      int unit = this.canvas.getUnit(0);
      int topGap = unit << 1;
      int boxHeight = unit * 6;
      int textHeight = boxHeight - topGap;
      int textId = this.levelIds[selectedLevel];
      int sideArrowWidth = this.sideArrowIcon.getFrame(0)[2];
      int arrowWidth = this.measureIcon.getFrame(0)[2];
      int arrowHeight = this.measureIcon.getFrame(0)[3];
      this.setScrollLimits(this.levelIds[selectedLevel]);
      this.menus[10] = new MenuPanel();
      this.canvas.attachPanel(this.menus[10]);
      this.canvas.attachFrame(this.menus[10]);
      this.menus[10].firstLabel = this.canvas.addLabel(this.menus[10], this.canvas.getString(21));
      this.canvas.setPanelSize(this.menus[10], boxHeight, 59);
      this.menus[10].levelElems = new int[hintLabelIds.length];

      // Every level icon is added at the same spot and hidden; only the selected one is then
      // shown, and updateLevelSelection keeps it that way.
      for(int i = 0; i < hintLabelIds.length; ++i) {
         this.menus[10].levelElems[i] = this.canvas.addIcon(this.menus[10], hintLabelIds[i], 9, this.screenWidth / 2, 59 + unit / 2, 100);
         this.menus[10].elements[this.menus[10].levelElems[i]].setVisible(false);
      }

      this.menus[10].elements[this.menus[10].levelElems[selectedLevel]].setVisible(true);
      this.menus[10].screenTextId = this.canvas.addRow(this.menus[10], textId, 13, topGap + 59, this.scrollOffset, textHeight);
      this.menus[10].leftArrow = this.canvas.addIcon(this.menus[10], 62, 0, 13, 59, 400);
      this.menus[10].rightArrow = this.canvas.addIcon(this.menus[10], 62, 1, this.screenWidth - 13 - sideArrowWidth, 59, 400);
      this.menus[10].upArrow = this.canvas.addIcon(this.menus[10], 61, 0, this.screenWidth - 13 - arrowWidth, topGap + 59, 400);
      this.menus[10].downArrow = this.canvas.addIcon(this.menus[10], 61, 1, this.screenWidth - 13 - arrowWidth, textHeight + 59 - arrowHeight + topGap, 400);
   }

   /**
    * Scroll panel for the version text, laid out like the score and name panels: a six-unit box at
    * y 59 with arrows on the right edge.
    */
   private void buildVersionMenu() {
      int boxHeight = this.canvas.getUnit(0) * 6;
      int arrowWidth = this.measureIcon.getFrame(0)[2];
      int arrowHeight = this.measureIcon.getFrame(0)[3];
      this.setScrollLimits(this.versionLabel);
      this.menus[3] = new MenuPanel();
      this.canvas.attachPanel(this.menus[3]);
      this.canvas.attachFrame(this.menus[3]);
      this.menus[3].firstLabel = this.canvas.addLabel(this.menus[3], this.canvas.getString(21));
      this.canvas.setPanelSize(this.menus[3], boxHeight, 59);
      this.menus[3].screenTextId = this.canvas.addRow(this.menus[3], this.versionLabel, 13, 59, this.scrollOffset, boxHeight);
      this.menus[3].upArrow = this.canvas.addIcon(this.menus[3], 61, 0, this.screenWidth - 13 - arrowWidth, 59, 400);
      this.menus[3].downArrow = this.canvas.addIcon(this.menus[3], 61, 1, this.screenWidth - 13 - arrowWidth, boxHeight + 59 - arrowHeight, 400);
   }

   /**
    * Two-column panel: a title row, then the time and date texts side by side, the date starting
    * at half the screen width, both five units tall under the title.
    */
   private void buildOptionsMenu() {
      int unit = this.canvas.getUnit(0);
      int textHeight = unit * 5;
      int rowHeight = this.computeRowHeight();
      int arrowWidth = this.measureIcon.getFrame(0)[2];
      int arrowHeight = this.measureIcon.getFrame(0)[3];
      this.menus[5] = new MenuPanel();
      this.canvas.attachPanel(this.menus[5]);
      this.canvas.attachFrame(this.menus[5]);
      this.menus[5].firstLabel = this.canvas.addLabel(this.menus[5], this.canvas.getString(21));
      this.canvas.setPanelSize(this.menus[5], unit * 6, 59);
      String title = this.canvas.getString(2);
      this.menus[5].titleId = this.menus[5].addText(this.canvas, title, 0, this.screenWidth / 2, 59, this.screenWidth, rowHeight, 17, 110);
      this.menus[5].timeId = this.canvas.addRow(this.menus[5], this.timeLabel, 13, rowHeight + 59, this.scrollOffset, textHeight);
      this.menus[5].dateId = this.canvas.addRow(this.menus[5], this.dateLabel, 13 + this.screenWidth / 2, rowHeight + 59, this.scrollOffset, textHeight);
      this.menus[5].upArrow = this.canvas.addIcon(this.menus[5], 61, 0, this.screenWidth - 13 - arrowWidth, rowHeight + 59, 400);
      this.menus[5].downArrow = this.canvas.addIcon(this.menus[5], 61, 1, this.screenWidth - 13 - arrowWidth, rowHeight + 59 + textHeight - arrowHeight, 400);
   }

   /**
    * Builds the options rows directly instead of through layoutMenu so each toggle row can show
    * its current state.
    */
   private void buildMainMenu() {
      int rowHeight = this.computeRowHeight();
      int y = 0;
      int rowWidth = this.canvas.spriteWidth(19);
      this.menus[6] = new MenuPanel();
      this.canvas.attachPanel(this.menus[6]);
      this.canvas.attachFrame(this.menus[6]);
      this.menus[6].firstLabel = this.canvas.addLabel(this.menus[6], this.canvas.getString(12));
      this.menus[6].secondLabel = this.canvas.addRightLabel(this.menus[6], this.canvas.getString(11));
      this.menus[6].itemCodes = optionItems;
      int percentIndex = -1;

      for(int i = 0; i < this.menus[6].itemCodes.length; ++i) {
         if (this.menus[6].itemCodes[i] == 89) {
            percentIndex = i;
         }
      }

      // Removes the 89 row found above; removeAt needs a valid index, so optionItems must contain
      // code 89.
      this.menus[6].itemCodes = removeAt(this.menus[6].itemCodes, percentIndex);
      int visible;
      if ((visible = this.menus[6].itemCodes.length) > 5) {
         visible = 5;
      }

      // Up to five rows are shown at once; visibleRows receives their indices from
      // layoutVisibleItems.
      this.menus[6].visibleRows = new int[visible];
      this.menus[6].rowIds = new int[this.menus[6].itemCodes.length];
      this.layoutFocusable(6);

      for(int i = 0; i < this.menus[6].itemCodes.length; ++i) {
         String label = this.canvas.getString(this.menus[6].itemCodes[i]);
         // Each toggle row gets its current state in the label when built; activateItem and
         // refreshOptionLabels keep these labels current afterwards.
         if (this.menus[6].itemCodes[i] == 7) {
            if (this.canvas.hasSave()) {
               label = this.canvas.getString(56) + " " + this.canvas.getString(10);
            } else {
               label = this.canvas.getString(57);
            }
         }

         if (this.menus[6].itemCodes[i] == 25) {
            if (this.canvas.settings.isSoundOn()) {
               label = this.canvas.getString(38);
            } else {
               label = this.canvas.getString(39);
            }
         }

         if (this.menus[6].itemCodes[i] == 48) {
            label = this.canvas.getString(this.menus[6].itemCodes[i]) + " " + this.canvas.getString(this.difficultyLabels[this.canvas.settings.getDifficulty()]);
         }

         if (this.menus[6].itemCodes[i] == 59) {
            if (this.canvas.settings.isEffectsOn()) {
               label = this.canvas.getString(59) + " " + this.canvas.getString(9);
            } else {
               label = this.canvas.getString(59) + " " + this.canvas.getString(10);
            }
         }

         if (this.menus[6].itemCodes[i] == 79) {
            if (this.canvas.isVibrateOn()) {
               label = this.canvas.getString(79) + " " + this.canvas.getString(9);
            } else {
               label = this.canvas.getString(79) + " " + this.canvas.getString(10);
            }
         }

         if (this.menus[6].itemCodes[i] == 89) {
            label = this.canvas.getString(89) + " " + 0 + "%";
         }

         this.menus[6].rowIds[i] = this.menus[6].addText(this.canvas, label, 0, this.screenWidth / 2, y + 59, this.screenWidth, rowHeight, 17, 100);
         this.menus[6].setRowWidth(this.menus[6].rowIds[i], rowWidth);
         this.menus[6].layoutRow(this.menus[6].rowIds[i]);
         y += rowHeight;
      }

   }

   /**
    * Five-cell entry panel: a prompt and the current score on one line, the cells centred below,
    * up and down arrows above and below the current cell, and left and right arrows beside the
    * row.
    */
   private void buildDigitMenu() {
      int rowHeight = this.computeRowHeight();
      // Every cell is as wide as "W" in the font, and the row is centred by subtracting half of
      // five such widths.
      int cellWidth = this.canvas.textWidth("W", 0);
      int unit = this.canvas.getUnit(0);
      int cellsY = 59 + (unit << 2);
      // With a 176-pixel screen and 10-pixel cells this is 88 - 25 = 63.
      int cellsX = (this.screenWidth >> 1) - (this.digitValues.length * cellWidth >> 1);
      int arrowHeight = this.measureIcon.getFrame(0)[3];
      int sideArrowWidth = this.sideArrowIcon.getFrame(0)[2];
      this.menus[11] = new MenuPanel();
      this.canvas.attachPanel(this.menus[11]);
      this.canvas.attachFrame(this.menus[11]);
      this.menus[11].firstLabel = this.canvas.addLabel(this.menus[11], this.canvas.getString(21));
      this.menus[11].secondLabel = this.canvas.addRightLabel(this.menus[11], "A>a");
      this.canvas.setPanelSize(this.menus[11], rowHeight * 5, 59);
      this.menus[11].addText(this.canvas, this.canvas.getString(15), 0, cellWidth * 3, 59 - (rowHeight >> 1) + 3 + rowHeight, this.screenWidth, this.screenHeight, 20, 100);
      this.menus[11].countValueId = this.menus[11].addText(this.canvas, String.valueOf(this.canvas.settings.getScore()), 0, (this.screenWidth >> 1) + 24, 59 - (rowHeight >> 1) + 3 + rowHeight, this.screenWidth, this.screenHeight, 20, 100);
      this.menus[11].upArrow = this.canvas.addIcon(this.menus[11], 61, 0, cellsX - 1, cellsY - unit - arrowHeight, 400);
      this.menus[11].downArrow = this.canvas.addIcon(this.menus[11], 61, 1, cellsX - 1, cellsY + (unit << 1) + 3, 400);
      this.menus[11].leftArrow = this.canvas.addIcon(this.menus[11], 62, 0, cellsX - sideArrowWidth - cellWidth, cellsY, 400);
      this.menus[11].rightArrow = this.canvas.addIcon(this.menus[11], 62, 1, cellsX + (this.digitValues.length + 1) * cellWidth, cellsY, 400);
      this.menus[11].cellIds = new int[this.digitValues.length];

      for(int i = 0; i < this.digitValues.length; ++i) {
         // Cells start empty; refreshDigits fills them from digitValues and the case flags.
         this.menus[11].cellIds[i] = this.menus[11].addText(this.canvas, "", 0, cellsX + i * cellWidth, cellsY, cellWidth, unit, 20, 100);
      }

   }

   /**
    * Confirmation shown by state 12 before a deferred sound or difficulty change.
    */
   private void buildChangeMenu() {
      int textHeight = this.canvas.getTextHeight(this.changePromptText);
      this.menus[12] = new MenuPanel();
      this.canvas.attachPanel(this.menus[12]);
      this.canvas.attachFrame(this.menus[12]);
      this.menus[12].firstLabel = this.canvas.addLabel(this.menus[12], this.canvas.getString(19));
      this.menus[12].secondLabel = this.canvas.addRightLabel(this.menus[12], this.canvas.getString(20));
      this.canvas.setPanelSize(this.menus[12], textHeight, GameCanvas.canvasHeight / 2);
      this.canvas.addRow(this.menus[12], this.changePromptText, 13, GameCanvas.canvasHeight / 2, this.scrollOffset, textHeight);
   }

   /**
    * menus[13] gets no frame, and rowIds set here is replaced by layoutMenu. Each image is centred
    * at y 10; refreshMenu shows only the image at the cursor.
    */
   private void buildInfoMenu() {
      this.menus[13] = new MenuPanel();
      this.canvas.attachPanel(this.menus[13]);
      this.menus[13].firstLabel = this.canvas.addLabel(this.menus[13], this.canvas.getString(21));
      this.menus[13].secondLabel = this.canvas.addRightLabel(this.menus[13], this.canvas.getString(11));
      this.menus[13].itemCodes = settingsItems;
      this.menus[13].rowIds = new int[settingsItems.length];
      this.menus[13].imageIds = new int[infoLabelIds.length];
      this.layoutFocusable(13);
      this.layoutMenu(13);

      for(int i = 0; i < infoLabelIds.length; ++i) {
         int imageId = infoLabelIds[i];
         int width = this.canvas.spriteWidth(imageId);
         int height = this.canvas.spriteHeight(imageId);
         int x = (this.screenWidth - width) / 2;
         this.menus[13].imageIds[i] = this.menus[13].addIconRow(this.canvas, imageId, x, 10, width, height, 20, 100);
      }

   }

   /**
    * Confirmation shown by state 15 before clearing the save.
    */
   private void buildClearMenu() {
      int textHeight = this.canvas.getTextHeight(this.clearPromptText);
      this.menus[15] = new MenuPanel();
      this.canvas.attachPanel(this.menus[15]);
      this.canvas.attachFrame(this.menus[15]);
      this.menus[15].firstLabel = this.canvas.addLabel(this.menus[15], this.canvas.getString(19));
      this.menus[15].secondLabel = this.canvas.addRightLabel(this.menus[15], this.canvas.getString(20));
      this.canvas.setPanelSize(this.menus[15], textHeight, GameCanvas.canvasHeight / 2);
      this.canvas.addRow(this.menus[15], this.clearPromptText, 13, GameCanvas.canvasHeight / 2, this.scrollOffset, textHeight);
   }

   /**
    * Row 63 shows one of two strings for the current altControls value, matching the label
    * activateItem writes when it is toggled.
    */
   private void buildControlsMenu() {
      int rowHeight = this.computeRowHeight();
      int y = 0;
      int rowWidth = this.canvas.spriteWidth(19);
      this.menus[16] = new MenuPanel();
      this.canvas.attachPanel(this.menus[16]);
      this.canvas.attachFrame(this.menus[16]);
      this.menus[16].firstLabel = this.canvas.addLabel(this.menus[16], this.canvas.getString(12));
      this.menus[16].secondLabel = this.canvas.addRightLabel(this.menus[16], this.canvas.getString(11));
      this.menus[16].itemCodes = controlItems;
      this.menus[16].rowIds = new int[controlItems.length];
      int visible;
      if ((visible = this.menus[16].itemCodes.length) > 5) {
         visible = 5;
      }

      this.menus[16].visibleRows = new int[visible];
      this.layoutFocusable(16);

      for(int i = 0; i < this.menus[16].itemCodes.length; ++i) {
         String label = this.canvas.getString(this.menus[16].itemCodes[i]);
         if (controlItems[i] == 63) {
            if (this.canvas.settings.altControls) {
               label = this.canvas.getString(66);
            } else {
               label = this.canvas.getString(65);
            }
         }

         this.menus[16].rowIds[i] = this.menus[16].addText(this.canvas, label, 0, this.screenWidth / 2, y + 59, this.screenWidth, rowHeight, 17, 100);
         this.menus[16].setRowWidth(this.menus[16].rowIds[i], rowWidth);
         this.menus[16].layoutRow(this.menus[16].rowIds[i]);
         y += rowHeight;
      }

   }

   /**
    * The rows start with default value labels; refreshItemLabels replaces them from the loaded
    * pairs when state 17 gets action -3.
    */
   private void buildKeysMenu() {
      int rowHeight = this.computeRowHeight();
      int y = 0;
      int rowWidth = this.canvas.spriteWidth(19);
      this.menus[17] = new MenuPanel();
      this.canvas.attachPanel(this.menus[17]);
      this.canvas.attachFrame(this.menus[17]);
      this.menus[17].secondLabel = this.canvas.addRightLabel(this.menus[17], this.canvas.getString(11));
      this.menus[17].itemCodes = keyLabelIds;
      this.menus[17].rowIds = new int[keyLabelIds.length];
      int visible;
      if ((visible = this.menus[17].itemCodes.length) > 5) {
         visible = 5;
      }

      this.menus[17].visibleRows = new int[visible];
      this.layoutFocusable(17);

      for(int i = 0; i < this.menus[17].itemCodes.length; ++i) {
         // Row i pairs label i with valueLabels[i], so valueLabels must be at least as long as
         // keyLabelIds.
         String label = this.canvas.getString(this.menus[17].itemCodes[i]) + " " + GameData.valueLabels[i];
         this.menus[17].rowIds[i] = this.menus[17].addText(this.canvas, label, 0, this.screenWidth / 2, y + 59, this.screenWidth, rowHeight, 17, 100);
         this.menus[17].setRowWidth(this.menus[17].rowIds[i], rowWidth);
         this.menus[17].layoutRow(this.menus[17].rowIds[i]);
         y += rowHeight;
      }

   }

   /**
    * Warning shown by state 18 when a binding has no key.
    */
   private void buildUnassignedMenu() {
      int textHeight = this.canvas.getTextHeight(this.unassignedPromptText);
      this.menus[18] = new MenuPanel();
      this.canvas.attachPanel(this.menus[18]);
      this.canvas.attachFrame(this.menus[18]);
      this.menus[18].firstLabel = this.canvas.addLabel(this.menus[18], this.canvas.getString(80));
      this.menus[18].secondLabel = this.canvas.addRightLabel(this.menus[18], this.canvas.getString(11));
      this.canvas.setPanelSize(this.menus[18], textHeight, GameCanvas.canvasHeight / 2);
      this.canvas.addRow(this.menus[18], this.unassignedPromptText, 13, GameCanvas.canvasHeight / 2, this.scrollOffset, textHeight);
   }

   /**
    * Confirmation shown by state 19 before going to the start-level chooser.
    */
   private void buildRestartMenu() {
      int textHeight = this.canvas.getTextHeight(this.restartPromptText);
      this.menus[19] = new MenuPanel();
      this.canvas.attachPanel(this.menus[19]);
      this.canvas.attachFrame(this.menus[19]);
      this.menus[19].firstLabel = this.canvas.addLabel(this.menus[19], this.canvas.getString(19));
      this.menus[19].secondLabel = this.canvas.addRightLabel(this.menus[19], this.canvas.getString(20));
      this.canvas.setPanelSize(this.menus[19], textHeight, GameCanvas.canvasHeight / 2);
      this.canvas.addRow(this.menus[19], this.restartPromptText, 13, GameCanvas.canvasHeight / 2, this.scrollOffset, textHeight);
   }

   /**
    * Scroll panel for the text opened by item code 92 under state 21, laid out like the version
    * panel.
    */
   private void buildUrlMenu() {
      int boxHeight = this.canvas.getUnit(0) * 6;
      int arrowWidth = this.measureIcon.getFrame(0)[2];
      int arrowHeight = this.measureIcon.getFrame(0)[3];
      this.setScrollLimits(this.urlLabel);
      this.menus[20] = new MenuPanel();
      this.canvas.attachPanel(this.menus[20]);
      this.canvas.attachFrame(this.menus[20]);
      this.menus[20].firstLabel = this.canvas.addLabel(this.menus[20], this.canvas.getString(21));
      this.canvas.setPanelSize(this.menus[20], boxHeight, 59);
      this.menus[20].screenTextId = this.canvas.addRow(this.menus[20], this.urlLabel, 13, 59, this.scrollOffset, boxHeight);
      this.menus[20].upArrow = this.canvas.addIcon(this.menus[20], 61, 0, this.screenWidth - 13 - arrowWidth, 59, 400);
      this.menus[20].downArrow = this.canvas.addIcon(this.menus[20], 61, 1, this.screenWidth - 13 - arrowWidth, boxHeight + 59 - arrowHeight, 400);
   }

   /**
    * 1.35 units in integer arithmetic: with unit 14 this is 14 + 490 / 100 = 14 + 4 = 18.
    */
   private int computeRowHeight() {
      int unit = this.canvas.getUnit(0);
      return unit + unit * 35 / 100;
   }

   /**
    * Adds one text row per item code, labelled with getString(code), spaced one row height apart
    * from y 56, and sizes visibleRows for at most five shown rows.
    */
   private void layoutMenu(int menuId) {
      int rowHeight = this.computeRowHeight();
      int y = -3;
      int rowWidth = this.canvas.spriteWidth(19);
      int rowSpriteHeight = this.canvas.spriteHeight(19);
      this.menus[menuId].rowIds = new int[this.menus[menuId].itemCodes.length];

      for(int i = 0; i < this.menus[menuId].itemCodes.length; ++i) {
         this.menus[menuId].rowIds[i] = this.menus[menuId].addText(this.canvas, this.canvas.getString(this.menus[menuId].itemCodes[i]), 0, this.screenWidth / 2, y + 59, this.screenWidth, rowHeight, 17);
         this.menus[menuId].setRowWidth(this.menus[menuId].rowIds[i], rowWidth);
         this.menus[menuId].setRowHeight(this.menus[menuId].rowIds[i], rowSpriteHeight);
         this.menus[menuId].layoutRow(this.menus[menuId].rowIds[i]);
         y += rowHeight;
      }

      int visible;
      if ((visible = this.menus[menuId].itemCodes.length) > 5) {
         visible = 5;
      }

      this.menus[menuId].visibleRows = new int[visible];
   }

   /**
    * Adds up to five background slots one row height apart from y 57, with the highlighted image
    * and the marker on the centre slot. The centre is the middle of an odd count and the upper
    * middle of an even one: 5 gives 2, 4 gives 1.
    */
   private void layoutFocusable(int menuId) {
      int y = -2;
      int rowHeight = this.computeRowHeight();
      int slotWidth = this.canvas.spriteWidth(19);
      int slotHeight = this.canvas.spriteHeight(19);
      int itemCount = this.menus[menuId].itemCodes.length;
      int slotCount = itemCount;
      if (itemCount > 5) {
         slotCount = 5;
      }

      this.menus[menuId].slotIds = new int[slotCount];
      int visible = 5 < itemCount ? 5 : itemCount;
      int center = visible / 2;
      if (visible > 1 && visible % 2 == 0) {
         --center;
      }

      for(int i = 0; i < slotCount; ++i) {
         // the centre slot uses the highlighted frame and carries the selection marker
         int image;
         if (i == center) {
            image = 20;
         } else {
            image = 19;
         }

         this.menus[menuId].slotIds[i] = this.menus[menuId].addIconRow(this.canvas, image, this.screenWidth / 2, y + 59, this.canvas.spriteWidth(image), this.canvas.spriteHeight(image), 17, 100);
         if (i == center) {
            this.menus[menuId].markerId = this.canvas.addIcon(this.menus[menuId], 74, 0, this.screenWidth / 2 + 1, y + 59 + slotHeight / 2, 100);
         }

         this.menus[menuId].setRowWidth(this.menus[menuId].slotIds[i], slotWidth);
         this.menus[menuId].setRowHeight(this.menus[menuId].slotIds[i], slotHeight);
         this.menus[menuId].layoutRow(this.menus[menuId].slotIds[i]);
         y += rowHeight;
      }

   }

   /**
    * For each shown row, finds the pair whose first value is that row's pairKeys entry and the
    * position of its second value in pairKeys, then shows the value label at that position, or "_"
    * when the second value is 0 or not found. Rows read pairKeys by row number, so pairKeys must
    * be at least as long as the row list.
    */
   private void refreshItemLabels() {
      int keyIndex = -1;

      for(int i = 0; i < this.getItemCount(); ++i) {
         for(int j = 0; j < this.pendingPairs.length; ++j) {
            if (this.pendingPairs[j][0] == GameData.pairKeys[i]) {
               for(int k = 0; k < GameData.pairKeys.length; ++k) {
                  if (GameData.pairKeys[k] == this.pendingPairs[j][1]) {
                     keyIndex = k;
                  }
               }

               if (this.pendingPairs[j][1] == 0) {
                  keyIndex = -1;
               }
            }
         }

         if (keyIndex == -1) {
            setItemLabel(this.getActiveMenu(), i, this.canvas.getString(keyLabelIds[i]) + " _");
         } else {
            setItemLabel(this.getActiveMenu(), i, this.canvas.getString(keyLabelIds[i]) + " " + GameData.valueLabels[keyIndex]);
         }
      }

   }

   /**
    * Needs a non-empty array; for {1, 0, 51} it returns {1, 0}.
    */
   private static int[] dropLast(int[] values) {
      return removeAt(values, values.length - 1);
   }

   /**
    * Copies every entry except the one at index into an array one shorter. The index must be
    * within the array, or the copy has one value too many for the result and Java throws
    * ArrayIndexOutOfBoundsException.
    */
   private static int[] removeAt(int[] values, int index) {
      int[] result = new int[values.length - 1];
      int count = 0;

      for(int i = 0; i < values.length; ++i) {
         if (i != index) {
            result[count++] = values[i];
         }
      }

      return result;
   }

   /**
    * Null texts become empty strings so both header labels are always rewritten.
    */
   private static void setLabels(MenuPanel menu, String first, String second) {
      if (first == null) {
         first = "";
      }

      if (second == null) {
         second = "";
      }

      menu.setLabelText(menu.firstLabel, first);
      menu.setLabelText(menu.secondLabel, second);
   }

   private static void setTextAt(MenuPanel menu, int elementId, String text) {
      menu.setLabelText(elementId, text);
   }

   private static void setItemLabel(MenuPanel menu, int row, String text) {
      menu.setLabelText(menu.rowIds[row], text);
   }

   /**
    * Redraws the row window of the active panel, shows only the menus[13] image at that panel's
    * cursor (whichever panel is active), refits each row to its text and restarts the marker
    * animation.
    */
   private void refreshMenu() {
      if (this.getActiveMenu().rowIds != null) {
         this.layoutVisibleItems();
         if (this.menus[13].imageIds != null) {
            for(int i = 0; i < this.menus[13].imageIds.length; ++i) {
               this.setImageVisible(i, false);
            }

            this.setImageVisible(this.menus[13].cursor, true);
         }

         MenuPanel menu = this.getActiveMenu();
         for(int i = 0; i < menu.rowIds.length; ++i) {
            menu.elements[menu.rowIds[i]].fitToText();
         }

         this.getActiveMenu().elements[this.getActiveMenu().markerId].resetAnimation();
      }

   }

   private void setRowVisible(int row, boolean visible) {
      this.getActiveMenu().setVisible(this.getActiveMenu().rowIds[row], visible);
   }

   private void setImageVisible(int index, boolean visible) {
      this.menus[13].setVisible(this.menus[13].imageIds[index], visible);
   }

   /**
    * Hides every row, then shows the window and places the shown rows one row height apart from y
    * 56. With 8 items and the cursor at 0, positions -2 to 2 wrap to rows 6, 7, 0, 1 and 2,
    * leaving the cursor on the third line, the same centre slot layoutFocusable highlights. With 4
    * items the window is cursor - 1 to cursor + 2.
    */
   private void layoutVisibleItems() {
      if (this.getItemCount() > 0) {
         for(int i = 0; i < this.getItemCount(); ++i) {
            this.setRowVisible(i, false);
         }

         // show a window of up to five rows around the cursor, wrapping at both ends
         int visible = 5 < this.getItemCount() ? 5 : this.getItemCount();
         int after = visible / 2;
         int filled = 0;
         int before = after;
         if (visible > 1 && visible % 2 == 0) {
            --before;
         }

         for(int pos = this.getActiveMenu().cursor - before; pos <= this.getActiveMenu().cursor + after; ++pos) {
            int index = pos;
            if (pos < 0) {
               index = this.getItemCount() + pos;
            } else if (pos > this.getItemCount() - 1) {
               index = pos - this.getItemCount();
            }

            this.setRowVisible(index, true);
            // visibleRows gets the shown row indices in screen order for the selection animation;
            // panels without it just skip this.
            if (this.getActiveMenu().visibleRows != null && filled < this.getActiveMenu().visibleRows.length) {
               this.getActiveMenu().visibleRows[filled++] = index;
            }
         }

         int rowHeight = this.computeRowHeight();
         int y = -3;
         int first = this.getActiveMenu().cursor - before;
         int last = this.getActiveMenu().cursor + after;

         for(int pos = first; pos <= last; ++pos) {
            int index = pos;
            if (pos < 0) {
               index = this.getItemCount() + pos;
            } else if (pos > this.getItemCount() - 1) {
               index = pos - this.getItemCount();
            }

            if (this.getActiveMenu().elements[this.getActiveMenu().rowIds[index]].isVisible()) {
               this.getActiveMenu().setRowY(this.getActiveMenu().rowIds[index], y + 59);
               y += rowHeight;
            }
         }
      }

   }

   /**
    * Moves the panel's scroll text to the given offset.
    */
   private void setSelectorY(int y) {
      this.getActiveMenu().setY(this.getActiveMenu().screenTextId, y);
   }

   /**
    * Moves both columns of the two-column panel together so they scroll as one.
    */
   private void setColumnsY(int y) {
      this.getActiveMenu().setY(this.getActiveMenu().timeId, y);
      this.getActiveMenu().setY(this.getActiveMenu().dateId, y);
   }

   /**
    * Points the panel's scroll text element at a different text id; nextLevel and prevLevel use
    * this to swap level texts in place.
    */
   private void setSelectorFrame(int textId) {
      this.getActiveMenu().setFrame(this.getActiveMenu().screenTextId, textId);
   }

   private void setElementFrame(int elementId, int textId) {
      this.getActiveMenu().setFrame(elementId, textId);
   }

   /**
    * The up arrow shows only if a full step of text is hidden above (offset + step <= 0), and the
    * down arrow only if a full step fits before scrollMin. With step 12 and scrollMin -30, offset
    * -12 shows both arrows and offset -24 shows only the up arrow.
    */
   private void updateScrollArrows() {
      if (this.scrollOffset + this.scrollStep <= 0) {
         this.getActiveMenu().setVisible(this.getActiveMenu().upArrow, true);
      } else {
         this.getActiveMenu().setVisible(this.getActiveMenu().upArrow, false);
      }

      if (this.scrollOffset - this.scrollStep >= this.scrollMin) {
         this.getActiveMenu().setVisible(this.getActiveMenu().downArrow, true);
      } else {
         this.getActiveMenu().setVisible(this.getActiveMenu().downArrow, false);
      }

   }

   /**
    * The up arrow shows only while the start level is below 9 and the down arrow only while it is
    * above 1.
    */
   private void updateLevelArrows() {
      if (this.canvas.settings.getStartLevel() < 9) {
         this.getActiveMenu().setVisible(this.getActiveMenu().upArrow, true);
      } else {
         this.getActiveMenu().setVisible(this.getActiveMenu().upArrow, false);
      }

      if (this.canvas.settings.getStartLevel() > 1) {
         this.getActiveMenu().setVisible(this.getActiveMenu().downArrow, true);
      } else {
         this.getActiveMenu().setVisible(this.getActiveMenu().downArrow, false);
      }

   }

   /**
    * Hides all level icons on menus[10] and shows the one for selectedLevel, so exactly one is
    * visible after each level change.
    */
   private void updateLevelSelection() {
      for(int i = 0; i < this.menus[10].levelElems.length; ++i) {
         this.menus[10].elements[this.menus[10].levelElems[i]].setVisible(false);
      }

      this.menus[10].elements[this.menus[10].levelElems[selectedLevel]].setVisible(true);
   }

   /**
    * Rewrites the save row's label from canvas.hasSave, using the row index found in menus[6] but
    * writing into the active panel.
    */
   private void refreshSaveLabel() {
      for(int i = 0; i < this.menus[6].itemCodes.length; ++i) {
         if (this.menus[6].itemCodes[i] == 7) {
            String label;
            if (this.canvas.hasSave()) {
               label = this.canvas.getString(56) + " " + this.canvas.getString(10);
            } else {
               label = this.canvas.getString(57);
            }

            setItemLabel(this.getActiveMenu(), i, label);
         }
      }

   }

   /**
    * Creates fresh time and date texts from the canvas keys and repoints the two column elements
    * at them, so the panel shows current values each time state 9 gets action -3.
    */
   private void loadLabels() {
      int textWidth = this.screenWidth - 26;
      this.timeLabel = this.canvas.addText(this.canvas.timeKey(), textWidth, "\n");
      this.dateLabel = this.canvas.addText(this.canvas.dateKey(), textWidth, "\n");
      this.setElementFrame(this.getActiveMenu().timeId, this.timeLabel);
      this.setElementFrame(this.getActiveMenu().dateId, this.dateLabel);
   }

   /**
    * Redraws the score and all five cells from digitValues and each cell's case flag. Only the
    * current column advances blinkCounter; when it passes blinkLimit, blinkOn flips and the count
    * restarts at 0.
    */
   private void refreshDigits() {
      this.menus[11].setLabelText(this.menus[11].countValueId, String.valueOf(this.canvas.settings.getScore()));

      for(int i = 0; i < this.digitValues.length; ++i) {
         String cell;
         if (i == this.cursorColumn && this.blinkOn) {
            if (this.digitCaseFlags[i] == 1) {
               cell = GameData.upperChars[this.digitValues[i]] + "";
               this.menus[11].setLabelText(this.menus[11].cellIds[i], cell);
            } else {
               cell = GameData.lowerChars[this.digitValues[i]] + "";
               this.menus[11].setLabelText(this.menus[11].cellIds[i], cell);
            }

            if (this.blinkCounter > this.blinkLimit) {
               this.blinkOn = !this.blinkOn;
               this.blinkCounter = -1;
            }

            ++this.blinkCounter;
         } else if (i == this.cursorColumn && !this.blinkOn) {
            if (this.digitCaseFlags[i] == 1) {
               cell = GameData.upperChars[this.digitValues[i]] + "";
               this.menus[11].setLabelText(this.menus[11].cellIds[i], cell);
            } else {
               cell = GameData.lowerChars[this.digitValues[i]] + "";
               this.menus[11].setLabelText(this.menus[11].cellIds[i], cell);
            }

            if (this.blinkCounter > this.blinkLimit) {
               this.blinkOn = !this.blinkOn;
               this.blinkCounter = -1;
            }

            ++this.blinkCounter;
         } else if (i != this.cursorColumn) {
            if (this.digitCaseFlags[i] == 1) {
               cell = GameData.upperChars[this.digitValues[i]] + "";
               this.menus[11].setLabelText(this.menus[11].cellIds[i], cell);
            } else {
               cell = GameData.lowerChars[this.digitValues[i]] + "";
               this.menus[11].setLabelText(this.menus[11].cellIds[i], cell);
            }
         }
      }

   }

   /**
    * The new case comes from the shared lowerCase flag, not from the current column's flag, and
    * only that column changes; the header's right label shows which case the next toggle gives.
    */
   private void toggleCase() {
      this.lowerCase = !this.lowerCase;
      if (this.lowerCase) {
         this.digitCaseFlags[this.cursorColumn] = 0;
         setLabels(this.menus[11], this.canvas.getString(21), "a>A");
      } else {
         this.digitCaseFlags[this.cursorColumn] = 1;
         setLabels(this.menus[11], this.canvas.getString(21), "A>a");
      }

   }

   /**
    * Moves the up and down arrows over the current cell and hides the left arrow on the first cell
    * and the right arrow on the last; the columns themselves still wrap.
    */
   private void updateDigitArrows() {
      int cellWidth = this.canvas.textWidth("W", 0);
      int cellsX = (this.screenWidth >> 1) - (this.digitValues.length * cellWidth >> 1);
      this.menus[11].setX(this.menus[11].upArrow, cellsX + this.cursorColumn * cellWidth);
      this.menus[11].setX(this.menus[11].downArrow, cellsX + this.cursorColumn * cellWidth);
      if (this.cursorColumn == 0) {
         this.menus[11].setVisible(this.menus[11].leftArrow, false);
      } else {
         this.menus[11].setVisible(this.menus[11].leftArrow, true);
      }

      if (this.cursorColumn == this.digitValues.length - 1) {
         this.menus[11].setVisible(this.menus[11].rightArrow, false);
      } else {
         this.menus[11].setVisible(this.menus[11].rightArrow, true);
      }

   }
}
