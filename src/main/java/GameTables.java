/**
 * Holds constant lookup tables for the game: key code lists, delay steps, colours, index sequences
 * and small block shapes built from coordinate triples.
 */
public abstract class GameTables {

    public static final int[] keyCodes = {-5, -6, -7, -1, -2, -3, -4, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};
    /**
     * digitKeys, altKeyCodes and keyLabels are parallel twelve-entry tables; keyLabels[i] is the
     * printed form of digitKeys[i].
     */
    public static final int[] digitKeys = {'2', '8', '6', '4', '5', '0', '1', '3', '7', '9', '*', '#'};
    public static final int[] altKeyCodes = {'C', 'D', 'F', 'E', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N'};
    public static final String[] keyLabels = {"2", "8", "6", "4", "5", "0", "1", "3", "7", "9", "*", "#"};
    public static final int[][] keyMappings = {{-5, '5'}, {-3, '4'}, {-4, '6'}};
    /**
     * Nine values in strictly decreasing order, so a larger index yields a shorter delay.
     */
    public static final int[] delays = {2500, 2000, 1700, 1300, 900, 650, 400, 300, 200};
    public static final int[] colors = {6487892, 16777072, 16717591, 7039992, 9581499, 14781971, 5354979, 9185415, 12233747, 3947654};
    public static final int[] indexPair = {8, 7};
    public static final int[] rowKeys = {'R', 'S', 'T', 'U', 'V', 'W', 'X'};
    public static final int[] rowKeysAlt = {'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    /**
     * Interleaved pairs: the indexes 0 to 6, each followed by a code; unlike its neighbours this
     * array is not final.
     */
    public static int[] keyPairs = {0, '$', 1, ' ', 2, '"', 3, '!', 4, '#', 5, '\u001F', 6, '\u001E'};
    public static final int[] sizes = {15, 16, 17, 19, 18, 20};
    public static final int[] order = {0, 3, 1, 4, 2, 5};
    /**
     * Parallel 37-entry alphabets that differ only in letter case: '_' at 0, letters at 1 to 26,
     * digits at 27 to 36.
     */
    public static final char[] upperChars = {'_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public static final char[] lowerChars = {'_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * The same six values as sizes in another order; they also end the transitions table.
     */
    public static final int[] sequence = {16, 17, 19, 18, 15, 20};
    public static final int[] single = {6};
    public static final int[] pairNines = {9, 10};
    public static final int[] indexes = {0, 1, 2, 3, 4, 5};
    public static final int[] pairEights = {8, 7};
    public static final int[] transitions = {21, 22, 61, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 49, 50, 63, 64, 16, 17, 19, 18, 15, 20};
    public static final int[] actions = {13, 14, -1, 11, 12, -1, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 48, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 62, 51, 52, 53, 54, 55, 58, 56, 57, 59, 60, 65, 66, 67, 68, 69, 72, 70, 71, 73, 74, 75, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90};
    public static final int[] codes27 = {27, 23, 24, 25, 26};

    /**
     * Each shape lists its cells as consecutive triples with the first cell at 0,0,0; the third
     * value is 0 in every entry, shapes 0 to 3 have one to three cells, and shapes 4 to 7 have
     * four.
     */
    private static int[] shape0 = {0, 0, 0};
    private static int[] shape1 = {0, 0, 0, 1, 0, 0};
    private static int[] shape2 = {0, 0, 0, 0, 1, 0, 0, 2, 0};
    private static int[] shape3 = {0, 0, 0, 1, 0, 0, 0, 1, 0};
    private static int[] shape4 = {0, 0, 0, 0, -1, 0, 1, 0, 0, 2, 0, 0};
    private static int[] shape5 = {0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 1, 0};
    private static int[] shape6 = {0, 0, 0, 1, 0, 0, 1, 1, 0, 2, 1, 0};
    private static int[] shape7 = {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0};
    private static int[][] shapes = {shape0, shape1, shape2, shape3};
    private static int[][] allShapes = {shape0, shape1, shape2, shape3, shape4, shape5, shape6, shape7};
    /**
     * Permutation of 0 to 7 that swaps only 3 and 6.
     */
    public static final int[] rotation = {0, 1, 2, 6, 4, 5, 3, 7};
    /**
     * Index 0 offers all eight shapes, index 1 only the four smallest.
     */
    public static final int[][][] shapeSets = {allShapes, shapes};
    public static final int[] pairFiftyOne = {50, 49};
}
