/*
 * Serves as the game canvas base: a thread started by startLoop repeatedly drains key events
 * queued by the UI callbacks, advances menu in fixed 20 ms steps, then paints and flushes.
 * Resources load through ResourceCache as id sequences, either one per call with advanceSequence
 * or all at once with finishSequence, and are dropped with releaseSequence. Wrapped text blocks
 * are built by countLines, stored in recordTable under increasing ids and drawn line by line by
 * drawTextBlock. It also draws a progress bar, persists one byte record per store and keeps a
 * two-column key remap table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class Config extends BaseCanvas implements Runnable, TransitionHandler {
    /**
     * Set to 176 by the constructor and shared statically.
     */
    public static int screenWidth;
    public static int screenHeight;
    private int barCurrent;
    private int barDone;
    private int barHeight;
    private int barMax;
    private long barStart;
    private long barStep;
    private int barY;
    private int barColor;
    private long elapsedTime;
    private int eventCount;
    /**
     * Pairs of (type, code); 64 ints hold 32 pending events.
     */
    private int[] eventQueue;
    private int frameRate;
    protected int difficulty;
    private Game midlet;
    protected StateTracker menu;
    protected boolean paused;
    /**
     * Milliseconds not yet consumed by 20 ms update steps, carried from frame to frame.
     */
    private long pendingTime;
    private int pointerCount;
    private boolean pointerHeld;
    /**
     * Pairs of (x, y); 200 ints hold 100 points of the current touch.
     */
    private int[] pointerQueue;
    private RecordTable recordTable;
    private ResourceCache resources;
    private boolean running;
    private int selection;
    private boolean started;
    /**
     * -1 at start and after quit, 0 once markWaiting has run.
     */
    private int state;
    private int language;
    private boolean vibrationEnabled;
    /**
     * Next id handed out by wrapTextInternal; it only grows, even as blocks are released.
     */
    private int nextTextId;
    private long lastTime;

    public Config(Game midlet) {
        this.nextTextId = 0;
        this.selection = -1;
        this.state = -1;
        this.eventQueue = new int[64];
        this.pointerQueue = new int[200];
        this.recordTable = new RecordTable();
        this.midlet = midlet;
        setFullScreenMode(true);
        // Passed with pendingTime to FixedMath.clamp each frame.
        this.frameRate = 160;
        // The screen size is fixed here, not read from the canvas.
        Config.screenWidth = 176;
        Config.screenHeight = 204;
    }

    /**
     * Must run before any sequence, image, font or string call, since they all read resources.
     */
    protected final void initResources() {
        this.resources = new ResourceCache(Config2.resourceDescriptors, Config2.resourcePaths);
    }

    /**
     * menu receives each 20 ms update, so this must run before startLoop.
     */
    protected final void initMenu() {
        this.menu = new StateTracker(this);
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void quit() {
        this.state = -1;
        // Clearing running makes run return at its next check.
        this.running = false;
        this.midlet.destroyApp(true);
    }

    public final void startLoop() {
        System.gc();
        // Set before the thread starts so run does not return on its first check.
        this.running = true;
        try {
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        while (true) {
            if (!this.running) {
                return;
            }
            // While paused the loop keeps spinning without updating or painting.
            if (!this.paused) {
                // An exception in one frame is swallowed and the loop goes on with the next frame.
                try {
                    updateFrame();
                    paint(super.graphics);
                    flushGraphics();
                } catch (Exception e) {
                }
            }
        }
    }

    private synchronized void updateFrame() {
        // Example: lastTime 1000 and a clock of 1045 give elapsedTime 45, and lastTime moves to
        // 1045.
        this.elapsedTime = System.currentTimeMillis() - this.lastTime;
        this.lastTime += this.elapsedTime;
        this.pendingTime += this.elapsedTime;
        this.pendingTime = FixedMath.clamp((int)this.pendingTime, this.frameRate);
        // count is the number of ints in use, two per event.
        int count = this.eventCount << 1;
        int i = 0;
        while (i < count) {
            onEvent(this.eventQueue[i], this.eventQueue[i + 1]);
            i += 2;
        }
        // queueEvent takes the same lock, so no event arrives during the drain.
        this.eventCount = 0;
        // advance the scene in fixed 20 ms steps
        while (pendingTime >= 20L) {
            // -1 and 20 are passed for each step; if pendingTime is 45 after clamping, two steps
            // run and 5 ms carry over.
            menu.update(-1, 20);
            pendingTime -= 20;
        }
    }

    @Override
    protected void showNotify() {
        onShow();
    }

    @Override
    protected void hideNotify() {
        onHide();
    }

    protected void onShow() {
    }

    protected void onHide() {
    }

    public final int getLanguage() {
        return this.language;
    }

    public final void setLanguage(int language) {
        this.language = language;
    }

    /**
     * Saves the language so later loads use it even if setLanguage runs meanwhile; the array
     * reference is kept, not copied.
     */
    public final void beginSequence(int[] sequence) {
        ResourceCache rc = this.resources;
        rc.finished = false;
        rc.cursor = 0;
        rc.sequence = sequence;
        rc.languageId = this.language;
    }

    /**
     * Requires beginSequence first. Loads at most one id per call, skipping -1 entries, and
     * returns true once the cursor passes the end; further calls only run System.gc and return
     * true.
     */
    public final boolean advanceSequence() {
        ResourceCache rc = this.resources;
        if (!rc.finished) {
            int next = rc.sequence[rc.cursor];
            if (next != -1) {
                rc.acquire(next, rc.languageId);
            }
            ++rc.cursor;
            rc.finished = rc.cursor >= rc.sequence.length;
        } else {
            System.gc();
        }
        return rc.finished;
    }

    /**
     * Loads every remaining id of the current sequence in one go; afterwards advanceSequence
     * returns true.
     */
    public final void finishSequence() {
        ResourceCache rc = this.resources;
        while (!rc.finished) {
            int next = rc.sequence[rc.cursor];
            if (next != -1) {
                rc.acquire(next, rc.languageId);
            }
            ++rc.cursor;
            rc.finished = rc.cursor >= rc.sequence.length;
        }
    }

    /**
     * Only ids whose load count is exactly 1 are dropped; ids with other counts are left alone.
     * The variant is chosen by the current language, not the languageId saved in beginSequence.
     */
    public final void releaseSequence(int[] sequence) {
        // Ids are used directly as indexes, so each must be valid for loadCounts, entries and
        // items.
        ResourceCache rc = this.resources;
        for (int i = 0; i < sequence.length; i++) {
            int id = sequence[i];
            if (id != -1 && rc.loadCounts[id] == 1) {
                int[] entry = rc.entries[id][this.language];
                if (entry == null) {
                    // fall back to the default variant
                    entry = rc.entries[id][6];
                }
                // entries of type 2 must be released before they are dropped
                if (entry[0] == 2) {
                    ((MidiPlayer) rc.items[id]).release();
                }
                // getSprite and getString read items directly, so they see null after this.
                rc.items[id] = null;
                rc.loadCounts[id]--;
            }
        }
        // Runs once after the whole sequence, not per item.
        System.gc();
    }

    public final int getImageWidth(int id) {
        return this.resources.getImage(id).getWidth();
    }

    public final int getImageHeight(int id) {
        return this.resources.getImage(id).getHeight();
    }

    public final int measureText(String text, int fontId) {
        return this.resources.getFont(fontId).measure(text);
    }

    public final TextFont getFont(int fontId) {
        return this.resources.getFont(fontId);
    }

    public final int getFontSize(int fontId) {
        return (this.resources.getFont(fontId)).height;
    }

    /**
     * Returns null for id -1 and while slot 3 has not been loaded; other ids must be in range of
     * the table.
     */
    public final String getString(int id) {
        ResourceCache rc = this.resources;
        if (id == -1) {
            return null;
        }
        // the string table is kept in resource slot 3
        String[] strings = (String[]) rc.items[3];
        if (strings == null) {
            return null;
        }
        return strings[id];
    }

    public final void drawImage(Graphics g, int imageId, int x, int y, int anchor) {
        g.drawImage(this.resources.getImage(imageId), x, y, anchor);
    }

    public final void drawBonusMessage(Graphics g, int textId) {
        // Draws with font 1 at 10,16, passing 20 in the last slot of TextFont.draw, the slot
        // drawTextBlock fills with an anchor.
        drawTextWithFont(g, getString(textId), this.resources.getFont(1), 10, 16, 20);
    }

    public final void drawText(Graphics g, String text, int fontId, int x, int y, int width) {
        drawTextWithFont(g, text, this.resources.getFont(fontId), x, y, width);
    }

    private void drawTextWithFont(Graphics g, String text, TextFont font, int x, int y, int width) {
        // Always draws the whole string from index 0, so text must not be null.
        font.draw(g, this, text, 0, text.length(), x, y, width);
    }

    /**
     * Only the first call moves state from -1 to 0; later calls change nothing, even after quit
     * resets state.
     */
    public final void markWaiting() {
        if (!this.started) {
            this.state = 0;
            this.started = true;
        }
    }

    public final void clearSelection() {
        this.selection = -1;
    }

    /**
     * Same effect as clearSelection; the check only skips the store when selection is already -1.
     */
    public final void resetSelection() {
        if (-1 != this.selection) {
            this.selection = -1;
        }
    }

    public final boolean isActive() {
        return this.state == 1;
    }

    public final boolean isWaiting() {
        return this.state == 0;
    }

    /**
     * Each key callback is queued with a type code (-20 pressed, -19 repeated, -18 released) and
     * handled in the next updateFrame.
     */
    public void keyPressed(int i) {
        queueEvent(-20, i);
    }

    public void keyRepeated(int i) {
        queueEvent(-19, i);
    }

    public void keyReleased(int i) {
        queueEvent(-18, i);
    }

    private synchronized void queueEvent(int type, int code) {
        // Beyond 32 events in one frame, further keys are dropped.
        if (this.eventCount < 32) {
            int slot = this.eventCount << 1;
            this.eventQueue[slot] = type;
            this.eventQueue[slot + 1] = code;
            this.eventCount++;
        }
    }

    /**
     * Called from updateFrame while the run thread holds this object's lock, once per queued
     * event, in arrival order.
     */
    public abstract void onEvent(int type, int code);

    @Override
    protected void pointerPressed(int x, int y) {
        // A press starts a new gesture; the queue is emptied only on release.
        queuePointer(x, y);
        this.pointerHeld = true;
    }

    @Override
    protected void pointerReleased(int x, int y) {
        queuePointer(x, y);
        if (this.pointerHeld) {
            int totalDx = 0;
            int totalDy = 0;
            // Sums the steps between consecutive points, so totalDx equals the last x minus the
            // first; for example, points at x 10, 30 and 25 give 20 + -5 = 15.
            for (int i = 0; i < this.pointerCount - 1; i++) {
                int curIdx = i << 1;
                int nextIdx = curIdx + 2;
                int curIdxY = (i << 1) + 1;
                int nextIdxY = curIdxY + 2;
                totalDx += pointerQueue[nextIdx] - pointerQueue[curIdx];
                totalDy += pointerQueue[nextIdxY] - pointerQueue[curIdxY];
            }
            // the drag distance is computed but not acted on
            Math.abs(totalDx);
            Math.abs(totalDy);
            this.pointerHeld = false;
        }
        // Cleared on every release, so the next press starts from an empty queue.
        this.pointerCount = 0;
    }

    @Override
    protected void pointerDragged(int x, int y) {
        queuePointer(x, y);
    }

    private void queuePointer(int x, int y) {
        // Points after the 100th are dropped.
        if (this.pointerCount < 100) {
            this.pointerQueue[this.pointerCount << 1] = x;
            this.pointerQueue[(this.pointerCount << 1) + 1] = y;
            this.pointerCount++;
        }
    }

    /**
     * Resets the bar for max steps; the bar is drawn at y 167 (163 plus height 4) and is 4 pixels
     * high.
     */
    public final void initProgress(int max) {
        this.barDone = 0;
        this.barCurrent = 0;
        this.barMax = max;
        // barStart and barStep hold screenWidth and max converted with FixedMath.toFixed, for
        // drawProgress to scale by their quotient.
        this.barStep = FixedMath.toFixed(this.barMax);
        this.barStart = FixedMath.toFixed(Config.screenWidth);
        this.barHeight = 4;
        this.barY = 163;
        this.barColor = 16711680;
    }

    /**
     * Counts barCurrent from 0 up to barMax; the call after it reaches barMax sets barDone, after
     * which nothing changes.
     */
    public final void stepProgress() {
        if (this.barDone != 1) {
            if (this.barCurrent < this.barMax) {
                this.barCurrent++;
            } else {
                this.barDone = 1;
            }
        }
    }

    public final void drawProgress(Graphics g) {
        // Draws one rectangle per step, all starting at x 0 on the same row; the width for step i
        // comes from i scaled by barStart over barStep through FixedMath.
        for (int i = 0; i <= this.barCurrent; i++) {
            int val = FixedMath.fromFixed(FixedMath.fixedMul(FixedMath.toFixed(i), FixedMath.fixedDiv(this.barStart, this.barStep)));
            g.setColor(this.barColor);
            g.fillRect(0, this.barY + this.barHeight, val, this.barHeight);
        }
    }

    /**
     * Wraps string-table entry textId with font 0 and returns a new text id for drawTextBlock and
     * releaseText.
     */
    public final int wrapText(int textId, int width, String separator) {
        return wrapTextInternal(getString(textId), this.resources.getFont(0), width, separator);
    }

    /**
     * Same as wrapText but for a literal string, also with font 0.
     */
    public final int wrapTextAt(String text, int width, String separator) {
        return wrapTextInternal(text, this.resources.getFont(0), width, separator);
    }

    /**
     * Each call takes a fresh id from nextTextId. The entry stores {text, line offsets, font},
     * with offsets as (start, length) short pairs, so positions must fit in a short.
     */
    private int wrapTextInternal(String text, TextFont font, int width, String separator) {
        // If the table already holds an entry under this id, its array is reused and overwritten.
        int id = this.nextTextId++;
        Object[] cached = (Object[]) this.recordTable.get(id);
        if (cached == null) {
            cached = new Object[3];
        }
        // first pass counts the lines, second pass fills in their offsets
        short[] offsets = new short[countLines(text, font, width, separator, null) << 1];
        // The first countLines call returned the line count, doubled for (start, length) pairs;
        // this call writes them. An empty text gives zero lines and an empty array.
        countLines(text, font, width, separator, offsets);
        cached[0] = text;
        cached[1] = offsets;
        cached[2] = font;
        this.recordTable.put(id, cached);
        return id;
    }

    public final void releaseText(int textId) {
        RecordTable table = this.recordTable;
        // Probing starts at textId modulo the table length; ids from wrapTextInternal are
        // non-negative, so the slot is too.
        int slot = textId % table.keys.length;
        int firstSlot = -1;
        // open addressing: Integer.MIN_VALUE marks a removed slot, Integer.MIN_VALUE + 1 an empty one
        for (; slot != firstSlot && (table.keys[slot] == Integer.MIN_VALUE || table.keys[slot] != Integer.MIN_VALUE + 1 && table.keys[slot] != textId); slot = (slot + 1) % table.keys.length) {
            // The loop passes removed slots and slots holding other keys, and stops at an empty
            // slot or the matching key; firstSlot records where probing began so that a full lap
            // also ends it.
            if (firstSlot == -1) {
                firstSlot = slot;
            }
        }
        // Only a matching key gets past this test; its slot becomes a removed marker so that
        // probes for keys stored beyond it keep going.
        if (slot != firstSlot && table.keys[slot] != Integer.MIN_VALUE + 1) {
            table.keys[slot] = Integer.MIN_VALUE;
            table.values[slot] = null;
            table.size--;
        }
    }

    /**
     * Anchor bit 2 (VCENTER) and bit 32 (BOTTOM) move the block's top; 0xD keeps LEFT, HCENTER and
     * RIGHT. The visible line range is measured from the adjusted top. Example:
     * lineHeight 12, y 0, clip 0 to 204 draws lines 0 to 16.
     */
    public final void drawTextBlock(Graphics g, int textId, int x, int y, int anchor, int clipTop, int clipHeight) {
        Object[] cached = (Object[]) this.recordTable.get(textId);
        String text = (String) cached[0];
        short[] offsets = (short[]) cached[1];
        TextFont font = (TextFont) cached[2];
        int lineHeight = font.height;
        // Example: 3 lines at font height 12 give 36.
        int totalHeight = (offsets.length / 2) * font.height;
        // keep only the horizontal alignment; lines are drawn from their top
        int alignedAnchor = anchor & 0xD;
        int top = y;
        if ((anchor & 2) != 0) {
            // With that block, y 100 and VCENTER put the top at 82.
            top = y - (totalHeight / 2);
        } else if ((anchor & 32) != 0) {
            top = y - totalHeight;
        }
        // Lines starting above clipTop are skipped; startIdx comes from FixedMath.ceilDiv of the
        // distance from the block top to clipTop by lineHeight, floored at 0.
        int startIdx = FixedMath.ceilDiv(clipTop - top, lineHeight);
        if (startIdx < 0) {
            startIdx = 0;
        }
        // endIdx counts the lines above the clip bottom; it is doubled to index the offset pairs
        // and passed through FixedMath.clamp with offsets.length.
        int endIdx = (clipTop + clipHeight - top) / lineHeight;
        if (endIdx < 0) {
            endIdx = 0;
        }
        endIdx = FixedMath.clamp(endIdx << 1, offsets.length);
        // Drawing begins at the top of the first kept line.
        int localY = top + (startIdx * lineHeight);
        for (int i = startIdx << 1; i < endIdx; i += 2) {
            int offset = offsets[i];
            int length = offsets[i + 1];
            // 16 adds TOP so that each line hangs from localY.
            font.draw(g, this, text, offset, length, x, localY, alignedAnchor | 16);
            localY += lineHeight;
        }
    }

    /**
     * Uses the whole screen height as the clip range.
     */
    public final void drawTextBlock(Graphics g, int textId, int x, int y, int anchor) {
        this.drawTextBlock(g, textId, x, y, anchor, 0, Config.screenHeight);
    }

    /**
     * Block height is lines times font height; for example, 5 lines at 10 pixels give 50.
     */
    public final int getTextHeight(int textId) {
        Object[] cached = (Object[]) this.recordTable.get(textId);
        short[] offsets = (short[]) cached[1];
        TextFont font = (TextFont) cached[2];
        return (offsets.length / 2) * font.height;
    }

    public final int getLineHeight(int textId) {
        Object[] cached = (Object[]) this.recordTable.get(textId);
        TextFont font = (TextFont) cached[2];
        return font.height;
    }

    /**
     * Splits text at each separator into blocks; a block that fits width becomes one line,
     * otherwise it is broken at spaces, or inside a word too wide on its own. With lineOffsets
     * null it only counts; otherwise it also writes (start, length) pairs, so both calls must get
     * the same arguments.
     */
    private static int countLines(String text, TextFont font, int width, String separator, short[] lineOffsets) {
        int textLen = text.length();
        int sepLen = separator.length();
        boolean collectOffsets = lineOffsets != null;
        int lineCount = 0;
        int sepIdx;
        for (int pos = 0; pos < textLen; pos = sepIdx) {
            // sepIdx points just past the separator; indexOf's -1 shows up here as sepLen - 1.
            sepIdx = text.indexOf(separator, pos) + sepLen;
            if (sepIdx == sepLen - 1) {
                // no further separator: the rest of the text is one block
                sepIdx = textLen + sepLen;
            }
            // lineLen excludes the separator. Example with text "ab\ncd" and separator "\n": the
            // first block is pos 0, length 2, the second pos 3, length 2; a trailing separator
            // adds no empty line.
            int lineLen = sepIdx - sepLen - pos;
            if (font.measure(text, pos, lineLen) <= width) {
                if (collectOffsets) {
                    lineOffsets[lineCount << 1] = (short) pos;
                    lineOffsets[(lineCount << 1) + 1] = (short) lineLen;
                }
                lineCount++;
            } else {
                // blockEnd is the end of the block without its separator; pieces are cut from pos
                // up to it.
                int blockEnd = sepIdx - sepLen;
                int charCount;
                for (; pos < blockEnd; pos += charCount) {
                    int wordStart = pos;
                    int wordEnd = wordStart;
                    // take whole words while they fit
                    while (wordEnd < blockEnd) {
                        // nextSpace is just past the next space, so a piece's measured length
                        // includes its trailing space; no space before blockEnd means the rest of
                        // the block.
                        int nextSpace = text.indexOf(' ', wordEnd) + 1;
                        if (nextSpace == 0 || nextSpace > blockEnd) {
                            nextSpace = blockEnd;
                        }
                        int len = nextSpace - wordStart;
                        if (font.measure(text, wordStart, len) <= width) {
                            wordEnd = nextSpace;
                            continue;
                        }
                        if (wordEnd == wordStart) {
                            // a single word is too wide: break it inside
                            for (int n = 1; n <= len; n++) {
                                if (font.measure(text, wordStart, n) > width) {
                                    wordEnd = (wordStart + n) - 1;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    charCount = wordEnd - wordStart;
                    if (collectOffsets) {
                        int adjustedLen = charCount;
                        // A trailing space is left out of the stored length but still counted in
                        // charCount, so the next piece starts after it.
                        if (text.charAt((pos + charCount) - 1) == ' ') {
                            adjustedLen = charCount - 1;
                        }
                        lineOffsets[lineCount << 1] = (short) pos;
                        lineOffsets[(lineCount << 1) + 1] = (short) adjustedLen;
                    }
                    lineCount++;
                }
            }
        }
        return lineCount;
    }

    /**
     * Keeps a single record: the first save adds it, later saves overwrite record id 1. The store
     * is closed on every path; RecordStoreException is swallowed, and any other throwable is
     * rethrown after closing.
     */
    public static void saveRecord(String storeName, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        } catch (RecordStoreException e2) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e3) {
                }
            }
        } catch (Throwable th) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e4) {
                }
            }
            throw th;
        }
    }

    /**
     * Opens with create set, so a missing store is created empty; returns record 1, or null when
     * the store has no records or a RecordStoreException occurs.
     */
    public static byte[] loadRecord(String storeName) {
        byte[] result = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                result = store.getRecord(1);
            }
        } catch (RecordStoreException e) {
        } catch (Throwable th) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e2) {
                }
            }
            throw th;
        }
        // Closed here after the normal path and after a swallowed RecordStoreException.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e3) {
            }
        }
        return result;
    }

    /**
     * Does nothing unless vibration has been enabled; duration goes to Display.vibrate, in
     * milliseconds.
     */
    public final void vibrate(int duration) {
        if (this.vibrationEnabled) {
            this.midlet.display.vibrate(duration);
        }
    }

    public final boolean isVibrationEnabled() {
        return this.vibrationEnabled;
    }

    public final void setVibrationEnabled(boolean enabled) {
        this.vibrationEnabled = enabled;
    }

    public static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        // The clip is reset first so that an earlier clip cannot limit the fill.
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
    }

    /**
     * Returns twice as many ints as pixels, so 100 gives 200, each set to -16777216.
     */
    protected static int[] createArgbBuffer(int pixels) {
        int[] buf = new int[pixels << 1];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = -16777216;
        }
        return buf;
    }

    public static void openUrl() {
        try {
            ((Config) null).midlet.platformRequest(null);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null for -1; other ids give the cached item cast to Frame, which is null if not
     * loaded.
     */
    public final Frame getSprite(int spriteId) {
        ResourceCache rc = this.resources;
        if (spriteId == -1) {
            return null;
        }
        return (Frame) rc.items[spriteId];
    }

    /**
     * One row per entry of GameData.keyCodes, as (original, mapped), starting with each code
     * mapped to itself.
     */
    protected static int[][] createIndexTable() {
        int[][] table = new int[GameData.keyCodes.length][2];
        for (int i = 0; i < table.length; i++) {
            table[i][0] = GameData.keyCodes[i];
            table[i][1] = GameData.keyCodes[i];
        }
        return table;
    }

    /**
     * Maps every row whose original is oldVal to newVal, then sets to 0 any other row already
     * mapped to newVal, so only oldVal's rows map to newVal. Example: rows (a, a) and (b, b) with
     * oldVal a and newVal b become (a, b) and (b, 0).
     */
    protected static void updateIndexTable(int[][] table, int oldVal, int newVal) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][0] == oldVal) {
                table[i][1] = newVal;
            }
        }
        for (int j = 0; j < table.length; j++) {
            if (table[j][1] == newVal && table[j][0] != oldVal) {
                table[j][1] = 0;
            }
        }
    }

    /**
     * Reverse lookup: returns the original of the last row mapped to value, or 0 if there is none;
     * after the example above, value b gives a.
     */
    protected static int mapKey(int[][] table, int value) {
        int result = 0;
        for (int i = 0; i < table.length; i++) {
            if (table[i][1] == value) {
                result = table[i][0];
            }
        }
        return result;
    }
}
