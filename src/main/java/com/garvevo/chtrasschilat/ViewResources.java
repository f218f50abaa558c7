package com.garvevo.chtrasschilat;

/**
 * Attribute sets that custom views read, in the index order their constructors use.
 */
public class ViewResources {

    public static class Styleable {
        /** [0] match flags, [1] parent view id, [2] width ratio, [3] height ratio. */
        public static final int[] AspectRatioImageView = {
                R.attr.aspectMatch, R.attr.aspectParent, R.attr.aspectWidthRatio, R.attr.aspectHeightRatio
        };
    }
}
