/*
 * Turns an animation sheet resource into one image and a nested table of frames, then draws
 * sprites that are short arrays carrying their own position, animation, action, frame, tick count
 * and flags. loadSpriteSheet must run before any drawing, since drawFrame indexes frames and image
 * directly. Each drawSprite call renders the current frame through drawFrame and then advances the
 * tick counter, so a frame stays on screen for as many draws as its ticks value. Block elements
 * are drawn from the image here, while tile pair and text slot elements are handed back to the
 * owning canvas, all clipped to the viewport.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import game.engine.ResourceLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite engine. It reads an animation sheet and draws its sprites; a sprite is a short[]
 * that holds all of its state.
 *
 * The sheet, read with DataInputStream: the image's path (UTF); the number of animations (byte),
 * and for each its number of actions (byte), for each action its number of frames (byte), for
 * each frame its ticks (byte) and its number of elements (byte), and for each element its kind
 * (short) and six values (shorts); then the number of text tables (byte), and for each its number
 * of lines (short) and the lines (UTF).
 *
 * The six values of an element, the last two its place relative to the sprite:
 * block: x, y, width and height of a part of the image;
 * tile pair: index1, index2, frame, 0 (drawn by the canvas' drawTileBonus);
 * text slot: slot, slot kind, width, height (drawn by the canvas' drawSlot).
 */
public class GameCanvas {
    /** Raised while the exit prompt is drawn, lowered in play. */
    public static boolean exitPromptShown;
    /**
     * Indexes into a sprite array; DONE is the last, so a sprite is DONE + 1 = 9 shorts long.
     * Within this class MIRROR is only ever set to 1, and setSpriteFrame leaves it alone.
     */
    static final int X = 0, Y = 1, ANIM = 2, ACTION = 3, FRAME = 4, TICK = 5, MODE = 6, MIRROR = 7, DONE = 8;
    /**
     * Only this mode value restarts an action after its last frame; any other mode, 1 included,
     * marks the sprite done instead.
     */
    static final int MODE_LOOP = 2;
    /**
     * Kinds stored in the first of an element's seven shorts; any kind other than these two is
     * drawn as a text slot. ELEMENT_SIZE is the kind plus its six values.
     */
    static final int ELEMENT_BLOCK = 0, ELEMENT_TILE_PAIR = 1, ELEMENT_SIZE = 7;
    /** The sheet's text tables: [0] the help and about titles, [1] the help text, [2] the about text. */
    public String[][] texts;
    /**
     * Receives the tile pair and text slot callbacks; it can be null when the sheet is only loaded
     * for its texts, as long as no such element is drawn.
     */
    private StagePuzzleCanvas canvas;
    /**
     * The single image named inside the sheet; every block element is cut from it.
     */
    private Image image;
    /** [animation][action][frame]: the frame's ticks, then ELEMENT_SIZE values an element. */
    private short[][][][] frames;
    /**
     * Viewport rectangle, 0, 0, 128, 128 until setViewport is called.
     */
    private int viewX, viewY, viewWidth, viewHeight;

    public GameCanvas(StagePuzzleCanvas canvas) {
        this.canvas = canvas;
        // Starts on the full 128 by 128 viewport, so drawing works before any screen sets its own.
        resetSprites();
    }

    public void loadSpriteSheet(String path) {
        try {
            // The whole resource is read into memory first; fields are then read strictly in the
            // order the class comment gives, since nothing in the stream marks where one section
            // ends.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.load(path)));
            // The image comes first in the sheet and is loaded before any frame data is read.
            image = Image.createImage(in.readUTF());
            frames = new short[in.readByte()][][][];
            for (int anim = 0; anim < frames.length; anim++) {
                frames[anim] = new short[in.readByte()][][];
                for (int action = 0; action < frames[anim].length; action++) {
                    frames[anim][action] = new short[in.readByte()][];
                    for (int f = 0; f < frames[anim][action].length; f++) {
                        // Ticks of zero or below still hold the frame for one draw, because
                        // drawSprite raises the counter before comparing it.
                        int ticks = in.readByte();
                        // Slot 0 for ticks plus seven shorts per element; for example 2 elements
                        // give a 15-short frame whose elements start at 1 and 8.
                        short[] frame = new short[1 + in.readByte() * ELEMENT_SIZE];
                        frame[0] = (short) ticks;
                        for (int i = 1; i < frame.length; i++) {
                            // Kind and six values of each element are read as one flat run of
                            // shorts.
                            frame[i] = in.readShort();
                        }
                        frames[anim][action][f] = frame;
                    }
                }
            }
            // Text tables follow the last frame; their line counts are shorts, unlike the byte
            // counts above.
            texts = new String[in.readByte()][];
            for (int t = 0; t < texts.length; t++) {
                texts[t] = new String[in.readShort()];
                for (int i = 0; i < texts[t].length; i++) {
                    texts[t][i] = in.readUTF();
                }
            }
        }
        catch (IOException e) {
            // Read failures become unchecked, so callers need no throws clause; the message keeps
            // the path.
            throw new RuntimeException(path + ": " + e);
        }
    }

    /** Mode 1 plays the action once, mode 2 loops it; every caller passes 0, -1, 0 as a, b, c, which change nothing here. */
    public short[] createSprite(int x, int y, int anim, int action, int mode, int a, int b, int c) {
        // MIRROR starts at 0, so a new sprite is not flipped.
        short[] sprite = new short[DONE + 1];
        sprite[X] = (short) x;
        sprite[Y] = (short) y;
        sprite[ANIM] = (short) anim;
        // Shares the reset with setSpriteFrame, so a new sprite starts at frame 0, tick 0, not
        // done.
        setSpriteFrame(sprite, action, mode, a, b, c);
        return sprite;
    }

    /** Restarts the sprite on that action. */
    public void setSpriteFrame(short[] sprite, int action, int mode, int a, int b, int c) {
        sprite[ACTION] = (short) action;
        sprite[MODE] = (short) mode;
        // Frame and tick go back to zero and DONE is cleared, so a finished play-once sprite plays
        // again; MIRROR is kept.
        sprite[FRAME] = 0;
        sprite[TICK] = 0;
        sprite[DONE] = 0;
    }

    /** True once a play-once sprite has shown its last frame; a looping one never is. */
    public static boolean isAnimationDone(short[] sprite) {
        return sprite[DONE] != 0;
    }

    public void drawSprite(Graphics g, short[] sprite) {
        // Draws at the sprite's own stored position.
        drawSprite(g, sprite, sprite[X], sprite[Y]);
    }

    /** Draws the sprite's current frame at x, y and moves it on by one tick. */
    public void drawSprite(Graphics g, short[] sprite, int x, int y) {
        // Frames of the current action, needed after drawing for the tick limit and the last frame
        // index.
        short[][] action = frames[sprite[ANIM]][sprite[ACTION]];
        // Drawing comes before advancing, so the first draw after a reset always shows frame 0.
        drawFrame(g, sprite, sprite[ANIM], sprite[ACTION], sprite[FRAME], x, y, sprite[MIRROR] != 0);
        // Example: a frame with ticks 3 shows for three draws; the third raises TICK to 3, which
        // resets it to 0 and moves on.
        if (++sprite[TICK] >= action[sprite[FRAME]][0]) {
            sprite[TICK] = 0;
            if (sprite[FRAME] < action.length - 1) {
                sprite[FRAME]++;
            }
            else if (sprite[MODE] == MODE_LOOP) {
                // Looping sprites wrap to the first frame and never set DONE.
                sprite[FRAME] = 0;
            }
            else {
                // Play-once sprites stay on the last frame; later draws keep showing it and set
                // DONE again after each run of its ticks.
                sprite[DONE] = 1;
            }
        }
    }

    /** Draws one frame of the animation's first action without a sprite; flags other than 0 mirror it. */
    public void drawTile(Graphics g, short[] sprite, int x, int y, int anim, int frame, int flags) {
        // Always action 0, and the sprite's frame and tick are left as they are; the sprite only
        // reaches the canvas callbacks.
        drawFrame(g, sprite, anim, 0, frame, x, y, flags != 0);
    }

    private void drawFrame(Graphics g, short[] sprite, int anim, int action, int f, int x, int y, boolean mirror) {
        // f must be a valid frame index of that action; nothing here checks its range.
        short[] frame = frames[anim][action][f];
        // i points at an element's kind; i + 1 to i + 4 hold the kind's own values and i + 5, i +
        // 6 its offset.
        for (int i = 1; i < frame.length; i += ELEMENT_SIZE) {
            // Set again for each element, so whatever clip the previous element's drawing left,
            // every element starts clipped to the viewport.
            g.setClip(viewX, viewY, viewWidth, viewHeight);
            // Offsets are relative to the draw position: x 10 with offset 4 places the element at
            // 14.
            int toX = x + frame[i + 5];
            int toY = y + frame[i + 6];
            if (frame[i] == ELEMENT_BLOCK) {
                // Block: a source rectangle of the image; mirroring flips the region inside its
                // own box, and the offset itself is not mirrored.
                g.drawRegion(image, frame[i + 1], frame[i + 2], frame[i + 3], frame[i + 4],
                        mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, toX, toY, Graphics.TOP | Graphics.LEFT);
            }
            else if (frame[i] == ELEMENT_TILE_PAIR) {
                // Passes the sprite's origin and the element's place, then index1, index2 and
                // frame.
                canvas.drawTileBonus(g, sprite, x, y, toX, toY, frame[i + 1], frame[i + 2], frame[i + 3]);
            }
            else {
                // Width and height come from i + 3 and i + 4; i / ELEMENT_SIZE is the element's
                // index in the frame (i = 1 gives 0, i = 8 gives 1), followed by slot, slot kind
                // and the frame index.
                canvas.drawSlot(g, anim, sprite, action, 0, toX, toY, frame[i + 3], frame[i + 4], x, y,
                        i / ELEMENT_SIZE, frame[i + 1], frame[i + 2], f);
            }
        }
    }

    /** That sprite is drawn flipped left to right. */
    public void mirrorSprite(short[] sprite) {
        // Nothing in this class clears the flag again; setSpriteFrame keeps it.
        sprite[MIRROR] = 1;
    }

    /** The area sprites are drawn in. */
    public void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /** Called as a screen opens: the viewport of the screen before goes back to the whole screen. */
    public void resetSprites() {
        // A fixed 128 by 128 area from the top left corner.
        setViewport(0, 0, 128, 128);
    }
}
