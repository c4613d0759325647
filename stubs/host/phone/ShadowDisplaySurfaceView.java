// Display stand-in for the phone (Robolectric): a SurfaceView whose holder has a valid surface and whose
// canvas draws into a bitmap; the last posted frame is kept for the screens and the tests.
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView realView;
    private DisplayHolder holder;

    @Implementation
    protected synchronized SurfaceHolder getHolder() {
        if (holder == null) {
            DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
            holder = new DisplayHolder(metrics.widthPixels, metrics.heightPixels);
        }
        return holder;
    }

    /** A copy of the last frame that the view posted, or null before the first. */
    public Bitmap getFrame() {
        return ((DisplayHolder) getHolder()).getFrame();
    }

    static class DisplayHolder extends FakeSurfaceHolder {
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                // Always valid here, unlike on Android, where a surface is invalid until it has
                // been created and again after it is destroyed.
                return true;
            }
        };
        private Bitmap back;
        private Bitmap front;

        DisplayHolder(int width, int height) {
            back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // Hands out a new canvas over the back bitmap without taking a lock, so a second
            // lockCanvas is never refused and null is never returned, unlike the Android holder.
            return new Canvas(back);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            Bitmap posted = back;
            back = front != null ? front : Bitmap.createBitmap(posted.getWidth(), posted.getHeight(), Bitmap.Config.ARGB_8888);
            front = posted;
        }

        synchronized Bitmap getFrame() {
            return front == null ? null : front.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
