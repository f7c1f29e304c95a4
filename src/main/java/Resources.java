/**
 * Holds shared constant tables: key codes with their labels, timing and colour lists, id
 * orderings, two 37-character alphabets and cell-offset tables for shapes of one to four cells. It
 * has no methods, so callers index the arrays directly, and the lengths and positions are what
 * they rely on.
 */
public abstract class Resources
{
  public static final int[] softAndDigitKeys = { -5, -6, -7, -1, -2, -3, -4, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35 };
  /**
   * Each entry is the character code of the label at the same index of keyLabels, for example 56
   * is '8' at index 1.
   */
  public static final int[] keypadOrder = { 50, 56, 54, 52, 53, 48, 49, 51, 55, 57, 42, 35 };
  public static final int[] letterKeyCodes = { 67, 68, 70, 69, 71, 72, 73, 74, 75, 76, 77, 78 };
  public static final String[] keyLabels = { "2", "8", "6", "4", "5", "0", "1", "3", "7", "9", "*", "#" };
  /**
   * Each pair holds a negative code and a digit code; 53, 52 and 54 are the codes labelled "5",
   * "4" and "6" in keyLabels.
   */
  public static final int[][] keyMappings = { { -5, 53 }, { -3, 52 }, { -4, 54 } };
  public static final int[] durations = { 2500, 2000, 1700, 1300, 900, 650, 400, 300, 200 };
  public static final int[] colors = { 6487892, 16777072, 16717591, 7039992, 9581499, 14781971, 5354979, 9185415, 12233747, 3947654 };
  public static final int[] indexPairA = { 8, 7 };

  static
  {
    int[] reservedPair = { 10, 7 };
  }

  /**
   * Each entry of sevenRangeHigh is four more than the entry at the same index here, for example
   * 82 and 86.
   */
  public static final int[] sevenRangeLow = { 82, 83, 84, 85, 86, 87, 88 };
  public static final int[] sevenRangeHigh = { 86, 87, 88, 89, 90, 91, 92 };
  public static int[] modeOrder = { 0, 36, 1, 32, 2, 34, 3, 33, 4, 35, 5, 31, 6, 30 };
  public static final int[] idOrder = { 17, 18, 19, 21, 20, 22 };
  public static final int[] flagLanguages = { 0, 3, 1, 4, 2, 5 };
  /**
   * Index 0 is '_', 1 to 26 are letters and 27 to 36 are digits; lowerCharset uses the same
   * indices, so a letter keeps its index across case.
   */
  public static final char[] upperCharset = { '_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
  public static final char[] lowerCharset = { '_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
  public static final int[] shiftedIdOrder = { 18, 19, 21, 20, 17, 22 };
  public static final int[] singleIndex = { 6 };
  public static final int[] highIndexPair = { 9, 10 };
  public static final int[] identityOrder = { 0, 1, 2, 3, 4, 5 };
  public static final int[] indexPairB = { 8, 7 };

  static
  {
    int[] reservedPairCopy = { 10, 7 };
  }

  public static final int[] specialIds = { 23, 24, 63, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 51, 52, 65, 66, 18, 19, 21, 20, 17, 22 };
  public static final int[] regularIds = { 14, 15, 16, 11, 12, 13, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 64, 53, 54, 55, 56, 57, 60, 58, 59, 61, 62, 67, 68, 69, 70, 71, 74, 72, 73, 75, 76, 77, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92 };
  public static final int[] extraIds = { 29, 25, 26, 27, 28 };

  // Cell offsets, three values per cell
  private static int[] singleCell = { 0, 0, 0 };

  private static int[] domino = { 0, 0, 0, 1, 0, 0 };

  /**
   * Three values per cell give nine values for three cells at (0,0), (0,1) and (0,2), a straight
   * line; the third value is 0 in every table here.
   */
  private static int[] lineTriomino = { 0, 0, 0, 0, 1, 0, 0, 2, 0 };

  private static int[] cornerTriomino = { 0, 0, 0, 1, 0, 0, 0, 1, 0 };

  private static int[] lTetromino = { 0, 0, 0, 0, -1, 0, 1, 0, 0, 2, 0, 0 };

  private static int[] tTetromino = { 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 1, 0 };

  private static int[] sTetromino = { 0, 0, 0, 1, 0, 0, 1, 1, 0, 2, 1, 0 };

  private static int[] squareTetromino = { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0 };

  /**
   * Holds the same array objects as the first four entries of allTables, not copies.
   */
  private static int[][] basicTables = { singleCell, domino, lineTriomino, cornerTriomino };

  private static int[][] allTables = { singleCell, domino, lineTriomino, cornerTriomino, lTetromino, tTetromino, sTetromino, squareTetromino };

  /**
   * A permutation of the eight indices of allTables that swaps 3 and 6 and keeps the rest.
   */
  public static final int[] mirrorOrder = { 0, 1, 2, 6, 4, 5, 3, 7 };

  public static final int[][][] tableSets = { allTables, basicTables };

  public static final int[] keyCodePair = { 50, 49 };
}
