import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the board's jobs rest on, on one phone in a game at level 1 with bonuses off: each
 * case sets up the board and steps it while holding the host's lock, so the loop stays out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoardRulesTest {
    static final int KEY_4 = 52, KEY_6 = 54, KEY_8 = 56, POUND = 35;
    static final int[][] SHAPES = GameData.directionTables[1];
    static GameHost host;

    @BeforeClass
    public static void startAGameWithBonusesOff() {
        host = Board.startWithBonusesOff();
        Menu.choose(host, 0);
        Menu.waitFor(host, 3);
        Board.rolls(0, 1, 2, 3); // the first four shapes drawn: a cube, then shapes 1, 2, 3
        Phone.key(Phone.FIRE);
        Menu.waitForPlay(host);
    }

    @Test
    public void a_theFirstPieceFallsAloneAndThePiecesComeAsTheQueueShowsThem() {
        synchronized (host) {
            assertSame(SHAPES[0], Phone.field(Board.active(host), "sourceVertices"));
            assertArrayEquals(new int[] {1, 2, 3}, Phone.field(host.board, "nextPieceIds"));
            Board.drop(host);
            assertEquals(1, host.board.getScore()); // a point a cube at level 1
            assertSame(SHAPES[1], Phone.field(Board.active(host), "sourceVertices"));
            assertEquals(2, Phone.<int[]>field(host.board, "nextPieceIds")[0]);
        }
    }

    @Test
    public void b_aMoveOrTurnIntoABlockOrTheWallIsUndone() {
        synchronized (host) {
            Board.clearTiles(host);
            Block piece = Board.active(host);
            piece.setShape(SHAPES[0]);
            piece.setPosition(0, 2, 5);
            Board.tile(host, 1, 2, 5);
            Board.tick(host); // sorts the board by depth: the piece comes before the tile
            Board.press(host, KEY_6);
            assertEquals(0, piece.getX());
            Board.press(host, KEY_4); // the wall
            assertEquals(0, piece.getX());

            piece.setShape(SHAPES[3]); // cells at 0,0 1,0 0,1
            piece.setPosition(1, 0, 5);
            Board.press(host, KEY_8); // its cell 0,1 onto the tile at 1,2
            assertEquals(0, piece.getY());
            piece.setPosition(3, 2, 5);
            Board.tile(host, 3, 1, 5);
            int[] offsets = Board.offsets(piece);
            Board.press(host, POUND); // its cell 1,0 turns to 0,-1, the tile's cell
            assertArrayEquals(offsets, Board.offsets(piece));

            Block powerUp = Board.bonus(host, 2, 3, 2, 2, 5);
            Board.call(host.board, "removeBlock", piece);
            Board.set(host.board, "activeBlockId", powerUp.getId());
            Board.press(host, KEY_4); // onto the tile at 1,2
            assertEquals(2, powerUp.getX());
            Board.press(host, KEY_6);
            assertEquals(3, powerUp.getX());
            Board.drop(host);
        }
    }

    @Test
    public void c_fullLayersClearForFiftyOneHundredTwentyTwoHundredTwoHundredEighty() {
        int[] points = {50, 120, 200, 280};
        synchronized (host) {
            for (int layers = 1; layers <= 4; layers++) {
                assertEquals(points[layers - 1], clear(layers, true));
                assertEquals("[0,0,0]", Board.tiles(host).toString()); // the tile above fell
            }
            assertEquals(11 * 120, clear(2, false)); // nothing left on the board
            Board.set(host.board, "level", 3);
            assertEquals(50 + 15, clear(1, true)); // ten percent a level, rounded up
            Board.set(host.board, "level", 1);
        }
    }

    @Test
    public void d_aClearedLayerDropsTheBlocksAboveItAndLeavesThoseBelow() {
        synchronized (host) {
            Board.clearTiles(host);
            Board.tile(host, 0, 0, 1); // under the layer, over a hole
            for (int i = 0; i < 25; i++) {
                Board.tile(host, i % 5, i / 5, 2);
            }
            Board.tile(host, 1, 1, 4);
            Board.tile(host, 1, 1, 5);
            Board.call(host.board, "clearFullRows");
            Board.call(host.board, "checkRowClear");
            assertEquals("[0,0,1, 1,1,0, 1,1,1]", Board.tiles(host).toString());
        }
    }

    @Test
    public void e_everyThousandPointsRaiseTheLevelOnceUpToNine() {
        synchronized (host) {
            Board.clearTiles(host);
            Board.set(host.board, "level", 8);
            Board.set(host.board, "levelProgress", 999);
            Board.drop(host);
            assertEquals(9, host.board.getLevel());
            Board.tickUntil(host, "the level banner", () -> Board.state(host) == 6);
            assertEquals("Level 9", Phone.field(host.board, "statusText"));
            Board.tickUntil(host, "play", () -> Board.state(host) == 0);
            Board.set(host.board, "levelProgress", 999);
            Board.drop(host);
            assertEquals(9, host.board.getLevel());
            assertFalse(Phone.<Boolean>field(host.board, "levelUpPending"));
            assertTrue(Phone.<Integer>field(host.board, "levelProgress") < 1000);
        }
    }

    @Test
    public void f_aPieceOnTheBottomLayerGetsItsFrame() {
        synchronized (host) {
            Board.clearTiles(host);
            Block piece = Board.active(host);
            piece.setShape(SHAPES[3]);
            piece.setPosition(1, 1, 0);
            Board.call(host.board, "refreshLayerFrames");
            assertEquals(1, (int) Phone.<Integer>field(host.board, "rectCount"));
        }
    }

    /**
     * Fills layers 0 up, with a tile above them or not, clears them and gives the points; the
     * cleared layers are gone afterwards.
     */
    static int clear(int layers, boolean tileAbove) {
        Board.clearTiles(host);
        for (int z = 0; z < layers; z++) {
            for (int i = 0; i < 25; i++) {
                Board.tile(host, i % 5, i / 5, z);
            }
        }
        if (tileAbove) {
            Board.tile(host, 0, 0, layers);
        }
        int score = host.board.getScore();
        Board.call(host.board, "clearFullRows");
        int points = host.board.getScore() - score;
        Board.call(host.board, "checkRowClear");
        assertEquals(tileAbove ? 1 : 0, Board.tiles(host).size());
        return points;
    }
}
