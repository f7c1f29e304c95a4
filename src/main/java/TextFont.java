/*
 * Draws and measures text in one of two modes. Mode 0 wraps a system Font and can add a one-pixel
 * outline in a shadow colour. Mode 1 reads glyph metrics from a stream and paints each character
 * by clipping a region of a shared glyph image drawn through Config.drawImage. measure and draw
 * advance by the same per-glyph amount, so measured widths match drawn ones. A static parser also
 * turns an animation resource into a Frame and closes its stream on every path.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {

    /**
     * 0 selects the system font path and 1 the bitmap glyph path; each constructor sets it.
     */
    private int mode;
    /**
     * Line height in pixels, used to shift text for vertical centre and bottom anchors.
     */
    int height;
    /**
     * Parallel glyph tables indexed by glyph position; chars holds each glyph's character code as
     * a short.
     */
    private short[] chars;
    /**
     * Position of the glyph inside the shared image; subtracting it from the draw point makes that
     * glyph land inside the clip.
     */
    private short[] originX;
    private short[] originY;
    /**
     * Used both as the clip width and, plus offsetX, as the horizontal advance.
     */
    private short[] advances;
    private short[] heights;
    private short[] offsetX;
    private short[] offsetY;
    private int imageIndex;
    private Font font;
    private int color;
    /**
     * A negative value turns off the outline.
     */
    private int shadowColor;

    public TextFont(InputStream stream, int imageIndex) throws IOException {
        mode = 1;
        readGlyphs(stream);
        this.imageIndex = imageIndex;
    }

    public TextFont(int color, int face, int style, int size, int shadowColor) {
        mode = 0;
        font = Font.getFont(face, style, size);
        this.color = color;
        this.shadowColor = shadowColor;
        height = font.getHeight();
    }

    /**
     * Expects a short line height, a short glyph count, then one seven-short record per glyph in
     * the order character, originX, originY, advance, height, offsetX, offsetY; closes the stream
     * when done.
     */
    private void readGlyphs(InputStream stream) throws IOException {
        DataInputStream data = new DataInputStream(stream);
        height = data.readShort();
        short count = data.readShort();
        chars = new short[count];
        originX = new short[count];
        originY = new short[count];
        advances = new short[count];
        heights = new short[count];
        offsetX = new short[count];
        offsetY = new short[count];
        for (int i = 0; i < count; i++) {
            chars[i] = data.readShort();
            originX[i] = data.readShort();
            originY[i] = data.readShort();
            advances[i] = data.readShort();
            heights[i] = data.readShort();
            offsetX[i] = data.readShort();
            offsetY[i] = data.readShort();
        }
        data.close();
    }

    /**
     * Draws text from offset for length characters at a MIDP anchor; in bitmap mode the anchor is
     * applied by shifting the start point, and each glyph is always drawn top-left.
     */
    public final void draw(Graphics graphics, Config screen, String text, int offset, int length, int x, int y, int anchor) {
        if (mode == 0) {
            // Graphics text calls do not accept VCENTER (2), so it becomes TOP with the same
            // horizontal part: LEFT gives 20, HCENTER gives 17, and any other horizontal part,
            // including none, gives 24 (TOP|RIGHT). y then moves up half a line, e.g. height 12 at
            // y 50 draws its top at 44.
            if ((anchor & 2) != 0) {
                if ((anchor & 4) != 0) {
                    anchor = 20;
                } else if ((anchor & 1) != 0) {
                    anchor = 17;
                } else {
                    anchor = 24;
                }
                y -= height / 2;
            }
            graphics.setFont(font);
            // Four copies offset one pixel left, right, up and down go under the main text to form
            // an outline.
            if (shadowColor >= 0) {
                graphics.setColor(shadowColor);
                graphics.drawSubstring(text, offset, length, x - 1, y, anchor);
                graphics.drawSubstring(text, offset, length, x + 1, y, anchor);
                graphics.drawSubstring(text, offset, length, x, y - 1, anchor);
                graphics.drawSubstring(text, offset, length, x, y + 1, anchor);
            }
            graphics.setColor(color);
            graphics.drawSubstring(text, offset, length, x, y, anchor);
            return;
        }
        // clipRect below only narrows the clip, so the caller's clip is saved here and restored
        // after each glyph.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int xShift = 0;
        int yShift = 0;
        // HCENTER moves the start left by half the measured width and RIGHT by the whole width,
        // e.g. width 30 centred at x 100 starts at 85; VCENTER and BOTTOM (0x20) shift up by half
        // or all of the line height.
        if ((anchor & 1) != 0) {
            xShift = -measure(text, offset, length) / 2;
        } else if ((anchor & 8) != 0) {
            xShift = -measure(text, offset, length);
        }
        if ((anchor & 2) != 0) {
            yShift = -(height / 2);
        } else if ((anchor & 0x20) != 0) {
            yShift = -height;
        }
        int end = offset + length;
        for (; offset < end; offset++) {
            int glyph = charIndex(text.charAt(offset));
            short originXValue = originX[glyph];
            short originYValue = originY[glyph];
            short glyphWidth = advances[glyph];
            short glyphHeight = heights[glyph];
            int drawX = x - originXValue + offsetX[glyph] + xShift;
            int drawY = y - originYValue + offsetY[glyph] + yShift;
            // The clip is the glyph's cell on screen, so drawing the whole image at drawX, drawY
            // shows only the part at originX, originY.
            graphics.clipRect(x + offsetX[glyph] + xShift, y + offsetY[glyph] + yShift, glyphWidth, glyphHeight);
            screen.drawImage(graphics, imageIndex, drawX, drawY, 20);
            // Same advance as measure, so a right or centre shift computed there lines up
            // with what is drawn.
            xShift += advances[glyph] + offsetX[glyph];
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final int measure(String text) {
        return measure(text, 0, text.length());
    }

    /**
     * In bitmap mode sums advance plus offsetX per character; an empty range gives 0.
     */
    public final int measure(String text, int offset, int length) {
        if (mode == 0) {
            return font.substringWidth(text, offset, length);
        }
        int width = 0;
        int end = offset + length;
        for (; offset < end; offset++) {
            int glyph = charIndex(text.charAt(offset));
            width += advances[glyph] + offsetX[glyph];
        }
        return width;
    }

    /**
     * Linear search by character code; a character absent from the table falls back to glyph 0
     * rather than failing.
     */
    private int charIndex(char c) {
        for (int index = 0; index < chars.length; index++) {
            if ((short) c == chars[index]) {
                return index;
            }
        }
        return 0;
    }

    public TextFont() {
    }

    // Reads an animation resource; every animation is registered with the given image index.
    public static Frame load(String path, int imageIndex) {
        try {
            Frame data = new Frame();
            DataInputStream stream = new DataInputStream(data.getClass().getResourceAsStream(path));
            short[] imageSizes;
            short[] modules;
            short[] frameParts;
            short[] frameRanges;
            short[] animFrames;
            int[] boxes;
            int[] markers;
            int[] anchors;
            int[] areas;
            short[] offsets;
            try {
                // A leading short and a UTF string are read and discarded as a header.
                stream.readShort();
                stream.readUTF();
                byte imageCount = stream.readByte();
                // Two shorts per image, stored interleaved at 2i and 2i+1.
                imageSizes = new short[imageCount << 1];
                for (int i = 0; i < imageCount; i++) {
                    imageSizes[i << 1] = stream.readShort();
                    imageSizes[(i << 1) + 1] = stream.readShort();
                }
                short moduleCount = stream.readShort();
                // Four values per module; the second is read as a single byte.
                modules = new short[moduleCount << 2];
                for (int i = 0; i < moduleCount; i++) {
                    modules[i << 2] = stream.readShort();
                    modules[(i << 2) + 1] = stream.readByte();
                    modules[(i << 2) + 2] = stream.readShort();
                    modules[(i << 2) + 3] = stream.readShort();
                }
                // The total part slot count comes first, so frameParts is sized before any frame
                // is read.
                frameParts = new short[stream.readShort()];
                short frameCount = stream.readShort();
                short partIndex = 0;
                frameRanges = new short[frameCount << 1];
                for (int i = 0; i < frameCount; i++) {
                    // frameRanges keeps each frame's first and last part slot, both inclusive; a
                    // first frame of two parts spans 0 to 7, and the next frame starts at 8.
                    frameRanges[i << 1] = partIndex;
                    short partCount = stream.readShort();
                    for (int j = 0; j < partCount; j++) {
                        frameParts[partIndex++] = stream.readShort();
                        frameParts[partIndex++] = stream.readShort();
                        frameParts[partIndex++] = stream.readShort();
                        frameParts[partIndex++] = stream.readByte();
                    }
                    frameRanges[(i << 1) + 1] = (short) (partIndex - 1);
                }
                short animFrameCount = stream.readShort();
                byte animationCount = stream.readByte();
                // Four shorts per animation step across all animations, packed end to end.
                animFrames = new short[animFrameCount << 2];
                short animFrameIndex = 0;
                short[] animStarts = new short[animationCount];
                short animStart = 0;
                for (int i = 0; i < animationCount; i++) {
                    animStarts[i] = animStart;
                    short stepCount = stream.readShort();
                    for (int j = 0; j < stepCount; j++) {
                        animFrames[animFrameIndex++] = stream.readShort();
                        animFrames[animFrameIndex++] = stream.readShort();
                        animFrames[animFrameIndex++] = stream.readShort();
                        animFrames[animFrameIndex++] = stream.readShort();
                    }
                    animStart += stepCount;
                    // Each animation adds one record holding imageIndex followed by two -1 values.
                    data.imageList.addElement(new int[]{imageIndex, -1, -1});
                }
                short boxCount = stream.readShort();
                // Boxes and areas take five ints each (four shorts then an int), markers and
                // anchors three each (two shorts then an int), and offsets two shorts each.
                boxes = new int[boxCount * 5];
                for (int i = 0; i < boxCount; i++) {
                    boxes[i * 5] = stream.readShort();
                    boxes[i * 5 + 1] = stream.readShort();
                    boxes[i * 5 + 2] = stream.readShort();
                    boxes[i * 5 + 3] = stream.readShort();
                    boxes[i * 5 + 4] = stream.readInt();
                }
                short markerCount = stream.readShort();
                markers = new int[markerCount * 3];
                for (int i = 0; i < markerCount; i++) {
                    markers[i * 3] = stream.readShort();
                    markers[i * 3 + 1] = stream.readShort();
                    markers[i * 3 + 2] = stream.readInt();
                }
                short anchorCount = stream.readShort();
                anchors = new int[anchorCount * 3];
                for (int i = 0; i < anchorCount; i++) {
                    anchors[i * 3] = stream.readShort();
                    anchors[i * 3 + 1] = stream.readShort();
                    anchors[i * 3 + 2] = stream.readInt();
                }
                short areaCount = stream.readShort();
                areas = new int[areaCount * 5];
                for (int i = 0; i < areaCount; i++) {
                    areas[i * 5] = stream.readShort();
                    areas[i * 5 + 1] = stream.readShort();
                    areas[i * 5 + 2] = stream.readShort();
                    areas[i * 5 + 3] = stream.readShort();
                    areas[i * 5 + 4] = stream.readInt();
                }
                short offsetCount = stream.readShort();
                offsets = new short[offsetCount << 1];
                for (int i = 0; i < offsetCount; i++) {
                    offsets[i << 1] = stream.readShort();
                    offsets[(i << 1) + 1] = stream.readShort();
                }
            } catch (Exception e) {
                throw e;
            } finally {
                stream.close();
            }
            // Fields are assigned only after the whole resource has parsed, so a failure never
            // returns partly filled data.
            data.sequenceRanges = imageSizes;
            data.imageRects = modules;
            data.commandRanges = frameRanges;
            data.commands = frameParts;
            data.frameData = animFrames;
            data.arcData = boxes;
            data.lineData = markers;
            data.rectData = anchors;
            data.roundRectData = areas;
            data.imageOffsets = offsets;
            return data;
        } catch (Throwable thrown) {
            // Written as a throw so the compiler sees the method end; rethrow itself throws the
            // original throwable unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; the
        // RuntimeException return type is never produced.
        throw (T) thrown;
    }
}
