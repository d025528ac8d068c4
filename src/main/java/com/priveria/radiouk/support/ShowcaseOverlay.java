/*
 * Draws a ShowcaseView highlight as a transparent rectangle the size of a given view, cut out of a
 * solid background. The view's width and height are read once in the constructor, so the view must
 * already be laid out; a view of size zero leaves no hole. erase fills the buffer with the
 * background colour, drawShowcase clears the rectangle in it, and drawToCanvas copies the buffer
 * onto the screen canvas.
 */
package com.priveria.radiouk.support;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.equipme.radiouk.R;
import com.github.amlcurran.showcaseview.ShowcaseDrawer;

/**
 * Showcase drawer that cuts out a rectangle with the size of the given view.
 */
public class ShowcaseOverlay implements ShowcaseDrawer {
    private final Paint clearPaint;
    private final float width;
    private final float height;
    private final Paint bitmapPaint;
    private final RectF rect;
    private final int backgroundColor;

    public ShowcaseOverlay(Resources resources, View view) {
        width = view.getWidth();
        height = view.getHeight();
        // CLEAR mode sets the covered pixels to fully transparent regardless of the paint colour,
        // which is what opens the hole in the buffer.
        PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        clearPaint = new Paint();
        clearPaint.setColor(0x00FFFFFF);
        clearPaint.setAlpha(0);
        clearPaint.setXfermode(clearXfermode);
        clearPaint.setAntiAlias(true);
        backgroundColor = resources.getColor(R.color.custom_showcase_bg);
        bitmapPaint = new Paint();
        rect = new RectF();
    }

    @Override
    public void setShowcaseColour(int color) {
        clearPaint.setColor(color);
    }

    @Override
    public void drawShowcase(Bitmap buffer, float x, float y, float scaleMultiplier) {
        Canvas bufferCanvas = new Canvas(buffer);
        // The rectangle is centred on (x, y): a 200 by 100 view at (300, 400) clears left 200,
        // right 400, top 350, bottom 450; scaleMultiplier is not used.
        rect.left = x - width / 2;
        rect.right = x + width / 2;
        rect.top = y - height / 2;
        rect.bottom = y + height / 2;
        bufferCanvas.drawRect(rect, clearPaint);
    }

    @Override
    public int getShowcaseWidth() {
        return (int) width;
    }

    @Override
    public int getShowcaseHeight() {
        return (int) height;
    }

    @Override
    public float getBlockedRadius() {
        // The blocked radius is the full view width, not half of it.
        return width;
    }

    @Override
    public void setBackgroundColour(int backgroundColor) {
    }

    @Override
    public void erase(Bitmap bitmapBuffer) {
        // The whole buffer is filled with the colour read from the custom_showcase_bg resource at
        // construction.
        bitmapBuffer.eraseColor(backgroundColor);
    }

    @Override
    public void drawToCanvas(Canvas canvas, Bitmap bitmapBuffer) {
        canvas.drawBitmap(bitmapBuffer, 0, 0, bitmapPaint);
    }
}
