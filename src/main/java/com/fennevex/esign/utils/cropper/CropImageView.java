/*
 * Lets the user drag a rectangle over the shown image and maps it back to image pixels.
 * onTouchEvent rebuilds the selection in view coordinates on each touch event and redraws. onDraw
 * strokes the selection over the image. getCropRect inverts the image matrix to turn the selection
 * into pixel bounds for cropping.
 */
package com.fennevex.esign.utils.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the image with the crop rectangle that the user drags out over it.
 */
public class CropImageView extends ImageView {

    private final Paint paint = new Paint();
    private final RectF selection = new RectF();
    private float startX;
    private float startY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);
        paint.setStrokeWidth(4);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event fixes the anchor corner. Move and up events stretch the rectangle
        // from that corner.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
        }
        // min and max order the corners, so dragging up or left still gives left <= right and top
        // <= bottom.
        selection.set(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                Math.max(startX, event.getX()), Math.max(startY, event.getY()));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(selection, paint);
    }

    /**
     * The rectangle in the image's pixels, within the image; empty when nothing is selected.
     */
    public Rect getCropRect() {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF inImage = new RectF(selection);
        inverse.mapRect(inImage);
        Rect rect = new Rect(Math.round(inImage.left), Math.round(inImage.top),
                Math.round(inImage.right), Math.round(inImage.bottom));
        Drawable drawable = getDrawable();
        // intersect clips the rectangle to the drawable's bounds. For example, a selection mapping
        // to (-20,10,300,200) on a 256x256 image becomes (0,10,256,200). No overlap, or no
        // drawable, gives an empty rectangle.
        if (drawable == null || !rect.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())) {
            rect.setEmpty();
        }
        return rect;
    }
}
