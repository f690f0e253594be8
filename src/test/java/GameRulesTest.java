/*
 * Checks the game's rules directly on the live StagePuzzleCanvas instead of through key taps. Each
 * test first goes to the menu, then holds the frame loop with hideNotify and empties the key
 * states, so it can set fields and call update methods without the loop changing them meanwhile;
 * afterwards showNotify lets the loop run again for the next test. Helpers build 81-cell boards
 * and run one jump search or one game update to read its result.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.engine.ResourceLoader;
import game.ui.SoundPlayer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, checked on the running game with its frame loop held in the menu. */
public class GameRulesTest {
    /**
     * The shared screen of the running MIDlet, taken again before each test.
     */
    StagePuzzleCanvas s;

    @Before
    public void holdLoop() {
        s = Phone.menu();
        s.hideNotify();
        s.clearActions();
    }

    @After
    public void releaseLoop() {
        s.clearActions();
        s.showNotify();
    }

    /** Lays out a board of blocked cells with pieces and empty cells where given. */
    byte[] board(int[] pieces, int[] empty) {
        // 81 cells in row order; every cell not listed keeps the array's zero.
        byte[] b = new byte[81];
        for (int i = 0; i < pieces.length; i++) {
            b[pieces[i]] = StagePuzzleCanvas.CELL_PIECE;
        }
        for (int i = 0; i < empty.length; i++) {
            b[empty[i]] = StagePuzzleCanvas.CELL_EMPTY;
        }
        return b;
    }

    /** Runs one game update on the board: 1 for a clear, -1 for a loss, 0 while a jump is left. */
    int outcome(byte[] b) {
        s.board = b;
        // Sprites and flags are cleared so the result comes from this update, not from an earlier
        // call.
        s.introSprite = s.winSprite = s.loseSprite = null;
        s.levelClear = s.gameOver = false;
        s.updateGame();
        return s.levelClear ? 1 : s.gameOver ? -1 : 0;
    }

    int[] jumpsOf(int cell) {
        s.selected = cell;
        // The previous cell's pairs are cleared first, so the lists hold only this cell's jumps.
        s.clearPairs();
        s.findJumpPairs();
        // Copied because the next search fills the same array; -1 ends the list.
        return s.landingCells.clone();
    }

    @Test
    public void jumpsGoEightWaysAndNeverAcrossRowEnd() {
        // Piece 40 is ringed by pieces, with an empty cell two steps away in each of the eight
        // directions.
        s.board = board(new int[] { 40, 30, 31, 32, 39, 41, 48, 49, 50 }, new int[] { 20, 22, 24, 38, 42, 56, 58, 60 });
        // Landings come in the order up-left, up, up-right, left, right, down-left, down,
        // down-right.
        assertArrayEquals(new int[] { 20, 22, 24, 38, 42, 56, 58, 60, -1 }, jumpsOf(40));
        // Jumped cells pair by position: the second jump, onto 22, goes over 31.
        assertEquals(31, s.jumpedCells[1]);
        // column 0 over column 8 of the row above, and column 1 over column 0 onto column 8
        byte[] wrap = board(new int[] { 18, 17 }, new int[] { 16, 19 });
        s.board = wrap;
        // 18 is column 0 of row 2 and 17 column 8 of row 1, so neither jump across the row end
        // counts.
        assertEquals(-1, jumpsOf(18)[0]);
        assertEquals(-1, jumpsOf(17)[0]);
        // No legal jump with two pieces left is a loss.
        assertEquals(-1, outcome(wrap));
        // 19 over 18 onto 17 crosses the row end the same way, so this board is stuck too.
        byte[] wrap1 = board(new int[] { 19, 18 }, new int[] { 17 });
        s.board = wrap1;
        assertEquals(-1, jumpsOf(19)[0]);
        assertEquals(-1, outcome(wrap1));
        // Opening 20 gives 18 a jump over 19 onto 20, so the game goes on.
        wrap1[20] = StagePuzzleCanvas.CELL_EMPTY;
        assertEquals(0, outcome(wrap1));
    }

    @Test
    public void stuckBoardClearsWithOnePieceAndIsLostWithMore() {
        // One piece and no jump is a clear.
        assertEquals(1, outcome(board(new int[] { 40 }, new int[] { 41, 42 })));
        assertTrue(s.winSprite != null);
        // Pieces 40 and 43 face each other across two empty cells, so neither can jump.
        assertEquals(-1, outcome(board(new int[] { 40, 43 }, new int[] { 41, 42 })));
        assertTrue(s.loseSprite != null);
        // 40 over 41 onto 42 is still open, so neither flag is set.
        assertEquals(0, outcome(board(new int[] { 40, 41 }, new int[] { 42 })));
    }

    @Test
    public void keysMapToActionsAndTapsOutliveOneUpdate() {
        // -6 and -7 are the soft key codes.
        int[] codes = { -6, -7, s.getKeyCode(Canvas.UP), s.getKeyCode(Canvas.DOWN), s.getKeyCode(Canvas.LEFT),
            s.getKeyCode(Canvas.RIGHT), s.getKeyCode(Canvas.FIRE), Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2,
            Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9 };
        // Action for each code in order: soft keys 17 and 18, arrows 12 to 16, digits with 2, 4,
        // 5, 6 and 8 sharing the arrow actions.
        int[] actions = { 17, 18, 12, 13, 14, 15, 16, 0, 1, 12, 3, 14, 16, 15, 7, 13, 9 };
        for (int i = 0; i < codes.length; i++) {
            s.keyPressed(codes[i]);
            // 1 while held, -2 once released before any update reads it.
            assertEquals(1, s.actionState(actions[i]));
            s.keyReleased(codes[i]);
            assertEquals(-2, s.actionState(actions[i]));
            s.clearActions();
        }
        // the menu does not read action 1: a tap released before an update lasts two updates
        s.keyPressed(Canvas.KEY_NUM1);
        s.keyReleased(Canvas.KEY_NUM1);
        // The first update turns the released tap into -1, the second into 0.
        s.update();
        assertEquals(-1, s.actionState(1));
        s.update();
        assertEquals(0, s.actionState(1));
        // a key held over an update is cleared at its release
        s.keyPressed(Canvas.KEY_NUM1);
        s.update();
        s.keyReleased(Canvas.KEY_NUM1);
        // Held over an update, so its release clears it to 0 at once.
        assertEquals(0, s.actionState(1));
    }

    @Test
    public void listsScrollAndWrap() {
        String[] labels = new String[20];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = "" + i;
        }
        // 20 labels with room for six lines; the state holds the selected row, then 0, the last
        // index, the first shown and the last shown.
        int[] list = s.createScrollState(s.font, labels, 128, 6 * s.lineHeight);
        // Up from 0 wraps to 19 and scrolls so rows 14 to 19 show.
        s.moveSelectionUp(list);
        assertArrayEquals(new int[] { 19, 0, 19, 14, 19 }, java.util.Arrays.copyOf(list, 5));
        // Down from 19 wraps to 0 and shows rows 0 to 5.
        s.moveSelectionDown(list);
        assertArrayEquals(new int[] { 0, 0, 19, 0, 5 }, java.util.Arrays.copyOf(list, 5));
        for (int i = 0; i < 6; i++) {
            s.moveSelectionDown(list);
        }
        // Selecting row 6 pulls the window one row down, to rows 1 to 6.
        assertArrayEquals(new int[] { 6, 0, 19, 1, 6 }, java.util.Arrays.copyOf(list, 5));
        s.scrollUp(list);
        s.scrollUp(list);
        // scrollUp moves only the window and stops at the top, so the selection stays 6.
        assertArrayEquals(new int[] { 6, 0, 19, 0, 5 }, java.util.Arrays.copyOf(list, 5));
        for (int i = 0; i < 20; i++) {
            s.scrollDown(list);
        }
        // scrollDown stops once the last row is at the bottom: rows 14 to 19.
        assertArrayEquals(new int[] { 6, 0, 19, 14, 19 }, java.util.Arrays.copyOf(list, 5));

        int w = s.font.charWidth('W');
        // Two W's wide: five W's become 2, 2 and 1, the empty line is dropped, and WW stays whole.
        String[] wrapped = s.wrapLines(s.font, new String[] { "WWWWW", "", "WW" }, 2 * w);
        assertArrayEquals(new String[] { "WW", "WW", "W", "WW" }, wrapped);
    }

    @Test
    public void volumeOutsideZeroToHundredLeavesGainUntouched() {
        SoundPlayer player = new SoundPlayer();
        player.setVolume(100);
        assertEquals(100, player.getVolume());
        player.setVolume(101);
        // After an out-of-range value getVolume reads -1, even though 100 was set before.
        assertEquals(-1, player.getVolume());
        player.setVolume(-5);
        assertEquals(-1, player.getVolume());
    }

    @Test
    public void spritesPlayOnceOrLoopAndCallTheCanvasBack() {
        GameCanvas engine = s.sprites;
        Graphics g = Image.createImage(128, 128).getGraphics();
        // Animation 17 plays once and animation 10 loops, both at the origin.
        short[] win = engine.createSprite(0, 0, 17, 0, 1, 0, -1, 0);
        short[] marker = engine.createSprite(0, 0, 10, 0, 2, 0, -1, 0);
        // Draws until the play-once sprite is done, failing after 100 draws; the looping one drawn
        // alongside must still be running.
        for (int draws = 0; !GameCanvas.isAnimationDone(win); draws++) {
            assertTrue(draws < 100);
            engine.drawSprite(g, win);
            engine.drawSprite(g, marker);
        }
        assertFalse(GameCanvas.isAnimationDone(marker));
        // Setting the action again clears the done flag.
        engine.setSpriteFrame(win, 0, 1, 0, -1, 0);
        assertFalse(GameCanvas.isAnimationDone(win));
    }

    @Test
    public void resourcesDigitsAndMissingOnes() {
        // 37 gives tens 3 and units 7; a single-digit 7 shows 0 as its tens.
        assertEquals(3, ResourceLoader.spriteIndexFor(37, 0));
        assertEquals(7, ResourceLoader.spriteIndexFor(37, 1));
        assertEquals(0, ResourceLoader.spriteIndexFor(7, 0));
        assertNull(ResourceLoader.load("/snd/missing.nokia"));
        SoundPlayer player = new SoundPlayer();
        // a sound that is not there keeps its place, so the next one still plays as id 1
        player.loadSounds(new String[] { "/snd/missing", "/snd/jump" });
        player.play(1);
        assertTrue(player.isPlaying());
        // playing the missing one plays nothing, and the next sound still plays
        player.play(0);
        player.play(1);
        assertTrue(player.isPlaying());
    }
}
