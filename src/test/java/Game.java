/*
 * Test helper: runs the whole MIDlet once in this JVM through MicroEmulator's headless launcher
 * (record store in memory), waits for the main menu, then stops the frame loop so that each test
 * drives the game one frame at a time: keys go through GameUtils.canvas as the phone sends them,
 * and every frame is updated and painted into an off-screen image.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

final class Game {
    static final int LEVEL = 1, PLAYING = 4, MENU = 8, INGAME_MENU = 9, STORY = 10, HIGHSCORES = 11,
            NAME_ENTRY = 12, CREDITS = 13, LAUNCH = 14, EXIT = 15, PORTING = 16, GALLERY = 17;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static Image screen;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Headless.main(new String[] {"--appclassloader", "system", "GameUtils"});
        waitFor(MENU);
        GameUtils.paused = true;
        Thread.sleep(300);
        // Timed states (level complete, lost ball) then end after a few milliseconds.
        GameUtils.splashMillis = 4;
        screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 600 && (GameUtils.gameController == null || state() != state); i++) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + " instead of " + state);
        }
    }

    /** One turn of the MIDlet's frame loop: update, then paint the whole screen. */
    static void frame() throws Exception {
        GameUtils.gameController.updateFrame();
        set("redraw", Boolean.TRUE);
        GameUtils.canvas.paint(screen.getGraphics());
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** A press held for one frame. */
    static void key(int code) throws Exception {
        GameUtils.canvas.keyPressed(code);
        frame();
        GameUtils.canvas.keyReleased(code);
    }

    static void keys(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
    }

    static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    /** Back to a fresh main menu, as the game's own menu item does. */
    static void toMenu() throws Exception {
        call("changeState", new Object[] {Integer.valueOf(MENU), Integer.valueOf(2)});
        frame();
    }

    /** Main-menu item by its full number (0 continue, 1 start, ... 8 exit). */
    static void choose(int item) throws Exception {
        select(getInt("maxLevel") > 1 ? item : item - 1);
    }

    static void select(int index) throws Exception {
        for (int i = 0; i < 20 && MenuScreen.selectedIndex != index; i++) {
            key('8');
        }
        if (MenuScreen.selectedIndex != index) {
            throw new AssertionError("no menu item " + index);
        }
        key('5');
    }

    /** Starts level 1 and leaves its "any key" prompt: the ball waits on the paddle. */
    static void level() throws Exception {
        set("maxLevel", Integer.valueOf(1));
        toMenu();
        choose(1);
        key('5');
    }

    static void play() throws Exception {
        level();
        key('5');
    }

    static Actor ball() throws Exception {
        return ((Actor[]) get("ballPool"))[0];
    }

    static void sleep() throws Exception {
        Thread.sleep(10);
    }

    /** The number of the clip that plays, or -1. */
    static int clip() throws Exception {
        Object[] clips = (Object[]) field(SoundManager.class, "clips").get(null);
        Object current = field(SoundManager.class, "current").get(null);
        for (int i = 0; clips != null && i < clips.length; i++) {
            if (clips[i] != null && clips[i] == current) {
                return i;
            }
        }
        return -1;
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static Object get(String name) throws Exception {
        return field(GameEngine.class, name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(GameEngine.class, name).set(null, value);
    }

    static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static Field field(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A private MenuScreen method that takes one int. */
    static Object callMenu(String name, int arg) throws Exception {
        Method method = MenuScreen.class.getDeclaredMethod(name, new Class[] {int.class});
        method.setAccessible(true);
        return method.invoke(null, new Object[] {Integer.valueOf(arg)});
    }

    static Object call(String name, Object[] args) throws Exception {
        Method[] methods = GameEngine.class.getDeclaredMethods();
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                methods[i].setAccessible(true);
                return methods[i].invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
