/*
 * Runs the MIDlet. The constructor starts a loader thread that waits until the canvas is shown.
 * The loader then reads a key/value config resource, applies its settings, steps through the
 * splash screens with canvas repaints, and loads the bitmap fonts, sound and game engine. After
 * that it drives a fixed-timestep update/paint loop until running is cleared. The static fields
 * are shared state read by the canvas, the engine and other screens: timing values, soft-key
 * codes, held-direction flags written by handleKeyEvent, and the font tables used by
 * drawTextOn and getTextWidth. Config lookups made before the loader fills the table return
 * their defaults.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameUtils extends MIDlet implements Runnable {
    /**
     * Holds the last five pressed key codes, oldest first; handleKeyEvent trims it so the longest
     * combo (five keys) can always be compared.
     */
    private static Vector recentKeys = new Vector();
    /**
     * Raw key-code sequences. The index of a matching sequence is the command number passed to
     * GameEngine.handleCommand.
     */
    private static int[][] comboSequences = new int[][]{new int[]{54, 50, 57}, new int[]{53, 51, 56, 51, 53}, new int[]{54, 54, 54, 50, 57}, new int[]{50, 50, 52, 54, 54}};
    /**
     * Remaps logical key indices 0-11 (the digits, then star and pound) before applyKeyAction. It
     * starts as the identity and is replaced only when the ALTK config entry holds exactly twelve
     * ';'-separated numbers.
     */
    private static int[] keyMap = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    public static long lastKeyTime;
    /**
     * Soft-key codes can be overridden from config (LSK, LSK2, RSK, RSK2, MSK); the alternates and
     * menuKey default to 0.
     */
    public static int leftSoftKey = -6;
    public static int leftSoftKeyAlt = 0;
    /**
     * Synthetic code sent by GameCanvas.commandAction; handleKeyEvent treats it like the left soft
     * key.
     */
    public static int leftCommandKey = Integer.MIN_VALUE;
    public static int rightSoftKey = -7;
    public static int rightSoftKeyAlt = 0;
    /**
     * Synthetic code sent by GameCanvas.commandAction; handleKeyEvent treats it like the right
     * soft key.
     */
    public static int rightCommandKey = 0x7FFFFFFF;
    public static int menuKey = 0;
    /**
     * The held flags are written by applyKeyAction and handleKeyEvent and are all cleared together
     * by resetKeys.
     */
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    public static boolean upHeld = false;
    public static boolean fireHeld = false;
    public static boolean downHeld = false;
    public static boolean softHeld = false;
    public static boolean softRightHeld = false;
    /**
     * Set on every key press and on canvas show/hide notifications, and cleared by resetKeys.
     */
    public static boolean inputDirty = false;
    public static int lastKeyCode;
    private static Hashtable config = new Hashtable();
    /**
     * Chooses the line format for readLine; run sets it to true, so config entries are read as UTF
     * strings with ': ' separators.
     */
    private static boolean useUtf;
    private static int fontColor = 0;
    private static int fontShadowColor = 0;
    /**
     * The font arrays are indexed by font number (0 or 1) and are all filled by loadFonts.
     */
    private static Image[] fontImages;
    /**
     * glyphOffsets[f][i] is the x position of glyph i inside font f's image strip, the running sum
     * of the earlier glyph widths.
     */
    private static int[][] glyphOffsets;
    private static byte[][] glyphWidths;
    private static String[] fontChars;
    private static int[] glyphSpacing;
    /**
     * When true (DFVAL config), text is drawn with the device default font plus an outline, and
     * loadFonts does nothing.
     */
    private static boolean useSystemFont = false;
    /**
     * Number of fonts whose .fnt table was read completely; glyph lookups only search fonts below
     * this count.
     */
    private static int loadedFontCount = 0;
    /**
     * Set by GameCanvas.showNotify to start the loader's work, and cleared by destroyApp to end
     * the main loop.
     */
    public static boolean running = false;
    public static boolean paused = true;
    public static boolean wapEnabled = false;
    public static boolean smsEnabled = false;
    /**
     * Current step of the drawSplash state machine; each canvas paint made before the engine
     * exists advances it.
     */
    private static int splashStage = 1;
    public static GameUtils instance;
    public static GameEngine gameController;
    public static GameCanvas canvas;
    private static Thread loaderThread;
    public static long sleepRemaining;
    public static long frameStartTime;
    /**
     * frameTime is the per-frame budget, limitMillis is how far a frame may overrun before the
     * game is paused, splashMillis is how long each splash image is held, and defaultSleepMillis
     * is the shortest sleep.
     */
    public static long frameTime = 60L;
    public static long limitMillis = 2000L;
    public static long splashMillis = 2000L;
    public static long defaultSleepMillis = 1L;
    /**
     * When the current timed state began (blinking prompts, level complete, lost ball).
     */
    public static long stateTime;
    /**
     * Pausing, by the phone hiding the game or a frame overrunning, also stops the music.
     */
    public static boolean stopSoundOnPause = true;

    /**
     * The loader thread starts here, but run does no work until showNotify sets running.
     */
    public GameUtils() {
        instance = this;
        canvas = new GameCanvas();
        loaderThread = new Thread(this);
        loaderThread.start();
    }

    /**
     * The leading '/' makes the resource name absolute, so the lookup starts at the root of the
     * application's resources rather than at this class's package.
     */
    public static InputStream openResource(String fileName) {
        return instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
    }

    /**
     * Called from GameCanvas.paint while no engine exists. Each call performs one stage and
     * advances splashStage: clear to black, draw the logo on white, hold it for splashMillis, draw
     * the second image on the provColor background, hold it, then stop at stage 7, where nothing
     * more happens.
     */
    public static void drawSplash() {
        Image splashImage = null;
        int backgroundColor = 0;
        switch(splashStage) {
        case 1:
            GameCanvas.graphics.setColor(0);
            // A size of Integer.MAX_VALUE covers the whole screen before screenWidth has been set.
            GameCanvas.graphics.fillRect(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
            splashStage = 2;
            break;
        case 2:
            // The logo is loaded only when the DL entry is missing or nonzero; with no logo the
            // flow jumps straight to stage 4.
            splashImage = getConfigBoolean("DL", true) ? Sprite.loadFrame("logo", "dop") : null;
            backgroundColor = 16777215;
            if (splashImage == null) {
                splashStage = 4;
            } else {
                splashStage = 3;
            }
            break;
        case 3:
            // Falls through: the logo drawn by the previous paint stays on screen for splashMillis
            // before the second image replaces it.
            sleepMillis(splashMillis);
        case 4:
            splashImage = Sprite.loadImage("prov");
            backgroundColor = getConfigInt("provColor", 0);
            if (splashImage == null) {
                splashStage = 6;
            } else {
                splashStage = 5;
            }
            break;
        case 5:
            // Holds the second image for splashMillis, then falls through to finish the sequence.
            sleepMillis(splashMillis);
        case 6:
            splashStage = 7;
            break;
        default:
            break;
        }
        if (splashImage != null) {
            GameCanvas.graphics.setColor(backgroundColor);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Resetting the clip first keeps an earlier, narrower clip from cutting off the image;
            // anchor 3 (HCENTER|VCENTER) centres it on the screen midpoint.
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
        } else {
            // A stage with nothing to draw still takes one frameTime, so each stage lasts at least
            // one frame.
            sleepMillis(frameTime);
        }
    }

    /**
     * Runs a garbage collection and yields before sleeping. Interruption and other exceptions are
     * swallowed, so a caller cannot tell that a sleep was cut short.
     */
    public static void sleepMillis(long duration) {
        try {
            System.gc();
            Thread.yield();
            Thread.sleep(duration);
        } catch (Exception ignored) {
            ;
        }
    }

    /**
     * Calling showNotify directly sets running, which releases the waiting loader thread.
     */
    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.showNotify();
    }

    public void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
    }

    /**
     * Clearing running ends the main loop at its next check; progress is saved on every destroy.
     */
    public void destroyApp(boolean unconditional) {
        running = false;
        GameEngine.saveProgress();
    }

    /**
     * Polls every 10 ms until running is set, then does one-time start-up in a fixed order. Config
     * comes first because every later step reads it, then the config-driven settings, then layout
     * and splash repaints, then fonts, sound and engine. Each step has its own catch, so a failure
     * leaves the defaults in place and start-up continues.
     */
    public void run() {
        while(true) {
            if (running) {
                try {
                    // Config resource: one "key: value" entry per UTF string
                    InputStream configStream = openResource("r");
                    useUtf = true;
                    DataInputStream dataInputStream = new DataInputStream(configStream);

                    try {
                        String line;
                        // In UTF mode readLine never returns null, so this loop ends when readUTF
                        // reaches the end of the stream and throws the EOFException caught below.
                        while((line = readLine(dataInputStream, useUtf)) != null) {
                            // Example: the entry 'TICK: 60' gives key 'TICK' and, after skipping
                            // the colon and the space after it, value '60'. Entries without a
                            // separator are ignored, and a later duplicate key replaces an earlier
                            // one.
                            int separatorIndex = line.indexOf(useUtf ? ':' : '=');
                            if (separatorIndex > -1) {
                                String key = line.substring(0, separatorIndex);
                                String value = line.substring(separatorIndex + (useUtf ? 2 : 1), line.length());
                                config.put(key, value);
                            }
                        }
                    } catch (EOFException ignored) {
                        ;
                    }

                    dataInputStream.close();
                    System.gc();
                } catch (Exception ignored) {
                    ;
                }

                try {
                    // Each setting keeps its current value when its key is missing or not a
                    // number, because the int and boolean getters fall back to the given default;
                    // getText instead yields '%ABC%' when the key is missing.
                    MenuScreen.seed = getText("ABC");
                    fontColor = getConfigInt("DFT", fontColor);
                    fontShadowColor = getConfigInt("DFF", fontShadowColor);
                    // Timing values are narrowed to int for the lookup and widened back; for
                    // example, 'TICK: 40' makes each frame target 40 ms.
                    frameTime = getConfigInt("TICK", (int)frameTime);
                    limitMillis = getConfigInt("LIMIT", (int)limitMillis);
                    splashMillis = getConfigInt("SPLASH", (int)splashMillis);
                    defaultSleepMillis = getConfigInt("DEFSLP", (int)defaultSleepMillis);
                    leftSoftKey = getConfigInt("LSK", leftSoftKey);
                    leftSoftKeyAlt = getConfigInt("LSK2", leftSoftKeyAlt);
                    rightSoftKey = getConfigInt("RSK", rightSoftKey);
                    rightSoftKeyAlt = getConfigInt("RSK2", rightSoftKeyAlt);
                    menuKey = getConfigInt("MSK", menuKey);
                    wapEnabled = getConfigBoolean("WAP", wapEnabled);
                    // SMS stays off unless both the config flag and MenuScreen.isAvailable() are
                    // true.
                    smsEnabled = getConfigBoolean("SMS", smsEnabled) && MenuScreen.isAvailable();
                    useSystemFont = getConfigBoolean("DFVAL", useSystemFont);
                    String[] mappingValues;
                    // ALTK must hold exactly twelve numbers. A missing key yields '%ALTK%', which
                    // splits into one piece and leaves keyMap unchanged. A non-numeric piece
                    // throws part-way through, leaving the earlier entries already replaced.
                    if ((mappingValues = splitString(getText("ALTK"), ';')) != null && mappingValues.length == keyMap.length) {
                        for(int i = 0; i < mappingValues.length; ++i) {
                            keyMap[i] = Integer.parseInt(mappingValues[i]);
                        }
                    }
                } catch (Exception ignored) {
                    ;
                }

                try {
                    // Each refresh paints synchronously and so runs one drawSplash stage. This
                    // extra paint clears the screen on a fresh start; the three refreshes below
                    // then draw the logo, hold it and show the second image, and finally hold that
                    // and end the sequence.
                    if (splashStage == 1) {
                        canvas.refresh();
                    }

                    // Layout is fixed before the image stages so the images are centred on the
                    // final screenWidth and screenHeight.
                    canvas.updateLayout();
                    canvas.refresh();
                    canvas.refresh();
                    canvas.refresh();
                } catch (Exception ignored) {
                    ;
                }

                try {
                    loadFonts();
                    new SoundManager();
                    getText("SP");
                    // The engine is created last; once gameController is non-null, paint switches
                    // from drawSplash to GameEngine.paintFrame.
                    gameController = new GameEngine();
                    gameController.initialize();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Set when a frame overran its budget; the next frame then updates without
                    // repainting, to catch up.
                    boolean skipThisFrame = false;

                    while(running) {
                        frameStartTime = System.currentTimeMillis();
                        // While paused the loop only yields, so nothing is updated or painted
                        // until showNotify clears paused.
                        if (paused) {
                            try {
                                Thread.yield();
                            } catch (Exception ignored) {
                                ;
                            }
                        } else {
                            try {
                                gameController.updateFrame();
                                if (skipThisFrame) {
                                    skipThisFrame = false;
                                } else {
                                    canvas.refresh();
                                }
                            } catch (Exception ignored) {
                                ;
                            }

                            // Time left in this frame's budget. With frameTime 60, a frame taking
                            // 45 ms leaves 15 and sleeps 15. One taking 70 ms leaves -10, so the
                            // next repaint is skipped and only defaultSleepMillis is slept. One
                            // taking more than frameTime plus limitMillis (over 2060 ms with the
                            // defaults) pauses the game.
                            sleepRemaining = frameTime - (System.currentTimeMillis() - frameStartTime);

                            try {
                                Thread.yield();
                                if (sleepRemaining >= defaultSleepMillis) {
                                    Thread.sleep(sleepRemaining);
                                } else if (sleepRemaining < -limitMillis) {
                                    GameEngine.pauseGame();
                                } else {
                                    // A remainder from 0 up to defaultSleepMillis just sleeps the
                                    // minimum and skips nothing.
                                    if (sleepRemaining < 0L) {
                                        skipThisFrame = true;
                                    }

                                    Thread.sleep(defaultSleepMillis);
                                }
                            } catch (Exception ignored) {
                                ;
                            }
                        }
                    }
                } catch (Exception ignored) {
                }

                // Reached only after running is cleared: frees the sound, then ends the MIDlet
                // itself, with destroyApp saving progress before notifyDestroyed.
                SoundManager.release();
                loaderThread = null;
                System.gc();
                this.destroyApp(true);
                this.notifyDestroyed();
                return;
            }

            try {
                Thread.yield();
                // Idle poll while waiting for showNotify to set running.
                sleepMillis(10L);
            } catch (Exception ignored) {
                ;
            }
        }
    }

    /**
     * In UTF mode, reads one length-prefixed modified-UTF-8 string per call, in the
     * DataInputStream format. Otherwise it collects bytes up to a carriage return (13), skips the
     * byte after it as the line feed of a CR LF pair, and widens each byte to a char without
     * charset decoding. An empty result returns null, so a blank line or the end of the stream
     * stops the caller's loop.
     */
    public static String readLine(DataInputStream stream, boolean useUtf) throws IOException {
        if (useUtf) {
            return stream.readUTF();
        } else {
            StringBuffer buffer = new StringBuffer();

            try {
                byte character;
                while((character = stream.readByte()) != 13) {
                    buffer.append((char)character);
                }

                stream.readByte();
            } catch (Exception ignored) {
                ;
            }

            if (buffer.length() > 0) {
                return buffer.toString();
            } else {
                return null;
            }
        }
    }

    /**
     * Never returns null: a missing key comes back wrapped in percent signs ('ABC' gives '%ABC%'),
     * so callers can pass the result on or split it without a null check.
     */
    public static String getText(String key) {
        String value;
        if ((value = (String)config.get(key)) == null) {
            value = String.valueOf(new StringBuffer().append("%").append(key).append("%"));
        }

        return value;
    }

    /**
     * Falls back to defaultValue when the key is missing or the value is not a decimal int; 'LSK:
     * -6' gives -6, but 'LSK: soft' keeps the default.
     */
    public static int getConfigInt(String key, int defaultValue) {
        String value = (String)config.get(key);
        int result = defaultValue;
        if (value != null) {
            try {
                result = Integer.parseInt(value);
            } catch (Exception ignored) {
                ;
            }
        }

        return result;
    }

    /**
     * Booleans are stored as integers: any nonzero number is true and 0 is false. Missing or
     * non-numeric values, such as 'yes', keep defaultValue.
     */
    public static boolean getConfigBoolean(String key, boolean defaultValue) {
        String value = (String)config.get(key);
        boolean result = defaultValue;
        if (value != null) {
            try {
                int intValue = Integer.parseInt(value);
                result = intValue != 0;
            } catch (Exception ignored) {
                ;
            }
        }

        return result;
    }

    /**
     * The whole resource as text, each byte widened to a char as readLine does; a missing
     * resource gives an empty string.
     */
    public static String loadText(String fileName) {
        StringBuffer buffer = new StringBuffer();

        try {
            InputStream stream = openResource(fileName);
            int character;
            while((character = stream.read()) != -1) {
                buffer.append((char)character);
            }

            stream.close();
        } catch (Exception ignored) {
            ;
        }

        return buffer.toString();
    }

    /**
     * Counts the delimiters to size the array, then peels pieces off the end with lastIndexOf.
     * Example: 'a;;b' with ';' gives 'a', '' and 'b', so empty pieces are kept; text without the
     * delimiter returns a one-element array holding the whole text.
     */
    public static String[] splitString(String text, char delimiter) {
        int pieceCount = 1;

        for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == delimiter) {
                ++pieceCount;
            }
        }

        String[] pieces = new String[pieceCount];

        while(--pieceCount > 0) {
            pieces[pieceCount] = text.substring(text.lastIndexOf(delimiter) + 1);
            text = text.substring(0, text.lastIndexOf(delimiter));
        }

        pieces[0] = text;
        return pieces;
    }

    /**
     * Loads up to two bitmap fonts, each pairing the image font_N with a font_N.fnt table. Glyphs
     * sit side by side in the image strip, and the running sum of widths gives each glyph's x
     * offset; widths 5 and 3 give offsets 0, 5 and 8. All tables are reallocated and
     * loadedFontCount restarts at 0, so calling this again drops the earlier fonts.
     */
    public static void loadFonts() {
        if (!useSystemFont) {
            loadedFontCount = 0;
            fontChars = new String[2];
            fontImages = new Image[2];
            glyphOffsets = new int[2][];
            glyphWidths = new byte[2][];
            glyphSpacing = new int[2];

            for(int fontIndex = 0; fontIndex < fontImages.length; ++fontIndex) {
                try {
                    fontImages[fontIndex] = Sprite.loadImage(new StringBuffer().append("font_").append(fontIndex).toString());
                    StringBuffer chars = new StringBuffer();
                    DataInputStream stream = new DataInputStream(openResource(String.valueOf(new StringBuffer().append("font_").append(fontIndex).append(".fnt"))));

                    try {
                        // .fnt layout: glyph count, spacing, then per glyph its character and width
                        int characterCount = stream.readUnsignedByte();
                        glyphSpacing[fontIndex] = stream.readByte();
                        // One extra slot holds the offset after the last glyph, which is the total
                        // strip width.
                        glyphOffsets[fontIndex] = new int[characterCount + 1];
                        glyphWidths[fontIndex] = new byte[characterCount + 1];

                        for(int charIndex = 0; charIndex < characterCount; ++charIndex) {
                            chars.append(stream.readUTF());
                            glyphWidths[fontIndex][charIndex] = stream.readByte();
                            glyphOffsets[fontIndex][charIndex + 1] = glyphOffsets[fontIndex][charIndex] + glyphWidths[fontIndex][charIndex];
                        }

                        stream.close();
                        // A font is counted only when its whole table was read; after a failure
                        // the partial tables stay, but the font is not counted.
                        ++loadedFontCount;
                    } catch (Exception ignored) {
                        ;
                    }

                    // Glyph i of this font is the i-th character of this string; the drawing code
                    // finds a glyph by calling indexOf on it.
                    fontChars[fontIndex] = chars.toString();
                } catch (Exception ignored) {
                    ;
                }
            }

        }
    }

    /**
     * Draws with the Graphics captured by the most recent GameCanvas.paint.
     */
    public static void drawText(String text, int x, int y, int alignment) {
        drawTextOn(GameCanvas.graphics, text, x, y, alignment);
    }

    /**
     * Alignment reuses the Graphics anchor bits but applies them here, because the text is always
     * drawn from its top-left. Bit 1 centres horizontally, bit 8 right-aligns, bit 64 moves up
     * half the font height and bit 32 moves up a full height. Example: text 40 wide with bit 1 at
     * x 100 starts at 80. Null text draws nothing.
     */
    public static void drawTextOn(Graphics graphics, String text, int x, int y, int alignment) {
        if (text != null) {
            if ((alignment & 1) == 1) {
                x -= getTextWidth(text) >> 1;
            }

            if ((alignment & 8) == 8) {
                x -= getTextWidth(text);
            }

            if ((alignment & 64) == 64) {
                y -= fontHeight() >> 1;
            }

            if ((alignment & 32) == 32) {
                y -= fontHeight();
            }

            // System-font mode draws the text eight times in the shadow colour, once at each
            // one-pixel neighbour, then once in fontColor on top, which gives an outline; anchor
            // 20 is TOP|LEFT.
            if (useSystemFont) {
                try {
                    graphics.setColor(fontShadowColor);
                    graphics.drawString(text, x - 1, y, 20);
                    graphics.drawString(text, x - 1, y - 1, 20);
                    graphics.drawString(text, x, y - 1, 20);
                    graphics.drawString(text, x + 1, y - 1, 20);
                    graphics.drawString(text, x + 1, y, 20);
                    graphics.drawString(text, x + 1, y + 1, 20);
                    graphics.drawString(text, x, y + 1, 20);
                    graphics.drawString(text, x - 1, y + 1, 20);
                    graphics.setColor(fontColor);
                    graphics.drawString(text, x, y, 20);
                } catch (Exception ignored) {
                    ;
                }

            } else if (fontImages != null) {
                // The caller's clip is saved because each glyph is drawn through its own clip; it
                // is restored after the loop.
                int clipX = GameCanvas.graphics.getClipX();
                int clipY = GameCanvas.graphics.getClipY();
                int clipWidth = GameCanvas.graphics.getClipWidth();
                int clipHeight = GameCanvas.graphics.getClipHeight();
                int drawX = x;

                for(int charIndex = 0; charIndex < text.length(); ++charIndex) {
                    // Fonts are searched in order, so a character present in both is drawn from
                    // font 0; a character in no loaded font is skipped without advancing.
                    if (text.charAt(charIndex) != ' ') {
                        for(int fontIndex = 0; fontIndex < loadedFontCount; ++fontIndex) {
                            int glyphIndex;
                            if ((glyphIndex = fontChars[fontIndex].indexOf(text.charAt(charIndex))) != -1) {
                                // Clipping to one glyph's width and drawing the whole strip
                                // shifted left by that glyph's offset shows only that glyph.
                                // Example: offset 5 and width 3 at drawX 20 draws the strip at x
                                // 15, clipped to x 20 through 22.
                                graphics.setClip(drawX, y, glyphWidths[fontIndex][glyphIndex], fontImages[fontIndex].getHeight());
                                graphics.drawImage(fontImages[fontIndex], drawX - glyphOffsets[fontIndex][glyphIndex], y, 20);
                                drawX = drawX + glyphWidths[fontIndex][glyphIndex] + glyphSpacing[fontIndex];
                                break;
                            }
                        }
                    } else {
                        // Spaces have no glyph; they advance by the width of font 0's first glyph
                        // plus font 0's spacing.
                        drawX = drawX + glyphWidths[0][0] + glyphSpacing[0];
                    }
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }

        }
    }

    /**
     * In bitmap mode this is font 0's image height, so font 0 must have been loaded by loadFonts.
     */
    public static int fontHeight() {
        return useSystemFont ? Font.getDefaultFont().getHeight() : fontImages[0].getHeight();
    }

    /**
     * Uses the same per-character advance as drawTextOn, so centring matches what is drawn;
     * the total includes the spacing after the last character. Two glyphs of widths 5 and 3 with
     * spacing 1 give 10.
     */
    public static int getTextWidth(String text) {
        if (useSystemFont) {
            return Font.getDefaultFont().stringWidth(text);
        } else {
            int stringWidth = 0;

            for(int charIndex = 0; charIndex < text.length(); ++charIndex) {
                if (text.charAt(charIndex) != ' ') {
                    for(int fontIndex = 0; fontIndex < loadedFontCount; ++fontIndex) {
                        int glyphIndex;
                        if ((glyphIndex = fontChars[fontIndex].indexOf(text.charAt(charIndex))) != -1) {
                            stringWidth = stringWidth + glyphWidths[fontIndex][glyphIndex] + glyphSpacing[fontIndex];
                            break;
                        }
                    }
                } else {
                    stringWidth = stringWidth + glyphWidths[0][0] + glyphSpacing[0];
                }
            }

            return stringWidth;
        }
    }

    /**
     * Clears every held flag and inputDirty; GameCanvas calls it when the canvas is hidden and
     * when the pointer is released.
     */
    public static void resetKeys() {
        leftHeld = false;
        rightHeld = false;
        upHeld = false;
        fireHeld = false;
        downHeld = false;
        softHeld = false;
        softRightHeld = false;
        inputDirty = false;
    }

    /**
     * Turns a logical key index into held flags: 2 is up, 4 left, 5 fire, 6 right and 8 down, and
     * other indices do nothing. With hasMapping the index first goes through keyMap, so ALTK can
     * move these actions to other keys. Pressing a direction clears its opposite; releasing clears
     * only its own flag.
     */
    private static void applyKeyAction(int keyIndex, boolean pressed, boolean hasMapping) {
        if (hasMapping) {
            keyIndex = keyMap[keyIndex];
        }

        switch(keyIndex) {
        case 1:
        case 3:
        case 7:
        default:
            break;
        case 2:
            upHeld = pressed;
            if (pressed) {
                downHeld = false;
            }
            break;
        case 4:
            leftHeld = pressed;
            if (pressed) {
                rightHeld = false;
            }
            break;
        case 5:
            fireHeld = pressed;
            break;
        case 6:
            rightHeld = pressed;
            if (pressed) {
                leftHeld = false;
            }
            break;
        case 8:
            downHeld = pressed;
            if (pressed) {
                upHeld = false;
            }
        }

    }

    /**
     * Entry point for all key input, real and synthetic. A press is first recorded for combo
     * matching; then every press or release updates at most one held flag. Precedence runs: left
     * soft codes, right soft codes, menuKey as fire, then star, digits and pound by key index, and
     * anything else by its game action.
     */
    public static void handleKeyEvent(int keyCode, boolean pressed, boolean useKeyMapping) {
        lastKeyCode = keyCode;
        if (pressed) {
            inputDirty = true;
            lastKeyTime = System.currentTimeMillis();
            recentKeys.addElement(new Integer(keyCode));
            // Keeps the history at most five keys long, the length of the longest combo, by
            // dropping the oldest key.
            if (recentKeys.size() > 5) {
                recentKeys.removeElementAt(0);
            }

            // A combo fires when the most recent keys equal one of the sequences
            for(int commandIndex = 0; commandIndex < comboSequences.length; ++commandIndex) {
                int sequenceOffset;
                // Only the newest keys are compared: the enumeration skips the older ones so that
                // exactly the sequence's length remains. A history of 5 with a 3-key combo skips
                // 2.
                if ((sequenceOffset = recentKeys.size() - comboSequences[commandIndex].length) >= 0) {
                    Enumeration keyHistory = recentKeys.elements();

                    while(sequenceOffset-- > 0) {
                        keyHistory.nextElement();
                    }

                    boolean sequenceMatched = false;

                    // A match needs the first key to be equal and no later key to differ; once a
                    // mismatch sets the flag false, only index 0 could set it back, so it stays
                    // false.
                    for(int sequenceIndex = 0; sequenceIndex < comboSequences[commandIndex].length; ++sequenceIndex) {
                        if (((Integer)keyHistory.nextElement()).intValue() != comboSequences[commandIndex][sequenceIndex]) {
                            sequenceMatched = false;
                        } else if (sequenceIndex == 0) {
                            sequenceMatched = true;
                        }
                    }

                    if (sequenceMatched) {
                        // Every combo is checked on each press, so one press can fire more than
                        // one command when a shorter sequence equals the tail of a longer one.
                        GameEngine.handleCommand(commandIndex);
                    }
                }
            }
        }

        // Left soft codes, including the synthetic leftCommandKey, set softHeld. Because this test
        // comes first, a code that also matches a right soft or menu setting (alternates default
        // to 0) is treated as the left soft key.
        if (keyCode == leftSoftKey || keyCode == leftSoftKeyAlt || keyCode == leftCommandKey) {
            softHeld = pressed;
        } else if (lastKeyCode != rightSoftKey && keyCode != rightSoftKeyAlt && keyCode != rightCommandKey) {
            if (lastKeyCode == menuKey) {
                fireHeld = pressed;
            } else {
                switch(lastKeyCode) {
                // Star maps to logical index 10 and pound to 11, after the digits 0-9 (key codes
                // 48-57, the MIDP KEY_NUM values).
                case 42:
                    applyKeyAction(10, pressed, useKeyMapping);
                    break;
                default:
                    // Keys that are not digits, star or pound use the device's game action: UP,
                    // LEFT, RIGHT, DOWN and FIRE become indices 2, 4, 6, 8 and 5 and are never
                    // remapped through keyMap.
                    switch(canvas.getGameAction(lastKeyCode)) {
                    case 1:
                        applyKeyAction(2, pressed, false);
                        break;
                    case 2:
                        applyKeyAction(4, pressed, false);
                        break;
                    case 3:
                    case 4:
                    case 7:
                    default:
                        break;
                    case 5:
                        applyKeyAction(6, pressed, false);
                        break;
                    case 6:
                        applyKeyAction(8, pressed, false);
                        break;
                    case 8:
                        applyKeyAction(5, pressed, false);
                    }
                    break;
                case 48:
                    applyKeyAction(0, pressed, useKeyMapping);
                    break;
                case 49:
                    applyKeyAction(1, pressed, useKeyMapping);
                    break;
                case 50:
                    applyKeyAction(2, pressed, useKeyMapping);
                    break;
                case 51:
                    applyKeyAction(3, pressed, useKeyMapping);
                    break;
                case 52:
                    applyKeyAction(4, pressed, useKeyMapping);
                    break;
                case 53:
                    applyKeyAction(5, pressed, useKeyMapping);
                    break;
                case 54:
                    applyKeyAction(6, pressed, useKeyMapping);
                    break;
                case 55:
                    applyKeyAction(7, pressed, useKeyMapping);
                    break;
                case 56:
                    applyKeyAction(8, pressed, useKeyMapping);
                    break;
                case 57:
                    applyKeyAction(9, pressed, useKeyMapping);
                    break;
                case 35:
                    applyKeyAction(11, pressed, useKeyMapping);
                }
            }
        } else {
            // Right soft codes, including the synthetic rightCommandKey, set softRightHeld.
            softRightHeld = pressed;
        }

    }
}
