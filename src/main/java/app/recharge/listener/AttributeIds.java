/*
 * Holds two public static int arrays of constant identifiers: themeAttrs with seven entries,
 * layoutAttrs with two.
 */
package app.recharge.listener;

public abstract class AttributeIds {
	public static final int[] themeAttrs = {
		2130968621,
		2130968629,
		2130968701,
		2130968941,
		2130969008,
		2130969174,
		2130969836,
	};
	public static final int[] layoutAttrs = {
			2130969758,
			2130969776,
	};
}
