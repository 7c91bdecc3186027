/*
 * Loads an image file as a bitmap and draws it through a transform that one-finger drags pan and
 * two-finger pinches zoom. setLoaded(true) decodes the file, or reuses a bitmap the weak reference
 * still holds, and fits a new transform to the view size when none exists; setLoaded(false) drops
 * only the strong bitmap reference. onTouch reads transform without a check, so a successful
 * setLoaded(true) must come first. The other curve host methods do nothing.
 */
package app.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.lang.ref.WeakReference;

public final class ImageLayer implements CurveView.CurveHost {
    private final float viewWidth, viewHeight;
    public String imagePath = null;
    public Bitmap bitmap = null;
    /**
     * Kept after unloading, so a later setLoaded(true) can reuse the bitmap if it has not yet been
     * collected.
     */
    public WeakReference<Bitmap> bitmapRef = null;
    public FitMatrix transform = null;

    public ImageLayer(float viewWidth, float viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public final boolean hasImagePath() {
        return (this.imagePath != null);
    }

    public final void setLoaded(boolean loaded) {
        // Nothing to do without a path, or when the requested state already holds.
        if (!hasImagePath() || (loaded && this.bitmap != null) || (!loaded && this.bitmap == null)) {
            return;
        }
        if (loaded) {
            if (this.bitmapRef != null) {
                this.bitmap = this.bitmapRef.get();
            }
            if (this.bitmap == null) {
                final File file = new File(this.imagePath);
                // A missing file clears the path, bitmap and transform so no further load is
                // tried, then tells the user.
                if (file.isFile() == false) {
                    this.imagePath = null;
                    this.bitmap = null;
                    this.bitmapRef = null;
                    this.transform = null;
                    GlobalData.getInstance().showMessage(R.string.ShowTracedImgFailed_FileNotExist);
                    return;
                }
                this.bitmap = BitmapFactory.decodeFile(this.imagePath);
                // A file that is no image clears the path the same way.
                if (this.bitmap == null) {
                    this.imagePath = null;
                    this.bitmapRef = null;
                    this.transform = null;
                    GlobalData.getInstance().showMessage(R.string.SelectTracedImgFailed);
                    return;
                }
                this.bitmapRef = new WeakReference<Bitmap>(this.bitmap);
            }
            // A transform kept from an earlier load is reused, so pan and zoom survive an unload
            // and reload.
            if (this.transform == null) {
                this.transform = new FitMatrix(this.bitmap.getWidth(), this.bitmap.getHeight(), this.viewWidth, this.viewHeight);
            }
        } else {
            // Only the strong reference goes; bitmapRef and transform stay for the next load.
            this.bitmap = null;
        }
    }
    
    public final boolean isBitmapLoaded() {
        return (this.bitmap != null);
    }
    
    public final void draw(Canvas canvas) {
        if (this.bitmap != null) {
            canvas.drawBitmap(this.bitmap, this.transform.matrix, null);
        }
    }

    @Override
    public final void onTouch(MotionEvent event, int frame) {
        FitMatrix fitMatrix = this.transform;
        // Masking strips the pointer index bits so multi-touch events match their base action.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // one finger touch - starts panning
                fitMatrix.lastTouch.set(event.getX(), event.getY());
                fitMatrix.touchMode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // two finger touch - starts zooming
                fitMatrix.lastPinchSpan = MiscUtils.pinchSpan(event);
                fitMatrix.touchMode = 2;
                break;
            // Lifting any finger ends the gesture; panning only resumes after a new first touch.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                fitMatrix.touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (fitMatrix.touchMode == 1) {
                    fitMatrix.touch.set(event.getX(), event.getY());
                    // Translates by the movement since the previous event, then makes this point
                    // the new reference.
                    fitMatrix.matrix.postTranslate(fitMatrix.touch.x - fitMatrix.lastTouch.x, fitMatrix.touch.y - fitMatrix.lastTouch.y);
                    fitMatrix.lastTouch.set(fitMatrix.touch.x, fitMatrix.touch.y);
                } else if (fitMatrix.touchMode == 2) {
                    fitMatrix.pinchSpan = MiscUtils.pinchSpan(event);

                    if (fitMatrix.lastPinchSpan != 0 && fitMatrix.pinchSpan != 0) {
                        float oldscale = fitMatrix.scale;
                        // The factor is the ratio of new to previous finger spacing: a spacing of
                        // 200 after 100 gives 2, doubling the scale.
                        float amount = (float) (fitMatrix.pinchSpan / fitMatrix.lastPinchSpan);
                        fitMatrix.scale *= amount;
                        // keep the scale between 1/128 and 128
                        if (fitMatrix.scale > 128 || fitMatrix.scale < 1/128.0) {
                            // Example: scale 100 times 1.5 gives 150, above the limit, so scale
                            // goes back to 100 and the matrix is left as it was.
                            fitMatrix.scale = oldscale;
                        } else {
                            // Scales about the midpoint of the first two pointers, so the image
                            // zooms around the pinch.
                            fitMatrix.matrix.postScale(amount, amount, (event.getX(0)+event.getX(1))/2,
                                                  (event.getY(0)+event.getY(1))/2);
                        }
                    }
                    // Updated even when a step was rejected, so the next move compares against
                    // this spacing.
                    fitMatrix.lastPinchSpan = fitMatrix.pinchSpan;
                }
                break;
        }
        // Recomputed after each touch event so the inverse matches the current matrix.
        fitMatrix.matrix.invert(fitMatrix.inverse);
    }

    @Override
    public final boolean isInteractive() {
        return false;
    }

    @Override
    public final void onTimeChanged(int newMode) {
        return;
    }

    @Override
    public final void drawLayer(int mode, Canvas canvas) {
        return;
    }

    @Override
    public final float[] getStartHandle() {
        return null;
    }

    @Override
    public final float[] getEndHandle() {
        return null;
    }

    @Override
    public final float[] getControlHandle() {
        return null;
    }
}
