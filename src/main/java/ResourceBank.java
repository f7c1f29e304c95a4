/*
 * Loads resources on demand from a descriptor table and path list and caches one object per
 * resource id. The first time an id is asked for, ensureLoaded builds it through createResource,
 * using the given language slot or falling back to slot 6. The typed getters then only cast the
 * cached object, so they must follow ensureLoaded for the same id or they return null.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

public final class ResourceBank {
	Object[] cache;
	byte[] refCounts;
	int[] ids;
	int size;
	int cursor;

	boolean loaded;

	int[][][] descriptors;
	private String[] paths;

	public ResourceBank(int[][][] descriptors, String[] paths) {
		this.descriptors = descriptors;
		this.paths = paths;
		// Both arrays are sized by resource count, so a resource id indexes cache and refCounts
		// directly.
		final int numResources = descriptors.length;
		cache = new Object[numResources];
		refCounts = new byte[numResources];
	}

	final void ensureLoaded(int id, int languageId) {
		// A nonzero count means the entry was already built, so repeat calls return at once. The
		// count is set even when creation yielded null, so a failed load is not retried.
		if (refCounts[id] == 0) {
			int[] def;
			// Fall back to the language-independent entry when no translation is defined
			if ((def = descriptors[id][languageId]) == null) {
				languageId = 6;
				def = descriptors[id][6];
			}
			cache[id] = createResource(id, languageId, def);
			refCounts[id]++;
		}
	}

	private Object createResource(int id, int languageId, int[] def) {
		Object res = null;
		int type = def[0];
		TextFont font;
		try {
			switch (type) {
			case 1: // Image
				res = Image.createImage(paths[def[1]]);
				break;
			case 2: // Music/Midi
				MidiPlayer soundPlayer = new MidiPlayer();
				if ((def = descriptors[id][languageId]) == null) {
					languageId = 6;
					def = descriptors[id][languageId];
				}
				String soundResource;
				int soundType;
				switch (soundType = def[0]) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 5:
					soundResource = paths[def[1]];
					break;
				case 4:
					switch (soundType = def[1]) {
					case 0:
						soundResource = null;
						break;
					case 1:
						soundResource = paths[def[2]];
						break;
					default:
						throw new RuntimeException("Unknown font type. fontType=" + soundType);
					}
					break;
				default:
					throw new RuntimeException("Unknown resource type. resId=" + id + ", languageId=" + languageId + ", resType=" + soundType);
				}
				soundPlayer.init(soundResource);
				res = soundPlayer;
				break;
			case 3: // TextFont
				String filename = paths[def[1]];
				res = TextFont.load(filename, def[2]);
				break;
			case 4: // Font
				font = null;
				// Subtype 0 builds the font from five numbers, and subtype 1 builds it from a
				// stream plus an image id. Any other subtype leaves the result null.
				switch (def[1]) {
				case 0: // built from parameters
					font = new TextFont(def[2], def[3], def[4], def[5],
							def[6]);
					break;
				case 1: // loaded from a resource file
					InputStream fontStream = getClass().getResourceAsStream(
							paths[def[2]]);
					font = new TextFont(fontStream, def[3]);
					break;
				}
				res = font;
				break;
			case 5: // Text
				res = readTextLines(def);
				break;
			}
		} catch (Exception e) {
			// Errors are ignored; the resource stays null
		}
		return res;
	}

	private String[] readTextLines(int[] def) throws IOException {
		int i = 0;
		int pathIndex = def[1];
		// A file with more lines than this count makes the write run past the array, which
		// createResource catches, leaving the resource null. Fewer lines leave trailing nulls.
		int numStrings = def[2];
		String[] res = new String[numStrings];
		InputStreamReader input = new InputStreamReader(getClass()
				.getResourceAsStream(paths[pathIndex]), "UTF-8");
		String line = null;
		try {
			while ((line = FixedMath.readLine(input)) != null) {
				res[i++] = line;
			}
		} finally {
			input.close();
		}
		return res;
	}

	public final TextFont getSprite(int f) {
		// -1 means no resource. Any other id returns whatever ensureLoaded cached: null if it was
		// never loaded, or a ClassCastException if the entry is of another type.
		if (f == -1) {
			return null;
		}
		return (TextFont) cache[f];
	}

	public final Image getImage(int i) {
		if (i == -1) {
			return null;
		}
		return (Image) cache[i];
	}

	public final MidiPlayer getPlayer(int t) {
		if (t == -1) {
			return null;
		}
		return (MidiPlayer) cache[t];
	}

}
