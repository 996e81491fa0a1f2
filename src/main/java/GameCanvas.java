/*
 * Full-screen canvas that shows the game. Each paint captures the Graphics for the static drawing
 * helpers, applies the optional offset and clip, then draws either the current splash stage or the
 * engine's frame. Key events and the optional soft-key commands are forwarded to
 * GameUtils.handleKeyEvent, and show/hide notifications start the loader, pause the loop and clear
 * input. updateLayout, called once by the loader, reads the CLIP, CL, CLLG, EW and EH config
 * entries to set up the commands and the logical screen size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements CommandListener {
    private boolean swapCommands = false;
    private Command primaryCommand;
    private Command secondaryCommand;
    private int offsetX;
    private int offsetY;
    private boolean layoutChanged = false;
    public static int screenWidth;
    public static int screenHeight;
    public static Graphics graphics;

    public GameCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Example: a 240x320 screen with EW 176 and EH 208 gives offsets 32 and 56, so the game sees a
     * 176x208 area centred on screen. If only one dimension differs, the size is still replaced
     * but no offset is applied.
     */
    public final void updateLayout() {
        this.layoutChanged = GameUtils.getConfigBoolean("CLIP", this.layoutChanged);
        if (GameUtils.getConfigBoolean("CL", false)) {
            this.swapCommands = GameUtils.getConfigBoolean("CLLG", this.swapCommands);
            // Command types 4 and 1 are Command.OK and Command.SCREEN; the labels are blank
            // because only the soft-key presses matter.
            this.primaryCommand = new Command(" ", 4, 1);
            this.secondaryCommand = new Command(" ", 1, 2);
            this.addCommand(this.primaryCommand);
            this.addCommand(this.secondaryCommand);
            this.setCommandListener(this);
            GameUtils.sleepMillis(GameUtils.frameTime);
        }

        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        int expectedWidth = GameUtils.getConfigInt("EW", screenWidth);
        int expectedHeight = GameUtils.getConfigInt("EH", screenHeight);
        if (expectedWidth != screenWidth || expectedHeight != screenHeight) {
            this.layoutChanged = true;
            if (expectedWidth != screenWidth && expectedHeight != screenHeight) {
                this.offsetX = screenWidth - expectedWidth >> 1;
                this.offsetY = screenHeight - expectedHeight >> 1;
            }

            screenHeight = expectedHeight;
            screenWidth = expectedWidth;
        }

    }

    /**
     * serviceRepaints makes paint run before this returns, which is why the loader can step
     * through the splash with consecutive calls.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Fills the whole rectangle with borderColor, then an inner rectangle inset by borderWidth on
     * every side; 20x10 with border 2 leaves a 16x6 fill at x+2, y+2.
     */
    public static void drawFrame(int x, int y, int width, int height, int borderWidth, int fillColor, int borderColor) {
        graphics.setColor(borderColor);
        graphics.fillRect(x, y, width, height);
        if (borderWidth > 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + borderWidth, y + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1));
        }

    }

    public static boolean openUrl(String url) {
        try {
            return GameUtils.instance.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Without CLLG, the OK command acts as the left soft key and the SCREEN command as the
        // right; CLLG swaps them. Only presses are sent, so the soft flags stay set until
        // resetKeys clears them.
        if (command == this.primaryCommand && !this.swapCommands || command == this.secondaryCommand && this.swapCommands) {
            GameUtils.handleKeyEvent(GameUtils.leftCommandKey, true, false);
        } else if (command == this.primaryCommand && this.swapCommands || command == this.secondaryCommand && !this.swapCommands) {
            GameUtils.handleKeyEvent(GameUtils.rightCommandKey, true, false);
        }

    }

    public final void paint(Graphics graphics) {
        GameCanvas.graphics = graphics;
        Sprite.setGraphics(graphics);
        if (this.layoutChanged) {
            if (this.offsetX != 0 || this.offsetY != 0) {
                // The translation is set relative to the current one, so the origin lands exactly
                // at the offset even when the Graphics arrives already translated.
                graphics.translate(this.offsetX - graphics.getTranslateX(), this.offsetY - graphics.getTranslateY());
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        if (GameUtils.gameController != null) {
            try {
                GameEngine.paintFrame();
            } catch (Exception ignored) {
                ;
            }
        } else {
            try {
                GameUtils.drawSplash();
            } catch (Exception ignored) {
                ;
            }
        }

    }

    public final void keyPressed(int keyCode) {
        GameUtils.handleKeyEvent(keyCode, true, true);
    }

    public final void keyReleased(int keyCode) {
        GameUtils.handleKeyEvent(keyCode, false, true);
    }

    public final void showNotify() {
        GameUtils.running = true;
        GameUtils.paused = false;
        GameUtils.inputDirty = true;
    }

    public final void hideNotify() {
        GameUtils.resetKeys();
        // Pauses only if the SN config entry is missing or nonzero.
        GameUtils.paused = GameUtils.getConfigBoolean("SN", true);
        GameUtils.inputDirty = true;
        if (GameUtils.gameController != null) {
            GameEngine.pauseGame();
        }

    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        GameUtils.resetKeys();
    }

    public final void pointerDragged(int x, int y) {
    }
}
