/*
 * Drives the game's menu with emulated key presses on one headless phone started once, then checks
 * menu states, board settings, stored records and drawn pixels. The tests run in name order, and
 * each one starts where the one before left the menu, mostly on the main menu (state 0), so
 * removing or reordering a test breaks the next. The game loop takes keys on its own thread, so
 * each key is followed by a wait on Menu.waitFor or Phone.waitFor before anything is checked.
 * Direct calls into the host and every paint hold the host's lock, as a frame of the loop does.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu's pages, used with the keys on one phone from its first start; each test goes on from
 * where the last one left the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared by all tests and never restarted, so saved games, settings, key maps and scores carry
     * from one test to the next.
     */
    static GameHost host;

    @BeforeClass
    public static void startOnTheMainMenu() {
        host = Phone.start();
        // A first start shows the language page (state 2); FIRE accepts it and the main menu
        // (state 0) follows.
        Phone.waitFor("the language page", () -> host.menu.currentState == 2);
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 0);
    }

    @Test
    public void a_mainMenuCursorWrapsAndSelectFliesOutToTheChosenPage() {
        Phone.key(Phone.UP);
        Phone.waitFor("the cursor wraps to the last row", () -> Menu.page(host).selection == 4);
        paint(); // rows drawn after a move threw: Widget.fitToText took font 3, the string table
        // From row 4, three DOWN presses go 4 to 0 to 1 to 2, wrapping once more.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.waitFor("the cursor wraps back to row 2", () -> Menu.page(host).selection == 2);
        Phone.key(Phone.FIRE);
        // The fly-out state 20 is seen first, then the chosen page settles into state 9.
        Phone.waitFor("the fly-out", () -> Menu.state(host) == 20);
        Menu.waitFor(host, 9);
        assertEquals(5, (int) Phone.<Integer>field(host.navigator, "activePage"));
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 0);
        // On the main menu the right soft key opens the exit question (state 10).
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 10);
        Phone.key(Phone.SOFT_RIGHT); // no
        Menu.waitFor(host, 0);
    }

    @Test
    public void b_newGameAsksFirstWhileAGameIsSavedThenStartsAtTheChosenLevel() {
        Menu.choose(host, 0);
        Menu.waitFor(host, 3);
        // The level page is state 3; FIRE starts play at the level the cursor shows.
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        Menu.waitForPlay(host);
        assertEquals(3, host.board.getLevel());
        Menu.leaveGame(host); // pause, leave: the game is saved
        Menu.choose(host, 0);
        // State 19 is the question asked while a game is saved: the right soft key declines and
        // goes back to the in-game menu (state 1), and FIRE accepts and goes on to the level page.
        Menu.waitFor(host, 19);
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 1);
        Menu.choose(host, 0);
        Menu.waitFor(host, 19);
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 3);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Menu.waitForPlay(host);
        assertEquals(2, host.board.getLevel());
        Menu.leaveGame(host);
    }

    @Test
    public void c_optionsAskBeforeChangingASavedGameAndToggleEachSetting() {
        Menu.choose(host, 6);
        Menu.waitFor(host, 2);
        boolean bonuses = host.board.isSpawnEnabled();
        // Action 25 toggles bonuses; with a game saved it asks first (state 12). The right soft
        // key keeps the setting; FIRE changes it, ends the saved game and returns to the main
        // menu.
        Menu.choose(host, 25);
        Menu.waitFor(host, 12);
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 2);
        assertEquals(bonuses, host.board.isSpawnEnabled());
        Menu.choose(host, 25);
        Menu.waitFor(host, 12);
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 0);
        assertEquals(!bonuses, host.board.isSpawnEnabled());
        Menu.choose(host, 6);
        Menu.waitFor(host, 2);
        int blocks = host.board.getPieceSet();
        boolean guide = host.board.isGuideOn();
        Menu.choose(host, 48); // no game is saved now: no question
        Phone.waitFor("the other block set", () -> host.board.getPieceSet() != blocks);
        Menu.choose(host, 59);
        Phone.waitFor("the guide toggled", () -> host.board.isGuideOn() != guide);
        // The block-set and guide rows toggle in place, so the options page (state 2) stays open.
        assertEquals(2, Menu.state(host));
    }

    @Test
    public void d_helpAboutSubmenuOpensEachPageAndBackLeavesIt() {
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 0);
        Menu.choose(host, 51);
        Menu.waitFor(host, 14);
        Phone.key(Phone.SOFT_RIGHT); // labelled Back; it opened the exit question
        Menu.waitFor(host, 0);
        Menu.choose(host, 51);
        Menu.waitFor(host, 14);
        Menu.choose(host, 4);
        Menu.waitFor(host, 4);
        Menu.choose(host, 26);
        Menu.waitFor(host, 7);
        Phone.key(Phone.LEFT);
        // LEFT on the bonus help page (state 7) steps currentIndex to the next bonus.
        Phone.waitFor("the next bonus", () -> Phone.<Integer>field(host.navigator, "currentIndex") == 1);
        // Parallel arrays: the row with helpRows[i] opens helpStates[i]. The loop starts at 1
        // because entry 0 (26 to 7) was opened above, and each FIRE goes back to the help submenu
        // (state 4).
        int[] helpStates = {7, 5, 6, 21};
        int[] helpRows = {26, 23, 24, 92};
        for (int i = 1; i < helpRows.length; i++) {
            Phone.key(Phone.FIRE);
            Menu.waitFor(host, 4);
            Menu.choose(host, helpRows[i]);
            Menu.waitFor(host, helpStates[i]);
        }
        Phone.key(Phone.DOWN); // the scoring text is longer than its box
        // The offset turns negative as the text moves up.
        Phone.waitFor("the text scrolls", () -> Phone.<Integer>field(host.navigator, "scrollOffset") < 0);
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 4);
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 14);
        // Action 3 opens the page in state 8; FIRE returns to the submenu (state 14).
        Menu.choose(host, 3);
        Menu.waitFor(host, 8);
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 14);
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 0);
    }

    @Test
    public void e_eachLanguageReloadsItsTextsAndRebuildsThePages() throws Exception {
        // Indexed by language slot, not by row; GameData.flagLanguages maps a row to its slot.
        String[] files = {"en", "de", "es", "fr", "it", "pt"};
        // Row 0 comes last, so the test ends on the language of the first row.
        for (int row : new int[] {1, 2, 3, 4, 5, 0}) {
            Menu.choose(host, 6);
            Menu.waitFor(host, 2);
            Menu.choose(host, 40);
            Menu.waitFor(host, 13);
            // Rebuilding the pages puts a new Preview in place, so the wait below compares by
            // identity.
            Preview before = Menu.page(host);
            while (Menu.page(host).selection != row) {
                int at = Menu.page(host).selection;
                Phone.key(Phone.DOWN);
                Phone.waitFor("the cursor moves", () -> Menu.page(host).selection != at);
            }
            Phone.key(Phone.FIRE);
            Phone.waitFor("the pages rebuilt", () -> {
                synchronized (host) {
                    return host.menu.currentState == 5 && Phone.<Boolean>field(host, "menuLoaded")
                            && Menu.page(host) != before && Menu.state(host) == 1; // after a game
                }
            });
            int slot = GameData.flagLanguages[row];
            assertEquals(slot, host.getLanguage());
            // A page action is a string id, and the id is the 0-based line of the language's text
            // file; the first row's widget must show that line.
            String resume = line("/texts_" + files[slot] + ".txt", Menu.page(host).actions[0]);
            Widget firstRow = Menu.page(host).widgets[Menu.page(host).rowIds[0]];
            assertEquals(resume, Phone.field(firstRow, "text"));
        }
    }

    @Test
    public void f_defineKeysBindsAKeyAndClearsItElsewhereAndAnUnboundRowAsksForDefaults() {
        Menu.choose(host, 6);
        Menu.waitFor(host, 2);
        Menu.choose(host, 62);
        Menu.waitFor(host, 16);
        boolean custom = host.board.useKeyMap;
        // Toggled twice, so useKeyMap ends as it began.
        Menu.choose(host, 63);
        Phone.waitFor("custom keys toggled", () -> host.board.useKeyMap != custom);
        Menu.choose(host, 63);
        Phone.waitFor("custom keys toggled back", () -> host.board.useKeyMap == custom);
        Menu.choose(host, 64);
        Menu.waitFor(host, 17);
        Phone.key(Phone.RIGHT); // on the up row: the joystick's right stands for key 6
        Phone.waitFor("a key bound", () -> Menu.boundTo(host.board.keyMap, 50) != 50);
        // Binding key 54 to the up row (50) clears the row that had 54, leaving it 0.
        assertEquals(54, Menu.boundTo(host.board.keyMap, 50));
        assertEquals(0, Menu.boundTo(host.board.keyMap, 54));
        Phone.key(Phone.DOWN); // moves, binds nothing
        Phone.waitFor("the next row", () -> Menu.page(host).selection == 1);
        // Row 56 keeps its own key, since DOWN only moved the cursor.
        assertEquals(56, Menu.boundTo(host.board.keyMap, 56));
        // With a row unbound, the right soft key asks about defaults (state 18). Declining returns
        // to the page (state 17), asking again reopens the question, and FIRE there loads the
        // default map and returns to the main menu.
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 18);
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 17);
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 18);
        Phone.key(Phone.FIRE); // default keys
        Menu.waitFor(host, 0);
        assertArrayEquals(Config.createIndexTable(), host.board.keyMap);
    }

    @Test
    public void g_nameEntryAfterAHighScoreSavesTheScore() throws Exception {
        Menu.choose(host, 0);
        Menu.waitFor(host, 3);
        Phone.key(Phone.FIRE);
        Menu.waitForPlay(host);
        // Play at level 1 is kept going with FIRE until the menu leaves state 7 or 60 seconds
        // pass; each key waits 120 ms.
        long end = System.currentTimeMillis() + 60000;
        while (host.menu.currentState == 7 && System.currentTimeMillis() < end) {
            Phone.key(Phone.FIRE);
        }
        // State 11 is name entry.
        Menu.waitFor(host, 11);
        int score = host.board.getScore();
        Phone.keys(Phone.UP, Phone.SOFT_RIGHT); // B, then lower case
        Phone.keys(Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP); // c
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 9);
        // The first entry of the scores record is an int score, then a UTF name padded with spaces
        // to five characters.
        DataInputStream scores = new DataInputStream(new ByteArrayInputStream(Menu.record("block3d2scores")));
        assertEquals(score, scores.readInt());
        assertEquals("bc   ", scores.readUTF());
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 0);
    }

    @Test
    public void h_resetScoresAsksThenClearsTheStoredScores() throws Exception {
        Menu.choose(host, 6);
        Menu.waitFor(host, 2);
        Menu.choose(host, 60);
        Menu.waitFor(host, 15);
        // Declining keeps the score saved by the previous test, which is not zero.
        Phone.key(Phone.SOFT_RIGHT);
        Menu.waitFor(host, 2);
        assertNotEquals(0, new DataInputStream(new ByteArrayInputStream(Menu.record("block3d2scores"))).readInt());
        Menu.choose(host, 60);
        Menu.waitFor(host, 15);
        Phone.key(Phone.FIRE);
        Menu.waitFor(host, 0);
        DataInputStream scores = new DataInputStream(new ByteArrayInputStream(Menu.record("block3d2scores")));
        // After the reset each of the ten entries holds a zero score and an empty name.
        for (int i = 0; i < 10; i++) {
            assertEquals(0, scores.readInt());
            assertEquals("", scores.readUTF());
        }
    }

    @Test
    public void i_aboutSceneOpensItsPopupReleasesTheOldTextAndGoesBackToTheMenu() {
        RecordTable texts = Phone.field(host, "recordTable");
        // Kept to check that opening the popup releases no text but a popup's own.
        Object firstText = texts.get(0);
        synchronized (host) {
            // Called under the lock so it cannot run during a frame.
            host.showAbout();
        }
        Phone.waitFor("the about scene", () -> host.menu.currentState == 8);
        AboutScreen about = Phone.field(host, "about");
        Phone.key(Phone.FIRE);
        Phone.waitFor("the popup", () -> Phone.<StateTracker>field(about, "controller").currentState == 1);
        int popup = Phone.field(about, "popupId");
        Image screen = Image.createImage(Config.screenWidth, Config.screenHeight);
        synchronized (host) {
            about.paint(screen.getGraphics());
        }
        // Ink below the top third shows the popup is drawn centred rather than at the top.
        assertTrue(inkBelow(screen, Config.screenHeight / 3)); // centred, not at the top
        assertNotNull(firstText);
        assertEquals(firstText, texts.get(0)); // no popup was held: nothing else is released
        Phone.keys(Phone.SOFT_RIGHT, Phone.FIRE);
        Phone.waitFor("the popup again", () -> Phone.<Integer>field(about, "popupId") != popup);
        // The second popup takes a new id, and the first popup's text entry is set to null.
        assertNull(texts.get(popup));
        // The first soft key closes the popup, the second leaves the about scene for the main
        // menu.
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        Menu.waitFor(host, 0);
    }

    @Test
    public void j_aCentredTextBlockDrawsItsLinesDownToTheFoot() {
        Image screen = Image.createImage(Config.screenWidth, Config.screenHeight);
        synchronized (host) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 40; i++) {
                text.append("1000\n");
            }
            // Forty lines of "1000" split on newlines, centred on mid-screen with a clip of the
            // full height, are taller than the screen.
            int id = host.wrapTextAt(text.toString(), Config.screenWidth, "\n");
            host.drawTextBlock(screen.getGraphics(), id, 0, Config.screenHeight / 2,
                    Graphics.VCENTER | Graphics.LEFT, 0, Config.screenHeight);
        }
        // Ink in the bottom quarter shows the lines are drawn down to the foot, not cut off early.
        assertTrue(inkBelow(screen, Config.screenHeight * 3 / 4));
    }

    /** Whether anything but white is drawn from the row down. */
    static boolean inkBelow(Image screen, int row) {
        // One int per pixel of the full width, from the row to the bottom: a 320-high screen with
        // row 240 gives 80 rows.
        int[] pixels = new int[Config.screenWidth * (Config.screenHeight - row)];
        screen.getRGB(pixels, 0, Config.screenWidth, 0, row, Config.screenWidth, Config.screenHeight - row);
        for (int pixel : pixels) {
            // The mask drops the alpha byte so only the colour is compared with white.
            if ((pixel & 0xFFFFFF) != 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    /** Paints the menu as the loop does, without the loop's catch, so a failing draw shows. */
    static void paint() {
        Image screen = Image.createImage(Config.screenWidth, Config.screenHeight);
        synchronized (host) {
            host.navigator.paint(screen.getGraphics());
        }
    }

    static String line(String path, int id) throws Exception {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(MenuTest.class.getResourceAsStream(path), StandardCharsets.UTF_8))) {
            // Skips id lines, so id 0 gives the first line; past the end readLine returns null.
            for (int i = 0; i < id; i++) {
                in.readLine();
            }
            return in.readLine();
        }
    }
}
