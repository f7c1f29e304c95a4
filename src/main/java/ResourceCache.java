/*
 * Builds resources on demand and caches them by integer id, using a descriptor table indexed
 * [id][language slot] and a table of paths. acquire picks the descriptor for the requested
 * language, or slot 6 when that slot is null, and passes it to createResource. createResource
 * switches on the descriptor's first value to make an Image, a MidiPlayer, a TextFont or a String
 * array from a classpath resource. getFont and getImage then cast the cached object, so an id has
 * to be acquired before it is read.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    /**
     * Holds the caller's array itself, not a copy.
     */
    int[][][] entries;
    private String[] paths;
    /**
     * One entry per descriptor id. An entry stays null until acquire runs for that id, or stays
     * null when loading failed.
     */
    Object[] items;
    /**
     * One byte per id; acquire only loads while the count is 0.
     */
    byte[] loadCounts;
    boolean finished;
    int cursor;
    int[] sequence;
    int languageId;

    public ResourceCache(final int[][][] descriptors, final String[] paths) {
        this.entries = descriptors;
        this.paths = paths;
        final int length = descriptors.length;
        this.items = new Object[length];
        this.loadCounts = new byte[length];
    }

    /**
     * Loads only when the count is 0. Once it has been raised, later calls leave the cached object
     * as it is, even when they ask for another language.
     */
    final void acquire(final int id, final int languageId) {
        if (this.loadCounts[id] == 0) {
            int[] descriptor;
            int language;
            // When the requested language has no entry, slot 6 is used, and the language becomes 6
            // so that createResource sees the slot that was actually used.
            if ((descriptor = this.entries[id][languageId]) == null) {
                descriptor = this.entries[id][6];
                language = 6;
            }
            else {
                language = languageId;
            }
            this.items[id] = this.createResource(id, language, descriptor);
            ++this.loadCounts[id];
        }
    }

    private Object createResource(final int id, final int languageId, final int[] descriptor) {
        final int type = descriptor[0];
        Object o = null;
        // Any exception in this switch, including the RuntimeExceptions thrown below, is caught.
        // It leaves the result null, and acquire stores that null and counts the id as loaded.
        try {
            switch (type) {
                case 1: {
                    o = Image.createImage(this.paths[descriptor[1]]);
                    break;
                }
                case 2: {
                    final MidiPlayer player = new MidiPlayer();
                    int language = languageId;
                    int[] textDescriptor;
                    // Fall back to the language-independent entry
                    if ((textDescriptor = this.entries[id][language]) == null) {
                        language = 6;
                        textDescriptor = this.entries[id][6];
                    }
                    final int resType;
                    String s;
                    // Types 0 to 3 and 5 take the path from the second value. Type 4 takes it from
                    // the third value when its subtype is 1; subtype 0 passes null to init.
                    switch (resType = textDescriptor[0]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 5: {
                            s = this.paths[textDescriptor[1]];
                            break;
                        }
                        case 4: {
                            final int fontType;
                            switch (fontType = textDescriptor[1]) {
                                case 0: {
                                    s = null;
                                    break;
                                }
                                case 1: {
                                    s = this.paths[textDescriptor[2]];
                                    break;
                                }
                                default: {
                                    throw new RuntimeException(new StringBuffer().append("Unknown font type. fontType=").append(fontType).toString());
                                }
                            }
                            break;
                        }
                        default: {
                            throw new RuntimeException(new StringBuffer().append("Unknown resource type. resId=").append(id).append(", languageId=").append(language).append(", resType=").append(resType).toString());
                        }
                    }
                    player.init(s);
                    o = player;
                    break;
                }
                case 3: {
                    // The third value is handed on as it is; in the Config2 tables it is the id of
                    // the matching image descriptor.
                    o = TextFont.load(this.paths[descriptor[1]], descriptor[2]);
                    break;
                }
                case 4: {
                    TextFont font = null;
                    // Subtype 0 builds the font from five ints, and subtype 1 reads the stream at
                    // path descriptor[2] with descriptor[3]. Any other subtype returns null without an
                    // exception.
                    switch (descriptor[1]) {
                        case 0: {
                            font = new TextFont(descriptor[2], descriptor[3], descriptor[4], descriptor[5], descriptor[6]);
                            break;
                        }
                        case 1: {
                            final int pathIndex = descriptor[2];
                            final int imageIndex = descriptor[3];
                            final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.paths[pathIndex]);
                            font = new TextFont(resourceAsStream, imageIndex);
                            break;
                        }
                    }
                    o = font;
                    break;
                }
                case 5: {
                    o = this.readTextLines(descriptor);
                    break;
                }
            }
        }
        catch (Exception ex) {}
        return o;
    }

    /**
     * Fills an array sized by the descriptor's third value with UTF-8 lines from
     * FixedMath.readLine, stopping when it returns null. Entries past the last line stay null.
     * Example: 90 lines in a 96-entry array leave 6 nulls.
     */
    private String[] readTextLines(final int[] descriptor) throws IOException {
        final int pathIndex = descriptor[1];
        final String[] lines = new String[descriptor[2]];
        final InputStreamReader inputStreamReader = new InputStreamReader(this.getClass().getResourceAsStream(this.paths[pathIndex]), "UTF-8");
        int count = 0;
        String line;
        try {
            while ((line = FixedMath.readLine(inputStreamReader)) != null) {
                lines[count] = line;
                ++count;
            }
        } finally {
            inputStreamReader.close();
        }
        return lines;
    }

    /**
     * An id of -1 means no font and gives null. An id that was never acquired also gives null, and
     * a cached object of another type throws ClassCastException.
     */
    public final TextFont getFont(final int id) {
        if (id == -1) {
            return null;
        }
        return (TextFont)this.items[id];
    }

    /**
     * Same rules as getFont: -1 or an id not yet acquired gives null.
     */
    public final Image getImage(final int id) {
        if (id == -1) {
            return null;
        }
        return (Image)this.items[id];
    }
}
