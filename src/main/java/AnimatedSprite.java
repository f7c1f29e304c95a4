/*
 * Plays animations described by a Frame's tables and draws the current step's command list
 * relative to a position the subclass supplies. setFrameIndex picks an animation and resets it to
 * its first step. advance, called once per tick, counts through step durations, wraps to the first
 * step after the last, and moves the sprite by each new step's offset through moveBy. draw and
 * getImageParams both walk the commands of the current step's sequence, four shorts per command.
 */
import javax.microedition.lcdui.Graphics;

public abstract class AnimatedSprite {
    Frame sequence;
    /**
     * Animation number; sequenceRanges holds its first and last step index at positions frameIndex
     * * 2 and frameIndex * 2 + 1.
     */
    private int frameIndex;
    int frame;
    int frameCount;
    /**
     * Calls spent in the current step, compared against the step's duration.
     */
    private int tick;
    int sequenceIndex;
    /**
     * Reused for every getImageParams result, so each call overwrites the array returned by the
     * previous one.
     */
    private int[] argsBuffer = new int[4];
    private Config images;

    public AnimatedSprite(Config src, Frame data) {
        this.sequence = data;
        this.images = src;
    }

    /**
     * frameCount counts both ends of the range: a range of 4 to 7 gives 4 steps.
     */
    public final void setFrameIndex(int id) {
        this.frameIndex = id;
        int i = this.frameIndex << 1;
        this.frameCount = this.sequence.sequenceRanges[i + 1] - this.sequence.sequenceRanges[i] + 1;
        this.resetStep(0);
    }

    private void resetStep(int step) {
        this.frame = step;
        this.tick = 0;
        // Each step is four shorts in frameData (sequence index, duration, dx, dy); this reads the
        // first of them.
        int i = this.sequence.sequenceRanges[this.frameIndex << 1] + step;
        this.sequenceIndex = this.sequence.frameData[i << 2];
    }

    /**
     * Returns x, y and the two imageOffsets values of the imgIdx-th type-15 command in the current
     * sequence, counting from 0, or null if there are fewer; only type-15 commands advance the
     * count.
     */
    public final int[] getImageParams(int imgIdx) {
        int count = -1;
        int offset = this.sequence.commandRanges[this.sequenceIndex << 1];
        short endOffset = this.sequence.commandRanges[(this.sequenceIndex << 1) + 1];
        while (offset < endOffset) {
            short dataIndex = this.sequence.commands[offset++];
            short ox = this.sequence.commands[offset++];
            short oy = this.sequence.commands[offset++];
            byte tag = (byte) this.sequence.commands[offset++];
            if (tag == 15 && ++count == imgIdx) {
                int off = dataIndex << 1;
                this.argsBuffer[2] = this.sequence.imageOffsets[off];
                this.argsBuffer[3] = this.sequence.imageOffsets[off + 1];
                this.argsBuffer[0] = ox;
                this.argsBuffer[1] = oy;
                return this.argsBuffer;
            }
        }
        return null;
    }

    /**
     * With duration d, tick rises by one per call, and the step changes on the call after tick
     * reaches d. The new step starts with tick 1, so the first step after setFrameIndex lasts d +
     * 1 calls and later steps last d: with d 2, step 0 lasts three calls and each later step two.
     */
    public final void advance() {
        int i = this.sequence.sequenceRanges[this.frameIndex << 1] + this.frame;
        if (this.tick < this.sequence.frameData[(i << 2) + 1]) {
            this.tick++;
        } else {
            // Wraps to step 0 after the last step. moveBy then applies the offset of the step just
            // entered, which setFrameIndex does not do for step 0.
            if (this.frame >= this.frameCount - 1) {this.frame = -1;}
            this.resetStep(this.frame + 1);
            int j = this.sequence.sequenceRanges[this.frameIndex << 1] + this.frame;
            this.moveBy(this.sequence.frameData[(j << 2) + 2], this.sequence.frameData[(j << 2) + 3]);
            this.tick++;
        }
    }

    // Each command is four shorts: data index, x, y and type.
    public final void draw(Graphics g) {
        int offset = this.sequence.commandRanges[this.sequenceIndex << 1];
        short endOffset = this.sequence.commandRanges[(this.sequenceIndex << 1) + 1];
        // The clip is saved so it can be restored after each command, since image tiles narrow it
        // with clipRect.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        while (offset < endOffset) {
            short dataIndex = this.sequence.commands[offset++];
            short px = this.sequence.commands[offset++];
            short py = this.sequence.commands[offset++];
            byte type = (byte) this.sequence.commands[offset++];
            // Even types are image tiles: bits 3 to 7 pick the imageList entry and bits 1 to 2
            // pick the image within that entry, so type 10 gives entry 1, image 1.
            if ((type & 1) == 0) {
                int tileIdx = dataIndex << 2;
                // Four shorts per tile in imageRects: source x, y, width and height.
                int cropX = this.sequence.imageRects[tileIdx++];
                int cropY = this.sequence.imageRects[tileIdx++];
                short cropW = this.sequence.imageRects[tileIdx++];
                short cropH = this.sequence.imageRects[tileIdx];
                byte entryIndex = (byte) ((type & 0xf8) >> 3);
                byte flip = (byte) ((type & 7) >> 1);
                if (flip == 0) {flip = 0;}
                int[] entry = (int[]) this.sequence.imageList.elementAt(entryIndex);
                if (flip == 1) {
                    // Image 1 of an entry takes its source x from the opposite side: width 64, x
                    // 10 and tile width 16 give 38.
                    cropX = this.images.getImageWidth(entry[0]) - cropW - cropX;
                } else if (flip == 2) {
                    cropY = this.images.getImageHeight(entry[0]) - cropH - cropY;
                }
                int drawX = px + this.getOffsetX();
                int drawY = py + this.getOffsetY();
                // The clip limits drawing to the tile, and the image is shifted by the source
                // corner so only that region shows; anchor 20 is TOP | LEFT.
                g.clipRect(drawX, drawY, cropW, cropH);
                this.images.drawImage(g, entry[flip], drawX - cropX, drawY - cropY, 20);
            } else if (type == 1 || type == 3) {
                int ai = dataIndex * 5;
                int aw = this.sequence.arcData[ai];
                int ah = this.sequence.arcData[ai + 1];
                int sa = this.sequence.arcData[ai + 2];
                int sw = this.sequence.arcData[ai + 3];
                int aColor = this.sequence.arcData[ai + 4];
                boolean filled = type == 3;
                int drawX = px + this.getOffsetX();
                int drawY = py + this.getOffsetY();
                g.setColor(aColor);
                if (filled) {
                    g.fillArc(drawX, drawY, aw, ah, sa, sw);
                } else {
                    g.drawArc(drawX, drawY, aw, ah, sa, sw);
                }
            } else if (type == 5) {
                int li = dataIndex * 3;
                int rx1 = this.sequence.lineData[li];
                int ry1 = this.sequence.lineData[li + 1];
                int lineColor = this.sequence.lineData[li + 2];
                // The line's second end comes from lineData and gets the same sprite offset as the
                // first.
                drawLine(g, px, py, rx1, ry1, lineColor);
            } else if (type == 7 || type == 9) {
                int ri = dataIndex * 3;
                int rw = this.sequence.rectData[ri];
                int rh = this.sequence.rectData[ri + 1];
                int color = this.sequence.rectData[ri + 2];
                boolean filled = type == 9;
                g.setColor(color);
                int drawX = px + this.getOffsetX();
                int drawY = py + this.getOffsetY();
                if (filled) {
                    g.fillRect(drawX, drawY, rw, rh);
                } else {
                    g.drawRect(drawX, drawY, rw, rh);
                }
            } else if (type == 11 || type == 13) {
                int ri = dataIndex * 5;
                int rw = this.sequence.roundRectData[ri];
                int rh = this.sequence.roundRectData[ri + 1];
                int aw = this.sequence.roundRectData[ri + 2];
                int ah = this.sequence.roundRectData[ri + 3];
                int color = this.sequence.roundRectData[ri + 4];
                boolean fill = type == 13;
                int drawX = px + this.getOffsetX();
                int drawY = py + this.getOffsetY();
                g.setColor(color);
                if (fill) {
                    g.fillRoundRect(drawX, drawY, rw, rh, aw, ah);
                } else {
                    g.drawRoundRect(drawX, drawY, rw, rh, aw, ah);
                }
            }
            // Runs after every command, so one tile's clip never limits the next command.
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    private void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        int dx1 = x1 + this.getOffsetX();
        int dx2 = x2 + this.getOffsetX();
        int dy1 = y1 + this.getOffsetY();
        int dy2 = y2 + this.getOffsetY();
        g.setColor(color);
        g.drawLine(dx1, dy1, dx2, dy2);
    }

    /**
     * The subclass supplies the draw position that is added to every command's coordinates.
     */
    protected abstract int getOffsetX();

    protected abstract int getOffsetY();

    /**
     * Called by advance with the dx and dy of each step entered.
     */
    protected abstract void moveBy(int dx, int dy);
}
