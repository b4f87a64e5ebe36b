// Stand-in for com.darsh.multipleimageselect.helpers.Constants (MultipleImageSelect, not on Maven Central):
// the extras of the picker.
package com.darsh.multipleimageselect.helpers;

public class Constants {
    public static final String INTENT_EXTRA_LIMIT = "limit";
    public static final String INTENT_EXTRA_IMAGES = "images";
    public static final int DEFAULT_LIMIT = 10;
}
