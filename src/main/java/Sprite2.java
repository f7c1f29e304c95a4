/**
 * Sprite positioned by two fields that callers such as Cell set directly; moveBy shifts them by
 * each animation step's offset.
 */
public final class Sprite2 extends AnimatedSprite {
    int offsetX;
    int offsetY;

    public Sprite2(GameScreen images, Frame f, int x, int y) {
        super(images, f);
        this.offsetX = x;
        this.offsetY = y;
    }

    public final int getOffsetX() { return this.offsetX; }

    public final int getOffsetY() { return this.offsetY; }

    public final void moveBy(int dx, int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
    }
}
