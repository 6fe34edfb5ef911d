/*
 * Offers a single static method with an empty body, so calling it has no effect.
 */
package app.ride;

public abstract class NoOpHelper {
    static public void doNothing() {

    }
}
