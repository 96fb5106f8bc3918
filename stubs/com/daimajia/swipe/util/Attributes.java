/*
 * Stand-in for AndroidSwipeLayout's util.Attributes (library not served): how many rows of a
 * RecyclerSwipeAdapter may be swiped open at once.
 */
package com.daimajia.swipe.util;

public class Attributes {
    public enum Mode {
        /** Opening one row closes the row open before. */
        Single,
        /** Rows open and close independently. */
        Multiple
    }
}
