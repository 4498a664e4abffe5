/*
 * Full-screen Nokia canvas base that turns key events into a bit mask of held directions, fire and
 * special keys, and draws the game either straight to the screen or through a shared back image
 * when the platform does not double buffer. Presses and releases go through handleKey, which maps
 * game actions and keypad digits to bits in keyState, fires the stored soft key command and feeds
 * star, pound and zero to the cheat matcher. The game polls the mask with consumeKeys, and
 * subclasses supply renderGame, which paint calls only while the game is running. Soft key
 * commands are kept in fields rather than registered with the platform, since addCommand and
 * removeCommand are overridden.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends FullCanvas implements CommandListener {

    public String status = "";
    public String hint = "";

    // Variables for handling the cheat code
    public boolean cheatEnabled = false;
    /**
     * Matched one character per press of star, pound or zero; cheatIndex counts the characters
     * matched so far and is reset to 0 once the whole code matches.
     */
    public String cheatCode = "*#0000#";
    public int cheatIndex = 0;

    // Paint lock flags
    public boolean paused = false;
    public boolean busy = false;

    // Variables used for the soft keys
    private boolean commandListenerSet;
    private Command softKey0Command;
    private Command softKey1Command;

    /**
     * Bit mask of currently held keys, with bit values as listed above handleKey; presses set bits
     * and releases clear them.
     */
    private int keyState;
    /**
     * Static, so every instance shares one back image, and each createBuffer call replaces it.
     */
    public static Image buffer = null;
    public Graphics bufferGraphics;
    public boolean doubleBuffered;

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int offsetX, offsetY;
    public static int height, width;
    public static int designWidth = 146;
    public static int designHeight = 163;
    public Image[] images = null;
    
    // Commands bound to the soft keys
    public Command primaryCommand, secondaryCommand;
    public CommandListener commandListener;

    public boolean initialized;

    public GameCanvas() {
        super();

        width = getWidth();
        height = getHeight();

        // Get the double buffered setting from the canvas. If double buffering
        // is activated, do not create the backbuffer.
        this.doubleBuffered = isDoubleBuffered();
        System.out.println("doublebuffered: " + this.doubleBuffered);

        // Only canvases without platform double buffering draw through the back image; paint picks
        // the same branch.
        if (!doubleBuffered) {
            // Create a back buffer and set its graphics context.
            createBuffer(width, height);
            bufferGraphics = buffer.getGraphics();
        }

        offsetX = 0; offsetY = 0;
        initialized = false;
    }

    public final void setSoftKey(int number, String label) {
        if (!commandListenerSet)
            setCommandListener(this);

        // Soft key 0 gets priority 2, which addCommand stores as secondaryCommand, fired by key
        // code -7; soft key 1 gets priority 1, stored as primaryCommand and fired by -6. A null or
        // empty label removes the command, and an unchanged label keeps the existing one.
        if (number == 0) {
            if (label != null && !label.equals("")) {
                if (softKey0Command == null) {
                    
                    softKey0Command = new Command(label, Command.BACK, 2);
                    addCommand(softKey0Command);

                } else if (!softKey0Command.getLabel().equals(label)) {
                    removeCommand(softKey0Command);
                    softKey0Command = new Command(label, Command.BACK, 2);
                    addCommand(softKey0Command);
                }
            } else {
                if (softKey0Command != null)
                    removeCommand(softKey0Command);
                softKey0Command = null;
            }
        }

        if (number == 1) {
            if (label != null && !label.equals("")) {
                if (softKey1Command == null) {
                    
                    softKey1Command = new Command(label, Command.OK, 1);
                    addCommand(softKey1Command);

                } else if (!softKey1Command.getLabel().equals(label)) {
                    removeCommand(softKey1Command);
                    softKey1Command = new Command(label, Command.OK, 1);
                    addCommand(softKey1Command);
                }
            } else {
                if (softKey1Command != null)
                    removeCommand(softKey1Command);
                softKey1Command = null;
            }
        }
    }
    
    /**
     * Returns the current key state bits. The soft key bits (0x40 and 0x80)
     * are cleared after being reported once.
     */
    public final int consumeKeys() {

        // The snapshot is taken before the soft key bits are cleared, so the caller sees a soft
        // key press once: keyState 0x41 returns 0x41 and leaves 0x01, while directions stay set
        // until released.
        int state = keyState;

        if ((this.keyState & 0x40) != 0) {
            this.keyState &= ~0x40;
            onKeyStateChange(1, 64);
        }

        if ((this.keyState & 0x80) != 0) {
            this.keyState &= ~0x80;
            onKeyStateChange(1, 128);
        }
        
        return state;
    }

    public final void clearKeys() {
        keyState = 0;
    }
    
    public abstract void renderGame(Graphics g);

    public void paint(Graphics g) {
        // The clip is reset to the whole screen on every paint, even when nothing is drawn.
        g.setClip(0, 0, width, height);
        if (!Cycle.game.running) {
            return;
        }
        if (doubleBuffered) {
            renderGame(g);
        } else {
            if (buffer != null) {
                renderGame(bufferGraphics);
                // The back image is drawn at absolute (0, 0), so any translation left on the
                // screen context is removed first.
                translateGraphics(g, 0, 0);
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    public final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    // Key state bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 0x20 key 0,
    // 0x40 left soft key, 0x80 right soft key, 0x100 star, 0x200 pound.
    private void handleKey(int keyCode, boolean pressed) {
        int keyBits = 0;
        int gameAction = 0;
        boolean isCheatKey = false;

        // Codes with no game action may throw; the exception is ignored and gameAction stays 0, so
        // only the key code switch below can set bits.
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }

        // Soft keys are not mapped to game actions.
        if (keyCode != -6 && keyCode != -7)
        switch (gameAction) {
            case UP:
                keyBits = 1;
                break;

            case LEFT:
                keyBits = 4;
                break;

            case RIGHT:
                keyBits = 8;
                break;

            case DOWN:
                keyBits = 2;
                break;

            case FIRE:
                keyBits = 16;
                break;
        }

        switch (keyCode) {
            case -7:
                // The command fires on press only, while the bit is set on press and cleared on
                // release or by consumeKeys.
                if (commandListener != null && secondaryCommand != null)
                    if (pressed) commandListener.commandAction(secondaryCommand, this);
                keyBits |= 0x80;
                break;

            case -6:
                if (commandListener != null && primaryCommand != null)
                    if (pressed) commandListener.commandAction(primaryCommand, this);
                keyBits |= 0x40;
                break;

            case KEY_STAR:
                isCheatKey = true; keyBits |= 0x100;
                handleCheatKey('*', pressed); break;

            case KEY_POUND:
                isCheatKey = true; keyBits |= 0x200;
                handleCheatKey('#', pressed); break;

            case KEY_NUM0: keyBits |= 0x20;
                isCheatKey = true; handleCheatKey('0', pressed); break;

            // Digit keys act as a keypad: corners give diagonals, e.g. KEY_NUM1 sets up and left,
            // 1 | 4 = 5, and KEY_NUM5 is fire.
            case KEY_NUM1: keyBits |= 1 | 4; break;
            case KEY_NUM2: keyBits |= 1; break;
            case KEY_NUM3: keyBits |= 1 | 8; break;

            case KEY_NUM4: keyBits |= 4; break;
            case KEY_NUM5: keyBits |= 16; break;
            case KEY_NUM6: keyBits |= 8; break;

            case KEY_NUM7: keyBits |= 2 | 4; break;
            case KEY_NUM8: keyBits |= 2; break;
            case KEY_NUM9: keyBits |= 2 | 8; break;
        }

        // A release clears every bit this key maps to, even if another held key set the same bit,
        // e.g. releasing KEY_NUM2 while UP is held clears bit 1.
        setKeyState(keyBits, pressed);

        // Any other key, on press or release, restarts the cheat sequence; releases of cheat keys
        // leave it alone.
        if (!isCheatKey) {
            cheatIndex = 0;
        }
    }

    public void handleCheatKey(char c, boolean pressed) {
        if (pressed) {
            // A wrong key resets the index to 0 without counting as a first character, so after a
            // mismatch the sequence must start again with star.
            char expected = cheatCode.charAt(cheatIndex++);
            if (expected == c) {
                System.out.println("cheat key, index " + cheatIndex);
                if (cheatIndex == cheatCode.length()) {
                    // Pressing star, pound, zero four times and pound toggles the flag, so
                    // entering the code again turns it back.
                    cheatEnabled = !cheatEnabled;
                    cheatIndex = 0;
                    System.out.println("cheat toggled");
                }
            } else {
                cheatIndex = 0;
                System.out.println("cheat reset");
            }
        }
    }

    public void setKeyState(int keyState, boolean pressed) {
        if (pressed) {
            // A press ORs the bits in and a release masks them out, e.g. 0x05 released with 0x04
            // leaves 0x01.
            this.keyState |= keyState;
        } else {
            this.keyState &= ~keyState;
        }
    }

    /**
     * Hook with no default action; consumeKeys calls it with state 1 and bit 64 or 128 when it
     * clears a soft key bit.
     */
    public void onKeyStateChange(int state, int keyState) {
    }

    public void commandAction(Command c, Displayable d) {
        
    }

    public void createBuffer(int width, int height) {
        buffer = Image.createImage(width, height);
    }

    /**
     * Overrides the platform method and only records the command: priority 1 becomes
     * primaryCommand, fired by key -6, priority 2 becomes secondaryCommand, fired by -7, and any
     * other priority is ignored.
     */
    public void addCommand(Command c) {
        if (c.getPriority() == 1)
            primaryCommand = c;
        else if (c.getPriority() == 2)
            secondaryCommand = c;
    }

    public void removeCommand(Command c) {
        // Compares by identity, so only the exact stored object is cleared.
        if (primaryCommand == c)
            primaryCommand = null;
        else if (secondaryCommand == c)
            secondaryCommand = null;
    }

    public void setCommandListener(CommandListener l) {
        commandListener = l;
    }

    /**
     * Facilitates creating a color from R, G and B values.
     * @param r int between 0 and 255
     * @param g int between 0 and 255
     * @param b int between 0 and 255
     */
    public static int rgb(int r, int g, int b) {
        // Packs components as 0xRRGGBB, e.g. rgb(255, 128, 0) = 0xFF8000; values outside 0 to 255
        // spill into neighbouring channels because the parts are added.
        return ((r << 16) + (g << 8) + b);
    }

    /**
     * Sets the translation origin of the graphics context to the given
     * absolute coordinates.
     */
    public void translateGraphics(Graphics g, int x, int y) {
        // Graphics.translate is relative, so the current translation is subtracted; e.g. going
        // from (10, 5) to (0, 0) translates by (-10, -5).
        g.translate(x - g.getTranslateX(), y - g.getTranslateY());
    }

    /**
     * Draws text anchored at its bottom left corner.
     */
    public void drawText(Graphics g, String text, int x0, int y0) {
        g.drawString(text, x0, y0, Graphics.LEFT | Graphics.BOTTOM);
    }

    /**
     * Sets the paused flag and waits until the busy flag is cleared.
     */
    public void lockPaint() {
        paused = true;
        // Spins until busy is false, returning at once if it already is, and blocks the calling
        // thread for as long as busy stays set.
        while (busy == true) {}
    }

    /**
     * Clears the paused flag and repaints the whole screen synchronously.
     */
    public void unlockPaint() {
        paused = false;
        // serviceRepaints blocks until the queued full-screen repaint has been painted, so the
        // screen is current when this returns.
        repaint(0, 0, width, height);
        serviceRepaints();
    }

    /**
     * Draws an image; a null image or graphics context is reported in the
     * status instead.
     */
    public void drawImageSafe(Graphics g, Image image, int x, int y) {
        if (image == null) {
            // Reporting a null requests a repaint; a synchronous one would re-enter paint, which
            // calls this.
            status = "iNull"; repaint(); return;
        }
        if (g == null) {
            status = "gNull"; repaint(); return;
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void repaintSync() {
        lockPaint();
        unlockPaint();
    }

    public void drawImageClipped(Graphics g, Image image, int x, int y, int clipX, int clipY, int width, int height) {
        // The clip is saved and restored, since clipRect only narrows it.
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        // Shows the width by height region of the image starting at (clipX, clipY) at (x, y): with
        // x = 10 and clipX = 20 the image is drawn at x = -10, so its column 20 lands at 10. The
        // width and height parameters hide the static screen size here.
        g.clipRect(x, y, width, height);
        drawImageSafe(g, image, x - clipX, y - clipY);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public String getSoftKey0Label() {
        // Null when no command is set for the key.
        return (softKey0Command != null) ? softKey0Command.getLabel() : null;
    }

    public String getSoftKey1Label() {
        return (softKey1Command != null) ? softKey1Command.getLabel() : null;
    }

}
