/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no
 * package registry serves. It is a plain MIDP Canvas that switches itself to
 * full-screen mode: the only behaviour GameScreen relies on. It is compiled
 * into the game's JAR because MicroEmulator does not carry the Nokia UI API.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
