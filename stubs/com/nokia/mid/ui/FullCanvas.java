package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone's Nokia UI API, which no package serves: a Canvas that covers the whole
 * screen, with the codes of the two soft keys.
 */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFT1 = -6;
    public static final int KEY_SOFT2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
