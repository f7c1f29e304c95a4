/*
 * Holds one page of screen widgets in a fixed array of 25 slots. Each add method builds a widget
 * through a Widget factory, lays it out at once and returns its slot index. The setters take that
 * index as the handle to the widget. paint and refresh walk the slots in the order the widgets
 * were added, and clear drops the array. The public int fields and arrays are not touched by these
 * methods.
 */
import javax.microedition.lcdui.Graphics;

public final class Preview {
	/*
	 * ----------------------------------------- UI - Objekte
	 * -----------------------------------------
	 */

	Widget[] widgets = new Widget[25];
	public int titleId;
	public int subtitleId;
	public int scale;
	public int angle;
	public int upArrow;
	public int returnState;
	public int gauge;
	public int scrollId;
	public int valueId;
	public int lifetime;
	public int bodyId;
	public int state;
	public int width, height, returnPage, selection;
	public int downArrow, leftArrow, rightArrow, namesId, scoresId;

	/**
	 * The next free slot and the count of widgets added so far; a 26th add runs past the array and
	 * throws ArrayIndexOutOfBoundsException.
	 */
	int widgetCount;
	public int letterIds[];
	public int rowIds[];
	public int visibleRows[];
	public int tabIds[];
	public int iconIds[];
	public int cellIds[];
	/**
	 * The menu code indexes this by selection to read the chosen row's action id.
	 */
	public int actions[];
	public int itemValues[];

	public final int addSprite(Config screen, int imageId, int x, int y, int width, int height, int anchor,
			int scale) {
		// The one scale argument is passed for both of the factory's scale parameters.
		widgets[widgetCount] = Widget.createIcon(screen, imageId, x, y, width, height, anchor, scale, scale);
		widgets[widgetCount].layout();
		// This returns the index before the increment, so the first add returns 0 and leaves the
		// count at 1.
		return widgetCount++;
	}

	public final int addRect(Config screen, int x, int y, int width, int height) {
		widgets[widgetCount] = Widget.createFilledRect(screen, x, y, width, height);
		widgets[widgetCount].layout();
		return widgetCount++;
	}

	public final int addTextItem(Config screen, String label, int fontId, int x, int y, int width,
			int height, int anchor, int scale) {
		widgets[widgetCount] = Widget.createText(screen, label, fontId, x, y, width, height, anchor, scale,
				scale);
		widgets[widgetCount].layout();
		return widgetCount++;
	}

	public final int addTextBox(Config screen, String text, int fontId, int x, int y, int width,
			int height, int anchor) {
		// Passes a fixed 100 where addTextItem passes its scale argument.
		widgets[widgetCount] = Widget.createText(screen, text, fontId, x, y, width, height, anchor, 100, 100);
		widgets[widgetCount].layout();
		return widgetCount++;
	}

	public final int addBox(Config screen, int textId, int x, int y, int anchor, int scroll, int clipHeight) {
		widgets[widgetCount] = Widget.createTextBlock(screen, textId, x, y, anchor, scroll, clipHeight);
		widgets[widgetCount].layout();
		return widgetCount++;
	}

	/**
	 * None of the setters checks idx, so it must be an index an add method of this page returned
	 * before clear.
	 */
	public final void setScroll(int idx, int offset) {
		widgets[idx].setOffsetY(offset);
	}

	public final void setContent(int idx, int value) {
		widgets[idx].setValue(value);
	}

	public final void setText(int idx, String text) {
		widgets[idx].setText(text);
	}

	public final void setY(int idx, int y) {
		widgets[idx].setY(y);
	}

	public final void setX(int idx, int x) {
		widgets[idx].setX(x);
	}

	public final void fixLayout(int idx) {
		widgets[idx].fixLayout();
	}

	public final void setFlag(int idx, boolean visible) {
		widgets[idx].setVisible(visible);
	}

	public final void setWidth(int idx, int width) {
		widgets[idx].setWidth(width);
	}

	public final void setHeight(int idx, int height) {
		widgets[idx].setHeight(height);
	}

	public final void paint(Graphics g) {
		// Widgets draw in the order they were added, so a widget added later paints over earlier
		// ones where they overlap.
		for (int i = 0; i < widgetCount; i++) {
			if (widgets[i] != null) {
				widgets[i].draw(g);
			}
		}
	}

	public final void refresh() {
		for (int i = 0; i < widgetCount; i++) {
			if (widgets[i] != null) {
				widgets[i].update();
			}
		}
	}

	/**
	 * The element array is dropped while widgetCount keeps its value, so the page must not be
	 * painted, updated or added to after clear.
	 */
	public final void clear() {
		for (int i = 0; i < widgetCount; i++) {
			widgets[i] = null;
		}
		widgets = null;
	}
}
