/*
 * Builds and drives one on-screen UI element for a MIDP Graphics canvas. Static factories create
 * one of several kinds (text, sprite tile, sprite-digit counter, animation, black rectangle,
 * row-tiled pixel image), each storing a position plus a local box whose offset alignAnchor
 * derives from the anchor flags. layoutBounds combines position, box and percentage scale into
 * drawBounds. setX and setY always call it, and setWidth, setHeight and setText call it when not
 * frozen. render dispatches on kind to the host's drawing helpers or to Graphics directly, while
 * update advances the animation and the optional shake and move effects, once per tick.
 */
import javax.microedition.lcdui.Graphics;

public final class UiElement {

    private final static int[] DEBUG__VIS_CNT = { 0, 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Supplies fonts and the sprite, number and text drawing routines that render and the text
     * sizing methods call.
     */
    private LayoutConstants host;

    private final static byte KIND_SPRITE = 0x0;
    private final static byte KIND_ANIMATED = 0x1;
    private final static byte KIND_TEXT = 0x2;
    private final static byte KIND_SHAPE = 0x3;
    private final static byte KIND_OBJECT = 0x4;
    private final static byte KIND_NUMBER = 0x5;
    private final static byte KIND_PIXEL_IMAGE = 0x6;

    /**
     * One of the KIND_ constants, fixed by the factory; it selects the render branch and whether
     * setX/setY also move the animation.
     */
    private int kind;

    private int posX;
    private int posY;

    /**
     * Local box {offsetX, offsetY, width, height} relative to posX/posY; alignAnchor sets the
     * offsets, e.g. HCENTER with width 40 gives offsetX -20.
     */
    private int[] bounds = new int[4];
    /**
     * Absolute box in the same layout, recomputed by layoutBounds from position, bounds and scale.
     */
    private int[] drawBounds = new int[4];

    private boolean visible;

    // visual data - depending on kind
    private SpriteIcon animation;

    // text
    private int fontId;

    // number
    private int spriteIndex;
    /**
     * Graphics anchor flags, passed to the host draw calls and used by alignAnchor to place the
     * box.
     */
    private int anchor;

    private String text;
    private int tileIndex;

    private int layer;

    // number
    private int yOffset;
    /**
     * Passed unchanged as the last argument of host.drawNumber.
     */
    private int frameCount;

    // scale in percent
    private int scaleX;
    /**
     * 100 keeps the box size; factories that do not set these leave them at 0.
     */
    private int scaleY;

    /**
     * Set only by freeze; afterwards layoutBounds skips scaling and the width, height and text
     * setters leave bounds unchanged.
     */
    private boolean frozen;
    private boolean looping;

    /**
     * Row-major ARGB data with a row length of bounds[2]; render only reads its first two rows.
     */
    private int[] pixels;

    // animations
    public boolean shaking;
    /**
     * The three phase flags step through out, back and return in that order while shaking is true.
     */
    private boolean shakingOut;
    private boolean shakingBack;
    private boolean shakingReturn;
    /**
     * Remaining out-back-return cycles; shaking stops when it reaches zero.
     */
    private int shakeCount;
    private int shakeStep;
    private int shakeRange;
    /**
     * posX at startShake; the horizontal swing stays within origin plus or minus shakeRange.
     */
    private int shakeOrigin;

    // move animations
    public boolean moving;
    /**
     * Pixels added per update along each axis of moveDirection.
     */
    private int moveSpeed;
    /**
     * Start point that restorePosition returns to.
     */
    private int moveStartX;
    private int moveStartY;
    /**
     * 0 up, 1 down, 2 left, 3 right, 4 up-right, 5 up-left, 6 down-right, 7 down-left, with y
     * growing downwards.
     */
    private int moveDirection;

    /**
     * Box size comes from the caller, e.g. HCENTER|VCENTER with w 60 and h 20 yields bounds {-30,
     * -10, 60, 20}.
     */
    public static UiElement createText(LayoutConstants host, String text, int font, int x, int y, int w, int h, int anchor, int scaleX, int scaleY) {
        UiElement textElement = new UiElement(host, KIND_TEXT, x, y);

        textElement.fontId = font;
        textElement.text = text;
        textElement.anchor = anchor;

        textElement.bounds[2] = w;
        textElement.bounds[3] = h;

        textElement.scaleX = scaleX;
        textElement.scaleY = scaleY;
        // Must run after anchor, width and height are set, since the offsets are derived from
        // them.
        textElement.alignAnchor();
        return textElement;
    }

    /**
     * The box stays zero-sized, so TOP|LEFT alignment leaves all offsets at 0; distance is added
     * to y only at render time.
     */
    public static UiElement createCounter(LayoutConstants host, int baseIdx, int x, int y, int distance, int num) {
        UiElement counterElement = new UiElement(host, KIND_NUMBER, x, y);
        counterElement.spriteIndex = baseIdx;
        counterElement.yOffset = distance;
        counterElement.frameCount = num;

        counterElement.anchor = Graphics.TOP | Graphics.LEFT;
        counterElement.alignAnchor();

        return counterElement;
    }

    public static UiElement createSprite(LayoutConstants host, int tileId, int x, int y, int w, int h, int anchor, int scaleX, int scaleY) {
        UiElement tileElement = new UiElement(host, KIND_SPRITE, x, y);

        tileElement.tileIndex = tileId;
        tileElement.anchor = anchor;

        tileElement.bounds[2] = w;
        tileElement.bounds[3] = h;

        tileElement.scaleX = scaleX;
        tileElement.scaleY = scaleY;
        
        tileElement.alignAnchor();
        return tileElement;
    }

    /**
     * Unlike the other factories this skips alignAnchor, so the box offsets come straight from the
     * animation's first box element.
     */
    public static UiElement createAnimated(LayoutConstants host, AnimationExport exportHdr, int anim, int x, int y, int scaleX, int scaleY) {
        UiElement animated = new UiElement(host, KIND_ANIMATED, x, y);

        animated.animation = new SpriteIcon(host, exportHdr, x, y);
        animated.animation.x = x;
        animated.animation.y = y;
        animated.looping = false;

        if (anim >= 0) animated.animation.setAnimation(anim);

        // count the bounding box elements (type 0xf) of the current animation
        AnimationPlayer player = animated.animation;
        int boxCnt = 0;
        // elementRanges holds a [start, end) pair per animation at index 2*animationIndex; each
        // element record is four entries with its type in the fourth, e.g. range 0..8 holds two
        // records whose types sit at 3 and 7.
        for (int elIdx = player.export.elementRanges[player.animationIndex << 1], elCnt = player.export.elementRanges[(player.animationIndex << 1) + 1]; elIdx < elCnt;) {
            elIdx += 3;
            if ((byte) player.export.elementData[elIdx++] == 0xf) boxCnt++;
        }

        // Without a box element the bounds stay all zero.
        if (boxCnt > 0) {
            animated.bounds[0] = animated.animation.getBox(0)[0];
            animated.bounds[1] = animated.animation.getBox(0)[1];
            animated.bounds[2] = animated.animation.getBox(0)[2];
            animated.bounds[3] = animated.animation.getBox(0)[3];
        }

        animated.scaleX = scaleX;
        animated.scaleY = scaleY;

        return animated;
    }

    /**
     * Drawn as a filled black rectangle; TOP|LEFT alignment keeps the offsets at 0 so x, y is the
     * top-left corner.
     */
    public static UiElement createRect(LayoutConstants host, int x, int y, int w, int h) {
        UiElement animated = new UiElement(host, KIND_SHAPE, x, y);
        animated.layer = 0x0;

        animated.bounds[2] = w;
        animated.bounds[3] = h;

        animated.anchor = Graphics.TOP | Graphics.LEFT;
        animated.alignAnchor();

        return animated;
    }

    public static UiElement createPixels(LayoutConstants host, int[] pixels, int x, int y, int w, int h) {
        UiElement pixelElement = new UiElement(host, KIND_PIXEL_IMAGE, x, y);

        pixelElement.pixels = pixels;

        pixelElement.anchor = Graphics.TOP | Graphics.LEFT;

        pixelElement.bounds[2] = w;
        pixelElement.bounds[3] = h;

        pixelElement.alignAnchor();
        return pixelElement;
    }

    /**
     * Elements start visible; all other fields keep Java defaults until a factory sets them.
     */
    private UiElement(LayoutConstants host, int kind, int x, int y) {
        this.host = host;

        this.kind = kind;
        this.visible = true;

        this.posX = x;
        this.posY = y;
    }

    public final void layoutBounds() {
        // Example: posX 100, offset -20, width 40, scaleX 150 gives x 80, width 60, then x 80 -
        // (60-40)/2 = 70, so the centre stays at 100.
        drawBounds[0] = posX + bounds[0];
        drawBounds[1] = posY + bounds[1];
        drawBounds[2] = bounds[2]; // will be overwritten by the scale code below unless frozen
        drawBounds[3] = bounds[3]; // will be overwritten by the scale code below unless frozen

        int scaleX = this.scaleX;
        int scaleY = this.scaleY;
        if (!frozen) {
            int origW = drawBounds[2];
            int origH = drawBounds[3];
            drawBounds[2] = (drawBounds[2] * scaleX) / 100;
            drawBounds[3] = (drawBounds[3] * scaleY) / 100;

            // center the element depending on post scale size and pre scale size
            drawBounds[0] = drawBounds[0] - ((drawBounds[2] - origW) / 2);
            drawBounds[1] = drawBounds[1] - ((drawBounds[3] - origH) / 2);
        }
    }

    public final void render(Graphics g) {
        if (!visible) return;

        // kind specific handling: handles drawing depending on kind
        switch (kind) {
            case KIND_NUMBER:
                host.drawNumber(g, spriteIndex, posX, posY + yOffset, anchor, posY, frameCount);
                break;
            case KIND_SPRITE:
                host.drawSprite(g, tileIndex, posX, posY, anchor);
                break;
            case KIND_ANIMATED:
                animation.paint(g);
                break;
            case KIND_TEXT:
            host.drawText(g, text, fontId, posX, posY, anchor);
                break;
            case KIND_SHAPE:
                g.setColor(0x000000);
                // Uses the unscaled bounds, not drawBounds, so scale does not affect the
                // rectangle.
                g.fillRect(posX + bounds[0], posY + bounds[1], bounds[2], bounds[3]);
                break;
            case KIND_OBJECT:
                g.drawImage(null, posX, posY, anchor);
                break;
            case KIND_PIXEL_IMAGE: {
                // repeat the first two pixel rows over the whole height
                int rowPairs = bounds[3] / 2;
                for (int i = 0; i < rowPairs; i++) {
                    g.drawRGB(
                            pixels,
                            0,
                            bounds[2],
                            posX,
                            posY + (i << 1),
                            bounds[2],
                            2,
                            true);
                }
                break;
            }
        }
    }

    public final void update() {
        // advance the animation until its last frame
        switch (kind) {
            case KIND_ANIMATED:
                // Stops advancing on the last frame and holds it, so the animation plays once.
                if (animation.frameIndex != animation.frameCount - 1) animation.nextFrame();
                break;
        }

        if (shaking) {
            if (!this.shaking) return;
            
            final int x = this.posX;
            final int y = this.posY;
            this.setPosition(x, y);
            if (y % 2 == 0)
                this.setPosition(x, y + this.shakeStep);
            
            if (y % 2 == 1) this.setPosition(x, y - this.shakeStep);
            // Example with step 5, range 10, origin 100: out moves 100 to 110, back moves to 90,
            // return moves to 100 and decrements the count; a phase switch uses a tick without
            // horizontal movement. Reaching the origin exactly relies on range being a multiple of
            // step.
            if (this.shakingOut && x < (this.shakeOrigin + this.shakeRange)) this.setPosition(x + this.shakeStep, y);
            else if (this.shakingOut) {
                this.shakingOut = false;
                this.shakingBack = true;
            }
            
            else if (this.shakingBack && x > (this.shakeOrigin - this.shakeRange)) this.setPosition(x - this.shakeStep, y);
            else if (this.shakingBack) {
                this.shakingBack = false;
                this.shakingReturn = true;
            }
            
            else if (this.shakingReturn && x != this.shakeOrigin) this.setPosition(x + this.shakeStep, y);
            else if (this.shakingReturn) {
                this.shakingReturn = false;
                this.shakeCount--;
                this.shakingOut = true;
            }
            
            if (this.shakeCount <= 0) this.shaking = false;
        }

        if (moving) {
            if (!this.moving) return;
            
            // Stops the move once the element lies more than a screen beyond the edges, e.g. with
            // width 240 when x exceeds 480 or falls below -240.
            if (this.posX > MainCanvas.screenWidth << 1 || this.posX < -MainCanvas.screenWidth || this.posY > MainCanvas.screenHeight*2 || this.posY < -MainCanvas.screenHeight) {
                this.moving = false;
                return;
            }
            
            switch (this.moveDirection) {
                case 0:
                    this.setY(this.posY - this.moveSpeed);
                    break;
                case 1:
                    this.setY(this.posY + this.moveSpeed);
                    break;
                case 2:
                    this.setX(this.posX - this.moveSpeed);
                    break;
                case 3:
                    this.setX(this.posX + this.moveSpeed);
                    break;
                case 4:
                    this.setX(this.posX + this.moveSpeed);
                    this.setY(this.posY - this.moveSpeed);
                    break;
                case 5:
                    this.setX(this.posX - this.moveSpeed);
                    this.setY(this.posY - this.moveSpeed);
                    break;
                case 6:
                    this.setX(this.posX + this.moveSpeed);
                    this.setY(this.posY + this.moveSpeed);
                    break;
                case 7:
                    this.setX(this.posX - this.moveSpeed);
                    this.setY(this.posY + this.moveSpeed);
                    break;
            }
            
        }
    }

    /**
     * Forces font 0 and sizes the box to the string width and font height; drawBounds is refreshed
     * only on the next position or size change.
     */
    public final void fitToText() {
        fontId = 0;
        if (!frozen) {
            BitmapFont font = host.getFont(0);
            bounds[2] = font.stringWidth(text);
            bounds[3] = font.height;
            
            alignAnchor();
        }
    }

    public final void setVisible(boolean s) {
        visible = s;
    }

    public final boolean isVisible() {
        return visible;
    }

    // this operation scales always from the center
    public final void setWidth(int w) {
        // Keeps the centre fixed: offset -20, width 40 becomes width 60 with offset -30.
        if (!frozen) {
            bounds[0] += bounds[2] / 2;
            bounds[2] = w;
            bounds[0] -= bounds[2] / 2;
            layoutBounds();
        }
    }

    public final void setHeight(int h) {
        if (!frozen) {
            bounds[1] += bounds[3] / 2;
            bounds[3] = h;
            bounds[1] -= bounds[3] / 2;
            layoutBounds();
        }
    }

    /**
     * Only the width follows the new text; the height keeps its previous value.
     */
    public final void setText(String s) {
        this.text = s;

        if (!frozen) {
            BitmapFont font;
            if ((font = host.getFont(fontId)) == null) font = host.getFont(fontId);

            bounds[2] = font.stringWidth(text);
            alignAnchor();
            layoutBounds(); // recalculate bounds
        }
    }

    private void setPosition(int x, int y) {
        setX(x);
        setY(y);

        layoutBounds();

    }

    /**
     * Mirrors x into the animation, since animated elements paint from the animation's own
     * position.
     */
    public final void setX(int x) {
        this.posX = x;
        if (kind == KIND_ANIMATED) animation.x = x;
        layoutBounds();

    }

    public final void setY(int y) {
        this.posY = y;
        if (kind == KIND_ANIMATED) animation.y = y;
        layoutBounds();

    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    public final void setYOffset(int yDist) {
        this.yOffset = yDist;
    }

    /**
     * Changes the sprite index a counter draws; render reads it directly, so no relayout is
     * needed.
     */
    public final void setValue(int baseIdx) {
        this.spriteIndex = baseIdx;
    }

    /**
     * One-way; nothing in this class clears frozen.
     */
    public final void freeze() {
        frozen = true;
    }

    /**
     * Restarts animation 0 for animated elements; other kinds are left alone.
     */
    public final void resetAnimation() {
        if (animation != null) {
            animation.setAnimation(0);
        }

    }

    /**
     * LEFT and TOP leave the offsets untouched; e.g. RIGHT with width 30 gives offsetX -30, BOTTOM
     * with height 12 gives offsetY -12, and the centre flags win when both kinds of flag are set.
     */
    private void alignAnchor() {
        if ((anchor & Graphics.HCENTER) != 0) {
            bounds[0] = -bounds[2] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            bounds[0] = -bounds[2];
        }
        
        if ((anchor & Graphics.VCENTER) != 0) {
            bounds[1] = -bounds[3] / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            bounds[1] = -bounds[3];
        }
    }

    /**
     * Ignored while a shake is running; a shake always uses step 5, range 10 and two cycles.
     */
    public final void startShake() {
        if (!shaking) {
            shakeStep = 5;
            shakeRange = 10;
            shakeOrigin = posX;
            
            shaking = true;
            shakingOut = true;
            shakeCount = 2;
        }
        
    }

    /**
     * Ignored while already moving; direction values outside 0-7 leave the position unchanged.
     */
    public final void startMove(int dir) {
        if (!moving) {
            moveSpeed = 30;
            moveStartX = posX;
            moveStartY = posY;
            
            moving = true;
            moveDirection = dir;
        }
        
    }

    /**
     * Returns to where the last startMove began, or to 0, 0 if no move has started.
     */
    public final void restorePosition() {
        setX(moveStartX);
        setY(moveStartY);
    }
}
