/*
 * The package-private factory methods return a new default or alternate GestureDetector on each
 * call.
 */
package app.gesture.factory;

public abstract class GestureFactory {


    static GestureDetector newDefault() {
        return new DefaultGestureDetector();
    }

    static GestureDetector newAlternate() {
        return new AlternateGestureDetector();
    }
}
