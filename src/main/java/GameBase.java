/*
 * An abstract game canvas layer that holds settings shared by the whole program: a stop flag, a
 * level cap, a frame rate and the frame delay derived from it, and two 19-entry byte tables
 * indexed by the STATE constants. Each construction creates a new SoundPlayer and stores it in the
 * static sound field, so the most recently built instance's player is the one everyone sees. Each
 * screen (menu, stage select, about, help, volume) has a group of open, update, input and paint
 * hooks for implementers to fill in. Splash and loading-progress hooks round out the contract.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import game.ui.GameCanvas;
import game.ui.SoundPlayer;

public abstract class GameBase extends GameCanvas {

    public static final String IMAGE_PATH = "/png/128x128.jAni";
    public static boolean stopped;
    /**
     * Static but assigned in the constructor, so a second instance replaces the player the first
     * one set.
     */
    public static SoundPlayer sound;
    public static int maxLevel;
    public static int fps;
    /**
     * Set in the static block by integer division of fps: 1000 / 100 gives 10 ms; an fps of 0
     * would throw ArithmeticException during class initialization.
     */
    public static int frameDelay;
    static final byte STATE_0 = 0;
    static final byte STATE_1 = 1;
    static final byte STATE_2 = 2;
    static final byte STATE_3 = 3;
    static final byte STATE_4 = 4;
    static final byte STATE_5 = 5;
    static final byte STATE_6 = 6;
    static final byte STATE_7 = 7;
    static final byte STATE_8 = 8;
    static final byte STATE_9 = 9;
    static final byte STATE_10 = 10;
    static final byte STATE_11 = 11;
    static final byte STATE_12 = 12;
    static final byte STATE_13 = 13;
    static final byte STATE_14 = 14;
    static final byte STATE_15 = 15;
    static final byte STATE_16 = 16;
    static final byte STATE_17 = 17;
    static final byte STATE_18 = 18;
    /**
     * Starts all zero; one slot per STATE value 0 to 18.
     */
    static byte[] actionStates;
    /**
     * Indices 2, 4, 5, 6 and 8 map to 12, 14, 16, 15 and 13; every other slot holds -1.
     */
    static byte[] keyMap;
    /**
     * These aliases repeat the values of STATE_17 and STATE_18, so comparisons against either name
     * match the same slot.
     */
    static final byte STATE_17_ALIAS = 17;
    static final byte STATE_18_ALIAS = 18;
    static final byte STATE_17_SECOND_ALIAS = 17;
    static final byte STATE_18_SECOND_ALIAS = 18;
    static final byte STATE_18_THIRD_ALIAS = 18;
    static final int LEVEL_14 = 14;
    static final int LEVEL_14_ALIAS = 14;
    static final int LEVEL_9 = 9;
    static final int LEVEL_9_ALIAS = 9;
    static final boolean ENABLED = true;
    static final boolean DISABLED = false;

    static {
        stopped = false;
        GameBase.maxLevel = 100;
        GameBase.fps = 100;
        GameBase.frameDelay = 1000 / GameBase.fps;
        // Both tables hold 19 entries, and lookups into them must stay within that length.
        GameBase.actionStates = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        GameBase.keyMap = new byte[] { -1, -1, 12, -1, 14, 16, 15, -1, 13, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    }

    public GameBase(MIDlet m) {
        super(m);
        // Written through the instance but lands in the static field shared by all instances.
        this.sound = new SoundPlayer();
    }

    public abstract void startStage(int stageNumber);

    public abstract void updateGame();

    public abstract void openMenu();

    public abstract void updateMenu();

    public abstract void handleMenuInput();

    public abstract void paintMenu(Graphics g);

    public abstract void openStageSelect();

    public abstract void updateStageSelect();

    public abstract void handleStageSelectInput();

    public abstract void paintStageSelect(Graphics g);

    public abstract void openAbout();

    public abstract void updateAbout();

    public abstract void handleAboutInput();

    public abstract void paintAbout(Graphics g);

    public abstract void openHelp();

    public abstract void updateHelp();

    public abstract void handleHelpInput();

    public abstract void paintHelp(Graphics g);

    public abstract void openVolume();

    public abstract void updateVolume();

    public abstract void handleVolumeInput();

    public abstract void paintVolume(Graphics g);

    /**
     * Takes a resource path, a colour and a delay; waitSplash is the matching hook for blocking on
     * it.
     */
    public abstract void showSplash(String path, int color, int delay);

    public abstract void waitSplash();

    public abstract void setProgress(int percent);

    public abstract void paintLoading(Graphics g);
}
