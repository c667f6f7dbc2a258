/*
 * Holds int arrays of attribute ids for obtaining styled attributes; a value's index in the result
 * is its attribute's position in the array.
 */
package com.lanrono.cpucooler.master;

/**
 * Styled-attribute sets of the app's own views, each in the order its view reads them.
 */
public final class ViewAttrs {

    public static final class Styleable {

        /** hours text size, label text size, text padding, label padding (attrs.xml). */
        public static final int[] DxDigitalTimeDisplay = {
                R.attr.hoursTextSize, R.attr.labelTextSize, R.attr.textPadding, R.attr.labelPadding
        };
    }
}
