// Stand-in for the letter-avatar library's ColorGenerator (obfuscated com.a.a.a.a.b): a material colour chosen from the key.
package com.a.a.a.a;

public final class b {
	private static final int[] COLORS = {0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd, 0xff7986cb, 0xff64b5f6,
			0xff4fc3f7, 0xff4dd0e1, 0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65, 0xffd4e157, 0xffffd54f,
			0xffffb74d, 0xffa1887f, 0xff90a4ae};

	public static int a(Object key) {
		return COLORS[Math.abs(key.hashCode() % COLORS.length)];
	}
}
