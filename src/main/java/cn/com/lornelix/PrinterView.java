/*
 * A view that draws a stored string wrapped to the canvas width, using a 24-pixel text paint.
 */
package cn.com.lornelix;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

public class PrinterView extends View {

    public TextPaint mPaint;
    private Context mContext;
    private String mText;

    public PrinterView(Context context) {
        super(context);
        this.mContext = context;

        mPaint = new TextPaint();
        mPaint.setStrokeWidth(0);
        mPaint.setTextSize(24);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mText == null) {
            return;
        }
        // Lays the text out at draw time, so wrapping follows the current canvas width.
        StaticLayout layout = new StaticLayout(mText, mPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        layout.draw(canvas);
    }


    /**
     * Only stores the text; it appears the next time onDraw runs, and null draws nothing.
     */
    public void setText(String text) {
        mText = text;
    }
}
