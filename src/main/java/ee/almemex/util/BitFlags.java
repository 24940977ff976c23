/*
 * Masks fixed bit ranges out of an Integer: low is bits 0–1, nibble is bits 2–3, mid is bits 4–6
 * and high is bits 8–11. The getters return null for null input.
 */
package ee.almemex.util;

public class BitFlags {

	public static Integer getLowBits(Integer input) {
		if (input == null) {
			return null;
		}
		return input & 0x3;
	}

	public static Integer getHighBits(Integer input) {
		if (input == null) {
			return null;
		}
		// The mask is 0xF << 8, and the result stays in place without a shift. For example, 786
		// (0x312) gives 768, and its mid bits give 16.
		return input & (0xF << 8);
	}

	public static Integer getMidBits(Integer input) {
		if (input == null) {
			return null;
		}
		return input & (0x7 << 4);
	}

	public static Integer getNibbleBits(Integer input) {
		if (input == null) {
			return null;
		}
		return input & (0x3 << 2);
	}

	/**
	 * Each is* check compares the unshifted masked value with an int, so it unboxes the getter's
	 * result and needs a non-null input.
	 */
	public static boolean hasNoHighBits(Integer input) {
		return getHighBits(input) == 0;
	}

	public static boolean isHighBits512(Integer input) {
		return getHighBits(input) == 512;
	}

	public static boolean isHighBits768(Integer input) {
		return getHighBits(input) == 768;
	}

	public static boolean isHighBits256(Integer input) {
		return getHighBits(input) == 256;
	}

	public static boolean isMidBits16(Integer input) {
		return getMidBits(input) == 16;
	}

	public static boolean isLowBits1(Integer input) {
		return getLowBits(input) == 1;
	}

	public static boolean isNibbleZero(Integer input) {
		return getNibbleBits(input) == 0;
	}

	public static boolean isMidBits32(Integer input) {
		return getMidBits(input) == 32;
	}

	public static boolean isLowBitsZero(Integer input) {
		return getLowBits(input) == 0;
	}

	public static boolean isNibbleFour(Integer input) {
		return getNibbleBits(input) == 4;
	}

}
