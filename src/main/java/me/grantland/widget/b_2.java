/*
 * Holds index constants for the AutofitTextView int array: minTextSize, precision and sizeToFit
 * are its positions 0, 1 and 2.
 */
package me.grantland.widget;

public final class b_2 {

    public static final class a_2 {
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
        public static final int[] AutofitTextView = new int[]{2130772015, 2130772016, 2130772017};
    }
}
