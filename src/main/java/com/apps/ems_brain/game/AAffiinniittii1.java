/*
 * Hosts the game screen: it builds a ShapeGameView sized to the display in pixels, starts it on
 * resume and stops it on pause, and on creation starts one background fetch of the leaderboard.
 * The high score lives in this activity's private preferences under highScore, and the adShown
 * flag lets showAd reach the ad network once, until resetAds clears it.
 */
package com.apps.ems_brain.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;

import adnetwork.AdNetwork;

public class AAffiinniittii1 extends Activity {
    ShapeGameView gameView;
    volatile boolean adShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        gameView = new ShapeGameView(this, metrics.widthPixels, metrics.heightPixels);
        setContentView(gameView);
        new HighScoreFetcher().execute("http://dreamlo.com/lb/YOUR_DREAMLO_PUBLIC_KEY/pipe");
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.stop();
    }

    int loadHighScore() {
        // Gives 0 when no score has ever been saved.
        return getPreferences(MODE_PRIVATE).getInt("highScore", 0);
    }

    void saveHighScore(int highScore) {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putInt("highScore", highScore);
        editor.apply();
    }

    void resetAds() {
        adShown = false;
    }

    void showAd(int slot) {
        if (!adShown) {
            adShown = true;
            AdNetwork.showInterstitial(this, slot);
        }
    }
}
