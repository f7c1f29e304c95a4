/*
 * Holds the tables an AnimatedSprite reads: step ranges, four-short step records, draw commands,
 * and per-command shape and image data.
 */
import java.util.Vector;

public final class Frame {
    public short[] sequenceRanges;
    public short[] frameData;
    public short[] commands;
    public short[] imageRects;
    public int[] arcData;
    public int[] lineData;
    public int[] rectData;
    public int[] roundRectData;
    public short[] imageOffsets;
    short[] commandRanges;
    Vector imageList = new Vector();

    protected Frame() {
    }
}
