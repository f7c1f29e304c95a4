/*
 * Represents one screen element of seven kinds, built by static factories that fill the fields for
 * their kind. Its position (x, y) and a relative box in bounds, whose offset applyAnchor derives
 * from the anchor bits, feed layout. layout computes a scaled absolute box in drawBounds, and
 * setX, setY, setWidth, setHeight and setText rerun it. paint draws by kind, passing text, images
 * and frames to the owning GameScreen and animations to an AnimationPlayer. update advances an
 * animation and steps the shake and move effects begun by startShake and startMove. lock freezes
 * the box size.
 */
import javax.microedition.lcdui.Graphics;

public final class UiWidget {
    public static final int WIDGET_IMAGE = 0;
    public static final int WIDGET_ANIMATION = 1;
    public static final int WIDGET_TEXT = 2;
    public static final int WIDGET_RECT = 3;
    public static final int WIDGET_ICON = 4;
    public static final int WIDGET_FRAME = 5;
    public static final int WIDGET_RAW_IMAGE = 6;

    private GameScreen screen;
    private int type;
    private int x;
    private int y;
    /**
     * Box relative to (x, y). Slots 0 and 1 are the offset of the top-left corner, set by
     * applyAnchor or shifted by setWidth and setHeight. Slots 2 and 3 are the width and height.
     */
    private int[] bounds = new int[4];
    /**
     * Absolute box written by layout: x + bounds[0] and y + bounds[1], then width and height
     * scaled by scaleX and scaleY percent unless locked.
     */
    private int[] drawBounds = new int[4];
    private boolean visible;
    private AnimationPlayer animation;
    private int fontId;
    private String text;
    private int frameId;
    private int anchor;
    private int imageId;
    private int mode;
    private int offsetY;
    private int extra;
    /**
     * Percentages applied by layout, where 100 keeps the size. Only createText, createImage and
     * createAnimation set them. Other kinds keep 0, so layout scales their box to zero size when
     * they are not locked.
     */
    private int scaleX;
    private int scaleY;
    /**
     * Set by lock and never cleared here. While true, layout skips scaling, and setWidth,
     * setHeight, setText and remeasure leave the box unchanged.
     */
    private boolean locked;
    private boolean paused;
    private int[] pixels;

    /**
     * Public, and update clears it when the shake ends, so reading it tells whether a shake is
     * still running; moving works the same way for moves.
     */
    public boolean shaking;
    private boolean shakeRight;
    private boolean shakeLeft;
    private boolean shakeReturn;
    private int shakeCount;
    private int shakeStep;
    private int shakeRange;
    /**
     * The x value captured by startShake. The horizontal swing runs between shakeOrigin -
     * shakeRange and shakeOrigin + shakeRange in steps of shakeStep.
     */
    private int shakeOrigin;

    public boolean moving;
    private int moveSpeed;
    private int originX;
    /**
     * originX and originY are captured by startMove and read by returnToOrigin; they stay 0 until
     * the first startMove.
     */
    private int originY;
    private int moveDirection;

    public static UiWidget createText(GameScreen screen, String text, int fontId, int x, int y, int width, int height, int anchor, int scaleX, int scaleY) {
        UiWidget widget = new UiWidget(screen, WIDGET_TEXT, x, y);
        widget.fontId = fontId;
        widget.text = text;
        widget.anchor = anchor;
        widget.bounds[2] = width;
        widget.bounds[3] = height;
        widget.scaleX = scaleX;
        widget.scaleY = scaleY;
        // Anchors the box from the width and height passed in, not from the text's measured width;
        // setText or remeasure later measure with the font.
        widget.applyAnchor();
        return widget;
    }

    public static UiWidget createFrame(GameScreen screen, int frameId, int x, int y, int offsetY, int extra) {
        UiWidget widget = new UiWidget(screen, WIDGET_FRAME, x, y);
        widget.frameId = frameId;
        widget.offsetY = offsetY;
        widget.extra = extra;
        // 20 is Graphics.TOP | Graphics.LEFT, so applyAnchor leaves both offsets at 0.
        widget.anchor = 20;
        widget.applyAnchor();
        return widget;
    }

    public static UiWidget createImage(GameScreen screen, int imageId, int x, int y, int width, int height, int anchor, int scaleX, int scaleY) {
        UiWidget widget = new UiWidget(screen, WIDGET_IMAGE, x, y);
        widget.imageId = imageId;
        widget.anchor = anchor;
        widget.bounds[2] = width;
        widget.bounds[3] = height;
        widget.scaleX = scaleX;
        widget.scaleY = scaleY;
        widget.applyAnchor();
        return widget;
    }

    public static UiWidget createAnimation(GameScreen screen, AnimationFile animationFile, int animationIndex, int x, int y, int scaleX, int scaleY) {
        UiWidget widget = new UiWidget(screen, WIDGET_ANIMATION, x, y);
        widget.animation = new AnimationPlayer(screen, animationFile, x, y);
        widget.animation.x = x;
        widget.animation.y = y;
        widget.paused = false;
        // A negative index keeps whatever sequence the new player starts with, and the scan below
        // then reads that sequence.
        if (animationIndex >= 0) {
            widget.animation.setAnimation(animationIndex);
        }

        // entries of the current sequence are four bytes long, the last byte being the entry type
        AnimationPlayer player = widget.animation;
        int hitBoxCount = 0;
        // sequenceBounds stores a start and an end position for each sequence in consecutive
        // slots, so sequence n uses slots 2n and 2n + 1; for example, sequence 3 reads slots 6 and
        // 7.
        int end = player.file.sequenceBounds[(player.animationIndex << 1) + 1];
        for (int i = player.file.sequenceBounds[player.animationIndex << 1]; i < end; ) {
            i += 3;
            byte opcode = (byte) player.file.commands[i++];
            if (opcode == 15) {
                hitBoxCount++;
            }
        }

        // When at least one type-15 entry exists, the first box from getBox(0) becomes the
        // widget's bounds; otherwise bounds stay all zero. applyAnchor is not called for this
        // kind.
        if (hitBoxCount > 0) {
            widget.bounds[0] = widget.animation.getBox(0)[0];
            widget.bounds[1] = widget.animation.getBox(0)[1];
            widget.bounds[2] = widget.animation.getBox(0)[2];
            widget.bounds[3] = widget.animation.getBox(0)[3];
        }

        widget.scaleX = scaleX;
        widget.scaleY = scaleY;
        return widget;
    }

    public static UiWidget createRect(GameScreen screen, int x, int y, int width, int height) {
        UiWidget widget = new UiWidget(screen, WIDGET_RECT, x, y);
        widget.mode = 0;
        widget.bounds[2] = width;
        widget.bounds[3] = height;
        widget.anchor = 20;
        widget.applyAnchor();
        return widget;
    }

    public static UiWidget createPixelStrip(GameScreen screen, int[] pixels, int x, int y, int width, int height) {
        UiWidget widget = new UiWidget(screen, WIDGET_RAW_IMAGE, x, y);
        widget.pixels = pixels;
        widget.anchor = 20;
        widget.bounds[2] = width;
        widget.bounds[3] = height;
        widget.applyAnchor();
        return widget;
    }

    private UiWidget(GameScreen screen, int type, int x, int y) {
        this.screen = screen;
        this.type = type;
        this.visible = true;
        this.x = x;
        this.y = y;
    }

    public final void layout() {
        this.drawBounds[0] = this.x + this.bounds[0];
        this.drawBounds[1] = this.y + this.bounds[1];
        this.drawBounds[2] = this.bounds[2];
        this.drawBounds[3] = this.bounds[3];
        if (this.locked) {
            return;
        }

        // Growth is split evenly on both sides. Example: x = 100, bounds = {-20, 0, 40, 10},
        // scaleX = 150 gives width 60 and left edge 80 - 10 = 70, so the box stays centred on 100.
        // The division truncates toward zero, so odd growth loses a pixel.
        int oldWidth = this.drawBounds[2];
        int oldHeight = this.drawBounds[3];
        this.drawBounds[2] = this.drawBounds[2] * this.scaleX / 100;
        this.drawBounds[3] = this.drawBounds[3] * this.scaleY / 100;
        this.drawBounds[0] -= (this.drawBounds[2] - oldWidth) / 2;
        this.drawBounds[1] -= (this.drawBounds[3] - oldHeight) / 2;
    }

    public final void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }

        switch (this.type) {
            case WIDGET_TEXT:
                 // Uses only x, y and the anchor, not bounds or drawBounds. It then falls through
                 // into default, which just returns.
                 screen.drawString(graphics, this.text, this.fontId, this.x, this.y, this.anchor);
            default: return;
            case WIDGET_IMAGE:
                 screen.drawImage(graphics, this.imageId, this.x, this.y, this.anchor);
            return;
            case WIDGET_ANIMATION:
                 this.animation.paint(graphics);
            return;
            case WIDGET_RECT:
                 graphics.setColor(0);
                 // Fills with black (colour 0) using the unscaled bounds, so scaleX and scaleY
                 // have no effect on this kind.
                 graphics.fillRect(this.x + this.bounds[0], this.y + this.bounds[1], this.bounds[2], this.bounds[3]);
            return;
            case WIDGET_ICON:
                 graphics.drawImage(null, this.x, this.y, this.anchor);
            return;
            case WIDGET_FRAME:
                 // The frame is drawn at y + offsetY, and the unshifted y and extra are passed as
                 // further arguments.
                 screen.drawFrame(graphics, this.frameId, this.x, this.y + this.offsetY, this.anchor, this.y, this.extra);
            return;
            case WIDGET_RAW_IMAGE:
                 // Every call draws the first 2 * width entries of pixels, so the widget shows one
                 // two-row pattern repeated down its height, and pixels must hold at least 2 *
                 // width values. A height of 7 gives 3 bands covering 6 rows, because the odd last
                 // row is dropped.
                 int rows = this.bounds[3] / 2;
                    for (int row = 0; row < rows; ++row) {
                        graphics.drawRGB(this.pixels, 0, this.bounds[2], this.x, this.y + (row << 1), this.bounds[2], 2, true);
                    }
            return;
        }
    }

    public final void update() {
        int x;
        int y;
        switch (this.type) {
            case WIDGET_ANIMATION:
                 // Advances one frame per update and then holds on the last frame. The case falls
                 // through to the default break, so shake and move still run.
                 if (this.animation.frame != this.animation.frameCount - 1) {
                    this.animation.nextFrame();
                }
            default: break;
        }
        if (this.shaking) {
            if (this.shaking) {
                x = this.x;
                y = this.y;
                this.setPosition(x, y);
                // The parity of y picks the vertical jitter: even moves down by shakeStep and odd
                // moves up. A negative odd y leaves a remainder of -1 and matches neither test.
                if (y % 2 == 0) {
                    this.setPosition(x, y + this.shakeStep);
                }
                if (y % 2 == 1) {
                    this.setPosition(x, y - this.shakeStep);
                }
                // The phases run right until x reaches shakeOrigin + shakeRange, left until
                // shakeOrigin - shakeRange, then right until x equals shakeOrigin, which counts
                // one cycle. Each phase change takes an update with no horizontal step, so with
                // step 5 and range 10 a cycle lasts 11 updates. These calls pass the y read above,
                // undoing that update's jitter.
                if (this.shakeRight && x < this.shakeOrigin + this.shakeRange) {
                    this.setPosition(x + this.shakeStep, y);
                } else if (this.shakeRight) {
                    this.shakeRight = false;
                    this.shakeLeft = true;
                } else if (this.shakeLeft && x > this.shakeOrigin - this.shakeRange) {
                    this.setPosition(x - this.shakeStep, y);
                } else if (this.shakeLeft) {
                    this.shakeLeft = false;
                    this.shakeReturn = true;
                } else if (this.shakeReturn && x != this.shakeOrigin) {
                    this.setPosition(x + this.shakeStep, y);
                } else if (this.shakeReturn) {
                    this.shakeReturn = false;
                    this.shakeCount--;
                    this.shakeRight = true;
                }
                if (this.shakeCount <= 0) {
                    this.shaking = false;
                }
            }
        }
        if (this.moving) {
            if (this.moving) {
                // The limit check runs before the step, so the widget stops on the first update
                // after passing it. With a screen width of 240, moving right from x = 0 at speed
                // 20 reaches 500 after 25 updates, and the 26th clears moving.
                if (this.x > 2 * GameEngine.screenWidth || this.x < - GameEngine.screenWidth || this.y > 2 * GameEngine.screenHeight || this.y < - GameEngine.screenHeight) {
                    this.moving = false;
                    return;
                }
                // Directions: 0 up, 1 down, 2 left, 3 right, 4 up-right, 5 up-left, 6 down-right,
                // 7 down-left, with y growing downward. Any other value moves nothing but leaves
                // moving set.
                switch (this.moveDirection) {
                    case 0: {
                        this.setY(this.y - this.moveSpeed);
                        return;
                    }
                    case 1: {
                        this.setY(this.y + this.moveSpeed);
                        return;
                    }
                    case 2: {
                        this.setX(this.x - this.moveSpeed);
                        return;
                    }
                    case 3: {
                        this.setX(this.x + this.moveSpeed);
                        return;
                    }
                    case 4: {
                        this.setX(this.x + this.moveSpeed);
                        this.setY(this.y - this.moveSpeed);
                        return;
                    }
                    case 5: {
                        this.setX(this.x - this.moveSpeed);
                        this.setY(this.y - this.moveSpeed);
                        return;
                    }
                    case 6: {
                        this.setX(this.x + this.moveSpeed);
                        this.setY(this.y + this.moveSpeed);
                        return;
                    }
                    case 7: {
                        this.setX(this.x - this.moveSpeed);
                        this.setY(this.y + this.moveSpeed);
                    }
                    default: return;
                }
            }
        }
    }

    public final void remeasure() {
        // Always switches to font 3, even when locked; only the measuring is skipped then. It does
        // not call layout, so drawBounds keeps the old size until the next setX, setY or layout
        // call.
        this.fontId = 3;
        if (!this.locked) {
            BitmapFont font = this.screen.getFont(3);
            this.bounds[2] = font.stringWidth(this.text);
            this.bounds[3] = font.height;
            this.applyAnchor();
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
    
    public final boolean isVisible() {
    	return this.visible;
    }

    public final void setWidth(int width) {
        if (!this.locked) {
            // Keeps the horizontal centre fixed by adding back half the old width, then
            // subtracting half the new width. Example: offset -20 and width 40 (centre 0) changed
            // to width 60 gives offset -30, and the centre is still 0.
            this.bounds[0] += this.bounds[2] / 2;
            this.bounds[2] = width;
            this.bounds[0] -= this.bounds[2] / 2;
            this.layout();
        }
    }

    public final void setHeight(int height) {
        if (!this.locked) {
            // Same centre-keeping update as setWidth, applied vertically.
            this.bounds[1] += this.bounds[3] / 2;
            this.bounds[3] = height;
            this.bounds[1] -= this.bounds[3] / 2;
            this.layout();
        }
    }

    public final void setText(String text) {
        this.text = text;
        if (!this.locked) {
        	BitmapFont font;
            if ((font = this.screen.getFont(this.fontId)) == null) {
                font = this.screen.getFont(this.fontId);
            }
            // Only the width is remeasured, and the height stays as it was. applyAnchor runs
            // before layout so that drawBounds picks up the new offset.
            this.bounds[2] = font.stringWidth(text);
            this.applyAnchor();
            this.layout();
        }
    }

    private void setPosition(int x, int y) {
        // setX and setY each already call layout, so this runs layout three times.
        setX(x);
        setY(y);
        layout();
    }

    public final void setX(int x) {
        this.x = x;
        if (this.type == WIDGET_ANIMATION) {
            this.animation.x = x;
        }
        this.layout();
    }

    public final void setY(int y) {
        this.y = y;
        if (this.type == WIDGET_ANIMATION) {
            this.animation.y = y;
        }
        this.layout();
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public final void setFrame(int frame) {
        this.frameId = frame;
    }

    public final void lock() {
        this.locked = true;
    }

    public final void restartAnimation() {
        // Switches to sequence 0, not necessarily the index given to createAnimation.
        if (this.animation != null) {
            this.animation.setAnimation(0);
        }
    }

    private void applyAnchor() {
        if ((this.anchor & Graphics.HCENTER) != 0) {
            // HCENTER takes precedence over RIGHT when both bits are set. With LEFT or TOP the
            // offset is not reset, so a value shifted by setWidth or setHeight is kept.
            this.bounds[0] = -this.bounds[2] / 2;
        } else if ((this.anchor & Graphics.RIGHT) != 0) {
            this.bounds[0] = -this.bounds[2];
        }
        if ((this.anchor & Graphics.VCENTER) != 0) {
            this.bounds[1] = -this.bounds[3] / 2;
        } else if ((this.anchor & Graphics.BOTTOM) != 0) {
            this.bounds[1] = -this.bounds[3];
        }
    }

    public final void startShake() {
        if (!this.shaking) {
            // x only ever moves in multiples of shakeStep from shakeOrigin, so the return phase
            // lands exactly on it. A shakeCount of 2 gives two cycles, 22 updates in all. This is
            // ignored while a shake is already running.
            this.shakeStep = 5;
            this.shakeRange = 10;
            this.shakeOrigin = this.x;
            this.shaking = true;
            this.shakeRight = true;
            this.shakeCount = 2;
        }
    }

    public final void startMove(int direction) {
        if (!this.moving) {
            // Moves 20 pixels per update. It is ignored while a move is running, so the saved
            // origin is not overwritten.
            this.moveSpeed = 20;
            this.originX = this.x;
            this.originY = this.y;
            this.moving = true;
            this.moveDirection = direction;
        }
    }
    
    public final void returnToOrigin() {
        // Does not clear moving, so a running move carries on from the origin on the next update.
        this.setX(this.originX);
        this.setY(this.originY);
    }
}
