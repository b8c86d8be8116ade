/*
 * Checks that MyMathVector.getAngle gives a signed angle in degrees between two vectors, against a
 * base vector running from (0, 0) to (10, 0).
 */
package jp.co.fenrovex.ic.eos.eosremote;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyMathVectorTest {

    @Test
    public void twoFingerTwistAngleIsSignedDegreesClockwiseOnScreen() {
        MyMathVector base = new MyMathVector(0, 0, 10, 0);
        // The tolerance of 1e-4 absorbs float rounding; one case must come out positive and the
        // other negative, so the sign is tested along with the size.
        assertEquals(90f, new MyMathVector(5, 5, 5, 15).getAngle(base), 1e-4f);
        assertEquals(-45f, new MyMathVector(0, 0, 10, -10).getAngle(base), 1e-4f);
    }
}
