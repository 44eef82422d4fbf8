/*
 * Runs the game's main loop on its own thread and serves as the full-screen canvas, key source and
 * sound player for a MidletBase. Each frame it throttles to frameInterval and turns key events
 * gathered on the event thread into onKey calls. It then advances any pending resource load in
 * short time slices, calls onTick with the clamped elapsed time, and asks for a repaint only when
 * Painter holds dirty rects. paint lends the Graphics to the shared Painter around onRender and
 * then draws a two-text bar along the bottom. resume must be called once to show the canvas and
 * start the thread; after that, pause and resume gate the loop and reset its timing and key state.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// ═══════════════════════════════════════
// Game Screen
// ═══════════════════════════════════════

public final class GameScreen
extends FullCanvas
implements Runnable, PlayerListener {
    /**
     * Target milliseconds per frame; the loop sleeps off the remainder, so 33 gives about 30
     * frames per second.
     */
    public int frameInterval = 33;
    /**
     * Upper bound on the elapsed time passed to onTick, so a long stall of, say, 1000 ms is
     * reported as 200.
     */
    public int maxSleep = 200;
    /**
     * Key bit masks with one bit per index from mapKey. Only the loop changes heldKeys; the other
     * three are written by the event thread under the monitor and drained by the loop each frame.
     */
    private int heldKeys;
    private int pressedKeys;
    /**
     * releasedKeys takes releases of keys already merged into heldKeys. lateReleased takes
     * releases that arrived before their press was merged, so a tap shorter than a frame is still
     * seen.
     */
    private int releasedKeys;
    private int lateReleased;
    /**
     * Players indexed by the ids loadPlayer returns; released slots hold null so later ids stay
     * valid.
     */
    private Vector players;
    private Player currentPlayer = null;
    private MidletBase midlet;
    /**
     * Assigned from outside; paint dereferences it, so it must be set before the first repaint.
     */
    public Painter painter;
    private TextRenderer smallFont;
    private TextRenderer mediumFont;
    private TextRenderer largeFont;
    private ResourceLoader loader;
    /**
     * Group index of the load in progress, or -1 when loader is null.
     */
    private int loaderIndex = -1;
    /**
     * Set by startLoad so the next pumpLoader call skips loading and one frame runs first.
     */
    private boolean loadDeferred;
    /**
     * Height of the bottom text bar: one small-font line plus 2 pixels.
     */
    private int textBarHeight;
    private String leftText;
    private String rightText;
    private long lastFrameTime;
    /**
     * True until the first resume, which then shows the canvas and starts the loop thread.
     */
    private boolean needsStart;
    /**
     * Volatile because pause, resume and requestQuit set these from other threads while the loop
     * thread reads them.
     */
    private volatile boolean paused;
    private volatile boolean quitRequested;
    /**
     * Set by hideNotify so that showNotify resumes only after a real hide, not on the first show
     * caused by resume.
     */
    private boolean hidden;

    public final void run() {
        try {
            // While paused, each pass skips the frame work and only services repaints.
            while (true) {
                if (!this.paused) {
                    long t = System.currentTimeMillis();
                    long dt = t - this.lastFrameTime;
                    // Limit frame rate: sleep if too fast
                    if (dt < this.frameInterval) {
                        try {
                            Thread.sleep(this.frameInterval - dt);
                            t = System.currentTimeMillis();
                            dt = t - this.lastFrameTime;
                        } catch (Exception sleepEx) {
                            // sleep interrupted — proceed with current timing
                        }
                    }
                    this.lastFrameTime = t;
                    // Merge newly pressed keys and dispatch held keys that have been released
                    synchronized (this) {
                        // Presses gathered since the last frame become held; the lock keeps
                        // keyPressed from adding a bit between this read and the clear.
                        this.heldKeys |= this.pressedKeys;
                        this.pressedKeys = 0;
                    }
                    // Bit 0 is skipped, so keys that mapKey does not recognise never reach onKey.
                    // Each key is dispatched once, on the frame its release is seen, not on the
                    // press.
                    for (int k = 1; k < 20; ++k) {
                        if ((this.heldKeys & (this.releasedKeys | this.lateReleased) & 1 << k) == 0) continue;
                        this.midlet.onKey(k);
                    }
                    synchronized (this) {
                        // Normal releases leave the held set here, before onTick. Late releases
                        // stay held through this frame's onTick and are cleared after it.
                        this.heldKeys &= ~this.releasedKeys;
                        this.releasedKeys = 0;
                    }
                    // Checked after key dispatch, so a key that asks to quit stops the loop before
                    // another tick; the thread then simply ends without destroying the midlet.
                    if (this.quitRequested) break;
                    // Runs before onTick, so an onLoaded callback happens ahead of this frame's
                    // tick.
                    this.pumpLoader();
                    this.midlet.onTick(Math.min((int)dt, this.maxSleep));
                    // Repaints only when something marked a dirty rect; paint clears the count
                    // when it releases the Graphics.
                    if (Painter.clipCount > 0) this.repaint();
                    synchronized (this) {
                        this.heldKeys &= ~this.lateReleased;
                        this.lateReleased = 0;
                    }
                }
                // Blocks until any pending paint has run, so a frame's drawing finishes before the
                // next frame's updates.
                this.serviceRepaints();
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                this.midlet.destroyApp(true);
            } catch (Exception ex2) {
                // destroyApp may throw during shutdown — ignore
            }
            this.midlet.notifyDestroyed();
            this.midlet = null;
            return;
        }
    }

    public GameScreen(MidletBase mb) {
        this.midlet = mb;
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.releasedKeys = 0;
        this.lateReleased = 0;
        // Three renderers that getFont returns for the sizes 0, 1 and 2.
        this.smallFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.mediumFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        this.largeFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        this.textBarHeight = this.smallFont.lineHeight() + 2;
        this.players = new Vector();
        this.quitRequested = false;
        this.needsStart = true;
        this.lastFrameTime = System.currentTimeMillis();
    }

    public final int getScreenWidth() {
        return this.getWidth();
    }

    /**
     * Y of the text bar's top edge; for example, 208 on a 220-pixel-high screen with a 12-pixel
     * bar.
     */
    public final int getTextBarY() {
        return this.getHeight() - this.textBarHeight;
    }

    public final int getScreenHeight() {
        return this.getHeight();
    }

    public final void setTexts(String leftText, String rightText) {
        this.leftText = leftText;
        this.rightText = rightText;
    }

    public final boolean isRepeatEnabled() {
        return true;
    }

    /**
     * These capability queries are all fixed to true, so Menu always moves its selection on up and
     * down.
     */
    public final boolean isNavigationEnabled() {
        return true;
    }

    public final boolean isSoundEnabled() {
        return true;
    }

    /**
     * Starts the player with the given loadPlayer id from the beginning. Returns 1 for a negative
     * id or any player error, and 0 on success or when the slot was released. The same player is
     * just stopped and rewound; a different one first stops and deallocates the current player and
     * is prefetched before starting. It is synchronized against playerUpdate, which can clear
     * currentPlayer.
     */
    public final synchronized int playTrack(int playerIdx) {
        if (playerIdx < 0 || this.isBusy()) {
            return 1;
        }
        Player p = (Player)this.players.elementAt(playerIdx);
        if (p == null) return 0;
        if (p == this.currentPlayer) {
            try {
                this.currentPlayer.stop();
            } catch (Exception ex) {
                return 1;
            }
        } else {
            if (this.currentPlayer != null) {
                try {
                    this.currentPlayer.stop();
                } catch (Exception ex) {
                    return 1;
                }
                this.currentPlayer.deallocate();
            }
            this.currentPlayer = p;
            try {
                this.currentPlayer.prefetch();
            } catch (Exception ex) {
                return 1;
            }
        }
        try {
            this.currentPlayer.setMediaTime(0L);
            this.currentPlayer.start();
            return 0;
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Stops and frees the current player, if any; always returns 0.
     */
    public final synchronized int stopPlayer() {
        if (this.currentPlayer != null) {
            try {
                this.currentPlayer.stop();
                this.currentPlayer.deallocate();
            } catch (Exception exception) {
                // stop/deallocate may fail if player is already closed — safe to ignore
            }
            this.currentPlayer = null;
        }
        return 0;
    }

    public final boolean isBusy() {
        return false;
    }

    /**
     * Creates and realizes a player for a resource, picking the content type from the file
     * extension. Returns its id in players, or -1 when the extension is not one of those listed or
     * when creation or realization fails.
     */
    public final int loadPlayer(String resourcePath) {
        Player p = null;
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(resourcePath);
            if (resourcePath.endsWith(".wav")) {
                p = Manager.createPlayer(is, "audio/x-wav");
            } else if (resourcePath.endsWith(".amr")) {
                p = Manager.createPlayer(is, "audio/amr");
            } else if (resourcePath.endsWith(".nft") || resourcePath.endsWith(".ott")) {
                p = Manager.createPlayer(is, "audio/x-nokia-rng");
            } else if (resourcePath.endsWith(".mid")) {
                p = Manager.createPlayer(is, "audio/midi");
            }
            if (p == null) {
                is.close();
                return -1;
            }
            p.realize();
        } catch (Exception ex) {
            // player creation failed — resource missing or format unsupported
            try {
                is.close();
            } catch (Exception closeEx) {
                // no stream was opened
            }
            return -1;
        }
        // Registering as listener lets playerUpdate see when this player reaches its end.
        p.addPlayerListener(this);
        this.players.addElement(p);
        // The id is the new element's position; since releasePlayer nulls slots instead of
        // removing them, earlier ids never shift.
        return this.players.size() - 1;
    }

    /**
     * Called by the media framework. When the current player reaches its end it is forgotten, so
     * the next playTrack treats it as a new player and prefetches it again.
     */
    public final synchronized void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals("endOfMedia") && player == this.currentPlayer) {
            this.currentPlayer = null;
        }
    }

    /**
     * Closes the player and nulls its slot, first stopping and deallocating it if it is the
     * current one. Later playTrack calls on this id return 0 without playing.
     */
    public final void releasePlayer(int playerIdx) {
        if (playerIdx < 0) return;
        Player p = (Player)this.players.elementAt(playerIdx);
        if (p == null) return;
        if (this.currentPlayer == p) {
            try {
                p.stop();
                p.deallocate();
            } catch (Exception exception) {
                // stop/deallocate may fail if player is already closed — safe to ignore
            }
            this.currentPlayer = null;
        }
        p.close();
        this.players.setElementAt(null, playerIdx);
    }

    /**
     * Called by the platform after repaint. The Painter draws through g only during onRender;
     * detaching it afterwards also empties the dirty rect list for the next frame.
     */
    public final void paint(Graphics g) {
        try {
            this.painter.setGraphics(g);
            this.midlet.onRender();
            if (this.leftText != null || this.rightText != null) {
                // The bar is drawn over whatever onRender produced and clipped to its own strip;
                // each text sits 1 pixel inside the bar's left or right edge.
                g.setClip(0, this.getTextBarY(), this.getScreenWidth(), this.textBarHeight);
                g.setColor(0);
                g.fillRect(0, this.getTextBarY(), this.getScreenWidth(), this.textBarHeight);
                g.setColor(255, 255, 255);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (this.leftText != null) {
                    g.drawString(this.leftText, 1, this.getTextBarY() + 1, Graphics.TOP | Graphics.LEFT);
                }
                if (this.rightText != null) {
                    g.drawString(this.rightText, this.getScreenWidth() - 1, this.getTextBarY() + 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
            this.painter.setGraphics(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                this.midlet.destroyApp(true);
            } catch (Exception ex2) {
                // destroyApp may throw during shutdown — ignore
            }
            this.midlet.notifyDestroyed();
        }
    }

    // Maps a device key code to the bit index used in the key masks
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1: return 1;
            case KEY_NUM2: return 2;
            case KEY_NUM3: return 3;
            case KEY_NUM4: return 4;
            case KEY_NUM5: return 5;
            case KEY_NUM6: return 6;
            case KEY_NUM7: return 7;
            case KEY_NUM8: return 8;
            case KEY_NUM9: return 9;
            case KEY_NUM0: return 10;
            case KEY_POUND: return 11;
            case KEY_STAR: return 12;
            // These three raw key codes are checked before game actions; -6 shares index 13 with
            // FIRE.
            case -6: return 13;
            case -7: return 14;
            case -8: return 19;
        }
        // Keys not matched above fall back to the platform's game action; anything still unmatched
        // returns 0, which the loop never dispatches.
        switch (this.getGameAction(keyCode)) {
            case UP: return 15;
            case LEFT: return 17;
            case RIGHT: return 18;
            case DOWN: return 16;
            case FIRE: return 13;
        }
        return 0;
    }

    /**
     * Runs on the event thread; the bit waits in pressedKeys until the loop merges it into
     * heldKeys.
     */
    public final synchronized void keyPressed(int keyCode) {
        this.pressedKeys |= 1 << this.mapKey(keyCode);
    }

    public final synchronized void keyReleased(int keyCode) {
        int bit = 1 << this.mapKey(keyCode);
        // If the press has not been merged yet, the release is recorded as late so the loop still
        // dispatches it after merging.
        if ((this.heldKeys & bit) != 0) {
            this.releasedKeys |= bit;
        } else {
            this.lateReleased |= bit;
        }
    }

    /**
     * Unknown sizes fall back to the small font.
     */
    public final TextRenderer getFont(int fontSize) {
        switch (fontSize) {
            case 0: return this.smallFont;
            case 1: return this.mediumFont;
            case 2: return this.largeFont;
        }
        return this.smallFont;
    }

    /**
     * Only one load runs at a time; a call made while another load is in progress is ignored.
     */
    public final void startLoad(ResourceLoader l, int groupIdx) {
        if (this.loader == null) {
            this.loadDeferred = true;
            this.loader = l;
            this.loaderIndex = groupIdx;
        }
    }

    /**
     * Called once per frame on the loop thread. It steps the loader until the group reaches 100
     * percent, about 100 ms have passed or the game is paused, running at least one step each
     * frame.
     */
    private void pumpLoader() {
        if (this.loader == null) return;
        if (this.loadDeferred) {
            this.loadDeferred = false;
            return;
        }
        long t = System.currentTimeMillis();
        do {
            this.loader.loadStep(this.loaderIndex);
        } while (this.loader.getProgress(this.loaderIndex) != 100 && System.currentTimeMillis() - t < 100L && !this.paused);
        if (this.loader.getProgress(this.loaderIndex) == 100) {
            // Loader state is cleared before onLoaded, so the callback can start the next group
            // with startLoad.
            ResourceLoader l = this.loader;
            int finishedGroup = this.loaderIndex;
            this.loader = null;
            this.loaderIndex = -1;
            this.midlet.onLoaded(l, finishedGroup);
        }
    }

    /**
     * Reports 100 when nothing is loading.
     */
    public final int getLoadPercent() {
        if (this.loader != null) {
            return this.loader.getProgress(this.loaderIndex);
        }
        return 100;
    }

    public final void requestQuit() {
        this.quitRequested = true;
    }

    /**
     * Stops sound and notifies the midlet; the loop then idles from its next check.
     */
    public final void pause() {
        this.paused = true;
        this.stopPlayer();
        this.midlet.onPause();
    }

    /**
     * The first call makes this the current display, runs onInit and starts the loop thread; later
     * calls run onResume instead. In both cases the key masks are cleared, so keys held across the
     * pause don't fire. lastFrameTime is reset so the first dt excludes the paused time.
     */
    public final void resume() {
        if (this.needsStart) {
            Display.getDisplay(this.midlet).setCurrent(this);
            this.needsStart = false;
            this.midlet.onInit();
            Thread t = new Thread(this);
            t.start();
        } else {
            this.midlet.onResume();
        }
        this.heldKeys = 0;
        this.pressedKeys = 0;
        this.releasedKeys = 0;
        this.lateReleased = 0;
        this.paused = false;
        this.lastFrameTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        this.hidden = true;
        this.pause();
    }

    public final void showNotify() {
        if (this.hidden) {
            this.hidden = false;
            this.resume();
        }
    }
}
