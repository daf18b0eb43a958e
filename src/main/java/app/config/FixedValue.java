/*
 * getValue returns the stored value, which starts at zero; the no-argument constructor sets the
 * limit to positive infinity.
 */
package app.config;

public class FixedValue implements ValueSource {

    private float value = 0, baseline = 0, limit;

    public FixedValue() {
        this(Float.POSITIVE_INFINITY);
    }

    @Override
    public float getValue() {
        return value;
    }

    public FixedValue(float limit) {
        this.limit = limit;
    }
}
