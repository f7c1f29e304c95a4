import javax.microedition.rms.RecordStore;

/** Reads the menu (GameScreen) and board states of a started GameHost, and moves its cursor. */
final class Menu {
    static int state(GameHost host) {
        StateTracker stack = Phone.field(host.navigator, "screenStack");
        return stack == null ? -99 : stack.currentState;
    }

    /**
     * Waits until scene 5 has loaded and built its pages (menuLoaded) and shows the state. The
     * check holds the host's lock, as a frame of the loop does, so it never sees a page half built.
     */
    static void waitFor(GameHost host, int state) {
        Phone.waitFor("menu state " + state, () -> {
            synchronized (host) {
                return host.menu.currentState == 5 && Phone.<Boolean>field(host, "menuLoaded")
                        && state(host) == state;
            }
        });
    }

    static Preview page(GameHost host) {
        Preview[] pages = Phone.field(host.navigator, "pages");
        return pages[Phone.<Integer>field(host.navigator, "activePage")];
    }

    /** Moves down to the row whose action is the given string id, then selects it. */
    static void choose(GameHost host, int action) {
        for (int i = 0; page(host).actions[page(host).selection] != action; i++) {
            if (i == page(host).actions.length) {
                throw new AssertionError("no row " + action);
            }
            int row = page(host).selection;
            Phone.key(Phone.DOWN);
            Phone.waitFor("the cursor moves", () -> page(host).selection != row);
        }
        Phone.key(Phone.FIRE);
    }

    static int boardState(GameHost host) {
        StateTracker scene = Phone.field(host.board, "scene");
        return scene == null ? -99 : scene.currentState;
    }

    static void waitForPlay(GameHost host) {
        Phone.waitFor("play", () -> host.menu.currentState == 7 && boardState(host) == 0);
    }

    /**
     * Pauses play with the right soft key and, once the board shows the pause (state 7), leaves
     * to the in-game menu with the left one; sent together, the left key could reach play.
     */
    static void leaveGame(GameHost host) {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the pause", () -> boardState(host) == 7);
        Phone.key(Phone.SOFT_LEFT);
        waitFor(host, 1);
    }

    /** The current key of the key map row for a key, as the define-keys page shows it. */
    static int boundTo(int[][] keyMap, int original) {
        for (int[] row : keyMap) {
            if (row[0] == original) {
                return row[1];
            }
        }
        throw new AssertionError("no row " + original);
    }

    /** The one record of a record store, as Config.loadRecord reads it. */
    static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }
}
