/*
 * Runs a falling-block game on a grid 5 cells wide, 5 deep and 10 layers high (x and y 0..4, z
 * 0..9), drawn with the javax.microedition.lcdui Graphics API. A StateTracker built in init gets
 * this object as its TransitionHandler. In handleTransition the outer switch picks the state: 0
 * play, 1 new game, 2 hard drop, 3 queue scroll, 4 game over, 6 start banner, 7 pause. The inner
 * switch picks the event: -3 sets a state up, -1 advances it, other codes are actions. Blocks move
 * between a pool (blocks) and the live board array through createBlock and removeBlock, and
 * activeBlockId names the block under the player's control. A landing goes through settle, while
 * full layers are first recorded by clearFullRows and removed by checkRowClear on a later tick.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BlockGame implements TransitionHandler {
    /**
     * Static flag arrays that hasActiveFlag scans; while any entry is true, a pending level-up
     * banner is held back. Being static, both are shared by every instance, and flagsA is public.
     */
    private static boolean[] flagsB = new boolean[5];
    public static boolean[] flagsA = new boolean[7];

    /**
     * Key translation table; keyPressed runs each key code through GameHost.mapKey with it only
     * when useKeyMap is true. The constructor and reloadKeyMap rebuild it.
     */
    public int[][] keyMap;
    public boolean useKeyMap;

    /**
     * Power-up kinds that settle picks from. The chosen value is passed to setSprite together with
     * the matching pieceSprites entry and indexes GameData.itemMessages. Settle's power-up switch,
     * which reads getKind, has a branch for each of 0, 2, 3 and 4.
     */
    private static final int[] powerUpKinds = {3, 2, 4, 0};
    /**
     * Weighted item table for FixedMath.randomElement: 5 fills nine entries, 6 two and 1 one. In
     * settle's item switch, kind 1 removes all tiles, kind 5 lets every tile and item fall, and
     * kind 6 lowers the level by one.
     */
    private static final int[] itemKinds = {5, 5, 5, 6, 5, 5, 5, 6, 5, 5, 5, 1};

    private StateTracker scene;
    private GameHost host;
    private int screenWidth;
    private int screenHeight;
    /**
     * Countdown for the combo text, set to 1000 when play is entered; the play tick subtracts
     * elapsed time only on ticks with a nonzero comboCount.
     */
    private int comboTimer;
    /**
     * Countdown for the start banner in state 6, set to 2000 on entry.
     */
    private int startDelay;
    /**
     * Countdown in state 4 before the high-score or home screen is opened.
     */
    private int gameOverDelay;
    /**
     * Time left before the active block drops one layer. It is refilled from
     * GameData.fallDelays[level - 1], so level must stay in 1..9.
     */
    private int fallTimer;
    /**
     * Kept in 1..9 by levelUp, levelDown and the kind 6 item. It indexes the fall delays and
     * scales every score bonus by 10 percent per level.
     */
    private int level = 1;
    private boolean hasSavedState;
    private int score;
    private boolean gameOver;
    /**
     * Set on entering pause. While it is true the play tick does nothing and paint shows the pause
     * text.
     */
    private boolean inputBlocked;
    private int comboCount;
    private boolean showCombo;
    /**
     * Set when a hard drop in state 2 can go no further; the next play tick zeroes fallTimer so
     * the block lands at once.
     */
    private boolean blockStuck;
    /**
     * Id of the block the player controls. blockAt skips it, so collision and support tests never
     * meet the moving block itself.
     */
    private int activeBlockId;
    /**
     * How many targetSprites are animated and drawn, at most their 25 slots; set by markTargets
     * and clearFullRows.
     */
    private int targetCount;
    /**
     * How many hintSprites are animated and drawn in state 6; markTopLayer sets it to 25.
     */
    private int rowTargetCount;
    /**
     * True while the target animation runs; updateDrops clears it once a sprite stands on its last
     * frame.
     */
    private boolean targetsShown;
    private boolean rowTargetsShown;
    private boolean showHint;
    private int hintMessageId;
    private boolean startShown;
    private boolean levelUpPending;
    /**
     * Points gained since the last level-up; checkLevelUp rolls it over at 1000.
     */
    private int levelProgress;
    /**
     * Block lowered by hard-drop state 2, captured on entry so every tick of the drop tests the
     * same block.
     */
    private Block droppingBlock;
    /**
     * When false, settle places no items or power-ups and always spawns a normal piece.
     */
    private boolean spawnEnabled = true;
    /**
     * Index into GameData.directionTables that chooses the shape set for new pieces and for the
     * queue.
     */
    private int pieceSet = 1;
    /**
     * Enables the drop guide; refreshHud computes currentBlock, stackTop and columnTop only while
     * it is on.
     */
    private boolean guideOn = true;
    /**
     * Pool of blocks not on the board, packed in blocks[0..blockCount).
     */
    private Block[] blocks;
    /**
     * Blocks in play, packed in board[0..boardSize) and re-sorted by depth after changes, so
     * drawBlocks paints in that order.
     */
    private Block[] board;
    /**
     * Stack of ids handed back by removeBlock; assignId takes from it before using nextId.
     */
    private int[] freeIds;
    private int freeIdCount;
    /**
     * Next id never handed out; it grows only when the free-id stack is empty.
     */
    private int nextId;
    private int boardSize;
    /**
     * Number of pooled blocks at the front of blocks.
     */
    private int blockCount;
    private int backgroundHeight;
    private int leftX;
    private int topY;
    /**
     * Vertical shift applied to every grid cell so the grid centre lines up with the background
     * image; computed in init.
     */
    private int boardOffsetY;
    /**
     * Pixels the queue icons have scrolled left during state 3, stepped by 10 each tick up to
     * rowStep.
     */
    private int scrollOffset;
    /**
     * Horizontal spacing of the queue icons: screen width divided by queue length plus one.
     */
    private int rowStep;
    /**
     * Size of the preview sprite's first frame, used to place the preview and the queue icons near
     * the bottom edge.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * One sprite per layer z; its frame sizes give that layer's cell size, so each layer is drawn
     * at its own scale.
     */
    private Sprite2[] tileSprites;
    private Sprite2[] pieceSprites;
    /**
     * One icon per queue slot, whose frame is set from GameData.pieceIcons for the queued shape.
     */
    private Sprite2[] nextSprites;
    /**
     * 25 sprites each, one per cell of a 5 by 5 layer: targetSprites mark landings and cleared
     * layers, hintSprites mark the top layer in state 6.
     */
    private Sprite2[] targetSprites;
    private Sprite2[] hintSprites;
    /**
     * Preview sprite placed at the bottom left on entering play and advanced one frame per tick
     * while the queue scrolls.
     */
    private Sprite2 previewSprite;
    /**
     * Queue of shape indices into GameData.directionTables[pieceSet]; slot 0 holds the shape
     * spawnBlock uses next.
     */
    private int[] nextPieceIds = new int[3];
    /**
     * Set by spawnBlock so the play tick requests the queue scroll; a power-up spawn leaves it
     * false.
     */
    private boolean pendingSpawn;
    /**
     * Queue scroll flags: transitionStart marks a scroll asked for on entry, blockTransition one
     * in progress, and transitionDone one finished, which returns play to state 0 on the next
     * tick.
     */
    private boolean blockTransition;
    private boolean transitionStart;
    private boolean transitionDone;
    /**
     * Overlay for play (index 0) and for pause (index 1), picked through previewIndex.
     */
    private Preview[] previews = new Preview[2];
    private int previewIndex = 0;
    /**
     * Set by clearFullRows when it records a full layer; checkRowClear acts on it and resets it.
     */
    private boolean rowsCleared;
    /**
     * Layers found full by clearFullRows, waiting for checkRowClear to remove them.
     */
    private int[] clearedRows = new int[10];
    private int clearedCount;
    /**
     * Latches of checkMusic: overflowWarn after music was stopped for a tall stack, normalWarn
     * after it was started for a low one.
     */
    private boolean overflowWarn;
    private boolean normalWarn;
    /**
     * HUD strings rebuilt by refreshHud, so paint only draws them.
     */
    private String comboText;
    private String statusText;
    private String scoreText;
    private String levelLabel;
    /**
     * Frame geometry from refreshLayerFrames: one row per framed layer, each with four rectangles
     * (left, top, right and bottom bars).
     */
    private int rectCount;
    private int[][] rectX;
    private int[][] rectY;
    private int[][] rectWidth;
    private int[][] rectHeight;
    private int[] rectColor;
    /**
     * Guide heights from refreshHud: columnTop for a single-cell block, stackTop as the tallest
     * column under a piece.
     */
    private int columnTop;
    private int stackTop;
    /**
     * Block the guide is drawn for, looked up by refreshHud.
     */
    private Block currentBlock;

    /**
     * Only stores the host and the screen size and builds the key table. Sprites and the state
     * machine come from init, which must run before tick, paint or keyPressed, since they all use
     * those fields.
     */
    public BlockGame(GameHost h) {
        this.host = h;
        this.screenWidth = Config.screenWidth;
        this.screenHeight = Config.screenHeight;
        this.keyMap = GameHost.createIndexTable();
    }

    /**
     * Loads every sprite and sets up the board geometry and the state machine. tileSprites takes
     * sprites 31 to 40, one for each layer z 0..9. targetSprites and hintSprites get 25 sprites
     * each, one per cell of a layer.
     */
    public final void init() {
        this.tileSprites = new Sprite2[]{
                newSprite(31), newSprite(32), newSprite(33), newSprite(34),
                newSprite(35), newSprite(36), newSprite(37), newSprite(38),
                newSprite(39), newSprite(40)};
        this.nextSprites = new Sprite2[3];
        for (int i = 0; i < this.nextSprites.length; i++) {
            this.nextSprites[i] = newSprite(47);
        }
        this.pieceSprites = new Sprite2[7];
        this.pieceSprites[0] = newSprite(61);
        this.pieceSprites[1] = newSprite(62);
        this.pieceSprites[2] = newSprite(63);
        this.pieceSprites[3] = newSprite(64);
        this.pieceSprites[4] = newSprite(65);
        this.pieceSprites[5] = newSprite(66);
        this.pieceSprites[6] = newSprite(67);
        this.targetSprites = new Sprite2[25];
        this.hintSprites = new Sprite2[25];
        for (int i2 = 0; i2 < this.targetSprites.length; i2++) {
            this.targetSprites[i2] = newSprite(50);
            this.hintSprites[i2] = newSprite(51);
        }
        this.previewSprite = newSprite(52);
        // topY is the title image's height, so the background starts just below the title; leftX
        // centres the background horizontally.
        this.topY = this.host.getImageHeight(12);
        this.leftX = (this.screenWidth >> 1) - (this.host.getImageWidth(11) / 2);
        this.backgroundHeight = this.host.getImageHeight(11);
        // Moves the grid centre from the screen centre to the background's centre, less 8.
        // Example: screen height 208, background 180 and title 20 give -104 + 90 + 20 - 8 = -2.
        this.boardOffsetY = ((-this.screenHeight) / 2) + (this.backgroundHeight / 2) + this.host.getImageHeight(12) - 8;
        this.cellWidth = this.previewSprite.getImageParams(0)[2];
        this.cellHeight = this.previewSprite.getImageParams(0)[3];
        this.host.getImageHeight(12);
        this.host.getImageHeight(11);
        // The tracker gets this object as its handler; state 1's -3 case in handleTransition is
        // where a new game's pool, board and pieces are built.
        this.scene = new StateTracker(this);
        this.scene.setState(1);
        // Each preview is registered with the host as a right and a left button and keeps the
        // returned ids as its subtitleId and titleId.
        this.previews[0] = new Preview();
        this.previews[0].subtitleId = this.host.addRightButton(this.previews[0]);
        this.previews[0].titleId = this.host.addLeftButton(this.previews[0], 9);
        this.previews[1] = new Preview();
        this.previews[1].subtitleId = this.host.addRightButton(this.previews[1]);
        this.previews[1].titleId = this.host.addLeftButton(this.previews[1], 8);
    }

    /**
     * Nulls the board, pool and free-id stack, then clears each preview and removes it;
     * drawOverlay skips a null preview.
     */
    public final void release() {
        clearBoard();
        if (this.previews != null) {
            for (int i = 0; i < this.previews.length; i++) {
                if (this.previews[i] != null) {
                    this.previews[i].clear();
                    this.previews[i] = null;
                }
            }
        }
    }

    /**
     * Sends the tick event -1 with 20 as its amount. The -1 branches subtract arg2 from their
     * countdowns, so at 20 per tick the 2000 start delay lasts 100 ticks and the 2500 game-over
     * delay 125.
     */
    public final void tick() {
        this.scene.update(-1, 20);
    }

    public final void reloadKeyMap() {
        this.keyMap = GameHost.createIndexTable();
    }

    /**
     * Width of a cell on layer i, from frame 0's image parameters (index 2 is read as width and 3
     * as height). Negative layers clamp to 0, so a block below the floor still gets a size, but i
     * above 9 lies past tileSprites and throws.
     */
    public final int getTileWidth(int i) {
        int z = i < 0 ? 0 : i;
        this.tileSprites[z].setFrameIndex(0);
        return this.tileSprites[z].getImageParams(0)[2];
    }

    public final int getTileHeight(int i) {
        int z = i < 0 ? 0 : i;
        this.tileSprites[z].setFrameIndex(0);
        return this.tileSprites[z].getImageParams(0)[3];
    }

    /**
     * Same as getTileWidth, but reads the second image parameter set; refreshLayerFrames takes the
     * gap between the two widths as the thickness of a layer's frame.
     */
    public final int getNextTileWidth(int i) {
        int z = i < 0 ? 0 : i;
        this.tileSprites[z].setFrameIndex(0);
        return this.tileSprites[z].getImageParams(1)[2];
    }

    public final int getNextTileHeight(int i) {
        int z = i < 0 ? 0 : i;
        this.tileSprites[z].setFrameIndex(0);
        return this.tileSprites[z].getImageParams(1)[3];
    }

    /**
     * Event 8 requests state 7 from play and state 0 from pause, so one call toggles between them;
     * in other states it changes nothing, and any exception is ignored.
     */
    public final void togglePause() {
        try {
            this.scene.update(8, 0);
        } catch (Exception e2) {
        }
    }

    public final boolean isSpawnEnabled() {
        return this.spawnEnabled;
    }

    public final void setSpawnEnabled(boolean z) {
        this.spawnEnabled = z;
    }

    public final void setPieceSet(int i) {
        this.pieceSet = i;
    }

    public final int getPieceSet() {
        return this.pieceSet;
    }

    public final boolean isGuideOn() {
        return this.guideOn;
    }

    public final void setGuideOn(boolean z) {
        this.guideOn = z;
    }

    /**
     * Centres five cells of layer boardZ's width on the screen. Example: a screen 240 wide and
     * cells 30 wide give a left edge of (240 - 150) / 2 = 45, so boardX 2 starts at 105.
     */
    public final int getCellX(int boardX, int boardZ) {
        int pieceW = getTileWidth(boardZ);
        return ((this.screenWidth - (pieceW * 5)) / 2) + (boardX * pieceW);
    }

    /**
     * Works as getCellX does, but vertically, then adds boardOffsetY so the grid sits on the
     * background.
     */
    public final int getCellY(int boardY, int boardZ) {
        int pieceH = getTileHeight(boardZ);
        return ((this.screenHeight - (pieceH * 5)) / 2) + (boardY * pieceH) + this.boardOffsetY;
    }

    /**
     * Cell positions measured with the second image parameter set of layer pieceId's tile sprite
     * rather than the first.
     */
    public final int getNextCellX(int cellIndex, int pieceId) {
        int nextW = getNextTileWidth(pieceId);
        return ((this.screenWidth - (nextW * 5)) / 2) + (cellIndex * nextW);
    }

    public final int getNextCellY(int cellIndex, int pieceId) {
        int nextH = getNextTileHeight(pieceId);
        return ((this.screenHeight - (nextH * 5)) / 2) + (cellIndex * nextH) + this.boardOffsetY;
    }

    /**
     * Folds x and y towards the edges: values above 2 become 4 minus the value, so 0..4 map to 0,
     * 1, 2, 1, 0, and each layer adds 25. Example: x 4, y 1, z 2 give 0 + 1 + 50 = 51.
     */
    public static int cellIndex(int boardX, int boardY, int boardZ) {
        int offX = boardX;
        if (offX > 5 - 3) {
            offX = (5 - offX) - 1;
        }
        int offY = boardY;
        if (offY > 5 - 3) {
            offY = (5 - offY) - 1;
        }
        return offX + offY + (boardZ * 5 * 5);
    }

    /**
     * Caps the level at 9, and levelDown floors it at 1, which keeps GameData.fallDelays[level -
     * 1] in range.
     */
    public final void levelUp() {
        if (this.level < 9) {
            this.level++;
        }
    }

    public final void levelDown() {
        if (this.level > 1) {
            this.level--;
        }
    }

    public final int getLevel() {
        return this.level;
    }

    public final void setHasSavedState(boolean z) {
        this.hasSavedState = z;
    }

    public final int getScore() {
        return this.score;
    }

    /**
     * Any throwable, checked ones included, is passed on through sneakyThrow, so a failed save
     * restore reaches the caller as it was thrown.
     */
    public final void handleTransition(int type, int arg1, int arg2) {
        try {
            switch (type) {
                case 0:
                    switch (arg1) {
                        // Events -9, -8, -7 and -6 call moveBlock with 3, 2, 1 and 0 (Block's
                        // moveRight, moveLeft, moveDown and moveUp); after each move refreshHud
                        // updates the frames and the guide.
                        case -9:
                            moveBlock(3);
                            refreshHud();
                            return;
                        case -8:
                            moveBlock(2);
                            refreshHud();
                            return;
                        case -7:
                            moveBlock(1);
                            refreshHud();
                            return;
                        case -6:
                            moveBlock(0);
                            refreshHud();
                            return;
                        // Entering play, which states 2, 3, 6 and 7 request: switches the overlay
                        // to preview 0, unblocks input, refills the fall timer for the current
                        // level and restarts the combo timer.
                        case -3: {
                            this.previewIndex = 0;
                            this.inputBlocked = false;
                            this.fallTimer = GameData.fallDelays[this.level - 1];
                            this.comboTimer = 1000;
                            this.previewSprite.setFrameIndex(0);
                            // The preview sits in the first of length + 1 equal slots, centred on
                            // the slot's x and flush with the bottom edge. Example: 240 pixels
                            // wide and three queued pieces give slotX 60.
                            int slotX = this.screenWidth / (this.nextPieceIds.length + 1);
                            this.previewSprite.x = slotX - this.cellWidth / 2;
                            this.previewSprite.y = this.screenHeight - this.cellHeight;
                            refreshHud();
                            return;
                        }
                        // Once gameOver is set, the tick only requests game-over state 4 and
                        // nothing else runs.
                        case -1:
                            if (this.gameOver) {
                                this.scene.requestState(4);
                                return;
                            }
                            if (!this.inputBlocked) {
                                this.fallTimer -= arg2;
                                // The combo text stays shown until the combo timer has run out; the
                                // counter itself resets each tick.
                                if (this.comboCount > 0) {
                                    this.showCombo = true;
                                    this.comboCount = 0;
                                    this.comboTimer -= arg2;
                                    if (this.comboTimer <= 0) {
                                        this.showCombo = false;
                                    }
                                }
                                // Layers recorded as full on an earlier tick are removed here,
                                // before this tick's fall, and any new full layers are recorded.
                                checkRowClear();
                                // After a hard drop the timer is zeroed, so the block is settled
                                // on this very tick.
                                if (this.blockStuck) {
                                    this.fallTimer = 0;
                                }
                                // The block moves or settles only when the timer runs out, and the
                                // timer is refilled first, so the next fall waits a full delay.
                                if (this.fallTimer <= 0) {
                                    this.fallTimer = GameData.fallDelays[this.level - 1];
                                    Block active = findBlockById(this.activeBlockId);
                                    boolean canFall = canMoveDown(active);
                                    // A stuck block is not moved even if it could fall; only a
                                    // block that cannot fall is scored and settled.
                                    if (!this.blockStuck && canFall) {
                                        moveBlock(4);
                                    }
                                    if (!canFall) {
                                        // Landing points: the piece's cell count plus level times
                                        // 10 percent of it through FixedMath.ceilDiv. Example: 4
                                        // cells on level 3 add 4 + ceilDiv(120, 100). Both
                                        // branches score alike, and the first also clears
                                        // blockStuck.
                                        int bonus;
                                        if (this.blockStuck) {
                                            this.blockStuck = false;
                                            bonus = active.getCellCount();
                                            if (this.level > 1) {
                                                bonus += FixedMath.ceilDiv(this.level * bonus * 10, 100);
                                            }
                                            addScore(bonus);
                                        } else {
                                            bonus = active.getCellCount();
                                            if (this.level > 1) {
                                                bonus += FixedMath.ceilDiv(this.level * bonus * 10, 100);
                                            }
                                            addScore(bonus);
                                        }
                                        // markTargets reads the landing piece before settle
                                        // removes it and activates a new block, so this order
                                        // matters.
                                        markTargets();
                                        settle(active);
                                        checkLevelUp();
                                        // settle has already placed the next block; a tile left on
                                        // layer 9 ends the game on the next tick.
                                        if (!isSpawnClear()) {
                                            this.gameOver = true;
                                        }
                                        // A normal piece was spawned, so state 3 scrolls the
                                        // queue; a power-up spawn leaves pendingSpawn false and
                                        // play goes on.
                                        if (this.pendingSpawn) {
                                            this.scene.requestState(3);
                                            this.pendingSpawn = false;
                                        }
                                    }
                                    checkMusic();
                                    refreshHud();
                                }
                                // A level-up waits until every flag and marker animation is done;
                                // event 7 then requests state 6, which shows the new level.
                                if (this.levelUpPending && !hasActiveFlag()) {
                                    this.levelUpPending = false;
                                    this.scene.update(7, 0);
                                }
                                // Target animations advance on every unblocked tick, not only when
                                // the fall timer fires.
                                updateDrops();
                                if (this.blockTransition) {
                                    this.previewSprite.advance();
                                    return;
                                }
                            }
                            return;
                        // Event 0 requests hard-drop state 2.
                        case 0:
                            this.scene.requestState(2);
                            return;
                        // Event 1 unblocks input and hands control back to the host.
                        case 1:
                            this.inputBlocked = false;
                            this.host.leaveGame();
                            System.currentTimeMillis();
                            return;
                        // Events 2, 3 and 4 rotate about axes 0, 1 and 2; arg2 1 turns forward and
                        // 0 turns back.
                        case 2:
                            rotateBlock(0, arg2);
                            refreshHud();
                            return;
                        case 3:
                            rotateBlock(1, arg2);
                            refreshHud();
                            return;
                        case 4:
                            rotateBlock(2, arg2);
                            refreshHud();
                            return;
                        // Event 5 lowers the block one layer only when nothing blocks it, and
                        // never settles it.
                        case 5:
                            if (canMoveDown(findBlockById(this.activeBlockId))) {
                                moveBlock(4);
                            }
                            refreshHud();
                            return;
                        // Event 7 shows the state 6 banner, and event 8 pauses into state 7.
                        case 7:
                            this.scene.requestState(6);
                            return;
                        case 8:
                            this.scene.requestState(7);
                            return;
                        default:
                            return;
                    }
                case 1:
                    switch (arg1) {
                        // A new game resets the score, progress, combo and markers, and rebuilds
                        // the pool and the board from scratch.
                        case -3: {
                            clearBoard();
                            System.currentTimeMillis();
                            this.score = 0;
                            this.levelProgress = 0;
                            this.comboCount = 0;
                            this.showCombo = false;
                            this.levelUpPending = false;
                            this.showHint = false;
                            this.targetCount = 0;
                            this.rowTargetCount = 0;
                            this.gameOver = false;
                            int pieceCount = this.nextPieceIds.length;
                            // Pool capacity: three pieces, one per queue slot, 250 tiles to fill
                            // all 5 by 5 by 10 cells, one power-up and one item, 255 in all.
                            // freeIds can hold an id for each.
                            int maxBlocks = pieceCount + 250 + 1 + 1;
                            this.blockCount = 0;
                            this.blocks = new Block[maxBlocks];
                            this.freeIds = new int[maxBlocks];
                            this.nextId = 0;
                            for (int i2 = 0; i2 < pieceCount; i2++) {
                                this.blocks[this.blockCount++] = Block.createPiece(this);
                            }
                            for (int i3 = 0; i3 < 250; i3++) {
                                this.blocks[this.blockCount++] = Block.createTile(this, this.tileSprites);
                            }
                            for (int i4 = 0; i4 <= 0; i4++) {
                                this.blocks[this.blockCount++] = Block.createPowerUp(this);
                            }
                            for (int i5 = 0; i5 <= 0; i5++) {
                                this.blocks[this.blockCount++] = Block.createItem(this);
                            }
                            // The board has room for one block per cell, 250.
                            this.board = new Block[250];
                            this.boardSize = 0;
                            // A start with hasSavedState set restores the saved game: a level byte, a score int
                            // and then 250 booleans ordered z, y, x; a short record throws an I/O
                            // error that is rethrown unchecked.
                            if (this.hasSavedState) {
                                byte[] data = GameHost.loadRecord("block3d2state");
                                if (data != null && data.length > 0) {
                                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                                    DataInputStream dis = new DataInputStream(bis);
                                    // The level and score are written into host.board's fields,
                                    // and restored tiles are taken from that game's pool.
                                    this.host.board.level = dis.readByte();
                                    this.host.board.score = dis.readInt();
                                    for (int z = 0; z < 10; z++) {
                                        for (int y = 0; y < 5; y++) {
                                            for (int x = 0; x < 5; x++) {
                                                if (dis.readBoolean()) {
                                                    BlockGame game = this.host.board;
                                                    // Each saved cell becomes a tile (type 1) with a
                                                    // fresh id at its x, y and z.
                                                    Block restored = game.takeBlock(1);
                                                    game.assignId(restored);
                                                    restored.setX(x);
                                                    restored.setY(y);
                                                    restored.setZ(z);
                                                    game.board[game.boardSize++] = restored;
                                                }
                                            }
                                        }
                                    }
                                    dis.close();
                                    bis.close();
                                }
                                // Restored tiles arrive in z, y, x order, so they are sorted by
                                // depth before drawing.
                                if (this.boardSize > 0) {
                                    this.sortBlocks(this.board, 0, this.boardSize - 1);
                                }
                                // Progress towards the next level resumes from the score's
                                // remainder: a score of 2350 leaves 350.
                                this.levelProgress = this.score % 1000;
                                this.hasSavedState = false;
                            }
                            // The queue is filled, the first spawn uses slot 0, and shiftNext then
                            // drops that shape and draws a new last slot, so the icons show what
                            // follows.
                            this.initNextPieces();
                            this.spawnBlock();
                            this.shiftNext();
                            this.host.gameEnded = false;
                            this.host.gameStarted = true;
                            this.refreshHud();
                            // Play begins through the state 6 banner. Clearing both music latches
                            // lets checkMusic start the music on its first call.
                            this.scene.requestState(6);
                            this.overflowWarn = false;
                            this.normalWarn = false;
                            this.checkMusic();
                            return;
                        }
                        default:
                            return;
                    }
                // Hard drop: a timer of 1 means the block moves on the first tick and, with any
                // positive arg2, on each tick after it.
                case 2:
                    switch (arg1) {
                        case -3:
                            this.fallTimer = 1;
                            this.droppingBlock = findBlockById(this.activeBlockId);
                            return;
                        case -1:
                            this.fallTimer -= arg2;
                            if (this.fallTimer <= 0) {
                                this.fallTimer = 1;
                                // Each step lowers the block one layer and redraws only the
                                // frames; once it cannot go lower, blockStuck makes the next play
                                // tick settle it at once.
                                if (canMoveDown(this.droppingBlock)) {
                                    moveBlock(4);
                                    refreshLayerFrames();
                                } else {
                                    this.blockStuck = true;
                                    this.scene.requestState(0);
                                }
                            }
                            if (this.blockTransition) {
                                this.previewSprite.advance();
                            }
                            return;
                        default:
                            return;
                    }
                // Queue scroll: entry only marks a scroll to start, and the first tick turns it
                // on.
                case 3:
                    switch (arg1) {
                        case -3:
                            this.transitionStart = true;
                            this.scrollOffset = 0;
                            return;
                        case -1:
                            updateDrops();
                            if (this.blockTransition) {
                                this.previewSprite.advance();
                            }
                            // transitionDone is checked before the scroll step, so play resumes
                            // one tick after the scroll ends.
                            if (this.transitionDone) {
                                this.transitionDone = false;
                                this.scene.requestState(0);
                            }
                            // The icons shift 10 pixels a tick until scrollOffset reaches rowStep,
                            // then the queue advances. Example: a rowStep of 60 takes six steps to
                            // reach 60 and one more tick to finish.
                            if (this.blockTransition) {
                                if (this.scrollOffset < this.rowStep) {
                                    this.scrollOffset += 10;
                                } else {
                                    this.blockTransition = false;
                                    this.scrollOffset = 0;
                                    this.transitionDone = true;
                                    this.shiftNext();
                                }
                            }
                            if (this.transitionStart) {
                                this.transitionStart = false;
                                this.blockTransition = true;
                            }
                            // Icon positions are recomputed every tick, so they follow
                            // scrollOffset.
                            this.layoutNext();
                            return;
                        default:
                            return;
                    }
                // Game over: vibrates and stops the music, then after 2500 units opens name entry
                // for a high score or else the home screen, and tells the host the game has ended.
                case 4:
                    switch (arg1) {
                        case -3:
                            this.host.vibrate(1000);
                            this.host.stopMusic();
                            this.gameOverDelay = 2500;
                            return;
                        case -1:
                            this.gameOverDelay -= arg2;
                            if (this.gameOverDelay <= 0) {
                                if (this.host.isHighScore(this.score)) {
                                    this.host.navigator.showNameEntry();
                                } else {
                                    this.host.navigator.openHome();
                                }
                                this.host.gameEnded = true;
                                this.host.finishGame();
                                this.host.stopMusic();
                            }
                            return;
                        default:
                            return;
                    }
                // Start banner: entry marks all 25 cells of layer 9. Ticks first run that
                // animation, then count down the 2000 banner delay, then clear the combo and
                // return to play.
                case 6:
                    switch (arg1) {
                        case -3:
                            this.startShown = true;
                            this.startDelay = 2000;
                            this.markTopLayer();
                            return;
                        case -1:
                            if (this.rowTargetsShown) {
                                this.updateTopLayerMarks();
                                return;
                            }
                            if (this.startShown) {
                                this.startDelay -= arg2;
                                if (this.startDelay <= 0) {
                                    this.startShown = false;
                                }
                                return;
                            }
                            // The combo is cleared on leaving the banner, so points from before a
                            // level-up are not shown as a combo.
                            this.comboCount = 0;
                            this.showCombo = false;
                            this.scene.requestState(0);
                            return;
                        default:
                            return;
                    }
                // Pause: entry blocks input and switches to preview 1; event 1 leaves the game and
                // event 8 resumes play.
                case 7:
                    switch (arg1) {
                        case -3:
                            this.inputBlocked = true;
                            this.previewIndex = 1;
                            return;
                        case 1:
                            this.inputBlocked = false;
                            this.host.leaveGame();
                            System.currentTimeMillis();
                            return;
                        case 8:
                            this.scene.requestState(0);
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Shares this object's monitor with keyPressed, so a key event cannot run while a frame is
     * drawn. Background and title come first, board blocks in sorted order next, and texts and the
     * overlay last, on top.
     */
    public final synchronized void paint(Graphics g) {
        switch (this.scene.currentState) {
            // Play, hard drop and queue scroll draw the full scene, plus the combo text and the
            // hint message while their flags are set.
            case 0:
            case 2:
            case 3:
                drawBackground(g);
                drawTitle(g);
                drawLayerFrames(g);
                drawBlocks(g);
                drawGuides(g);
                drawStatus(g);
                drawMovers(g);
                drawNext(g);
                drawPreview(g);
                drawSprites(g);
                drawOverlay(g);
                if (this.showCombo) {
                    this.host.drawText(g, this.comboText, 1, 10, 0, 20);
                }
                if (this.showHint) {
                    this.host.drawBonusMessage(g, this.hintMessageId);
                }
                return;
            // Game over draws the board without markers and adds the host's string 14 in the
            // centre.
            case 4:
                drawBackground(g);
                drawTitle(g);
                drawLayerFrames(g);
                drawBlocks(g);
                drawGuides(g);
                drawStatus(g);
                drawNext(g);
                drawPreview(g);
                drawSprites(g);
                drawOverlay(g);
                this.host.drawText(g, this.host.getString(14), 2, this.screenWidth / 2, this.screenHeight / 2, 3);
                return;
            // The banner state draws no frames, guides, preview or targets; it shows the level
            // text while startShown and the layer 9 hint sprites.
            case 6:
                drawBackground(g);
                drawTitle(g);
                drawBlocks(g);
                drawStatus(g);
                drawMovers(g);
                drawNext(g);
                drawOverlay(g);
                if (this.startShown) {
                    this.host.drawText(g, this.statusText, 2, this.screenWidth / 2, this.screenHeight / 2, 3);
                }
                for (int i = 0; i < this.rowTargetCount; i++) {
                    this.hintSprites[i].draw(g);
                }
                return;
            // Pause shows only the background, the title and the overlay, plus the host's string
            // 94 while input is blocked.
            case 7:
                drawBackground(g);
                drawTitle(g);
                if (this.inputBlocked) {
                    this.host.drawText(g, this.host.getString(94), 2, this.screenWidth / 2, this.screenHeight / 2, 3);
                }
                drawOverlay(g);
                return;
            default:
                return;
        }
    }

    /**
     * Maps a key code through keyMap when enabled and turns it into an event; only play (state 0)
     * and pause (state 7) react. Codes 48 to 57 are the MIDP Canvas keypad digits 0 to 9, 35 is #
     * and 42 is *.
     */
    public final synchronized void keyPressed(int k) {
        int key = k;
        if (this.useKeyMap) {
            key = GameHost.mapKey(this.keyMap, k);
        }
        if (this.scene.isState(0)) {
            // In play, digits 2, 8, 4 and 6 send the move events -6, -7, -8 and -9. Digits 1 and 3
            // turn back and forward about axis 0, 7 and 9 about axis 1, and * and # about axis 2.
            // 0 lowers one layer, 5, -20 and -21 hard-drop, and -22 pauses.
            switch (key) {
                case -22:
                    this.scene.update(8, 0);
                    return;
                case -21:
                    this.scene.update(0, 0);
                    return;
                case -20:
                case 53:
                    this.scene.update(0, 0);
                    return;
                case -6:
                case 56:
                    this.scene.update(-7, 0);
                    return;
                case -5:
                case 54:
                    this.scene.update(-9, 0);
                    return;
                case -2:
                case 52:
                    this.scene.update(-8, 0);
                    return;
                case -1:
                case 50:
                    this.scene.update(-6, 0);
                    return;
                case 35:
                    this.scene.update(4, 1);
                    return;
                case 42:
                    this.scene.update(4, 0);
                    return;
                case 48:
                    this.scene.update(5, 0);
                    return;
                case 49:
                    this.scene.update(2, 0);
                    return;
                case 51:
                    this.scene.update(2, 1);
                    return;
                case 55:
                    this.scene.update(3, 0);
                    return;
                case 57:
                    this.scene.update(3, 1);
                    return;
                default:
                    return;
            }
        } else if (this.scene.isState(7)) {
            switch (key) {
                case -22:
                    this.scene.update(8, 0);
                    return;
                case -21:
                    this.scene.update(1, 0);
                    return;
                case -20:
                case 53:
                    this.scene.update(8, 0);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Wraps the host's sprite s in a Sprite2 placed at the origin; callers position it later.
     */
    private Sprite2 newSprite(int s) {
        return new Sprite2(this.host, this.host.getSprite(s), 0, 0);
    }

    /**
     * Nulls each board slot before dropping the array, and empties the free-id stack together with
     * the pool.
     */
    private void clearBoard() {
        this.blocks = null;
        this.freeIds = null;
        this.freeIdCount = 0;
        if (this.board != null) {
            for (int i = 0; i < this.board.length; i++) {
                this.board[i] = null;
            }
        }
        this.board = null;
    }

    // Quicksort by draw depth; the right half is handled iteratively.
    private void sortBlocks(Block[] list, int low, int high) {
        while (true) {
            int i = low;
            int j = high;
            // The pivot is the middle element's depth. Blocks of equal depth may land on either
            // side, so their order relative to each other is not kept.
            int pivot = list[(low + high) / 2].getDepth();
            do {
                while (list[i].getDepth() < pivot) {
                    i++;
                }
                while (list[j].getDepth() > pivot) {
                    j--;
                }
                if (i <= j) {
                    Block tmp = list[i];
                    list[i] = list[j];
                    list[j] = tmp;
                    i++;
                    j--;
                }
            } while (i <= j);
            // Recursion handles only the left part while the loop moves on to the right, so the
            // recursion grows only with left parts.
            if (low < j) {
                sortBlocks(list, low, j);
            }
            if (i < high) {
                low = i;
            } else {
                return;
            }
        }
    }

    /**
     * Called once the active block can fall no further. A piece (type 0) leaves a tile in each
     * cell and may set off an item beneath it; a power-up (type 2) acts on its layer or column.
     * Then the block goes back to the pool, full layers are recorded, all items are removed and
     * the next block is placed.
     */
    private void settle(Block b) {
        this.showHint = false;
        switch (b.getType()) {
            case 0: {
                for (int i = 0; i < b.getCellCount(); i++) {
                    int bx = b.getCellX(i);
                    int by = b.getCellY(i);
                    int bz = b.getCellZ(i);
                    createBlock(1).setPosition(bx, by, bz);
                }
                // Landing on an item triggers its effect
                boolean hit = false;
                // Only the first item found, searching from the end of the board, takes effect.
                for (int i2 = this.boardSize - 1; i2 >= 0 && !hit; i2--) {
                    if (this.board[i2].getType() == 3) {
                        for (int j = 0; j < b.getCellCount(); j++) {
                            if (this.board[i2].getX() == b.getCellX(j) && this.board[i2].getY() == b.getCellY(j)
                                    && this.board[i2].getZ() == b.getCellZ(j)) {
                                switch (this.board[i2].getKind()) {
                                    case 1:
                                        // Kind 1 removes every tile, including those just made
                                        // from this piece.
                                        for (int i3 = this.boardSize - 1; i3 >= 0; i3--) {
                                            if (this.board[i3] != null && this.board[i3].getType() == 1) {
                                                removeBlock(this.board[i3]);
                                            }
                                        }
                                        break;
                                    case 5:
                                        // Kind 5 lets all tiles and items fall, starting from
                                        // layer 0.
                                        dropFrom(0);
                                        break;
                                    case 6:
                                        // Kind 6 lowers the level by one but never below 1.
                                        if (this.level - 1 <= 0) {
                                            this.level = 1;
                                        } else {
                                            this.level = this.level - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                hit = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 2:
                switch (b.getKind()) {
                    // Kind 0 removes whatever block lies directly below it; on layer 0 nothing is
                    // removed.
                    case 0: {
                        int px = b.getX();
                        int py = b.getY();
                        int pz = b.getZ();
                        if (pz > 0) {
                            removeBlock(blockAt(px, py, pz - 1));
                        }
                        break;
                    }
                    // Kind 2 removes tiles on its own layer whose FixedMath.distance from its
                    // column is at most 2.
                    case 2: {
                        int px = b.getX();
                        int py = b.getY();
                        for (int y = 0; y < 5; y++) {
                            for (int x = 0; x < 5; x++) {
                                Block adj;
                                if (FixedMath.distance(px, py, x, y) <= 2 && (adj = blockAt(x, y, b.getZ())) != null
                                        && adj.getType() == 1) {
                                    removeBlock(adj);
                                }
                            }
                        }
                        break;
                    }
                    // Kind 3 leaves a tile in its own cell, then fills empty cells within distance
                    // 2 on its layer. Its own cell is filled first, so the blockAt test skips it.
                    case 3: {
                        int px = b.getX();
                        int py = b.getY();
                        int pz = b.getZ();
                        createBlock(1).setPosition(px, py, pz);
                        for (int y = 0; y < 5; y++) {
                            for (int x = 0; x < 5; x++) {
                                if (FixedMath.distance(px, py, x, y) <= 2 && blockAt(x, y, b.getZ()) == null) {
                                    createBlock(1).setPosition(x, y, b.getZ());
                                }
                            }
                        }
                        break;
                    }
                    // Kind 4 leaves a tile in its own cell and fills every empty cell of its
                    // layer.
                    case 4: {
                        int px = b.getX();
                        int py = b.getY();
                        int pz = b.getZ();
                        createBlock(1).setPosition(px, py, pz);
                        for (int y = 0; y < 5; y++) {
                            for (int x = 0; x < 5; x++) {
                                if (blockAt(x, y, b.getZ()) == null) {
                                    createBlock(1).setPosition(x, y, b.getZ());
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // The landed block returns to the pool only after its effects, which read its cells and
        // position.
        removeBlock(b);
        // Runs after the new tiles are placed, so a layer this landing completed is recorded at
        // once.
        clearFullRows();
        // Items last only until the next landing; every item still on the board is removed here,
        // before a new one may be placed.
        for (int i = this.boardSize - 1; i >= 0; i--) {
            if (this.board[i].getType() == 3) {
                removeBlock(this.board[i]);
            }
        }
        // Item rolls need an empty top layer; randomUpTo(100) <= 5 succeeds for six values of 0..100.
        boolean itemRoll = isSpawnClear() && FixedMath.randomUpTo(100) <= 5;
        if (this.spawnEnabled && itemRoll) {
            int roll = FixedMath.randomElement(itemKinds);
            Block item = createBlock(3);
            item.setSprite(this.pieceSprites[roll], roll);
            // The item's column is random; with randomUpTo including its bound, both coordinates
            // cover 0..4.
            int itemX = FixedMath.randomUpTo(4);
            int itemY = FixedMath.randomUpTo(4);
            int itemZ = 9;
            // The item drops from z 9 onto the highest occupied cell of its column.
            while (itemZ > 0 && blockAt(itemX, itemY, itemZ - 1) == null) {
                itemZ--;
            }
            item.setPosition(itemX, itemY, itemZ);
            this.showHint = true;
            this.hintMessageId = GameData.itemMessages[roll];
        }
        // The power-up roll succeeds for six values of 0..100 and is skipped when an item was
        // placed, so at most one special block appears per landing; otherwise a normal piece
        // spawns.
        boolean powerUpRoll = FixedMath.randomUpTo(100) >= 95;
        if (this.spawnEnabled && powerUpRoll && !itemRoll) {
            int roll = FixedMath.randomElement(powerUpKinds);
            Block powerUp = createBlock(2);
            powerUp.setSprite(this.pieceSprites[roll], roll);
            // The power-up becomes the active block in column (2, 2) on layer 9, taking the place
            // of a new piece.
            powerUp.setPosition(2, 2, 9);
            this.activeBlockId = powerUp.getId();
            this.showHint = true;
            this.hintMessageId = GameData.itemMessages[roll];
        } else {
            spawnBlock();
        }
        // Blocks added above were appended at the end of board, so the depth order is restored
        // before the next draw.
        if (this.boardSize > 0) {
            sortBlocks(this.board, 0, this.boardSize - 1);
        }
    }

    /**
     * Sends a board block back to the pool. Its slot is nulled and the board is passed to
     * FixedMath.compact, as later loops read board[0..boardSize) as non-null. The id goes on the
     * free stack, and the block keeps id -1 until it is assigned again. A block not on the board
     * is ignored.
     */
    private void removeBlock(Block b) {
        for (int i = 0; i < this.boardSize; i++) {
            if (this.board[i] == b) {
                this.board[i] = null;
                this.boardSize--;
                FixedMath.compact(this.board);
                this.freeIds[this.freeIdCount] = b.getId();
                this.freeIdCount++;
                b.setId(-1);
                this.blocks[this.blockCount++] = b;
            }
        }
    }

    /**
     * Pushes a piece back inside the grid, cell by cell: a cell at x -1 moves the piece 1 right,
     * one at x 5 moves it (5 - 5) + 1 = 1 left, and the same holds for y and for z 10 or above.
     * Low z is not clamped here. A power-up's own position is clamped to 0..4 and 0..9; other
     * types are left alone.
     */
    private static void clampBlock(Block block) {
        int i = 0;
        if (block.getType() == 0) {
            while (i < block.getCellCount()) {
                int rx = block.getCellX(i);
                int ry = block.getCellY(i);
                int rz = block.getCellZ(i);
                if (rx < 0) {
                    block.setX(block.getX() - rx);
                } else if (rx >= 5) {
                    block.setX(block.getX() - ((rx - 5) + 1));
                }
                if (ry < 0) {
                    block.setY(block.getY() - ry);
                } else if (ry >= 5) {
                    block.setY(block.getY() - ((ry - 5) + 1));
                }
                if (rz >= 10) {
                    block.setZ(block.getZ() - ((rz - 10) + 1));
                }
                i++;
            }
        } else if (block.getType() == 2) {
            if (block.getX() < 0) {
                block.setX(0);
            } else if (block.getX() > 4) {
                block.setX(5 - 1);
            }
            if (block.getY() < 0) {
                block.setY(0);
            } else if (block.getY() > 4) {
                block.setY(5 - 1);
            }
            if (block.getZ() < 0) {
                block.setZ(0);
            } else if (block.getZ() > 9) {
                block.setZ(10 - 1);
            }
        }
    }

    /**
     * Applies one move to the active block. A sideways move into a tile is reversed and nothing
     * more is done; otherwise the block is clamped to the grid. Direction 4 has no reverse case,
     * and each caller lowers only after canMoveDown has allowed it.
     */
    private void moveBlock(int dir) {
        Block b = findBlockById(this.activeBlockId);
        switch (dir) {
            case 0:
                b.moveUp();
                break;
            case 1:
                b.moveDown();
                break;
            case 2:
                b.moveLeft();
                break;
            case 3:
                b.moveRight();
                break;
            case 4:
                b.lower();
                break;
            default:
                break;
        }
        if (collides(b)) {
            // Undo the move that ran into a tile
            switch (dir) {
                case 0:
                    b.moveDown();
                    return;
                case 1:
                    b.moveUp();
                    return;
                case 2:
                    b.moveRight();
                    return;
                case 3:
                    b.moveLeft();
                    return;
                default:
                    return;
            }
        }
        clampBlock(b);
    }

    /**
     * Rotates pieces only; other types ignore rotation. Step 1 turns forward and 0 back, and any
     * other step does nothing. A turn into a tile is undone; otherwise the piece is clamped into
     * the grid.
     */
    private void rotateBlock(int axis, int step) {
        Block b = findBlockById(this.activeBlockId);
        if (b.getType() == 0) {
            switch (axis) {
                case 0:
                    if (step == 1) {
                        b.rotateX();
                    } else if (step == 0) {
                        b.rotateXBack();
                    }
                    break;
                case 1:
                    if (step == 1) {
                        b.rotateY();
                    } else if (step == 0) {
                        b.rotateYBack();
                    }
                    break;
                case 2:
                    if (step == 1) {
                        b.rotateZ();
                    } else if (step == 0) {
                        b.rotateZBack();
                    }
                    break;
            }
            if (collides(b)) {
                switch (axis) {
                    case 0:
                        if (step == 1) {
                            b.rotateXBack();
                        } else if (step == 0) {
                            b.rotateX();
                        }
                        return;
                    case 1:
                        if (step == 1) {
                            b.rotateYBack();
                        } else if (step == 0) {
                            b.rotateY();
                        }
                        return;
                    case 2:
                        if (step == 1) {
                            b.rotateZBack();
                        } else if (step == 0) {
                            b.rotateZ();
                        }
                        return;
                    default:
                        return;
                }
            } else {
                clampBlock(b);
                return;
            }
        }
    }

    /**
     * True while any static flag is set or either marker animation runs; it holds back the
     * level-up banner.
     */
    private boolean hasActiveFlag() {
        for (boolean b : flagsA) {
            if (b) {
                return true;
            }
        }
        for (boolean b2 : flagsB) {
            if (b2) {
                return true;
            }
        }
        if (this.targetsShown) {
            return true;
        }
        if (this.rowTargetsShown) {
            return true;
        }
        return false;
    }

    /**
     * Places a target sprite on the centre of each cell of the landing block. It is skipped while
     * an earlier animation still runs, and sprites are placed only for multi-cell blocks.
     */
    private void markTargets() {
        if (!this.targetsShown) {
            Block b = findBlockById(this.activeBlockId);
            this.targetCount = b.getCellCount();
            for (int i = 0; i < this.targetCount; i++) {
                if (b != null && b.isMultiCell()) {
                    this.targetSprites[i].x = getCellX(b.getCellX(i), b.getCellZ(i)) + (getTileWidth(b.getCellZ(i)) / 2);
                    this.targetSprites[i].y = getCellY(b.getCellY(i), b.getCellZ(i)) + (getTileHeight(b.getCellZ(i)) / 2);
                    this.targetSprites[i].setFrameIndex(0);
                    this.targetsShown = true;
                }
            }
        }
    }

    /**
     * Marks all 25 cells of top layer 9: i / 5 gives x and i % 5 gives y, so i 7 marks cell (1,
     * 2).
     */
    private void markTopLayer() {
        if (!this.rowTargetsShown) {
            this.rowTargetCount = 25;
            for (int i = 0; i < this.rowTargetCount; i++) {
                this.hintSprites[i].x = getCellX(i / 5, 9) + (getTileWidth(9) / 2);
                this.hintSprites[i].y = getCellY(i % 5, 9) + (getTileHeight(9) / 2);
                this.hintSprites[i].setFrameIndex(0);
                this.rowTargetsShown = true;
            }
        }
    }

    /**
     * Advances each target sprite one frame until it shows its last one; as soon as one sprite
     * stands on its last frame, the animation counts as over.
     */
    private void updateDrops() {
        for (int i = 0; i < this.targetCount; i++) {
            if (this.targetSprites[i].frame != this.targetSprites[i].frameCount - 1) {
                this.targetSprites[i].advance();
            } else {
                this.targetsShown = false;
            }
        }
    }

    private void updateTopLayerMarks() {
        for (int i = 0; i < this.rowTargetCount; i++) {
            if (this.hintSprites[i].frame != this.hintSprites[i].frameCount - 1) {
                this.hintSprites[i].advance();
            } else {
                this.rowTargetsShown = false;
            }
        }
    }

    /**
     * Removes the layers clearFullRows recorded, each followed by a fall of everything above it,
     * then re-sorts and looks for new full layers. Recorded layers run from top to bottom, so
     * removing a higher one first leaves the lower recorded layers where they were.
     */
    private void checkRowClear() {
        if (this.rowsCleared) {
            for (int row = 0; row < this.clearedCount; row++) {
                int boardZ = this.clearedRows[row];
                for (int i = this.boardSize - 1; i >= 0; i--) {
                    Block block = this.board[i];
                    if (block.getZ() == boardZ) {
                        removeBlock(block);
                    }
                }
                dropFrom(boardZ + 1);
            }
            this.clearedCount = 0;
            this.rowsCleared = false;
        }
        if (this.boardSize > 0) {
            sortBlocks(this.board, 0, this.boardSize - 1);
        }
        clearFullRows();
    }

    /**
     * With progress of 1000 or more below level 9, keeps the remainder, raises the level and flags
     * the level-up banner; for example 1040 becomes 40. At level 9 the progress only wraps.
     */
    private void checkLevelUp() {
        if (this.levelProgress >= 1000 && this.level != 9) {
            this.levelProgress %= 1000;
            if (this.levelProgress < 0) {
                this.levelProgress = 0;
            }
            levelUp();
            this.levelUpPending = true;
            return;
        }
        this.levelProgress %= 1000;
    }

    /**
     * A tile on layer 9 means the spawn area is blocked; settle uses this for item rolls and the
     * play tick uses it for game over.
     */
    private boolean isSpawnClear() {
        for (int i = 0; i < this.boardSize; i++) {
            if (this.board[i].getType() == 1 && this.board[i].getZ() == 9) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests the block's cells and also its own position, against tiles only; items and power-ups
     * never block a move.
     */
    private boolean collides(Block b) {
        for (int i = 0; i < b.getCellCount(); i++) {
            Block hit = blockAt(b.getCellX(i), b.getCellY(i), b.getCellZ(i));
            if (hit != null && hit.getType() == 1) {
                return true;
            }
        }
        Block hit = blockAt(b.getX(), b.getY(), b.getZ());
        return hit != null && hit.getType() == 1;
    }

    /**
     * A piece stops when any cell is on layer 0 or above a tile. Tiles, items and power-ups stop
     * on layer 0 or above a block of any type.
     */
    private boolean canMoveDown(Block b) {
        boolean canMove = true;
        switch (b.getType()) {
            case 0:
                for (int i = 0; i < b.getCellCount(); i++) {
                    int rx = b.getCellX(i);
                    int ry = b.getCellY(i);
                    int rz = b.getCellZ(i);
                    Block c = blockAt(rx, ry, rz - 1);
                    if (rz == 0 || (c != null && c.getType() == 1)) {
                        return false;
                    }
                }
                break;
            case 1:
            case 3: {
                Block c2 = blockAt(b.getX(), b.getY(), b.getZ() - 1);
                if (b.getZ() == 0 || c2 != null) {
                    canMove = false;
                }
                break;
            }
            case 2: {
                Block c3 = blockAt(b.getX(), b.getY(), b.getZ() - 1);
                if (b.getZ() == 0 || c3 != null) {
                    canMove = false;
                }
                break;
            }
            default:
                break;
        }
        return canMove;
    }

    /**
     * Returns null when no board block has that id, so callers depend on activeBlockId naming a
     * live block.
     */
    private Block findBlockById(int id) {
        for (int i = 0; i < this.boardSize; i++) {
            if (this.board[i].getId() == id) {
                return this.board[i];
            }
        }
        return null;
    }

    /**
     * Returns the first board block in that cell, of any type, but never the active block.
     */
    public final Block blockAt(int x, int y, int z) {
        for (int i = 0; i < this.boardSize; i++) {
            if (this.board[i].getId() != this.activeBlockId && this.board[i].getX() == x && this.board[i].getY() == y
                    && this.board[i].getZ() == z) {
                return this.board[i];
            }
        }
        return null;
    }

    /**
     * Returns the z of the last tile in board order in column (px, py), or -1 if the column has no
     * tile.
     */
    private int topLayerAt(int px, int py) {
        int top = -1;
        for (int i = 0; i < this.boardSize; i++) {
            if (this.board[i].getType() == 1 && this.board[i].getX() == px && this.board[i].getY() == py) {
                top = this.board[i].getZ();
            }
        }
        return top;
    }

    private void drawBlocks(Graphics g) {
        for (int i = 0; i < this.boardSize; i++) {
            this.board[i].paint(g);
        }
    }

    private void drawMovers(Graphics g) {
        for (int i = 0; i < this.boardSize; i++) {
            this.board[i].paintMarker(g);
        }
    }

    private void drawSprites(Graphics g) {
        for (int i = 0; i < this.targetCount; i++) {
            this.targetSprites[i].draw(g);
        }
    }

    private void drawPreview(Graphics g) {
        this.previewSprite.draw(g);
    }

    private void drawTitle(Graphics g) {
        this.host.drawImage(g, 12, 0, 0, 20);
    }

    private void drawStatus(Graphics g) {
        this.host.drawText(g, this.scoreText, 0, this.screenWidth - 10, 0, 24);
        this.host.drawText(g, this.levelLabel, 0, this.screenWidth - 10, 16, 24);
    }

    private void drawBackground(Graphics g) {
        this.host.drawImage(g, 11, this.leftX, this.topY, 20);
    }

    /**
     * Each framed layer is drawn as four filled bars in that layer's colour.
     */
    private void drawLayerFrames(Graphics g) {
        for (int i = 0; i < this.rectCount; i++) {
            for (int j = 0; j < 4; j++) {
                g.setColor(this.rectColor[i]);
                g.fillRect(this.rectX[i][j], this.rectY[i][j], this.rectWidth[i][j], this.rectHeight[i][j]);
            }
        }
    }

    private void drawNext(Graphics g) {
        // While the queue scrolls, the first slot is skipped
        int first = (!this.transitionStart && !this.blockTransition) ? 0 : 1;
        for (int i = first; i < this.nextPieceIds.length; i++) {
            this.nextSprites[i].draw(g);
        }
    }

    /**
     * Draws the drop guide for the block chosen by the last refreshHud: each cell of a piece uses
     * stackTop, and a single-cell block uses columnTop.
     */
    private void drawGuides(Graphics g) {
        if (this.guideOn) {
            if (this.currentBlock.isMultiCell()) {
                for (int i = 0; i < this.currentBlock.getCellCount(); i++) {
                    if (this.stackTop < 10) {
                        this.currentBlock.drawCellGuide(g, i, this.stackTop);
                    }
                }
            } else if (this.currentBlock.isSingleCell()) {
                this.currentBlock.drawGuide(g, this.columnTop);
            }
        }
    }

    /**
     * Recomputes everything paint needs after a change: layer frames, guide heights of the active
     * block, queue icon positions, and the combo, banner, score and level strings. It needs a live
     * active block.
     */
    private void refreshHud() {
        refreshLayerFrames();
        if (this.guideOn) {
            this.currentBlock = findBlockById(this.activeBlockId);
            if (this.currentBlock.isMultiCell()) {
                int[] levels = new int[this.currentBlock.getCellCount()];
                this.stackTop = -1;
                for (int i = 0; i < this.currentBlock.getCellCount(); i++) {
                    // Records the highest tile under each cell, -1 for an empty column; the
                    // largest becomes stackTop for the guide drawing.
                    levels[i] = topLayerAt(this.currentBlock.getCellX(i), this.currentBlock.getCellY(i));
                }
                for (int i2 = 0; i2 < levels.length; i2++) {
                    if (this.stackTop < levels[i2]) {
                        this.stackTop = levels[i2];
                    }
                }
            } else if (this.currentBlock.isSingleCell()) {
                this.columnTop = topLayerAt(this.currentBlock.getX(), this.currentBlock.getY());
            }
        }
        layoutNext();
        if (this.comboCount == 0) {
            this.comboText = "";
        } else {
            this.comboText = new StringBuffer().append("+").append(this.comboCount).toString();
        }
        // The banner reads the host's string 90 followed by the level.
        this.statusText = new StringBuffer().append(this.host.getString(90)).append(" ").append(this.level).toString();
        this.scoreText = new StringBuffer().append(this.score).append("").toString();
        this.levelLabel = new StringBuffer().append("L: ").append(this.level).toString();
    }

    // Builds the frame rectangles outlining each layer the active block occupies.
    private void refreshLayerFrames() {
        Block b = findBlockById(this.activeBlockId);
        int py = this.boardOffsetY;
        int[] zs = new int[b.getCellCount()];
        int[] distinct = new int[b.getCellCount()];
        int distinctCount = 0;
        // Layers are gathered without repeats, in the order first seen. Example: cells on layers
        // 5, 6, 5 and 6 give two frames, for 5 and 6.
        for (int i = 0; i < b.getCellCount(); i++) {
            zs[i] = b.getCellZ(i);
        }
        for (int i2 = 0; i2 < zs.length; i2++) {
            boolean dup = false;
            for (int j = 0; j < distinctCount; j++) {
                if (distinct[j] == zs[i2]) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                distinct[distinctCount++] = zs[i2];
            }
        }
        int[] trimmed = new int[distinctCount];
        for (int i9 = 0; i9 < distinctCount; i9++) {
            trimmed[i9] = distinct[i9];
        }
        int[] zs2 = trimmed;
        // A single-cell block is framed on its own layer only.
        if (b.isSingleCell()) {
            zs2 = new int[1];
            zs2[0] = b.getZ();
        }
        this.rectCount = zs2.length;
        this.rectX = new int[this.rectCount][4];
        this.rectY = new int[this.rectCount][4];
        this.rectWidth = new int[this.rectCount][4];
        this.rectHeight = new int[this.rectCount][4];
        this.rectColor = new int[this.rectCount];
        for (int r = 0; r < zs2.length; r++) {
            int rz = zs2[r];
            if (rz < 0) {
                rz = 0;
            }
            // Negative layers use layer 0's colour and size.
            this.rectColor[r] = GameData.layerColors[rz];
            int pw = getTileWidth(rz);
            int nw = getNextTileWidth(rz);
            // Frame thickness is the gap between the two image sizes of the layer's tile sprite,
            // at least 1. Example: screen 240 with widths 30 and 28 gives lx (240 - 150) / 2 - 1 =
            // 44, lx2 (240 - 140) / 2 = 50, and a thickness of 6.
            int lx = ((this.screenWidth - (pw * 5)) / 2) - 1;
            int lx2 = (this.screenWidth - (nw * 5)) / 2;
            int lw = lx2 - lx;
            if (lw <= 0) {
                lw = 1;
            }
            int ph = getTileHeight(rz);
            int nh = getNextTileHeight(rz);
            int ty = ((this.screenHeight - (ph * 5)) / 2) + py;
            int ty2 = (this.screenHeight - (nh * 5)) / 2;
            int th = (ty2 + py) - ty;
            if (th <= 0) {
                th = 1;
            }
            // Rectangle 0 is the left bar and 1 the top bar. Bar 2 mirrors the left one across the
            // screen, and bar 3 mirrors the top one around the shifted centre.
            this.rectX[r][0] = lx;
            this.rectX[r][1] = lx + lw;
            this.rectX[r][2] = (this.screenWidth - lx) - lw;
            this.rectX[r][3] = lx + lw;
            this.rectY[r][0] = ty;
            this.rectY[r][1] = ty;
            this.rectY[r][2] = ty;
            this.rectY[r][3] = (this.screenHeight - ty) - th + (py << 1);
            this.rectWidth[r][0] = lw;
            this.rectWidth[r][1] = (this.screenWidth - (lx << 1)) - (lw << 1);
            this.rectWidth[r][2] = lw;
            this.rectWidth[r][3] = (this.screenWidth - (lx << 1)) - (lw << 1);
            this.rectHeight[r][0] = (this.screenHeight - (ty << 1)) + (py << 1);
            this.rectHeight[r][1] = th;
            this.rectHeight[r][2] = (this.screenHeight - (ty << 1)) + (py << 1);
            this.rectHeight[r][3] = th;
        }
    }

    /**
     * Places the queue icons at rowStep times (i + 1), so a screen 240 wide gives x 60, 120 and
     * 180. Slot 0 is skipped while a scroll runs.
     */
    private void layoutNext() {
        this.rowStep = this.screenWidth / (this.nextPieceIds.length + 1);
        int first = (!this.transitionStart && !this.blockTransition) ? 0 : 1;
        for (int i = first; i < this.nextPieceIds.length; i++) {
            this.nextSprites[i].setFrameIndex(GameData.pieceIcons[this.nextPieceIds[i]]);
            if (this.blockTransition) {
                this.nextSprites[i].x = (this.rowStep * (i + 1)) - this.scrollOffset;
            } else {
                this.nextSprites[i].x = this.rowStep * (i + 1);
            }
            this.nextSprites[i].y = this.screenHeight - (this.cellHeight / 2);
        }
    }

    private void initNextPieces() {
        for (int i = 0; i < this.nextPieceIds.length; i++) {
            pickNext(i);
        }
    }

    /**
     * Drops slot 0, moves the other slots forward and draws a fresh shape for the last one.
     */
    private void shiftNext() {
        for (int i = 0; i < this.nextPieceIds.length - 1; i++) {
            this.nextPieceIds[i] = this.nextPieceIds[i + 1];
        }
        pickNext(this.nextPieceIds.length - 1);
    }

    /**
     * Any shape in the set may be queued: randomUpTo includes its bound, length minus one.
     */
    private void pickNext(int slot) {
        this.nextPieceIds[slot] = FixedMath.randomUpTo(GameData.directionTables[this.pieceSet].length - 1);
    }

    /**
     * Takes the first pooled block of the given type, or returns null if none is left; the pool is
     * then compacted so blocks[0..blockCount) stays filled.
     */
    private Block takeBlock(int type) {
        Block result = null;
        int i = 0;
        while (true) {
            if (i >= this.blockCount) {
                break;
            } else if (this.blocks[i].getType() == type) {
                result = this.blocks[i];
                this.blocks[i] = null;
                this.blockCount--;
                break;
            } else {
                i++;
            }
        }
        FixedMath.compact(this.blocks);
        return result;
    }

    /**
     * Places a new piece with the shape in queue slot 0 in column (2, 2) on layer 9, clamps it
     * into the grid and makes it the active block. pendingSpawn asks the play tick to scroll the
     * queue.
     */
    private void spawnBlock() {
        Block b = createBlock(0);
        b.setShape(GameData.directionTables[this.pieceSet][this.nextPieceIds[0]]);
        b.setPosition(2, 2, 9);
        clampBlock(b);
        this.activeBlockId = b.getId();
        this.pendingSpawn = true;
    }

    /**
     * Moves a pooled block of the type onto the board with a fresh id; it sits at the end of board
     * until the next sort.
     */
    private Block createBlock(int type) {
        Block b = takeBlock(type);
        assignId(b);
        this.board[this.boardSize++] = b;
        return b;
    }

    /**
     * Reuses the most recently freed id first. Example: with ids 0 to 4 in use and 2 then 4
     * removed, the next blocks get 4, then 2, and only then 5.
     */
    private void assignId(Block b) {
        int id;
        if (this.freeIdCount > 0) {
            id = this.freeIds[this.freeIdCount - 1];
            this.freeIdCount--;
        } else {
            id = this.nextId;
            this.nextId++;
        }
        b.setId(id);
    }

    /**
     * Stops the music once the tallest tile reaches layer 7 and starts it again once all tiles are
     * below 7; the two latches make each change call the host only once.
     */
    private void checkMusic() {
        if (this.host.isMusicOn()) {
            int maxHeight = 0;
            for (int i = 0; i < this.boardSize; i++) {
                if (this.board[i].getType() == 1 && maxHeight < this.board[i].getZ()) {
                    maxHeight = this.board[i].getZ();
                }
            }
            if (maxHeight >= 7 && !this.overflowWarn) {
                this.overflowWarn = true;
                this.normalWarn = false;
                this.host.stopMusic();
            } else if (maxHeight < 7 && !this.normalWarn) {
                this.normalWarn = true;
                this.overflowWarn = false;
                FixedMath.randomUpTo(1);
                this.host.playMusic();
            }
        }
    }

    /**
     * All points count in three places: the score, the combo shown on the next tick and the
     * progress towards the next level.
     */
    private void addScore(int pts) {
        this.score += pts;
        this.comboCount += pts;
        this.levelProgress += pts;
    }

    private Preview getPreview() {
        return this.previews[this.previewIndex];
    }

    private void drawOverlay(Graphics g) {
        if (getPreview() != null) {
            getPreview().paint(g);
        }
    }

    /**
     * Lowers every tile and item as far as it can go, layer by layer from startZ up, so each block
     * lands on blocks below that have already fallen.
     */
    private void dropFrom(int startZ) {
        for (int z = startZ; z < 10; z++) {
            for (int i = 0; i < this.boardSize; i++) {
                Block b = this.board[i];
                if ((b.isTile() || b.isItem()) && b.getZ() == z) {
                    while (canMoveDown(b)) {
                        b.lower();
                    }
                }
            }
        }
    }

    /**
     * Counts the tiles on each layer from 9 down; 25 means all 5 by 5 cells are filled. Full
     * layers are only recorded and marked here, and checkRowClear removes them on a later tick.
     */
    private void clearFullRows() {
        int lines = 0;
        for (int row = 9; row >= 0; row--) {
            int count = 0;
            for (int i = 0; i < this.boardSize; i++) {
                Block b = this.board[i];
                if (b.getType() == 1 && b.getZ() == row) {
                    count++;
                }
            }
            if (count == 25) {
                this.rowsCleared = true;
                this.clearedRows[this.clearedCount++] = row;
                // Each full layer reuses the same 25 target sprites, so with several full layers
                // the lowest one found is the one shown.
                this.targetCount = 25;
                for (int i2 = 0; i2 < this.targetCount; i2++) {
                    this.targetSprites[i2].x = getCellX(i2 / 5, row) + (getTileWidth(row) / 2);
                    this.targetSprites[i2].y = getCellY(i2 % 5, row) + (getTileHeight(row) / 2);
                    this.targetSprites[i2].setFrameIndex(0);
                    this.targetsShown = true;
                }
                this.host.vibrate(500);
                lines++;
            }
        }
        if (lines > 0) {
            // Multi-layer clears earn a percentage bonus on top of 50 per layer
            int bonus;
            // Examples: one layer gives 50; two give 100 + ceilDiv(2000, 100); three use 33
            // percent for 150 + ceilDiv(4950, 100); four give 200 + ceilDiv(8000, 100).
            if (lines == 1) {
                bonus = 50;
            } else {
                int percent = lines * 10;
                if (lines == 3) {
                    percent += 3;
                }
                bonus = lines * 50 + FixedMath.ceilDiv(lines * 50 * percent, 100);
            }
            int tiles = 0;
            for (int i3 = 0; i3 < this.boardSize; i3++) {
                if (this.board[i3].isTile()) {
                    tiles++;
                }
            }
            // The cleared tiles are still on the board, so tiles equal to lines times 25 means
            // nothing else is left. A multi-layer clear that empties the board earns eleven times
            // the bonus.
            boolean hasTile = tiles > lines * 25;
            if (!hasTile && lines > 1) {
                bonus += bonus * 10;
            }
            // The level bonus adds level times 10 percent, the same as for landings.
            if (this.level > 1) {
                bonus += FixedMath.ceilDiv(this.level * bonus * 10, 100);
            }
            addScore(bonus);
        }
    }

    // Rethrows checked exceptions (such as I/O errors while restoring) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable pass out of handleTransition undeclared; the
        // declared RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
