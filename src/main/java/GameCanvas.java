/*
 * Runs a fixed-step loop on its own thread: each update drains keys queued by the input callbacks,
 * then steps the scene in 20 ms ticks. A two-state menu machine (0 idle, 1 active) is driven
 * through transition, which sends an exit event (-2) to the old state and an enter event (-3) to
 * the new one whenever a handler requests a change. It also wraps a resource bank for staged frame
 * loading, text measuring and drawing. Wrapped text blocks are kept in an int-keyed cache,
 * alongside a loading bar, record-store persistence and key remapping tables. update and queueKey
 * are synchronized, so keys queued from input callbacks cannot interleave with the drain.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas extends BaseCanvas implements Runnable, InputListener {

  /**
   * Layout size fixed to 240x320 by the constructor; drawing and wrapping use it rather than the
   * live canvas size.
   */
  public static int screenWidth;
  public static int screenHeight;
  protected MenuController scene;
  protected Game game;
  private boolean running;
  protected boolean paused;
  private boolean vibrationEnabled;
  private long elapsedMillis;
  private long lastTime;
  private long accumulator;
  /**
   * Caps the time accumulator; with 40 and a 20 ms tick, one update runs at most two ticks.
   */
  private int timeStep;
  /**
   * Size key recorded by initText; update compares the live canvas size against it to set
   * sizeChanged.
   */
  private int lastSize;
  protected boolean sizeChanged;
  private int textId = -1;
  private TextStyle textStyle;
  private int themeIndex;
  private ResourceBank resources;
  private int selectedIndex = -1;
  protected int menuState;
  private boolean started;
  /**
   * Item requested by queueSelection or changeSelection, applied when state 1 is entered or
   * receives event 3 or 9.
   */
  private int pendingIndex = -1;
  private boolean timerActive;
  /**
   * Counts down 20 per tick; startTimer sets it to 0, so the first tick takes it to -20 and fires
   * event 3.
   */
  private int timerValue;
  /**
   * -1 before initMenu and after stop; handleTransition ignores every state except 0 and 1.
   */
  private int currentState = -1;
  private boolean stateChanged;
  private int nextState;
  /**
   * Holds (action, keyCode) pairs, room for MAX_EVENTS pairs.
   */
  private int[] keyQueue = new int[MAX_EVENTS * 2];
  private int keyCount;
  /**
   * 200 ints hold 100 (x, y) points, matching the limit in queuePointer.
   */
  private int[] pointerQueue = new int[200];
  private int pointerCount;
  private boolean pointerHeld;
  private static final int MAX_EVENTS = 32;
  private int barHeight;
  private int barY;
  private int barColor;
  private int barCount;
  private int barFilled;
  private int barState;
  private int barStep;
  private int barWidth;
  private int textCounter = 0;
  /**
   * Maps ids from textCounter to Object[]{text, wrap offsets, style}.
   */
  private IntMap textCache = new IntMap();


  public GameCanvas(Game parent) {
    game = parent;
    setFullScreenMode(true);
    timeStep = 40;
    screenWidth = 240;
    screenHeight = 320;
  }

  protected final void initResources() {
    resources = new ResourceBank(Config.resourceRoot, Config.resourceIndex);
  }

  protected final void initScene() {
    scene = new MenuController(this);
  }

  public final boolean isRunning() {
    return running;
  }

  public final void stop() {
    // The exit event reaches the current state before it is cleared, so in state 1 the selected
    // sprite is deselected.
    handleTransition(currentState, -2);
    currentState = -1;
    running = false;
    game.destroyApp(true);
  }

  public final void startLoop() {
    running = true;
    // A failed thread start is ignored, leaving running true with no loop thread.
    try {
      new Thread(this).start();
    } catch (Exception e) {
    }
  }

  public void run() {
    while (running) {
      if (!paused) {
        try {
          // Exceptions from one frame are swallowed, so the loop carries on with the next.
          update();
          repaint();
          serviceRepaints();
          Thread.sleep(5);
        } catch (Exception e) {
        }
      }
    }
  }

  private synchronized void update() {
    // While the live size differs from the recorded one, ticks still run the timer but skip the
    // scene step.
    sizeChanged = MathUtils.sizeKey(getWidth(), getHeight()) != lastSize;

    // lastTime starts at 0, so the first delta is huge; the cap below absorbs it. Example:
    // accumulator 10, elapsed 55 gives 65, capped to 40, so two ticks run and 0 remains.
    elapsedMillis = System.currentTimeMillis() - lastTime;
    lastTime += elapsedMillis;
    accumulator += elapsedMillis;
    accumulator = MathUtils.min((int) accumulator, timeStep);

    // Keys are handled before the ticks, so a tick sees state changes made by this frame's input.
    for (int i = 0, end = keyCount << 1; i < end; i += 2) {
      handleKey(keyQueue[i], keyQueue[i + 1]);
    }
    keyCount = 0;

    while (accumulator >= 20) {
      if (timerActive) {
        timerValue -= 20;
        if (timerValue < 0) {
          transition(3);
          timerActive = false;
        }
      }
      if (!sizeChanged) {
        scene.stepFrame(-1, 20);
      }
      accumulator -= 20;
    }
  }

  protected void showNotify() {
    onShow();
  }

  protected void hideNotify() {
   onHide();
  }

  protected void onShow()
  {
  }
  protected void onHide()
  {
  }

  public final int getThemeIndex() {
    return themeIndex;
  }

  public final void setThemeIndex(int themeIndex) {
    this.themeIndex = themeIndex;
  }

  /**
   * Only arms the sequence and captures the current theme; nothing loads until stepFrame or
   * finishFrames.
   */
  public final void playFrames(int[] frames) {
    ResourceBank res = resources;
    int theme = themeIndex;
    res.sequenceDone = false;
    res.sequencePos = 0;
    res.sequence = frames;
    res.sequenceTheme = theme;
  }

  /**
   * Loads one entry per call, skipping -1 slots, and reports completion. Example: {4, -1, 7} takes
   * three calls, the second loads nothing, and the third returns true.
   */
  public final boolean stepFrame() {
    ResourceBank res = resources;
    if (!res.sequenceDone) {
      int id = res.sequence[res.sequencePos];
      if (id != -1) {
        res.load(id, res.sequenceTheme);
      }
      res.sequencePos++;
      res.sequenceDone = res.sequencePos >= res.sequence.length;
    }
    return res.sequenceDone;
  }

  /**
   * Loads whatever remains of the armed sequence in one go.
   */
  public final void finishFrames() {
    ResourceBank res = resources;
    while (!res.sequenceDone) {
      int id = res.sequence[res.sequencePos];
      if (id != -1) {
        res.load(id, res.sequenceTheme);
      }
      res.sequencePos++;
      res.sequenceDone = res.sequencePos >= res.sequence.length;
    }
  }

  /**
   * Frees only entries whose reference count is exactly 1; entries held more often are left
   * unchanged and keep their count.
   */
  public final void unloadFrames(int[] frames) {
    ResourceBank res = resources;
    int theme = themeIndex;
    for (int i = 0; i < frames.length; i++) {
      int id = frames[i];
      if (id != -1) {
        // only the last reference actually frees the resource
        if (res.refCounts[id] == 1) {
          int[] desc = res.descriptors[id][theme];
          if (desc == null) {
            // no entry for this theme: use entry 6
            desc = res.descriptors[id][6];
          }
          // Descriptor kind 2 is a sprite and is released before its slot is cleared.
          switch (desc[0]) {
            case 2:
              res.getSprite(id).release();
              break;
            default:
              break;
          }
          res.loaded[id] = null;
          res.refCounts[id]--;
        }
      }
    }
    System.gc();
  }

  public final int getImageWidth(int imageId) {
    return resources.getImage(imageId).getWidth();
  }

  public final int getImageHeight(int imageId) {
    return resources.getImage(imageId).getHeight();
  }

  public final int getStringWidth(String s, int fontId) {
    return resources.getStyle(fontId).measure(s);
  }

  public final TextStyle getFont(int fontId) {
    return resources.getStyle(fontId);
  }

  public final int getFontSpacing(int fontId) {
    return resources.getStyle(fontId).lineHeight;
  }

  /**
   * Returns null for id -1 and while slot 6 is still empty.
   */
  public final String getString(int stringId) {
    ResourceBank res = resources;
    if (stringId == -1) {
      return null;
    }
    // slot 6 holds the string table
    String[] strings = (String[]) res.loaded[6];
    if (strings == null) {
      return null;
    }
    return strings[stringId];
  }

  public final void drawImage(Graphics g, int imageId, int x, int y, int anchor) {
    Image image = resources.getImage(imageId);
    g.drawImage(image, x, y, anchor);
  }

  public final void drawText(Graphics g, int stringId) {
    // Uses font 4 at (10, 20) with anchor 20, which is Graphics.TOP | Graphics.LEFT.
    drawTextWithFont(g, getString(stringId), 4, 10, 20, 20);
  }

  public final void drawTextWithFont(Graphics g, String text, int fontId, int x, int y, int anchor) {
    TextStyle style = resources.getStyle(fontId);
    drawTextLine(g, text, style, x, y, anchor);
  }

  private void drawTextLine(Graphics g, String text, TextStyle style, int x, int y, int anchor) {
    style.draw(g, this, text, 0, text.length(), x, y, anchor);
  }

  /**
   * The delimiter literal is the two characters backslash and n, so string 95 breaks only at that
   * sequence, not at a real newline.
   */
  protected final void initText() {
    lastSize = MathUtils.sizeKey(screenWidth, screenHeight);
    textStyle = new TextStyle(0xffffff, 0, 0, 0, -1);
    textId = addTextWithFont(getString(95), textStyle, screenWidth, "\\n");
  }

  protected final void resetText() {
    // Each call takes a new cache id; the previous overlay entry stays cached unless removed.
    textId = addTextWithFont(getString(95), textStyle, screenWidth, "\\n");
  }

  protected final void renderOverlay(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    int x = screenWidth / 2;
    int y = screenHeight / 2;
    // Anchor 3 is HCENTER | VCENTER, so drawWrappedText centres the whole block on the screen
    // midpoint.
    int anchorType = 3;
    drawWrappedTextAt(g, textId, x, y, anchorType);
  }

  /**
   * Steps by 10 and wraps below 100. Example: 90 becomes 100, then 100 becomes 10.
   */
  public static void raiseLevel() {
    int level = Preferences.getLevel();
    if (level < 100) {
      Preferences.setLevel(level + 10);
    } else {
      Preferences.setLevel(10);
    }
  }

  public static int getLevel() {
    return Preferences.getLevel();
  }

  public static void setLevel(int level) {
    Preferences.setLevel(level);
  }

  private void selectItem(int itemId) {
    // Deselecting first keeps at most one sprite selected.
    deselectItem();
    resources.getSprite(itemId).select();
    selectedIndex = itemId;
  }

  private void deselectItem() {
    if (selectedIndex != -1) {
      resources.getSprite(selectedIndex).deselect();
      selectedIndex = -1;
    }
  }

  /**
   * Event 10 moves state 0 to 1; event 8 moves state 1 to 0.
   */
  public final void setMenuVisible(boolean visible) {
    if (visible) {
      transition(10);
    } else {
      transition(8);
    }
  }

  /**
   * Runs once. The enter event to state 0 does nothing; menuState 2 then sends 11, which state 0
   * ignores, so the menu stays idle. Otherwise 2 moves it to state 1, whose enter event selects
   * any pending item.
   */
  public final void initMenu() {
    if (!started) {
      currentState = 0;
      transition(-3);
      if (menuState == 2) {
        transition(11);
      } else {
        transition(2);
      }
      started = true;
    }
  }

  public final void showMenu() {
    transition(2);
  }

  /**
   * Always resends event 9, even for the same item; changeSelection skips a repeat.
   */
  public final void queueSelection(int itemId) {
    pendingIndex = itemId;
    transition(9);
  }

  public final void changeSelection(int itemId) {
    if (itemId != pendingIndex) {
      pendingIndex = itemId;
      transition(9);
    }
  }

  public final void closeMenu() {
    transition(4);
  }

  public final void startTimer() {
    timerActive = true;
    timerValue = 0;
  }

  /**
   * A handler may request another state during an enter event, so the loop repeats exit, switch
   * and enter until no request remains.
   */
  private void transition(int event) {
    handleTransition(currentState, event);

    while (stateChanged) {
      handleTransition(currentState, -2);
      currentState = nextState;
      stateChanged = false;
      handleTransition(currentState, -3);
    }
  }

  private void handleTransition(int fromState, int event) {
    switch (fromState) {
      case 1:
        switch (event) {
          // Event 6 advances the selected sprite's animation only while it is animating; event 7
          // resets it.
          case 6: {
            if (selectedIndex != -1) {
              if (resources.getSprite(selectedIndex).isAnimating()) {
                resources.getSprite(selectedIndex).advance();
              }
            }
            return;
          }
          case 7: {
            if (selectedIndex != -1) {
              resources.getSprite(selectedIndex).reset();
            }
            return;
          }
          // Event 4 only clears the selection; the state stays 1.
          case 4: {
            deselectItem();
            return;
          }
          // Events 2 and 8 both request state 0, whose enter event does nothing.
          case 2: {
            setMenuPhase(0);
            return;
          }
          case -2: {
            deselectItem();
            return;
          }
          case -3: {
            if (pendingIndex != -1) {
              selectItem(pendingIndex);
              return;
            }
            break;
          }
          case 3: {
            if (pendingIndex != -1) {
              selectItem(pendingIndex);
              return;
            }
            break;
          }
          case 8: {
            setMenuPhase(0);
            break;
          }
          // Reselects the pending item; with no pending item, nothing is left selected.
          case 9: {
            deselectItem();
            if (pendingIndex != -1) {
              selectItem(pendingIndex);
              return;
            }
            break;
          }
        }
        break;
      case 0:
        switch (event) {
          case 10:
          case 2: {
            setMenuPhase(1);
            break;
          }
        }
        return;
    }
  }

  private void setMenuPhase(int state) {
    // The request is only recorded here; transition performs the exit and enter. menuState mirrors
    // values 0 to 2, and other values still set the request.
    stateChanged = true;
    nextState = state;
    switch (state) {
      case 1: {
        menuState = 1;
        return;
      }
      case 2: {
        menuState = 2;
        break;
      }
      case 0: {
        menuState = 0;
        break;
      }
    }
  }

  public final boolean isActive() {
    if (currentState == 1) {
      return true;
    }
    return false;
  }

  public final boolean isIdle() {
    if (currentState == 0) {
      return true;
    }
    return false;
  }

  public void keyPressed(int keyCode) {
    queueKey(-20, keyCode);
  }

  public void keyRepeated(int keyCode) {
    queueKey(-19, keyCode);
  }

  public void keyReleased(int keyCode) {
    queueKey(-18, keyCode);
  }

  /**
   * Events beyond 32 are dropped until the next update empties the queue.
   */
  private synchronized void queueKey(int action, int keyCode) {
    if (keyCount < MAX_EVENTS) {
      int offset = keyCount << 1;
      keyQueue[offset] = action;
      keyQueue[offset + 1] = keyCode;
      keyCount++;
    }
  }

  /**
   * Called from update on the loop thread with action -20 for press, -19 for repeat and -18 for
   * release.
   */
  public abstract void handleKey(int action, int keyCode);

  protected void pointerPressed(int x, int y) {
    queuePointer(x, y);
    pointerHeld = true;
  }

  protected void pointerReleased(int x, int y) {
    queuePointer(x, y);
    if (pointerHeld) {
      int deltaX = 0;
      int deltaY = 0;
      int tmpX = 0;
      int tmpY = 0;
      // Consecutive differences add up to last point minus first. Example: (10,5), (30,8), (25,40)
      // give 20-5=15 and 3+32=35.
      for (int i = 0; i < pointerCount - 1; i++) {
        tmpX = pointerQueue[(i + 1) << 1] - pointerQueue[i << 1];
        tmpY = pointerQueue[((i + 1) << 1) + 1] - pointerQueue[(i << 1) + 1];
        deltaX += tmpX;
        deltaY += tmpY;
      }
      deltaX = Math.abs(deltaX);
      deltaY = Math.abs(deltaY);
      pointerHeld = false;
    }
    // The queue is cleared on every release, held or not.
    pointerCount = 0;
  }

  protected void pointerDragged(int x, int y) {
    queuePointer(x, y);
  }

  private void queuePointer(int x, int y) {
    // Points beyond 100 in one gesture are dropped.
    if (pointerCount < 100) {
      pointerQueue[(pointerCount << 1)] = x;
      pointerQueue[(pointerCount << 1) + 1] = y;
      pointerCount++;
    }
  }

  /**
   * Fill level and total are scaled through MathUtils helpers; drawBar fills at barY + barHeight,
   * 262.
   */
  public final void initBar(int total) {
    barState = 0;
    barFilled = 0;
    barCount = total;
    barStep = MathUtils.toBarSteps(barCount);
    barWidth = MathUtils.toBarSteps(screenWidth);
    barHeight = 6;
    barY = 256;
    barColor = 0xff0000;
  }

  /**
   * Completion takes one call past the total. Example: total 3 fills on calls 1 to 3, and the
   * fourth sets state 1.
   */
  public final void advanceBar() {
    if (barState != 1) {
      if (barFilled < barCount) {
        barFilled++;
      } else {
        barState = 1;
      }
    }
  }

  public final void drawBar(Graphics g) {
    // Runs barFilled + 1 passes, including i = 0; each pass fills from x = 0, so later widths
    // overwrite earlier ones.
    for (int i = 0; i <= barFilled; ) {
      int x1 = MathUtils.toBarUnits(MathUtils.combine(MathUtils.toBarSteps(i), MathUtils.ratio((long) barWidth, (long) barStep)));
      g.setColor(barColor);
      g.fillRect(0, barY + barHeight, x1, barHeight);
      i++;
    }
  }

  /**
   * Cached texts from this and addTextLines use font 3.
   */
  public final int addText(int stringId, int wrapWidth, String delimiter) {
    String text = getString(stringId);
    TextStyle style = resources.getStyle(3);
    return addTextWithFont(text, style, wrapWidth, delimiter);
  }

  public final int addTextLines(String lines, int wrapWidth, String delimiter) {
    TextStyle style = resources.getStyle(3);
    return addTextWithFont(lines, style, wrapWidth, delimiter);
  }

  private int addTextWithFont(String text, TextStyle style, int wrapWidth, String delimiter) {
    // Ids come from a counter and are never reused, so the lookup finds no entry for a fresh id.
    int textId = textCounter++;

    Object[] entry = (Object[]) textCache.get(textId);
    if (entry == null) entry = new Object[3];

    // The first pass only counts lines; the array gets two shorts per line for start and length.
    short[] wraps = new short[wrapLines(text, style, wrapWidth, delimiter, null) << 1];
    wrapLines(text, style, wrapWidth, delimiter, wraps);
    entry[0] = text;
    entry[1] = wraps;
    entry[2] = style;
    textCache.put(textId, entry);
    return textId;
  }

  public final void removeText(int textId) {
    IntMap m = textCache;
    int id = textId;
    // Probing starts at the id modulo the table length and uses IntMap's arrays directly.
    int index = id % m.keys.length;
    int firstDeleted = -1;
    // linear probing: skip removed slots and other keys until the id or an empty slot is found
    while (index != firstDeleted && (m.keys[index] == Integer.MIN_VALUE || (m.keys[index] != -2147483647 && m.keys[index] != id))) {
      if (firstDeleted == -1) {
        firstDeleted = index;
      }
      index = (index + 1) % m.keys.length;
    }
    // Reaching an empty slot or wrapping back to the start means the id is absent. Otherwise the
    // slot becomes a removed marker, so later probes still pass through it.
    if (index != firstDeleted && m.keys[index] != -2147483647) {
      m.keys[index] = Integer.MIN_VALUE;
      m.values[index] = null;
      m.size--;
    }
  }

  public final void drawWrappedText(Graphics g, int textId, int x, int y, int align, int startY, int height) {
    // The id must still be cached; a removed id yields a null entry.
    Object[] entry = (Object[]) textCache.get(textId);
    String text = (String) entry[0];
    short[] wraps = (short[]) entry[1];
    TextStyle style = (TextStyle) entry[2];

    int lineHeight = style.lineHeight;
    int totalHeight = wraps.length / 2 * style.lineHeight;
    int anchorMask = align & (1 | 4 | 8);
    int top = y;
    // Bit 2 centres the block vertically, bit 32 bottom-aligns it, and otherwise y is the top.
    // Example: 5 lines of 12 give 60, so a centred y of 160 starts at 130.
    if ((align & 2) != 0) {
      top = y - totalHeight / 2;
    } else {
      if ((align & 32) != 0) {
        top = y - totalHeight;
      }
    }

    // Only lines overlapping the band from startY to startY + height are drawn. floorDiv keeps a
    // start above top from rounding toward zero before the clamp.
    int i = MathUtils.floorDiv(startY - top, lineHeight);
    if (i < 0) i = 0;
    // With the band 0 to 320 and top 130, (320 - 130) / 12 = 15, so i is 0 and j clamps to 10
    // offsets, drawing all 5 lines.
    int j = (startY + height - top) / lineHeight;
    if (j < 0) j = 0;
    j = MathUtils.min(j << 1, wraps.length);

    int currentY = top + i * lineHeight;
    for (int offset = i << 1; offset < j; offset += 2) {
      // Keeps only the horizontal anchor bits and adds TOP, since top is already computed.
      style.draw(g, this, text, wraps[offset], wraps[offset + 1], x, currentY, anchorMask | 16);
      currentY += lineHeight;
    }
  }

  public final void drawWrappedTextAt(Graphics g, int textId, int x, int y, int align) {
    drawWrappedText(g, textId, x, y, align, 0, screenHeight);
  }

  /**
   * Block height is line count times the style's line height.
   */
  public final int getTextHeight(int textId) {
    Object[] entry = (Object[]) textCache.get(textId);
    short[] wraps = (short[]) entry[1];
    TextStyle style = (TextStyle) entry[2];
    return wraps.length / 2 * style.lineHeight;
  }

  public final int getTextLineHeight(int textId) {
    Object[] entry = (Object[]) textCache.get(textId);
    TextStyle style = (TextStyle) entry[2];
    return style.lineHeight;
  }

  /**
   * Returns the line count and, when wrapData is given, stores each line's start and length as
   * shorts. The delimiter is excluded from stored lines.
   */
  private static int wrapLines(String text, TextStyle style, int maxWidth, String delimiter, short[] wrapData) {
    int end = text.length();
    int delimLen = delimiter.length();
    boolean store = wrapData != null;
    int lineCount = 0;
    int lineEnd;

    for (int cursor = 0; cursor < end; cursor = lineEnd) {
      lineEnd = text.indexOf(delimiter, cursor) + delimLen;
      // no delimiter left: the line runs to the end of the text
      if (lineEnd == delimLen - 1) lineEnd = end + delimLen;

      // Length excludes the delimiter, while lineEnd skips past it for the next line.
      int lineLen = lineEnd - delimLen - cursor;
      if (style.measure(text, cursor, lineLen) <= maxWidth) {
        if (store) {
          wrapData[lineCount << 1] = (short) cursor;
          wrapData[(lineCount << 1) + 1] = (short) lineLen;
        }
        lineCount++;
      } else {
        // Word breaking stays within this delimited line, before its delimiter.
        int breakPos = lineEnd - delimLen;
        int breakAt;
        for (; cursor < breakPos; cursor += breakAt) {
          int splitAt = cursor;
          // take whole words while they fit; a single overlong word is cut at the last fitting character
          while (splitAt < breakPos) {
            // The segment includes its trailing space; a missing space or one past the line end
            // ends the segment at breakPos.
            int segEnd = text.indexOf(' ', splitAt) + 1;
            if (segEnd == 0 || segEnd > breakPos) segEnd = breakPos;

            int segLen = segEnd - cursor;
            if (style.measure(text, cursor, segLen) <= maxWidth) {
              splitAt = segEnd;
              continue;
            }
            if (splitAt == cursor) {
              for (int ch = 1; ch <= segLen; ch++) {
                if (style.measure(text, cursor, ch) > maxWidth) {
                  splitAt = cursor + ch - 1;
                  break;
                }
              }
            }
            break;
          }

          // Advance includes a trailing space, while the stored length drops it. Example: if "ab "
          // fits but "ab cd" does not, the first line stores (0, 2), and "cd" becomes the next
          // line.
          breakAt = splitAt - cursor;
          if (store) {
            int len = breakAt;
            if (text.charAt(cursor + breakAt - 1) == ' ') len--;
            wrapData[lineCount << 1] = (short) cursor;
            wrapData[(lineCount << 1) + 1] = (short) len;
          }
          lineCount++;
        }
      }
    }
    return lineCount;
  }

  /**
   * Keeps one record: the first save adds it, which in a new store gets id 1, and later saves
   * overwrite id 1. Errors are ignored.
   */
  public static void saveRecord(String name, byte[] data) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (RecordStoreException e) {
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      }
    }
  }

  public static byte[] loadRecord(String name) {
    byte[] result = null;
    RecordStore store = null;
    try {
      // Opening creates the store if absent; null is returned when it is empty or on error.
      store = RecordStore.openRecordStore(name, true);
      if (store.getNumRecords() > 0) {
        result = store.getRecord(1);
      }
    } catch (RecordStoreException e) {
    } finally {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      }
    }
    return result;
  }

  /**
   * Does nothing while vibration is disabled.
   */
  public final void vibrate(int duration) {
    if (vibrationEnabled) {
      game.display.vibrate(duration);
    }
  }

  public final boolean isVibrationEnabled() {
    return vibrationEnabled;
  }

  public final void setVibrationEnabled(boolean enabled) {
    this.vibrationEnabled = enabled;
  }

  public static void clearScreen(Graphics g, int color) {
    g.setColor(color);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  protected static Image createBlankImage(int width, int height) {
    int[] rgb = new int[width * height];
    for (int i = 0; i < rgb.length; ) {
      // ARGB black with alpha 0xAA; createRGBImage keeps the alpha because processAlpha is true.
      rgb[i] = 0xAA000000;
      i++;
    }
    return Image.createRGBImage(rgb, width, height, true);
  }

  public final void openUrl(String url) {
    try {
      // Failures of the platform request are ignored.
      game.platformRequest(url);
    } catch (Exception ex) {
    }
  }

  public final Sprite getSprite(int imageId) {
    ResourceBank res = resources;
    if (imageId == -1) {
      return null;
    }
    // Returns whatever is loaded in that slot, null if nothing is.
    return (Sprite) res.loaded[imageId];
  }

  protected static int[][] createTable() {
    int[][] table = new int[Constants.keys.length][2];
    for (int i = 0; i < table.length; ) {
      // Each key starts mapped to itself.
      table[i][0] = Constants.keys[i];
      table[i][1] = Constants.keys[i];
      i++;
    }
    return table;
  }

  /**
   * Gives the row keyed by index the value, then zeroes other rows holding it, so values stay
   * unique. Example: (1,1),(2,2) with index 1 and value 2 becomes (1,2),(2,0).
   */
  protected static void setTableValue(int[][] table, int index, int value) {
    for (int i = 0; i < table.length; ) {
      if (table[i][0] == index) {
        table[i][1] = value;
      }
      i++;
    }
    for (int i = 0; i < table.length; ) {
      if (table[i][1] == value && table[i][0] != index) {
        table[i][1] = 0;
      }
      i++;
    }
  }

  /**
   * Reverse lookup: the last row holding the value wins, and 0 is returned if none does.
   */
  protected static int findTableKey(int[][] table, int value) {
    int index = 0;
    for (int i = 0; i < table.length; ) {
      if (table[i][1] == value) {
        index = table[i][0];
      }
      i++;
    }
    return index;
  }

}
