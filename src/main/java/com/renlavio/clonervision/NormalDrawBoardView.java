/*
 * A touch drawing surface: each finger stroke is built into a Path while the finger moves, drawn
 * live on top of an offscreen bitmap in onDraw, and drawn into that bitmap when the finger lifts.
 * The bitmap is sized once in the constructor and drawn at the view's origin. Every redraw hands
 * the bitmap to the registered callback, so the callback sees finished strokes but not the one in
 * progress. The colour and width setters change the one shared paint, so they also apply to the
 * stroke in progress and to its commit on lift.
 */
package com.renlavio.clonervision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;

// 画板画布
public class NormalDrawBoardView extends View {
    /**
     * Offscreen bitmap holding finished strokes; cacheCanvas draws into it, and clearCanvas wipes
     * it.
     */
    private Bitmap cacheBitmap = null;
    private Canvas cacheCanvas = null;
    private Path path;
    private Paint paint = null;
    /**
     * Previous touch point; ACTION_MOVE uses it as the quadTo control point and then replaces it
     * with the new point.
     */
    private float lastX = 0;
    private float lastY = 0;
    private ResultCallBack mRCallBack;

    // view构造函数，初始化缓存画布和白色画笔
    public NormalDrawBoardView(Context context, int width, int height) {
        super(context);
        cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas();
        cacheCanvas.setBitmap(cacheBitmap);
        path = new Path();
        paint = new Paint(Paint.DITHER_FLAG);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
    }

    public void setPaintWidth(int width) {
        paint.setStrokeWidth(width);
    }

    public void setOnDrawHandle(ResultCallBack callBack) {
        mRCallBack = callBack;
    }

    // 不用的时候清除画板
    public void clearCanvas() {
        path.reset();
        // After the reset, the path restarts at the last touch point rather than at the origin.
        path.moveTo(lastX, lastY);
        Paint eraser = new Paint();
        // 设置为清除模式
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR mode sets every pixel of cacheBitmap to transparent, removing all finished strokes
        // at once.
        cacheCanvas.drawPaint(eraser);
        invalidate();
    }

    // 手指触摸动作
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                // On lift the stroke is drawn into the bitmap and the path is reset, so onDraw
                // does not paint the same stroke a second time.
                cacheCanvas.drawPath(path, paint);
                path.reset();
                break;
            case MotionEvent.ACTION_MOVE:
                // The control point equals the path's current end, so each segment is a straight
                // line, e.g. from (10,10) to (20,15).
                path.quadTo(lastX, lastY, x, y);
                lastX = x;
                lastY = y;
                break;
        }
        invalidate();
        // Returning true claims the gesture, so the following MOVE and UP events reach this view.
        return true;
    }

    // 重写父类方法，把cacheBitmap和当前路径画到该View的canvas上
    @Override
    protected void onDraw(Canvas canvas) {
        // 将cacheBitmap绘制到该View的canvas上
        Paint bmpPaint = new Paint();
        canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);
        // 实时绘制笔迹

        canvas.drawPath(path, paint);
        // Runs on every redraw and passes the live bitmap itself, holding finished strokes only.
        if (mRCallBack != null)
            mRCallBack.callback(cacheBitmap);
    }

    public interface ResultCallBack {
        void callback(Bitmap pFrame);
    }
}
