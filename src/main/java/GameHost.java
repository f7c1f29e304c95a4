/*
 * Drives the game as a scene state machine on top of Config. handleTransition reacts to commands
 * for each scene number, paint draws whatever the current scene owns, and onEvent turns key
 * presses into commands for the board, the menu navigator, the about screen or the scene
 * controller. init must run first, because it creates the pages, the navigator and the board, then
 * restores settings and scores and picks scene 2 or 4. Scene 5 loads resources through scene 0,
 * and scene 6 through scene 1 and then scene 0. Scene 0 hands control back to the scene kept in
 * savedState. Settings, board state and the ten-entry score table each go to their own record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameHost extends Config {
   BlockGame board;
   private Tutorial tutorial;
   private AboutScreen about;
   GameScreen navigator;
   /**
    * Ten score slots kept in descending order by addScore. names[i] belongs to scores[i].
    */
   private int[] scores;
   private String[] names;
   /**
    * Image ids of the language labels on scene 2. An index here matches the selection and
    * GameData.flagLanguages.
    */
   private int[] flagIds;
   /**
    * Selects which of the four pages currentPage paints and edits: 0 is the language picker, 1
    * scene 3, 2 the loading page, 3 scene 1.
    */
   private int pageIndex;
   private Preview[] pages;
   private boolean showingExtra;
   /**
    * Scene to return to when loading scene 0 ends. saveState copies the current scene into it
    * before switching to scene 0.
    */
   private int savedState;
   /**
    * Set once advanceSequence reports completion. The second pass of command 0 in scenes 5 and 6
    * clears it again.
    */
   private boolean loadingDone;
   /**
    * Set by paint in scene 0 once loadingDone is true, so scene 0 ends only after a final frame.
    */
   private boolean frameDrawn;
   private boolean menuLoaded;
   private boolean gameLoaded;
   /**
    * Once true, scene 0 no longer repaints its page and draws only progress, and scene 1 stops
    * repainting. Command -2 in scene 0 clears it.
    */
   private boolean painted;
   private boolean pageShown;
   /**
    * Sequence released when scene 1 leaves. Scene 6 sets it.
    */
   private int[] pendingRelease;
   /**
    * Keeps gameSequence from being released more than once per visit to scene 6. Scenes 5 and 7
    * and finishGame reset it.
    */
   private boolean gameSequenceReleased;
   private boolean keepPages;
   /**
    * True until a language is chosen on scene 2. Decides whether init starts at scene 2 or scene
    * 4.
    */
   private boolean firstRun = true;
   private int pendingLanguage;
   /**
    * The loading page on scene 0 is rebuilt only while this is true. Scene 9 sets it so the page
    * picks up the new language's text.
    */
   private boolean needsInit = true;
   /**
    * Stored in and restored from the settings record only.
    */
   boolean gameEnded;
   boolean gameStarted;

   public GameHost(Game game) {
      super(game);
      int[][] keyPairs = new int[][]{{-1, -2}, {50, 52}, {-6, -5}, {56, 54}, {-2, -6}, {52, 56}, {-5, -1}, {54, 50}};
      int[][] indexPairs = new int[][]{{0, 2}, {1, 3}, {2, 1}, {3, 0}};
   }

   /**
    * Pages, navigator and board are created before the settings are read, because the settings are
    * written straight into the board.
    */
   public final void init() {
      try {
         this.scores = new int[10];
         this.names = new String[10];
         this.flagIds = GameData.flagImageIds;
         this.pages = new Preview[4];
         this.initResources();
         this.navigator = new GameScreen(this);
         this.board = new BlockGame(this);

         byte[] data;
         // A missing or empty record keeps the defaults. The read order must match saveSettings
         // exactly.
         if((data = this.loadRecord("block3d2settings")) != null && data.length > 0) {
            ByteArrayInputStream source = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(source);
            this.firstRun = in.readBoolean();
            this.setLanguage(in.readInt());
            this.board.setPieceSet(in.readInt());
            this.board.setSpawnEnabled(in.readBoolean());
            this.difficulty = in.readInt();
            this.board.setGuideOn(in.readBoolean());
            // Vibration is turned off whatever the stored flag says.
            this.setVibrationEnabled(false);
            // skip the stored vibration flag
            in.readBoolean();
            // Placeholder int that saveSettings always writes as 0.
            in.readInt();
            this.board.useKeyMap = in.readBoolean();

            // The number of key pairs read equals the current keyMap length. A map of a different
            // size than the saved one shifts every later field.
            for(int row = 0; row < this.board.keyMap.length; ++row) {
               this.board.keyMap[row][0] = in.readInt();
               this.board.keyMap[row][1] = in.readInt();
            }

            this.gameEnded = in.readBoolean();
            this.gameStarted = in.readBoolean();
            in.close();
            source.close();
         }

         this.loadScores();
         this.initMenu();
         // A first run opens the language picker (scene 2). Otherwise it goes straight to scene 4.
         if(this.firstRun) {
            this.menu.requestState(2);
         } else {
            this.menu.requestState(4);
         }
      } catch (Throwable e) {
         // Any failure, including an EOFException from a short record, leaves unchecked and is
         // swallowed by Game.startApp.
         throw sneakyThrow(e);
      }
   }

   /**
    * Dispatches first on the scene number, then on the command. Commands with no case in a scene
    * do nothing. Command -3 builds the scene's objects, and -1 runs once per tick.
    */
   public final void handleTransition(int screen, int command, int value) {
      switch(screen) {
      case 0:
         switch(command) {
         case -3:
            if(this.needsInit) {
               if(this.pages[2] != null) {
                  this.pages[2].clear();
               }

               this.pages[2] = new Preview();
               this.addTitle(this.pages[2]);
               this.addFooter(this.pages[2]);
               int fontSize = this.getFontSize(1);
               String msg = this.getString(13);
               int textWidth = this.measureText(msg, 1);
               // Centres the text. For example, screenWidth 176 and textWidth 60 give textX 88 -
               // 30 = 58.
               int textX = screenWidth / 2 - textWidth / 2;
               int textY = screenHeight / 2 - this.getFontSize(1) / 2;
               // bodyId keeps the text item's index as returned by addTextItem.
               this.pages[2].bodyId = this.pages[2].addTextItem(this, msg, 1, textX, textY, textWidth, fontSize, 20, 100);
               this.needsInit = false;
            }

            this.pageIndex = 2;
            // Cleared so scene 0 waits for a frame drawn after this load finishes.
            this.frameDrawn = false;
            break;
         case -2:
            // These three flags are reset so the next visits to scenes 0 and 1 draw their pages
            // again. Control then returns to the scene that started the load.
            this.painted = false;
            this.pageShown = false;
            this.frameDrawn = false;
            this.menu.requestState(this.savedState);
            break;
         case -1:
            // Scene 0 finishes only after a tick in which advanceSequence has reported true and
            // paint has since drawn a frame (frameDrawn). It then sends -2 for the current
            // scene through the controller's host and sets the scene to -1. Until then each tick
            // advances the sequence one step.
            if(this.loadingDone && this.frameDrawn) {
               StateTracker scene = this.menu;
               scene.host.handleTransition(scene.currentState, -2, 0);
               scene.currentState = -1;
            } else if(!this.loadingDone) {
               this.loadingDone = this.advanceSequence();
               // The progress bar advances one step per tick, in step with the sequence.
               this.stepProgress();
            }
         }

         return;
      case 1:
         switch(command) {
         case -3:
            if(this.pages[3] != null) {
               this.pages[3].clear();
            }

            // Unlike scene 0's page, this page is rebuilt on every entry, after the old one is
            // cleared.
            this.pages[3] = new Preview();
            this.addTitle(this.pages[3]);
            this.addFooter(this.pages[3]);
            int fontSize = this.getFontSize(1);
            String text = this.getString(13);
            int textWidth = this.measureText(text, 1);
            int textX = screenWidth / 2 - textWidth / 2;
            int textY = screenHeight / 2 - this.getFontSize(1) / 2;
            this.pages[3].bodyId = this.pages[3].addTextItem(this, text, 1, textX, textY, textWidth, fontSize, 20, 100);
            this.pageIndex = 3;
            break;
         case -1:
            // Leaves only after paint has drawn the page once. pendingRelease is the sequence scene
            // 6 stored before switching here.
            if(this.pageShown) {
               this.menu.requestState(0);
               this.painted = true;
               this.releaseSequence(this.pendingRelease);
            }
         }

         return;
      case 2:
         switch(command) {
         case -7:
            // Moves the selection forward and wraps. With 4 labels, selection 3 becomes 4, which
            // exceeds 3, so it wraps to 0.
            this.currentPage().selection++;
            if(this.currentPage().selection > this.currentPage().actions.length - 1) {
               this.currentPage().selection = 0;
            }

            this.updateCursor();
            break;
         case -6:
            // Moves the selection back and wraps from 0 to the last label. It then reaches the
            // break shared with -5.
            this.currentPage().selection--;
            if(this.currentPage().selection < 0) {
               this.currentPage().selection = this.currentPage().actions.length - 1;
            }

            this.updateCursor();
         case -5:
         default:
            break;
         case -4:
            // The selected label index picks the language. flagLanguages must have at least as
            // many entries as flagIds.
            this.setLanguage(GameData.flagLanguages[this.currentPage().selection]);
            this.firstRun = false;
            this.menu.requestState(4);
            break;
         case -3:
            // The intro resources must be loaded before the label image sizes are read below.
            this.loadSequence(GameData.introSequence);
            this.finishSequence();
            this.pages[0] = new Preview();
            this.pages[0].actions = this.flagIds;
            this.pages[0].itemValues = new int[this.flagIds.length];
            this.pages[0].rowIds = new int[this.flagIds.length];
            int labelH = this.getImageHeight(this.flagIds[0]);
            int labelW = this.getImageWidth(this.flagIds[0]);
            int rowPad = screenHeight * 5 / 100;
            int colGap = 4 * screenWidth / 100;
            // Spreads the labels evenly between the margins. For example, height 208, labelH 30, 4
            // labels and rowPad 10 give (208 - 120 - 20) / 3 = 22. flagIds needs at least two
            // entries, because a single entry divides by zero.
            int rowGap = (screenHeight - labelH * this.flagIds.length - (rowPad << 1)) / (this.flagIds.length - 1);
            int leftX = screenWidth / 2 - labelW - colGap;
            Preview cursorPage = this.pages[0];
            // Cursor rectangle with a 4-pixel margin around the first label, which sits in the
            // left column. Its index is kept in gauge so updateCursor can move it.
            cursorPage.widgets[cursorPage.widgetCount] = Widget.createFilledRect(this, leftX - 4, rowPad - 4, labelW + 8, labelH + 8);
            cursorPage.widgets[cursorPage.widgetCount].layout();
            cursorPage.gauge = cursorPage.widgetCount++;
            int y = rowPad;

            for(int i = 0; i < this.flagIds.length; ++i) {
               int x;
               // Even indices go in the left column and odd ones in the right. y advances for
               // every label, so each label gets its own row and the labels zigzag down the
               // screen.
               if(i % 2 == 0) {
                  x = screenWidth / 2 - this.getImageWidth(this.flagIds[i]) - colGap;
               } else {
                  x = screenWidth / 2 + colGap;
               }

               this.pages[0].rowIds[i] = this.pages[0].addSprite(this, this.flagIds[i], x, y, this.getImageWidth(this.flagIds[i]), this.getImageHeight(this.flagIds[i]), 20, 100);
               y += labelH + rowGap;
            }

            this.pageIndex = 0;
         }

         return;
      case 3:
         switch(command) {
         case -5:
            // Both -5 and -4 open the menu. The only difference is showingExtra, which decides
            // whether scene 5 loads extraSequence.
            this.showingExtra = false;
            this.showMenu();
            break;
         case -4:
            this.showingExtra = true;
            this.showMenu();
            return;
         case -3:
            // menuSequence is released and then replayed. Each loadSequence is paired with
            // finishSequence.
            this.releaseSequence(GameData.menuSequence);
            this.loadSequence(GameData.menuSequence);
            this.finishSequence();
            this.loadSequence(GameData.hudSequence);
            this.finishSequence();
            this.loadSequence(GameData.clickSequence);
            this.finishSequence();
            this.pages[1] = new Preview();
            int fontSize = this.getFontSize(1);
            String msg = this.getString(17);
            int textWidth = this.measureText(msg, 1);
            int textX = screenWidth / 2 - textWidth / 2;
            int textY = screenHeight / 2 - this.getFontSize(1) / 2;
            this.addTitle(this.pages[1]);
            this.addFooter(this.pages[1]);
            this.pages[1].addTextItem(this, msg, 1, textX, textY, textWidth, fontSize, 20, 100);
            this.pages[1].titleId = this.addTopText(this.pages[1], this.getString(19));
            this.pages[1].subtitleId = this.addBottomText(this.pages[1], this.getString(20));
            this.pageIndex = 1;
            return;
         default:
            break;
         }

         return;
      case 4:
         switch(command) {
         case -3:
            this.loadSequence(GameData.tutorialSequence);
            this.finishSequence();
            this.tutorial = new Tutorial(this);
            // The tutorial gets its own StateTracker, so its steps run separately from the host's
            // scene controller.
            this.tutorial.controller = new StateTracker(this.tutorial);
            this.tutorial.controller.setState(0);
            break;
         case -1:
            // Each tick is forwarded to the tutorial until it reports finished. Then its resources
            // are released and the menu resources are loaded before scene 5 is shown.
            if(!this.tutorial.finished) {
               this.tutorial.controller.update(command, value);
               return;
            }

            this.releaseSequence(GameData.tutorialSequence);
            this.tutorial = null;
            this.loadSequence(GameData.menuSequence);
            this.finishSequence();
            this.loadSequence(GameData.hudSequence);
            this.finishSequence();
            this.loadSequence(GameData.clickSequence);
            this.finishSequence();
            this.showingExtra = false;
            this.showMenu();
         }

         return;
      case 5:
         switch(command) {
         case -3:
            // Command 0 is run through the controller only while the menu is unbuilt. After the
            // second pass sets menuLoaded, re-entering scene 5 keeps the existing menu.
            if(!this.menuLoaded) {
               this.menu.update(0, value);
            }

            return;
         case -1:
            // Each tick goes to the menu navigator.
            this.navigator.handleKey(value);
            break;
         // Command 0 has two phases. Before loading is done, it queues the resources, records
         // scene 5 in savedState and goes to loading scene 0. When it arrives again with
         // loadingDone still true, loading has finished, so this branch clears the flag and
         // builds the menu instead.
         case 0:
            if(!this.loadingDone) {
               // The board's resources are freed before the menu load starts.
               this.board.release();
               this.loadSequence(GameData.clickSequence);
               this.finishSequence();
               if(this.showingExtra) {
                  // The joined array becomes a single sequence, so one pass through scene 0 loads
                  // the game, menu, extra and HUD resources together.
                  this.loadSequence(FixedMath.join(GameData.gameSequence, FixedMath.join(GameData.menuSequence, FixedMath.join(GameData.extraSequence, GameData.hudSequence))));
               } else {
                  this.loadSequence(FixedMath.join(GameData.gameSequence, FixedMath.join(GameData.menuSequence, GameData.hudSequence)));
               }

               this.saveState();
               this.menu.requestState(0);
            } else {
               this.loadingDone = false;
               this.menuLoaded = true;
               // keepPages is set by finishGame and keeps the existing menu pages for one entry.
               if(!this.keepPages) {
                  this.navigator.initPages();
                  this.navigator.openHome();
                  if(this.gameLoaded) {
                     this.navigator.openResumeMenu();
                  }
               } else {
                  this.keepPages = false;
               }

               this.gameSequenceReleased = false;
               this.markWaiting();
               this.resetSelection();
            }
         }

         return;
      case 6:
         switch(command) {
         case -3:
            // Released on the first entry only. The scene 5 command 0 pass sets the flag false
            // again.
            if(!this.gameSequenceReleased) {
               this.releaseSequence(GameData.gameSequence);
               this.gameSequenceReleased = true;
            }

            // startGame clears gameLoaded, so each new game runs command 0 once on entry.
            if(!this.gameLoaded) {
               this.menu.update(0, value);
            }

            return;
         case -1:
            // The first tick in scene 6 sets up the board and moves to the game scene.
            this.board.init();
            this.menu.requestState(7);
            break;
         // Same two-phase pattern as scene 5. The first pass loads and moves to scene 1, whose
         // exit releases pendingRelease. The second pass only clears loadingDone and sets
         // gameLoaded.
         case 0:
            if(!this.loadingDone) {
               this.loadSequence(GameData.selectSequence);
               this.saveState();
               // Scene 6 goes through scene 1 rather than straight to scene 0. Scene 1 shows its
               // page first and releases clickSequence when it leaves.
               this.pendingRelease = GameData.clickSequence;
               this.menu.requestState(1);
            } else {
               this.loadingDone = false;
               this.gameLoaded = true;
            }
         }

         return;
      case 7:
         switch(command) {
         case -1:
            // The board advances once per tick.
            this.board.tick();
            break;
         case 0:
         default:
            break;
         case 1:
            // Command 1 comes from leaveGame. The board is saved before its select resources are
            // released, and menuLoaded is cleared so scene 5 rebuilds the menu.
            this.saveBoard();
            this.releaseSequence(GameData.selectSequence);
            this.gameSequenceReleased = false;
            this.menuLoaded = false;
            this.menu.requestState(5);
         }

         return;
      case 8:
         switch(command) {
         case -3:
            // A new AboutScreen with its own controller is created on each entry.
            this.about = new AboutScreen(this);
            this.about.controller = new StateTracker(this.about);
            this.about.controller.setState(0);
         }

         return;
      case 9:
         switch(command) {
         case -3:
            // Changing language reloads the menu resources and forces both the loading page and
            // the menu to be rebuilt with the new strings.
            this.needsInit = true;
            this.releaseSequence(GameData.menuSequence);
            this.setLanguage(this.pendingLanguage);
            this.loadSequence(GameData.menuSequence);
            this.finishSequence();
            this.menuLoaded = false;
            this.menu.requestState(5);
         default:
            return;
         }
      default:
         return;
      }
   }

   /**
    * Synchronized, and any exception is swallowed, so a failed draw leaves a partial frame instead
    * of stopping the loop.
    */
   public final synchronized void paint(Graphics graphics) {
      try {
         switch(this.menu.currentState) {
         case 0:
            if(!this.painted) {
               this.paintCurrentPage(graphics);
            }

            // Progress is drawn on every frame, on top of the page once painted is set.
            this.drawProgress(graphics);
            if(this.loadingDone) {
               this.frameDrawn = true;
               return;
            }
            break;
         case 1:
            // Scene 1 draws its page once only. Setting pageShown is what lets its -1 handler leave
            // the scene.
            if(!this.painted) {
               this.paintCurrentPage(graphics);
               this.pageShown = true;
               this.painted = true;
            }

            return;
         case 2:
            clearScreen(graphics, 13421772);
            this.paintCurrentPage(graphics);
            return;
         case 3:
            this.paintCurrentPage(graphics);
            return;
         case 4:
            // The tutorial scene starts each frame on a blank white background.
            clearScreen(graphics, 16777215);
            this.tutorial.paint(graphics);
            return;
         case 5:
            this.navigator.paint(graphics);
            return;
         case 7:
            // The game scene falls into the shared break. Scene 6 draws nothing.
            this.board.paint(graphics);
         case 6:
         default:
            break;
         case 8:
            this.about.paint(graphics);
         }
      } catch (Exception e) {
         ;
      }

   }

   protected final void onShow() {
      this.paused = false;
   }

   protected final void onHide() {
      // The board is paused on hide only while the game scene is showing.
      if(this.menu.isState(7)) {
         this.board.togglePause();
      }

      this.paused = true;
   }

   public final void changeLanguage(int index) {
      // The index is held until scene 9 applies it, after the menu resources are released.
      this.pendingLanguage = index;
      this.menu.requestState(9);
   }

   public final void showMenu() {
      this.menu.requestState(5);
   }

   /**
    * Like leaving through scene 7, but without saving the board. keepPages lets scene 5 keep the
    * menu pages it already has.
    */
   public final void finishGame() {
      this.releaseSequence(GameData.selectSequence);
      this.gameSequenceReleased = false;
      this.menuLoaded = false;
      this.keepPages = true;
      this.menu.requestState(5);
   }

   public final void leaveGame() {
      // Sends command 1 to the current scene. Only scene 7 handles it.
      this.menu.update(1, 0);
   }

   public final void startGame() {
      this.gameLoaded = false;
      this.menu.requestState(6);
   }

   public final void showAbout() {
      this.menu.requestState(8);
   }

   /**
    * Starts loading the sequence and sizes the progress bar to its length. Every call in this
    * class is followed by finishSequence or by a pass through scene 0.
    */
   final void loadSequence(int[] sequence) {
      this.beginSequence(sequence);
      this.initProgress(sequence.length);
   }

   private void saveState() {
      this.savedState = this.menu.currentState;
   }

   /**
    * Only kinds -20 and -19 are handled, and both the same way. Routing order is the game scene,
    * the menu scene, the about screen, and then the host controller. Codes 50 to 56 are the
    * numeric keypad digits.
    */
   public final void onEvent(int kind, int key) {
      switch(kind) {
      case -20:
      case -19:
         if(this.menu.isState(7)) {
            this.board.keyPressed(key);
            return;
         }

         if(this.menu.isState(5)) {
            this.navigator.handleKeyPress(key);
            return;
         }

         if(this.menu.isState(8)) {
            // The about screen receives the same command codes as the controller, except the up
            // and down keys.
            switch(key) {
            case -22:
               this.about.controller.update(-5, 0);
               return;
            case -21:
            case -20:
            case 53:
               this.about.controller.update(-4, 0);
               return;
            case -5:
            case 54:
               this.about.controller.update(-9, 0);
               return;
            case -2:
            case 52:
               this.about.controller.update(-8, 0);
               return;
            default:
               return;
            }
         }

         switch(key) {
         case -22:
            this.menu.update(-5, 0);
            return;
         case -21:
         case -20:
         case 53:
            this.menu.update(-4, 0);
            return;
         case -6:
         case 56:
            this.menu.update(-7, 0);
            return;
         case -5:
         case 54:
            this.menu.update(-9, 0);
            return;
         case -2:
         case 52:
            this.menu.update(-8, 0);
            return;
         case -1:
         case 50:
            this.menu.update(-6, 0);
         default:
            return;
         }
      default:
      }
   }

   /**
    * Writes the same layout that init reads, into the same record.
    */
   public final void saveSettings() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // The field order must stay in step with init. The int 0 holds a slot that is read
         // and ignored.
         out.writeBoolean(this.firstRun);
         out.writeInt(this.getLanguage());
         out.writeInt(this.board.getPieceSet());
         out.writeBoolean(this.board.isSpawnEnabled());
         out.writeInt(this.difficulty);
         out.writeBoolean(this.board.isGuideOn());
         // Written so the layout stays fixed, though init discards it.
         out.writeBoolean(this.isVibrationEnabled());
         out.writeInt(0);
         out.writeBoolean(this.board.useKeyMap);

         for(int row = 0; row < this.board.keyMap.length; ++row) {
            out.writeInt(this.board.keyMap[row][0]);
            out.writeInt(this.board.keyMap[row][1]);
         }

         out.writeBoolean(this.gameEnded);
         out.writeBoolean(this.gameStarted);
         this.saveRecord("block3d2settings", bytes.toByteArray());
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }

   }

   private void saveBoard() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // writeByte keeps only the low 8 bits of the level.
         out.writeByte(this.board.getLevel());
         out.writeInt(this.board.getScore());

         // 10 layers of 5 by 5 cells give 250 flags, in layer, row, column order. A flag is true
         // only where a block exists and its type is 1.
         for(int layer = 0; layer < 10; ++layer) {
            for(int row = 0; row < 5; ++row) {
               for(int col = 0; col < 5; ++col) {
                  Block block;
                  if((block = this.board.blockAt(col, row, layer)) != null && block.getType() == 1) {
                     out.writeBoolean(true);
                  } else {
                     out.writeBoolean(false);
                  }
               }
            }
         }

         this.saveRecord("block3d2state", bytes.toByteArray());
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }

   }

   public final void saveScores() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         // Always writes ten pairs, with a null name as an empty string, so loadScores can read a
         // fixed count.
         for(byte slot = 0; slot < 10; ++slot) {
            out.writeInt(this.scores[slot]);
            if(this.names[slot] != null) {
               out.writeUTF(this.names[slot]);
            } else {
               out.writeUTF("");
            }
         }

         this.saveRecord("block3d2scores", bytes.toByteArray());
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }

   }

   public final void resetScores() {
      for(byte slot = 0; slot < 10; ++slot) {
         this.names[slot] = "";
         this.scores[slot] = 0;
      }

      // The cleared table is saved at once.
      this.saveScores();
   }

   private void loadScores() throws IOException {
      byte[] data;
      if((data = this.loadRecord("block3d2scores")) != null && data.length > 0) {
         ByteArrayInputStream source = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(source);

         // Expects exactly ten score and name pairs. A shorter record throws EOFException to
         // init.
         for(byte slot = 0; slot < 10; ++slot) {
            this.scores[slot] = in.readInt();
            this.names[slot] = in.readUTF();
         }

         in.close();
         source.close();
      }

   }

   /**
    * Inserts at the first slot whose score is no greater and shifts the rest down, so slot 9 drops
    * off. With 500, 300, 0, adding 300 places it at slot 1, above the old 300. A score below all
    * ten is ignored. Nothing is saved here.
    */
   public final void addScore(int score, String name) {
      for(int i = 0; i < 10; ++i) {
         if(score >= this.scores[i]) {
            for(int s2 = 9; s2 > i; --s2) {
               this.scores[s2] = this.scores[s2 - 1];
               this.names[s2] = this.names[s2 - 1];
            }

            this.scores[i] = score;
            this.names[i] = name;
            break;
         }
      }

   }

   /**
    * One line per slot, with an empty slot (score 0) shown as "-".
    */
   public final String formatScores() {
      String out = "";

      for(byte i = 0; i < 10; ++i) {
         if(this.scores[i] == 0) {
            out += "-\n";
         } else {
            out += this.scores[i] + "\n";
         }
      }

      return out;
   }

   /**
    * A null or empty name is shown as "-", so the lines match formatScores row for row.
    */
   public final String formatNames() {
      String out = "";

      for(byte i = 0; i < 10; ++i) {
         if(this.names[i] != null && !this.names[i].equals("")) {
            out += this.names[i] + "\n";
         } else {
            out += "-\n";
         }
      }

      return out;
   }

   /**
    * Uses the same comparison as addScore, so true means addScore would insert the score.
    */
   public final boolean isHighScore(int score) {
      for(byte i = 0; i < 10; ++i) {
         if(this.scores[i] <= score) {
            return true;
         }
      }

      return false;
   }

   public final void resetKeyMap() {
      this.board.reloadKeyMap();
      // The board's map is replaced with a fresh table from createIndexTable after reloadKeyMap
      // runs.
      this.board.keyMap = createIndexTable();
   }

   public final int[][] getKeyMap() {
      // Returns the board's own array, so changes made by the caller affect the board and are
      // saved by saveSettings.
      return this.board.keyMap;
   }

   public final void setPieceSet(int value) {
      this.board.setPieceSet(value);
   }

   public final void advanceLevel() {
      this.board.levelUp();
   }

   public final void previousLevel() {
      this.board.levelDown();
   }

   public final int getLevel() {
      return this.board.getLevel();
   }

   public final void setHasSavedState(boolean enabled) {
      this.board.setHasSavedState(enabled);
   }

   // This version ships no audio: music is always off and nothing plays.
   public final boolean isMusicOn() {
      return false;
   }

   public final void stopMusic() {
   }

   public final void playMusic() {
   }

   public final boolean isPlaying() {
      return false;
   }

   public final void playEffect(int id) {
   }

   public final void stopAudio() {
   }

   public final void restart() {
   }

   /**
    * Can return null before the selected page has been built. paintCurrentPage checks for this.
    */
   private Preview currentPage() {
      return this.pages[this.pageIndex];
   }

   private void paintCurrentPage(Graphics graphics) {
      if(this.currentPage() != null) {
         this.currentPage().paint(graphics);
      }

   }

   /**
    * Puts the cursor rectangle 4 pixels up and left of the selected label, the same margin it was
    * created with.
    */
   private void updateCursor() {
      int x = this.pages[0].widgets[this.pages[0].rowIds[this.currentPage().selection]].getX();
      int y = this.pages[0].widgets[this.pages[0].rowIds[this.currentPage().selection]].getY();
      this.pages[0].setY(this.pages[0].gauge, y - 4);
      this.pages[0].setX(this.pages[0].gauge, x - 4);
   }

   public final int addTitle(Preview page) {
      // Image 6 stretched over the whole screen, anchored at its top-left corner.
      return page.addSprite(this, 6, 0, 0, screenWidth, screenHeight, 20, 100);
   }

   public final int addFooter(Preview page) {
      int imageW = this.getImageWidth(7);
      int imageH = this.getImageHeight(7);
      // Image 7 centred across the top, 3 pixels down. With width 176 and image width 100, x is
      // 38.
      return page.addSprite(this, 7, (screenWidth - imageW) / 2, 3, imageW, imageH, 20, 100);
   }

   public final int addTopText(Preview page, String text) {
      if(text == null) {
         text = "";
      }

      int fontSize = this.getFontSize(0);
      int stringWidth = this.measureText(text, 0);
      // Anchor 36 is BOTTOM and LEFT, so the text sits 2 pixels in from the screen's bottom-left
      // corner. Null text becomes empty.
      return page.addTextBox(this, text, 0, 2, screenHeight - 2, stringWidth, fontSize, 36);
   }

   public final int addLeftButton(Preview page, int imageId) {
      return page.addSprite(this, imageId, 2, screenHeight - 2, this.getImageWidth(imageId), this.getImageHeight(imageId), 36, 180);
   }

   public final int addBottomText(Preview page, String text) {
      if(text == null) {
         text = "";
      }

      int fontSize = this.getFontSize(0);
      int stringWidth = this.measureText(text, 0);
      // Anchor 40 is BOTTOM and RIGHT, which puts the text in the bottom-right corner.
      return page.addTextBox(this, text, 0, screenWidth - 2, screenHeight - 2, stringWidth, fontSize, 40);
   }

   public final int addRightButton(Preview page) {
      return page.addSprite(this, 10, screenWidth - 2, screenHeight - 2, this.getImageWidth(10), this.getImageHeight(10), 40, 180);
   }

   public final int addRow(Preview page, int rowHeight, int y) {
      // The padding is half the font height. With font height 14 and width 176, the strip is 162
      // wide, starts 7 above y, and is rowHeight + 14 tall.
      int pad = this.getFontSize(0) / 2;
      int[] strip = createArgbBuffer(screenWidth - (pad << 1));
      page.widgets[page.widgetCount] = Widget.create(this, strip, pad, y - pad, screenWidth - (pad << 1), rowHeight + (pad << 1));
      page.widgets[page.widgetCount].layout();
      // Returns the new widget's index, since widgetCount is incremented after use. Callers store
      // it, for example as gauge.
      return page.widgetCount++;
   }

   public final int addWidget(Preview page, int textId, int x, int y, int scroll, int clipHeight) {
      page.widgets[page.widgetCount] = Widget.createTextBlock(this, textId, x, y, 20, scroll, clipHeight);
      page.widgets[page.widgetCount].layout();
      // Like addRow, returns the new widget's index. The widgets capacity is not checked here.
      return page.widgetCount++;
   }

   public final int addTile(Preview page, int spriteId, int sequenceIndex, int x, int y, int scale) {
      page.widgets[page.widgetCount] = Widget.create(this, getSprite(spriteId), sequenceIndex, x, y, scale, scale);
      page.widgets[page.widgetCount].layout();
      return page.widgetCount++;
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
