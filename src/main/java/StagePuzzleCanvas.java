/*
 * Runs a single-player jumping puzzle on a 9 by 9 board, along with its menu, stage list, help,
 * about, volume and loading screens, as one state machine. update dispatches on state to an update
 * method that reads input through consumeAction and calls repaintNow, and render picks the
 * matching paint method; the open methods switch state and create the sprites their screen draws.
 * Key events only set counters in actionStates, and tickActions ages those counters at the end of
 * each update. A selected piece jumps over an adjacent piece onto an empty cell two steps away in
 * any of eight directions, removing the jumped piece. A stage ends when no jump is left anywhere:
 * it is won with one piece or none and lost otherwise.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import game.engine.GameHost;
import game.engine.ResourceLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class StagePuzzleCanvas extends GameBase {
    /**
     * When true, openStageSelect lists all MAX_STAGES stages whatever progress is saved under
     * KEY_MAX_STAGE.
     */
    public static boolean unlockAll = true;
    /**
     * Indexes into this array are what sound.play and soundToPlay use here: 0 after a jump, 1
     * during loading, 2 on a loss, 3 on a win, 4 for a wrong move and 5 while the stage intro
     * plays.
     */
    public static final String[] soundPaths = {
        "/snd/jump", "/snd/logo", "/snd/over", "/snd/win", "/snd/wrong", "/snd/start"
    };
    static final int ACT_RESET=0;
    static final int ACT_HINT=1;
    static final int ACT_UNDO=2;
    static final int ACT_PAUSE=3;
    static final int ACT_SKIP=4;
    static final int ACT_EXTRA=5;
    /** Current application state, defines which part of the game is active. */
    int state = STATE_LOGO;
    /*** @name Game States* Each state is a small piece of logic; the main loop runs only one at a time.*/
    //@{
    static final int STATE_LOGO = 0,
                     STATE_GAME = 1,
                     STATE_VOLUME = 2,
                     STATE_MENU = 5,
                     STATE_ABOUT = 7,
                     STATE_HELP = 6,
                     STATE_STAGE_SELECT = 11;
    //@}
    /** Helper for storing/loading game settings. */
    GameHost  settings;
    /** Default font used for menus. */
    Font font;
    /** Sprite engine. */
    GameCanvas  sprites;
    /*** @name Preferences Keys* Keys used with GameHost for persisting settings.*/
    //@{
    final static String KEY_SOUND      = "snd";
    final static String KEY_VAB      = "vab";
    final static String KEY_LEVEL      = "level";
    final static String KEY_RANK       = "rank";
    /**
     * Holds the highest stage whose intro animation has finished; updateGame raises it and
     * openStageSelect reads it.
     */
    final static String KEY_MAX_STAGE  = "maxstage";
    /**
     * Stores the volume step from -1 to 4, where -1 goes with sound switched off under KEY_SOUND.
     */
    final static String KEY_VOLUME     = "volume";
    //@}
    static final int OPTION_A=0,OPTION_B=0,OPTION_C=1,OPTION_D=0,OPTION_E=2,OPTION_F=3,OPTION_G=4,OPTION_H=5;
    static final int SLOT_A=0,SLOT_B=1,SLOT_C=6,SLOT_D=7,SLOT_E=8,SLOT_F=9,SLOT_G=0,SLOT_H=1,
                     SLOT_I=10,SLOT_J=0,SLOT_K=11,SLOT_L=0,SLOT_M=12,SLOT_N=0,SLOT_O=13,
                     SLOT_P=0,SLOT_Q=14;
    static final int FRAME_A=0,FRAME_B=1,FRAME_C=2,FRAME_D=3,FRAME_E=4,FRAME_F=5,FRAME_G=15,
                     FRAME_H=1,FRAME_I=0,FRAME_J=16,FRAME_K=17,FRAME_L=0,FRAME_M=18,
                     FRAME_N=0,FRAME_O=19,FRAME_P=0,FRAME_Q=20,FRAME_R=0,FRAME_S=1,FRAME_T=21,FRAME_U=0,
                     FRAME_V=0,FRAME_W=1,FRAME_X=2,FRAME_Y=0,FRAME_Z=1;
    /** Currently selected stage number (1-based). */
    int stage;
    /** Size of the board in cells. */
    static final int BOARD_CELLS = 81;
    /** Number of cells per board side. */
    static final int BOARD_SIDE = 9;
    static final int DIRECTION_COUNT = 4;
    static final int STEP_COUNT = 2;
    /**
     * Row-major cells, with index = row * BOARD_SIDE + column, each holding one of CELL_BLOCKED,
     * CELL_EMPTY or CELL_PIECE; loadStageLayout fills it and tryCapture changes it.
     */
    byte[] board = new byte[BOARD_CELLS];
    /**
     * landingCells and jumpedCells are parallel: slot i pairs a cell the selected piece may land
     * on with the cell it jumps over, and -1 marks an unused slot.
     */
    int[] landingCells = new int[9];
    int[] jumpedCells = new int[9];
    short introSprite[];
    /** Sprite for a piece. */
    short pieceSprite[];
    /** Sprite for the selected piece. */
    short selectedPieceSprite[];
    /**
     * 81 / 9 gives 9 entries, one per slot of landingCells and jumpedCells.
     */
    short jumpMarkers[][] = new short[BOARD_CELLS/BOARD_SIDE][];
    /** Win screen sprite. */
    short winSprite[];
    /** Lose screen sprite. */
    short loseSprite[];
    /** Exit confirmation sprite. */
    short exitSprite[];
    /**
     * Cell index from 0 to 80 under the red cursor; handleGameInput keeps it inside the board.
     */
    int cursor;
    /**
     * Cell index of the piece chosen for a jump, or -1 when none is chosen; findJumpPairs and
     * tryCapture work from it.
     */
    int selected;
    int previousSelected;
    /**
     * levelClear and gameOver are set only by checkStuck, and updateGame turns each of them into
     * its end overlay.
     */
    boolean levelClear;
    boolean gameOver;
    /** Set when user requested exit confirmation. */
    boolean exitPrompt;
    /** Cached board image for faster drawing. */
    Image boardImage;
    static final int BONUS_COUNT = 10;
    short[][] bonusSprites = new short[BONUS_COUNT][];
    // true while gameplay is active
    boolean inGame = false;
    // index into soundPaths to play at the end of this update
    int soundToPlay = -1;
    /**
     * These values match the bytes read from the stage resource, one byte per cell.
     */
    static final byte CELL_BLOCKED=0,CELL_EMPTY=1,CELL_PIECE=2;
    short bgSprite[];
    short titleSprite[];
    /** Menu selector sprite. */
    short selectorSprite[];
    short hintSprite[];
    int menuIndex;
    /** Menu index restored when the menu opens again, -1 for none. */
    int savedMenuIndex = -1;
    int menuCount;
    int lineHeight;
    /**
     * Seven-int list state for the stage list, built by createScrollState; element 0 is the
     * selected line, so the chosen stage is element 0 plus 1.
     */
    int[] scrollState;
    String[] stageLabels;
    static final int MAX_STAGES = 60;
    short aboutSprite[];
    /**
     * aboutScroll and helpScroll stay null until drawSlot first draws the matching screen body and
     * builds them to fit the box it is given.
     */
    int[] aboutScroll;
    short helpSprite[];
    int[] helpScroll;
    short volumeBar[];
    short[] volumeOn;
    short[] volumeOff;
    /**
     * Ranges from -1 to 4 on the volume screen; drawTileBonus lights the bar segments whose frame
     * is at most this value, so -1 lights none.
     */
    int volumeLevel;
    private Image splashImage;
    private int splashColor = -1;
    private int progress;
    /**
     * Deadline in System.currentTimeMillis terms that waitSplash spins until; 0 means no wait.
     */
    private long splashUntil;
    /*** @name Input Handling* Methods for managing key input and action states.*/
    //@{
    static final int KEYMODE_DEFAULT = 0;
    static final int KEYMODE_DIRECT = 1;
    /**
     * Only KEYMODE_DEFAULT consults keyMap for number keys; any other mode passes the digit
     * straight through as an action index.
     */
    private int keyMode = KEYMODE_DEFAULT;
    static final int KEYMODE_OTHER = 2;
    static final int KEY_0=0,KEY_1=1,KEY_2=2,KEY_3=3,KEY_4=4,KEY_5=5,KEY_6=6,KEY_7=7;
    static final int PHASE_0=0,PHASE_1=1,PHASE_2=2,PHASE_3=3,PHASE_4=4,PHASE_5=5,PHASE_6=6;

    public StagePuzzleCanvas(MIDlet parent) {
        super(parent);
    }

    /** Initializes a new stage and builds a board image for drawing. */
    @Override
    public void startStage(int stageNumber) {
        // Stage setup resets the sprite engine first; each later createSprite call depends on that
        // fresh state.
        sprites.resetSprites();
        state = STATE_GAME;
        stage = stageNumber;
        // inGame makes openMenu offer a sixth entry that resumes this stage.
        inGame = true;
        loadStageLayout(stage);
        cursor = 0;
        previousSelected = -1;
        selected = -1;
        levelClear = false;
        gameOver = false;
        exitPrompt = false;
        // Empties both jump lists so no markers from the previous stage are drawn and tryCapture
        // cannot match a stale landing cell.
        clearPairs();
        boardImage = null;
        // Clearing both end overlays, with introSprite set just below, sends updateGame through
        // the intro branch first.
        winSprite = null;
        loseSprite = null;
        introSprite = sprites.createSprite(0, 0, 11, 0, 1, 0, -1, 0);
        // The piece frame is ResourceLoader.randomInt(4) offset by 6; the plain and the selected
        // sprite share it and differ only in their fourth argument.
        int tileFrame = ResourceLoader.randomInt(4) + 6;
        pieceSprite = sprites.createSprite(0, 0, tileFrame, 0, 1, 0, -1, 0);
        selectedPieceSprite = sprites.createSprite(0, 0, tileFrame, 1, 2, 0, -1, 0);
        exitSprite = sprites.createSprite(0, 0, 19, 0, 1, 0, -1, 0);
        int highlightFrame = ResourceLoader.randomInt(4) + 2;
        // Bonus sprites and jump markers are only created when their slot is still null, so they
        // persist from one stage to the next.
        for (int i = 0; i < BONUS_COUNT; i++) {
            if (bonusSprites[i] == null) {
                bonusSprites[i] = sprites.createSprite(0, 0, 16, i, 1, 0, -1, 0);
            }
        }
        for (int i = 0; i < BOARD_SIDE; i++) {
            if (jumpMarkers[i] == null) {
                jumpMarkers[i] = sprites.createSprite(0, 0, 10, 0, 2, 0, -1, 0);
                // Every odd-numbered marker is mirrored, so neighbouring jump slots show facing
                // sprites.
                if (i % 2 == 1) {
                    sprites.mirrorSprite(jumpMarkers[i]);
                }
            }
        }
        sprites.setViewport(0, 0, CANVAS_SIZE, CANVAS_SIZE);
        // Cell tiles are drawn once into an off-screen image, and paintGame blits it each frame
        // instead of redrawing 81 tiles.
        boardImage = Image.createImage(CANVAS_SIZE, CANVAS_SIZE);
        Graphics g = boardImage.getGraphics();
        for (int i = 0; i < board.length; i++) {
            int x = i % BOARD_SIDE;
            int y = i / BOARD_SIDE;
            // Each cell is 14 pixels square: cell 10 is column 1, row 1, drawn at (14, 14).
            // Blocked cells use sub-index 0 and all other cells sub-index 1, so the image does not
            // change when pieces move.
            sprites.drawTile(g, null, x * 14, y * 14, highlightFrame, board[i] == CELL_BLOCKED ? 0 : 1, 0);
        }
        sprites.drawTile(g, null, 0, 0, 1, 0, 0);
    }

    /** Runs the active game logic for the current frame. */
    @Override
    public void updateGame()
    {
        if(introSprite!=null){
            // While the intro plays, sound 5 is requested on every update. Once it ends, a stage
            // within MAX_STAGES that is higher than the saved maximum becomes the new maximum and
            // is flushed, so reaching a stage unlocks it even before it is solved. A failed flush
            // is ignored.
            soundToPlay=5;if(GameCanvas.isAnimationDone(introSprite)){if(stage<=MAX_STAGES){int n=settings.getInt(KEY_MAX_STAGE,0);if(stage>n){settings.putInt(KEY_MAX_STAGE,stage);try{settings.flush(true);}catch(Exception x){}}}introSprite=null;}
        }else if(loseSprite!=null){if(GameCanvas.isAnimationDone(loseSprite)){loseSprite=null;inGame=false;savedMenuIndex=-1;openStageSelect();}}else if(winSprite!=null)
        {
            if (GameCanvas.isAnimationDone(winSprite))
            {
                {
                    inGame=false;savedMenuIndex=-1;
                    openStageSelect();
                }
            }
        }
        else
        {
            // Runs on every update of play until an outcome is set; once winSprite or loseSprite
            // exists the branches above take over and this check stops.
            checkStuck();
            if (levelClear)
            {
                soundToPlay = 3;
                if (winSprite == null)
                {
                    // The null check creates the overlay only once, though levelClear stays true.
                    winSprite = sprites.createSprite(0,0,17,0,1,0,-1,0);
                }
            }
            if (gameOver)
            {
                soundToPlay = 2;
                if (loseSprite == null)
                {
                    loseSprite = sprites.createSprite(0,0,18,0,1,0,-1,0);
                }
            }
        }
        // While the exit prompt shows, the right soft key closes it and the left soft key opens
        // the menu, and handleGameInput does not run, so the board cannot change behind the
        // prompt.
        if (exitPrompt)
        {
            if (consumeAction(18))
            {
                exitPrompt = false;
            }
            else if (consumeAction(17))
            {
                savedMenuIndex = -1;
                openMenu();
            }
        }
        else
        {
            handleGameInput();
        }
        // Sounds are gathered in soundToPlay during the update and played once here; a later
        // assignment in the same update replaces an earlier one, so input sounds win over the
        // checkStuck sounds set before them.
        if (soundToPlay != -1)
        {
            sound.play(soundToPlay);
            soundToPlay = -1;
        }
        repaintNow();
    }

    /** Draws the board and handles end-of-stage overlays. */
    public void paintGame(Graphics g) {
        // The intro screen replaces the board entirely; board, pieces, markers and cursor appear
        // only after introSprite is cleared.
        if (introSprite == null) {
            g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < BOARD_CELLS; i++) {
                // The cached board image shows only cell tiles, so pieces are drawn on top each
                // frame from the current board contents.
                if (board[i] != CELL_PIECE) continue;
                int xx = i%BOARD_SIDE;
                int yy = i/BOARD_SIDE;
                int x = xx*14;
                int y = yy*14;
                if (selected == i) {
                    sprites.drawSprite(g, selectedPieceSprite, x, y);
                }
                else
                {
                    sprites.drawSprite(g, pieceSprite, x, y);
                }
            }
            // Each filled jump slot draws its own entry of jumpMarkers at the landing cell, so
            // jumpMarkers needs as many entries as landingCells has slots.
            for (int i = 0; i < landingCells.length; i++) {
                if (landingCells[i] != -1) {
                    int x = landingCells[i]%BOARD_SIDE;
                    int y = landingCells[i]/BOARD_SIDE;
                    sprites.drawSprite(g, jumpMarkers[i], x*14, y*14);
                }
            }
            // The cursor is drawn after pieces and markers so it stays visible over them, and
            // before the overlays so an end screen or prompt covers it.
            drawCursor(g, cursor%BOARD_SIDE, cursor/BOARD_SIDE);
            if (winSprite != null)
            {
                sprites.drawSprite(g, winSprite);
            }
            else if (loseSprite != null)
            {
                sprites.drawSprite(g, loseSprite);
            }
            else if (exitPrompt)
            {
                {
                    sprites.drawSprite(g, exitSprite);
                    // exitPromptShown is raised only while the exit prompt is drawn and lowered in
                    // normal play; it keeps its value while a win or lose overlay shows.
                    GameCanvas.exitPromptShown = true;
                }
            }
            else
            {
                GameCanvas.exitPromptShown = false;
            }
        }
        else
        {
            // The intro is drawn over a black canvas with the clip reset to the full canvas.
            g.setClip(0,0,CANVAS_SIZE,CANVAS_SIZE);
            g.setColor(0,0,0);
            g.fillRect(0,0,CANVAS_SIZE,CANVAS_SIZE);
            sprites.drawSprite(g, introSprite);
        }
    }

    /** Reads control keys while the game is running. */
    public void handleGameInput() {
        // Only one action is consumed per update because of the else-if chain. Up and down move a
        // whole row and are ignored at the board edge, so cursor 4 stays at 4 on up and 13 goes to
        // 4.
        if (consumeAction(12)) {
            cursor = (cursor - BOARD_SIDE) < 0 ? cursor : cursor - BOARD_SIDE;
        }
        else if (consumeAction(13)) {
            cursor = (cursor + BOARD_SIDE) > 80 ? cursor : cursor + BOARD_SIDE;
        }
        else if (consumeAction(14)) {
            // Left and right step through the 81 indexes in order, so right from the last column
            // goes on to the first column of the next row, and only the two board ends stop the
            // cursor.
            cursor = (cursor - 1) < 0 ? cursor : cursor - 1;
        }
        else if (consumeAction(15)) {
            cursor = (cursor + 1) > 80 ? cursor : cursor + 1;
        }
        else if (consumeAction(KEY_1)) {
            if (cursor >= BOARD_SIDE &&
                cursor%BOARD_SIDE != 0) {
                cursor -= BOARD_SIDE + 1;
            }
        }
        else if (consumeAction(KEY_7)) {
            if (cursor < BOARD_CELLS-BOARD_SIDE &&
                cursor%BOARD_SIDE != 0)
            {
                cursor = cursor+BOARD_SIDE-1;
            }
        }
        else if (consumeAction(KEY_3)) {
            if ((cursor >= BOARD_SIDE) &&
                ((cursor % BOARD_SIDE) != BOARD_SIDE - 1))
            {
                cursor = cursor-BOARD_SIDE+1;
            }
        }
        else if (consumeAction(9)) {
            if ((cursor < BOARD_CELLS-BOARD_SIDE) &&
                ((cursor % BOARD_SIDE) != BOARD_SIDE - 1))
            {
                cursor = cursor+BOARD_SIDE+1;
            }
        }
        else if (consumeAction(16)) {
            // Choosing another piece replaces the selection and recomputes its jumps. Choosing an
            // empty cell either completes a listed jump or clears the selection with the
            // wrong-move sound; choosing a blocked cell clears it silently.
            if (board[cursor] == CELL_PIECE)     {
                selected = cursor;
                clearPairs();
                findJumpPairs();
            }
            else if (board[cursor] == CELL_EMPTY) {
                // tryCapture succeeds only when the cursor is on a landing cell listed for the
                // current selection; a failed try also drops the selection.
                if (tryCapture()) {
                    soundToPlay = 0;
                }
                else {
                    soundToPlay = 4;
                    selected = -1;
                    clearPairs();
                }
            }
            else if (board[cursor] == CELL_BLOCKED)
            {
                selected = -1;
                clearPairs();
            }
        }
        else if(consumeAction(18))
        {
            // The right soft key raises the exit prompt here, and updateGame closes it with the
            // same key.
            exitPrompt=true;
        }
        else if(consumeAction(17))
        {
            savedMenuIndex=-1;
            openMenu();
        }
    }

    /** Applies a jump when the cursor matches one of the known targets. */
    public boolean tryCapture() {
        // The scan runs through all slots, and clearPairs leaves unused slots at -1, which never
        // equals a board cursor. With no selection no slot is filled, so nothing matches.
        for (int i = 0; i < landingCells.length; i++) {
            if (landingCells[i] == cursor) {
                // The move takes three writes: the landing cell gains the piece, and the jumped
                // cell and the origin are emptied. For example, selected 40 with landing 24 and
                // jumped 32 empties 40 and 32 and fills 24.
                board[landingCells[i]] = CELL_PIECE;
                board[jumpedCells[i]] = CELL_EMPTY;
                board[selected] = CELL_EMPTY;
                // The selection ends after a jump, so the player must choose the next piece again
                // before another jump.
                selected = -1;
                clearPairs();
                return true;
            }
        }
        return false;
    }

    /** Clears all stored possible jump targets. */
    public void clearPairs() {
        // Both lists are reset together, which keeps slot i of each describing the same jump.
        for (int i = 0; i < landingCells.length; i++) {
            landingCells[i] = -1;
            jumpedCells[i] = -1;
        }
    }

    /** Finds and stores available jump targets for the selected stone. */
    public void findJumpPairs() {
        if (selected == -1) {
            clearPairs();
            return;
        }
        int count = 0;
        // Offsets of -2, 0 and 2 in each axis give the eight jump directions plus the centre. The
        // target is two steps away and the jumped cell one step away in the same direction.
        for (int y = -2; y < 3; y += 2) {
            for (int x = -2; x < 3; x += 2) {
                int target = selected+y*BOARD_SIDE+x;
                // Range checks keep board indexes between 0 and 80 before the array is read.
                if ((target < 0) ||
                    (target > 80)) continue;
                // prevent wrapping across edges
                if (Math.abs(selected%BOARD_SIDE - target%BOARD_SIDE) > 2) continue;
                if (Math.abs(selected/BOARD_SIDE - target/BOARD_SIDE) > 2) continue;
                // Each offset moves one step toward zero, -2 to -1 and 2 to 1 with 0 kept. For
                // selected 40 with y -2 and x 2, the target is 40 - 18 + 2 = 24 and the jumped
                // cell is 40 - 9 + 1 = 32.
                int xx = x; if (xx < 0) xx++; if (xx > 0) xx--;
                int yy = y; if (yy < 0) yy++; if (yy > 0) yy--;
                int mid = selected+yy*BOARD_SIDE+xx;
                if ((mid < 0) ||
                    (mid > 80 )) continue;
                // A jump needs an empty landing cell and a piece in between; blocked cells pass
                // neither test.
                if ((board[target] == CELL_EMPTY) &&
                    (board[mid] == CELL_PIECE))
                {
                    // At most eight entries are filled because the centre offset never qualifies,
                    // and unused slots keep the -1 from clearPairs.
                    landingCells[count] = target;
                    jumpedCells[count] = mid;
                    count++;
                }
            }
        }
    }

    /** Determines if the player has no legal moves left. */
    private void checkStuck()
    {
        // Tries every jump of every piece and returns as soon as one is possible, leaving both
        // outcome flags untouched. Only a board with no jump at all reaches the count check below.
        int pieces = 0;
        for (int i = 0; i < BOARD_CELLS; i++)
        {
            if (board[i] != CELL_PIECE) continue;
            pieces++;
            for (int y = -2; y < 3; y += 2) {
                for (int x = -2; x < 3; x += 2) {
                    int target = i+y*BOARD_SIDE+x;
                    if ((target < 0) ||
                        (target >= BOARD_CELLS)) continue;
                    int xx = x;
                    if (xx < 0) xx++;
                    if (xx > 0) xx--;
                    int yy = y;
                    if (yy < 0) yy++;
                    if (yy > 0) yy--;
                    int mid = i+yy*BOARD_SIDE+xx;
                    if ((mid < 0) ||
                        (mid > 80 )) break;
                    // These four patterns catch jumps that wrap across a row edge. A piece in
                    // column 8 jumping +2 lands in column 1 over column 0; one in column 7 lands
                    // in column 0 over column 8; one in column 0 jumping -2 lands in column 7 over
                    // column 8; one in column 1 lands in column 8 over column 0.
                    if ((target%BOARD_SIDE == BOARD_SIDE-1 && mid%BOARD_SIDE == 0))continue;
                    if ((target%BOARD_SIDE == BOARD_SIDE-1-1 && mid%BOARD_SIDE == BOARD_SIDE-1)) continue;
                    if ((target%BOARD_SIDE == 0 && mid%BOARD_SIDE == BOARD_SIDE-1)) continue;
                    if ((target%BOARD_SIDE == 1 && mid%BOARD_SIDE == 0)) continue;
                    if ((board[target] == CELL_EMPTY) &&
                        (board[mid] == CELL_PIECE)) return;
                }
            }
        }
        // Two or more stranded pieces make a loss. One piece, or none, clears the stage.
        if (pieces > 1)
        {
            gameOver = true;
        }
        else
        {
            levelClear = true;
        }
    }

    /** Loads the board layout for the given stage from resources. */
    private void loadStageLayout(int index)
    {
        // Stages are stored back to back, 81 bytes each, so stage 3 skips 162 bytes and reads the
        // next 81. If reading fails, board keeps its previous contents.
        int pos = (index-1)*BOARD_CELLS;
        try
        {
            InputStream in = getClass().getResourceAsStream("/res/stage.properties");
            DataInputStream din = new DataInputStream(in);
            // Reading the skipped bytes into a scratch array moves the stream to the stage's first
            // cell.
            din.readFully(new byte[pos]);
            din.readFully(board);
            in.close();
        }
        catch (IOException e) {}
    }

    /** Draws a red rectangle to show the cursor position. */
    private void drawCursor(Graphics g, int x, int y)
    {
        // Resets the clip first because sprite drawing may have narrowed it, then restores black
        // so later drawing does not inherit red.
        g.setClip(0,0,CANVAS_SIZE,CANVAS_SIZE);
        g.setColor(255, 0, 0);
        g.drawRect(x*14, y*14, 14, 14);
        g.setColor(0,0,0);
    }

    /** Creates menu sprites and restores the saved selection. */
    @Override
    public void openMenu()  {{sprites.resetSprites();state=STATE_MENU;if(inGame){menuIndex=5;menuCount=6;}else{menuIndex=0;menuCount=5;}if(savedMenuIndex!=-1){menuIndex=savedMenuIndex;}bgSprite=sprites.createSprite(0,0,0,0,1,0,-1,0);titleSprite=sprites.createSprite(0,0,13,0,1,0,-1,0);selectorSprite=sprites.createSprite(0,0,14,menuIndex,1,0,-1,0);hintSprite=sprites.createSprite(0,0,20,0,1,0,-1,0);}}

    /** Handles menu input and repaints. */
    @Override
    public void updateMenu() {
        handleMenuInput();
        repaintNow();
    }

    /** Moves between menu entries and triggers the selected action. */
    @Override
    public void handleMenuInput() {
        if (consumeAction(12) || consumeAction(14)) {
            // Moving up or left wraps from the first entry to the last: with 5 entries, index 0
            // becomes -1 + 5 = 4. The hint sprite shows frame 1 after moving up and frame 0 after
            // moving down.
            menuIndex--; if (menuIndex < 0) menuIndex += menuCount;
            sprites.setSpriteFrame(selectorSprite, menuIndex, 1, 0, -1, 0);
            sprites.setSpriteFrame(hintSprite, 1, 1, 0, -1, 0);
            return;
        }
        else if (consumeAction(13) || consumeAction(15)) {
            // Moving down or right wraps through the modulo, so with 6 entries index 5 becomes 0.
            menuIndex++; menuIndex %= menuCount;
            sprites.setSpriteFrame(selectorSprite, menuIndex, 1, 0, -1, 0);
            sprites.setSpriteFrame(hintSprite, 0, 1, 0, -1, 0);
            return;
        }
        if (consumeAction(16) || consumeAction(17)) {
            // The chosen entry is saved so openMenu returns to it, unless the caller resets
            // savedMenuIndex to -1 first.
            savedMenuIndex = menuIndex;
            if (menuIndex == 0) { openStageSelect(); }
            else if (menuIndex == 1) { openVolume(); }
            else if (menuIndex == 2) { openHelp(); }
            else if (menuIndex == 3) { openAbout(); }
            else if (menuIndex == 4) { exit(); }
            else if (menuIndex == 5) { state = STATE_GAME; }
        }
    }

    /** Draws the menu background and highlights the current selection. */
    @Override
    public void paintMenu(Graphics g) {
        sprites.drawSprite(g, bgSprite);
        sprites.drawSprite(g, titleSprite);
        sprites.drawSprite(g, selectorSprite);
        sprites.drawSprite(g, hintSprite);
    }

    /** Opens the stage selection screen. */
    @Override
    public void openStageSelect(){
        {
            sprites.resetSprites();
            state=STATE_STAGE_SELECT;
            // highest stage reached so far
            int maxStage = settings.getInt(KEY_MAX_STAGE,0);
            // With unlockAll set, all 60 stages are listed; otherwise the saved maximum decides,
            // and with none saved the first stage starts directly without a list.
            if (unlockAll) maxStage = MAX_STAGES;
            if (maxStage > 0)
            {
                // A value above MAX_STAGES lists MAX_STAGES - 1 stages.
                if (maxStage > MAX_STAGES) maxStage = MAX_STAGES - 1;
                stageLabels = new String[maxStage];
                for (int i = 0; i < stageLabels.length; i++)
                {
                    // Each label is the stage number, starting at 1, inside fixed text.
                    stageLabels[i] = "第"+ (i+1) + "关";
                }
                // The list box is two text lines shorter than the canvas, leaving room for the
                // title line and the soft-key footer; lineHeight must already come from render.
                scrollState = createScrollState(font,stageLabels,CANVAS_SIZE,CANVAS_SIZE-lineHeight*2);
            }
            else
            {
                startStage(1);
            }
        }
    }

    /** Handles navigation in the stage select screen. */
    @Override
    public void updateStageSelect() {
        handleStageSelectInput();
        repaintNow();
    }

    /** Moves through stage options or returns to the menu. */
    @Override
    public void handleStageSelectInput() {
        if (consumeAction(12)) {
            moveSelectionUp(scrollState);
        }
        else if (consumeAction(13)) {
            moveSelectionDown(scrollState);
        }
        else if (consumeAction(16) || consumeAction(17)) {
            stageLabels = null;
            startStage(scrollState[0]+1);
        }
        else if (consumeAction(18))
        {
            stageLabels = null;
            openMenu();
        }
    }

    /** Draws the list of selectable stages. */
    @Override
    public void paintStageSelect(Graphics g){
        g.setClip(0, 0, CANVAS_SIZE, CANVAS_SIZE);
        g.setColor(0);
        g.fillRect(0, 0, CANVAS_SIZE, CANVAS_SIZE);
        g.setColor(0xffffff);
        // draw the page title then the list of reachable stages
        g.drawString("关卡选择", (CANVAS_SIZE -font.stringWidth("关卡选择"))/2, 0, Graphics.TOP | Graphics.LEFT);
        // space counts the free lines left after the title, the footer and all labels. If the
        // canvas holds 10 lines and 5 stages are listed, space is 3 and the list starts 1 + 3 / 2
        // = 2 lines down, which centres it; otherwise the list fills the box between title and
        // footer.
        int space = CANVAS_SIZE/lineHeight - stageLabels.length - 2;
        if (space > 0)
        {
            drawCenteredList(g, stageLabels, scrollState, 0, lineHeight*(1+space/2), CANVAS_SIZE, stageLabels.length * lineHeight, true);
        }
        else
        {
            drawCenteredList(g, stageLabels, scrollState, 0, lineHeight, CANVAS_SIZE, CANVAS_SIZE-2*lineHeight, true);
        }
        // soft key labels
        g.setColor(0xffffff);
        // The left soft key label confirms and the right one goes back, matching actions 17 and 18
        // in handleStageSelectInput.
        drawFooter(g, "确认", 17);
        drawFooter(g, "返回", 18);
    }

    /** Opens the about screen. */
    @Override
    public void openAbout(){
        state = STATE_ABOUT;
        aboutSprite = sprites.createSprite(0, 0, 21, 0, 1, 0, -1, 0);
        // On the first visit the scroll state does not exist yet because drawSlot builds it; later
        // visits rewind it to the top.
        if (aboutScroll != null) {
            resetScrollRange(aboutScroll);
        }
        sprites.setViewport(0,0,CANVAS_SIZE,CANVAS_SIZE);
    }

    /** Handles scrolling or exiting the about screen. */
    @Override
    public void updateAbout()
    {
        handleAboutInput();
        repaintNow();
    }

    /** Handles user input for the about screen. */
    @Override
    public void handleAboutInput() {
        if (consumeAction(12)) {
            // Up and down move the about text window one line at a time without a selection.
            scrollUp(aboutScroll);
        }
        else if (consumeAction(13)) {
            scrollDown(aboutScroll);
        }
        else if (consumeAction(18)) {
            openMenu();
        }
    }

    /** Draws the about screen. */
    @Override
    public void paintAbout(Graphics g) {
        g.setClip(0, 0, CANVAS_SIZE, CANVAS_SIZE);
        g.setColor(0);
        g.fillRect(0, 0, CANVAS_SIZE, CANVAS_SIZE);
        sprites.drawSprite(g, aboutSprite);
        // The back label appears only once the about animation has finished.
        if (GameCanvas.isAnimationDone(aboutSprite))
        {
            drawFooter(g, "返回", 18);
        }
    }

    /** Opens the help screen. */
    @Override
    public void openHelp()
    {
        state = STATE_HELP;
        // Help uses the same sprite as about; drawSlot picks different texts for the two screens
        // by checking state.
        helpSprite = sprites.createSprite(0, 0, 21, 0, 1, 0, -1, 0);
        if (helpScroll != null)
        {
            resetScrollRange(helpScroll);
        }
        sprites.setViewport(0,0,CANVAS_SIZE,CANVAS_SIZE);
    }

    /** Handles updates for the help screen. */
    @Override
    public void updateHelp() {
        handleHelpInput();
        repaintNow();
    }

    /** Handles user input for the help screen. */
    @Override
    public void handleHelpInput() {
        if (consumeAction(12)) {
            scrollUp(helpScroll);
        }
        else if (consumeAction(13)) {
            scrollDown(helpScroll);
        }
        else if (consumeAction(18)) {
            openMenu();
        }
    }

    /** Draws the help screen. */
    @Override
    public void paintHelp(Graphics g) {
        g.setClip(0, 0, CANVAS_SIZE, CANVAS_SIZE);
        g.setColor(0);
        g.fillRect(0, 0, CANVAS_SIZE, CANVAS_SIZE);
        sprites.drawSprite(g, helpSprite);
        if (GameCanvas.isAnimationDone(helpSprite)) {
            drawFooter(g, "返回", 18);
        }
    }

    /** Opens the volume adjustment screen. */
    @Override
    public void openVolume()  {
        state=STATE_VOLUME;
        bgSprite=sprites.createSprite(0,0,0,0,1,0,-1,0);
        volumeBar=sprites.createSprite(0,0,12,0,1,0,-1,0);
        volumeOn=sprites.createSprite(0,0,15,1,1,0,-1,0);
        volumeOff=sprites.createSprite(0,0,15,0,1,0,-1,0);
        // The saved step defaults to 3 when nothing is stored.
        volumeLevel=settings.getInt(KEY_VOLUME,3);
    }

    /** Handles updates for the volume screen. */
    @Override
    public void updateVolume(){handleVolumeInput();repaintNow();}

    /** Handles input for the volume adjustment screen. */
    @Override
    public void handleVolumeInput()  {
        if(consumeAction(12)||consumeAction(15)){
            // Up and right raise the step to at most 4; down and left lower it while it is not
            // negative, so the lowest reachable value is -1.
            if(volumeLevel<4){volumeLevel++;}
        }else if(consumeAction(13)||consumeAction(14)){
            if(volumeLevel>=0){volumeLevel--;}
        }else if(consumeAction(16)||consumeAction(17)){
            // Confirming at step -1 switches sound off; any other step enables it at (step + 1) *
            // 20, so step 0 gives 20 and step 4 gives 100. The step is saved either way and a
            // failed flush is ignored.
            if(volumeLevel>=0){settings.putBoolean(KEY_SOUND,true);sound.setEnabled(true);sound.setVolume((volumeLevel+1)*20);}else{settings.putBoolean(KEY_SOUND,false);sound.setEnabled(false);}
            settings.putInt(KEY_VOLUME,volumeLevel);
            try{settings.flush(true);}catch(Exception x){}
            openMenu();
        }else if(consumeAction(18)){
            // Back leaves the volume screen without saving, and the next openVolume reloads the
            // saved step.
            openMenu();
        }
    }

    /** Draws the volume preview bar. */
    @Override
    public void paintVolume(Graphics g){sprites.drawSprite(g,bgSprite);sprites.drawSprite(g,volumeBar);}

    /** Displays a temporary splash screen. */
    @Override
    public void showSplash(String path,int color,int delay){splashImage=null;splashUntil=0;splashColor=color;try{splashImage=Image.createImage(path);splashUntil=System.currentTimeMillis()+delay;}catch(Exception x){}}

    /** Blocks until the splash screen time has elapsed. */
    @Override
    public void waitSplash(){repaintNow();while(splashUntil>System.currentTimeMillis()){}splashImage=null;}

    /** Sets the loading progress (0-100). */
    @Override
    public void setProgress(int percent){progress=percent;repaintNow();}

    /** Draws the loading screen and progress bar. */
    @Override
    public void paintLoading(Graphics g)
    {
        if(splashImage!=null)
        {
            // The splash colour fills the whole canvas, and the image is centred on the point (64,
            // 64).
            g.setColor(splashColor);g.setClip(0,0,CANVAS_SIZE,CANVAS_SIZE);g.fillRect(0,0,CANVAS_SIZE,CANVAS_SIZE);g.drawImage(splashImage,64,64,Graphics.HCENTER|Graphics.VCENTER);
        }
        if(progress>0){
            // A white band 5 pixels high runs along the bottom, with a red fill inset by one pixel
            // on every side. If CANVAS_SIZE were 100, progress 40 would give a red bar 38 pixels
            // wide.
            int barHeight=5;g.setColor(0xffffff);g.fillRect(0,CANVAS_SIZE-barHeight,CANVAS_SIZE,barHeight);g.setColor(0xff0000);g.fillRect(1,CANVAS_SIZE-barHeight+1,CANVAS_SIZE*progress/100-2,barHeight-2);
        }
    }

    /** Called when the application is started.*/
    @Override
    public void onStart(){
        // show the logo screens while loading
        state=STATE_LOGO;
        // Each logo blocks for its full second through waitSplash. The last splash is not waited
        // on at once, so loading runs while it shows and the final waitSplash waits only for the
        // time left of its 6 seconds.
        showSplash("/png/logo1.png",-1,1000);
        waitSplash();
        showSplash("/png/logo2.png",-1,1000);
        waitSplash();
        showSplash("/png/logo3.png",-1,1000);
        waitSplash();
        showSplash("/png/index.png",-1,6000);
        // load sound effects and restore saved settings
        setProgress(10);
        sound.loadSounds(soundPaths);
        setProgress(20);
        // settings must be set here before anything else reads it; the menus, stage select and
        // volume screen all use it.
        settings=getHost();
        if(settings.getBoolean(KEY_SOUND,true))
        {
            sound.setEnabled(true);
            // The saved volume step maps to the same (step + 1) * 20 scale that the volume screen
            // applies.
            sound.setVolume((settings.getInt(KEY_VOLUME,3)+1)*20);
        }
        else
        {
            sound.setEnabled(false);
        }
        setProgress(30);
        sound.play(1);
        setProgress(40);
        // The sprite engine is created only here, so startStage and every open method depend on
        // loading having run.
        sprites=new GameCanvas(this);
        sprites.loadSpriteSheet(IMAGE_PATH);
        setProgress(60);
        setProgress(70);
        setProgress(80);
        setProgress(90);
        sprites.setViewport(0,0,CANVAS_SIZE,CANVAS_SIZE);
        setProgress(100);
        waitSplash();
        setFrameInterval(fps);
        // Clearing the actions drops key presses made during loading, so the menu does not react
        // to them.
        clearActions();
        openMenu();
    }

    /** Stops all sounds and asks for exit confirmation while a stage is running.*/
    @Override
    public void onPause () {
        // Pausing during play stops sounds and raises the exit prompt, so the player comes back to
        // a question instead of running play.
        sound.stopSounds(); if (state == STATE_GAME) { exitPrompt = true; }
    }

    /** Starts loading if the game is still on the logo screen.*/
    @Override
    public void onResume () {
        // state starts as STATE_LOGO, so the first resume runs loading; after openMenu the state
        // changes and later resumes skip it.
        if (state == STATE_LOGO) { onStart(); }
    }

    @Override
    public void onDestroy () { }

    /** Regular updates of the game. */
    @Override
    public void update() 
    {
        // Exactly one screen updates per frame. tickActions runs after it, so a press first seen
        // this update still has value 1, or -2 when already released.
        if (state == STATE_MENU) {
            updateMenu();
        } else if (state == STATE_STAGE_SELECT) {
            updateStageSelect();
        } else if (state == STATE_VOLUME) {
            updateVolume();
        } else if (state == STATE_HELP) {
            updateHelp();
        } else if (state == STATE_ABOUT) {
            updateAbout();
        } else if (state == STATE_GAME) {
            updateGame();
        }
        tickActions();
    }
    /** Draws the current frame.*/
    @Override
    public void render (Graphics g) {
        // The font and line height come from the first Graphics seen, so list and text code that
        // divides by lineHeight relies on a frame having been rendered.
        if(font==null){
            font=g.getFont();
            lineHeight=font.getHeight();
        }
        if (state == STATE_LOGO) {
            paintLoading(g);
        } else if (state == STATE_MENU) {
            paintMenu(g);
        } else if (state == STATE_STAGE_SELECT) {
            paintStageSelect(g);
        } else if (state == STATE_VOLUME) {
            paintVolume(g);
        } else if (state == STATE_HELP) {
            paintHelp(g);
        } else if (state == STATE_ABOUT) {
            paintAbout(g);
        } else if (state == STATE_GAME ) {
            paintGame(g);
        } 
    }

    /** Selects the key mapping mode used when translating keys. */
    public void setKeyMode(int x)
    {
        keyMode = x;
    }
    
    /**
     * Counter rule: 0 means idle, and a positive value is 1 at the press, growing by one each
     * update while the key is held.
     */
    private void pressAction(int act) {actionStates[act] = 1;}
    private void releaseAction(int act) {
        // A key released before any tick still holds 1 and becomes -2, which the next tick turns
        // into -1, so a quick tap stays visible to consumeAction and checkActionWindow for one
        // more update. A longer hold drops straight to 0.
        if (actionStates[act] > 0 &&
            actionStates[act] < 2)
        {
            actionStates[act] = -2;
        } else {
            actionStates[act] = 0;
        }
    }
    
    private void tickActions() {
        for (int i = 0; i < actionStates.length; i++) {
            // Only active counters move: a held key keeps counting up, and a released tap goes
            // from -2 to -1 to 0.
            if (actionStates[i] != 0) {
                actionStates[i]++;
            }
        }
    }
    
    /** Clears the current input state of all actions and returns whether any was active. */
    public boolean consumeAnyAction() {
        boolean act = false;
        for (int i = 0; i < actionStates.length; i++) {
            // Every counter is cleared whether or not it was active, so one call empties the whole
            // input state.
            act |= actionStates[i] != 0;
            actionStates[i] = 0;
        }
        return act;
    }
    
    /**
     * Returns the raw counter: 0 when idle, positive while held and counting updates since the
     * press, negative for a tap released before it was ticked.
     */
    public int actionState(int act)
    {
        return actionStates[act];
    }
    
    /** Clears the state of a single action and returns whether it was active. */
    public boolean consumeAction(int act) {
        // Any nonzero value counts, so a held key fires once per press, and a tap already released
        // at -2 or -1 is still caught.
        if (actionStates[act] != 0) {
            actionStates[act] = 0;
            return true;
        }
        return false;
    }
    
    /** Checks if an action is active within a given time window. */
    public boolean checkActionWindow(int act, int repeatInterval) {
        // Returns true on the first check of a press (value 1 or 2) and pins the counter at 2.
        // While the key is held, the tick brings it back to 2+repeatInterval after repeatInterval
        // updates, so it fires again every repeatInterval updates. With repeatInterval 3 it fires at
        // the press, then every third update.
        if ((actionStates[act] >= 1 && actionStates[act] <= 2) || (actionStates[act] >= 2+repeatInterval)) {
            actionStates[act] = 2;
            return true;
        }
        // A tap released before ticking, which reached -1, is reported once here and then cleared.
        if (actionStates[act] == -1) {
            actionStates[act] = 0;
            return true;
        }
        return false;
    }
    
    /** Resets all action states to zero. */
    public void clearActions() 
    {
        for (int i = 0; i < actionStates.length; i++) {
            actionStates[i] = 0;
        }
    }
    
    /**
     * getGameAction may throw for key codes the device does not map; gameAction then stays 0 and
     * only the raw code checks apply.
     */
    public void keyPressed (int code) {
        // Soft keys are checked by raw code before anything else, and number keys become actions 0
        // to 9 directly or through keyMap; only other keys use the game action, for directions 12
        // to 15 and fire 16.
        int gameAction = 0;
        try {
            gameAction = getGameAction(code);
        } catch (Exception x) {
            // ignore
        }
        if (code == KEY_LEFT_SOFT) {
            pressAction(17);
        } else if (code == KEY_RIGHT_SOFT) {
            pressAction(18);
        } else if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            int key = KEY_0 + code - Canvas.KEY_NUM0;
            if (keyMode == KEYMODE_DEFAULT && keyMap[key] != -1) {
                pressAction(keyMap[key]);
            } else {
                pressAction(key);
            }
        } else {
            if (gameAction == Canvas.UP) {
                pressAction(12);
            } else if (gameAction == Canvas.DOWN) {
                pressAction(13);
            }
            if (gameAction == Canvas.LEFT) {
                pressAction(14);
            } else if (gameAction == Canvas.RIGHT) {
                pressAction(15);
            } else if (gameAction == Canvas.FIRE) {
                pressAction(16);
            }
        }
    }
    public void keyReleased (int code) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(code);
        } catch (Exception x) {
            // ignore
        }
        // Releases follow the same mapping as presses, so the counter that a press set is the one
        // released.
        if (code == KEY_LEFT_SOFT) {
            releaseAction(17);
        } else if (code == KEY_RIGHT_SOFT) {
            releaseAction(18);
        } else if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            int key = KEY_0 + code - Canvas.KEY_NUM0;
            if (keyMode == KEYMODE_DEFAULT && keyMap[key] != -1) {
                releaseAction(keyMap[key]);
            } else {
                releaseAction(key);
            }
        } else {
            if (gameAction == Canvas.UP || code == Canvas.KEY_NUM2) {
                releaseAction(12);
            } else if (gameAction == Canvas.DOWN || code == Canvas.KEY_NUM8) {
                releaseAction(13);
            }
            if (gameAction == Canvas.LEFT || code == Canvas.KEY_NUM4) {
                releaseAction(14);
            } else if (gameAction == Canvas.RIGHT || code == Canvas.KEY_NUM6) {
                releaseAction(15);
            } else if (gameAction == Canvas.FIRE || code == Canvas.KEY_NUM5) {
                releaseAction(16);
            } else if (code == Canvas.KEY_STAR) {
                releaseAction(0);
            }
        }
    }


    public void drawTileBonus(
        Graphics toGraphics,
        short[] tiles,
        int toX,
        int toY,
        int dx,
        int dy,
        int index1,
        int index2,
        int frame)
    {
        // Cells whose indexes are both 4 draw a bonus sprite chosen by
        // ResourceLoader.spriteIndexFor for this stage and frame, and only when that slot has a
        // sprite.
        if ((index1 == 4) &&
            (index2 == 4) &&
            (bonusSprites[ResourceLoader.spriteIndexFor(stage, frame)] != null))
        {
            sprites.drawSprite(toGraphics, bonusSprites[ResourceLoader.spriteIndexFor(stage, frame)], dx, dy);
        }
        if ((index1 == 1) &&
            (index2 == 1))
        {
            // Cells whose indexes are both 1 draw a volume segment: lit when its frame is at most
            // volumeLevel, unlit otherwise. With volumeLevel 2, frames 0 to 2 are lit and 3 and 4
            // are not; before the volume screen opens, volumeOn is null and every segment uses
            // volumeOff.
            if ((volumeOn != null) &&
                (frame <= volumeLevel))
            {
                sprites.drawSprite(toGraphics, volumeOn, dx, dy);
            }
            else
            {
                sprites.drawSprite(toGraphics, volumeOff, dx, dy);
            }
        }
    }
    
    /** Empty drawing callbacks. */
    public void drawTileEffect(Graphics toGraphics, short[] tiles, int tx, int ty, int toX, int toY, int xi, int yi, int index1, int index2, int frame) {}
    public void drawTileEmpty(Graphics toGraphics, short[] tiles, int tx, int ty, int toX, int toY, int index1, int index2) {}
    public void drawTileOverlay(Graphics toGraphics, short[] tiles, int tx, int ty, int toX, int toY, int index1, int index2) {}
    
    
    /** Draws the text of the info screens depending on the slot kind. */
    public void drawSlot(Graphics toGraphics, int chapter, short[] tiles, int seed, int moves, int toX, int toY, int toWidth, int toHeight, int mapX, int mapY, int idx, int slot, int slotKind, int frame)
    {
        // Kind 2 draws a one-line heading and kind 3 a scrolling body; the texts used are picked
        // by whether the help or the about screen is active.
        if (slotKind == 2)
        {
            if (state == STATE_ABOUT)
            {
                toGraphics.setColor(0xA6FB6E);
   
                toGraphics.drawString(sprites.texts[0][1],toX,toY, Graphics.TOP|Graphics.LEFT);
            }
            else if (state == STATE_HELP)
            {
                toGraphics.setColor(0xA6FB6E);
    
                toGraphics.drawString(sprites.texts[0][0],toX,toY, Graphics.TOP|Graphics.LEFT);
            }
        }
        else if (slotKind == 3)
        {
            if (state == STATE_HELP)
            {
                if (helpScroll == null)
                {
                    // On the first draw the body is wrapped to the box width and written back into
                    // sprites.texts, so the wrapping runs once and the scroll state built next
                    // counts the wrapped lines.
                    sprites.texts[1] = wrapLines(font,sprites.texts[1],toWidth);
                    helpScroll = createScrollState(font,sprites.texts[1],toWidth,toHeight);
                }
                drawScrollList(toGraphics,sprites.texts[1],helpScroll,toX,toY,toWidth,toHeight,false);
            }
            else if (state == STATE_ABOUT)
            {
                if (aboutScroll == null)
                {
                    sprites.texts[2] = wrapLines(font,sprites.texts[2],toWidth);
                    aboutScroll = createScrollState(font,sprites.texts[2],toWidth,toHeight);
                }
                drawScrollList(toGraphics,sprites.texts[2],aboutScroll,toX,toY,toWidth,toHeight,false);
            }
        }
    }
    
    /** 将长文本按像素宽度折行。 */
    public String[] wrapLines(Font font, String[] text, int width) {
        Vector buf = new Vector();
        // Greedy wrapping: each output line takes characters while their summed charWidth fits the
        // width, then a new line starts. An empty source string yields no line.
        for (int i = 0; i < text.length; i++) {
            String t = text[i];
            int index = 0;
            while (index < t.length()) {
                int charWidth = 0;
                String tt = "";
                while (index < t.length()) {
                    char cc = t.charAt(index);
                    int w = font.charWidth(cc);
                    if (charWidth + w <= width) {
                        charWidth += w;
                        tt += cc;
                        index++;
                    }
                    else
                    {
                        break;
                    }
                }
                buf.addElement(tt);
            }
        } 
        // The Vector is copied into an array because the scroll and drawing helpers index String
        // arrays.
        String[] ret = new String[buf.size()];
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = (String) buf.elementAt(i);
        }
        return ret;
    }
    
    /**
     * Builds the six-int state used by drawScrollingLine and advanceScroll: [0] text width, [1]
     * box width, [2] pixels per step (5), [3] step count, and [4] and [5] the box left edge and
     * text x, which are written at draw time.
     */
    public int[] measureLine(Font font, String line, int toWidth) {
        int[] ret = new int[6];
        ret[0] = font.stringWidth(line); // line width
        ret[1] = toWidth;
        ret[2] = 5;
        ret[3] = 0; // scroll step
        return ret;
    }
    
    /** Resets the horizontal scroll position of a line. */
    public void resetScroll(int[] scroll) {
        scroll[3] = 0;
    }
    
    /** Draws a line that may scroll horizontally if it does not fit. */
    public void drawScrollingLine(Graphics toGraphics, String line, int[] scroll, int toX, int toY, int toWidth, int toHeight) {
        toGraphics.setClip(toX, toY, toWidth, toHeight);
        toGraphics.setColor(0, 0, 0);
        scroll[4] = toX;
        // The text starts at the right edge of the box and moves 5 pixels left per step, so step 4
        // draws it 20 pixels inside the right edge.
        scroll[5] = toX + toWidth - scroll[2] * scroll[3];
        toGraphics.drawString(line, scroll[5], toY, Graphics.TOP|Graphics.LEFT);
    }

    /** Advances a scroll step for a line if necessary. */
    public void advanceScroll(int[] scroll) {
        scroll[3]++;
        // Once the text's right end has passed the box's left edge, the step count restarts. With
        // the box at x 0, 100 wide, and text 40 wide, drawing at step 29 puts it at -45, which
        // ends at -5, so the next advance resets to 0.
        if (scroll[5] + scroll[0] < scroll[4]) {
            scroll[3] = 0;
        }
    }
    
    public int[] createScrollState(Font font, String[] text, int maxWidth, int height) {
        // 7 fields: [0]=selected line, [1]=first line, [2]=last line, [3]=first visible, [4]=last visible, [5]=lineHeight, [6]=visible lines
        int[] state = new int[7];
        state[1] = 0;                // first line
        state[2] = text.length - 1;   // last line
        state[3] = 0;                 // first visible line
        state[6] = height / font.getHeight(); // visible line count
        // The last visible line is the smaller of visible count minus 1 and the last line, so a
        // list shorter than the box shows every line.
        state[4] = (state[6] - 1 > state[2]) ? state[2] : state[6] - 1; // last visible
        state[5] = font.getHeight();
        state[0] = 0; // selected line
        return state;
    }
    
    public void resetScrollRange(int[] state) {
        state[3] = 0;
        state[4] = (state[6] - 1 > state[2]) ? state[2] : state[6] - 1;
        state[0] = 0; // selected line
    }
    
    public void drawScrollList(Graphics toGraphics, String[] text, int[] state, int toX, int toY, int toWidth, int toHeight, boolean select) {
        toGraphics.setClip(toX, toY, toWidth, toHeight);
        toGraphics.setColor(166,251,110);
        // Draws from the first to the last visible line, moving down one line height each time; in
        // the select mode the selected line is white.
        for (int i = state[3]; i <= state[4]; i++) {
            if (select && i == state[0]) {
                toGraphics.setColor(0xffffff);
                toGraphics.drawString(text[i], toX, toY, Graphics.TOP | Graphics.LEFT);
                toGraphics.setColor(0x000000);
            } else {
                toGraphics.drawString(text[i], toX, toY, Graphics.TOP | Graphics.LEFT);
            }
            toY += state[5];
        }
    }

    public void drawCenteredList(Graphics toGraphics, String[] text, int[] state, int toX, int toY, int toWidth, int toHeight, boolean select) {
        // The clip is reset for each line to the whole list box. Each line is centred by its
        // string width, and the selected line is drawn green while the others are white.
        for (int i = state[3]; i <= state[4]; i++) {
            toGraphics.setClip(toX, toY, toWidth, toHeight);
            toGraphics.setColor(0xffffff);
            if (select && i == state[0]) {
                toGraphics.setColor(0x1e8400);
                toGraphics.drawString(text[i], toX + (toWidth-font.stringWidth(text[i]))/2, toY, Graphics.TOP | Graphics.LEFT);
                toGraphics.setColor(0xffffff);
            } else {
                toGraphics.drawString(text[i], toX + (toWidth-font.stringWidth(text[i]))/2, toY, Graphics.TOP | Graphics.LEFT);
            }
            toY += state[5];
        }
    }
    
    /** Calculates the width of a string using the current font. */
    public int measureText(Font font, String text)
    {
        // Sums per-character widths, the same measure that wrapLines uses to fill a line.
        int t = 0;
        for (int i = 0; i < text.length(); i++)
        {
            t += font.charWidth(text.charAt(i));
        }
        return t;
    }
    
    /** Scrolls the current scroll state up by one line. */
    public void scrollUp(int[] state) {
        // Moves the window one line toward the first line and stops at it; the selection index is
        // left unchanged.
        if (state[3] > state[1]) {
            state[3]--;
            state[4]--;
        }
    }
    
    /** Scrolls the current scroll state down by one line. */
    public void scrollDown(int[] state) {
        // Moves the window one line toward the last line and stops once the last line is visible.
        if (state[4] < state[2]) {
            state[3]++;
            state[4]++;
        }
    }
    
    /**
     * True when the window already shows the last line, so scrollDown would do nothing.
     */
    public boolean atListEnd(int[] state) {
        return (state[4] == state[2]);
    }
    
    public void moveSelectionUp(int[] state) {
        if (state[0] > state[3] && state[0] <= state[4]) {
            state[0]--;
        } else if (state[0] == state[3] && state[3] > state[1]) {
            state[0]--;
            state[3]--;
            state[4]--;
        } else if (state[0] == state[3] && state[3] == state[1]) {
            state[0] = state[2];
            state[3] = state[2] - state[6] + 1;
            if (state[3] < 0) state[3] = 0;
            state[4] = state[2];
        }
    }
    
    public void moveSelectionDown(int[] state) {
        if (state[0] >= state[3] && state[0] < state[4]) {
            state[0]++;
        } else if (state[0] == state[4] && state[4] < state[2]) {
            state[0]++;
            state[3]++;
            state[4]++;
        } else if (state[0] == state[4] && state[4] == state[2]) {
            resetScrollRange(state);
        }
    }

    /** Draws a soft key label: 17 for the left key, any other value for the right key. */
    public void drawFooter(Graphics g, String label, int softKey) {
        g.setClip(0,0,CANVAS_SIZE,CANVAS_SIZE);
        // The label sits on the bottom text line, at the left edge for action 17 and flush with
        // the right edge otherwise.
        g.drawString(label, softKey == 17?0:CANVAS_SIZE-font.stringWidth(label), CANVAS_SIZE-font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    
}
