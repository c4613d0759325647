/*
 * Runs a shape-matching game on a SurfaceView: a render thread loops over drawFrame, which paints
 * the white player polygon, the red target polygon and an eight-column button panel, and also
 * advances the game's numeric state machine. onTouchEvent turns panel taps into a chosen move and
 * field taps into the points that move needs, then applies a shift, rotation or reflection to the
 * shapeX/shapeY arrays and sets state 2. The next frame compares the two polygons with
 * computeError, then scores the round, takes a life or ends the game. createShape builds each new
 * target by offsetting a random polygon, sometimes reflecting it, then rotating it and pushing it
 * back on screen. drawFrame and onTouchEvent are both synchronized on the view, so a touch never
 * changes the shape arrays or state while a frame is being drawn.
 */
package com.apps.ems_brain.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The state field drives everything: -1 game over, 0 idle, 1 waiting for a move, 2 move done and
 * not yet judged, 3 matched, 4 not matched, 10/11 shift start/end, 20/21/22 rotation
 * centre/start/end, 30/31 first/second flip-axis point.
 */
class ShapeGameView extends SurfaceView implements Runnable {
    Context context;
    SurfaceHolder holder;
    /**
     * Volatile so the render loop in run sees the false written by stop from another thread.
     */
    volatile boolean running;
    Thread thread = null;
    boolean paused = false;
    Paint paint;
    Canvas canvas;
    private MediaPlayer sfxPlayer;
    long lastScore;
    long score;
    long stateStartTime;
    long gameStartTime;
    /**
     * Milliseconds that states -1, 3 and 4 stay on screen before the next step: 2000 after a
     * match, 4000 after a miss, 8000 after game over.
     */
    int timeLimit = 2000;
    long fps;
    int maxMoves;
    int moveCount;
    int strokeWidth;

    int width;
    int height;
    int textSize;
    int panelTop;
    int buttonHeight;
    int lives;
    /**
     * See the state codes on the class; the field starts at 0, so the first frames show the
     * tutorial.
     */
    int state;
    int touchX;
    int touchY;
    int rotStartX;
    int rotStartY;
    /**
     * Shared anchor for several steps: the shift start point, the rotation centre, the first
     * flip-axis point, and the reflection point used by perturb while a target is built.
     */
    int pivotX;
    int pivotY;
    /**
     * 1 while the current round has used only flips; shift and rotation moves set it to 0, and the
     * multi-move bonus needs it to still be 1.
     */
    int perfectRun;
    int sides;
    int spread;
    int minSpacing;
    int shiftX;
    int shiftY;
    /**
     * 1 while the help text replaces the field; any field tap clears it.
     */
    int helpShown;
    /**
     * Reset to 1 for every new round and then cleared at random once the level is high enough;
     * while 0 the matching button is greyed out and ignored.
     */
    int rotEnabled;
    int shiftEnabled;
    int unusedFlag;
    int soundOn;
    int totalMoves;
    int totalTime;
    int pointCount;
    int maxIndex;
    /**
     * After computeError, 1 means vertices were paired in the same order and 2 means the target
     * order was reversed; computeError also uses it briefly as a vertex index.
     */
    int maxIndexReverse;

    float rotRange;
    float movesLabelY;
    float rowY1, rowY2, rowY3;

    double shiftFactor;
    double rotation;
    double dragAngle;
    double error;
    double lastError;
    double totalError;
    float sfxVolume;

    private long frameTime;
    /**
     * Twenty slots are enough because createShape caps sides at 17, so pointCount is at most 19,
     * and the tutorial uses only 5.
     */
    int shapeX[] = new int[20];
    int shapeY[] = new int[20];
    int targetX[] = new int[20];
    int targetY[] = new int[20];

    /**
     * Milliseconds allowed per shape for the time bar and time bonus; it shrinks by 0.5% after
     * each match while above 500.
     */
    float timeWindow;
    /**
     * Largest allowed vertex distance as a fraction of screen width; it starts at 0.06 and shrinks
     * by 5% per match while above 0.005.
     */
    float tolerance;
    /**
     * Grows by 0.1 per match, so round(10 * (level - 1)) is the number of shapes matched, which
     * the statistics and the upload use.
     */
    float level;

    /**
     * Bounding box written by checkBounds and read right after by keepInside.
     */
    int minX, minY, maxX, maxY;

    int highScore;

    Triangle controls;

    int unusedCount;
    int cutoffScore;

    /**
     * Score-upload steps: 0 none, 1 name keyboard shown, 2 submit on the next frame, 3 waiting for
     * ScoreService status 1; 4 is also cleared once status reads 1.
     */
    int uploadState;
    String playerName;

    public ShapeGameView(Context context, int screenWidth, int screenHeight) {
        super(context);
        this.context = context;

        holder = getHolder();

        shiftFactor = 0.35;
        rotation = 0;
        dragAngle = 0;
        error = 0;
        lastError = 0;
        totalError = 0;

        paint = new Paint();

        timeWindow = 10000;
        tolerance = 0.06f;

        width = screenWidth;
        height = screenHeight;

        // One pixel per 256 pixels of width, never below 1, so lines stay visible on narrow
        // screens.
        strokeWidth = width / 256;
        if (strokeWidth < 1)strokeWidth = 1;

        maxMoves = 3;

        sides = 4;
        // Vertices are placed up to spread pixels right of and below the middle, and no two may be
        // closer than minSpacing; on a 1000-pixel-wide screen that is 200 and 50 pixels.
        spread = (int) (0.2 * width);
        textSize = width/32;
        minSpacing = (int) (0.05 * width);
        score = 0;
        helpShown = 0;
        lives = 3;

        rotRange = 0;
        level = 1;

        sfxVolume = 0.02f;

        rotEnabled = 1;
        shiftEnabled = 1;
        unusedFlag = 0;

        soundOn = 1;
        totalMoves = 0;

        // Uses a displacement of 0.2 rather than shiftFactor. Because level is 1 and rotRange is
        // 0, this first target is only shifted.
        createShape(sides, spread, minSpacing, 0.2);
        // The button panel is a quarter of the shorter screen side tall and sits at the bottom;
        // for 1920x1080 that gives buttonHeight 270 and panelTop 810.
        panelTop = height;
        if (width < panelTop) panelTop = width;
        buttonHeight = (int) (panelTop * 0.25);
        panelTop = height - buttonHeight;

        // The moves counter sits just above the panel, and the three text rows inside it sit at
        // 25%, 50% and 75% of the panel height.
        movesLabelY = panelTop - (float) (buttonHeight * 0.25);
        rowY1 = panelTop + (float) (buttonHeight * 0.25);
        rowY2 = panelTop + (float) (buttonHeight * 0.5);
        rowY3 = panelTop + (float) (buttonHeight * 0.75);

        controls = new Triangle(context, width, height);

        // The context must be an AAffiinniittii1 instance, because here and in several later
        // places it is cast to that type, which throws ClassCastException otherwise.
        highScore = ((AAffiinniittii1)context).loadHighScore();


    }

    /**
     * Only one long sound effect player is kept in sfxPlayer; each new result sound releases the
     * previous one first so players are not leaked.
     */
    private void stopSound() {
        if(sfxPlayer != null) {
            sfxPlayer.release();
            sfxPlayer = null;
        }
    }

    /**
     * Called once per loop pass from the render thread. Besides drawing, it moves the game
     * forward: it ends timed states, judges a finished move in state 2 and drives the score-upload
     * steps, so the game only advances while frames are being drawn.
     */
    private synchronized void drawFrame() {
        String errStr;

        // The surface may not exist yet or may already be destroyed; locking only when it is valid
        // keeps lockCanvas from returning null.
        if (holder.getSurface().isValid()) {
            canvas = holder.lockCanvas();
            canvas.drawColor(Color.argb(255, 23, 118, 162));

            // During a round the red target is drawn under the white shape, and both use the
            // shared pointCount, so the two arrays always describe polygons with the same number
            // of vertices.
            if(state>0) {

                drawPolyline(targetX, targetY, 255, 100, 100);

                paint.setColor(Color.argb(255, 255, 255, 255));
                drawPolyline(shapeX, shapeY, 255, 255, 255);

                ((AAffiinniittii1)context).resetAds();


            } else if(state == 0){
                // While idle the field shows either the help text or the tutorial, depending on
                // helpShown.
                if(helpShown == 1) {
                    ((AAffiinniittii1)context).resetAds();

                    drawHelp();
                } else drawTutorial();
            }

            // The colour of the touch crosshair shows which point is expected next: red waits for
            // the end of a shift or the second flip point, green for the rotation start, and in
            // state 22 a green cross also marks the rotation centre before the marker turns
            // yellow. Other states keep whatever colour paint was left with.
            if(state == 11 || state == 31) paint.setColor(Color.argb(255, 255, 0, 0));
            else if(state == 21) paint.setColor(Color.argb(255, 20, 255, 20));
            else if(state == 22) {
                paint.setColor(Color.argb(255, 0, 255, 0));
                canvas.drawLine(pivotX - 9, pivotY, pivotX + 9, pivotY, paint);
                canvas.drawLine(pivotX, pivotY + 9, pivotX, pivotY - 9, paint);
                paint.setColor(Color.argb(255, 255, 255, 0));
            }

            // Crosshair 18 pixels wide at the last touch point.
            canvas.drawLine(touchX - 9, touchY, touchX + 9, touchY, paint);
            canvas.drawLine(touchX, touchY + 9, touchX, touchY - 9, paint);

            paint.setColor(Color.argb(255, 255, 255, 255));


            // timeSpent counts from the last state change, so after a match it measures the new
            // shape and after game over it measures the end screen.
            long now = System.currentTimeMillis();
            long timeSpent = now - stateStartTime;

            // The time bar shrinks from full width to zero over timeWindow and turns red in its
            // last quarter; for example, 6000 ms into a 10000 ms window it is 40% of the width. It
            // is hidden in state 3 and once the window has run out.
            if(state > 0 && state != 3 && timeSpent < timeWindow) {
                if(timeSpent > timeWindow * 0.75) paint.setColor(Color.argb(255, 255, 20, 20));
                canvas.drawRect(1, panelTop - 4, width * (1 - timeSpent / timeWindow), panelTop - 1, paint);
            }

            paint.setTextSize(textSize);
            canvas.drawLine(1, panelTop, width, panelTop, paint);

            // States 10 to 18 belong to the shift column, so the hint under it reads "from" until
            // the first point is set and "to" after that.
            if(state > 9 && state < 19) {
                paint.setColor(Color.argb(255, 255, 255, 0));
                if(state == 10)canvas.drawText("from", (float)(width*0.02), rowY2, paint);
                else canvas.drawText("to", (float)(width*0.02), rowY2, paint);

            } else
                paint.setColor(Color.argb(255, 255, 255, 255));

            // This greys out only the "shift" label; the hint under it was already drawn in
            // yellow.
            if(shiftEnabled == 0)
                paint.setColor(Color.argb(255, 100, 100, 100));

            canvas.drawText("shift", (float)(width*0.02), rowY1, paint);

            if(state > 19 && state < 29) {
                paint.setColor(Color.argb(255, 255, 255, 0));
                if(state == 20)canvas.drawText("center", (float)(width*0.127), rowY2, paint);
                if(state == 21)canvas.drawText("from", (float)(width*0.127), rowY2, paint);
                if(state == 22)canvas.drawText("to", (float)(width*0.127), rowY2, paint);
            }
            else
                paint.setColor(Color.argb(255, 255, 255, 255));

            if(rotEnabled == 0)
                paint.setColor(Color.argb(255, 100, 100, 100));

            canvas.drawText("rot", (float)(width*0.127), rowY1, paint);


            // Flip hints name which of the two axis points is wanted next.
            if(state > 29 && state < 39) {
                paint.setColor(Color.argb(255, 255, 255, 0));
                if(state == 30) {
                    canvas.drawText("axis", (float) (width * 0.252), rowY2, paint);
                    canvas.drawText("point1", (float)(width*0.252), rowY3, paint);
                } else {
                    canvas.drawText("axis", (float) (width * 0.252), rowY2, paint);
                    canvas.drawText("point2", (float)(width*0.252), rowY3, paint);
                }
            }
            else
                paint.setColor(Color.argb(255, 255, 255, 255));

            canvas.drawText("flip", (float)(width*0.252), rowY1, paint);

            paint.setColor(Color.argb(255, 255, 255, 255));

            canvas.drawText("sound", (float)(width*0.377), rowY1, paint);
            canvas.drawText("is", (float)(width*0.377), rowY2, paint);
            if(soundOn == 1)
                canvas.drawText("on", (float)(width*0.377), rowY3, paint);
            else
                canvas.drawText("off", (float)(width*0.377), rowY3, paint);


            // "start" is yellow only when a new game can be started, which matches the state < 1
            // check in onTouchEvent.
            if(state<=0) paint.setColor(Color.argb(255, 255, 255, 0));
            canvas.drawText("start", (float)(width*0.502), rowY1, paint);
            if(state<=0) paint.setColor(Color.argb(255, 255, 255, 255));

            canvas.drawText("lives:" + lives, (float)(width*0.627), rowY1, paint);
            canvas.drawText("HIsco", (float)(width*0.627), rowY2, paint);
            canvas.drawText(" " + highScore, (float)(width*0.627), rowY3, paint);
            canvas.drawText("score", (float)(width*0.752), rowY1, paint);
            canvas.drawText(" " + score, (float)(width*0.752), rowY2, paint);
            canvas.drawLine((float)(width*0.75), rowY2+2, (float)(width*0.875), rowY2+2, paint);

            canvas.drawText("help", (float)(width*0.752), rowY3, paint);

            canvas.drawText("level: " + (int)level, (float)(width*0.502), rowY2, paint);
            canvas.drawText("exit", (float)(width*0.877), rowY1, paint);

            // Seven dividers at every eighth of the width; they line up with the x thresholds in
            // onTouchEvent and with the label positions 0.002 to the right of each divider.
            for(float xx = 0.125f; xx < 1.0f; xx += 0.125) {
                canvas.drawLine((float)(xx*width), panelTop, (float)(xx*width), height, paint);
            }

            // States -1, 3 and 4 are timed screens that stay until timeSpent passes timeLimit.
            if(state==-1 || state == 4 || state == 3) {

                if (timeSpent > timeLimit) {
                    // After a match or a miss a fresh round starts at once. The old shape is never
                    // retried, and perfectRun and the 2000 ms limit are reset.
                    if(state > 0) {
                        state = 1;
                        timeLimit = 2000;
                        perfectRun = 1;
                        stateStartTime = now;
                        createShape(sides, spread, minSpacing, shiftFactor);
                        // keepInside returns 0 when the target still sticks out after being
                        // shifted, for example when it is wider than the screen; up to two more
                        // random targets are tried, and the last one is kept either way.
                        if (keepInside(targetX, targetY) == 0) {
                            createShape(sides, spread, minSpacing, shiftFactor);
                            if (keepInside(targetX, targetY) == 0)
                                createShape(sides, spread, minSpacing, shiftFactor);
                        }

                        // Short cues get their own MediaPlayer, which releases itself on
                        // completion, so sfxPlayer is kept free for the result sounds.
                        if(soundOn == 1) {
                            MediaPlayer mp = MediaPlayer.create(context, R.raw.startwoop);
                            if(mp != null) {
                                mp.setOnCompletionListener(MediaPlayer::release);
                                mp.start();
                            }
                        }
                    } else {
                        // When the game-over screen has run its time, the tutorial is drawn over
                        // it each frame, unless a score upload is in progress or help is open.
                        if(uploadState == 0 && helpShown == 0) drawTutorial();

                        if(helpShown == 0)
                            ((AAffiinniittii1)context).showAd(0);
                    }

                } else {
                    // Draws a yellow segment from the worst vertex to the target vertex it was
                    // paired with. With reversed pairing, vertex i pairs with target pointCount -
                    // i - 1; for example, with 5 points vertex 1 pairs with target 3.
                    if (state == 3 || state == 4) {
                        paint.setStrokeWidth(strokeWidth);
                        paint.setColor(Color.argb(255, 255, 255, 0));
                        if(maxIndexReverse == 1)
                            canvas.drawLine(shapeX[maxIndex], shapeY[maxIndex], targetX[maxIndex], targetY[maxIndex], paint);
                        else
                            canvas.drawLine(shapeX[maxIndex], shapeY[maxIndex], targetX[pointCount - maxIndex - 1], targetY[pointCount - maxIndex - 1], paint);
                        paint.setStrokeWidth(1);
                    }
                    if (state==3) {
                        // lastError is a width fraction, so 0.01234 is shown as " 1.234".
                        errStr = String.format("%5.3f", 100 * lastError);
                        canvas.drawText("MATCHED, ERROR=" + errStr + "%"
                                + "  :  +" + lastScore + " points", 10, height / 2, paint);
                    }
                    if (state==4) {
                        errStr = String.format("%5.3f", 100 * lastError);
                        canvas.drawText("NOT MATCHED, ERROR=" + errStr + "%", 10, height / 2, paint);

                    }
                    paint.setColor(Color.argb(255, 255, 255, 255));
                }
            }

            // A move has just been applied in onTouchEvent; state goes back to 1 first, so a move
            // that neither matches nor uses up the allowance lets the player continue.
            if (state == 2) {
                state = 1;

                error = computeError();
                lastError = error;

                if (error < tolerance) {
                    // Turns precision into 0..10 points of merit, then multiplies by 1 plus half a
                    // point per unused second. Example: tolerance 0.06, error 0.03 gives 5; 4000
                    // ms used of 10000 gives a factor of 4, so 20; with 2 moves the score rises by
                    // (int)(2 * 23 / 2) = 23.
                    error = 10 * (tolerance - error) / tolerance;
                    totalMoves += moveCount;
                    totalError += lastError;
                    totalTime += timeSpent;
                    if(timeSpent < timeWindow)
                        error *= 1 + (timeWindow - timeSpent)/2000.f;
                    long tmpScore = score;
                    // moveCount is at least 1 here, because every path that sets state 2
                    // increments it first.
                    score += (int) (2 * (3 + error) / moveCount);
                    level = (float) (level + 0.1);
                    state = 3;

                    // Bonus of a life and 100 points for a match that took more than one move, all
                    // of them flips, since only shifts and rotations clear perfectRun.
                    if (moveCount > 1 && perfectRun == 1) {
                        lives++;
                        score += 100;

                        if(soundOn == 1) {
                            stopSound();
                            sfxPlayer = MediaPlayer.create(context, R.raw.success3);
                            if(sfxPlayer != null) {
                                sfxPlayer.setVolume(0.1f, 0.1f);
                                sfxPlayer.start();
                            }
                        }
                    } else {
                        if(soundOn == 1) {
                            stopSound();
                            sfxPlayer = MediaPlayer.create(context, R.raw.success2);
                            if(sfxPlayer != null) {
                                sfxPlayer.setVolume(0.1f, 0.1f);
                                sfxPlayer.start();
                            }
                        }
                    }

                    perfectRun = 1;
                    // The points shown on the match screen include any bonus added above.
                    lastScore = score-tmpScore;
                    // A range is used instead of an equality test because level is a float built
                    // from repeated 0.1 steps; it catches the 20th match, where level is about
                    // 3.0.
                    if(level>2.95 && level<3.05) {
                        lives++;
                        if(soundOn == 1) {
                            stopSound();
                            sfxPlayer = MediaPlayer.create(context, R.raw.success3);
                            if(sfxPlayer != null) {
                                sfxPlayer.setVolume(0.1f, 0.1f);
                                sfxPlayer.start();
                            }
                        }
                    }
                    // Difficulty for the next shape: the random target rotation may reach 15
                    // degrees per level up to 120, the time window shrinks, and the vertex limit
                    // grows by one for every 1000 ms taken off the window. For example, a window
                    // of about 8956 ms after 22 matches gives sides 5.
                    rotRange = 15 * level;
                    if (rotRange > 120) rotRange = 120;
                    if (timeWindow > 500) timeWindow = (float) (timeWindow * 0.995);
                    sides = (int) ((10000 - timeWindow) / 1000) + 4;

                    rotEnabled = 1;
                    // From level 3 rotation, and from level 2 shift, may each be turned off for
                    // the next round with a 50% chance; flip is never turned off.
                    if(level>3 && Math.random()<0.5)rotEnabled = 0;
                    shiftEnabled = 1;
                    if(level>2 && Math.random()<0.5)shiftEnabled = 0;

                    if (tolerance > 0.005) tolerance = (float) (tolerance * 0.95);

                    moveCount = 0;
                    stateStartTime = now;

                } else {
                    // The round is lost only when the allowed moves are used up without a match;
                    // before that, a wrong move costs nothing extra.
                    if (moveCount >= maxMoves) {
                        lives--;
                        if (lives <= 0) {
                            // Game over: the end screen is held for 8000 ms and the tolerance,
                            // time window and enabled buttons go back to their starting values.
                            // Score and level are kept so the end screen can show them, and they
                            // are reset when start is pressed.
                            timeLimit = 8000;
                            state = -1;
                            stateStartTime = now;
                            rotEnabled = 1;
                            shiftEnabled = 1;
                            timeWindow = 10000;
                            tolerance = 0.06f;

                            if(soundOn == 1) {
                                stopSound();
                                sfxPlayer = MediaPlayer.create(context, R.raw.gameover);
                                if(sfxPlayer != null) {
                                    sfxPlayer.setVolume(0.1f, 0.1f);
                                    sfxPlayer.start();
                                }
                            }

                            String[] rows, items;
                            // Top-list rows are newline-separated and their fields are separated
                            // by "|". The second field of the last row is taken as the lowest
                            // listed score, and beating it opens the name keyboard.
                            if(ScoreService.getInstance().getStatus()==1) {
                                rows = ScoreService.getInstance().getTopList().split("\\n");
                                cutoffScore = 0;
                                if (rows[0].length() > 0) {
                                    for (final String row : rows) {
                                        items = row.split("\\|");
                                        if (row == rows[rows.length-1])
                                            cutoffScore = Integer.parseInt(items[1]);
                                    }
                                }
                                if (score > cutoffScore) {
                                    if (uploadState == 0) {
                                        uploadState = 1;
                                        playerName = "";
                                    }
                                }
                            }

                            // The stored best is updated and saved through the context as soon as
                            // the game ends.
                            if(score > highScore) {
                                highScore = (int)score;
                                ((AAffiinniittii1)context).saveHighScore(highScore);

                                if(soundOn == 1) {
                                    stopSound();
                                    sfxPlayer = MediaPlayer.create(context, R.raw.success3);
                                    if(sfxPlayer != null) {
                                        sfxPlayer.setVolume(0.2f, 0.2f);
                                        sfxPlayer.start();
                                    }
                                }
                            }

                        } else {
                            // A missed round shows "NOT MATCHED" for 4000 ms, then the timed-state
                            // branch above builds a new shape.
                            moveCount = 0;
                            state = 4;
                            timeLimit = 4000;
                            stateStartTime = now;

                            if(soundOn == 1) {
                                stopSound();
                                sfxPlayer = MediaPlayer.create(context, R.raw.fail);
                                if(sfxPlayer != null) {
                                    sfxPlayer.start();
                                }
                            }

                        }
                    }
                }
            }

            // Upload states 3 and 4 both end once ScoreService reports status 1.
            if(uploadState == 4 && ScoreService.getInstance().getStatus() == 1) uploadState=0;

            if(uploadState == 3) {
                if(ScoreService.getInstance().getStatus() == 1)
                    uploadState = 0;
                else
                    canvas.drawText("Wait to upload score " + score + " for Top10 player: " + playerName, 10, 0.55f*height, paint);
            }

            // Sends the score once, then moves to state 3 so the request is not repeated on the
            // next frame.
            if(uploadState == 2) {

                float rounds;
                int avgTime;

                // Rebuilds the number of matched shapes from level, for example level 2.5 gives 15
                // rounds, and averages the accumulated solve time over them.
                rounds = Math.round(10.0*(level-1.0));
                avgTime =  (int)(totalTime / rounds);

                // An empty name is replaced by "_" so the name segment of the request path is
                // never empty.
                if(playerName.length()==0)
                    playerName = "_";

                // checksum over score and name, sent along with the upload
                int cs;
                // The checksum starts at score + 3 and folds each character in as cs * 11 + char,
                // wrapping on int overflow. Example: score 10 and name "A" give 13 * 11 + 65 =
                // 208, and 208 / 10 = 20 is what gets sent.
                cs = (int)(score+3);
                for(int i=0; i<playerName.length(); i++)
                    cs=cs*11+playerName.charAt(i);

                // Status 0 marks the request as pending; upload state 3 waits until it reads 1
                // again.
                ScoreService.getInstance().setStatus(0);

                // Spaces in the name become %20 so the name stays one path segment. The segments
                // after it are the score, the average time in milliseconds and the checksum
                // divided by the score.
                String urlstr = "http://dreamlo.com/lb/YOUR_DREAMLO_PRIVATE_KEY/add-pipe/" + playerName.replace(" ", "%20") + "/"
                        + score + "/" + avgTime + "/" + (int)(cs/score);

                new HighScoreFetcher().execute(urlstr);

                uploadState = 3;
            }

            // The keyboard is drawn every frame on top of the end screen until a name is
            // submitted.
            if(uploadState == 1) {
                drawNameEntry();
            }

            // The end screen and statistics are shown only when no upload step is active.
            if(uploadState == 0 && state < 0) {

                float rounds;
                float avgMoves;
                float avgError;
                float avgTime;

                // Rows of statistics and of the top list are three quarters of textSize apart,
                // measured from fixed pixel offsets near the top.
                int lineStep = textSize * 3/4;

                if (helpShown == 1) {
                    ((AAffiinniittii1)context).resetAds();

                    drawHelp();
                }
                else {


                    canvas.drawText("GAME OVER.  SCORE: " + score,
                            (float) (width * 0.25), lineStep * 2 + 137, paint);


                    // Averages are shown only if at least one shape was matched. Example: level
                    // 3.0 gives 20 rounds, so 40 total moves give " 2.000" moves per shape.
                    if (level > 1) {

                        rounds = Math.round(10.0*(level-1.0));
                        avgMoves = totalMoves / rounds;
                        avgError = (float) totalError / rounds;
                        avgTime = totalTime / rounds;

                        paint.setTextSize(lineStep);
                        errStr = String.format("%5.3f", avgError * 100.0f);
                        String movesStr = String.format("%6.3f", avgMoves);
                        String timeStr = String.format("%6.3f",avgTime / 1000.0);
                        canvas.drawText("Last game stats: " + (int)rounds + " shapes matched. Per shape averages:",
                                10, 135, paint);

                        canvas.drawText(movesStr + " moves, " +
                                        timeStr + " seconds, " +
                                        errStr + "% precision.",
                                10, 1 + lineStep + 135, paint);
                    }

                    if(ScoreService.getInstance().getStatus()==1) {
                        canvas.drawText("World TOP 10",
                                0.5f * width, 2 + lineStep + lineStep + 115, paint);
                        canvas.drawLine(
                                0.5f * width, 117 + lineStep + lineStep,
                                width, 117 + lineStep * 2, paint);

                        canvas.drawText("SCORE",
                                0.75f*width, 117 + lineStep + lineStep, paint);

                        String[] rows, items;
                        rows = ScoreService.getInstance().getTopList().split("\\n");

                        // Each row is drawn as name and score columns at half and three quarters
                        // of the width, and the loop stops at the first empty row.
                        for(int i=0; i<rows.length && rows[i].length() > 0; i++) {
                            items = rows[i].split("\\|");
                            canvas.drawText(items[0],
                                    0.5f*width, 118 + lineStep + (i + 2) * lineStep,
                                    paint);
                            canvas.drawText(items[1],
                                    0.75f*width, 118 + lineStep + (i + 2) * lineStep,
                                    paint);
                        }

                    }
                }
            }

            // Counts down from maxMoves, which is 3, during rounds and timed screens.
            if (state > 0)
                canvas.drawText("moves left: " + (maxMoves - moveCount), (float)(width*0.02), movesLabelY, paint);

            holder.unlockCanvasAndPost(canvas);
        }
    }


    /**
     * Computes the bounding box of the first pointCount points into minX, minY, maxX and maxY, and
     * returns 1 only if it lies inside the field: every coordinate at least 1, x no more than
     * width and y no more than panelTop. The start values width, 0, height and 0 are replaced by
     * the first point.
     */
    public int checkBounds(int[] px, int[] py) {
        minX = width;
        maxX = 0;
        minY = height;
        maxY = 0;

        for(int i = 0; i < pointCount; i++) {

            if(px[i] < minX)
                minX = px[i];
            if(py[i] < minY)
                minY = py[i];
            if(px[i] > maxX)
                maxX = px[i];
            if(py[i] > maxY)
                maxY = py[i];
        }

        if(minX < 1 || minY < 1 || maxX > width || maxY > panelTop )
            return 0;
        else return 1;
    }

    /**
     * Draws an 8 by 5 grid of keys covering 0.1 to 0.9 of the width and 0.2 to 0.6 of the field
     * height, plus the message and the name typed so far. hitLetterKey uses the same cell layout.
     */
    public void drawNameEntry() {
        String keyLabels;
        float x, y;
        for(float xx = 0.1f; xx < 1.0f; xx += 0.1) {
            canvas.drawLine((float)(xx*width), (float)(0.2*panelTop), (float)(xx*width), (float)(0.6*panelTop), paint);
        }
        for(float yy = 0.2f; yy < 0.7f; yy += 0.1) {
            canvas.drawLine((float)(0.1*width), (float)(yy*panelTop), (float)(0.9*width), (float)(yy*panelTop), paint);
        }
        for (char code='A'; code<='Z'; code++) {

                // Letters fill rows of eight: 'J' is letter 9, so it goes in column 1 and row 1,
                // whose cell spans 0.2 to 0.3 of the width and 0.3 to 0.4 of panelTop.
                x = (float) (width * (0.13 + ((code - 'A') % 8) * 0.1));
                y = (float) (panelTop * (0.27 + ((code - 'A') / 8) * 0.1));

                canvas.drawText(Character.toString(code), x, y, paint);
        }

        // labels of the special keys, three characters each
        keyLabels = " -  .  @ spcdelend";


        // Keys 26 to 31 continue the same numbering, so they fill columns 2 to 7 of row 3. Each
        // shows the three characters of keyLabels at (code - 26) * 3, for example key 30 shows
        // "del".
        for (int code=26; code<32; code++) {

            x = (float)(width * (0.11 + (code%8) * 0.1));
            y = (float)(panelTop * (0.27 + (code/8) * 0.1));


                canvas.drawText(keyLabels.substring((code-26)*3, (code-25)*3),x, y, paint);
        }

        x = (float)(width * 0.11);
        y = (float)(panelTop * 0.67);

        canvas.drawText("CONGRATULATIONS. Your score " + score + " is in the world TOP 10!", x, y, paint);

        y = (float)(panelTop * 0.77);

        // Names are limited to 20 characters; hitLetterKey submits as soon as that length is
        // reached.
        int remain = 20-playerName.length();

        canvas.drawText("Enter your name: " + playerName + " (" + remain + " char. remain)", x, y, paint);

    }

    /**
     * Builds a random polygon in shapeX/shapeY and its target in targetX/targetY. The target is
     * the same points moved by (shiftX, shiftY), perhaps reflected by perturb, then rotated by the
     * random rotation about (rx, ry), then pushed inside the field. It also sets pointCount, and
     * it overwrites rotation, which the tutorial and touch rotations share.
     */
    public void createShape(int sides, int spread, float minSpacing, double displacementScale) {
        boolean enoughSpace;
        int areaHeight = (int)(0.75 * height);

        // Capping sides at 17 keeps pointCount, which is at most sides + 2, within the 20-slot
        // arrays; at least 3 points are always made.
        if(sides > 17) sides = 17;
        // rotRange is in degrees; a random value in [-rotRange, rotRange] is turned into radians
        // for rotateShape.
        rotation = Math.toRadians(rotRange * (2*(float)Math.random()-1.0f));

        int rx = (int) (width  * (0.15+0.55*(float)Math.random()));
        int ry = (int) (height * (0.2 +0.45*(float)Math.random()));

        pointCount = (int)(Math.random() * sides) + 3;

        // The offset is random within plus or minus displacementScale of the width, and 65% of
        // that of the field height. If its size is under 10% of the dimension, it is replaced by
        // +10% so the target never sits on top of the shape.
        shiftX = (int)(width * displacementScale * (2 * Math.random() - 1.0));
        if (shiftX * shiftX < (width*width*0.01)) shiftX = (int) (width * 0.1);
        shiftY = (int)(areaHeight * 0.65 * displacementScale * (2 * Math.random() - 1.0));
        if (shiftY * shiftY < (areaHeight*areaHeight*0.01)) shiftY = (int) (areaHeight * 0.1);

        for (int i = 0; i < pointCount; i++) {
            do {
                do {

                    // Redraws a coordinate until it falls in the middle half of the area. With
                    // spread = 0.2 * width, x always fits, but on a 1920x1080 screen y ranges from
                    // 405 to 789 against a limit of 607, so y is often redrawn.
                    shapeX[i] = width / 2 + (int) (spread * Math.random());
                } while (shapeX[i] < width/4 || shapeX[i] > width * 0.75);

                do {

                    shapeY[i] = areaHeight / 2 + (int) (spread * Math.random());

                } while (shapeY[i] < areaHeight/4 || shapeY[i] > areaHeight * 0.75);

                // The point is rejected and both coordinates are redrawn while it lies closer than
                // minSpacing to any earlier point; squared distances avoid a square root.
                enoughSpace = true;
                if(i != 0) {
                    for(int k = 0; k<i; k++) {
                        float distance = (float)(shapeX[k] - shapeX[i])*(shapeX[k] - shapeX[i]) +
                                (shapeY[k] - shapeY[i])*(shapeY[k] - shapeY[i]);

                        if(distance < minSpacing*minSpacing) {
                            enoughSpace = false;
                            break;
                        }
                    }
                }
            } while (!enoughSpace);

            targetX[i] = shapeX[i] + shiftX;
            targetY[i] = shapeY[i] + shiftY;
        }

        // Reflection must come before rotation so both use the same pivot (rx, ry); perturb also
        // overwrites pivotX and pivotY.
        perturb(targetX, targetY, rx, ry);

        rotateShape(targetX, targetY, rx, ry);

        keepInside(targetX, targetY);

    }

    /**
     * Moves the first pointCount points by (dx, dy) in place.
     */
    public void translate(int[] px, int[] py, int dx, int dy) {

        for(int i = 0; i < pointCount; i++) {
            px[i] += dx;
            py[i] += dy;
        }
    }

    /**
     * Draws a closed outline through the first pointCount points in the given colour; the last
     * segment joins the final point back to the first.
     */
    public void drawPolyline(int[] px, int[] py, int red, int green, int blue) {
        paint.setColor(Color.argb(255, red, green, blue));
        for(int i = 1; i < pointCount; i++)
            canvas.drawLine(px[i-1], py[i-1], px[i], py[i], paint);

        canvas.drawLine(px[pointCount-1], py[pointCount-1], px[0], py[0], paint);
    }

    /**
     * Maps the last touch onto the key grid drawn by drawNameEntry and edits playerName. It
     * returns -1 when the name is submitted or the end key is hit and 0 otherwise; submitting
     * means setting uploadState to 2.
     */
    public int hitLetterKey() {
        int gotX = 0;
        int gotY = 0;
        int xbtn = 0;
        int ybtn = 0;
        char code;

        for(int ix = 2; ix < 10; ix++) {
            // Column ix covers 0.1 * (ix - 1) to 0.1 * ix of the width, so ix 2 is the first key
            // column, 0.1 to 0.2. Touches exactly on a border match no column.
            if(touchX > width * (-0.1 + 0.1*ix) && touchX < width * ix * 0.1) {xbtn = ix; gotX = 1; break; }
        }

        for(int iy = 2; iy < 6; iy++) {
            // Row iy covers 0.1 * iy to 0.1 * (iy + 1) of panelTop, so rows 2 to 5 match the grid
            // lines from 0.2 to 0.6.
            if(touchY > panelTop * (-0.0 + 0.1*iy) && touchY < panelTop * (iy+1) * 0.1) {ybtn = iy; gotY = 1; break; }
        }


        if(gotX == 1 && gotY == 1) {

            for (code = 'A'; code <= 'Z'; code++) {

                // A letter's cell is its column (index % 8) and row (index / 8), each plus 2 to
                // match the grid numbering; 'J' therefore needs xbtn 3 and ybtn 3.
                if((((code - 'A') % 8) + 2 == xbtn) && (((code - 'A') / 8) + 2== ybtn)) {
                    playerName = playerName + Character.toString(code);
                    if(playerName.length() == 20) {
                        uploadState = 2;
                        return -1;
                    }
                    else return 0;
                }
            }

            String keyLabels = " -  .  @ spcdelend";


            for (int key=26; key<32; key++) {

                // Special keys sit in row 5 and columns 4 to 9, for key numbers 26 to 31.
                if(((key%8) + 2 == xbtn) && ((key/8) + 2== ybtn)) {
                    // middle character of the three-character key label
                    code = keyLabels.charAt((key-26)*3+1);
                    // The middle characters of the labels are '-', '.', '@', 'p', 'e' and 'n'. 'p'
                    // comes from "spc", so it is turned into a space, while 'e' (del) and 'n'
                    // (end) act as commands.
                    if(code == 'p') code = ' ';

                    if(code == '-' || code == '.' || code == '@' || code == ' ') {
                        playerName = playerName + Character.toString(code);
                        if(playerName.length() == 20) {
                            uploadState = 2;
                            return -1;
                        }
                        else return 0;
                    }

                    else if(code == 'e') {
                        if(playerName.length()>0)playerName=playerName.substring(0, playerName.length()-1);
                        return 0;
                    }

                    else if(code == 'n') uploadState = 2;
                    return -1;
                }
            }
        }
        return 0;
    }

    /**
     * Shifts the points so each edge that checkBounds reports as out of range is brought back
     * inside: for example, minX -20 moves everything 20 pixels right. It then returns a fresh
     * checkBounds result, which stays 0 if the shape is larger than the field and correcting one
     * side pushes the other out.
     */
    public int keepInside(int[] px, int[] py) {
        if(checkBounds(px, py) == 0) {
            if(minX < 1)
                translate(px, py, -minX, 0);
            if(minY < 1)
                translate(px, py, 0, -minY);
            if(maxX > width)
                translate(px, py, width - maxX, 0);
            if(maxY > panelTop)
                translate(px, py, 0, panelTop - maxY);
        }

        return checkBounds(px, py);
    }

    /**
     * Mirrors the first pointCount points across the line through (pivotX, pivotY) that runs along
     * (axisX, axisY), so pivotX and pivotY must be set first. A zero-length axis leaves the points
     * unchanged.
     */
    public void reflect(int[] px, int[] py, int axisX, int axisY) {
        float axisLength = (float)Math.sqrt(axisX*axisX + axisY*axisY);

        if(axisLength != 0) {
            float unitX = axisX/axisLength;
            float unitY = axisY/axisLength;

            if(axisLength > 0) {

                for (int i = 0; i < pointCount; i++) {
                    int vx = pivotX - px[i];
                    int vy = pivotY - py[i];

                    // Removes the part of the vector to the pivot that lies along the axis,
                    // leaving the perpendicular part, then moves the point twice that far.
                    // Example: pivot (0,0), axis (1,0), point (3,4) gives v (-3,-4), projection
                    // -3, perpendicular (0,-4), and the point becomes (3,-4).
                    float projection = vx * unitX + vy * unitY;
                    px[i] += 2 * (vx - (int) (projection * unitX));
                    py[i] += 2 * (vy - (int) (projection * unitY));
                }
            }
        }
    }

    /**
     * Stops the render loop and waits for the thread to finish, so no frame is still being drawn
     * on return. An interrupt during the wait is swallowed. start must have been called first, or
     * thread is still null.
     */
    public void stop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * From level 1.4, three targets out of four are mirrored across an axis through (rx, ry) whose
     * direction is (n, 1) or (1, n) for a random n from 1 to 5, which gives slopes between 1/5 and
     * 5.
     */
    public void perturb(int[] px, int[] py, int rx, int ry) {
        if(level >= 1.4 && Math.random() >= 0.25) {
            pivotX = rx;
            pivotY = ry;

            if (Math.random() < 0.5)
                reflect(px, py, (int) (Math.random() * 5 + 1), 1);
            else
                reflect(px, py, 1, (int) (Math.random() * 5 + 1));
        }
    }

    /**
     * Starts a new render thread each time; stop has to be called before start again, or two
     * threads would draw at once.
     */
    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }


    /**
     * Rotates the first pointCount points by the rotation field, in radians, about (rx, ry). It
     * works by moving the centre to the origin, applying the rotation and moving back.
     */
    public void rotateShape(int[] px, int[] py, int rx, int ry) {
        for (int i = 0; i < pointCount; i++) {
            px[i] -= rx;
            py[i] -= ry;
        }

        for (int i = 0; i < pointCount; i++) {
            // A standard rotation formula; because screen y points down, a positive angle turns
            // clockwise on screen.
            float xx = (float) (px[i] * Math.cos(rotation) - py[i] * Math.sin(rotation));
            float yy = (float) (px[i] * Math.sin(rotation) + py[i] * Math.cos(rotation));

            // Truncating each result to int drops up to a pixel per coordinate, so repeated
            // rotations drift slightly.
            px[i] = (int)xx;
            py[i] = (int)yy;
        }

        for (int i = 0; i < pointCount; i++) {
            px[i] += rx;
            py[i] += ry;
        }

    }

    /**
     * Returns the largest distance, as a fraction of screen width, between paired shape and target
     * vertices. Pairing in the same order and in reverse order are both tried, because a
     * reflection reverses the order of a polygon's vertices. It records the worst vertex in
     * maxIndex and the pairing used in maxIndexReverse for the result screen.
     */
    public double computeError() {
        int allInside = 1;
        int allInside2 = 1;

        double maxError = 0;

        for (int i = 0; i < pointCount; i++) {
            double dx = targetX[i] - shapeX[i];
            double dy = targetY[i] - shapeY[i];
            // The distance is divided by width, so 30 pixels on a 1000-pixel-wide screen is 0.03.
            double stepError = (float)Math.sqrt(dx * dx + dy * dy) / width;

            if(stepError > maxError) {
                maxIndex = i; maxError = stepError;
            }

            if(stepError > tolerance)
                allInside = 0;
        }

        // same comparison with the point order of the target reversed
        double maxError2 = 0;

        for (int i = 0; i < pointCount; i++) {
            double dx = targetX[pointCount - i - 1] - shapeX[i];
            double dy = targetY[pointCount - i - 1] - shapeY[i];
            double stepError = (float)Math.sqrt(dx * dx + dy * dy) / width;

            if(stepError > maxError2) {
                maxIndexReverse = i; maxError2 = stepError;
            }

            if(stepError > tolerance)
                allInside2 = 0;
        }

        // If exactly one pairing keeps every vertex within tolerance, that pairing is used;
        // otherwise the one with the smaller worst distance wins. In the reversed case, the worst
        // index from the second loop is moved into maxIndex before the flag is set to 2.
        if(allInside == 1 && allInside2 == 0) {
            maxIndexReverse = 1;
        } else if(allInside == 0 && allInside2 == 1) {
            maxIndex = maxIndexReverse;
            maxIndexReverse = 2;
            maxError = maxError2;
        }
        else if(maxError < maxError2)
            maxIndexReverse = 1;
        else {
            maxIndex = maxIndexReverse;
            maxIndexReverse = 2;
            maxError = maxError2;
        }

        return maxError;
    }

    /**
     * Draws a demonstration on top of the field: a five-point white figure, a red copy shifted 7k
     * to the right and rotated 0.3 radians, and a yellow line joining a pair of matching vertices.
     * It overwrites shapeX/shapeY, pointCount and rotation, so it is only used while no round is
     * running, and pressing start calls createShape again.
     */
    public void drawTutorial() {
        int fromX, fromY;

        int yc = (int)(height*0.5);

        // All sizes scale with k, one eighth of the panel height, so the figure is about 4k wide
        // and 8k tall and fits to the left of the text.
        int k = buttonHeight/8;
        int xc = k+1;

        pointCount = 5;

        shapeX[0] = xc;
        shapeY[0] = yc;

        shapeX[1] = 2*k+xc;
        shapeY[1] = yc-8*k;

        fromX = shapeX[1];
        fromY = shapeY[1];

        shapeX[2] = 4*k+xc;
        shapeY[2] = yc;

        shapeX[3] = 3*k+xc;
        shapeY[3] = yc-4*k;

        shapeX[4] = xc+k;
        shapeY[4] = yc-4*k;

        paint.setStrokeWidth(strokeWidth);
        drawPolyline(shapeX, shapeY, 255, 255, 255);
        paint.setTextSize(textSize);
        canvas.drawText("f f i i n n i i t t i i", (int)(7.5*k)+xc, yc, paint);


        // The copy is shifted 7k to the right and then rotated about (7k, 0), so it turns about a
        // point on the top edge of the screen rather than about its own middle.
        translate(shapeX, shapeY, 7*k, 0);
        rotation = 0.3;
        rotateShape(shapeX, shapeY, 7*k, 0);
        drawPolyline(shapeX, shapeY, 255, 100, 100);

        paint.setColor(Color.argb(255, 255, 255, 0));
        paint.setStrokeWidth(strokeWidth*2);
        // The yellow segment joins the copy's vertex 1 to the original vertex 1, whose position
        // was saved before the arrays were moved.
        canvas.drawLine(fromX, fromY, shapeX[1], shapeY[1], paint);
        paint.setStrokeWidth(1);
        canvas.drawText("Goal: Transform the white shape", 10, 0.55f*height, paint);
        canvas.drawText("into the red shape. Use the", 10, 0.6f*height, paint);
        canvas.drawText("shift, rot and flip buttons.", 10, 0.65f*height, paint);
        canvas.drawText("Press start.", 10, 0.7f*height, paint);

        paint.setTextSize(textSize/2);
        canvas.drawText("Game idea and realization by Lakeside Puzzles, 2016. Version 1.03, 2017", 10, 0.73f*height, paint);

    }

    /**
     * Draws the help text in rows one 25th of the field height apart, at two thirds of the normal
     * text size; blank rows separate the sections.
     */
    public void drawHelp() {

        int helpTextSize = textSize * 2/3;
        int lineStep = panelTop/25;
        int ypos;

        paint.setColor(Color.argb(255, 255, 255, 255));
        paint.setTextSize(helpTextSize);

        canvas.drawText("In each round, a random shape is generated and appears twice on", 10, lineStep, paint);

        ypos = lineStep + lineStep;
        canvas.drawText("the screen. The red target shape and the current white shape.", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("Your task is to match the white shape to the red shape. To", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("score high, don't loose time and use the least number of moves.", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("The moves can be shifts, rotations and reflections.", 10, ypos, paint);


        ypos += lineStep*2;
        canvas.drawText("To shift the white shape:", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("hit the 'shift' button,", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("touch and release a point where the shift should start and", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("touch the point where the shift should end.", 10, ypos, paint);


        ypos += lineStep*2;
        canvas.drawText("To rotate the white shape:", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("hit the 'rot' (for rotation) button,", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("touch and release the center of the rotation,", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("touch and release the point where the rotation should start,", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("touch the point where the rotation should end.", 10, ypos, paint);


        ypos += lineStep*2;
        canvas.drawText("To relect the white shape, imagine the mirror axis,", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("hit the 'flip' button,", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("touch and release a first point on the mirror axis and", 10, ypos, paint);

        ypos += lineStep;
        canvas.drawText("touch a second point on the mirror axis.", 10, ypos, paint);

        ypos += lineStep*2;
        canvas.drawText("Touch here to exit help.", 10, ypos, paint);

    }

    /**
     * Acts only on finger-down and finger-up. Returning true consumes the whole gesture, so the up
     * event is also delivered here.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                paused = false;
                touchX = (int) motionEvent.getX();
                touchY = (int) motionEvent.getY();

                // A tap in the panel picks a column from the eighth of the width it falls in,
                // matching the dividers drawn in drawFrame: shift, rot, flip, sound, start, a
                // blank column, help in the lower half of the score column, and exit.
                if (touchY > panelTop) {
                    if(touchX > width/2) {
                        if(touchX > width * 0.75) {
                            // Exit ends the whole process immediately.
                            if(touchX > width * 0.875) System.exit(0);
                            else if(touchY >= panelTop + 0.5*buttonHeight) helpShown = 1;
                        } else if(touchX > width * 0.625) {

                        } else {
                            // Start works only when no round is running. It resets score, lives,
                            // level, move count and totals, but not sides, tolerance or the
                            // enabled flags; game over had already reset the last two.
                            if(state<1) {
                                state = 1;
                                score = 0;
                                moveCount = 0;
                                level = 1;
                                lives = 3;
                                rotRange = 0;
                                timeWindow = 10000;
                                perfectRun = 1;
                                if(soundOn == 1) {
                                    MediaPlayer mp = MediaPlayer.create(context, R.raw.startwoop);
                                    if(mp != null) {
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                    }
                                }
                                stateStartTime = System.currentTimeMillis();
                                timeLimit = 2000;
                                gameStartTime = stateStartTime;
                                totalMoves = 0;
                                totalError = 0;
                                totalTime = 0;
                                // A fresh shape is needed because the idle screen's tutorial has
                                // overwritten the shape arrays and pointCount.
                                createShape(sides, spread, minSpacing, shiftFactor);
                                ((AAffiinniittii1)context).resetAds();

                            }
                        }
                    } else if(touchX > width/4) {
                        if(touchX > 0.375*width) {
                            // Toggles between 1 and 0 at any time, even during a round.
                            soundOn = 1 - soundOn;
                        }
                        else {
                            // Flip needs no enabled flag. Moves cannot be chosen during the timed
                            // result screens 3 and 4, and choosing one while another is half
                            // entered simply restarts the choice.
                            if(state > 0 && state != 3 && state != 4) {
                                state = 30;

                                if(soundOn == 1) {
                                    MediaPlayer mp = MediaPlayer.create(context, R.raw.flip1);
                                    if(mp != null) {
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                    }
                                }
                            }
                        }
                    } else if(touchX > width/8) {

                        if(rotEnabled == 1 && state>0  && state != 3 && state != 4) {
                            state = 20;
                            if(soundOn == 1) {
                                MediaPlayer mp = MediaPlayer.create(context, R.raw.rot1b);
                                if(mp != null) {
                                    mp.setVolume(sfxVolume, sfxVolume);
                                    mp.setOnCompletionListener(MediaPlayer::release);
                                    mp.start();
                                }
                            }
                        }
                    } else {
                        if (shiftEnabled == 1 && state > 0 && state != 3 && state != 4) {
                            state = 10;
                            if(soundOn == 1) {
                                MediaPlayer mp = MediaPlayer.create(context, R.raw.fush1b);
                                if(mp != null) {
                                    mp.setVolume(sfxVolume, sfxVolume);
                                    mp.setOnCompletionListener(MediaPlayer::release);
                                    mp.start();
                                }
                            }
                        }
                    }
                }

                 // Field taps first close the help, then feed the name keyboard after game over,
                 // and otherwise supply the next point for the move in progress.
                 if (touchY < panelTop) {
                    if (helpShown == 1) helpShown = 0;
                    else {
                        if (state <= 0 && uploadState == 1) {

                            hitLetterKey();

                        } else {

                            // Each end-step check comes before the step that leads to it (11
                            // before 10, 31 before 30, 22 before 21 before 20). Because of this
                            // order, one tap advances only one step; the other order would apply
                            // the move to the same point that was just recorded.
                            if (state == 11) {
                                // The shift moves the shape by the vector from the start point to
                                // this tap.
                                translate(shapeX, shapeY, touchX - pivotX, touchY - pivotY);
                                state = 2;
                                moveCount++;
                                perfectRun = 0;
                            }
                            if (state == 10) {
                                state = 11;
                                pivotX = touchX;
                                pivotY = touchY;
                                if(soundOn == 1) {
                                    MediaPlayer mp=MediaPlayer.create(context, R.raw.fush2);
                                    if(mp != null) {
                                        mp.setVolume(sfxVolume, sfxVolume);
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                    }
                                }
                            }

                            if (state == 31) {
                                state = 2;
                                moveCount++;
                                // The axis runs from the first flip point through this tap;
                                // perfectRun is left unchanged, so flips do not spoil the bonus.
                                reflect(shapeX, shapeY, touchX - pivotX, touchY - pivotY);
                            }
                            if (state == 30) {
                                state = 31;
                                pivotX = touchX;
                                pivotY = touchY;

                                if(soundOn == 1) {
                                    MediaPlayer mp = MediaPlayer.create(context, R.raw.flip2);
                                    if(mp != null) {
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                    }
                                }
                            }

                            if (state == 22) {
                                state = 2;
                                moveCount++;
                                // With atan2's arguments swapped, each angle is measured from the
                                // y axis, so their difference is the turn from the start direction
                                // to the end direction in rotateShape's own convention. Example:
                                // centre (0,0), start (10,0), end (0,10) gives -pi/2 - pi =
                                // -3pi/2, which moves (10,0) onto (0,10).
                                int dx1 = pivotX - rotStartX;
                                int dy1 = pivotY - rotStartY;
                                int dx2 = pivotX - touchX;
                                int dy2 = pivotY - touchY;

                                dragAngle = Math.atan2(dx1, dy1);
                                rotation = dragAngle - Math.atan2(dx2, dy2);
                                rotateShape(shapeX, shapeY, pivotX, pivotY);
                                perfectRun = 0;
                            }
                            if (state == 21) {
                                state = 22;
                                rotStartX = touchX;
                                rotStartY = touchY;
                                if(soundOn == 1) {
                                    MediaPlayer mp = MediaPlayer.create(context, R.raw.rot2b);
                                    if(mp != null) {
                                        mp.setVolume(sfxVolume, sfxVolume);
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                    }
                                }
                            }

                            if (state == 20) {
                                state = 21;
                                pivotX = touchX;
                                pivotY = touchY;
                                if(soundOn == 1) {
                                    MediaPlayer mp = MediaPlayer.create(context, R.raw.rotcenter2);
                                    if(mp != null) {
                                        mp.setVolume(sfxVolume, sfxVolume);
                                        mp.setOnCompletionListener(MediaPlayer::release);
                                        mp.start();
                                    }
                                }
                            }

                            controls.setState(3);
                        }
                    }
                }
                break;


            // Lifting the finger resets the controls object's state, pairing with the setState(3)
            // call made for field taps.
            case MotionEvent.ACTION_UP:
                controls.setState(0);
                break;
        }
        return true;
    }

    /**
     * Draws frames back to back with no sleep, so the frame rate is limited only by how long
     * drawFrame and lockCanvas take.
     */
    @Override
    public void run() {
        while (running) {
            long startFrameTime = System.currentTimeMillis();

            drawFrame();

            frameTime = (System.currentTimeMillis() - startFrameTime);
            // Frames shorter than 1 ms are skipped to avoid dividing by zero; fps is 1000 /
            // frameTime, so 16 ms gives 62.
            if(frameTime >= 1)
                fps = 1000 / frameTime;
        }
    }
}
