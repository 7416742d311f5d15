/*
 * Draws a TextView clipped to a rounded rectangle, with a fixed opaque background color and
 * centered text. draw renders the normal view output through a white rounded-rectangle layer using
 * SRC_IN, so only pixels inside the shape remain. onLayout supplies the bounds, and setCorner or
 * setRectRadius supplies the radius; each setter triggers a redraw.
 */
package com.ixtenix.talkingfriends.jinke;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public final class RoundCornerTextView extends TextView {

    /**
     * Set after the chained constructor returns; draw passes it to b.a along with the radius.
     */
    private Context context;
    // 控件大小范围
    private final RectF rectF = new RectF();

    // 圆角半径
    private float corner = 27;

    // 作为形状的掩膜的画笔，使用SRC_IN的mode
    private final Paint maskPaint = new Paint();

    // 填充画笔，是正常的白色
    private final Paint fillPaint = new Paint();

    /**
     * Constructor.
     */
    public RoundCornerTextView(Context context) {
        // The two-argument constructor is private, so attrs is always null here.
        this(context, null);
        this.context = context;
    }

    /**
     * Constructor.
     */
    private RoundCornerTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // super.draw paints this background inside the masked layer, so the background gets the
        // rounded corners too.
        setBackgroundColor(0xFFFF686B);
        setGravity(Gravity.CENTER);

        // 使用SRC_IN模式
        maskPaint.setAntiAlias(true);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // 填充画笔为白色实心
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
    }

    /**
     * set the corners' size.
     *
     * @param corner corner
     */
    public void setCorner(float corner) {
        this.corner = corner;
        invalidate();
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right,
        int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = getWidth();
        int h = getHeight();

        // draw uses these bounds for both layers and for the shape itself.
        rectF.set(0, 0, w, h);
    }

    /**
     * Restoring the top layer blends the view's pixels onto the white round rect with SRC_IN. That
     * keeps the view's colors only where the rect was drawn; the second restore puts the result on
     * the canvas.
     */
    @Override public void draw(Canvas canvas) {
        // 保存一个正常的图层
        canvas.saveLayer(rectF, fillPaint, Canvas.ALL_SAVE_FLAG);
        // 先画一个填充矩形
        canvas.drawRoundRect(rectF, b.a(context, corner), b.a(context, corner), fillPaint);
        // 设置图层模式SRC_IN，意思为取上下层图形相交部分，并且只使用上层的绘制效果
        canvas.saveLayer(rectF, maskPaint, Canvas.ALL_SAVE_FLAG);
        // 绘制TextView，使用上面的maskPaint，通过上层的绘制效果过滤出需要的圆角形状
        super.draw(canvas);
        // 结束绘制：两个图层都要恢复
        canvas.restore();
        canvas.restore();
    }

    /**
     * == setCorner
     * @param corner corner
     */
    public void setRectRadius(int corner) {
        // Same effect as setCorner, taking an int.
        this.corner = corner;
        invalidate();
    }
}
