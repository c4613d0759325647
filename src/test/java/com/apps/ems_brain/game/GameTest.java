/*
 * Drives the real activity on the Robolectric phone screen. Each test launches AAffiinniittii1,
 * waits until the leaderboard fetch has set the ScoreService status to 1 and a first frame exists,
 * taps screen pixels through Phone, then checks the game view's fields and the red pixels of the
 * posted frames. All HTTP goes through a BoardServer on a free local port that serves as the
 * proxy, so the game's board requests reach it. The helpers start, match and miss encode the
 * button positions and the state numbers the tests wait on: 0 at launch, 1 in play, 3 after a
 * match, 4 after a lost life and -1 at game over.
 */
package com.apps.ems_brain.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;

import adnetwork.AdNetwork;
import board.BoardServer;

import java.io.IOException;
import java.net.URL;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import phone.Phone;

/** Each of the game's features through the real activity, its game thread and the display and board stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    private BoardServer board;
    private ActivityController<AAffiinniittii1> controller;
    private AAffiinniittii1 activity;
    private ShapeGameView view;

    @Before
    public void startBoard() throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back.
        board = new BoardServer(0);
        // A JVM-wide HTTP proxy sends every http URL, whatever its host, to the local board.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(board.port()));
        // The singleton outlives each test, so its status goes back to 0 and launch can wait for a
        // fresh fetch to set it to 1.
        ScoreService.getInstance().setStatus(0);
    }

    @After
    public void stopAll() {
        // Needs controller set by launch or by the test itself; otherwise this throws a
        // NullPointerException.
        controller.pause().stop().destroy();
        board.stop();
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(AAffiinniittii1.class).setup();
        activity = controller.get();
        view = activity.gameView;
        waitFor(() -> ScoreService.getInstance().getStatus() == 1 && Phone.frame(activity) != null);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times at 20 ms, about 20 s in all, and runs the main looper each time
        // so that onPostExecute and other posted work can happen; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void tap(int x, int y) throws InterruptedException {
        Phone.tap(activity, x, y);
        Phone.settle();
    }

    private void upload(String name, int score) throws IOException {
        // Goes through the proxy to BoardServer, which keeps this row if it beats the name's
        // earlier score; the two 1s fill the seconds and text fields.
        new URL("http://dreamlo.com/lb/KEY/add-pipe/" + name + "/" + score + "/1/1").openStream().close();
    }

    /** Pixels of the red shape (255, 100, 100), its anti-aliased edges over the blue ground included. */
    private static int countRed(Bitmap frame) {
        int found = 0;
        for (int x = 0; x < frame.getWidth(); x++)
            for (int y = 0; y < frame.getHeight(); y++) {
                int pixel = frame.getPixel(x, y);
                // The shape's 255,100,100 gives 155 and white gives 0, so only reddish pixels pass
                // the 100 threshold.
                if (Color.red(pixel) - Color.green(pixel) > 100) found++;
            }
        return found;
    }

    private void start() throws InterruptedException {
        // The bottom-row button at (450, 420) begins play, which must leave the state at 1.
        tap(450, 420);
        assertEquals(1, view.state);
    }

    /** Shifts the white shape onto the red one, which at level 1 is the white one shifted. */
    private void match() throws InterruptedException {
        // At level 1 every point has the same offset, as startBeginsGame checks, so point 0's
        // offset is enough.
        int dx = view.targetX[0] - view.shapeX[0];
        int dy = view.targetY[0] - view.shapeY[0];
        // (50, 420) picks the shift tool; the two taps that follow give the start and end of the
        // move, here dx, dy apart.
        tap(50, 420);
        tap(300, 150);
        tap(300 + dx, 150 + dy);
        // State 3 holds briefly after a match, before play resumes at 1.
        waitFor(() -> view.state == 3);
        waitFor(() -> view.state == 1);
    }

    /** Three shifts of the white shape up and off the screen, away from the red one: a life lost. */
    private void miss() throws InterruptedException {
        for (int move = 0; move < 3; move++) {
            waitFor(() -> view.state == 1);
            tap(50, 420);
            // Each move shifts the shape from y 350 to y 0, that is 350 pixels up, which can never
            // reach the red shape.
            tap(400, 350);
            tap(400, 0);
        }
        // State 4 means a life was lost with lives left; -1 means the last one went.
        waitFor(() -> view.state == 4 || view.state == -1);
    }

    private void loseAllLives() throws InterruptedException {
        miss();
        miss();
        miss();
        assertEquals(-1, view.state);
    }

    @Test
    public void launchShowsTutorialWithSavedHighScore() throws InterruptedException {
        controller = Robolectric.buildActivity(AAffiinniittii1.class).setup();
        // Saved by a first instance and destroyed before launch, so the second instance has to
        // read it back from preferences.
        controller.get().saveHighScore(345);
        controller.pause().stop().destroy();
        launch();
        assertEquals(0, view.state);
        assertEquals(345, view.highScore);
        assertTrue(countRed(Phone.frame(activity)) > 0);
    }

    @Test
    public void startBeginsGame() throws InterruptedException {
        launch();
        start();
        assertEquals(3, view.lives);
        assertEquals(1, (int) view.level);
        assertEquals(0, view.moveCount);
        // Every point must share point 0's offset to its target, which makes the red shape a pure
        // shift of the white one.
        for (int i = 1; i < view.pointCount; i++) {
            assertEquals(view.targetX[0] - view.shapeX[0], view.targetX[i] - view.shapeX[i]);
            assertEquals(view.targetY[0] - view.shapeY[0], view.targetY[i] - view.shapeY[i]);
        }
        assertTrue(countRed(Phone.frame(activity)) > 0);
    }

    @Test
    public void soundToggles() throws InterruptedException {
        launch();
        // Each tap at (350, 420) flips soundOn; the second tap must bring it back to 1 so that the
        // matches below play sounds.
        tap(350, 420);
        assertEquals(0, view.soundOn);
        tap(350, 420);
        assertEquals(1, view.soundOn);

        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every media source gets a 100 ms duration and no preparation delay, so a played sound
        // can finish within the second of looper time below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Collects every player the game creates, whichever thread creates it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        match();
        match();
        synchronized (view) { // the frame that began the next shape has started its sound
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        long playing = players.stream().filter(p -> shadowOf(p).getState() != ShadowMediaPlayer.State.END).count();
        // More than four players means a new one per sound; at most one not yet in END means each
        // player is released after it has played.
        assertTrue(players.size() > 4);
        assertTrue(playing <= 1);
    }

    @Test
    public void helpOpensFromLowerHalfAndClosesAbovePanel() throws InterruptedException {
        launch();
        // A tap at y 380 must not open help, while one at y 460 must; a tap at (400, 100), above
        // the panel, closes it.
        tap(650, 380);
        assertEquals(0, view.helpShown);
        tap(650, 460);
        assertEquals(1, view.helpShown);
        // The open help panel must hide the red shape completely.
        assertEquals(0, countRed(Phone.frame(activity)));
        tap(400, 100);
        assertEquals(0, view.helpShown);
    }

    @Test
    public void exitEndsApp() throws InterruptedException {
        launch();
        int[] status = {-1};
        // Catches System.exit: every other permission is allowed, while checkExit records the code
        // and throws, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            // (750, 420) is the exit button; the SecurityException thrown by checkExit comes back
            // out of the tap.
            assertThrows(SecurityException.class, () -> Phone.tap(activity, 750, 420));
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void shiftMatchScoresAndRaisesLevel() throws InterruptedException {
        launch();
        start();
        match();
        assertTrue(view.score > 0);
        // A match raises the level by 0.1, from 1 to 1.1, and resets the move count.
        assertEquals(1.1, view.level, 1e-4);
        assertEquals(0, view.moveCount);
        assertEquals(3, view.lives);
    }

    @Test
    public void rotateTurnsWhiteShapeAboutCenter() throws InterruptedException {
        launch();
        start();
        int[] x = view.shapeX.clone();
        int[] y = view.shapeY.clone();
        // Rotate tool, then centre (400, 180), then the arm from (500, 180) to (400, 280): a
        // quarter turn, so a point at (500, 180) must end at (400, 280), within 1 pixel for
        // rounding.
        tap(150, 420);
        tap(400, 180);
        tap(500, 180);
        tap(400, 280);
        waitFor(() -> view.state == 1);
        assertEquals(1, view.moveCount);
        for (int i = 0; i < view.pointCount; i++) {
            assertEquals(400 - (y[i] - 180), view.shapeX[i], 1);
            assertEquals(180 + (x[i] - 400), view.shapeY[i], 1);
        }
    }

    @Test
    public void flipMirrorsWhiteShapeOnAxis() throws InterruptedException {
        launch();
        start();
        int[] x = view.shapeX.clone();
        int[] y = view.shapeY.clone();
        // Flip tool, then an axis through (400, 100) and (400, 200), which is the line x = 400; a
        // point at x 350 must end at x 450, with y unchanged.
        tap(300, 420);
        tap(400, 100);
        tap(400, 200);
        waitFor(() -> view.state == 1);
        assertEquals(1, view.moveCount);
        for (int i = 0; i < view.pointCount; i++) {
            assertEquals(800 - x[i], view.shapeX[i]);
            assertEquals(y[i], view.shapeY[i]);
        }
    }

    @Test
    public void threeMovesWithoutMatchCostLife() throws InterruptedException {
        launch();
        start();
        // Three moves without a match cost one life, leave the score at 0, and play then resumes.
        miss();
        assertEquals(4, view.state);
        assertEquals(2, view.lives);
        assertEquals(0, view.score);
        waitFor(() -> view.state == 1);
    }

    @Test
    public void gameOverSavesHighScoreAndShowsOneAd() throws Exception {
        // With 100000 already at the top of the board, the test expects no name entry (uploadState
        // 0) and an unchanged board, while the score is still kept locally as the high score.
        upload("BEST", 100000);
        String top = board.board();
        launch();
        start();
        match();
        loseAllLives();
        long score = view.score;
        assertEquals(0, view.uploadState);
        assertEquals(top, board.board());
        assertEquals(score, view.highScore);

        ShadowLog.clear();
        // Game over must have lasted more than 8.5 s by stateStartTime, and by then exactly one ad
        // must have been logged, even though the looper kept running.
        waitFor(() -> System.currentTimeMillis() - view.stateStartTime > 8500);
        assertEquals(1, ShadowLog.getLogsForTag(AdNetwork.TAG).size());
        start();
        // Starting a new game must clear adShown so that the next game over can show an ad again.
        assertFalse(activity.adShown);
        controller.pause().stop().destroy();

        // A new activity must read the same high score back from preferences.
        launch();
        assertEquals(score, view.highScore);
    }

    @Test
    public void highScoreNameWithSpaceIsUploadedAndBoardShown() throws Exception {
        upload("LOW", 1);
        launch();
        start();
        match();
        loseAllLives();
        // A score above the board's only entry, 1, opens name entry (uploadState 1); the taps that
        // follow enter a name that must reach the board as "A B" and then submit it.
        assertEquals(1, view.uploadState);
        tap(120, 90);
        tap(520, 198);
        tap(200, 90);
        tap(200, 90);
        tap(600, 198);
        tap(680, 198);
        waitFor(() -> view.uploadState == 0);
        // The space must survive the URL path, so the board's first row holds "A B" with the
        // game's score.
        String expected = "A B|" + view.score + "|";
        assertTrue(board.board().startsWith(expected));
        assertTrue(board.board().contains("\nLOW|1|"));
        // After the upload, the board text in ScoreService must equal the server's.
        assertEquals(board.board(), ScoreService.getInstance().getTopList());
    }

    @Test
    public void emptyBoardAtGameOverWithoutScore() throws InterruptedException {
        launch();
        start();
        loseAllLives();
        Phone.settle();
        // The game thread must still be running at game over with a score of 0, with no name entry
        // and nothing sent to the board.
        assertTrue(view.thread.isAlive());
        assertEquals(0, view.uploadState);
        assertEquals("", board.board());
    }
}
