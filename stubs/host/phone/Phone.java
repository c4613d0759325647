// The start: runs the app on the Robolectric phone, a landscape screen of 800 x 480 pixels with native graphics,
// and reads the file named by -Dtaps one line at a time: "X Y" taps that pixel (down, then up), "wait MS" waits.
// After each line the game draws, the main looper runs what was posted to it, and the screen is saved as
// target/screens/NNN.png (NNN the line's number), whose name is printed. At the end of the file the activity stops.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.apps.ems_brain.game.AAffiinniittii1;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    public static final String SCREEN = "w800dp-h480dp-land-mdpi";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<AAffiinniittii1> controller = Robolectric.buildActivity(AAffiinniittii1.class).setup();
        File screens = new File("target/screens");
        screens.mkdirs();
        try (BufferedReader taps = new BufferedReader(new FileReader(System.getProperty("taps")))) {
            int number = 0;
            for (String line = taps.readLine(); line != null; line = taps.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("wait")) Thread.sleep(Long.parseLong(words[1]));
                else if (words.length == 2) tap(controller.get(), Float.parseFloat(words[0]), Float.parseFloat(words[1]));
                settle();
                File screen = new File(screens, String.format("%03d.png", ++number));
                try (FileOutputStream out = new FileOutputStream(screen)) {
                    frame(controller.get()).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println(screen);
            }
        }
        controller.pause().stop().destroy();
    }

    /** A tap, down and then up, at that pixel of the screen. */
    public static void tap(Activity activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        View screen = activity.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets the game thread draw, then runs what was posted to the main looper. */
    public static void settle() throws InterruptedException {
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last frame that the activity's view posted. */
    public static Bitmap frame(Activity activity) {
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return ((ShadowDisplaySurfaceView) Shadow.extract(view)).getFrame();
    }
}
