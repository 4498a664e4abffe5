/*
 * MIDlet that builds one race canvas at construction and keeps it and itself in static fields; the
 * first startApp shows and starts it, later calls do nothing, and destroyApp stops it by clearing
 * its running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Cycle extends MIDlet {
    public boolean started = false;

    public static CyclingRaceCanvas game;
    public static Cycle instance;

    public Cycle() {
        instance = this;
        game = new CyclingRaceCanvas(this);
    }

    public void startApp() {
        if (!started) {
            started = true;
            Display.getDisplay(this).setCurrent(game);
            game.startGame();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        System.out.println("destroyApp");
        stopGame();
    }

    public void stopGame() {
        game.running = false;
    }
}
