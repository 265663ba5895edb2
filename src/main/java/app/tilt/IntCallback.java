/*
 * Declares a single-method callback that receives one int value.
 */
package app.tilt;

public interface IntCallback {
    void onValue(int val);
}
