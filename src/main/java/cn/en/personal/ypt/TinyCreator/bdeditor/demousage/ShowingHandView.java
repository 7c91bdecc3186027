/*
 * Adds a view that draws a hand bitmap at (handX, handY) when visible is true. Each instance loads
 * its own scaled copy of the bitmap in every constructor.
 */
package cn.en.personal.ypt.TinyCreator.bdeditor.demousage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import cn.en.personal.ypt.TinyCreator.R;

import app.drawing.MiscUtils;

public class ShowingHandView extends View {

    private Bitmap handBitmap;

    public ShowingHandView(final Context context) {
        super(context);
        loadHandBitmap();
    }

    public ShowingHandView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadHandBitmap();
    }

    public ShowingHandView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadHandBitmap();
    }

    public int handX, handY;

    public boolean visible = false;

    private void loadHandBitmap() {
        // Each view gets its own bitmap rather than the shared GuideAssets copy.
        handBitmap = MiscUtils.loadScaledBitmap(R.drawable.hand, 48);
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            // The bitmap is shifted up and left by fixed fractions of its size, so the point at
            // those fractions lands on (handX, handY). A 100-pixel-wide bitmap at handX 200 starts
            // at x 160.38.
            canvas.drawBitmap(handBitmap, handX - 0.3962264f * handBitmap.getWidth(), handY - 0.07936508f
                    * handBitmap.getHeight(), null);
        }
    }
}
