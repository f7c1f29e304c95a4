import javax.microedition.lcdui.Graphics;

/**
 * Holds up to 25 UI elements, drawn and updated in the order they were added.
 */
public final class Page {
	/*
	 * ----------------------------------------- UI - Objekte
	 * -----------------------------------------
	 */

	UiElement[] elements = new UiElement[25];
	public int xPos;
	public int yPos;
	public int scale;
	public int angle;
	public int color;
	public int layer;
	public int priority;
	public int zOrder;
	public int speed;
	public int lifetime;
	public int alpha;
	public int state;
	public int width, height, frameCount, frameIndex;

	/**
	 * Number of added elements, which is also the index the next add uses. Adding a 26th element
	 * throws ArrayIndexOutOfBoundsException.
	 */
	int elementCount;
	public int frames[];
	public int xOffsets[];
	public int yOffsets[];
	public int widths[];
	public int heights[];
	public int tags[];
	public int links[];

	/**
	 * Each add method returns the new element's index, which the setters below take as idx.
	 */
	public final int addSprite(GameScreen screen, int x, int y, int width, int height, int id, int pos,
			int index) {
		elements[elementCount] = UiElement.createIcon(screen, x, y, width, height, id, pos, index, index);
		elements[elementCount].updateBounds();
		return elementCount++;
	}

	public final int addRect(GameScreen screen, int x, int y, int width, int height) {
		elements[elementCount] = UiElement.createRect(screen, x, y, width, height);
		elements[elementCount].updateBounds();
		return elementCount++;
	}

	public final int addTextItem(GameScreen screen, String label, int x, int y, int width, int height,
			int id, int pos, int index) {
		elements[elementCount] = UiElement.createText(screen, label, x, y, width, height, id, pos, index,
				index);
		elements[elementCount].updateBounds();
		return elementCount++;
	}

	public final int addTextBox(GameScreen screen, String text, int x, int y, int width, int height,
			int id, int pos) {
		// Passes a fixed 100 where addTextItem passes its index argument.
		elements[elementCount] = UiElement.createText(screen, text, x, y, width, height, id, pos, 100, 100);
		elements[elementCount].updateBounds();
		return elementCount++;
	}

	public final int addBox(GameScreen screen, int x, int y, int width, int height, int id, int pos) {
		elements[elementCount] = UiElement.createNumber(screen, x, y, width, height, id, pos);
		elements[elementCount].updateBounds();
		return elementCount++;
	}

	public final void setPriority(int idx, int priority) {
		elements[idx].setOffsetY(priority);
	}

	public final void setFrame(int idx, int value) {
		elements[idx].setValue(value);
	}

	public final void setText(int idx, String text) {
		elements[idx].setText(text);
	}

	public final void setWidth(int idx, int width) {
		elements[idx].setY(width);
	}

	public final void setHeight(int idx, int height) {
		elements[idx].setX(height);
	}

	public final void activate(int idx) {
		elements[idx].disable();
	}

	public final void setVisible(int idx, boolean visible) {
		elements[idx].setVisible(visible);
	}

	public final void setColor(int idx, int color) {
		elements[idx].setWidth(color);
	}

	public final void setAnchor(int idx, int anchor) {
		elements[idx].setHeight(anchor);
	}

	/**
	 * Later elements paint over earlier ones where they overlap.
	 */
	public final void paint(Graphics g) {
		for (int i = 0; i < elementCount; i++) {
			if (elements[i] != null) {
				elements[i].draw(g);
			}
		}
	}

	public final void update() {
		for (int i = 0; i < elementCount; i++) {
			if (elements[i] != null) {
				elements[i].update();
			}
		}
	}

	/**
	 * The element array is dropped while elementCount keeps its value, so the page must not be
	 * painted, updated or added to after clear.
	 */
	public final void clear() {
		for (int i = 0; i < elementCount; i++) {
			elements[i] = null;
		}
		elements = null;
	}
}
