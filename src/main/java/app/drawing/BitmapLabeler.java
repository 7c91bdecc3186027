/*
 * Stamps two right-aligned gray text lines near the lower-right corner of a bitmap. The
 * constructor settles the text, font size and line spacing once for a given target size, and
 * blanks both lines when the font would be too small or the target too short. drawOn then only
 * renders onto whatever bitmap it is given.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapLabeler
{
    private Canvas canvas;
    private Paint paint;
    private String topText;
    private String bottomText;
    private float lineHeight;

    public BitmapLabeler(String topText, String bottomText, int width, int height)
    {
        this.bottomText = bottomText + " ";
        if (topText == null) {
            topText = "";
        }
        topText += " ";
        // Cuts the top line to the bottom line's length. A bottom of "ab" becomes "ab ", so a top
        // of "hello " becomes "he ".
        if (topText.length() > this.bottomText.length()) {
            this.topText = topText.substring(0, this.bottomText.length() - 1) + " ";
        } else {
            this.topText = topText;
        }

        canvas = new Canvas();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.GRAY);
        float size = 1;
        // Grows the size one step at a time from 2 until the bottom line spans at least 30.9% of
        // the width.
        do {
            size += 1.0f;
            paint.setTextSize(size);
        } while (paint.measureText(this.bottomText) < width * 0.309f);
        if (size < 6f) {
            this.topText = "";
            this.bottomText = "";
        }

        this.lineHeight = paint.measureText("a") * 1.2f;
        if (height < this.lineHeight * 5) {
            this.topText = "";
            this.bottomText = "";
        }
    }

    public final boolean drawOn(Bitmap bitmap)
    {
        canvas.setBitmap(bitmap);
        canvas.drawText(topText, bitmap.getWidth(), bitmap.getHeight() - 2.5f * lineHeight, paint);
        canvas.drawText(bottomText, bitmap.getWidth(), bitmap.getHeight() - 1.0f * lineHeight, paint);
        return true;
    }
}
