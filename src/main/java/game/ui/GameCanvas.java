/*
 * A full-screen Nokia canvas that runs a game loop on its own thread for as long as it is shown.
 * showNotify sets running and starts a thread. run calls onStart the first time and onResume
 * afterwards, then calls update once per frameInterval. hideNotify clears running, waits for the
 * loop to finish, and then calls onPause. exit marks a destroy, and the loop thread performs
 * teardown after it leaves the loop: onDestroy, closing any GameHost, then notifyDestroyed. paint
 * only forwards to render, so redrawing relies on repaint calls such as repaintNow.
 */
package game.ui;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import game.engine.GameHost;

public abstract class GameCanvas extends FullCanvas implements Runnable {
    public static final String PLATFORM_NOKIA = "NOKIA";
    public static final String PLATFORM_SERIES40 = "SERIES40";
    public static final String SOUND_EXTENSION = ".nokia";
    public static final int KEY_RIGHT_SOFT = -7;
    public static final int KEY_LEFT_SOFT = -6;
    public static final int KEY_SEND = -10;
    public static final int KEY_END = -11;
    public static final int BUFFER_SIZE = 128;
    public static final int CANVAS_SIZE = 128;
    private static final int FRAME_SLEEP_MS = 25;
    public static final boolean SUPPORTS_SOUND = true;
    public static final boolean SUPPORTS_VIBRATION = true;
    public static final boolean SUPPORTS_BACKLIGHT = true;
    public static final boolean SUPPORTS_FULL_SCREEN = true;
    public static boolean vibrationEnabled;
    private MIDlet midlet;
    private GameHost host;
    /**
     * These volatile flags are written on the UI thread and read on the loop thread, so each side
     * sees the other's changes.
     */
    private volatile boolean running;
    private volatile boolean loopRunning;
    private boolean initialized;
    private volatile boolean destroyRequested;
    private int frameInterval;

    public GameCanvas(final MIDlet midlet) {
        this.loopRunning = false;
        this.initialized = false;
        this.destroyRequested = false;
        // Default frame length in ms until setFrameInterval changes it.
        this.frameInterval = 100;
        this.midlet = midlet;
    }

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroy();

    public abstract void render(final Graphics g);

    public abstract void update();

    public void onError(final String errorMessage) {
    }

    public void onWarning(final String warningMessage) {
    }

    /**
     * Does nothing unless vibrationEnabled, which the static block starts as false; a positive
     * duration vibrates at intensity 100, zero or negative stops, and device exceptions are
     * swallowed.
     */
    public void vibrate(final int durationMs) {
        if (!GameCanvas.vibrationEnabled) {
            return;
        }
        try {
            if (durationMs > 0) {
                DeviceControl.startVibra(100, durationMs);
            }
            else {
                DeviceControl.stopVibra();
            }
        }
        catch (Exception ex) {}
    }

    public void flashLights(int intensity) {
        // Negative intensities are clamped to 0 before reaching DeviceControl.
        if (intensity < 0) {
            intensity = 0;
        }
        DeviceControl.flashLights(intensity);
    }

    public MIDlet getMidlet() {
        return this.midlet;
    }

    /**
     * Ends the frame loop, which then tears down on its own thread once it has left the loop.
     */
    public void exit() {
        this.destroyRequested = true;
        this.running = false;
    }

    public Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }

    public GameHost getHost() {
        // Created lazily; if getInstance throws, host stays null and the next call tries again.
        if (this.host == null) {
            try {
                this.host = GameHost.getInstance(this.midlet);
            }
            catch (Exception ex) {}
        }
        return this.host;
    }

    public void repaintNow() {
        super.repaint();
        // serviceRepaints blocks until the pending paint has run, so render has finished when this
        // returns.
        super.serviceRepaints();
    }

    public void setFrameInterval(final int intervalMs) {
        this.frameInterval = intervalMs;
    }

    private void destroyInternal() {
        System.out.println("destroyApp");
        this.onDestroy();
        try {
            // Closes the host only if getHost ever created it; close failures are swallowed so
            // notifyDestroyed still runs.
            if (this.host != null) {
                this.host.close(true);
            }
        }
        catch (Exception ex) {}
        this.midlet.notifyDestroyed();
    }

    public void paint(final Graphics g) {
        this.render(g);
    }

    public void showNotify() {
        this.running = true;
        // A new loop thread starts on every show; the initialized flag decides whether it begins
        // with onStart or onResume.
        new Thread(this).start();
    }

    public void hideNotify() {
        this.running = false;
        try {
            // Blocks the caller, polling every 25 ms until run has left its loop, so onPause never
            // overlaps an update.
            while (this.loopRunning) {
                Thread.sleep(25L);
            }
        }
        catch (Exception ex) {}
        // Skipped when exit() caused the stop, since the loop thread then runs teardown instead.
        if (!this.destroyRequested) {
            this.onPause();
        }
    }

    public void onIdle() {
    }

    public void onTick() {
    }

    public void run() {
        this.loopRunning = true;
        if (!this.initialized) {
            this.onStart();
            this.initialized = true;
        }
        else {
            this.onResume();
        }
        // Frame loop: update, then sleep out the rest of the frame (at least 25 ms)
        while (this.running) {
            final long frameEnd = System.currentTimeMillis() + this.frameInterval;
            this.update();
            final long remaining = frameEnd - System.currentTimeMillis();
            try {
                // With a 100 ms interval, a 30 ms update leaves 70 ms to sleep; an 80 ms update
                // leaves 20, which is below the floor, so it sleeps 25.
                if (remaining <= FRAME_SLEEP_MS) {
                    Thread.sleep(FRAME_SLEEP_MS);
                }
                else {
                    Thread.sleep(remaining);
                }
            }
            catch (Exception ex) {}
        }
        this.loopRunning = false;
        // Teardown runs here on the loop thread, after the final update has returned.
        if (this.destroyRequested) {
            this.destroyInternal();
        }
    }

    public void requestDestroy() {
        // Tears down immediately on the caller's thread without clearing running or waiting for
        // the loop.
        this.destroyInternal();
    }

    static {
        GameCanvas.vibrationEnabled = false;
    }
}
