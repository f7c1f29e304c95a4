/**
 * Sprite positioned by two fields that callers such as Cell set directly; moveBy shifts them by
 * each animation step's offset.
 */
public final class Sprite2 extends AnimatedSprite {
    int x;
    int y;

    public Sprite2(Config images, Frame f, int x, int y) {
        super(images, f);
        this.x = x;
        this.y = y;
    }

    public final int getOffsetX() { return this.x; }

    public final int getOffsetY() { return this.y; }

    public final void moveBy(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }
}
