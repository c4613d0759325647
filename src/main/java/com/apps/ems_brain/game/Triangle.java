/*
 * Holds only a state number; the constructor ignores its arguments.
 */
package com.apps.ems_brain.game;

import android.content.Context;

class Triangle {
    int state;

    Triangle(Context context, int width, int height) {
    }

    void setState(int state) {
        this.state = state;
    }
}
