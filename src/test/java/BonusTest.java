import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Bonuses on one phone in a game at level 1: the option, then each item's and power-up's effect,
 * the board set up and stepped while holding the host's lock.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest {
    static final int KEY_4 = 52, KEY_6 = 54;
    static final int BLOCK_KILLER = 0, CLEANUP = 1, EXPLODER = 2, FILLER = 3, LEVEL_KILLER = 4,
            SHAKE_UP = 5, WARP_DOWN = 6;
    static GameHost host;

    @BeforeClass
    public static void startAGame() {
        host = Phone.start();
        Phone.waitFor("the language page", () -> host.menu.currentState == 2);
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 0);
        Menu.choose(host, 0);
        Menu.waitFor(host, 3);
        Phone.key(Phone.FIRE);
        Menu.waitForPlay(host);
    }

    @Test
    public void a_bonusesComeWithTheirNameOnlyWhileTheOptionIsOn() {
        assertTrue(host.board.isSpawnEnabled());
        synchronized (host) {
            Board.clearTiles(host);
            Board.rolls(0, 3, 1, 1, 50); // an item: warp down, at 1,1; no power-up
            Board.drop(host);
            Block item = only(3);
            assertEquals(WARP_DOWN, item.getKind());
            assertEquals("1,1,0", item.getX() + "," + item.getY() + "," + item.getZ());
            assertEquals("Warp down", shownName());
            Board.rolls(50, 99, 0); // no item; a power-up: filler
            Board.drop(host);
            assertEquals(null, only(3)); // the item no block landed on is gone
            Block powerUp = Board.active(host);
            assertEquals(2, powerUp.getType());
            assertEquals(FILLER, powerUp.getKind());
            assertEquals("2,2,9", powerUp.getX() + "," + powerUp.getY() + "," + powerUp.getZ());
            assertEquals("Filler", shownName());
        }
        Menu.leaveGame(host);
        Menu.choose(host, 6);
        Menu.waitFor(host, 2);
        Menu.choose(host, 25);
        Menu.waitFor(host, 12);
        Phone.key(Phone.FIRE); // this ends the game
        Menu.waitFor(host, 0);
        assertFalse(host.board.isSpawnEnabled());
        Menu.choose(host, 0);
        Menu.waitFor(host, 3);
        Phone.key(Phone.FIRE);
        Menu.waitForPlay(host);
        synchronized (host) {
            for (int[] rolls : new int[][] {{0, 0, 0}, {50, 99, 0}}) {
                Board.rolls(rolls);
                Board.drop(host);
                assertEquals(null, only(3));
                assertEquals(0, Board.active(host).getType());
                assertFalse(Phone.<Boolean>field(host.board, "showHint"));
            }
        }
    }

    @Test
    public void b_itemsFireWhenAPieceLandsOnThem() {
        synchronized (host) {
            Board.clearTiles(host);
            tiles("0,0,0", "4,4,0", "4,4,1");
            dropCubeOn(CLEANUP);
            assertEquals("[]", Board.tiles(host).toString());

            tiles("0,0,0", "0,0,3", "4,4,2");
            dropCubeOn(SHAKE_UP);
            assertEquals("[0,0,0, 0,0,1, 2,2,0, 4,4,0]", Board.tiles(host).toString());

            Board.clearTiles(host);
            Board.set(host.board, "level", 3);
            dropCubeOn(WARP_DOWN);
            assertEquals(2, host.board.getLevel());
            Board.clearTiles(host);
            Board.set(host.board, "level", 1);
            dropCubeOn(WARP_DOWN);
            assertEquals(1, host.board.getLevel());

            Board.clearTiles(host);
            tiles("4,4,0");
            Board.bonus(host, 3, CLEANUP, 0, 0, 0);
            cube();
            Board.drop(host); // lands beside it
            assertEquals("[2,2,0, 4,4,0]", Board.tiles(host).toString());
            assertEquals(null, only(3));
        }
    }

    @Test
    public void c_powerUpsFallLikeAPieceAndActWhereTheyLand() {
        synchronized (host) {
            Board.clearTiles(host);
            tiles("0,0,0", "2,2,0", "2,2,1");
            Block powerUp = powerUp(BLOCK_KILLER);
            Board.press(host, KEY_4);
            assertEquals(1, powerUp.getX());
            Board.press(host, KEY_6);
            int z = powerUp.getZ();
            Board.tickUntil(host, "a fall step", () -> powerUp.getZ() == z - 1);
            Board.drop(host); // onto 2,2,1, which goes
            assertEquals("[0,0,0, 2,2,0]", Board.tiles(host).toString());

            Board.clearTiles(host);
            tiles("0,0,0", "2,0,0", "2,1,0", "3,3,0", "4,4,0", "2,1,1");
            powerUp(EXPLODER);
            Board.drop(host); // onto the floor: the tiles two steps away on its layer go
            assertEquals("[0,0,0, 2,1,1, 4,4,0]", Board.tiles(host).toString());

            Board.clearTiles(host);
            powerUp(FILLER);
            Board.drop(host); // fills the cells two steps away on its layer
            assertEquals("[0,2,0, 1,1,0, 1,2,0, 1,3,0, 2,0,0, 2,1,0, 2,2,0, 2,3,0, 2,4,0, 3,1,0, 3,2,0, "
                    + "3,3,0, 4,2,0]", Board.tiles(host).toString());

            Board.clearTiles(host);
            tiles("0,0,0", "1,1,1");
            int score = host.board.getScore();
            powerUp(LEVEL_KILLER);
            Board.drop(host); // fills its layer, which clears
            assertEquals(score + 50, host.board.getScore());
            Board.tickUntil(host, "the layer cleared", () -> Board.tiles(host).size() == 1);
            assertEquals("[1,1,0]", Board.tiles(host).toString()); // the tile above fell
        }
    }

    /** The one block of the type on the board, or null. */
    static Block only(int type) {
        Block found = null;
        for (Block block : Board.blocks(host)) {
            if (block.getType() == type) {
                assertEquals(null, found);
                found = block;
            }
        }
        return found;
    }

    /** The bonus name the board shows, or null. */
    static String shownName() {
        return Phone.<Boolean>field(host.board, "showHint")
                ? host.getString(Phone.<Integer>field(host.board, "hintMessageId")) : null;
    }

    static void tiles(String... cells) {
        for (String cell : cells) {
            String[] xyz = cell.split(",");
            Board.tile(host, Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        }
    }

    /** Makes the falling piece one cube at the top of the middle column. */
    static void cube() {
        Block piece = Board.active(host);
        piece.setShape(GameData.directionTables[1][0]);
        piece.setPosition(2, 2, 9);
    }

    /** Puts the item at the foot of the middle column and drops a cube onto it. */
    static void dropCubeOn(int kind) {
        Board.bonus(host, 3, kind, 2, 2, 0);
        cube();
        Board.drop(host);
        assertEquals(null, only(3));
    }

    /** Makes a power-up of the kind the falling block, at the top of the middle column. */
    static Block powerUp(int kind) {
        Block piece = Board.active(host);
        Block powerUp = Board.bonus(host, 2, kind, 2, 2, 9);
        Board.call(host.board, "removeBlock", piece);
        Board.set(host.board, "activeBlockId", powerUp.getId());
        return powerUp;
    }
}
