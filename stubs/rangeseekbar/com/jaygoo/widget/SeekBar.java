// Stand-in for com.jaygoo.widget.SeekBar (RangeSeekBar by Jay-Goo, not on Maven Central): one thumb of a
// RangeSeekBar, with the text its indicator shows above it.
package com.jaygoo.widget;

/**
 * Stores indicator text; each change redraws the owning bar.
 */
public class SeekBar {

    private final RangeSeekBar rangeSeekBar;
    private String indicatorText;

    SeekBar(RangeSeekBar rangeSeekBar) {
        this.rangeSeekBar = rangeSeekBar;
    }

    public void setIndicatorText(String indicatorText) {
        this.indicatorText = indicatorText;
        rangeSeekBar.invalidate();
    }

    String getIndicatorText() {
        return indicatorText;
    }
}
