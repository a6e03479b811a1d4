package com.RaldaRa.SaifAmer;

/**
 * Styleable attribute arrays of the app's views, as aapt generates them in R.
 */
public final class StyleableResources {

    public static final class Styleable {
        /**
         * Index 0 is the tint attribute (a colour or a colour state list reference).
         */
        public static final int[] TintableImageView = R.styleable.TintableImageView;
    }
}
