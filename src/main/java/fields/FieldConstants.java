/*
 * Static tables of FIT base types keyed by type number. SIZES gives the byte size, INVALID_VALUES
 * the value that marks a missing field, and MIN_VALUES and MAX_VALUES the valid range. The static
 * block fills the three maps once, when the class loads.
 */
package fields;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * FIT base types: byte sizes by type number (low five bits), valid ranges and invalid values.
 */
public final class FieldConstants {

    /**
     * Indexed by the type's low five bits: type 131 gives index 3 and size 2, type 134 gives index
     * 6 and size 4.
     */
    public static final int[] SIZES = {1, 1, 1, 2, 2, 4, 4, 1, 4, 8, 1, 2, 4, 1, 8, 8, 8};

    /**
     * Unsigned 8-bit and 32-bit invalid values are held in the next wider wrapper (Short, Long),
     * because 0xFF and 0xFFFFFFFF do not fit their signed size.
     */
    public static final Short ENUM_INVALID = 0xFF;
    public static final Byte SINT8_INVALID = 0x7F;
    public static final Short UINT8_INVALID = 0xFF;
    public static final Short SINT16_INVALID = 0x7FFF;
    public static final int UINT16_INVALID = 0xFFFF;
    public static final int SINT32_INVALID = 0x7FFFFFFF;
    public static final Long UINT32_INVALID = 0xFFFFFFFFL;
    public static final long SINT64_INVALID = 0x7FFFFFFFFFFFFFFFL;
    /**
     * Both floating-point invalid values have every bit set, a pattern that reads as NaN.
     */
    public static final float FLOAT32_INVALID = Float.intBitsToFloat(0xFFFFFFFF);
    public static final double FLOAT64_INVALID = Double.longBitsToDouble(0xFFFFFFFFFFFFFFFFL);
    public static final Short UINT8Z_INVALID = 0;
    public static final int UINT16Z_INVALID = 0;
    public static final Long UINT32Z_INVALID = 0L;
    /**
     * 2^64 - 1 needs a BigInteger, since a long holds at most 2^63 - 1.
     */
    public static final BigInteger UINT64_INVALID = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);
    public static final BigInteger UINT64Z_INVALID = BigInteger.ZERO;
    public static final Short BYTE_INVALID = 0xFF;

    public static final HashMap<Integer, Object> INVALID_VALUES = new HashMap<>();
    public static final HashMap<Integer, Number> MIN_VALUES = new HashMap<>();
    public static final HashMap<Integer, Number> MAX_VALUES = new HashMap<>();

    static {
        // Flat pairs of type number and invalid value; the keys autobox to Integer, so the cast in
        // the loop holds.
        Object[] invalid = {0, ENUM_INVALID, 1, SINT8_INVALID, 2, UINT8_INVALID, 131, SINT16_INVALID,
                132, UINT16_INVALID, 133, SINT32_INVALID, 134, UINT32_INVALID, 7, "", 136, FLOAT32_INVALID,
                137, FLOAT64_INVALID, 10, UINT8Z_INVALID, 139, UINT16Z_INVALID, 140, UINT32Z_INVALID,
                13, BYTE_INVALID, 142, SINT64_INVALID, 143, UINT64_INVALID, 144, UINT64Z_INVALID};
        for (int i = 0; i < invalid.length; i += 2)
            INVALID_VALUES.put((Integer) invalid[i], invalid[i + 1]);
        // Flat triples of type, minimum and maximum. Type 132 runs from 0 to 65534, one below its
        // invalid 65535, and types 10, 139 and 140 start at 1 because 0 is their invalid value.
        // Types 7, 143 and 144 have no range.
        Number[] ranges = {0, 0, 254, 1, -127, 127, 2, 0, 254, 131, -32767, 32767, 132, 0, 65534,
                133, -2147483647, 2147483647, 134, 0, 4294967294L, 136, -Float.MAX_VALUE, Float.MAX_VALUE,
                137, -Double.MAX_VALUE, Double.MAX_VALUE, 10, 1, 255, 139, 1, 65535, 140, 1, 4294967295L,
                13, 0, 254, 142, -9223372036854775807L, 9223372036854775806L};
        for (int i = 0; i < ranges.length; i += 3) {
            // The key is turned back into an int; the bounds keep their own boxed type (Integer,
            // Long, Float or Double).
            MIN_VALUES.put(ranges[i].intValue(), ranges[i + 1]);
            MAX_VALUES.put(ranges[i].intValue(), ranges[i + 2]);
        }
    }
}
