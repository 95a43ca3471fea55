package mykj.cytxipc.com.View;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for the photo preview: fits each new image in the view, zooms by pinch (up to four
 * times the fitted size) and by double tap (twice the fitted size, or back), and pans while zoomed.
 * While zoomed it keeps the drag from the enclosing pager.
 */
public class ZoomImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private final RectF mRect = new RectF();
    private float mFitScale = 1f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                mMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoom(isZoomed() ? mFitScale / getScale() : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(isZoomed() || event.getPointerCount() > 1);
        }
        return true;
    }

    private boolean isZoomed() {
        return getScale() > mFitScale * 1.01f;
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    // Scales about (x, y), kept between the fitted size and MAX_ZOOM times it.
    private void zoom(float factor, float x, float y) {
        float scale = getScale();
        float target = Math.max(mFitScale, Math.min(scale * factor, mFitScale * MAX_ZOOM));
        mMatrix.postScale(target / scale, target / scale, x, y);
        applyMatrix();
    }

    // Shows the whole image centred; runs before the fields exist when the superclass sets a source.
    private void fit() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        mFitScale = Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
        mMatrix.setScale(mFitScale, mFitScale);
        applyMatrix();
    }

    // Centres an axis the image does not fill, else closes any gap at its edges.
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        mMatrix.postTranslate(shift(mRect.left, mRect.right, getWidth()), shift(mRect.top, mRect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - start - end) / 2f;
        }
        return start > 0 ? -start : (end < size ? size - end : 0);
    }
}
