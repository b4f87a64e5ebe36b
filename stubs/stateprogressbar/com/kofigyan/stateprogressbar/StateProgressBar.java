// Stand-in for com.kofigyan.stateprogressbar.StateProgressBar (StateProgressBar by kofigyan, not on Maven
// Central). One numbered circle per state description, joined by a line, the description under each;
// the current state (the first) and completed states are filled. No XML attributes are read.
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class StateProgressBar extends View {

    /**
     * The current state is fixed at 1 with no setter, whereas the library lets callers change it
     * through setCurrentStateNumber.
     */
    private static final int CURRENT_STATE_NUMBER = 1;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private String[] stateDescriptionData = new String[0];
    private boolean allStatesCompleted;

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics());
        radius = 12 * density;
        linePaint.setStrokeWidth(3 * density);
        numberPaint.setColor(Color.WHITE);
        numberPaint.setTextSize(textSize);
        numberPaint.setTextAlign(Paint.Align.CENTER);
        descriptionPaint.setColor(Color.DKGRAY);
        descriptionPaint.setTextSize(textSize);
        descriptionPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setStateDescriptionData(String[] stateDescriptionData) {
        this.stateDescriptionData = stateDescriptionData == null ? new String[0] : stateDescriptionData.clone();
        requestLayout();
        invalidate();
    }

    public void setAllStatesCompleted(boolean allStatesCompleted) {
        this.allStatesCompleted = allStatesCompleted;
        invalidate();
    }

    private boolean isFilled(int stateNumber) {
        return allStatesCompleted || stateNumber <= CURRENT_STATE_NUMBER;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + descriptionPaint.getTextSize() * 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = stateDescriptionData.length;
        if (count == 0) {
            return;
        }
        float cellWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count - 1; i++) {
            linePaint.setColor(isFilled(i + 2) ? 0xFF4DB6AC : Color.LTGRAY);
            canvas.drawLine(centreX(i, cellWidth), cy, centreX(i + 1, cellWidth), cy, linePaint);
        }
        for (int i = 0; i < count; i++) {
            float cx = centreX(i, cellWidth);
            circlePaint.setColor(isFilled(i + 1) ? 0xFF4DB6AC : Color.LTGRAY);
            canvas.drawCircle(cx, cy, radius, circlePaint);
            canvas.drawText(String.valueOf(i + 1), cx, cy - (numberPaint.ascent() + numberPaint.descent()) / 2, numberPaint);
            canvas.drawText(stateDescriptionData[i], cx, cy + radius + descriptionPaint.getTextSize() * 1.5f, descriptionPaint);
        }
    }

    private float centreX(int index, float cellWidth) {
        return getPaddingLeft() + cellWidth * index + cellWidth / 2;
    }
}
