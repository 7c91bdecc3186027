package app.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Background image drawn under the shapes, panned and pinch-zoomed through its FitMatrix.
 */
public final class ImageLayer implements CurveView.CurveHost {
    private final float viewWidth, viewHeight;
    public String imagePath = null;
    public Bitmap bitmap = null;
    public WeakReference<Bitmap> bitmapRef = null;
    public FitMatrix transform = null;

    public ImageLayer(float viewWidth, float viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public final boolean hasImagePath() {
        return (this.imagePath != null);
    }

    /**
     * Loads or drops the bitmap. Does nothing without a path or when already in the requested
     * state. Unloading keeps bitmapRef, so a reload reuses the bitmap while it is still reachable.
     */
    public final void setLoaded(boolean loaded) {
        if (!hasImagePath() || (loaded && this.bitmap != null) || (!loaded && this.bitmap == null)) {
            return;
        }
        if (loaded) {
            if (this.bitmapRef != null) {
                this.bitmap = this.bitmapRef.get();
            }
            if (this.bitmap == null) {
                final File file = new File(this.imagePath);
                // A missing file clears the path and transform, so the layer stays empty until a
                // new path is set.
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
            // The fit matrix is built once and kept across unloads, so pan and zoom survive a
            // reload.
            if (this.transform == null) {
                this.transform = new FitMatrix(this.bitmap.getWidth(), this.bitmap.getHeight(), this.viewWidth, this.viewHeight);
            }
        } else {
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
        FitMatrix view = this.transform;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // one finger touch - starts panning
                view.origin.set(event.getX(), event.getY());
                // mode 1 pans, 2 zooms, 0 is idle.
                view.mode = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // two finger touch - starts zooming
                view.offsetX = MiscUtils.pinchSpan(event);
                view.mode = 2;
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                view.mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (view.mode == 1) {
                    view.focus.set(event.getX(), event.getY());
                    view.matrix.postTranslate(view.focus.x - view.origin.x, view.focus.y - view.origin.y);
                    view.origin.set(view.focus.x, view.focus.y);
                } else if (view.mode == 2) {
                    view.offsetY = MiscUtils.pinchSpan(event);

                    if (view.offsetX != 0 && view.offsetY != 0) {
                        float oldscale = view.scale;
                        // Scales by the span ratio. Fingers moving from 100 to 150 pixels apart
                        // zoom by 1.5, centred between them.
                        float amount = (float) (view.offsetY / view.offsetX);
                        view.scale *= amount;
                        // keep the scale between 1/128 and 128
                        if (view.scale > 128 || view.scale < 1/128.0) {
                            // A step that would leave the range is dropped whole rather than
                            // clamped.
                            view.scale = oldscale;
                        } else {
                            view.matrix.postScale(amount, amount, (event.getX(0)+event.getX(1))/2,
                                                  (event.getY(0)+event.getY(1))/2);
                        }
                    }
                    // The new span becomes the base for the next move, so steps compound.
                    view.offsetX = view.offsetY;
                }
                break;
        }
        // inverse is refreshed after every event, even one that changes nothing.
        view.matrix.invert(view.inverse);
    }

    @Override
    public final boolean isInteractive() {
        return false;
    }

    @Override
    public final void onModeChanged(int newMode) {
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
