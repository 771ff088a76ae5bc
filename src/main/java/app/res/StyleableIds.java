/*
 * Holds fixed int arrays of attribute ids as public static final fields, with no methods or other
 * state; final fixes only which array each field refers to, so elements can still be assigned.
 */
package app.res;

// Attribute id sets; each array is named after the hexadecimal value of its first attribute.
public final class StyleableIds {
	public static final int[] attrSet_7f04014f = { 2130968911 };
	/**
	 * Every array lists its ids in ascending order, so keep that order when editing one.
	 */
	public static final int[] attrSet_7f04002f = { 2130968623, 2130968624, 2130968879, 2130969059,
			2130969060, 2130969114, 2130969399 };
	public static final int[] attrSet_7f04007f = { 2130968703, 2130968704, 2130968874, 2130968902,
			2130968903, 2130968904, 2130969043, 2130969044, 2130969045, 2130969201 };
	public static final int[] attrSet_7f0400b3 = { 2130968755 };
	public static final int[] attrSet_7f040118 = { 2130968856, 2130969235, 2130969387, 2130969505 };
	public static final int[] attrSet_7f0401ae = { 2130969006, 2130969007 };
	public static final int[] attrSet_7f040296 = { 2130969238 };
	/**
	 * This is the largest set, with twelve ids; the sets range from one id to twelve.
	 */
	public static final int[] attrSet_7f040127 = { 2130968871, 2130968872, 2130968873, 2130969047,
			2130969095, 2130969104, 2130969105, 2130969546, 2130969547, 2130969580, 2130969583,
			2130969584 };
	public static final int[] attrSet_7f04018a = { 2130968970, 2130969372 };
}
