/*
 * Holds a field's values in a list and converts them between raw stored numbers, scaled user
 * values and a big-endian byte encoding. Subclasses supply the type code, scale, offset and name.
 * The type code selects the width and signedness used by readValues, writeValue, addDouble and
 * setValue. getScaledValue and setValue are inverses around scale and offset, and checkRange turns
 * out-of-range input into the type's invalid value. The list methods cast data to ArrayList, so
 * they need an instance built by a list-creating constructor.
 */
package app.dialog;

import android.app.Activity;
import android.text.Html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;

import loader.TrackLoader;
import support.StringUtil;
import fields.FieldConstants;
import fields.PageLayout;
import fields.ValueScale;

public abstract class FieldValue {

	/**
	 * Its runtime class depends on the constructor: an ArrayList of values, a TrackLoader or a
	 * DialogBuilder. Each method casts it to the class it needs.
	 */
	public Object data;

	/**
	 * Mode 2 starts an empty value list. Any other mode stores a TrackLoader built with this
	 * object, which startWorker starts later.
	 */
	public FieldValue(int mode) {

		switch (mode) {

		case 2 :
			data = new ArrayList<Object>();
			break;

		default :
			data = new TrackLoader(0, this);
			break;
		}
	}

	/**
	 * Copies the element references into a new list, so later adds or removals on either list do
	 * not affect the other. A null source gives an empty list.
	 */
	public FieldValue(FieldValue fieldValue) {

		data = new ArrayList<Object>();
		
		if (fieldValue != null) {
			
			ArrayList<Object> list = (ArrayList<Object>) fieldValue.data;
			
			for (Object obj: list)
				((ArrayList<Object>) data).add(obj);
		}
	}

	/**
	 * Here data holds a dialog rather than a list. The HTML text is reduced to plain text for the
	 * message. The negative button is labelled OK and the positive button Cancel, and they hand
	 * codes 0 and 1 to OptionClickListener.
	 */
	public FieldValue(Activity activity, String title, String text) {

		data = new DialogBuilder(activity, title);
		((DialogBuilder) data).message = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();

		((DialogBuilder) data).setNegativeButton(
			"OK", new OptionClickListener(this, 0));
		((DialogBuilder) data).setPositiveButton(
			"Cancel", new OptionClickListener(this, 1));
	}

	// Values outside the type's range (or not parsable) become the type's invalid value

	public static Object checkRange(Integer type, Object value) {

		// Types lacking either bound skip the check and return the value unchanged. Comparison
		// uses a BigDecimal built from each toString, so Long, Double and BigInteger values
		// compare exactly. For example, bounds of 0 and 255 turn 256 into the invalid value, while
		// 255 passes. The value must not be null when both bounds exist.
		if (FieldConstants.MIN_VALUES.get(type) != null &&
			FieldConstants.MAX_VALUES.get(type) != null) {

			try {
				BigDecimal fmin = new BigDecimal(FieldConstants.MIN_VALUES.get(type).toString());
				BigDecimal fmax = new BigDecimal(FieldConstants.MAX_VALUES.get(type).toString());

				BigDecimal fval = new BigDecimal(value.toString());

				if (fval.compareTo(fmin) < 0) return FieldConstants.INVALID_VALUES.get(type);
				if (fval.compareTo(fmax) > 0) return FieldConstants.INVALID_VALUES.get(type);
			}
			catch (NumberFormatException numberFormatException) {

				return FieldConstants.INVALID_VALUES.get(type);
			}
		}
		
		return value;
	}

	/**
	 * An interrupt ends the sleep early and is swallowed; Thread.sleep clears the interrupt flag
	 * when it throws.
	 */
	public static void pause(int delay) {

		try {

			Thread.sleep(delay);
		}
		catch (InterruptedException interruptedException) {

		}
	}

	/**
	 * Rounds to the nearest whole number and narrows by type, keeping only the low bits: 300.4
	 * rounds to 300, and a byte cast gives 44. Type 7 stores the decimal text, types 136 and 137
	 * store the Double as is, and unlisted types add nothing.
	 */
	public void addDouble(Double value) {

		switch (getType()) {

		case 1 :
			((ArrayList<Object>) data).add((byte) Math.round(value));
			break;
		
		case 0 :
		case 2 :
		case 10 :
		case 13 :
		case 131 :
			((ArrayList<Object>) data).add((short) Math.round(value));
			break;

		case 132 :
		case 133 :
		case 139 :
			((ArrayList<Object>) data).add((int) Math.round(value));
			break;
			
		case 134 :
		case 140 :
			((ArrayList<Object>) data).add(Math.round(value));
			break;
		
		case 7 :
			((ArrayList<Object>) data).add(value.toString());
			break;
		
		case 136 :
			((ArrayList<Object>) data).add(value);
			break;
			
		case 137 :
			((ArrayList<Object>) data).add(value);
			break;
		
		default :
			break;
		}
	}

	/**
	 * For type 7, a number is taken as a character code and appended to the first string, so "ab"
	 * plus 99 becomes "abc". A missing or invalid first value starts from an empty string. Every
	 * other value is appended as a new list element.
	 */
	public void addValue(Object value) {

		if ((value instanceof Number) && (getType() == 7)) {
			
			Object stringValue = getScaledValue(null);
			
			stringValue = ((stringValue == null) ||
				FieldConstants.INVALID_VALUES.get(getType()).equals(stringValue)) ?
					null : stringValue.toString();

			if (stringValue == null) stringValue = "";
			stringValue = StringUtil.builderOf((String) stringValue);

			((StringBuilder) stringValue).append(String.valueOf((char) ((Number) value).intValue()));
				
			setValue(stringValue.toString(), null);
		}
		else ((ArrayList<Object>) data).add(value);
	}

	// Return size encoded data

	public int encodedSize() {

		int	size = 0;

		// Fixed-width types multiply the count by the width at SIZES[type & 0x1f], so type 132
		// uses index 4. Type 7 counts each string's UTF-8 bytes plus one terminator, so "é" adds
		// 3. Other types report 0.
		switch (getType()) {

		case 0 :
		case 1 :
		case 2 :
		case 10 :
		case 13 :
		case 131 :
		case 132 :
		case 133 :
		case 134 :
		case 136 :
		case 137 :
		case 139 :
		case 140 :
		case 142 :
		case 143 :
		case 144 :
			
			size = ((ArrayList<Object>) data).size() *
				FieldConstants.SIZES[getType() & 0x1f];

			break;
		
		case 7 :
			
			for (Object obj: (ArrayList<Object>) data)
				try { size += obj.toString().getBytes("UTF-8").length + 1; }
				catch (UnsupportedEncodingException unsupportedEncodingException) {}

			break;

		default :

			break;
		}
		
		return size;
	}

	/**
	 * Looks only at the first element and returns null for an empty list. A passed ValueScale
	 * overrides this field's scale, offset and type. Non-numbers come back unchanged, and a number
	 * equal to the invalid value stays raw. Any other number becomes raw / scale - offset: raw
	 * 3000 with scale 5 and offset 500 gives 100.
	 */
	public Object getScaledValue(ValueScale valueScale) {

		Object scaledValue = null;

		if (((ArrayList<Object>) data).size() > 0) {

			double scale = (valueScale == null) ? getScale() : valueScale.scale;
			double offset = (valueScale == null) ? getOffset() : valueScale.offset;
			int type = (valueScale == null) ? getType() : valueScale.type;

			scaledValue = ((ArrayList<Object>) data).get(0);
	 
			if (scaledValue instanceof Number) {

				if (FieldConstants.INVALID_VALUES.get(type).equals(scaledValue)) {

					scaledValue = FieldConstants.INVALID_VALUES.get(type);
				}
				else if ((scale != 1.0) || (offset != 0.0))
					scaledValue = ((Number) scaledValue).doubleValue() / scale - offset;
			}
		}

		return scaledValue;
	}

	/**
	 * Base defaults are type 0, no offset, scale 1 and an empty name. Subclasses override them to
	 * describe a concrete field.
	 */
	public int getType() { return 0; }
	public double getOffset() { return 0.0; }
	public double getScale() { return 1.0; }
	public String getName() { return ""; }

	/**
	 * Reads up to size bytes and appends the decoded values to data. An I/O failure stops the read
	 * and keeps whatever was already added.
	 */
	public void readValues(ByteArrayInputStream inStream, int size) {

		try {

			DataInputStream input = new DataInputStream(inStream);

			// Strings are zero-terminated. Empty segments are counted and emitted only before a
			// later non-empty string, so trailing empty strings are dropped: the bytes a,0,0,b,0,0
			// give "a", "", "b". A final segment with no terminator is still added.
			if (getType() == 7) {
			
				ByteArrayOutputStream byteArrayOutputStream =
					new ByteArrayOutputStream();

				int count = 0;

				try {
					for (int i = 0; i < size; i++) {
					
						int b = inStream.read();

						if (b == -1) break;

						if (b == 0) {
							
							if (byteArrayOutputStream.size() > 0) {

								while (count > 0) {

									((ArrayList<Object>) data).add(new String());
								
									count--;
								}

								((ArrayList<Object>) data).add(
									new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
							}
							else count++;

							byteArrayOutputStream.reset();
						}
						else byteArrayOutputStream.write(b);
					}

					if (byteArrayOutputStream.size() > 0) {

						while (count > 0) {

							((ArrayList<Object>) data).add(new String());
							
							count--;
						}

						((ArrayList<Object>) data).add(
							new String(byteArrayOutputStream.toByteArray(), "UTF-8"));
					}
				}
				catch (IOException ee) {}

			}
			else {
				// n is the byte width of one value. If every value read equals the invalid value,
				// the list is cleared at the end so the field reads as empty.
				int n = FieldConstants.SIZES[getType() & 0x1f];
				Object def = FieldConstants.INVALID_VALUES.get(getType());
				boolean foundDefault = true;

				// size drops by one width per value, so a size that is not a multiple of the width
				// still stops once it reaches zero or below. Reading past the end of the stream
				// throws EOFException, which ends the read before the clearing step.
				while (size > 0) {

					Number v = null;
						
					switch (getType()) {

					case 0 :
					case 2 :
					case 10 :
						// Unsigned one-byte types are widened to Short, so 0xFF reads as 255.
						v = (short) (input.readByte() & 0xFF);
						break;
					
					case 132 :
					case 139 :
						// Reads two bytes big-endian into an Integer, so 0x01, 0x02 gives 258.
						v = (input.readByte() & 0xFF) << 8 |
							(input.readByte() & 0xFF);
						break;

					case 134 :
					case 140 :
					case 142 :
						// Assembles n bytes big-endian into a Long.
						v = (long) (input.readByte() & 0xFF);

						for (int i = 1; i < n; i++)
							v = v.longValue() << 8 | (input.readByte() & 0xFF);
						
						break;
					
					case 1 :
						v = input.readByte();
						break;
					
					case 131 :
						v = input.readShort();
						break;
					
					case 133 :
						v = input.readInt();
						break;
					
					case 143 :
					case 144 :
						// Signum 1 keeps the result non-negative, so eight 0xFF bytes give 2^64 -
						// 1.
						byte[] bytes = new byte[n];

						input.readFully(bytes, 0, n);

						v = new BigInteger(1, bytes);

						break;

					case 136 :
						v = input.readFloat();
						break;
					
					case 137 :
						v = input.readDouble();
						break;
					
					case 13 :
						v = (short) (input.readByte() & 0xFF);
						break;
					
					default :
						// Unknown types return on the first pass, before reading anything.
						return;
					}

					((ArrayList<Object>) data).add(v);

					if (!v.equals(def)) foundDefault = false;

					size -= FieldConstants.SIZES[getType() & 0x1f];
				}

				if (foundDefault) ((ArrayList<Object>) data).clear();
			}
		}
		catch (IOException ex) {

			// Invalid field data in stream
			
			return;
		}
	}

	/**
	 * Subclasses must supply reset, while notifyChanged is a hook that does nothing here.
	 */
	public abstract void reset();
	public void notifyChanged() { }
	
	/**
	 * Stores one value at index 0, first adding a placeholder to an empty list so that set(0)
	 * cannot fail. null clears the slot. A String, or a number when scale is 1 and offset is 0, is
	 * range-checked and stored as given. An empty string becomes the invalid value for numeric
	 * types, is range-checked for type 7, and leaves the slot unchanged for other types.
	 */
	public void setValue(Object value, ValueScale valueScale) {

		while (((ArrayList<Object>) data).size() <= 0) addValue(new Object());

		double scale = (valueScale == null) ? getScale() : valueScale.scale;
		double offset = (valueScale == null) ? getOffset() : valueScale.offset;

		if (value == null)
			((ArrayList<Object>) data).set(0, null);
		else if (!(value instanceof Number) ||
			((scale == 1.0) && (offset == 0.0))) {
				
			if ((value instanceof String) && (value.equals("")) && ((getType() == 0) ||
				(getType() == 1) ||
				(getType() == 2) ||
				(getType() == 10) ||
				(getType() == 13) ||
				(getType() == 131) ||
				(getType() == 132) ||
				(getType() == 133) ||
				(getType() == 134) ||
				(getType() == 136) ||
				(getType() == 137) ||
				(getType() == 139) ||
				(getType() == 140) ||
				(getType() == 142) ||
				(getType() == 143) ||
				(getType() == 144))) {
				
					((ArrayList<Object>) data).set(0, FieldConstants.INVALID_VALUES.get(getType()));
			}
			else if (!((value instanceof String) && (value.equals(""))) || (getType() == 7))
				((ArrayList<Object>) data).set(0, checkRange(getType(), value));
		}
		else {

			// This is the inverse of getScaledValue: (value + offset) * scale, so 100 with offset
			// 500 and scale 5 gives 3000.
			double v = (((Number) value).doubleValue() + offset) * scale;
						
			switch (getType()) {

			// Integer types store a rounded Long before the range check, whatever their width.
			case 0 :
			case 1 :
			case 2 :
			case 10 :
			case 131 :
			case 132 :
			case 133 :
			case 139 :

				((ArrayList<Object>) data).set(0, checkRange(getType(), Math.round(v)));

				break;

			case 134 :
			case 140 :
			case 142 :

				((ArrayList<Object>) data).set(0, checkRange(getType(), Math.round(v)));

				break;

			case 143 :
			case 144 :

				// The rounded long is written big-endian into the type's byte width and read back
				// as unsigned, so -1 with an 8-byte width becomes 2^64 - 1.
				long n = Math.round(v);

				int l = FieldConstants.SIZES[getType() & 0x1f];
				byte[] bytes = new byte[l];

				for (int i = 0; i < l; i++)
					bytes[l - 1 - i] = (byte) (n >>> i * 8);

				((ArrayList<Object>) data).set(0, checkRange(getType(),
					new BigInteger(1, bytes)));
						
				break;

			case 136 :

				((ArrayList<Object>) data).set(0, checkRange(getType(), v));
						
				break;

			case 137 :
						
				((ArrayList<Object>) data).set(0, checkRange(getType(), v));
						
				break;
						
			// Type 13 is rounded but not range-checked.
			case 13 :
						
				((ArrayList<Object>) data).set(0, Math.round(v));
						
				break;

			// Type 7 keeps the scaled number as Double text, so 2.5 becomes "2.5".
			case 7 :

				((ArrayList<Object>) data).set(0, Double.valueOf(v).toString());
						
				break;
			}
		}
	}

	/**
	 * Works only when the first constructor stored a TrackLoader; otherwise the cast throws
	 * ClassCastException.
	 */
	public void startWorker() {

		((TrackLoader) data).start();
	}

	public void writeValues(OutputStream outStream, PageLayout pageLayout) {

		// All real values are written first. The space left over is then filled with invalid-value
		// entries, one width at a time. For example, a layout size of 6 with two 2-byte values
		// leaves 2, so one filler entry is written.
		int remainingSize = pageLayout.getSize() - encodedSize();

		for (Object obj: (ArrayList<Object>) data)
				writeValue(outStream, obj);

		while (remainingSize > 0) {

			writeValue(outStream, null);

			remainingSize -= FieldConstants.SIZES[getType() & 0x1f];
		}
	}

	public void writeValue(OutputStream outStream, Object value) {
		
		// A failed write is passed on to the caller.
		try {

			// A new DataOutputStream per call writes straight through to outStream, and multi-byte
			// values go out big-endian.
			DataOutputStream dataOutputStream = new DataOutputStream(outStream);
			OutputStreamWriter outputStreamWriter = null;

			// null writes the type's invalid marker, so filler entries keep the type's width.
			if (value == null) {
				
				switch (getType()) {

				case 0 :
					dataOutputStream.writeByte(FieldConstants.ENUM_INVALID.shortValue());
					break;
					
				case 1 :
					dataOutputStream.writeByte(FieldConstants.SINT8_INVALID.byteValue());
					break;
					
				case 2 :
					dataOutputStream.writeByte(FieldConstants.UINT8_INVALID.shortValue());
					break;
					
				case 131 :
					dataOutputStream.writeShort(FieldConstants.SINT16_INVALID.shortValue());
					break;
					
				case 132 :
					dataOutputStream.writeShort(FieldConstants.UINT16_INVALID);
					break;
					
				case 133 :
					dataOutputStream.writeInt(FieldConstants.SINT32_INVALID);
					break;
					
				case 134 :
					dataOutputStream.writeInt((int) FieldConstants.UINT32_INVALID.longValue());
					break;
					
				case 142 :
					dataOutputStream.writeLong(FieldConstants.SINT64_INVALID);
					break;
					
				case 7 :
					dataOutputStream.writeByte(0);
					break;
					
				case 136 :
					dataOutputStream.writeFloat(FieldConstants.FLOAT32_INVALID);
					break;
					
				case 137 :
					dataOutputStream.writeDouble(FieldConstants.FLOAT64_INVALID);
					break;
					
				case 10 :
					dataOutputStream.writeByte(FieldConstants.UINT8Z_INVALID.shortValue());
					break;
					
				case 139 :
					dataOutputStream.writeShort(FieldConstants.UINT16Z_INVALID);
					break;
					
				case 140 :
					dataOutputStream.writeInt((int) FieldConstants.UINT32Z_INVALID.longValue());
					break;
					
				case 143 :
					dataOutputStream.writeLong(FieldConstants.UINT64_INVALID.longValue());
					break;

				case 144 :
					dataOutputStream.writeLong(FieldConstants.UINT64Z_INVALID.longValue());
					break;

				case 13 :
					dataOutputStream.writeByte(FieldConstants.BYTE_INVALID.shortValue());
					break;
					
				default :
					break;
				}
			}
			else switch (getType()) {

			case 0 :
			case 1 :
			case 2 :
			case 10 :
			case 13 :
				if (value instanceof String)
					System.err.printf("Field.write(): Field %s value should not be string value %s\n", getName(), value);
				// writeByte keeps only the low 8 bits, so 255 and -1 both write 0xFF.
				dataOutputStream.writeByte((int) Math.round(((Number) value).doubleValue()));
				break;
					
			case 131 :
			case 132 :
			case 139 :
				dataOutputStream.writeShort((int) Math.round(((Number) value).doubleValue()));
				break;
					
			case 133 :
			case 134 :
			case 140 :
				dataOutputStream.writeInt((int) Math.round(((Number) value).doubleValue()));
				break;
					
			case 142 :
			case 143 :
			case 144 :
				// longValue keeps the low 64 bits of a BigInteger, so 2^64 - 1 writes eight 0xFF
				// bytes.
				dataOutputStream.writeLong(((Number) value).longValue());
				break;
					
			case 7 :
				// The writer is flushed before the terminator so the text bytes reach outStream
				// ahead of the zero byte.
				outputStreamWriter = new OutputStreamWriter(outStream, "UTF-8");
				outputStreamWriter.write(value.toString());
				outputStreamWriter.flush();
				outStream.write(0);
				break;
					
			case 136 :
				dataOutputStream.writeFloat(((Number) value).floatValue());
				break;
					
			case 137 :
				dataOutputStream.writeDouble(((Number) value).doubleValue());
				break;
					
			default :
				break;
			}
		}
		catch (IOException ioException) {

			throw new UncheckedIOException(ioException);
		}
	}
}
