/*
 * Starts the program by building the StagePuzzleCanvas in the constructor and making it the
 * current display right away. It forwards pause to the canvas's onTick and destroy to its
 * requestDestroy; startApp does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

    StagePuzzleCanvas screen;

    public GameMidlet() {
        this.screen = new StagePuzzleCanvas(this);
        Display.getDisplay(this).setCurrent(this.screen);
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    protected void pauseApp() {
        this.screen.onTick();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        this.screen.requestDestroy();
    }

}
