/*
 * Supplies one float on demand; Services hands out a FixedValue as its shared instance.
 */
package app.config;

public interface ValueSource {
    float getValue();
}
