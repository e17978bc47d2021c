/*
 * Draws a scanner viewfinder over whatever the view group holds. After its children are drawn, it
 * clears a rounded square centred in the view and strokes a thin red horizontal line across the
 * middle. Both shapes are recomputed from the current width and height on every draw, and the view
 * never positions any child itself.
 */
package eu.dradelia.plugins.mlkitscanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class BarcodeScannerViewport extends ViewGroup {

    public BarcodeScannerViewport(Context context) {
        super(context);
    }

    public BarcodeScannerViewport(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarcodeScannerViewport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onMeasure(int width, int height) {
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void dispatchDraw (Canvas canvas) {
        // Children are drawn first, so the cleared square and the red line land on top of them.
        super.dispatchDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float margin = 64;
        // The square spans the width minus a 64 px margin on each side. For example, a width of
        // 1080 gives radius 476, so the square runs from x 64 to 1016 and is 952 px tall, centred
        // vertically.
        float radius = (this.getWidth() - (margin * 2)) / 2 ;
        RectF rect = new RectF(margin, this.getHeight() / (float) 2 - radius, margin + (radius * 2), this.getHeight() / (float) 2 + radius);
        Path path = new Path();


        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(4);
        strokePaint.setColor(0xffff0000);
        strokePaint.setStyle(Paint.Style.STROKE);

// With the CLEAR transfer mode, this erases the pixels inside the rounded square (8 px corners)
// instead of painting over them.
canvas.drawRoundRect(rect, 8, 8, paint);

        // The oval is only 2 px tall and reaches 32 px past the square on each side, so the 4 px
        // red stroke shows as a horizontal line through the centre.
        path.addOval(margin / 2, this.getHeight() / (float) 2 - 1, margin*1.5f + (radius * 2), this.getHeight() / (float) 2 + 1, Path.Direction.CW);
        canvas.drawPath(path, strokePaint);
    }
    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        //don't do any layout
    }

}
