/*
 * Boots the game once in a headless MicroEmulator on its own thread and gives tests ways to reach
 * it: the current screen, waits on conditions, key taps that wait until the game has read them,
 * and paths to menu entries, stages and cells built from those taps. Every helper acts on whatever
 * screen the current MIDlet has, so after restart they follow the new one. startedIn serves both
 * as the started flag and as the time the start took to reach the menu.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator headless, as the phone starts it, once for all tests, and feeds it keys. */
public class Phone {
    /**
     * Raw key codes for the soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static long startedIn;

    static synchronized StagePuzzleCanvas screen() {
        // Zero means not started yet; the method is synchronized so two callers cannot start the
        // emulator twice.
        if (startedIn == 0) {
            System.setProperty("java.awt.headless", "true");
            long start = System.currentTimeMillis();
            // A separate thread runs the emulator so this thread can poll for the menu.
            new Thread(() -> Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" })).start();
            waitForMenu();
            startedIn = System.currentTimeMillis() - start;
        }
        // Always reads the current MIDlet, so a restarted one is picked up.
        return ((GameMidlet) MIDletBridge.getCurrentMIDlet()).screen;
    }

    static void waitForMenu() {
        waitFor(() -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Ready once the current MIDlet is the game and its screen has reached the menu.
            return m instanceof GameMidlet && ((GameMidlet) m).screen.state == StagePuzzleCanvas.STATE_MENU;
        });
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    static StagePuzzleCanvas restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForMenu();
        return screen();
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails the test after 30 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key between two updates, then waits until the game has read it. */
    static void tap(int... codes) {
        StagePuzzleCanvas s = screen();
        for (int code : codes) {
            // Pressed and released back to back, so the game sees a tap released before its
            // update.
            s.keyPressed(code);
            s.keyReleased(code);
            waitFor(() -> {
                // All action states at zero means the tap has been read and cleared, which takes
                // two updates.
                for (byte b : GameBase.actionStates) {
                    if (b != 0) {
                        return false;
                    }
                }
                return true;
            });
            sleep(150);
        }
    }

    static int arrow(int gameAction) {
        return screen().getKeyCode(gameAction);
    }

    static int digit(int n) {
        // Digit key codes run on from KEY_NUM0.
        return Canvas.KEY_NUM0 + n;
    }

    /** From any screen back to the main menu, by the keys a player uses. */
    static StagePuzzleCanvas menu() {
        StagePuzzleCanvas s = screen();
        // In play, left soft leaves to the menu; other screens go back with right soft. One tap
        // only, then the menu is asserted.
        if (s.state == StagePuzzleCanvas.STATE_GAME) {
            tap(LEFT_SOFT);
        }
        else if (s.state != StagePuzzleCanvas.STATE_MENU) {
            tap(RIGHT_SOFT);
        }
        assertTrue(s.state == StagePuzzleCanvas.STATE_MENU);
        return s;
    }

    /** Opens menu entry n with the down key and fire. */
    static StagePuzzleCanvas open(int entry) {
        StagePuzzleCanvas s = menu();
        // Steps down with key 8, which wraps, until the wanted entry is selected.
        while (s.menuIndex != entry) {
            tap(digit(8));
        }
        tap(digit(5));
        return s;
    }

    /** Starts stage n from the stage select and waits for its intro to end. */
    static StagePuzzleCanvas play(int stage) {
        StagePuzzleCanvas s = open(0);
        // Stage n is row n - 1.
        while (s.scrollState[0] != stage - 1) {
            tap(digit(8));
        }
        tap(arrow(Canvas.FIRE));
        waitFor(() -> s.introSprite == null);
        return s;
    }

    /** Moves the cursor to a cell with the arrow keys and presses fire. */
    static void fireAt(int cell) {
        StagePuzzleCanvas s = screen();
        // Matches the row (cell / 9) with up and down first, then the column with left and right.
        while (s.cursor / 9 != cell / 9) {
            tap(arrow(s.cursor < cell ? Canvas.DOWN : Canvas.UP));
        }
        while (s.cursor != cell) {
            tap(arrow(s.cursor < cell ? Canvas.RIGHT : Canvas.LEFT));
        }
        tap(arrow(Canvas.FIRE));
    }
}
