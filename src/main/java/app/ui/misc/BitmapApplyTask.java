/*
 * Sets a bitmap on an image view when run, and does nothing if the bitmap is recycled or the view
 * has left its window. Because the checks happen at run time, the task can be queued after the
 * bitmap is ready and still skip views that were detached in the meantime.
 */
package app.ui.misc;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Runnable that sets a Bitmap on its ImageView if the bitmap is not recycled
 * and the view is still attached to a window.
 */
public final class BitmapApplyTask implements Runnable {
    public final Bitmap bitmap;
    public final ImageView imageView;
    public final int mode; // variant index; all variants behave the same

    /**
     * Neither reference is checked for null here, and run dereferences both, so a null fails only
     * when the task runs.
     */
    public BitmapApplyTask(Bitmap bitmap, ImageView imageView, int mode) {
        this.bitmap = bitmap;
        this.imageView = imageView;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ImageView iv = imageView;
                Bitmap bmp = bitmap;
                // Drawing a recycled bitmap throws, so that check comes first. A detached view is
                // skipped so it does not keep a bitmap it will never show.
                if (!bmp.isRecycled() && iv.isAttachedToWindow())
                    iv.setImageBitmap(bmp);
                return;
            }
            case 1: {
                ImageView iv = imageView;
                Bitmap bmp = bitmap;
                if (!bmp.isRecycled() && iv.isAttachedToWindow())
                    iv.setImageBitmap(bmp);
                return;
            }
            default: {
                ImageView iv = imageView;
                Bitmap bmp = bitmap;
                if (!bmp.isRecycled() && iv.isAttachedToWindow())
                    iv.setImageBitmap(bmp);
                return;
            }
        }
    }
}
