/*
 * A signature pad. Touch points build a Path smoothed with quadratic curves; on finger lift the
 * stroke is drawn into an off-screen bitmap and the path is cleared. onDraw paints the optional
 * background, then that bitmap, then the stroke still in progress. The first onMeasure creates the
 * paint, path and bitmap, and onSizeChanged swaps in a bitmap at least as large that keeps the
 * earlier strokes. getCachebBitmap flushes any pending stroke and returns a 160x288 copy on white,
 * while the signature code string is only stored and returned.
 */
package com.tormerix.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.log.Logger;

public class HandWriteView extends View {



    private float touchX, touchY, lastX, lastY;
    private int viewWidth, viewHeight;
    private Paint paint;
    private Bitmap bitmap;
    private Canvas canvas;
    private Path path;
    private RectF dirtyRect;
    private long pointCount;
    private Context context;
    private Bitmap backgroundBitmap = null;
    private String signatureCode = null;

    public HandWriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private void drawBackground(Canvas canvas) {
        if (backgroundBitmap != null) {
            // The image is centred horizontally and placed a third of the way down the spare
            // height; for example, a 600 px view with a 300 px image gives top 100.
            int left = (viewWidth - backgroundBitmap.getWidth()) / 2;
            int top = (viewHeight - backgroundBitmap.getHeight()) / 3;
            canvas.drawBitmap(backgroundBitmap, left, top, paint);
        }
    }

    private void initCanvas(int width, int height) {
        this.requestFocus();
        touchX = 0.0f;
        touchY = 0.0f;
        lastX = 0.0f;
        lastY = 0.0f;
        pointCount = 0;
        final float scale = context.getResources().getDisplayMetrics().density;
        // The stroke is 3.5 dp converted to pixels; at density 2 it is 7 px wide.
        final float size = 3.5f * scale;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(size);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setSubpixelText(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        path = new Path();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        this.setBackgroundColor(Color.WHITE);
        dirtyRect = new RectF();
    }

    private int measureHeight(int measureSpec) {
        // 500 px is used only when the parent gives no bound, which is UNSPECIFIED mode.
        int result = 500;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        return result;
    }

    private int measureWidth(int measureSpec) {
        int result = 500;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        return result;
    }

    /**
     * This is the bounding box of the segment just added, from the previous point to the current
     * touch.
     */
    private void updateDirtyRect() {
        dirtyRect.left = Math.min(touchX, lastX);
        dirtyRect.right = Math.max(touchX, lastX);
        dirtyRect.top = Math.min(touchY, lastY);
        dirtyRect.bottom = Math.max(touchY, lastY);
    }

    private void touchDown(MotionEvent event) {
        // onTouchEvent has already stored the event coordinates in touchX/touchY, so the stroke
        // starts at the down point.
        lastX = touchX;
        lastY = touchY;
        path.moveTo(lastX, lastY);
    }

    private void touchMove(MotionEvent event) {
        // The previous point is the control point and the midpoint is the end, which smooths the
        // corners; for example, last (0,0) and touch (10,20) give control (0,0) and end (5,10).
        path.quadTo(lastX, lastY, (touchX + lastX) / 2, (touchY + lastY) / 2);
        pointCount++;
        updateDirtyRect();
        lastX = touchX;
        lastY = touchY;
        invalidate();
    }

    private void touchUp(MotionEvent event) {
        // Drawing into the bitmap makes the stroke persist, and the reset stops onDraw from
        // painting it again as a live path.
        canvas.drawPath(path, paint);
        path.reset();
    }

    public Bitmap getCachebBitmap() {
        if (!path.isEmpty()) {
            canvas.drawPath(path, paint);
            path.reset();
        }
        // The image is stretched to 160x288 whatever the view's aspect ratio. The stroke bitmap is
        // transparent apart from the ink, because the white view background is not part of it, so
        // it is drawn over white below.
        Bitmap bmp2 = Bitmap.createScaledBitmap(bitmap, 160, 288, true);
        int width = bmp2.getWidth();
        int height = bmp2.getHeight();
        Logger.logInfo(HandWriteView.class, "width:" + width + " height:" + height);
        Bitmap bmp = Bitmap.createBitmap(160, 288, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmp2, 0, 0, new Paint());
        return bmp;
    }

    public String getSignatureCode() {
        return signatureCode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.drawBackground(canvas);
        // The committed strokes are drawn first, and the unfinished path goes on top.
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = this.measureWidth(widthMeasureSpec);
        viewHeight = this.measureHeight(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
        // Only the first measure pass creates the drawing state; later passes keep the existing
        // strokes.
        if (bitmap == null) {
            this.initCanvas(viewWidth, viewHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int curW = bitmap != null ? bitmap.getWidth() : 0;
        int curH = bitmap != null ? bitmap.getHeight() : 0;
        // Taking the maximum of each side means the bitmap never shrinks; for example, 500x500
        // resized to 400x600 becomes 500x600, so strokes outside the new bounds survive.
        Bitmap newBitmap = Bitmap.createBitmap(Math.max(curW, w),
                Math.max(curH, h), Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);
        if (bitmap != null) {
            newCanvas.drawBitmap(bitmap, 0, 0, null);
        }
        bitmap = newBitmap;
        canvas = newCanvas;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        // Only down, move and up are handled. Any other action goes to the superclass and leaves
        // the path as it is, so it is committed on the next up or by getCachebBitmap.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                touchMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                touchUp(event);
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setBackgroudView(Bitmap backgroundView) {
        this.backgroundBitmap = backgroundView;
    }

    public void setSignatureCode(String signcode) {
        this.signatureCode = signcode;
    }
}
