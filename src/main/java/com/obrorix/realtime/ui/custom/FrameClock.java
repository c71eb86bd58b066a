/*
 * Drives a per-frame callback from the Android Choreographer and tracks elapsed seconds and the
 * measured frame rate. attach() must run first to fetch the Choreographer, then start() records
 * the start time and resume() posts the first frame. Each doFrame measures the gap since the
 * previous frame, invokes the callback, and posts itself again unless stopped is set. release()
 * removes any pending frame and drops the Choreographer, so resume() does nothing until attach()
 * runs again.
 */
package com.obrorix.realtime.ui.custom;

import android.view.Choreographer;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FrameClock implements Choreographer.FrameCallback {
    private Function0<Unit> callback;
    private Choreographer choreographer;
    private long lastFrameNanos;
    private double startTime;
    private boolean stopped = true;
    /**
     * Zero until two frames have run; after a pause, the first interval also counts the paused
     * time.
     */
    private double fps;
    private int targetFps = 30;

    /**
     * Read from the wall clock rather than frame times, so it keeps growing while paused; before
     * start() it returns the full epoch seconds.
     */
    public final float getElapsedSeconds() {
        return (float) (Clock.clock.nowSeconds() - this.startTime);
    }

    public final void setCallback(Function0<Unit> callback) {
        this.callback = callback;
    }

    public final boolean isStopped() {
        return this.stopped;
    }

    public final void attach() {
        this.choreographer = Choreographer.getInstance();
    }

    public final void start() {
        // Only the first start sets startTime, because lastFrameNanos stays non-zero once a frame
        // has run, so later starts keep counting from the first one.
        if (this.lastFrameNanos == 0) {
            this.startTime = Clock.clock.nowSeconds();
            this.lastFrameNanos = 0L;
        }
        resume();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        long nanoTime = System.nanoTime();
        long previous = this.lastFrameNanos;
        if (previous > 0) {
            // Example: frames 16,666,667 ns apart give 1e9 / 16,666,667, about 60 fps.
            this.fps = 1.0e9d / (nanoTime - previous);
        }
        this.lastFrameNanos = nanoTime;
        Function0<Unit> callback = this.callback;
        if (callback != null) {
            callback.invoke();
        }
        // Checked after the callback, so a callback that calls pause() ends the loop before
        // another frame is posted.
        if (this.stopped) {
            return;
        }
        Choreographer choreographer = this.choreographer;
        if (choreographer != null) {
            choreographer.postFrameCallback(this);
        }
    }

    public final void resume() {
        // Only start() sets startTime, so resume() before start() does nothing; without an
        // attached Choreographer it also leaves stopped true.
        if (this.startTime > 0) {
            Choreographer choreographer = this.choreographer;
            if (choreographer != null) {
                this.stopped = false;
                // Removing before posting keeps a repeated resume() from queuing the same callback
                // twice.
                choreographer.removeFrameCallback(this);
                choreographer.postFrameCallback(this);
            }
        }
    }

    public final void pause() {
        this.stopped = true;
        Choreographer choreographer = this.choreographer;
        if (choreographer != null) {
            choreographer.removeFrameCallback(this);
        }
    }

    public final void release() {
        Choreographer choreographer = this.choreographer;
        if (choreographer != null) {
            choreographer.removeFrameCallback(this);
        }
        this.choreographer = null;
    }
}
