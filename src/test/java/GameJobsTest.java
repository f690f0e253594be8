/*
 * Drives the running game through each job with the same key taps a player uses, through Phone,
 * and checks the canvas fields, settings and sound that result. The tests run in name order
 * because they share one emulator and one MIDlet: each starts from wherever the previous one left
 * the game and gets back to the menu through Phone. Job 9 exits and restarts the MIDlet, so job 10
 * works on the new screen. Expected values come from the stage resource, the sheet's texts and the
 * settings defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job of the game (shared/JOBS.md), played by keys on GameMidlet as the emulator starts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Canvas game actions; arrow turns them into key codes.
     */
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;

    static void tap(int... codes) {
        Phone.tap(codes);
    }

    static int arrow(int action) {
        return Phone.arrow(action);
    }

    static int digit(int n) {
        return Phone.digit(n);
    }

    /**
     * Joined without separators, so texts compare equal however they were wrapped into lines.
     */
    static String joined(String[] lines) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            b.append(lines[i]);
        }
        return b.toString();
    }

    @Test
    public void job01StartShowsSplashesLoadsAndOpensMenu() {
        // The first call starts the emulator, so this test also measures the start.
        StagePuzzleCanvas s = Phone.screen();
        // logo1-3 are shown a second each and index six: an image that failed to load is not waited on
        assertTrue(Phone.startedIn >= 9000);
        // Five entries at start; job 6 expects a sixth once a stage has been left.
        assertEquals(StagePuzzleCanvas.STATE_MENU, s.state);
        assertEquals(5, s.menuCount);
        // the logo sound was played from the loaded sounds, at the volume of the settings' default level 3
        assertTrue(GameBase.sound.isPlaying());
        // 80 is (3 + 1) * 20, the level to volume rule that jobs 7 and 9 also check.
        assertEquals(80, GameBase.sound.getVolume());
        // The first title of the sheet's first text table.
        assertEquals("帮助", s.sprites.texts[0][0]);
    }

    @Test
    public void job02MenuMovesWrapsAndOpensEntries() {
        StagePuzzleCanvas s = Phone.menu();
        assertEquals(0, s.menuIndex);
        // Up from entry 0 wraps to the last entry, 4.
        tap(arrow(UP));
        assertEquals(4, s.menuIndex);
        // The selector's action follows the menu index, and the hint's action changes with it: 1
        // at index 4, 0 at index 0.
        assertEquals(4, s.selectorSprite[GameCanvas.ACTION]);
        assertEquals(1, s.hintSprite[GameCanvas.ACTION]);
        // Key 8 moves down, wrapping from 4 back to 0.
        tap(digit(8));
        assertEquals(0, s.menuIndex);
        assertEquals(0, s.hintSprite[GameCanvas.ACTION]);
        // Ends on 1 because right and left step like down and up: 1, 2, 1, then down to 2 and up
        // to 1.
        tap(digit(6), digit(6), digit(4), arrow(DOWN), digit(2));
        assertEquals(1, s.menuIndex);
        // Key 5 fires entry 1, the volume screen.
        tap(digit(5));
        assertEquals(StagePuzzleCanvas.STATE_VOLUME, s.state);
        // Right soft goes back to the menu; down then left soft opens entry 2, help.
        tap(Phone.RIGHT_SOFT, digit(8), Phone.LEFT_SOFT);
        assertEquals(StagePuzzleCanvas.STATE_HELP, s.state);
        // Fire opens an entry too: entry 3 is about.
        tap(Phone.RIGHT_SOFT, digit(8), arrow(FIRE));
        assertEquals(StagePuzzleCanvas.STATE_ABOUT, s.state);
        // Three ups from entry 3 reach entry 0, the stage select.
        tap(Phone.RIGHT_SOFT, digit(2), digit(2), digit(2), arrow(FIRE));
        assertEquals(StagePuzzleCanvas.STATE_STAGE_SELECT, s.state);
    }

    @Test
    public void job03StageSelectListsMovesWrapsAndStarts() {
        StagePuzzleCanvas s = Phone.open(0);
        assertEquals(StagePuzzleCanvas.STATE_STAGE_SELECT, s.state);
        // Sixty stages, labelled from 1.
        assertEquals(60, s.stageLabels.length);
        assertEquals("第1关", s.stageLabels[0]);
        assertEquals("第60关", s.stageLabels[59]);
        tap(arrow(UP));
        // scrollState[0] is the selected row; up from the first wraps to 59.
        assertEquals(59, s.scrollState[0]);
        tap(digit(8), digit(8));
        // Two downs wrap 59 to 0, then 1.
        assertEquals(1, s.scrollState[0]);
        tap(Phone.RIGHT_SOFT);
        assertEquals(StagePuzzleCanvas.STATE_MENU, s.state);
        Phone.open(0);
        // The select opens on row 0 again, so one down and fire start stage 2.
        tap(digit(8), digit(5));
        assertEquals(StagePuzzleCanvas.STATE_GAME, s.state);
        assertEquals(2, s.stage);
    }

    @Test
    public void job04PlayMovesSelectsAndJumps() throws Exception {
        StagePuzzleCanvas s = Phone.open(0);
        // Three downs and fire start stage 4, and its intro is running right after.
        tap(digit(8), digit(8), digit(8), arrow(FIRE));
        assertTrue(s.introSprite != null);
        // The stage resource holds 60 boards of 81 cells each, read raw.
        byte[] stages = new byte[81 * 60];
        InputStream in = getClass().getResourceAsStream("/res/stage.properties");
        assertEquals(stages.length, in.read(stages));
        byte[] stage4 = new byte[81];
        // Stage 4 is the fourth block, at offset 81 * 3.
        System.arraycopy(stages, 81 * 3, stage4, 0, 81);
        assertArrayEquals(stage4, s.board);
        Phone.waitFor(() -> s.introSprite == null);
        // Starting stage 4 raised the saved maxstage to 4.
        assertEquals(4, s.settings.getInt("maxstage", 0));

        // From cell 0, each 9 steps down-right (+10) and 3 up-right (-8): 5 * 10 - 8 = 42.
        tap(digit(9), digit(9), digit(9), digit(9), digit(9), digit(3));
        assertEquals(42, s.cursor);
        // 7 steps down-left (+8), 1 up-left (-10), 9 again +10, then two rights: 42 + 8 - 10 + 10
        // + 2 = 52.
        tap(digit(7), digit(1), digit(9), digit(6), digit(6));
        assertEquals(52, s.cursor);
        tap(digit(5));
        assertEquals(52, s.selected);
        // The one jump found leaves 52 over 60 onto 68, two rows straight down.
        assertEquals(68, s.landingCells[0]);
        assertEquals(60, s.jumpedCells[0]);
        // Left to 51 and fire drop the selection and clear its landing list.
        tap(digit(4), digit(5));
        assertEquals(-1, s.selected);
        assertEquals(-1, s.landingCells[0]);
        // Back to 52 and select it again; firing on the landing cell makes the jump.
        tap(digit(6), digit(5));
        Phone.fireAt(68);
        // The piece lands on 68, while the jumped cell 60 and the start cell 52 become empty.
        assertEquals(StagePuzzleCanvas.CELL_PIECE, s.board[68]);
        assertEquals(StagePuzzleCanvas.CELL_EMPTY, s.board[60]);
        assertEquals(StagePuzzleCanvas.CELL_EMPTY, s.board[52]);
        assertEquals(-1, s.selected);
        // One jump does not end this stage.
        assertEquals(StagePuzzleCanvas.STATE_GAME, s.state);
    }

    @Test
    public void job05WinAndLossReturnToStageSelect() {
        StagePuzzleCanvas s = Phone.play(1);
        // Selecting 47 and firing at 49 jumps over 48 and clears stage 1.
        Phone.fireAt(47);
        Phone.fireAt(49);
        // Win and loss both end on the stage select.
        Phone.waitFor(() -> s.state == StagePuzzleCanvas.STATE_STAGE_SELECT);
        assertTrue(s.levelClear);
        assertFalse(s.gameOver);
        // stage 4: jumping 60 over 59 leaves two pieces that cannot jump
        Phone.play(4);
        Phone.fireAt(60);
        Phone.fireAt(58);
        Phone.waitFor(() -> s.state == StagePuzzleCanvas.STATE_STAGE_SELECT);
        assertTrue(s.gameOver);
        assertFalse(s.levelClear);
    }

    @Test
    public void job06LeaveStageByPromptAndMenu() {
        StagePuzzleCanvas s = Phone.play(1);
        // A cursor move, so the resume has state to restore.
        tap(digit(6));
        byte[] board = s.board.clone();
        // Right soft in play opens the exit prompt; the next right soft dismisses it.
        tap(Phone.RIGHT_SOFT);
        assertTrue(s.exitPrompt);
        // Waits until the prompt is drawn before answering it.
        Phone.waitFor(() -> GameCanvas.exitPromptShown);
        tap(Phone.RIGHT_SOFT);
        assertFalse(s.exitPrompt);
        // Right soft opens the prompt again and left soft confirms leaving.
        tap(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertEquals(StagePuzzleCanvas.STATE_MENU, s.state);
        // With a stage left, the menu gains a sixth entry and opens on it.
        assertEquals(6, s.menuCount);
        assertEquals(5, s.menuIndex);
        // That entry resumes the same board with the cursor where it was.
        tap(arrow(FIRE));
        assertEquals(StagePuzzleCanvas.STATE_GAME, s.state);
        assertArrayEquals(board, s.board);
        assertEquals(1, s.cursor);
        // Left soft in play leaves straight to the menu.
        tap(Phone.LEFT_SOFT);
        assertEquals(StagePuzzleCanvas.STATE_MENU, s.state);
        // a stage started after leaving by the prompt opens without it
        Phone.play(2);
        assertFalse(s.exitPrompt);
    }

    @Test
    public void job07VolumeRaisesLowersAppliesAndSaves() {
        // Entry 1 is the volume screen.
        StagePuzzleCanvas s = Phone.open(1);
        // with no saved level the screen shows the default level 3 that the start applied
        assertEquals(3, s.volumeLevel);
        // Up and right both raise and stop at 4: 3 to 4, then 4, 4.
        tap(digit(2), digit(6), digit(2));
        assertEquals(4, s.volumeLevel);
        // Six lowering keys from 4 stop at -1: 3, 2, 1, 0, -1, -1.
        tap(digit(8), digit(4), digit(8), digit(8), digit(8), digit(8));
        assertEquals(-1, s.volumeLevel);
        // Confirming -1 turns sound off and saves snd as false.
        tap(digit(5));
        assertFalse(GameBase.sound.isEnabled());
        assertFalse(s.settings.getBoolean("snd", true));
        Phone.open(1);
        // Reopened, the screen shows the saved -1.
        assertEquals(-1, s.volumeLevel);
        // Right then up raise -1 to 0, then 1.
        tap(arrow(Canvas.RIGHT), arrow(UP));
        // the bar lights the segments up to the level: two of five at level 1
        Image bar = Image.createImage(128, 128);
        s.paintVolume(bar.getGraphics());
        // One pixel is sampled in each of the five segments, 20 pixels apart on row 64 from x 22.
        int[] rgb = new int[128 * 128];
        bar.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < 5; i++) {
            assertEquals(i <= 1 ? 0x20a020 : 0x505050, rgb[64 * 128 + 22 + 20 * i] & 0xffffff);
        }
        // Left soft applies level 1: sound on again at (1 + 1) * 20 = 40, and volume 1 saved.
        tap(Phone.LEFT_SOFT);
        assertTrue(GameBase.sound.isEnabled());
        assertEquals(40, GameBase.sound.getVolume());
        assertEquals(1, s.settings.getInt("volume", 2));
        Phone.open(1);
        // Raising and then leaving by right soft discards the change, so setting and gain stay at
        // 1 and 40.
        tap(digit(2), Phone.RIGHT_SOFT);
        assertEquals(StagePuzzleCanvas.STATE_MENU, s.state);
        assertEquals(1, s.settings.getInt("volume", 2));
        assertEquals(40, GameBase.sound.getVolume());
    }

    @Test
    public void job08HelpAndAboutShowSheetTextScrolled() {
        // An engine with no canvas loads the sheet only to have its raw texts to compare with.
        GameCanvas sheet = new GameCanvas(null);
        sheet.loadSpriteSheet(GameBase.IMAGE_PATH);
        StagePuzzleCanvas s = Phone.open(2);
        assertEquals(StagePuzzleCanvas.STATE_HELP, s.state);
        Phone.waitFor(() -> s.helpScroll != null);
        // The help lines on screen are rewrapped, so they are compared joined and each is checked
        // to fit 120 pixels.
        String[] lines = s.sprites.texts[1];
        assertEquals(joined(sheet.texts[1]), joined(lines));
        for (int i = 0; i < lines.length; i++) {
            assertTrue(s.font.stringWidth(lines[i]) <= 120);
        }
        // In the scroll state [2] is the last line and [4] the last shown, so the text is longer
        // than the view.
        assertTrue(s.helpScroll[4] < s.helpScroll[2]);
        tap(digit(8), digit(8));
        // Each down moves the first shown line, [3], by one; up moves it back.
        assertEquals(2, s.helpScroll[3]);
        tap(digit(2));
        assertEquals(1, s.helpScroll[3]);
        tap(Phone.RIGHT_SOFT);
        assertEquals(StagePuzzleCanvas.STATE_MENU, s.state);
        Phone.open(3);
        assertEquals(StagePuzzleCanvas.STATE_ABOUT, s.state);
        Phone.waitFor(() -> s.aboutScroll != null);
        assertEquals(joined(sheet.texts[2]), joined(s.sprites.texts[2]));
    }

    @Test
    public void job09ExitClosesStoreAndNextStartRestores() {
        StagePuzzleCanvas s = Phone.menu();
        // Read before exit, to compare with what the next start applies.
        int volume = s.settings.getInt("volume", 3);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Entry 4 exits the MIDlet.
        Phone.open(4);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        try {
            // Once closed, the old instance's store rejects the write.
            s.settings.flush(true);
            fail("the settings store is still open");
        }
        catch (Exception closed) {
        }
        // The emulator keeps its record stores, so the new MIDlet reads the saved values.
        StagePuzzleCanvas next = Phone.restart();
        assertNotSame(s, next);
        // Gain follows the saved level: (level + 1) * 20.
        assertEquals((volume + 1) * 20, GameBase.sound.getVolume());
        // The maxstage of 4 from job 4 survived the restart.
        assertEquals(4, next.settings.getInt("maxstage", 0));
    }

    @Test
    public void job10HidingStageStopsSoundAndReturnsBehindPrompt() {
        StagePuzzleCanvas s = Phone.play(1);
        byte[] board = s.board.clone();
        assertTrue(GameBase.sound.isPlaying());
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing another displayable hides the canvas, as an incoming call would.
        display.setCurrent(new Form("call"));
        Phone.waitFor(() -> !GameBase.sound.isPlaying());
        display.setCurrent(s);
        Phone.waitFor(() -> s.isShown());
        // Coming back brings the stage up behind the exit prompt with the board unchanged.
        assertTrue(s.exitPrompt);
        assertEquals(StagePuzzleCanvas.STATE_GAME, s.state);
        assertArrayEquals(board, s.board);
        tap(Phone.RIGHT_SOFT);
        assertFalse(s.exitPrompt);
    }
}
