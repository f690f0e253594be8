import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import game.ui.GameCanvas;

public class GameMidlet extends MIDlet {

    StagePuzzleCanvas screen;

    /**
     * The canvas is built and shown here, so startApp has nothing to do; showing the canvas starts
     * its loop thread.
     */
    public GameMidlet() {
        this.screen = new StagePuzzleCanvas(this);
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        ((GameCanvas) this.screen).onTick();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        ((GameCanvas) this.screen).requestDestroy();
    }

}
