/*
 * Runs every screen that is not play: menus, the high-score table, long scrolled texts, name
 * entry, yes/no questions, centred lines and messages. show opens a screen, update reads the key
 * flags once a frame and sets selected or cancelled for that frame, and paint draws the open
 * screen over what GameEngine drew. The high-score table and the player's name live here too,
 * and GameEngine saves and restores them.
 */
import java.util.Vector;

public final class MenuScreen {
    public static int selectedIndex;
    public static int scrollOffset;
    public static boolean selected;
    public static boolean cancelled;
    /**
     * The letters that name entry steps through (the ABC config entry).
     */
    public static String seed;
    public static String playerName = "";
    /**
     * The high-score table, best first; names[i] scored scores[i].
     */
    public static String[] names;
    public static int[] scores;
    private static final int NAME_LENGTH = 8;
    private static String[] items;
    private static String[] lines;
    private static int mode;
    private static StringBuffer editedName;
    private static int cursor;
    /**
     * The score that the next name entry puts into the table, or -1 for none.
     */
    private static int pendingScore = -1;
    private static int fillColor;
    private static int highlightColor;
    private static int frameColor;

    /**
     * Modes: 0 nothing, 1 menu, 2 high-score table, 3 long scrolled text, 4 name entry (items[0]
     * is the prompt), 5 yes/no question, 6 centred lines, 7 one message.
     */
    public static void show(String[] screenItems, int screenMode) {
        items = screenItems;
        mode = screenMode;
        selectedIndex = 0;
        scrollOffset = 0;
        selected = false;
        cancelled = false;
        lines = mode == 6 ? items : null;
        if (mode == 3 || mode == 5 || mode == 7) {
            lines = wrap(items[0], GameCanvas.screenWidth - (margin() << 2));
        } else if (mode == 4) {
            editedName = new StringBuffer(playerName);
            while(editedName.length() < NAME_LENGTH) {
                editedName.append(' ');
            }
            cursor = 0;
        }
    }

    public static void setColors(int fill, int highlight, int frame) {
        fillColor = fill;
        highlightColor = highlight;
        frameColor = frame;
    }

    /**
     * Each press acts once: the flags are cleared once a key has been acted on.
     */
    public static void update() {
        selected = false;
        cancelled = false;
        int step = GameUtils.upHeld ? -1 : GameUtils.downHeld ? 1 : 0;
        boolean moved = step != 0 || GameUtils.leftHeld || GameUtils.rightHeld;
        if (GameUtils.softRightHeld) {
            cancelled = true;
        } else if (GameUtils.fireHeld || GameUtils.softHeld) {
            selected = true;
        }

        switch(mode) {
        case 1:
            if (step != 0) {
                selectedIndex = (selectedIndex + step + items.length) % items.length;
                int rows = visibleRows(items.length);
                if (selectedIndex < scrollOffset) {
                    scrollOffset = selectedIndex;
                } else if (selectedIndex >= scrollOffset + rows) {
                    scrollOffset = selectedIndex - rows + 1;
                }
            }
            break;
        case 3:
            scrollOffset = Math.max(0, Math.min(lines.length - visibleRows(lines.length), scrollOffset + step));
            break;
        case 4:
            if (GameUtils.leftHeld || GameUtils.rightHeld) {
                cursor = (cursor + (GameUtils.leftHeld ? NAME_LENGTH - 1 : 1)) % NAME_LENGTH;
            } else if (step != 0) {
                int letter = seed.indexOf(editedName.charAt(cursor)) - step;
                editedName.setCharAt(cursor, seed.charAt((letter + seed.length()) % seed.length()));
            }
            if (selected) {
                playerName = editedName.toString().trim();
            }
            if ((selected || cancelled) && pendingScore >= 0) {
                insertScore(playerName, pendingScore);
                pendingScore = -1;
            }
            break;
        default:
            break;
        }

        if (moved || selected || cancelled) {
            GameUtils.resetKeys();
        }
    }

    public static void paint() {
        int margin = margin();
        int lineHeight = GameUtils.fontHeight() + margin;
        int width = GameCanvas.screenWidth - (margin << 1);
        int centreX = GameCanvas.screenWidth >> 1;
        switch(mode) {
        case 1:
            int rows = visibleRows(items.length);
            int top = paintBox(rows, lineHeight);
            for(int i = 0; i < rows; ++i) {
                if (i + scrollOffset == selectedIndex) {
                    GameCanvas.graphics.setColor(highlightColor);
                    GameCanvas.graphics.fillRect(margin << 1, top + i * lineHeight, width - (margin << 1), lineHeight);
                }
                GameUtils.drawText(items[i + scrollOffset], centreX, top + i * lineHeight + (margin >> 1), 1);
            }
            break;
        case 2:
            top = paintBox(names.length + 1, lineHeight);
            GameUtils.drawText(GameUtils.getText("HIGHSCORES"), centreX, top, 1);
            for(int i = 0; i < names.length; ++i) {
                GameUtils.drawText(names[i], margin << 1, top + (i + 1) * lineHeight, 0);
                GameUtils.drawText(String.valueOf(scores[i]), GameCanvas.screenWidth - (margin << 1), top + (i + 1) * lineHeight, 8);
            }
            break;
        case 4:
            top = paintBox(2, lineHeight);
            GameUtils.drawText(items[0], centreX, top, 1);
            int cellWidth = GameUtils.getTextWidth("W") + margin;
            int left = centreX - (cellWidth * NAME_LENGTH >> 1);
            GameCanvas.graphics.setColor(highlightColor);
            GameCanvas.graphics.fillRect(left + cursor * cellWidth, top + lineHeight, cellWidth, lineHeight);
            for(int i = 0; i < NAME_LENGTH; ++i) {
                GameUtils.drawText(String.valueOf(editedName.charAt(i)), left + i * cellWidth + (cellWidth >> 1), top + lineHeight, 1);
            }
            break;
        case 3:
        case 5:
        case 6:
        case 7:
            rows = visibleRows(lines.length);
            top = paintBox(rows, lineHeight);
            for(int i = 0; i < rows; ++i) {
                GameUtils.drawText(lines[i + scrollOffset], centreX, top + i * lineHeight, 1);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Whether the phone can send text messages: the Wireless Messaging API's classes load.
     */
    public static boolean isAvailable() {
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Makes a default table of PLAYER entries with falling scores when none is set.
     */
    public static void prepareScores() {
        if (names == null || scores == null) {
            names = new String[5];
            scores = new int[5];
            for(int i = 0; i < names.length; ++i) {
                names[i] = GameUtils.getText("PLAYER");
                scores[i] = (names.length - i) * 100;
            }
        }
    }

    public static void setScores(String[] tableNames, int[] tableScores) {
        names = tableNames;
        scores = tableScores;
    }

    /**
     * True when the score beats the lowest entry; the name entry that follows then puts it into
     * the table.
     */
    public static boolean isHighScore(int score) {
        prepareScores();
        if (scores.length > 0 && score > scores[scores.length - 1]) {
            pendingScore = score;
            return true;
        }
        return false;
    }

    /**
     * Shifts the lower entries down by one, dropping the last, and puts the score in its place.
     */
    private static void insertScore(String name, int score) {
        int place = scores.length - 1;
        for(; place > 0 && scores[place - 1] < score; --place) {
            scores[place] = scores[place - 1];
            names[place] = names[place - 1];
        }
        scores[place] = score;
        names[place] = name;
    }

    private static int margin() {
        return Math.max(1, GameCanvas.screenWidth >> 6) << 1;
    }

    /**
     * How many rows of a screen fit between the soft-key labels at the top and bottom.
     */
    private static int visibleRows(int rowCount) {
        return Math.max(1, Math.min(rowCount, (GameCanvas.screenHeight - (GameUtils.fontHeight() + margin() << 2)) / (GameUtils.fontHeight() + margin())));
    }

    /**
     * Draws the framed box for the given number of rows, centred on the screen, and returns the
     * y of its first row.
     */
    private static int paintBox(int rows, int lineHeight) {
        int margin = margin();
        int height = rows * lineHeight + (margin << 1);
        int top = GameCanvas.screenHeight - height >> 1;
        GameCanvas.drawFrame(margin, top, GameCanvas.screenWidth - (margin << 1), height, margin >> 1, fillColor, frameColor);
        return top + margin;
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a longer word stays whole.
     */
    private static String[] wrap(String text, int width) {
        Vector result = new Vector();
        String[] words = GameUtils.splitString(text, ' ');
        String line = words[0];
        for(int i = 1; i < words.length; ++i) {
            String candidate = line + " " + words[i];
            if (GameUtils.getTextWidth(candidate) > width) {
                result.addElement(line);
                line = words[i];
            } else {
                line = candidate;
            }
        }
        result.addElement(line);
        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        return wrapped;
    }
}
