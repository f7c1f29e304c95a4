// Constant lookup tables
public abstract class GameData {

	// keypad key codes
	public static final int[] keyCodes = {-20, -21, -22, -1, -6, -2, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35};

	// ordered key label display
	public static final int[] bindableKeys = {50, 56, 54, 52, 53, 48, 49, 51, 55, 57, 42, 35};

	/**
	 * Twelve entries, one for each position of bindableKeys and keyNames; the values run from 67 to
	 * 78 with 69 and 70 swapped.
	 */
	public static final int[] keyLabelIds = {67, 68, 70, 69, 71, 72, 73, 74, 75, 76, 77, 78};

	// key label strings
	public static final String[] keyNames = {"2", "8", "6", "4", "5", "0", "1", "3", "7", "9", "*", "#"};

	// game action keys paired with their numeric keypad equivalents
	public static final int[][] keyAliases = {{-20, 53}, {-2, 52}, {-5, 54}};

	/**
	 * Nine values in strictly falling order, so a higher index always gives a smaller value, and
	 * any index above 8 is out of range.
	 */
	public static final int[] fallDelays = {2500, 2000, 1700, 1300, 900, 650, 400, 300, 200};
	public static final int[] layerColors = {6487892, 16777072, 16717591, 7039992, 9581499,
								 14781971, 5354979, 9185415, 12233747, 3947654};

	public static final int[] indexPair = {5, 4};

	static {
		int[] swapB = {7, 4};
	}

	/**
	 * itemMessages holds the seven values 82 to 88; bonusImageIds the seven values 61 to 67, which
	 * also appear in gameSequence and close selectSequence.
	 */
	public static final int[] itemMessages = {82, 83, 84, 85, 86, 87, 88};
	public static final int[] bonusImageIds = {61, 62, 63, 64, 65, 66, 67};

	/**
	 * Not final, so the reference can be reassigned at run time; even slots count 0 to 6 in order,
	 * and each odd slot holds a value from 30 to 36.
	 */
	public static int[] textPairs = {0, 36, 1, 32, 2, 34, 3, 33, 4, 35, 5, 31, 6, 30};

	public static final int[] flagImageIds = {13, 14, 15, 17, 16, 18};
	/**
	 * A permutation of 0 to 5 that interleaves the first half with the second: 0, 3, 1, 4, 2, 5.
	 */
	public static final int[] flagLanguages = {0, 3, 1, 4, 2, 5};

	// upper-case character set
	public static final char[] upperLetters = {'_', 'A', 'B', 'C', 'D', 'E', 'F',
		'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
		'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9'};

	// lower-case character set
	public static final char[] lowerLetters = {'_', 'a', 'b', 'c', 'd', 'e', 'f',
		'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't',
		'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9'};

	/**
	 * The same six codes as flagImageIds with 13 moved from first to fifth place; this exact sequence
	 * also closes gameSequence.
	 */
	public static final int[] introSequence = {14, 15, 17, 16, 13, 18};

	public static final int[] menuSequence = {3};
	public static final int[] clickSequence = {6, 7};

	public static final int[] hudSequence = {-1, -1, -1, 0, 1, 2};

	public static final int[] tutorialSequence = {5, 4};

	static {
		int[] swapA = {7, 4};
	}

	public static final int[] gameSequence = {19, 20, 46, 53, 54, 55, 56, 57, 58, 59,
		60, 61, 62, 63, 64, 65, 66, 67, 42, 43, 48, 49, 14, 15, 17, 16, 13, 18};

	public static final int[] selectSequence = {10, 11, 12, 8, 9, -1, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 41, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 47, 44, 45, 50, 51, 52, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67};

	public static final int[] extraSequence = {};

	// offset tables
	private static int[] stepZero = {0, 0, 0};
	/**
	 * Each step table is a run of triples that starts with 0, 0, 0; stepY, for instance, reads
	 * (0,0,0), (0,1,0), (0,2,0).
	 */
	private static int[] stepX = {0, 0, 0, 1, 0, 0};
	private static int[] stepY = {0, 0, 0, 0, 1, 0, 0, 2, 0};
	private static int[] stepZ = {0, 0, 0, 1, 0, 0, 0, 1, 0};
	private static int[] stepDiag = {0, 0, 0, 0, -1, 0, 1, 0, 0, 2, 0, 0};
	private static int[] stepDiagA = {0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 1, 0};
	private static int[] stepDiagB = {0, 0, 0, 1, 0, 0, 1, 1, 0, 2, 1, 0};
	private static int[] stepDiagC = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};
	/**
	 * Shares its four arrays with the first four entries of allDirections, so changing an element
	 * through either group changes the other.
	 */
	private static int[][] directions = {
		stepZero, stepX, stepY, stepZ
	};
	// extended offset table
	private static int[][] allDirections = {
		stepZero, stepX, stepY, stepZ,
		stepDiag, stepDiagA, stepDiagB, stepDiagC
	};

	/**
	 * A permutation of 0 to 7 that swaps 3 and 6; its length matches the eight tables in
	 * allDirections.
	 */
	public static final int[] pieceIcons = {0, 1, 2, 6, 4, 5, 3, 7};

	// offset table groups
	public static final int[][][] directionTables = {allDirections, directions};
	public static final int[] pieceSetNameIds = {50, 49};
	public static final int startSound = -1;
}
