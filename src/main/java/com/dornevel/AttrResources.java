package com.dornevel;

/**
 * The attribute arrays that the app's custom views read by index.
 */
final class AttrResources {
  static final class Styleable {
    /** Flags (1 height follows width, 2 width follows height), height ratio, ratio parent, width ratio. */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
