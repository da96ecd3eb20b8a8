package com.lanrovio.slimduet.utils;

/**
 * Text clean-up.
 */
public class Neat {

	/** Full-width characters to their half-width forms, the ideographic space to a space. */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000')
				c[i] = ' ';
			else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E')
				c[i] = (char) (c[i] - 0xFEE0);
		}
		return new String(c);
	}
}
