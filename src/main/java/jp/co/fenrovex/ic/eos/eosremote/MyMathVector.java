/*
 * Stores only the difference between two points, so vectors with the same direction and length are
 * equal wherever they start. getAngle combines the cross and dot products through atan2.
 */
package jp.co.fenrovex.ic.eos.eosremote;

/**
 * A 2-D vector from (x1, y1) to (x2, y2), in screen coordinates (y grows downwards).
 */
public class MyMathVector {

    private float mX;
    private float mY;

    public MyMathVector() {
    }

    public MyMathVector(float x1, float y1, float x2, float y2) {
        set(x1, y1, x2, y2);
    }

    public void set(float x1, float y1, float x2, float y2) {
        mX = x2 - x1;
        mY = y2 - y1;
    }

    /**
     * The signed angle in degrees, -180 to 180, that turns base onto this vector. On screen a
     * positive angle is clockwise, the same sense as Matrix.postRotate. A zero vector gives 0.
     */
    public float getAngle(MyMathVector base) {
        // Example: base (1, 0) and this (0, 1), which points down on screen, give cross 1 and dot
        // 0, so the angle is 90, clockwise on screen.
        double cross = base.mX * mY - base.mY * mX;
        double dot = base.mX * mX + base.mY * mY;
        return (float) Math.toDegrees(Math.atan2(cross, dot));
    }
}
