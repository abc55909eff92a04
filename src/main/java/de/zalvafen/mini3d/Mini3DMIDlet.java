package de.zalvafen.mini3d;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet that the phone starts. It joins the game canvas and the online screen and switches
 * the display between them.
 */
public class Mini3DMIDlet extends MIDlet {

    private MultiplayerScreen multiplayer;
    private RaceCanvas canvas;

    /**
     * The online screen comes first, because the canvas hands it the stored player while it is
     * built. A resume after pauseApp shows the canvas it already has.
     */
    protected void startApp() throws MIDletStateChangeException {
        if (canvas == null) {
            multiplayer = new MultiplayerScreen(this);
            try {
                canvas = new RaceCanvas(this);
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.getMessage());
            }
        }
        showMainMenu();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void setPlayer(String name, String password) {
        multiplayer.setCredentials(name, password);
    }

    public void saveCredentials(String name, String password) {
        canvas.storeCredentials(name, password);
    }

    public void showMainMenu() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void connect() {
        Display.getDisplay(this).setCurrent(multiplayer);
    }

    public void requestChallenge(int track) {
        multiplayer.showBrowseOptions(track);
    }

    public void submitShadow(int track, byte[] data, long time) {
        multiplayer.showSubmitOptions(track, data, time);
    }

    public void startRace(byte[] data, long time, String name) {
        canvas.startChallenge(data, time, name);
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
