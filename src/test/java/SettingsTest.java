/*
 * Runs the game once, changes language, options and key map, lands one block, leaves the game and
 * quits, then keeps the settings record and writes ten high-score entries before the MIDlet starts
 * again in the same emulator. The tests check the second instance: the settings it read back, the
 * settings record's byte layout, the high-score page, and that continuing resumes the saved game.
 * The static fields are filled once by the setup and then only read. NAME_ASCENDING keeps the a to
 * d order, and test c returns to menu state 0 so that test d can choose from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * A first run changes the settings, leaves a game and quits from the menu; the emulator stays up
 * (no --quit), so the MIDlet then starts a second time on the same memory record stores.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * The custom key map swaps these two codes, so each one is expected to be bound to the other.
     */
    static final int KEY_2 = 50, KEY_6 = 54;
    /**
     * The order must match the score order written by storeScores, because test c compares the
     * page text line by line.
     */
    static final String[] NAMES = {"ann", "bob", "cy", "dee", "ed", "flo", "gus", "hal", "ivy", "jo"};
    static GameHost second;
    static byte[] settings;
    static int savedScore;

    @BeforeClass
    public static void firstRunQuitsThenTheMidletStartsAgain() throws Exception {
        GameHost first = Phone.start();
        Phone.waitFor("the language page", () -> first.menu.currentState == 2);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE); // third flag: German, slot 1
        Menu.waitFor(first, 0);
        Menu.choose(first, 6);
        Menu.waitFor(first, 2);
        Menu.choose(first, 25); // bonuses off
        Menu.choose(first, 48); // the other block set
        Menu.choose(first, 59); // guide off
        Menu.choose(first, 62);
        Menu.waitFor(first, 16);
        Menu.choose(first, 63); // custom keys on
        Menu.choose(first, 64);
        Menu.waitFor(first, 17);
        Phone.keys(KEY_6, Phone.DOWN, Phone.DOWN, KEY_2); // up and right swap keys
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Menu.waitFor(first, 0);
        Menu.choose(first, 0);
        Menu.waitFor(first, 3);
        Phone.keys(Phone.UP, Phone.FIRE); // level 2
        Menu.waitForPlay(first);
        Phone.key(Phone.FIRE); // drops, through the custom key map
        // Reading both values under the host's lock means they come from one finished update.
        Phone.waitFor("a landed block and the next piece in play", () -> {
            synchronized (first) { // a frame lands the block and leaves play in the same update
                return first.board.getScore() > 0 && Menu.boardState(first) == 0;
            }
        });
        // This score is compared with the resumed game's score in test d.
        savedScore = first.board.getScore();
        Menu.leaveGame(first); // pause, leave
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(first, 10);
        Phone.key(Phone.FIRE); // yes: Config.quit, Game.destroyApp, notifyDestroyed
        Phone.waitFor("the loop stops", () -> !first.isRunning());
        // The record is copied only after the loop stops, so it holds what quitting wrote; test b
        // parses these bytes.
        settings = Menu.record("block3d2settings");
        // The scores are written between the two runs, so only the second start finds them.
        storeScores();

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Requiring a host other than first, with its loop running, keeps the stopped first
        // instance from passing the wait.
        Phone.waitFor("a second start", () -> Phone.current() instanceof GameHost
                && Phone.current() != first && ((GameHost) Phone.current()).isRunning());
        second = (GameHost) Phone.current();
        Menu.waitFor(second, 0);
    }

    @Test
    public void a_settingsSavedOnExitAreReadOnTheNextStart() {
        assertEquals(1, second.getLanguage());
        assertEquals("Neues Spiel", second.getString(0));
        assertFalse(second.board.isSpawnEnabled());
        assertEquals(0, second.board.getPieceSet());
        assertFalse(second.board.isGuideOn());
        assertTrue(second.board.useKeyMap);
        assertEquals(KEY_6, Menu.boundTo(second.board.keyMap, KEY_2));
        assertEquals(KEY_2, Menu.boundTo(second.board.keyMap, KEY_6));
    }

    @Test
    public void b_settingsRecordHoldsItsFieldsInOrder() throws IOException {
        // The reads must follow the record's write order; adding or moving a field shifts every
        // later read.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings));
        assertFalse("first run", in.readBoolean());
        assertEquals("language", 1, in.readInt());
        assertEquals("block set", 0, in.readInt());
        assertFalse("bonuses", in.readBoolean());
        // Read only to step past the field.
        in.readInt(); // difficulty
        assertFalse("guide", in.readBoolean());
        in.readBoolean(); // vibration
        assertEquals(0, in.readInt());
        assertTrue("custom keys", in.readBoolean());
        // There is one row of two ints per entry in GameData.keyCodes, so that length decides how
        // many ints are consumed.
        int[][] keyMap = new int[GameData.keyCodes.length][2];
        for (int[] row : keyMap) {
            row[0] = in.readInt();
            row[1] = in.readInt();
        }
        assertEquals(KEY_6, Menu.boundTo(keyMap, KEY_2));
        assertFalse("a game ended", in.readBoolean());
        // The game was left rather than ended, so a saved game is flagged.
        assertTrue("a game is saved", in.readBoolean());
        // Nothing may remain after the last flag, so an extra field fails this test.
        assertEquals(0, in.available());
    }

    @Test
    public void c_highScoresShowTheTenStoredNamesAndScores() {
        Menu.choose(second, 2);
        Menu.waitFor(second, 9);
        // Every name is followed by a newline, the last one included.
        assertEquals(String.join("\n", NAMES) + "\n", text("namesText"));
        assertEquals("1000\n900\n800\n700\n600\n500\n400\n300\n200\n100\n", text("scoresText"));
        // Returning to state 0 lets test d choose from the main menu.
        Phone.key(Phone.FIRE);
        Menu.waitFor(second, 0);
    }

    @Test
    public void d_continueResumesTheSavedGame() {
        Menu.choose(second, 37);
        Menu.waitForPlay(second);
        // Level 2 is the level chosen in the setup.
        assertEquals(2, second.board.getLevel());
        assertEquals(savedScore, second.board.getScore());
    }

    /** The text of a wrapped block the high-score page shows, by the GameScreen field naming it. */
    static String text(String idField) {
        RecordTable texts = Phone.field(second, "recordTable");
        // The navigator field holds the Integer key, and the text is the first element of the
        // stored array.
        return (String) ((Object[]) texts.get(Phone.<Integer>field(second.navigator, idField)))[0];
    }

    static void storeScores() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 10; i++) {
            // For i from 0 to 9 this gives 1000 down to 100; for example, i = 3 writes 700 for
            // "dee".
            out.writeInt(1000 - 100 * i);
            out.writeUTF(NAMES[i]);
        }
        byte[] data = bytes.toByteArray();
        // The true argument creates the store if it is absent, and one record holds all ten
        // entries.
        RecordStore store = RecordStore.openRecordStore("block3d2scores", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
