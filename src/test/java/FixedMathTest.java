import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The fixed-point numbers the loading bar rests on. */
public class FixedMathTest {
    @Test
    public void toFixedKeepsWholeNumbersPastTwoThousand() {
        assertEquals(3000000000L, FixedMath.toFixed(3000));
    }
}
