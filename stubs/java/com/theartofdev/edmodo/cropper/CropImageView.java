// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper): the crop view of
// CropImageActivity. It shows the image with a crop frame of fixed aspect ratio that is moved by
// dragging and, with multi-touch, resized by pinching.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class CropImageView extends View {

    public enum Guidelines { ON }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private Guidelines guidelines;
    private boolean multiTouch;
    private int aspectX, aspectY;
    private float zoom = 1, centerX, centerY, lastX = Float.NaN, lastY;

    public CropImageView(Context context) {
        super(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(0.1f, Math.min(1f, zoom * detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }

    void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        centerX = bitmap.getWidth() / 2f;
        centerY = bitmap.getHeight() / 2f;
        invalidate();
    }

    void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
    }

    void setMultiTouchEnabled(boolean multiTouch) {
        this.multiTouch = multiTouch;
    }

    void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    // The crop frame in bitmap pixels, kept inside the bitmap.
    private RectF cropRect() {
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float ratio = aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : bw / bh;
        float w = Math.min(bw, bh * ratio) * zoom, h = w / ratio;
        centerX = Math.max(w / 2, Math.min(bw - w / 2, centerX));
        centerY = Math.max(h / 2, Math.min(bh - h / 2, centerY));
        return new RectF(centerX - w / 2, centerY - h / 2, centerX + w / 2, centerY + h / 2);
    }

    Bitmap getCroppedImage() {
        RectF r = cropRect();
        int x = Math.round(r.left), y = Math.round(r.top);
        return Bitmap.createBitmap(bitmap, x, y, Math.max(1, Math.min(bitmap.getWidth() - x, Math.round(r.width()))),
                Math.max(1, Math.min(bitmap.getHeight() - y, Math.round(r.height()))));
    }

    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float s = scale(), left = (getWidth() - bitmap.getWidth() * s) / 2, top = (getHeight() - bitmap.getHeight() * s) / 2;
        RectF image = new RectF(left, top, left + bitmap.getWidth() * s, top + bitmap.getHeight() * s);
        canvas.drawBitmap(bitmap, null, image, paint);
        RectF r = cropRect();
        RectF frame = new RectF(left + r.left * s, top + r.top * s, left + r.right * s, top + r.bottom * s);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xAA000000);
        canvas.drawRect(image.left, image.top, image.right, frame.top, paint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, paint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFFFFFFF);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        canvas.drawRect(frame, paint);
        if (guidelines == Guidelines.ON) {
            paint.setStrokeWidth(getResources().getDisplayMetrics().density);
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3, y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, paint);
                canvas.drawLine(frame.left, y, frame.right, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        if (multiTouch) {
            scaleDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !Float.isNaN(lastX)) {
            centerX += (event.getX() - lastX) / scale();
            centerY += (event.getY() - lastY) / scale();
            invalidate();
        }
        boolean single = event.getPointerCount() == 1 && event.getActionMasked() != MotionEvent.ACTION_UP;
        lastX = single ? event.getX() : Float.NaN;
        lastY = event.getY();
        return true;
    }
}
