/*
 * Boots the suite in a headless emulator before each test and drives the race canvas through key
 * presses, soft keys and direct calls. Tests that call advance or paint themselves stop the game
 * thread first so it cannot change the fields between steps; the others poll shared fields with
 * await.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the suite as the phone does, with the suite's manifest for its properties, and plays
 * through the race canvas that Cycle shows.
 */
public class CycleTest {

    CyclingRaceCanvas game;

    /**
     * The arguments give an in-memory record store, the system class loader and the manifest as
     * the suite's properties.
     */
    @Before
    public void start() {
        String manifest = "src/main/resources/META-INF/MANIFEST.MF";
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", manifest, "Cycle"});
        game = Cycle.game;
    }

    @Test
    public void startShowsTheRunningRaceAndAResumeLeavesIt() throws Exception {
        // A second startApp, as on resume, must keep the same canvas and race: at least 5 ticks
        // show the race was not reset.
        await(() -> Display.getDisplay(Cycle.instance).getCurrent() == game);
        assertTrue(game.running);
        awaitTicks(5);
        Cycle.instance.startApp();
        assertSame(game, Cycle.game);
        assertTrue(game.running);
        assertTrue(game.ticks >= 5);
    }

    @Test
    public void holdingTwoWinsAndNotPedallingLoses() throws Exception {
        // With 2 held the rider gains 2 a tick up to 20, covering 110 dm in 10 ticks and then 20 a
        // tick. That finishes at tick 185 (9.2 s), while the rival at 16 would need 225.
        game.keyPressed(Canvas.KEY_NUM2);
        awaitFinish();
        assertEquals("You win! " + CyclingRaceCanvas.formatTime(game.ticks), game.status);
        assertEquals(CyclingRaceCanvas.COURSE, game.distance);
        game.keyReleased(Canvas.KEY_NUM2);

        // The left soft key restarts at once and clears status. Without pedalling, the rival
        // reaches 3600 at tick 225 while the player stays at 0.
        game.keyPressed(-6);
        game.keyReleased(-6);
        assertEquals("", game.status);
        awaitFinish();
        assertEquals("You lose! " + CyclingRaceCanvas.formatTime(game.ticks), game.status);
        assertEquals(0, game.distance);
    }

    @Test
    public void pedallingSpeedsUpAndBrakingSlows() throws Exception {
        stopGameThread();
        game.newRace();
        // Ten ticks reach the cap of 20. Releasing then loses 1, and a brake tick both coasts 1
        // and brakes 4, giving 14.
        for (int i = 0; i < 20; i++) {
            game.advance(1);
        }
        assertEquals(CyclingRaceCanvas.TOP_SPEED, game.speed);
        game.advance(0);
        assertEquals(CyclingRaceCanvas.TOP_SPEED - 1, game.speed);
        game.advance(2);
        assertEquals(CyclingRaceCanvas.TOP_SPEED - 2 - CyclingRaceCanvas.BRAKE, game.speed);
    }

    @Test
    public void softKeysRestartAndExit() throws Exception {
        assertEquals("Restart", game.getSoftKey1Label());
        assertEquals("Exit", game.getSoftKey0Label());
        awaitTicks(20);
        game.keyPressed(-6);
        // The restart resets ticks to 0, so a count under 20 proves it happened.
        assertTrue(game.ticks < 20);

        game.keyPressed(-7);
        assertFalse(game.running);
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        game.paint(screen.getGraphics());
        assertEquals(0xFFFFFF, pixel(screen, GameCanvas.width / 2, GameCanvas.height / 2));
    }

    @Test
    public void cheatCodeTogglesTheDoubleTopSpeed() throws Exception {
        // The cheat raises the cap to 40, so the win comes at tick 100 (420 dm in 20 ticks, then
        // 40 a tick). The plain top speed would need 180 ticks.
        type("*#0000#");
        assertTrue(game.cheatEnabled);
        game.keyPressed(-6);
        game.keyPressed(Canvas.KEY_NUM2);
        awaitFinish();
        assertTrue(game.status.startsWith("You win!"));
        // faster than the plain top speed can cover the course
        assertTrue(game.ticks < CyclingRaceCanvas.COURSE / CyclingRaceCanvas.TOP_SPEED);

        type("*#00");
        // Another key inside the code breaks it, so the cheat stays on. The whole code typed again
        // turns it off.
        game.keyPressed(Canvas.KEY_NUM5);
        type("00#");
        assertTrue(game.cheatEnabled);
        type("*#0000#");
        assertFalse(game.cheatEnabled);
    }

    @Test
    public void keysSetTheDocumentedStateBits() throws Exception {
        stopGameThread();
        game.keyPressed(Canvas.KEY_NUM7);
        game.keyPressed(game.getKeyCode(Canvas.UP));
        // Held keys stay set across reads, but 0x80 from the right soft key is reported only once.
        // After 7 is released, only UP's bit 1 remains.
        assertEquals(2 | 4 | 1, game.consumeKeys());
        game.keyPressed(-7);
        assertEquals(0x80, game.consumeKeys() & 0x80);
        assertEquals(0, game.consumeKeys() & 0x80);
        game.keyReleased(Canvas.KEY_NUM7);
        assertEquals(1, game.consumeKeys());
    }

    @Test
    public void textsComeFromTheIniWithTheManifestExpanded() {
        // These values hold only when manifest properties are expanded into the INI text.
        assertEquals("Cycling Race 1.0", game.texts.get("race.title"));
        assertEquals("2 pedal, 8 brake", game.hint);
    }

    @Test
    public void ridersAreDrawnFromTheStripThroughTheBackBuffer() throws Exception {
        stopGameThread();
        game.running = true;
        game.doubleBuffered = false;
        // Painting goes through the back buffer made here. At distance 0, drawRider puts frame 0
        // at x 2 on the lane at y 64.
        game.createBuffer(GameCanvas.width, GameCanvas.height);
        game.bufferGraphics = GameCanvas.buffer.getGraphics();
        game.distance = 0;
        Image screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        game.paint(screen.getGraphics());
        // the rider's head, at (9, 1) of every frame, on the player's lane at the start
        assertEquals(0xF0C896, pixel(screen, GameCanvas.offsetX + 2 + 9, GameCanvas.offsetY + 64 + 1));

        // Without the strip, paint reports in status instead of throwing.
        game.images[0] = null;
        game.paint(screen.getGraphics());
        assertEquals("iNull", game.status);
    }

    /**
     * Gives the game thread three ticks to leave its loop, so that direct calls do not interleave
     * with it.
     */
    void stopGameThread() throws InterruptedException {
        Cycle.instance.stopGame();
        Thread.sleep(3 * CyclingRaceCanvas.TICK);
    }

    void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            game.keyPressed(keys.charAt(i));
            game.keyReleased(keys.charAt(i));
        }
    }

    void awaitTicks(int ticks) throws InterruptedException {
        await(() -> game.ticks >= ticks);
    }

    void awaitFinish() throws InterruptedException {
        await(() -> game.finished);
    }

    /**
     * Polls every 10 ms for up to 30 s and then asserts, so a stuck condition fails the test
     * instead of hanging it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
