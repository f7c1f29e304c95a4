/*
 * Plays the game end to end by sending key presses to one started host and reading the board's
 * private state through the Board and Phone helpers. The tests run in name order and share that
 * one host, so each starts from the screen and game the one before left behind. Test a starts a
 * level 3 game, e saves and resumes a record, g and h change options and go back to play, and i
 * ends the game twice. Waits poll with Phone.waitFor while the loop runs, and code that steps or
 * reads the board directly holds the host's lock so the loop cannot act in between.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The board's jobs, played with the keys on one phone from its first start, bonuses off; each
 * test goes on from where the last one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardTest {
    /**
     * These are the characters' ASCII codes: '0' to '9' are 48 to 57, '*' is 42 and '#' is 35.
     */
    static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53,
            KEY_6 = 54, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57, STAR = 42, POUND = 35;
    /**
     * Set once in startWithBonusesOff and never reset, so any state a test changes carries into
     * the next test.
     */
    static GameHost host;

    @BeforeClass
    public static void startWithBonusesOff() {
        host = Board.startWithBonusesOff();
    }

    @Test
    public void a_newGameStartsAtTheChosenLevelWithThePieceAtTheTopAndTheNextThreeShown() {
        Menu.choose(host, 0);
        Menu.waitFor(host, 3);
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        Phone.waitFor("the level banner", () -> host.menu.currentState == 7 && Board.state(host) == 6);
        assertEquals("Level 3", Phone.field(host.board, "statusText"));
        Menu.waitForPlay(host);
        assertEquals(3, host.board.getLevel());
        Block piece = Board.active(host);
        for (int i = 0; i < piece.getCellCount(); i++) {
            assertEquals(9, piece.getCellZ(i));
        }
        // A copy is taken so the check after the drop compares against the queue as it was before
        // the drop.
        int[] next = Phone.<int[]>field(host.board, "nextPieceIds").clone();
        assertEquals(3, next.length);
        dropWith(KEY_5);
        // The new piece is the first queued id, looked up in the current piece set's table, and
        // the queue moves up by one.
        assertSame(GameData.directionTables[host.board.getPieceSet()][next[0]],
                Phone.field(Board.active(host), "sourceVertices"));
        int[] after = Phone.field(host.board, "nextPieceIds");
        assertEquals(next[1], after[0]);
        assertEquals(next[2], after[1]);
    }

    @Test
    public void b_keysMoveTurnAndDropThePieceAndTheWallUndoesAMove() {
        Block piece;
        // The shape is changed under the lock so the loop cannot move or draw the piece halfway
        // through the change.
        synchronized (host) {
            piece = Board.active(host);
            piece.setShape(GameData.directionTables[1][3]); // the L of three cubes
        }
        int x = piece.getX(), y = piece.getY();
        key(KEY_4, () -> piece.getX() == x - 1);
        key(Phone.LEFT, () -> piece.getX() == x - 2);
        // No check can wait for something that does not happen, so a fixed pause gives the loop
        // time to handle the key before x is checked.
        Phone.key(KEY_4); // into the wall
        Phone.pause(100);
        assertEquals(x - 2, piece.getX());
        key(KEY_6, () -> piece.getX() == x - 1);
        key(Phone.RIGHT, () -> piece.getX() == x);
        key(KEY_2, () -> piece.getY() == y - 1);
        key(Phone.UP, () -> piece.getY() == y - 2);
        key(KEY_8, () -> piece.getY() == y - 1);
        key(Phone.DOWN, () -> piece.getY() == y);
        // Each pair is a turn key and the index in tables of the FixedMath rotation it should
        // apply.
        int[][] turns = {{KEY_3, 0}, {KEY_1, 1}, {KEY_9, 2}, {KEY_7, 3}, {POUND, 4}, {STAR, 5}};
        int[][] tables = {FixedMath.rotateXPositive, FixedMath.rotateXNegative, FixedMath.rotateYPositive,
                FixedMath.rotateYNegative, FixedMath.rotateZPositive, FixedMath.rotateZNegative};
        for (int[] turn : turns) {
            // The expected offsets come from rotating each x, y, z triple of the current offsets
            // with the same table, and the key must give exactly these.
            int[] turned = Board.offsets(piece);
            for (int i = 0; i < turned.length; i += 3) {
                FixedMath.rotateVertices(turned, i, tables[turn[1]]);
            }
            key(turn[0], () -> Arrays.equals(Board.offsets(piece), turned));
        }
        // The key 0 step is measured from the z reached after a gravity step.
        int z = piece.getZ();
        Phone.waitFor("a fall step", () -> piece.getZ() != z);
        int fallen = piece.getZ();
        key(KEY_0, () -> piece.getZ() == fallen - 1);
        // Each of the three drop keys must land the whole piece, so the tile count grows by its
        // cell count.
        for (int drop : new int[] {KEY_5, Phone.FIRE, Phone.SOFT_LEFT}) {
            int tiles = Board.tiles(host).size();
            int cells = Board.active(host).getCellCount();
            dropWith(drop);
            assertEquals(tiles + cells, Board.tiles(host).size());
        }
    }

    @Test
    public void c_gravityLowersThePieceOnceForEachDelayOfTheLevel() {
        synchronized (host) {
            Block piece = Board.active(host);
            int z = piece.getZ();
            // Stepping under the lock in 20 ms ticks counts gravity exactly: a level 3 delay of
            // 600 ms would give 30 ticks between fall steps.
            Board.tickUntil(host, "a fall step", () -> piece.getZ() != z);
            int fallen = piece.getZ();
            int ticks = Board.tickUntil(host, "the next fall step", () -> piece.getZ() != fallen);
            assertEquals(GameData.fallDelays[3 - 1] / 20, ticks);
            assertEquals(fallen - 1, piece.getZ());
        }
    }

    @Test
    public void d_landingScoresItsCubesAndAFullLayerFlashesClearsAndScores() {
        int cells;
        synchronized (host) {
            // Emptying the board and filling layer 0 everywhere except under the piece makes the
            // drop complete that layer.
            Board.clearTiles(host);
            Board.fillUnderPiece(host, 0);
            cells = Board.active(host).getCellCount();
        }
        int score = host.board.getScore();
        dropWith(KEY_5);
        // at level 3 a cube scores 1 and 30 percent, rounded up; the layer 50 and 30 percent
        assertEquals(score + cells + 1 + 65, host.board.getScore());
        // Just after the landing, the layer's 25 cells are flash targets; the clear itself happens
        // on later frames.
        assertEquals(25, (int) Phone.<Integer>field(host.board, "targetCount")); // the flash
        Phone.waitFor("the layer cleared", () -> Board.tiles(host).isEmpty());
    }

    @Test
    public void e_everyThousandPointsRaiseTheLevelWithItsBanner() {
        // Leaves to the menu and stores a record at level 3 with score 990 and no tiles, which
        // menu item 1 then resumes.
        Menu.leaveGame(host);
        Config.saveRecord("block3d2state", record(3, 990, new TreeSet<>()));
        Menu.choose(host, 1);
        Menu.waitForPlay(host);
        assertEquals(990, host.board.getScore());
        synchronized (host) {
            // The drop fills layer 0 and scores its cubes plus the layer, taking 990 past 1000,
            // which raises the level to 4.
            Board.fillUnderPiece(host, 0);
        }
        Phone.key(KEY_5);
        Phone.waitFor("the level banner", () -> Board.state(host) == 6);
        assertEquals(4, host.board.getLevel());
        assertEquals("Level 4", Phone.field(host.board, "statusText"));
        Menu.waitForPlay(host);
    }

    @Test
    public void f_pauseContinuesOrLeavesWithTheBoardStoredAndResumeRestoresIt() throws Exception {
        // Two drops put tiles on the board, so the stored record has cells to compare.
        dropWith(KEY_5);
        dropWith(KEY_5);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause", () -> Board.state(host) == 7);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("play", () -> Board.state(host) == 0);
        // hideNotify alone moves the board into the pause state 7; it is called under the lock as
        // the loop would call it.
        synchronized (host) {
            host.hideNotify(); // the phone hides the app
        }
        assertEquals(7, Board.state(host));
        host.showNotify();
        Phone.key(Phone.FIRE);
        Phone.waitFor("play", () -> Board.state(host) == 0);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause", () -> Board.state(host) == 7);
        TreeSet<String> tiles = Board.tiles(host);
        int score = host.board.getScore();
        // Leaving from the pause goes to menu state 1 and stores a record that must match level 4,
        // the score and the tiles byte for byte.
        Phone.key(Phone.SOFT_LEFT);
        Menu.waitFor(host, 1);
        assertArrayEquals(record(4, score, tiles), Menu.record("block3d2state"));
        Menu.choose(host, 1);
        Menu.waitForPlay(host);
        assertEquals(tiles, Board.tiles(host));
        assertEquals(score, host.board.getScore());
        assertEquals(4, host.board.getLevel());
    }

    @Test
    public void g_theGuideOptionDrawsTheLandingShadow() {
        // The guide is on at this point, so this count is the baseline; item 59 then turns it off.
        int withGuide = guidePixels();
        Menu.leaveGame(host);
        Menu.choose(host, 6);
        Menu.waitFor(host, 2);
        Menu.choose(host, 59);
        Phone.waitFor("the guide off", () -> !host.board.isGuideOn());
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 1);
        Menu.choose(host, 1);
        Menu.waitForPlay(host);
        assertTrue(guidePixels() < withGuide);
    }

    @Test
    public void h_customKeysDriveTheGameThroughTheKeyMap() {
        Menu.leaveGame(host);
        Menu.choose(host, 6);
        Menu.waitFor(host, 2);
        // Item 62 opens the keys screen (16), 63 turns custom keys on, and 64 opens the key map
        // screen (17).
        Menu.choose(host, 62);
        Menu.waitFor(host, 16);
        Menu.choose(host, 63);
        Phone.waitFor("custom keys on", () -> host.board.useKeyMap);
        Menu.choose(host, 64);
        Menu.waitFor(host, 17);
        Phone.key(KEY_1); // up, the first row, on key 1
        for (int row = 1; row <= 6; row++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(KEY_2); // rotate X back, the seventh row, on key 2
        // Three soft-right presses step back through the screens to menu state 1.
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Menu.waitFor(host, 1);
        Menu.choose(host, 1);
        Menu.waitForPlay(host);
        Block piece = Board.active(host);
        int y = piece.getY();
        key(KEY_1, () -> piece.getY() == y - 1);
        // Key 2 is mapped to a rotation now, so the piece's y must stay where key 1 left it.
        Phone.key(KEY_2);
        Phone.pause(100);
        assertEquals(y - 1, piece.getY());
        // Pausing and continuing leaves the game in play for the next test.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause", () -> Board.state(host) == 7);
        Phone.key(Phone.FIRE);
        Phone.waitFor("play", () -> Board.state(host) == 0);
    }

    @Test
    public void i_gameOverShowsThenHandsToNameEntryOrElseToTheMenu() throws Exception {
        dropUntilGameOver();
        Menu.waitFor(host, 11);
        int score = host.board.getScore();
        // FIRE on the game-over screen (11) opens name entry (9), and the scores record already
        // starts with this game's score as an int.
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 9);
        assertEquals(score, new DataInputStream(new ByteArrayInputStream(Menu.record("block3d2scores"))).readInt());
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 0);
        // Ten scores of 100000 are added so the next game's score is not expected to place; its
        // game over then returns to menu 0 without name entry.
        for (int i = 0; i < 10; i++) {
            host.addScore(100000, "top");
        }
        Menu.choose(host, 0);
        Menu.waitFor(host, 3);
        Phone.key(Phone.FIRE);
        Menu.waitForPlay(host);
        dropUntilGameOver();
        Menu.waitFor(host, 0);
    }

    /** Drops pieces in the middle until a landed block reaches the top layer: "Game over". */
    static void dropUntilGameOver() {
        long end = System.currentTimeMillis() + 60000;
        // Each FIRE drops a piece in the middle; the loop ends at board state 4 or after 60
        // seconds, and the assert fails on timeout.
        while (Board.state(host) != 4 && System.currentTimeMillis() < end) {
            Phone.key(Phone.FIRE);
        }
        assertEquals(4, Board.state(host));
        // A tile ending in ",9" lies on layer 9, the top layer.
        assertTrue(Board.tiles(host).stream().anyMatch(tile -> tile.endsWith(",9")));
    }

    /** Presses a key and waits until the check holds. */
    static void key(int code, Phone.Check check) {
        Phone.key(code);
        Phone.waitFor("key " + code + " acting", check);
    }

    /** Drops the piece with the key and waits until it has landed and the next one falls. */
    static void dropWith(int code) {
        int score = host.board.getScore();
        Phone.key(code);
        // A landing shows as a higher score and board state back at 0; every landed cube scores,
        // so the score always rises.
        Phone.waitFor("a landing", () -> host.board.getScore() > score && Board.state(host) == 0);
    }

    /** Pixels of the guide's colour in a frame of the board, painted as the loop paints it. */
    static int guidePixels() {
        // The board is painted off screen under the lock, and a pixel counts when its RGB, with
        // alpha masked off, is pure red.
        Image screen = Image.createImage(Config.screenWidth, Config.screenHeight);
        synchronized (host) {
            host.board.paint(screen.getGraphics());
        }
        int[] rgb = new int[Config.screenWidth * Config.screenHeight];
        screen.getRGB(rgb, 0, Config.screenWidth, 0, 0, Config.screenWidth, Config.screenHeight);
        int count = 0;
        for (int pixel : rgb) {
            count += (pixel & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
        }
        return count;
    }

    static byte[] record(int level, int score, TreeSet<String> tiles) {
        try {
            return Board.record(level, score, tiles);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
