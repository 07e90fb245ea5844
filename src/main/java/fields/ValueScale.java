/*
 * A mutable holder whose defaults, scale 1 and offset 0, leave a raw value unchanged.
 */
package fields;

/**
 * Scale and offset of a sub-field: value = raw / scale - offset. type picks the invalid value.
 */
public final class ValueScale {

    public double scale = 1.0;
    public double offset = 0.0;
    public int type;
}
