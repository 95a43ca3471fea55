package mykj.cytxipc.com.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import mykj.ppcstool.com.LuMediaDecoder;

/**
 * One video pane. displayVideo runs on the decode thread with an I420 buffer the caller
 * overwrites afterwards, so the frame becomes a new Bitmap before it returns. The Bitmap is
 * handed over through a volatile field and drawn on the UI thread, scaled to fit and centred.
 */
public class LuDisplayView extends View {

    private volatile Bitmap mBitmap = null;
    private Rect mDstRect = new Rect();
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public LuDisplayView(Context context) {
        super(context);
    }

    /**
     * rotate: only 0 (as decoded) is used. A buffer too short for width x height is ignored.
     */
    public void displayVideo(byte[] yuv, int width, int height, int rotate) {
        byte[] rgba = LuMediaDecoder.convertYUV2RGB(yuv, width, height);
        if (rgba.length == 0) {
            return;
        }
        int[] argb = new int[width * height];
        for (int i = 0, p = 0; i < argb.length; i++, p += 4) {
            argb[i] = (rgba[p + 3] & 0xff) << 24 | (rgba[p] & 0xff) << 16 | (rgba[p + 1] & 0xff) << 8 | (rgba[p + 2] & 0xff);
        }
        mBitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        postInvalidate();
    }

    /**
     * The frame on show, null before the first.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bmp = mBitmap;
        if (bmp == null) {
            return;
        }
        float scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight());
        int w = Math.round(bmp.getWidth() * scale);
        int h = Math.round(bmp.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        mDstRect.set(left, top, left + w, top + h);
        canvas.drawBitmap(bmp, null, mDstRect, mPaint);
    }
}
