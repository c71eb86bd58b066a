/* Stand-in for the obfuscated chart library (JitPack only, not served): called members only, under the names the code calls. It draws nothing; its data side is real. */
package com.github.a.a.j;

import android.view.MotionEvent;

/** Chart gesture listener. */
public interface c_2 {
    void a(MotionEvent me, b_2.a_2 lastPerformedGesture);

    void b(MotionEvent me, b_2.a_2 lastPerformedGesture);

    void a(MotionEvent me);

    void b(MotionEvent me);

    void a(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY);

    void a(MotionEvent me, float scaleX, float scaleY);

    void b(MotionEvent me, float dX, float dY);

    void c(MotionEvent me);
}
