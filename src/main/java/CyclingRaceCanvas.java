import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race: the player's rider and one computer rider on a straight course. The game thread ticks
 * about every 50 ms, and the race clock counts ticks. Distances are in decimetres.
 */
public class CyclingRaceCanvas extends GameCanvas implements Runnable {

    public static final int TICK = 50;
    public static final int COURSE = 3600;
    public static final int TOP_SPEED = 20;
    public static final int ACCELERATION = 2;
    public static final int BRAKE = 4;
    // The computer rides below the player's top speed, so a player who holds up wins.
    public static final int RIVAL_SPEED = 16;
    public static final int FRAME = 16;

    public boolean running = false;
    public volatile boolean finished;
    public int ticks;
    public int speed, distance, rivalDistance;

    public Cycle midlet;
    public IniResources texts;

    public CyclingRaceCanvas(Cycle midlet) {
        super();
        this.midlet = midlet;

        try {
            texts = new IniResources(midlet, "/res/en.ini");
        } catch (IOException e) {
            texts = new IniResources();
            status = e.getMessage();
        }
        hint = texts.get("race.hint");

        // A missing strip stays null and is reported in status when drawn.
        images = new Image[1];
        try {
            images[0] = Image.createImage("/res/rider.png");
        } catch (IOException e) {
        }

        offsetX = (width - designWidth) / 2;
        offsetY = (height - designHeight) / 2;
    }

    /**
     * Starts the game thread on the new race that the fields hold, keeping a status from loading.
     */
    public void startGame() {
        running = true;
        setSoftKey(1, texts.get("menu.restart"));
        setSoftKey(0, texts.get("menu.exit"));
        new Thread(this).start();
    }

    public synchronized void newRace() {
        finished = false;
        ticks = 0;
        speed = 0;
        distance = 0;
        rivalDistance = 0;
        status = "";
    }

    public void run() {
        while (running) {
            advance(consumeKeys());
            repaintSync();
            try {
                Thread.sleep(TICK);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One tick of the race: up (bit 1) pedals up to the top speed, which the cheat doubles;
     * letting go slows the rider; down (bit 2) brakes.
     */
    public synchronized void advance(int keys) {
        if (finished) {
            return;
        }
        int topSpeed = cheatEnabled ? 2 * TOP_SPEED : TOP_SPEED;
        if ((keys & 1) != 0) {
            speed = Math.min(speed + ACCELERATION, topSpeed);
        } else if (speed > 0) {
            speed--;
        }
        if ((keys & 2) != 0) {
            speed = Math.max(speed - BRAKE, 0);
        }

        ticks++;
        distance = Math.min(distance + speed, COURSE);
        rivalDistance = Math.min(rivalDistance + RIVAL_SPEED, COURSE);

        if (distance == COURSE || rivalDistance == COURSE) {
            status = texts.get(distance == COURSE ? "race.win" : "race.lose") + " " + formatTime(ticks);
            finished = true;
        }
    }

    public static String formatTime(int ticks) {
        return ticks * TICK / 1000 + "." + ticks * TICK / 100 % 10 + " s";
    }

    public void renderGame(Graphics g) {
        translateGraphics(g, 0, 0);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(rgb(255, 255, 255));
        // A full-screen canvas has no command bar, so the soft key labels go in the corners.
        String left = getSoftKey1Label(), right = getSoftKey0Label();
        if (left != null) {
            drawText(g, left, 2, height - 2);
        }
        if (right != null) {
            drawText(g, right, width - 2 - font.stringWidth(right), height - 2);
        }

        translateGraphics(g, offsetX, offsetY);
        g.setColor(rgb(40, 110, 40));
        g.fillRect(0, 0, designWidth, designHeight);

        // the course, two lanes, and the finish line
        int finishX = designWidth - 8;
        g.setColor(rgb(120, 120, 120));
        g.fillRect(0, 60, designWidth, 44);
        g.setColor(rgb(255, 255, 255));
        g.drawLine(0, 82, designWidth, 82);
        g.fillRect(finishX, 60, 2, 44);

        drawRider(g, distance, 64, finishX);
        drawRider(g, rivalDistance, 86, finishX);

        g.setColor(rgb(255, 255, 255));
        drawText(g, texts.get("race.title"), 2, 16);
        drawText(g, texts.get("race.distance") + " " + distance / 10 + " m", 2, 34);
        drawText(g, texts.get("race.time") + " " + formatTime(ticks), 2, 52);
        drawText(g, hint, 2, 124);
        drawText(g, status, 2, 142);
    }

    /**
     * Draws a rider as a frame of the sprite strip; the front wheel reaches the finish line at the
     * end of the course, and the frame steps as the rider covers ground.
     */
    public void drawRider(Graphics g, int covered, int y, int finishX) {
        int x = 2 + covered * (finishX - 2 - FRAME) / COURSE;
        int frame = covered / 40 % 4;
        drawImageClipped(g, images[0], x, y, frame * FRAME, 0, FRAME, FRAME);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == primaryCommand) {
            newRace();
        } else if (c == secondaryCommand) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }
}
