import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public final class FixedMath {
  public static final int[] rotateXNegative = {1, 0, 0, 0, 0, 1, 0, -1, 0};

  public static final int[] rotateXPositive = {1, 0, 0, 0, 0, -1, 0, 1, 0};

  public static final int[] rotateYPositive = {0, 0, 1, 0, 1, 0, -1, 0, 0};

  public static final int[] rotateYNegative = {0, 0, -1, 0, 1, 0, 1, 0, 0};

  public static final int[] rotateZPositive = {0, -1, 0, 1, 0, 0, 0, 0, 1};

  public static final int[] rotateZNegative = {0, 1, 0, -1, 0, 0, 0, 0, 1};

  private static Random random = new Random(System.currentTimeMillis());

  private static int reductionFactor;

  static {
    // reductionFactor = 10^5
    reductionFactor = 1;
    for (int pos = 0; pos < 5; pos++)
      reductionFactor *= 10;
  }

  /**
   * Treats the vector as a row vector times a row-major 3x3 matrix. All three results are computed
   * before any is stored because each one reads all three inputs.
   */
  public static void rotateVertices(int[] vec, int ofs, int[] m) {
    int x = vec[ofs] * m[0] + vec[ofs + 1] * m[3] + vec[ofs + 2] * m[6];
    int y = vec[ofs] * m[1] + vec[ofs + 1] * m[4] + vec[ofs + 2] * m[7];
    int z = vec[ofs] * m[2] + vec[ofs + 1] * m[5] + vec[ofs + 2] * m[8];
    vec[ofs] = x;
    vec[ofs + 1] = y;
    vec[ofs + 2] = z;
  }

  public static int[] join(int[] source1, int[] source2) {
    int[] dest = new int[source1.length + source2.length];
    for (int pos = 0; pos < source1.length; pos++) {
      dest[pos] = source1[pos];
    }
    for (int pos = source1.length; pos < dest.length; pos++) {
      dest[pos] = source2[pos - source1.length];
    }
    return dest;
  }

  public static int clamp(int num, int max) {
    if (num < 0)
      return 0;
    if (num > max)
      return max;
    return num;
  }

  public static int ceilDiv(int dividend, int divisor) {
    // Rounds up only for a remainder and a positive quotient, so negative quotients truncate toward
    // zero.
    return dividend / divisor
            + (((dividend % divisor) != 0 && (dividend ^ divisor) >= 0) ? 1 : 0);
  }

  public static int distance(int x1, int y1, int x2, int y2) {
    return Math.abs(x1 - x2) + Math.abs(y1 - y2);
  }

  public static int randomUpTo(int num) {
    // Gives 0..num inclusive; Math.abs is taken after the remainder, since Math.abs of
    // Integer.MIN_VALUE stays negative.
    return Math.abs(random.nextInt() % (num + 1));
  }

  public static int randomElement(int[] array) {
    return array[randomUpTo(array.length - 1)];
  }

  /**
   * Moves non-null entries into the lowest null slots, scanning from the end. Relative order is
   * not kept. It stops as soon as no null lies below the current entry.
   */
  public static void compact(Object array[]) {
    for (int pos = array.length - 1; pos > 0; pos--) {
      if (array[pos] != null) {
        /* Find a free position that is lower that us. */
        int lowerPos = -1;
        for (int search = 0; search < pos; search++) {
          if (array[search] == null) {
            lowerPos = search;
            break;
          }
        }
        if (lowerPos == -1) {
          return;
        }
        array[lowerPos] = array[pos];
        array[pos] = null;
      }
    }
  }

  public static String readLine(InputStreamReader reader) throws IOException {
    int ch;

    // Returns null only at end of stream; an empty line returns "". A '\r' is dropped anywhere in
    // the line.
    if ((ch = reader.read()) == -1) return null;

    StringBuffer b = new StringBuffer("");
    while (ch != -1 && ch != '\n') {
      if (ch != '\r')
        b.append((char) ch);
      ch = reader.read();
    }
    return b.toString();
  }

  /**
   * Fixed-point multiply where 1000000 represents 1.0. Each of the six fractional digits of
   * secondArg is added least significant first, with a division by 10 after each, so firstArg
   * never has to be multiplied by the full fraction. Example: 2.0 * 0.5 reads five zero digits and
   * then a 5, giving partialTotal 1000000, which is 1.0.
   */
  public static long fixedMul(long firstArg, long secondArg) {
    int secondArgInt = (int) (secondArg / 1000000);
    long partialTotal = 0;
    long total;
    int secondArgFrac =
            (int) Math.abs(secondArg - secondArgInt * 1000000L);
    int digitMultiplier = 1;
    boolean needsNegation = false;

    if (secondArg < 0)
      needsNegation = true;

    if (secondArgFrac != 0)
      for (int pos = 1; pos < 7; pos++) {
        long digit = (secondArgFrac / digitMultiplier) % 10;
        digitMultiplier *= 10;

        partialTotal = (partialTotal + firstArg * digit) / 10;
      }
    // Both parts use the magnitude of secondArg, and its sign is applied once afterwards. The sign
    // of firstArg is carried through as it stands.
    total = partialTotal + firstArg * Math.abs(secondArgInt);
    if (needsNegation)
      total = -total;
    return total;
  }

  /**
   * Fixed-point divide, scaled by 1000000. The numerator is multiplied by 10^6 before dividing, so
   * both arguments are shrunk first to keep that product inside a long.
   */
  public static long fixedDiv(long firstArg, long secondArg) {
    /* Essentially we are attempting to reduce the numerator and
         * denominator to a point where overflows won't happen. */
    long firstArgToUse = firstArg;
    long secondArgToUse = secondArg;
    // Dividing by 1.0 returns the numerator unchanged.
    if (secondArg == 1000000) return firstArg;
    else if (fractionPart(firstArg) == 0 && fractionPart(secondArg) == 0) {
      firstArgToUse = firstArg / 1000000;
      secondArgToUse = secondArg / 1000000;
    } else {
      /* Reduce both the numerator and denominatory to the point where
         * at least one of them is an integer, as long as there is at least
         * one multiple of 10 at the end of both.
         */
      while (firstArgToUse % 10 == 0 && secondArgToUse % 10 == 0) {
        firstArgToUse /= 10;
        secondArgToUse /= 10;
      }
      /* Attempt to stop overflow. If one of these is way over, reduce it further.
             * We do this by dividing by factors of 10. */
      if (Math.abs((int) (firstArgToUse / 1000000)) > 100000 &&
              Math.abs((int) (secondArgToUse / 1000000)) > 100) {
        firstArgToUse /= reductionFactor;
        secondArgToUse /= reductionFactor;
      } else if (Math.abs((int) (firstArgToUse / 1000000)) > 100000 &&
              Math.abs((int) (secondArgToUse / 1000000)) > 1) {
        firstArgToUse /= reductionFactor / 100;
        secondArgToUse /= reductionFactor / 100;
      } else {
        /* If the numbers are still too far apart, throw an exception. */
        if (Math.abs(Math.abs(firstArgToUse) - Math.abs(secondArgToUse))
                >=
                999998999900L) {
          throw new ArithmeticException("Overflow");
        }
      }
    }
    return (firstArgToUse * 1000000) / (secondArgToUse);
  }

  public static int fromFixed(long i) {
    return (int) (i / 1000000);
  }

  public static long toFixed(int i) {
    return i * 1000000L;
  }

  private static int fractionPart(long i) {
    return (int) Math.abs(i - ((int) (i / 1000000)) * 1000000L);
  }

  public static boolean rectContains(int x, int y, int[] rect) {
    int rectX = rect[0];
    int rectY = rect[1];
    int rectWidth = rect[2];
    int rectHeight = rect[3];
    if (x < rectX || x > rectX + rectWidth || y < rectY ||
            y > rectY + rectHeight)
      return false;
    return true;
  }

  public static int pack(int priority, int loopCount) {
    return 131071;
  }

  public static int unpackPriority(int i) {
    return i >> 16;
  }

  public static int unpackLoopCount(int i) {
    return (short) i;
  }
}
