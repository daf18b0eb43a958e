/*
 * Turns raw libGDX touch events from the first two pointers into GestureListener calls. A
 * pointer-0 down starts a tap candidate (panning), schedules the long-press task and restarts the
 * VelocityTracker. Once that touch leaves the tap square, its drags become pan calls. A second
 * pointer switches to the flinging state, where drags report pinch and zoom against saved start
 * points. touchUp works out which case has ended. The cancelled flag is set by cancelLongPress or
 * when longPress returns true, and it silences later drags and releases until the next tap-path
 * down.
 */
package app.gesture;

import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;

import i2.PixelPos;

public class GestureHandler extends InputAdapter {
    /**
     * Set when pointer 0 drags outside the tap square, and when a two-pointer gesture ends;
     * touchUp reads and clears it and calls panStop if it was set.
     */
    private boolean wasTapped;
    private float tapSquareWidth;
    private float tapSquareHeight;
    /**
     * Held in nanoseconds; for example, 0.4 seconds becomes 400,000,000.
     */
    private long tapCountInterval;
    private float longPressSeconds;
    /**
     * Nanoseconds converted from maxFlingDelay; touchUp calls tap only if the press lasted no
     * longer than this.
     */
    private long longPressDuration;

    final GestureListener listener;
    private final VelocityTracker velocityTracker = new VelocityTracker();
    /**
     * True while the pointer-0 touch is still a tap candidate: it went down without button 1 held
     * and has stayed inside the tap square around downX and downY.
     */
    private boolean panning;

    private float downX, downY;
    private int tapCount;
    private long lastTapTime;
    private float lastTapX, lastTapY;
    private int lastButton, lastPointer;
    private long touchDownTime;
    /**
     * True while two pointers are down; drags then report pinch and zoom instead of pan.
     */
    private boolean flinging;

    /**
     * touchDownPoint tracks pointer 0 and lastPoint tracks pointer 1, while start1 and start2 keep
     * their positions from when the second pointer went down.
     */
    PixelPos touchDownPoint = new PixelPos();
    private final PixelPos lastPoint = new PixelPos();
    private final PixelPos start1 = new PixelPos(), start2 = new PixelPos();
    /**
     * When true, touchDragged and touchUp return false; a pointer-0 down that takes the tap path
     * clears it.
     */
    boolean cancelled;
    /**
     * Fires longPressSeconds after a pointer-0 down unless it is cancelled first; the result of
     * longPress becomes the new cancelled value.
     */
    private final Timer.Task longPressTask = new Timer.Task() {
        @Override
        public void run () {
            if (!cancelled) cancelled = listener.longPress(touchDownPoint.x, touchDownPoint.y);
        }
    };

    public GestureHandler(float tapSquareSize, float tapCountInterval, float longPressSeconds, float maxFlingDelay,
                          GestureListener listener) {
        // The single size is used as both half-width and half-height.
        this(tapSquareSize, tapSquareSize, tapCountInterval, longPressSeconds, maxFlingDelay, listener);
    }

    public GestureHandler(float halfTapSquareWidth, float halfTapSquareHeight, float tapCountInterval,
                          float longPressSeconds, float maxFlingDelay, GestureListener listener) {
        if (listener == null) throw new IllegalArgumentException("listener cannot be null.");
        tapSquareWidth = halfTapSquareWidth;
        tapSquareHeight = halfTapSquareHeight;
        // Seconds are scaled to nanoseconds so they compare directly with TimeUtils.nanoTime and
        // input event times; the long cast drops any fraction.
        this.tapCountInterval = (long)(tapCountInterval * 1000000000l);
        this.longPressSeconds = longPressSeconds;
        this.longPressDuration = (long)(maxFlingDelay * 1000000000l);
        this.listener = listener;
    }

    private boolean isWithinTapSquare (float x, float y, float referenceX, float referenceY) {
        // The comparison is strict: with a half-width of 20, a point exactly 20 pixels to the
        // right of the reference is already outside.
        return Math.abs(x - referenceX) < tapSquareWidth && Math.abs(y - referenceY) < tapSquareHeight;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return touchDragged((float)screenX, (float)screenY, pointer);
    }

    /**
     * Unschedules a pending long press and sets cancelled, so the current touch sends no further
     * drag or release callbacks.
     */
    public void cancelLongPress () {
        longPressTask.cancel();
        cancelled = true;
    }


    public boolean wasTapped () {
        return wasTapped;
    }

    /**
     * Clears the tap, pan and velocity timestamp state, but leaves cancelled, flinging and the tap
     * count as they are.
     */
    public void reset () {
        longPressTask.cancel();
        touchDownTime = 0;
        wasTapped = false;
        panning = false;
        velocityTracker.lastTime = 0;
    }

    public void setTapSquareSize (float halfTapSquareSize) {
        setTapSquareSize(halfTapSquareSize, halfTapSquareSize);
    }

    public void setTapSquareSize (float halfTapSquareWidth, float halfTapSquareHeight) {
        tapSquareWidth = halfTapSquareWidth;
        tapSquareHeight = halfTapSquareHeight;
    }

    public boolean touchDown(float x, float y, int pointer, int button) {
        // Any pointer beyond the second is ignored, and false is returned.
        if (pointer > 1) return false;
        if (pointer == 0) {
            touchDownPoint.set(x, y);
            touchDownTime = Gdx.input.getCurrentEventTime();
            velocityTracker.start(x, y, touchDownTime);
            // With button 1 held, pointer 0 skips the tap path and falls through to the
            // two-pointer setup below.
            if (!Gdx.input.isButtonPressed(1)) {
                panning = true;
                flinging = false;
                cancelled = false;
                downX = x;
                downY = y;

                // The task is scheduled only if it is not already pending, so it is never queued
                // twice.
                if (!longPressTask.isScheduled()) Timer.schedule(longPressTask, longPressSeconds);
                boolean handled = listener.fling(x, y, pointer, button);
                return handled;
            }
        } else
            lastPoint.set(x, y);

        // This is reached for pointer 1, or for pointer 0 with button 1 held: the tap candidate
        // ends, two-pointer mode starts, and both pointers' current positions become the pinch
        // start points.
        panning = false;
        flinging = true;

        start1.copyFrom(touchDownPoint);
        start2.copyFrom(lastPoint);
        // The long press is cancelled without setting cancelled, so the two-pointer drags that
        // follow still run.
        longPressTask.cancel();
        boolean handled = listener.fling(x, y, pointer, button);
        return handled;
    }

    public boolean touchDragged (float x, float y, int pointer) {
        if (pointer > 1) return false;
        if (cancelled) return false;

        (pointer == 0 ? touchDownPoint : lastPoint).set(x, y);

        // zoom receives the start and current distances between the two pointers; the method
        // returns true if either pinch or zoom handled the event.
        if (flinging) {
            boolean handled = listener.pinch(start1, start2, touchDownPoint, lastPoint);
            handled |= listener.zoom(start1.distanceTo(start2), touchDownPoint.distanceTo(lastPoint));
            return handled;
        }

        // Velocity is sampled only for single-pointer movement; deltaX and deltaY then hold the
        // change since the previous sample.
        velocityTracker.update(x, y, Gdx.input.getCurrentEventTime());
        // Leaving the tap square ends the tap candidate and the long press for the rest of this
        // touch, so every later drag goes to pan.
        if (panning && (!isWithinTapSquare(x, y, downX, downY))) {
            longPressTask.cancel();
            panning = false;
        }
        // Setting wasTapped tells touchUp that a pan ran, so it calls panStop on release.
        if (!panning) {
            wasTapped = true;
            return listener.pan(x, y, velocityTracker.deltaX, velocityTracker.deltaY);
        }
        return false;
    }

    public boolean touchUp (float x, float y, int pointer, int button) {
        if (pointer > 1) return false;

        // A release outside the tap square does not count as a tap, even if no drag event reported
        // the move.
        if (panning && (!isWithinTapSquare(x, y, downX, downY))) {
            panning = false;
        }

        // The field is copied and cleared before the cancelled check, so a cancelled touch still
        // resets it.
        boolean wasTapped = this.wasTapped;
        this.wasTapped = false;

        longPressTask.cancel();
        if (cancelled) return false;

        if (panning) {
            // The tap count restarts when the button or pointer differs, the last tap was longer
            // than tapCountInterval ago, or the release is outside the last tap's square; with a
            // 0.4-second interval, three taps 0.3 seconds apart at one spot give counts 1, 2 and
            // 3.
            if (lastButton != button || lastPointer != pointer || TimeUtils.nanoTime() - lastTapTime > tapCountInterval
                    || !isWithinTapSquare(x, y, lastTapX, lastTapY))
                tapCount = 0;
            tapCount++;
            lastTapTime = TimeUtils.nanoTime();
            lastTapX = x;
            lastTapY = y;
            lastButton = button;
            lastPointer = pointer;
            touchDownTime = 0;
            // The tap is reported through zoomStop, with the running tap count passed in its
            // pointer argument.
            return listener.zoomStop(x, y, tapCount, button);
        }

        // Lifting either pointer ends the two-pointer gesture. Because wasTapped is set and
        // panning is already false, the remaining pointer's drags go to pan and its release calls
        // panStop.
        if (flinging) {
            flinging = false;
            listener.onLongPress();
            this.wasTapped = true;
            // Restart tracking from the pointer that is still down.
            PixelPos remaining = pointer == 0 ? lastPoint : touchDownPoint;
            velocityTracker.start(remaining.x, remaining.y, Gdx.input.getCurrentEventTime());
            return false;
        }

        boolean result = false;
        // this.wasTapped was cleared above, so only the saved value decides whether panStop is
        // called.
        if (wasTapped && !this.wasTapped) result = listener.panStop(x, y, pointer, button);

        long time = Gdx.input.getCurrentEventTime();
        // A quick release adds a final velocity sample and passes the averaged velocity in pixels
        // per second, along with the button, to tap.
        if (time - touchDownTime <= longPressDuration) {
            velocityTracker.update(x, y, time);
            result |= listener.tap(velocityTracker.getVelocityX(), velocityTracker.getVelocityY(), button);
        }
        touchDownTime = 0;
        return result;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return touchDown((float)screenX, (float)screenY, pointer, button);
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return touchUp((float)screenX, (float)screenY, pointer, button);
    }

    @Override
    public boolean  touchCancelled (int screenX, int screenY, int pointer, int button) {
        // Ends any long press and sets cancelled, then returns the result of the inherited
        // handler.
        cancelLongPress();
        return super.touchCancelled(screenX, screenY, pointer, button);
    }

    /**
     * Keeps the last ten movement deltas and time gaps in circular arrays; velocity is the mean
     * delta divided by the mean gap in seconds.
     */
    static class VelocityTracker {
        int sampleSize = 10;
        float lastX, lastY;
        float deltaX, deltaY;
        long lastTime;
        int numSamples;
        float[] meanX = new float[sampleSize];
        float[] meanY = new float[sampleSize];
        long[] meanTime = new long[sampleSize];

        public void start (float x, float y, long timeStamp) {
            lastX = x;
            lastY = y;
            deltaX = 0;
            deltaY = 0;
            numSamples = 0;
            for (int i = 0; i < sampleSize; i++) {
                meanX[i] = 0;
                meanY[i] = 0;
                meanTime[i] = 0;
            }
            lastTime = timeStamp;
        }

        public void update (float x, float y, long timeStamp) {
            deltaX = x - lastX;
            deltaY = y - lastY;
            lastX = x;
            lastY = y;
            long deltaTime = timeStamp - lastTime;
            lastTime = timeStamp;
            // Writes are circular: the eleventh update overwrites slot 0.
            int index = numSamples % sampleSize;
            meanX[index] = deltaX;
            meanY[index] = deltaY;
            meanTime[index] = deltaTime;
            numSamples++;
        }

        public float getVelocityX () {
            float meanX = getAverage(this.meanX, numSamples);
            // For example, a mean delta of 12 pixels over a mean gap of 16,000,000 ns (0.016
            // seconds) gives 750 pixels per second; with no samples the mean time is 0 and 0 is
            // returned.
            float meanTime = getTimeAverage(this.meanTime, numSamples) / 1000000000.0f;
            if (meanTime == 0) return 0;
            return meanX / meanTime;
        }

        public float getVelocityY () {
            float meanY = getAverage(this.meanY, numSamples);
            float meanTime = getTimeAverage(this.meanTime, numSamples) / 1000000000.0f;
            if (meanTime == 0) return 0;
            return meanY / meanTime;
        }

        private float getAverage (float[] values, int numSamples) {
            // Only filled slots are averaged; after three updates that is slots 0 to 2.
            numSamples = Math.min(sampleSize, numSamples);
            float sum = 0;
            for (int i = 0; i < numSamples; i++) {
                sum += values[i];
            }
            return sum / numSamples;
        }

        private long getTimeAverage (long[] values, int numSamples) {
            numSamples = Math.min(sampleSize, numSamples);
            long sum = 0;
            for (int i = 0; i < numSamples; i++) {
                sum += values[i];
            }
            // Guards the integer division, which would throw with zero samples.
            if (numSamples == 0) return 0;
            return sum / numSamples;
        }
    }

    /**
     * The handler calls fling on every accepted down, pan on single-pointer drags, pinch and zoom
     * on two-pointer drags, zoomStop for taps, tap for quick releases, onLongPress when a
     * two-pointer gesture ends, and panStop after a pan; each boolean result is returned as the
     * input event's handled flag.
     */
    static public interface GestureListener {

        boolean tap(float x, float y, int count);

        boolean longPress(float x, float y);

        void onLongPress();

        boolean fling(float x, float y, int pointer, int button);

        boolean pan(float x, float y, float deltaX, float deltaY);

        boolean panStop(float x, float y, int pointer, int button);

        boolean zoom(float initialDistance, float distance);

        boolean zoomStop(float x, float y, int pointer, int button);

        boolean pinch(PixelPos initialFirstPointer, PixelPos initialSecondPointer, PixelPos firstPointer,
                                            PixelPos secondPointer);
    }

    /**
     * Returns false from every callback, so all events pass on unhandled; subclasses override only
     * the callbacks they need.
     */
    static public class NoopGestureListener implements GestureListener  {

        @Override
        public boolean tap(float x, float y, int count) {
            return false;
        }

        @Override
        public boolean longPress(float x, float y) {
            return false;
        }

        @Override
        public void onLongPress() {

        }

        @Override
        public boolean fling(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean zoom(float initialDistance, float distance) {
            return false;
        }

        @Override
        public boolean pinch(PixelPos initialFirstPointer, PixelPos initialSecondPointer, PixelPos firstPointer,
                                                   PixelPos secondPointer) {
            return false;
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY) {
            return false;
        }

        @Override
        public boolean panStop(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean zoomStop(float x, float y, int pointer, int button) {
            return false;
        }
    }
}
