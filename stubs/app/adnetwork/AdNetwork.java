// Stand-in for the ad network's SDK: it shows nothing and records each ad it is asked to show as a log line.
package adnetwork;

import android.content.Context;
import android.util.Log;

public class AdNetwork {
    public static final String TAG = "AdNetwork";

    public static void showInterstitial(Context context, int slot) {
        Log.i(TAG, "interstitial ad " + slot + " shown for " + context.getPackageName());
    }
}
