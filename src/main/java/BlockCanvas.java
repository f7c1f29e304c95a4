/*
 * Runs a game on a 400 by 240 landscape canvas whose screens are numbered states. A StateTracker
 * delivers commands to handleTransition, which builds menu pages, loads image lists and hands
 * control to the help, menu, board and more-games screens; handleKey and onFrame turn keys, swipes
 * and taps into the same commands. Large image lists are loaded through state 0, which advances
 * the load on each -1 command, draws its bar and then returns to the state saved by rememberState.
 * Settings, the board and a ten-entry score table are byte records written and read with Data
 * streams, so each loader must read fields in its saver's order. update must run before any other
 * method, because it creates the buffer, pages, board and tables they use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BlockCanvas extends GameScreen
{
	BlockGame board;
	private HelpScreen helpScreen;
	private MenuScreen menuScreen;
	private MoreGamesScreen moreGamesScreen;
	private Image backBuffer;
	private Sprite backSprite;
	private Graphics backGraphics;
	/**
	 * scores and scoreNames are parallel ten-entry arrays that addScore keeps in descending score
	 * order; levelIds are the images offered as level choices on page 0.
	 */
	private int[] scores, levelIds;
	private String[] scoreNames;
	/**
	 * pageIndex picks which of the four pages currentPage returns; savedState is the state that
	 * state 0 goes back to once loading ends; level is the speed kept by selectSpeed until state 9
	 * applies it.
	 */
	private int pageIndex, savedState, level;
	private Page[] pages;
	boolean gameEnded;
	boolean gameInProgress;
	/**
	 * pendingStart turns true when state 0's load completes and is used up by the target state's
	 * command 0; canResume is set only by a paint in state 0 after that, so the loaded screen is
	 * drawn before leaving; introPending makes state 0 rebuild its page only when needed.
	 */
	private boolean expertMode, pendingStart, canResume, levelStarted, scoresStarted, paintDone, pagePainted, firstRun = true, introPending = true;
	/**
	 * mapKey looks codes up in the first column and swaps in the second, so 50 becomes 52 and -1
	 * becomes -3; direction maps swipes 0 to 2, 1 to 3, 2 to 1 and 3 to 0; codes not in a first
	 * column pass through unchanged.
	 */
	private int[][] keyMap = { {-1, -3}, {50, 52}, {-2, -4}, {56, 54}, {-3, -2}, {52, 56}, {-4, -1}, {54, 50}}, direction = { {0, 2}, {1, 3}, {2, 1}, {3, 0}};

	public BlockCanvas(Game game)
	{
		super(game);
	}

	@Override
	public final void update()
	{
		// The layout uses a fixed 400 by 240 buffer whatever the device size; paint rotates it
		// onto the display.
		screenWidth = 400;
		screenHeight = 240;
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backGraphics = backBuffer.getGraphics();
		backSprite = new Sprite(backBuffer);
		scores = new int[10];
		scoreNames = new String[10];
		levelIds = GameTables.LEVEL_IDS;
		pages = new Page[4];
		initResources();
		moreGamesScreen = new MoreGamesScreen(this.gameApp, this);
		this.moreGamesScreen.loadProperties();
		this.menuScreen = new MenuScreen(this);
		// board must exist before loadSettings and loadScores, because both write straight into it
		// and into the score arrays.
		this.board = new BlockGame(this);
		loadSettings();
		loadScores();
		initMenu();
		// A first run opens the level choice in state 2; later runs go straight to the help screen
		// in state 4.
		if(this.firstRun)
		{
			this.stateTracker.requestState(2);
			return;
		}
		else
		{
			this.stateTracker.requestState(4);
			return;
		}
	}

	@Override
	public final void handleTransition(int state, int command, int value)
	{
		// Each outer case is a state and each inner case a command; -3 branches set up the state's
		// page or screen, and -1 branches do its repeating work such as load steps or board ticks.
		switch(state)
		{
		case 0:
			switch(command)
			{
			case -1:
				// pendingStart says the load finished and canResume that a frame has been painted
				// since, so both are needed before leaving.
				if(this.pendingStart && this.canResume)
				{
					// pass a back command to the current state, then leave it
					StateTracker tracker = this.stateTracker;
					// Command -2, handled below for state 0, clears the paint flags and requests
					// savedState; currentState then becomes -1, for which neither this switch nor
					// paint has a branch.
					tracker.owner.handleTransition(tracker.currentState, -2, 0);
					tracker.currentState = -1;
					return;
				}
				if(!this.pendingStart)
				{
					// advanceSequence reports when the sequence started by loadLevel is done;
					// until then each -1 command advances it again.
					this.pendingStart = advanceSequence();
					afterSequenceStep();
					return;
				}
				return;
			case -2:
				paintDone = false;
				pagePainted = false;
				stateTracker.requestState(savedState);
				return;
			case -3:
				if(introPending)
				{
					if(pages[2] != null)
					{
						pages[2].release();
					}
					pages[2] = new Page();
					addTitleBox(pages[2]);
					addHeaderBox(pages[2]);
					int elementHeight = getFontSize(4);
					String textString = getString(13);
					int elementWidth = measureText(textString, 4);
					// Centring example: text 120 pixels wide gives x = 200 - 60 = 140, and y puts
					// the middle of the font height at row 120.
					int elementX = screenWidth / 2 - elementWidth / 2;
					int elementY = screenHeight / 2 - getFontSize(4) / 2;
					pages[2].textIndex = pages[2].addElement(this, textString, 4, elementX, elementY, elementWidth, elementHeight, 20, 100);
					introPending = false;
				}
				pageIndex = 2;
				// Clearing canResume keeps a value left from an earlier load from ending this one
				// before paint has seen pendingStart.
				canResume = false;
				return;
			default:
				return;
			}
		case 1:
			switch(command)
			{
			case -1:
				// pagePainted is set by paint after it draws page 3 once; only then does this
				// state move on to loading, and paintDone stops further draws.
				if(pagePainted)
				{
					this.stateTracker.requestState(0);
					paintDone = true;
					unloadSprites(null);
				}
				return;
			case -3:
				if(pages[3] != null)
				{
					pages[3].release();
				}
				// Unlike page 2, page 3 is rebuilt on every -3 command.
				pages[3] = new Page();
				addTitleBox(pages[3]);
				addHeaderBox(pages[3]);
				int textHeight = getFontSize(4);
				String textString = getString(13);
				int textWidth = measureText(textString, 4);
				int textX = screenWidth / 2 - textWidth / 2;
				int textY = screenHeight / 2 - getFontSize(4) / 2;
				pages[3].textIndex = pages[3].addElement(this, textString, 4, textX, textY, textWidth, textHeight, 20, 100);
				pageIndex = 3;
				return;
			default:
				return;
			}
		case 2:
			switch(command)
			{
			case -7:
				currentPage().selected++;
				// Selection wraps: going past the last item returns to 0, and going before 0 jumps
				// to the last.
				if(currentPage().selected > currentPage().items.length - 1)
				{
					currentPage().selected = 0;
				}
				updateCursor();
				return;
			case -6:
				currentPage().selected--;
				if(currentPage().selected < 0)
				{
					currentPage().selected = currentPage().items.length - 1;
				}
				updateCursor();
				return;
			case -4:
				startLevel();
				return;
			case -3:
				// The level images are loaded in full first, because their sizes drive the layout
				// below.
				loadLevel(GameTables.MAIN_MENU_IMAGES);
				finishSequence();
				pages[0] = new Page();
				pages[0].items = levelIds;
				pages[0].itemValues = new int[levelIds.length];
				pages[0].itemIndices = new int[levelIds.length];
				int imgHeight = getImageHeight(levelIds[0]);
				int imgWidth = getImageWidth(levelIds[0]);
				int imgY = screenHeight * 5 / 100;
				int leftSpacing = (screenWidth << 2) / 100;
				// Worked numbers: imgY = 240*5/100 = 12 and leftSpacing = 400*4/100 = 16; with n
				// items each taken as tall as the first (h), the gap is (240 - n*h - 24)/(n - 1),
				// so equal 12-pixel margins are left at top and bottom. There must be at least two
				// level ids, or this divides by zero.
				int spacing = (screenHeight - imgHeight * levelIds.length - (imgY << 1)) / (levelIds.length - 1);
				int rightX = screenWidth / 2 - imgWidth - leftSpacing;
				// The cursor is 12 pixels larger than an item and shifted 6 up and left, so it
				// frames the first item; updateCursor keeps the same offset.
				pages[0].cursorIndex = pages[0].addElement(this, rightX - 6, imgY - 6, imgWidth + 12, imgHeight + 12);
				for(int i = 0; i < levelIds.length; i++)
				{
					int x;
					// Even items sit left of centre and odd ones right: for width 100, item 0 is
					// at x = 200 - 100 - 16 = 84 and item 1 at x = 216.
					if(i % 2 == 0)
					{
						x = screenWidth / 2 - getImageWidth(levelIds[i]) - leftSpacing;
					}
					else
					{
						x = screenWidth / 2 + leftSpacing;
					}
					pages[0].itemIndices[i] = pages[0].addElement(this, levelIds[i], x, imgY, getImageWidth(levelIds[i]), getImageHeight(levelIds[i]), 20, 100);
					imgY += spacing + imgHeight;
				}
				pageIndex = 0;
				return;
			default:
				return;
			}
		case 3:
			switch(command)
			{
			case -4:
				// The flag set here decides which image list state 5 loads when it starts.
				this.expertMode = true;
				showMainMenu();
				return;
			case -5:
				this.expertMode = false;
				showMainMenu();
				return;
			case -3:
				// Each list is finished here before the page is built, unlike the lists that are
				// left for state 0 to step through.
				loadLevel(GameTables.SETTINGS_IMAGES);
				finishSequence();
				loadLevel(GameTables.GAME_IMAGES);
				finishSequence();
				loadLevel(GameTables.COMMON_IMAGES);
				finishSequence();
				pages[1] = new Page();
				int textHeight = getFontSize(4);
				String textString = getString(17);
				int textWidth = measureText(textString, 4);
				int textX = screenWidth / 2 - textWidth / 2;
				int textY = screenHeight / 2 - getFontSize(4) / 2;
				addTitleBox(pages[1]);
				addHeaderBox(pages[1]);
				pages[1].addElement(this, textString, 4, textX, textY, textWidth, textHeight, 20, 100);
				// firstIndex and secondIndex hold the two bottom-corner labels; onFrame turns taps
				// on them into -4 and -5.
				pages[1].firstIndex = addLabel(pages[1], getString(19));
				pages[1].secondIndex = addTitledBox(pages[1], getString(20));
				refreshPage(pages[1]);
				pageIndex = 1;
				return;
			default:
				return;
			}
		case 4:
			switch(command)
			{
			case -3:
				loadLevel(GameTables.HELP_IMAGES);
				finishSequence();
				helpScreen = new HelpScreen(this);
				// The help screen has its own tracker, starting at state 0; -1 commands go to it
				// until it reports finished, and then its images are dropped and state 3 is
				// requested.
				helpScreen.tracker = new StateTracker(helpScreen);
				helpScreen.tracker.setState(0);
				return;
			case -1:
				if(!helpScreen.finished)
				{
					helpScreen.tracker.update(command, value);
					return;
				}
				unloadSprites(GameTables.HELP_IMAGES);
				this.helpScreen = null;
				this.stateTracker.requestState(3);
				return;
			default:
				return;
			}
		case 5:
			switch(command)
			{
			case 0:
				// Command 0 runs twice. On the first pass the board is released, the common list
				// is loaded in full, the larger list is only begun, state 5 is remembered and
				// state 0 takes over. When state 0 comes back with pendingStart set, the menu and
				// game start instead.
				if(!pendingStart)
				{
					this.board.release();
					loadLevel(GameTables.COMMON_IMAGES);
					finishSequence();
					if(expertMode)
					{
						loadLevel(FixedMath.concatArrays(GameTables.BASE_IMAGES, FixedMath.concatArrays(GameTables.SETTINGS_IMAGES, FixedMath.concatArrays(GameTables.EXPERT_IMAGES, GameTables.GAME_IMAGES))));
					}
					else
					{
						loadLevel(FixedMath.concatArrays(GameTables.BASE_IMAGES, FixedMath.concatArrays(GameTables.SETTINGS_IMAGES, GameTables.GAME_IMAGES)));
					}
					rememberState();
					this.stateTracker.requestState(0);
					return;
				}
				else
				{
					pendingStart = false;
					levelStarted = true;
					this.menuScreen.reset();
					this.menuScreen.activate();
					startGame();
					setMenuOpen(this.expertMode);
					setPendingStateIfChanged(27);
					return;
				}
			case -3:
				if(!levelStarted)
				{
					// Until the menu has started, a -3 command sends command 0 through the tracker
					// to start the load.
					this.stateTracker.update(0, value);
				}
				return;
			case -1:
				this.menuScreen.onKey(value);
				return;
			default:
				return;
			}
		case 6:
			switch(command)
			{
			case 0:
				if(!pendingStart)
				{
					// This follows state 5's two-pass pattern, but the whole scores list is left
					// for state 0 to step through.
					loadLevel(GameTables.SCORES_IMAGES);
					rememberState();
					this.stateTracker.requestState(0);
					return;
				}
				pendingStart = false;
				scoresStarted = true;
				return;
			case -3:
				if(!scoresStarted)
				{
					this.stateTracker.update(0, value);
				}
				return;
			case -1:
				board.initSprites();
				this.stateTracker.requestState(7);
				return;
			default:
				return;
			}
		case 7:
			switch(command)
			{
			case -1:
				board.tick();
				return;
			case 1:
				// The board is saved before the menu is shown again.
				saveBoard();
				this.menuScreen.hide();
				this.stateTracker.requestState(5);
				setPendingStateIfChanged(27);
				return;
			default:
				return;
			}
		case 9:
			switch(command)
			{
			case -3:
				// Resetting introPending makes the next pass through state 0 rebuild its page; the
				// settings images are unloaded, the chosen speed is applied and the images are
				// loaded again.
				introPending = true;
				unloadSprites(GameTables.SETTINGS_IMAGES);
				setSpeed(level);
				loadLevel(GameTables.SETTINGS_IMAGES);
				finishSequence();
				this.menuScreen.reset();
				this.menuScreen.activate();
				this.stateTracker.requestState(5);
				return;
			default:
				return;
			}
		case 8:
			switch(command)
			{
			case -1:
				moreGamesScreen.tracker.update(command, value);
				return;
			case -3:
				// A new tracker is created on each visit, so the more-games screen always restarts
				// from its state 0.
				moreGamesScreen.tracker = new StateTracker(moreGamesScreen);
				moreGamesScreen.tracker.setState(0);
				moreGamesScreen.start();
				return;
			default:
				return;
			}
		}
	}

	@Override
	public synchronized final void paint(Graphics graphics)
	{
		// Every state draws into the back buffer; any exception while drawing is swallowed, so the
		// buffer is still shown.
		Graphics g = backGraphics;
		try
		{
		switch(this.stateTracker.currentState)
		{
		case 0:
			drawCurrentPage(g);
			drawBar(g);
			if(pendingStart)
			{
				canResume = true;
			}
			break;
		case 1:
			if(!paintDone)
			{
				drawCurrentPage(g);
				pagePainted = true;
				paintDone = true;
			}
			break;
		case 2:
			clearScreen(g, 13421772);
			drawCurrentPage(g);
			break;
		case 3:
			drawCurrentPage(g);
			break;
		case 4:
			clearScreen(g, 16777215);
			this.helpScreen.draw(g);
			break;
		case 5:
			this.menuScreen.draw(g);
			break;
		case 7:
			this.board.paint(g);
			break;
		case 8:
			this.moreGamesScreen.draw(g);
			break;
		default:
			break;
		}
		}catch(Exception err){}
		// Transform 5 is Sprite.TRANS_ROT90, so the 400 by 240 buffer shows as 240 by 400. With
		// the reference pixel at (239, 0), the rotated image covers x 0 to 239 from the top.
		backSprite.setImage(backBuffer, screenWidth, screenHeight);
		backSprite.setPosition(0, 0);
		backSprite.setRefPixelPosition(screenHeight - 1, 0);
		backSprite.setTransform(5);
		backSprite.paint(graphics);
	}

	@Override
	protected final void onShown()
	{
		this.paused = false;
		startTimer();
	}

	@Override
	protected final void onHidden()
	{
		if(stateTracker.isState(7))
		{
			board.startGame();
		}
		requestStop();
		this.paused = true;
	}

	public final void selectSpeed(int level)
	{
		this.level = level;
		// state 9 later passes this level to setSpeed.
		stateTracker.requestState(9);
	}

	public final void showMainMenu()
	{
		this.stateTracker.requestState(5);
	}

	public final void leaveGame()
	{
		this.stateTracker.update(1, 0);
	}

	public final void showScores()
	{
		this.stateTracker.requestState(6);
	}

	public final void scrollMenuUp()
	{
		this.menuScreen.scrollUp();
	}

	public final void scrollMenuDown()
	{
		this.menuScreen.scrollDown();
	}

	public final void resumeGame()
	{
		board.resume();
		this.stateTracker.requestState(7);
	}

	public final void showMoreGames()
	{
		this.stateTracker.requestState(8);
	}

	final void loadLevel(int[] images)
	{
		beginSequence(images);
		initBar(images.length);
	}

	private void rememberState()
	{
		savedState = this.stateTracker.currentState;
	}

	private void startLevel()
	{
		// The selected index chooses the speed from SPEEDS, so SPEEDS needs an entry for each
		// level item. Clearing firstRun makes update go straight to help after settings are saved.
		this.setSpeed(GameTables.SPEEDS[this.currentPage().selected]);
		this.firstRun = false;
		this.stateTracker.requestState(4);
	}


	public final void handleKey(int action, int keyCode)
	{
		// The key is remapped before any state check, so every branch sees the remapped code.
		int mappedKey = mapKey(keyCode, keyMap);
		switch(action)
		{
		// Only actions -20 and -19 are handled; all other actions are ignored.
		case -20:
		case -19:
			if(stateTracker.isState(7))
			{
				this.board.onKeyPressed(mappedKey);
				return;
			}
			else if(stateTracker.isState(5))
			{
				this.menuScreen.onKeyDirection(mappedKey);
				return;
			}
			else if(stateTracker.isState(8))
			{
				// The more-games screen gets the same key groups, without the two that send -7 and
				// -6.
				switch(mappedKey)
				{
				case -6:
				case -5:
				case 53:
					moreGamesScreen.tracker.update(-4, 0);
					return;
				case -7:
					moreGamesScreen.tracker.update(-5, 0);
					return;
				case -4:
				case 54:
					moreGamesScreen.tracker.update(-9, 0);
					return;
				case -3:
				case 52:
					moreGamesScreen.tracker.update(-8, 0);
					return;
				}
				return;
			}
			else
			{
				// Keys become tracker commands: -6, -5 or 53 send -4; -7 sends -5; -4 or 54 send
				// -9; -3 or 52 send -8; -2 or 56 send -7; -1 or 50 send -6. State 2 treats -7 and
				// -6 as next and previous.
				switch(mappedKey)
				{
				case -6:
				case -5:
				case 53:
					this.stateTracker.update(-4, 0);
					return;
				case -7:
					this.stateTracker.update(-5, 0);
					return;
				case -4:
				case 54:
					this.stateTracker.update(-9, 0);
					return;
				case -3:
				case 52:
					this.stateTracker.update(-8, 0);
					return;
				case -2:
				case 56:
					this.stateTracker.update(-7, 0);
					return;
				case -1:
				case 50:
					this.stateTracker.update(-6, 0);
					return;
				}
				return;
			}
		}
	}

	@Override
	public final void onFrame()
	{
		// A finished swipe has its direction remapped and stored back before the menu or board
		// reads it; a tap with no gesture is hit-tested at the swipe's start point.
		if(this.isPrevGestureUp())
		{
			setSwipeDir(mapKey(getSwipeDir(), this.direction));
			if(this.stateTracker.isState(5))
			{
				this.menuScreen.onSwipe(getSwipeDir());
				return;
			}
			if(this.stateTracker.isState(7))
			{
				this.board.onDirectionKey(getSwipeDir());
				return;
			}
		}
		else if(this.isPrevGestureNone())
		{
			int touchX = getSwipeStartX();
			int touchY = getSwipeStartY();
			if(this.stateTracker.isState(2))
			{
				// Every item is tested: tapping the selected one starts the level, and tapping
				// another only selects it and moves the cursor.
				for(int i = 0; i < currentPage().items.length; i++)
				{
					if(hitTest(currentPage(), currentPage().itemIndices[i], touchX, touchY))
					{
						if(i == currentPage().selected)
						{
							startLevel();
						}
						else
						{
							currentPage().selected = i;
							updateCursor();
						}
					}
				}
				return;
			}
			if(this.stateTracker.isState(3))
			{
				if(hitTest(currentPage(), currentPage().firstIndex, touchX, touchY))
				{
					this.stateTracker.update(-4, 0);
					return;
				}
				else if(hitTest(currentPage(), currentPage().secondIndex, touchX, touchY))
				{
					this.stateTracker.update(-5, 0);
					return;
				}
			}
			if(this.stateTracker.isState(5))
			{
				this.menuScreen.onTouch(touchX, touchY);
				return;
			}
			if(this.stateTracker.isState(7))
			{
				this.board.onPointerPressed(touchX, touchY);
				return;
			}
			if(this.stateTracker.isState(8))
			{
				MoreGamesScreen more = this.moreGamesScreen;
				int tx = touchX;
				int ty = touchY;
				// The hit areas depend on the more-games screen's own state: state 0 has four,
				// sending -4, -5, -9 and -8, and states 1 and 2 have two.
				switch(moreGamesScreen.tracker.currentState)
				{
				case 1:
				case 2:
					if(hitTest(more.getPage(), more.getPage().firstIndex, tx, ty))
					{
						more.tracker.update(-4, 0);
						return;
					}
					else if(hitTest(more.getPage(), more.getPage().secondIndex, tx, ty))
					{
						more.tracker.update(-5, 0);
					}
					return;
				case 0:
					if(hitTest(more.getPage(), more.getPage().firstIndex, tx, ty))
					{
						more.tracker.update(-4, 0);
						return;
					}
					else if(hitTest(more.getPage(), more.getPage().secondIndex, tx, ty))
					{
						more.tracker.update(-5, 0);
						return;
					}
					else if(hitTest(more.getPage(), more.getPage().thirdIndex, tx, ty))
					{
						more.tracker.update(-9, 0);
						return;
					}
					else if(hitTest(more.getPage(), more.getPage().fourthIndex, tx, ty))
					{
						more.tracker.update(-8, 0);
					}
					return;
				default:
					return;
				}
			}
		}
	}

	private static int mapKey(int keyCode, int[][] map)
	{
		// The scan stops at the first row that matches; a code with no match, such as 53, is
		// returned as it is.
		for(int i = 0; i < map.length; i++)
		{
			if(map[i][0] == keyCode)
			{
				return map[i][1];
			}
		}
		return keyCode;
	}

	public final void saveSettings()
	{
		try
		{
			// Record layout: firstRun, speed, board level, spawn flag, menuState, hint flag,
			// vibration flag, an int written as 0, key remap flag, two ints per shapeTable row,
			// gameEnded and gameInProgress. Both methods loop over the current shapeTable length,
			// so the row count must not change between save and load.
			ByteArrayOutputStream deviceSettings = new ByteArrayOutputStream();
			DataOutputStream outputSettings = new DataOutputStream(deviceSettings);
			outputSettings.writeBoolean(firstRun);
			outputSettings.writeInt(getSpeed());
			outputSettings.writeInt(board.getLevel());
			outputSettings.writeBoolean(board.isSpawnEnabled());
			outputSettings.writeInt(menuState);
			outputSettings.writeBoolean(board.isHintEnabled());
			outputSettings.writeBoolean(this.isVibrationEnabled());
			outputSettings.writeInt(0);
			outputSettings.writeBoolean(board.useKeyRemap);
			for(int i = 0; i < board.shapeTable.length; i++)
			{
				outputSettings.writeInt(board.shapeTable[i][0]);
				outputSettings.writeInt(board.shapeTable[i][1]);
			}
			outputSettings.writeBoolean(gameEnded);
			outputSettings.writeBoolean(gameInProgress);
			saveRecord("block3d2settings", deviceSettings.toByteArray());
		}
		catch(Throwable throwable)
		{
			// Any failure, including an IOException, reaches the caller unwrapped.
			throw rethrowUnchecked(throwable);
		}
	}

	private void loadSettings()
	{
		try
		{
			byte[] inputSettings;
			// A missing or empty record leaves the defaults in place, so firstRun stays true; a
			// record shorter than this layout makes a read throw EOFException, which is rethrown.
			if((inputSettings = this.loadRecord("block3d2settings")) != null && inputSettings.length > 0)
			{
				ByteArrayInputStream bytesInputSettings = new ByteArrayInputStream(inputSettings);
				DataInputStream objInputSettings = new DataInputStream(bytesInputSettings);
				this.firstRun = objInputSettings.readBoolean();
				setSpeed(objInputSettings.readInt());
				board.setLevel(objInputSettings.readInt());
				board.setSpawnEnabled(objInputSettings.readBoolean());
				this.menuState = objInputSettings.readInt();
				board.setHintEnabled(objInputSettings.readBoolean());
				setVibrationEnabled(objInputSettings.readBoolean());
				// This reads the 0 written by saveSettings and discards it.
				objInputSettings.readInt();
				board.useKeyRemap = objInputSettings.readBoolean();
				for(int i = 0; i < board.shapeTable.length; i++)
				{
					board.shapeTable[i][0] = objInputSettings.readInt();
					board.shapeTable[i][1] = objInputSettings.readInt();
				}
				gameEnded = objInputSettings.readBoolean();
				gameInProgress = objInputSettings.readBoolean();
				objInputSettings.close();
				bytesInputSettings.close();
			}
		}
		catch(Throwable throwable)
		{
			throw rethrowUnchecked(throwable);
		}
	}

	public final void saveBoard()
	{
		try
		{
			ByteArrayOutputStream deviceState = new ByteArrayOutputStream();
			DataOutputStream outputState = new DataOutputStream(deviceState);
			Piece block = null;
			// Speed is stored as one byte, so only its low 8 bits are kept. Then 10 layers of 5 by
			// 5 cells follow in z, y, x order, true only where a type-1 piece sits: 1 + 4 + 250 =
			// 255 bytes in all.
			outputState.writeByte(board.getSpeed());
			outputState.writeInt(board.getScore());
			for(int z = 0; z < 10; z++)
			{
				for(int y = 0; y < 5; y++)
				{
					for(int x = 0; x < 5; x++)
					{
						if((block = board.pieceAt(x, y, z)) != null && block.getType() == 1)
						{
							outputState.writeBoolean(true);
						}
						else
						{
							outputState.writeBoolean(false);
						}
					}
				}
			}
			saveRecord("block3d2state", deviceState.toByteArray());
		}
		catch(Throwable e)
		{
			throw rethrowUnchecked(e);
		}
	}


	public final void saveScores()
	{
		try
		{
			ByteArrayOutputStream deviceScores = new ByteArrayOutputStream();
			DataOutputStream objOutputScores = new DataOutputStream(deviceScores);
			// Each of the ten entries is an int followed by a UTF name; a null name is written as
			// an empty string, so loadScores always finds ten pairs.
			for(byte i = 0; i < 10; i++)
			{
				objOutputScores.writeInt(scores[i]);
				if(scoreNames[i] != null)
				{
					objOutputScores.writeUTF(scoreNames[i]);
				}
				else
				{
					objOutputScores.writeUTF("");
				}
			}
			saveRecord("block3d2scores", deviceScores.toByteArray());
		}
		catch(Throwable throwable)
		{
			throw rethrowUnchecked(throwable);
		}
	}


	public final void resetScores()
	{
		for(byte i = 0; i < 10; i++)
		{
			this.scoreNames[i] = "";
			this.scores[i] = 0;
		}
		saveScores();
	}

	private void loadScores()
	{
		try
		{
			byte[] inputScores;
			if((inputScores = this.loadRecord("block3d2scores")) != null && inputScores.length > 0)
			{
				ByteArrayInputStream objByteScores = new ByteArrayInputStream(inputScores);
				DataInputStream objInputScores = new DataInputStream(objByteScores);
				for(byte i = 0; i < 10; i++)
				{
					this.scores[i] = objInputScores.readInt();
					this.scoreNames[i] = objInputScores.readUTF();
				}
				objInputScores.close();
				objByteScores.close();
			}
		}
		catch(Throwable throwable)
		{
			throw rethrowUnchecked(throwable);
		}
	}

	public final void addScore(int score, String name)
	{
		// The new score goes before the first entry it equals or beats, so ties rank above older
		// scores; the entries below move down one and the tenth is dropped. Example: adding 300 to
		// 500, 300, 0 puts it at index 1 and moves the old 300 to index 2. A score below all ten
		// is not stored.
		for(int i = 0; i < 10; i++)
		{
			if(score >= scores[i])
			{
				for(int j = 9; j > i; j--)
				{
					scores[j] = scores[j - 1];
					scoreNames[j] = scoreNames[j - 1];
				}
				scores[i] = score;
				scoreNames[i] = name;
				return;
			}
		}
	}

	public final String getScoresText()
	{
		String string = "";
		for(byte i = 0; i < 10; i++)
		{
			// A zero score prints as "-", giving one line per entry.
			if(this.scores[i] == 0)
			{
				string = new StringBuffer().append(string).append("-\n").toString();
			}
			else
			{
				string = new StringBuffer().append(string).append(this.scores[i]).append("\n").toString();
			}
		}
		return string;
	}

	public final String getNamesText()
	{
		String string = "";
		for(byte i = 0; i < 10; i++)
		{
			// A null or empty name prints as "-", so these lines stay aligned with getScoresText.
			if(this.scoreNames[i] != null && !this.scoreNames[i].equals(""))
			{
				string = new StringBuffer().append(string).append(this.scoreNames[i]).append("\n").toString();
			}
			else
			{
				string = new StringBuffer().append(string).append("-\n").toString();
			}
		}
		return string;
	}

	public final boolean isHighScore(int score)
	{
		for(byte i = 0; i < 10; i++)
		{
			// This uses the same at-least test as addScore, so true means addScore will store the
			// score; in an all-zero table any score of 0 or more qualifies.
			if(this.scores[i] <= score)
			{
				return true;
			}
		}
		return false;
	}

	public final void restoreBoard()
	{
		board.reloadShapes();
		// The new table replaces the board's shapeTable after reloadShapes, so it is what
		// saveSettings writes next.
		board.shapeTable = buildIndexTable();
	}

	public final int[][] getBoard()
	{
		return board.shapeTable;
	}

	public final void setDifficulty(int level)
	{
		board.setLevel(level);
	}

	public final void advanceLevel()
	{
		board.increaseSpeed();
	}

	public final void previousLevel()
	{
		board.decreaseSpeed();
	}

	public final boolean isMoreGamesEnabled()
	{
		if(moreGamesScreen == null)
		{
			return false;
		}
		return moreGamesScreen.enabled;
	}

	public final int getBlockCount()
	{
		return board.getSpeed();
	}

	public final void setHasSavedState(boolean hasSavedState)
	{
		board.setHasSavedState(hasSavedState);
	}

	public final void setGameEnded(boolean gameEnded)
	{
		this.gameEnded = gameEnded;
	}

	private Page currentPage()
	{
		return pages[pageIndex];
	}

	private void drawCurrentPage(Graphics graphics)
	{
		if(currentPage() != null)
		{
			currentPage().draw(graphics);
		}
	}

	private void updateCursor()
	{
		// The position comes from page 0 but the selection from currentPage, so page 0 must be
		// current; the cursor is placed 6 pixels up and left to frame the item.
		int x = pages[0].elements[pages[0].itemIndices[currentPage().selected]].getX();
		int y = pages[0].elements[pages[0].itemIndices[currentPage().selected]].getY();
		pages[0].setElementY(pages[0].cursorIndex, y - 6);
		pages[0].setElementX(pages[0].cursorIndex, x - 6);
	}

	public final int addTitleBox(Page page)
	{
		return page.addElement(this, 9, 0, 0, screenWidth, screenHeight, 20, 100);
	}

	public final int addHeaderBox(Page page)
	{
		int headerWidth = getImageWidth(10);
		int headerHeight = getImageHeight(10);
		// Example: a header 200 pixels wide gets x = (400 - 200) / 2 = 100, 3 pixels from the top.
		int headerX = (screenWidth - headerWidth) / 2;
		return page.addElement(this, 10, headerX, 3, headerWidth, headerHeight, 20, 100);
	}

	public final int addLabel(Page page, String label)
	{
		if(label == null)
		{
			label = "";
		}
		int labelHeight = getFontSize(3);
		int labelWidth = measureText(label, 3);
		// The label sits at the point 3 pixels in from the bottom-left corner; addTitledBox uses
		// the matching bottom-right point.
		return page.addElement(this, label, 3, 3, screenHeight - 3, labelWidth, labelHeight, 36);
	}

	public static void refreshPage(Page page)
	{
		// Both corner elements are scaled to 70 percent and laid out again; a null slot is
		// skipped.
		if(page.elements[page.firstIndex] != null)
		{
			page.setWidthPercent(page.firstIndex, 70);
			page.setHeightPercent(page.firstIndex, 70);
			page.layoutElement(page.firstIndex);
		}
		if(page.elements[page.secondIndex] != null)
		{
			page.setWidthPercent(page.secondIndex, 70);
			page.setHeightPercent(page.secondIndex, 70);
			page.layoutElement(page.secondIndex);
		}
	}

	public final int addTitledBox(Page page, String label)
	{
		if(label == null)
		{
			label = "";
		}
		int labelHeight = getFontSize(3);
		int labelWidth = measureText(label, 3);
		return page.addElement(this, label, 3, screenWidth - 3, screenHeight - 3, labelWidth, labelHeight, 40);
	}

	public final int addPanel(Page page, int x, int y)
	{
		// padding is half the font height, and the panel spans the screen less one padding on each
		// side: a font of 16 gives padding 8 and width 384.
		int padding = getFontSize(3) / 2;
		int[] rows = createFilledArray(screenWidth - (padding << 1));
		int panelWidth = screenWidth - (padding << 1);
		int panelX = x + (padding << 1);
		int panelY = y - padding;
		page.elements[page.elementCount] = UiElement.createImageRows(this, rows, padding, panelY, panelWidth, panelX);
		page.elements[page.elementCount].updateBounds();
		// The post-increment returns the slot just filled and moves elementCount to the next free
		// one.
		return page.elementCount++;
	}

	public final int addButton(Page page, int label, int x, int y, int width, int height)
	{
		return page.addElement(this, label, x, y, 20, width, height);
	}

	public final int addImageButton(Page page, int image, int x, int y, int width, int height)
	{
		Frame imageSprite = this.getSprite(image);
		page.elements[page.elementCount] = UiElement.createAnimation(this, imageSprite, x, y, width, height, height);
		page.elements[page.elementCount].updateBounds();
		return page.elementCount++;
	}

	// rethrows any throwable, checked or not, without wrapping it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// T is erased, so this cast is unchecked and a checked exception passes without being
		// declared; the RuntimeException return type lets callers write throw, so the compiler
		// treats that path as ended.
		throw (T) thrown;
	}
}
