/*
 * Draws a row of dotCount grey outlined dots spaced 3*radius apart, then a white filled dot at
 * startX + selectedOffset. computeStartX runs once in the constructor and centres the row on the
 * display width, using the dotCount value at that moment.
 */
package com.tormerix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class IndicatorView extends View {

    private float startX = 30.0f;
    private float dotY = 30.0f;
    // 小圆点半径
    private float radius = 8.0f;
    // 间距
    private float spacing = radius * 3.0f;
    private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint fillPaint;
    private float selectedOffset;
    private int dotCount;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlinePaint.setColor(Color.GRAY);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(1);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
        computeStartX(context);
    }

    private void computeStartX(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The row width is (dotCount - 1) * spacing + 2 * radius; for example, 3 dots on a 1080 px
        // display give width 64 and startX 508.
        startX = (metrics.widthPixels - ((dotCount - 1) * spacing + radius * 2.0f)) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < dotCount; i++) {
            // Each step of 3 * radius equals spacing, so dot i sits i spacings from startX.
            canvas.drawCircle(startX + (i * 3) * radius, dotY, radius,
                    outlinePaint);
        }
        // The filled dot is drawn after the outlines, so it appears on top of them.
        canvas.drawCircle(startX + selectedOffset, dotY, radius, fillPaint);

    }
}
