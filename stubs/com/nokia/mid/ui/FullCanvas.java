// Stand-in for the Nokia UI API's FullCanvas, which no registry here serves: a canvas that puts
// itself into full-screen mode. Built into the suite jar so that the emulator finds it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
