package com.rennono.LoveBirdSounds;

/**
 * The attribute sets that the app's own views read.
 */
final class ViewAttrs {
    static final class styleable {
        /** AspectRatioImageView's attributes: 0 match flags, 1 height ratio, 2 ratio parent id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
