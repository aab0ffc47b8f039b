/*
 * Holds three constant arrays of attribute resource ids, grouped as color, dimension and style
 * attributes.
 */
package com.brarario.android_notarization;

public final class StyleableIds {
   /**
    * Each value is a raw attribute id, and the entries rise in ascending order within each array.
    */
   public static final int[] colorAttrIds = new int[]{2130903081, 2130903082, 2130903207, 2130903222, 2130903223, 2130903226, 2130903229, 2130903230, 2130903234, 2130903341, 2130903353, 2130903354, 2130903355, 2130903366, 2130903372, 2130903374, 2130903441};
   public static final int[] dimenAttrIds = new int[]{2130903276, 2130903388, 2130903389, 2130903410, 2130903552};
   public static final int[] styleAttrIds = new int[]{2130903206, 2130903275, 2130903321, 2130903322, 2130903323, 2130903324, 2130903358, 2130903404, 2130903405};
}
