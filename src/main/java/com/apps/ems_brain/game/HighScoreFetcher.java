/*
 * Reads the leaderboard over HTTP off the main thread, then, back on the main thread, stores the
 * text in the ScoreService singleton and sets its status to 1. On an I/O failure it logs a
 * warning, returns null and leaves ScoreService as it was.
 */
package com.apps.ems_brain.game;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

class HighScoreFetcher extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... urls) {
        StringBuilder board = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urls[0]).openStream()))) {
            // Each row gets a trailing newline, so an empty reply stays an empty string.
            for (String row = reader.readLine(); row != null; row = reader.readLine())
                board.append(row).append('\n');
        } catch (IOException e) {
            Log.w("HighScoreFetcher", "board not reached: " + e);
            return null;
        }
        return board.toString();
    }

    @Override
    protected void onPostExecute(String board) {
        if (board == null) return;
        ScoreService.getInstance().setTopList(board);
        ScoreService.getInstance().setStatus(1);
    }
}
