/*
 * Widget keeps a position and a drawing kind that its static factories fill in, then sets box's
 * offsets from the anchor flags. layout turns box into bounds, and setX, setY, setPosition,
 * setWidth, setHeight and setText call it so bounds keeps up with changes. update moves an
 * animation on to its last frame and runs two motion effects: a horizontal swing that goes
 * forward, back and home twice, and a straight move of 30 pixels per call until the widget is far
 * off screen. draw switches on type and hands images, text and text blocks to Config and
 * animations to Sprite2.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A drawable element whose kind is set by type: 0 image, 1 animation, 2 text, 3 black rectangle, 5
 * text block, 6 pixel rows. box holds the offset and size relative to x,y. bounds is box moved to
 * x,y and then scaled by scaleX and scaleY as percentages.
 */
public final class Widget {
    /**
     * Source of the images, fonts and text drawing that draw, fitToText and setText call into.
     */
    private Config assets;
    private int type;
    private int x;
    private int y;
    /**
     * box[0] and box[1] are the offset from x,y and box[2] and box[3] are width and height;
     * applyAnchor and the sizing methods write it.
     */
    private int[] box;
    /**
     * Rebuilt from box by each layout call; draw reads box and x,y, not bounds.
     */
    private int[] bounds;
    /**
     * Only draw checks this; update still moves a hidden widget.
     */
    private boolean visible;
    private Sprite2 animation;
    private int fontId;
    private String text;
    private int textId;
    /**
     * Bit flags read by applyAnchor, matching the MIDP Graphics values: 1 centers horizontally, 8
     * aligns right, 2 centers vertically, 32 aligns bottom. The value 20 (TOP|LEFT) sets none of
     * them, so the offsets stay 0.
     */
    private int anchor;
    private int imageIndex;
    private int style;
    /**
     * Added to y when a text block is drawn, while the unshifted y is passed as the clip top.
     */
    private int offsetY;
    private int clipHeight;
    /**
     * scaleX and scaleY are percentages read by layout. The factories for text block, rectangle and
     * pixel widgets leave them at 0.
     */
    private int scaleX;
    private int scaleY;
    /**
     * Set by fixLayout. Once true, the sizing methods leave box alone and layout skips scaling.
     */
    private boolean fixed;
    private boolean paused;
    private int[] pixels;
    /**
     * Cleared by update once swingCount reaches 0.
     */
    public boolean swinging;
    /**
     * Phase flags for the swing, run in the order forward, back, return; each phase change happens
     * on a call that does not move x.
     */
    private boolean swingForward;
    private boolean swingBack;
    private boolean swingReturn;
    private int swingCount;
    private int swingStep;
    private int swingRange;
    private int swingOrigin;
    /**
     * Cleared by update once the widget is beyond the off-screen limits.
     */
    public boolean moving;
    private int moveStep;
    /**
     * Saved by startMove so that returnToStart can put the widget back.
     */
    private int startX;
    private int startY;
    /**
     * 0 up, 1 down, 2 left, 3 right, 4 up-right, 5 up-left, 6 down-right, 7 down-left, with screen
     * y growing downward. Any other value leaves the position unchanged, so moving stays true.
     */
    private int moveDirection;

    static {
        int[] indices = {0, 1, 2, 3, 4, 5, 6, 7};
    }

    /**
     * The scaleX and scaleY arguments are stored as they are, so layout treats them as
     * percentages.
     */
    public static Widget createText(Config config, String content, int fontId, int x, int y, int width, int height, int anchor, int scaleX, int scaleY) {
        Widget widget = new Widget(config, 2, x, y);
        widget.fontId = fontId;
        widget.text = content;
        widget.anchor = anchor;
        widget.box[2] = width;
        widget.box[3] = height;
        widget.scaleX = scaleX;
        widget.scaleY = scaleY;
        // Must run after width and height are set, because the offsets come from them: anchor 3
        // with width 40 and height 10 gives box[0] = -20 and box[1] = -5.
        widget.applyAnchor();
        return widget;
    }

    public static Widget createTextBlock(Config config, int textId, int x, int y, int anchor, int scroll, int clipHeight) {
        // The box size stays 0 here, so applyAnchor leaves both offsets at 0 whatever the anchor
        // is.
        Widget widget = new Widget(config, 5, x, y);
        widget.textId = textId;
        widget.offsetY = scroll;
        widget.clipHeight = clipHeight;
        widget.anchor = anchor;
        widget.applyAnchor();
        return widget;
    }

    public static Widget createIcon(Config config, int imageIndex, int x, int y, int width, int height, int anchor, int scaleX, int scaleY) {
        Widget widget = new Widget(config, 0, x, y);
        widget.imageIndex = imageIndex;
        widget.anchor = anchor;
        widget.box[2] = width;
        widget.box[3] = height;
        widget.scaleX = scaleX;
        widget.scaleY = scaleY;
        widget.applyAnchor();
        return widget;
    }

    /**
     * box stays all zero unless the sequence contains a code-15 command; in that case it copies
     * frame 0's bounds. A negative sequenceIndex skips setFrameIndex entirely.
     */
    public static Widget create(Config config, Frame atlas, int sequenceIndex, int x, int y, int scaleX, int scaleY) {
        Widget widget = new Widget(config, 1, x, y);
        // Sprite2 draws from its own x and y, which setX and setY keep equal to the widget's.
        widget.animation = new Sprite2(config, atlas, x, y);
        widget.animation.x = x;
        widget.animation.y = y;
        widget.paused = false;
        if (sequenceIndex >= 0) {
            widget.animation.setFrameIndex(sequenceIndex);
        }
        Sprite2 anim = widget.animation;
        // Count code-15 commands in the current sequence
        int count = 0;
        // commandRanges stores a start/end pair for each sequence, so sequence n reads
        // commandRanges[2n] and commandRanges[2n+1].
        int current = anim.sequence.commandRanges[anim.sequenceIndex << 1];
        int end = anim.sequence.commandRanges[(anim.sequenceIndex << 1) + 1];
        // Each command takes four entries, with the code in the fourth, so a range of 0 to 8 reads
        // codes at indices 3 and 7.
        while (current < end) {
            current += 3;
            byte code = (byte) anim.sequence.commands[current++];
            if (code == 15) {
                count++;
            }
        }
        if (count > 0) {
            widget.box[0] = widget.animation.getImageParams(0)[0];
            widget.box[1] = widget.animation.getImageParams(0)[1];
            widget.box[2] = widget.animation.getImageParams(0)[2];
            widget.box[3] = widget.animation.getImageParams(0)[3];
        }
        widget.scaleX = scaleX;
        widget.scaleY = scaleY;
        return widget;
    }

    public static Widget createFilledRect(Config config, int x, int y, int width, int height) {
        // Anchor 20 leaves the offsets at 0, so the rectangle's top-left corner is x,y.
        Widget widget = new Widget(config, 3, x, y);
        widget.style = 0;
        widget.box[2] = width;
        widget.box[3] = height;
        widget.anchor = 20;
        widget.applyAnchor();
        return widget;
    }

    public static Widget create(Config config, int[] pixelData, int x, int y, int width, int height) {
        Widget widget = new Widget(config, 6, x, y);
        // The array is kept by reference, so changes made to it later show up in the next draw.
        widget.pixels = pixelData;
        widget.anchor = 20;
        widget.box[2] = width;
        widget.box[3] = height;
        widget.applyAnchor();
        return widget;
    }

    private Widget(Config config, int type, int x, int y) {
        this.box = new int[4];
        this.bounds = new int[4];

        this.assets = config;
        this.type = type;
        // All other fields start at zero, false or null, so scaleX and scaleY are 0 until a
        // factory sets them.
        this.visible = true;
        this.x = x;
        this.y = y;
    }

    public final void layout() {
        this.bounds[0] = this.x + this.box[0];
        this.bounds[1] = this.y + this.box[1];
        this.bounds[2] = this.box[2];
        this.bounds[3] = this.box[3];
        if (!this.fixed) {
            // Scaling keeps the center in place. With x 100, box (-20,-5,40,10) and scale 150,
            // bounds becomes x 70 and width 60, and y 93 and height 15 after integer halving. A
            // scale of 0 gives width 0 and moves the origin by half the old width.
            int oldX = this.bounds[2];
            int oldY = this.bounds[3];
            this.bounds[2] = this.bounds[2] * this.scaleX;
            this.bounds[2] = this.bounds[2] / 100;
            this.bounds[3] = this.bounds[3] * this.scaleY;
            this.bounds[3] = this.bounds[3] / 100;
            this.bounds[0] = this.bounds[0] - (this.bounds[2] - oldX) / 2;
            this.bounds[1] = this.bounds[1] - (this.bounds[3] - oldY) / 2;
        }
    }

    public final void draw(Graphics g) {
        if (this.visible) {
            switch (this.type) {
                case 0:
                    // Image and text are positioned by x,y and anchor themselves, not by box.
                    this.assets.drawImage(g, this.imageIndex, this.x, this.y, this.anchor);
                    return;
                case 1:
                    this.animation.draw(g);
                    return;
                case 2:
                    this.assets.drawText(g, this.text, this.fontId, this.x, this.y, this.anchor);
                    return;
                case 3:
                    g.setColor(0);
                    // Uses box without the scale, so scaleX and scaleY have no effect on the
                    // rectangle.
                    g.fillRect(this.x + this.box[0], this.y + this.box[1], this.box[2], this.box[3]);
                    return;
                case 4:
                    g.drawImage(null, this.x, this.y, this.anchor);
                    return;
                case 5:
                    this.assets.drawTextBlock(g, this.textId, this.x, this.y + this.offsetY, this.anchor, this.y, this.clipHeight);
                    return;
                case 6:
                    // Each strip is two rows tall and is read from offset 0 of pixels, so pixels
                    // needs at least 2*box[2] values and the same two rows repeat down the this.
                    // An odd height drops its last row: height 7 draws 3 strips, 6 rows.
                    int lines = this.box[3] / 2;
                    for (int i = 0; i < lines; i++) {
                        g.drawRGB(this.pixels, 0, this.box[2], this.x, this.y + (i << 1), this.box[2], 2, true);
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public final void update() {
        switch (this.type) {
            case 1:
                // advance is called only while frame differs from frameCount - 1, so updates stop
                // moving the animation once it is on that frame.
                if (this.animation.frame != this.animation.frameCount - 1) {
                    this.animation.advance();
                }
                break;
            default:
                break;
        }
        if (this.swinging) {
            if (this.swinging) {
                int currentX = this.x;
                int currentY = this.y;
                this.setPosition(currentX, currentY);
                // Alternates y parity by swingStep. For a negative odd y the remainder is -1, so
                // neither branch applies.
                if (currentY % 2 == 0) {
                    this.setPosition(currentX, currentY + this.swingStep);
                }
                if (currentY % 2 == 1) {
                    this.setPosition(currentX, currentY - this.swingStep);
                }
                // With origin 100, range 10 and step 5, x goes 100, 105, 110, then back through
                // 105 and 100 to 90, then up to 100 again. Reaching 100 takes one away from
                // swingCount, so two counts make two full swings.
                if (this.swingForward && currentX < this.swingOrigin + this.swingRange) {
                    this.setPosition(currentX + this.swingStep, currentY);
                } else if (this.swingForward) {
                    this.swingForward = false;
                    this.swingBack = true;
                } else if (this.swingBack && currentX > this.swingOrigin - this.swingRange) {
                    this.setPosition(currentX - this.swingStep, currentY);
                } else if (this.swingBack) {
                    this.swingBack = false;
                    this.swingReturn = true;
                } else if (this.swingReturn && currentX != this.swingOrigin) {
                    this.setPosition(currentX + this.swingStep, currentY);
                } else if (this.swingReturn) {
                    this.swingReturn = false;
                    this.swingCount--;
                    this.swingForward = true;
                }
                if (this.swingCount <= 0) {
                    this.swinging = false;
                }
            }
        }
        if (this.moving) {
            if (this.moving) {
                // Stop once the widget is far off screen
                if (this.x > 2 * Config.screenWidth || this.x < -Config.screenWidth || this.y > 2 * Config.screenHeight || this.y < -Config.screenHeight) {
                    this.moving = false;
                    return;
                }
                switch (this.moveDirection) {
                    case 0:
                        this.setY(this.y - this.moveStep);
                        return;
                    case 1:
                        this.setY(this.y + this.moveStep);
                        return;
                    case 2:
                        this.setX(this.x - this.moveStep);
                        return;
                    case 3:
                        this.setX(this.x + this.moveStep);
                        return;
                    case 4:
                        this.setX(this.x + this.moveStep);
                        this.setY(this.y - this.moveStep);
                        return;
                    case 5:
                        this.setX(this.x - this.moveStep);
                        this.setY(this.y - this.moveStep);
                        return;
                    case 6:
                        this.setX(this.x + this.moveStep);
                        this.setY(this.y + this.moveStep);
                        return;
                    case 7:
                        this.setX(this.x - this.moveStep);
                        this.setY(this.y + this.moveStep);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public final void fitToText() {
        // fontId becomes 0 even when fixed; only the measuring is skipped.
        this.fontId = 0;
        if (!this.fixed) {
            TextFont font = this.assets.getFont(0);
            // Width and height come from font 0. Unlike setText, this does not call layout, so
            // bounds stays as it was until the next layout call.
            this.box[2] = font.measure(this.text);
            this.box[3] = font.height;
            applyAnchor();
        }
    }

    public final void setVisible(boolean v) {
        this.visible = v;
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setWidth(int w) {
        if (!this.fixed) {
            // Keeps the horizontal center whatever the anchor is: box[0] 0 with width 40 has its
            // center at 20, and a new width of 60 gives box[0] = -10.
            this.box[0] += this.box[2] / 2;
            this.box[2] = w;
            this.box[0] -= this.box[2] / 2;
            layout();
        }
    }

    public final void setHeight(int h) {
        if (!this.fixed) {
            this.box[1] += this.box[3] / 2;
            this.box[3] = h;
            this.box[1] -= this.box[3] / 2;
            layout();
        }
    }

    public final void setText(String text) {
        // The text is stored even when fixed. Only the width is measured again; the height keeps
        // its old value.
        this.text = text;
        if (!this.fixed) {
            TextFont font;
            if ((font = this.assets.getFont(this.fontId)) == null) {
                font = this.assets.getFont(this.fontId);
            }
            this.box[2] = font.measure(text);
            applyAnchor();
            layout();
        }
    }

    private void setPosition(int x, int y) {
        setX(x);
        setY(y);
        // setX and setY have each run layout already; this third call recomputes the same bounds.
        layout();
    }

    public final void setX(int x) {
        this.x = x;
        // Only animation widgets pass the position on, because Sprite2 draws from its own x and y.
        if (this.type == 1) {
            this.animation.x = x;
        }
        layout();
    }

    public final void setY(int y) {
        this.y = y;
        if (this.type == 1) {
            this.animation.y = y;
        }
        layout();
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final void setOffsetY(int offset) {
        this.offsetY = offset;
    }

    public final void setValue(int value) {
        this.textId = value;
    }

    public final void fixLayout() {
        // Nothing in this class sets it back to false.
        this.fixed = true;
    }

    public final void rewind() {
        // animation is null for every type except 1, so for those types this does nothing.
        if (this.animation != null) {
            this.animation.setFrameIndex(0);
        }
    }

    private void applyAnchor() {
        // If neither flag in a pair is set, that offset keeps its current value rather than
        // becoming 0. Anchor 40 (RIGHT|BOTTOM) with width 30 and height 12 gives (-30,-12).
        if ((this.anchor & 1) != 0) {
            this.box[0] = -this.box[2] / 2;
        } else if ((this.anchor & 8) != 0) {
            this.box[0] = -this.box[2];
        }
        if ((this.anchor & 2) != 0) {
            this.box[1] = -this.box[3] / 2;
        } else if ((this.anchor & 32) != 0) {
            this.box[1] = -this.box[3];
        }
    }

    public final void startSwing() {
        // A call made during a swing does nothing. The swing turns around the current x.
        if (!this.swinging) {
            this.swingStep = 5;
            this.swingRange = 10;
            this.swingOrigin = this.x;
            this.swinging = true;
            this.swingForward = true;
            this.swingCount = 2;
        }
    }

    public final void startMove(int direction) {
        // Ignored while already moving, so the saved start of a move in progress is not
        // overwritten.
        if (!this.moving) {
            this.moveStep = 30;
            this.startX = this.x;
            this.startY = this.y;
            this.moving = true;
            this.moveDirection = direction;
        }
    }

    public final void returnToStart() {
        // moving is left as it is, so a widget that is still moving carries on from its start on
        // the next update.
        setX(this.startX);
        setY(this.startY);
    }
}
