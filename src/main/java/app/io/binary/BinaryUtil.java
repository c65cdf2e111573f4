package app.io.binary;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinaryUtil {

	/** Expected signature bytes. */
	public static final byte[] SIGNATURE = { 108, 116, 108, 111, 118, 101, 122, 104 };

	/**
	* Reads a two-byte little-endian short value.
	*/
	public static short readLeShort(DataInput in) throws IOException {
		// readFully throws EOFException if fewer than two bytes remain, so a short stream never
		// yields a half-read value.
		byte[] shortData = new byte[2];
		in.readFully(shortData);
		final ByteBuffer buffer = ByteBuffer.wrap(shortData);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// Little-endian order means the bytes {0x34, 0x12} read as 0x1234.
		return buffer.getShort(0);
	}

	/**
	* Tests if the provided byte array matches the signature.
	*/
	public static boolean matchesSignature(byte[] data) {
		// A length mismatch, including an empty array, returns false before any element is
		// compared. A null array throws.
		if (data.length != SIGNATURE.length) {
			return false;
		}
		for (int idx = 0; idx < SIGNATURE.length; idx++) {
			if (data[idx] != SIGNATURE[idx]) {
				return false;
			}
		}
		return true;
	}
}
