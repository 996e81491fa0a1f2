/*
 * One test for each job in the game's list (JOBS.md), played through the keys as the phone sends
 * them, one frame at a time.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The MIDlet is started once and its engine state is static, so it carries over from test to test.
 * That is why several tests set maxLevel back to 1 before they end, and why each test first
 * reaches a known screen through Game.toMenu, Game.level or Game.play.
 */
public class JobsTest {
    /**
     * Sixty seconds per test, so a loop that waits for a state or a score cannot hang the build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void start() throws Exception {
        // Game.start returns at once after its first call, so every test in the class shares the
        // one MIDlet started here.
        Game.start();
    }

    private static String[] items() throws Exception {
        // The private items array holds the labels of the open menu, or the prompt when name entry
        // is open.
        return (String[]) Game.field(MenuScreen.class, "items").get(null);
    }

    private static String[] lines() throws Exception {
        // The private lines array holds the wrapped text for modes 3, 5 and 7, the items
        // themselves for mode 6, and null otherwise.
        return (String[]) Game.field(MenuScreen.class, "lines").get(null);
    }

    @Test
    public void startRunsSplashAndLoadingThenMenuWithMusic() throws Exception {
        // Game.start waited for the main menu. The splash stages, as the loader's repaints step through them before the engine exists.
        GameCanvas.graphics = Game.screen.getGraphics();
        // Starting at stage 1 makes drawSplash paint the first splash stage, whatever stage the
        // loader left behind.
        Game.field(GameUtils.class, "splashStage").set(null, Integer.valueOf(1));
        int centre = GameCanvas.screenWidth / 2;
        int[] colours = {0, 0x1E3CA0, 0xF0F0F0, 0xF0F0F0};
        // Each drawSplash call paints the current stage and then advances it, so the centre pixel
        // is checked against one expected colour per call.
        for (int stage = 1; stage <= 4; stage++) {
            GameUtils.drawSplash();
            assertEquals(colours[stage - 1], Game.pixel(centre, GameCanvas.screenHeight / 2));
        }
        // Four calls starting from 1 end at 7, so the stage does not grow by one on every call.
        assertEquals(7, Game.field(GameUtils.class, "splashStage").getInt(null));
        // The loading bar over the splash picture.
        Object state = Game.get("state");
        // State 0 makes paint draw the loading bar. Its progress is set to 50 so that the two
        // checked pixels, one near each end, fall on either side of the halfway point.
        Game.set("state", Integer.valueOf(0));
        Game.set("loadProgress", Integer.valueOf(50));
        // Without the redraw flag, paint would not redraw the screen; Game.frame sets the same
        // flag.
        Game.set("redraw", Boolean.TRUE);
        GameUtils.canvas.paint(Game.screen.getGraphics());
        assertEquals(16753942, Game.pixel(20, GameCanvas.screenHeight - 12));
        assertEquals(2992383, Game.pixel(GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 12));
        // Restoring the saved state lets later frames run the menu again instead of the loading
        // screen.
        Game.set("state", state);
        // Sound is on only while the menu opens, so the menu music starts as clip 0. It is
        // switched off again so the other tests run silent.
        SoundManager.setEnabled(true);
        Game.toMenu();
        assertEquals(0, Game.clip());
        SoundManager.setEnabled(false);
    }

    @Test
    public void mainMenuMovesChoosesAndContinuesAtHighestLevel() throws Exception {
        // With maxLevel 1 there is no CONTINUE item, which leaves eight items. Two downs from
        // index 0 reach 2, and one up goes back to 1.
        Game.set("maxLevel", Integer.valueOf(1));
        Game.toMenu();
        assertEquals(8, items().length);
        Game.key('8');
        Game.key('8');
        assertEquals(2, MenuScreen.selectedIndex);
        Game.key('2');
        assertEquals(1, MenuScreen.selectedIndex);
        // With a level above 1 reached, CONTINUE becomes item 0, and choosing it starts
        // currentLevel at maxLevel, here 3.
        Game.set("maxLevel", Integer.valueOf(3));
        Game.toMenu();
        assertEquals("CONTINUE", items()[0]);
        Game.select(0);
        assertEquals(Game.LEVEL, Game.state());
        assertEquals(3, Game.getInt("currentLevel"));
        Game.set("maxLevel", Integer.valueOf(1));
    }

    @Test
    public void startLevelLoadsThenWaitsForAnyKey() throws Exception {
        Game.set("maxLevel", Integer.valueOf(1));
        Game.toMenu();
        Game.choose(1);
        assertEquals(Game.LEVEL, Game.state());
        // A loadProgress of 101 is what this test reads once the level has finished loading.
        assertEquals(101, Game.getInt("loadProgress"));
        // The left soft key opens the in-game menu from the level prompt, and its item 0 returns
        // to LEVEL.
        Game.key(Game.LEFT_SOFT);
        assertEquals(Game.INGAME_MENU, Game.state());
        Game.select(0);
        assertEquals(Game.LEVEL, Game.state());
        Game.key('5');
        assertEquals(101, Game.getInt("loadProgress"));
        // After '5', loading still reads 101, and the '9' that follows starts PLAYING.
        Game.key('9');
        assertEquals(Game.PLAYING, Game.state());
    }

    @Test
    public void playMovesPaddleLaunchesAndBreaksBricks() throws Exception {
        Game.level();
        int x = Game.getInt("paddleX");
        // The key stays pressed across frames, so the paddle keeps moving right; after 200 more
        // frames it has stopped at the right edge.
        GameUtils.canvas.keyPressed('6');
        Game.frames(3);
        assertTrue(Game.getInt("paddleX") > x);
        Game.frames(200);
        GameUtils.canvas.keyReleased('6');
        int right = ((Integer) Game.get("gridLeft")).intValue() + Game.getInt("gridWidth");
        // The paddle's centre ends at or past the grid's right edge, but less than 5 pixels beyond
        // it.
        assertTrue(Game.getInt("paddleX") + Game.getInt("paddleWidth") / 2 >= right);
        assertTrue(Game.getInt("paddleX") + Game.getInt("paddleWidth") / 2 < right + 5);
        assertFalse(Game.ball().launched);
        Game.key('5');
        assertTrue(Game.ball().launched);
        // Up to 400 frames, ending as soon as the first brick hit raises the score above 0.
        for (int i = 0; i < 400 && Game.getInt("score") == 0; i++) {
            Game.frame();
        }
        assertTrue(Game.getInt("score") > 0);
    }

    private static void catchBonus(int kind) throws Exception {
        // Waits out a running bonus animation before the first falling bonus is reused.
        for (int i = 0; i < 100 && ((Boolean) Game.get("bonusAnimating")).booleanValue(); i++) {
            Game.frame();
        }
        Actor bonus = ((Actor[]) Game.get("fallingBonuses"))[0];
        // Puts the bonus of the given kind 3 pixels above paddleY at paddleX, so a single frame
        // lands it on the paddle. A kind of 0 afterwards shows that the catch cleared it.
        bonus.kind = kind;
        bonus.x = Game.getInt("paddleX");
        bonus.y = Game.getInt("paddleY") - 3;
        Game.frame();
        assertEquals(0, bonus.kind);
    }

    @Test
    public void paddleCatchesEachBonusKind() throws Exception {
        Game.level();
        int lives = Game.getInt("lives");
        // Kinds as the assertions show: 7 adds a life, 5 raises the ball's speed by one, 10 takes
        // it back down, 8, 9 and 6 set the ball's look to 1, 0 and 3, and 11 sets extraBalls to 2.
        catchBonus(7);
        assertEquals(lives + 1, Game.getInt("lives"));
        int speed = Game.ball().speed;
        catchBonus(5);
        assertEquals(speed + 1, Game.ball().speed);
        catchBonus(10);
        assertEquals(speed, Game.ball().speed);
        catchBonus(8);
        assertEquals(1, Game.ball().look);
        catchBonus(9);
        assertEquals(0, Game.ball().look);
        catchBonus(6);
        assertEquals(3, Game.ball().look);
        catchBonus(11);
        assertEquals(2, Game.getInt("extraBalls"));
        // Kind 2 switches the clue on. Kind 3 gives the short paddle, and each kind 4 then steps
        // one size up, from short to normal to wide.
        catchBonus(2);
        assertTrue(((Boolean) Game.get("clueActive")).booleanValue());
        catchBonus(3);
        assertSame(Game.get("shortPaddle"), Game.get("paddleSprite"));
        catchBonus(4);
        assertSame(Game.get("normalPaddle"), Game.get("paddleSprite"));
        catchBonus(4);
        assertSame(Game.get("widePaddle"), Game.get("paddleSprite"));
        // Kind 1 arms the paddle, and kind 12 doubles the paddle's speed from its base value.
        catchBonus(1);
        assertTrue(((Boolean) Game.get("armed")).booleanValue());
        catchBonus(12);
        assertEquals(2 * Game.getInt("basePaddleSpeed"), Game.getInt("currentPaddleSpeed"));
    }

    @Test
    public void monstersComeInHoldBallsDropBombsAndGetHit() throws Exception {
        Game.level();
        // A Random whose nextInt always returns 0 makes this one frame bring in the first monster.
        // A fresh Random is put back at once so that later frames are not fixed.
        Game.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        Game.frame();
        Game.set("random", new Random());
        Actor[] monsters = (Actor[]) Game.get("enemyPool");
        assertTrue(monsters[0].visible);
        assertTrue(((Actor) Game.get("bombBall")).launched == false);
        int y = monsters[0].y;
        Game.frame();
        // A monster coming in moves down one pixel per frame.
        assertEquals(y + 1, monsters[0].y);
        Game.key('5');
        Actor ball = Game.ball();
        // The ball is stopped and placed at 60,150, and the monster is put on top of it, so the
        // next frame must count a catch. The monster's startTime is set to now before that frame.
        ball.dx = 0;
        ball.dy = 0;
        Game.call("setBallPosition", new Object[] {Integer.valueOf(60), Integer.valueOf(150), ball});
        int lives = Game.getInt("lives");
        monsters[0].x = ball.x;
        monsters[0].y = ball.y;
        monsters[0].dx = 0;
        monsters[0].startTime = System.currentTimeMillis();
        Game.frame();
        // The catch turns the monster into kind 3 holding that ball, takes a life, and makes ball
        // 1 of the pool wait unlaunched.
        assertEquals(3, monsters[0].kind);
        assertSame(ball, monsters[0].captured);
        assertEquals(lives - 1, Game.getInt("lives"));
        Actor newBall = ((Actor[]) Game.get("ballPool"))[1];
        assertTrue(newBall.visible && newBall.active && !newBall.launched);
        // Moving the same monster onto the new ball removes the monster, sets the captured ball
        // active again, and leaves extraBalls at 2.
        monsters[0].x = newBall.x;
        monsters[0].y = newBall.y;
        Game.frame();
        assertFalse(monsters[0].visible);
        assertTrue(ball.active);
        assertEquals(2, Game.getInt("extraBalls"));
        // A visible kind 1 monster at 60,100, together with the zero-returning Random, launches
        // the bomb ball within one frame.
        monsters[1].kind = 1;
        monsters[1].visible = true;
        monsters[1].x = 60;
        monsters[1].y = 100;
        Game.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        Game.frame();
        Game.set("random", new Random());
        assertTrue(((Actor) Game.get("bombBall")).launched);
    }

    @Test
    public void rightSoftPausesAndHidingPausesAndStopsMusic() throws Exception {
        Game.play();
        // The right soft key toggles the pause. The ball's y stays the same over five paused
        // frames and changes in the first frame after a second press.
        Game.key(Game.RIGHT_SOFT);
        assertTrue(((Boolean) Game.get("paused")).booleanValue());
        int y = Game.ball().y;
        Game.frames(5);
        assertEquals(y, Game.ball().y);
        Game.key(Game.RIGHT_SOFT);
        Game.frame();
        assertTrue(Game.ball().y != y);
        SoundManager.setEnabled(true);
        // Opening the in-game menu with sound on starts clip 0; item 0 then returns to play.
        Game.key(Game.LEFT_SOFT);
        assertEquals(0, Game.clip());
        Game.select(0);
        Game.set("paused", Boolean.FALSE);
        // hideNotify sets both pause flags, the engine's and GameUtils', and no clip is left
        // playing.
        GameUtils.canvas.hideNotify();
        assertTrue(((Boolean) Game.get("paused")).booleanValue());
        assertTrue(GameUtils.paused);
        assertEquals(-1, Game.clip());
        SoundManager.setEnabled(false);
    }

    @Test
    public void inGameMenuContinuesHelpsTogglesSoundAndLeaves() throws Exception {
        Game.play();
        Game.key(Game.LEFT_SOFT);
        assertEquals(Game.INGAME_MENU, Game.state());
        Game.select(0);
        assertEquals(Game.PLAYING, Game.state());
        Game.key(Game.LEFT_SOFT);
        Game.select(1);
        assertEquals(Game.STORY, Game.state());
        Game.key(Game.RIGHT_SOFT);
        assertEquals(Game.INGAME_MENU, Game.state());
        boolean sound = SoundManager.isEnabled();
        // Item 2 flips the sound setting but keeps the menu open with item 2 still selected. The
        // old setting is put back afterwards.
        Game.select(2);
        assertEquals(!sound, SoundManager.isEnabled());
        assertEquals(2, MenuScreen.selectedIndex);
        SoundManager.setEnabled(sound);
        // Item 3 leaves the game for the main menu.
        Game.select(3);
        assertEquals(Game.MENU, Game.state());
    }

    @Test
    public void levelCompleteStartsNextLevelAndMapsWrap() throws Exception {
        Game.play();
        // Typed during play, the key code 53835 finishes the level.
        Game.keys("53835");
        assertEquals(2, Game.getInt("currentLevel"));
        // Sleeping past the 4 ms splashMillis set by Game.start lets the next frame end the
        // level-complete screen.
        Game.sleep();
        Game.frame();
        assertEquals(Game.LEVEL, Game.state());
        assertEquals(2, Game.getInt("maxLevel"));
        Game.key('5');
        assertEquals(101, Game.getInt("loadProgress"));
        // The test keeps one reference to cells, so it relies on startLevel refilling that same
        // array.
        Cell[][] cells = (Cell[][]) Game.get("cells");
        Game.call("startLevel", new Object[] {Integer.valueOf(1)});
        int[] first = new int[11];
        for (int i = 0; i < 11; i++) {
            // Row 2 of level 1 equals row 2 of level 4, so the maps repeat after three levels.
            // Only this row of 11 cells is compared.
            first[i] = cells[2][i].type;
        }
        Game.call("startLevel", new Object[] {Integer.valueOf(4)});
        for (int i = 0; i < 11; i++) {
            assertEquals(first[i], cells[2][i].type);
        }
        Game.set("maxLevel", Integer.valueOf(1));
    }

    private static void loseBall() throws Exception {
        Actor ball = Game.ball();
        ball.dy = 15;
        ball.dx = 0;
        // The position is set in both plain and fixed-point (4 fractional bits) form. Placed one
        // pixel above the bottom and moving straight down at 15, the ball falls out in one frame.
        ball.fy = GameCanvas.screenHeight - 1 << 4;
        ball.x = 30;
        ball.fx = 30 << 4;
        Game.frame();
    }

    @Test
    public void lostBallRestartsOnPaddleThenGameOver() throws Exception {
        Game.play();
        loseBall();
        // State 6 is the lost-ball screen. Once it times out, the next frame puts a new,
        // unlaunched ball on the paddle.
        assertEquals(6, Game.state());
        assertEquals(4, Game.getInt("lives"));
        Game.sleep();
        Game.frame();
        assertEquals(Game.LEVEL, Game.state());
        assertTrue(Game.ball().visible && !Game.ball().launched);
        // The first '5' leaves the prompt and the second one launches the ball.
        Game.key('5');
        Game.key('5');
        // On the last life, a score of 0 beats no entry of the table, so the game goes straight to
        // HIGHSCORES with no name entry.
        Game.set("lives", Integer.valueOf(1));
        Game.set("score", Integer.valueOf(0));
        loseBall();
        Game.sleep();
        Game.frames(2);
        assertEquals(Game.HIGHSCORES, Game.state());
    }

    @Test
    public void gameOverWithHighScoreAsksNameThenShowsTable() throws Exception {
        Game.play();
        Game.set("lives", Integer.valueOf(1));
        // A score of 100000 beats the lowest entry, so NAME_ENTRY opens. Its '5' keeps the name
        // and puts the score at the top of the table.
        Game.set("score", Integer.valueOf(100000));
        loseBall();
        Game.sleep();
        Game.frames(2);
        assertEquals(Game.NAME_ENTRY, Game.state());
        Game.key('5');
        assertEquals(Game.HIGHSCORES, Game.state());
        assertEquals(100000, MenuScreen.scores[0]);
        assertEquals(MenuScreen.playerName, MenuScreen.names[0]);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(Game.MENU, Game.state());
    }

    @Test
    public void highScoresOpenFromMenuAndGoBack() throws Exception {
        Game.toMenu();
        Game.choose(2);
        assertEquals(Game.HIGHSCORES, Game.state());
        // Fire does not close the table; only the right soft key does. Back in the menu, the
        // table's own item is selected again.
        Game.key('5');
        assertEquals(Game.HIGHSCORES, Game.state());
        Game.key(Game.RIGHT_SOFT);
        assertEquals(Game.MENU, Game.state());
        assertEquals(1, MenuScreen.selectedIndex);
    }

    @Test
    public void helpScrollsAndLeaves() throws Exception {
        Game.toMenu();
        Game.choose(3);
        assertEquals(Game.STORY, Game.state());
        assertTrue(lines().length > 10);
        // Two downs and one up move the help text to offset 1. Forty more downs cannot move it
        // past the end of the text.
        Game.key('8');
        Game.key('8');
        assertEquals(2, MenuScreen.scrollOffset);
        Game.key('2');
        assertEquals(1, MenuScreen.scrollOffset);
        for (int i = 0; i < 40; i++) {
            Game.key('8');
        }
        assertTrue(MenuScreen.scrollOffset < lines().length);
        Game.key(Game.RIGHT_SOFT);
        assertEquals(Game.MENU, Game.state());
    }

    @Test
    public void nameEntryChangesLettersKeepsOrCancels() throws Exception {
        // Starting from PLAYER: up moves P one letter on to Q, '6' moves the cursor to the second
        // letter, and down moves L back to K, which gives QKAYER.
        MenuScreen.playerName = "PLAYER";
        int[] scores = (int[]) MenuScreen.scores.clone();
        Game.toMenu();
        Game.choose(4);
        assertEquals(Game.NAME_ENTRY, Game.state());
        Game.key('2');
        Game.key('6');
        Game.key('8');
        Game.key('5');
        assertEquals("QKAYER", MenuScreen.playerName);
        assertEquals(Game.MENU, Game.state());
        // Entry opened from the menu has no pending score, so the table stays unchanged.
        assertArrayEquals(scores, MenuScreen.scores);
        Game.choose(4);
        // Cancelling after a change keeps the name that was stored before.
        Game.key('2');
        Game.key(Game.RIGHT_SOFT);
        assertEquals("QKAYER", MenuScreen.playerName);
        assertEquals(Game.MENU, Game.state());
    }

    @Test
    public void soundSwitchesFromMenuAndIsKept() throws Exception {
        SoundManager.setEnabled(false);
        Game.toMenu();
        // The sound item, index 4, switches sound on, changes its label to SOUND ON and stays
        // selected.
        Game.choose(5);
        assertTrue(SoundManager.isEnabled());
        assertEquals("SOUND ON", items()[4]);
        assertEquals(4, MenuScreen.selectedIndex);
        // Saving and then restoring brings back the sound setting that was switched off in
        // between.
        GameEngine.saveProgress();
        SoundManager.setEnabled(false);
        Game.call("restoreProgress", new Object[0]);
        assertTrue(SoundManager.isEnabled());
        SoundManager.play(0, true);
        Object music = Game.field(SoundManager.class, "current").get(null);
        // Loading a new list of clips leaves the music that was playing no longer playing.
        SoundManager.load(new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8"});
        assertFalse(Game.field(music.getClass(), "playing").getBoolean(music));
        SoundManager.setEnabled(false);
    }

    @Test
    public void galleryShowsMessageThenRevealsPictures() throws Exception {
        Game.set("maxLevel", Integer.valueOf(1));
        Game.toMenu();
        Game.choose(6);
        assertEquals(Game.GALLERY, Game.state());
        // With maxLevel 1 the gallery shows one message, wrapped over two lines, and '5' closes
        // it.
        assertEquals("Finish a level to open the gallery", lines()[0] + " " + lines()[1]);
        Game.key('5');
        assertEquals(Game.MENU, Game.state());
        Game.set("maxLevel", Integer.valueOf(3));
        Game.toMenu();
        Game.choose(6);
        Game.frame();
        // The checked pixel has this colour only while index 2 is selected and after that frame
        // has painted. A further right press does not go past index 2.
        assertTrue(Game.pixel(10, 30) != 0xFAE678);
        Game.key('6');
        assertEquals(2, MenuScreen.selectedIndex);
        Game.frame();
        assertEquals(0xFAE678, Game.pixel(10, 30));
        Game.key('6');
        assertEquals(2, MenuScreen.selectedIndex);
        Game.key('4');
        assertEquals(1, MenuScreen.selectedIndex);
        Game.key(Game.LEFT_SOFT);
        assertEquals(Game.MENU, Game.state());
        Game.set("maxLevel", Integer.valueOf(1));
    }

    @Test
    public void aboutShowsVersionOrAsksToOpenMoreGames() throws Exception {
        Game.toMenu();
        Game.choose(7);
        assertEquals(Game.CREDITS, Game.state());
        // The credits screen's second line gives the version, and '5' closes it.
        assertTrue(lines()[1].startsWith("VERSION : "));
        Game.key('5');
        assertEquals(Game.MENU, Game.state());
        // With wapEnabled, item index 6 becomes MORE GAMES and opens a yes/no question. Answering
        // no returns to the menu, and so does answering yes, which leaves the MIDlet running. The
        // finally block switches it off again for the other tests.
        GameUtils.wapEnabled = true;
        try {
            Game.toMenu();
            assertEquals("MORE GAMES", items()[6]);
            Game.choose(7);
            assertEquals(Game.LAUNCH, Game.state());
            Game.key(Game.RIGHT_SOFT);
            assertEquals(Game.MENU, Game.state());
            Game.choose(7);
            Game.key('5');
            assertEquals(Game.MENU, Game.state());
            assertTrue(GameUtils.running);
        } finally {
            GameUtils.wapEnabled = false;
        }
    }

    @Test
    public void progressIsSavedInRecordStoreAndRead() throws Exception {
        SoundManager.setEnabled(true);
        Game.set("maxLevel", Integer.valueOf(5));
        MenuScreen.playerName = "ZED";
        MenuScreen.scores[1] = 777;
        // Saving twice leaves a single record in the bb2 store, so each save replaces the stored
        // progress.
        GameEngine.saveProgress();
        GameEngine.saveProgress();
        RecordStore store = RecordStore.openRecordStore("bb2", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        SoundManager.setEnabled(false);
        Game.set("maxLevel", Integer.valueOf(1));
        // Clearing the table first shows that restoreProgress reads the scores back from the
        // store.
        MenuScreen.setScores(null, null);
        Game.call("restoreProgress", new Object[0]);
        assertTrue(SoundManager.isEnabled());
        assertEquals(5, Game.getInt("maxLevel"));
        assertEquals("ZED", MenuScreen.playerName);
        assertEquals(777, MenuScreen.scores[1]);
        SoundManager.setEnabled(false);
        Game.set("maxLevel", Integer.valueOf(1));
    }

    @Test
    public void keyCodesGiveLivesFinishLevelOpenLevelsAndPorting() throws Exception {
        Game.play();
        // Key codes as the assertions show: 629 sets lives to 9, 53835 finishes the level, 22466
        // in the menu opens levels up to 999 and brings CONTINUE back, and 66629 opens the porting
        // screen.
        Game.keys("629");
        assertEquals(9, Game.getInt("lives"));
        Game.keys("53835");
        assertEquals(2, Game.getInt("currentLevel"));
        Game.toMenu();
        Game.keys("22466");
        assertEquals(999, Game.getInt("maxLevel"));
        assertEquals("CONTINUE", items()[0]);
        Game.keys("66629");
        assertEquals(Game.PORTING, Game.state());
        Game.key('5');
        assertEquals(Game.MENU, Game.state());
        Game.set("maxLevel", Integer.valueOf(1));
    }

    @Test
    public void phoneSettingsSetLayoutSoftKeysAndPause() throws Exception {
        java.util.Hashtable config = (java.util.Hashtable) Game.field(GameUtils.class, "config").get(null);
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        // With width 128 and height 160 from the config, updateLayout shrinks the screen and sets
        // offsetX to 24.
        config.put("EW", "128");
        config.put("EH", "160");
        config.put("CL", "1");
        config.put("CLLG", "1");
        config.put("SN", "0");
        try {
            GameUtils.canvas.updateLayout();
            assertEquals(128, GameCanvas.screenWidth);
            assertEquals(160, GameCanvas.screenHeight);
            assertEquals(24, Game.field(GameCanvas.class, "offsetX").getInt(GameUtils.canvas));
            // With these settings, the primary command counts as the right soft key, and
            // hideNotify leaves the game unpaused.
            GameUtils.canvas.commandAction((javax.microedition.lcdui.Command) Game.field(GameCanvas.class,
                    "primaryCommand").get(GameUtils.canvas), GameUtils.canvas);
            assertTrue(GameUtils.softRightHeld);
            GameUtils.resetKeys();
            GameUtils.paused = true;
            GameUtils.canvas.hideNotify();
            assertFalse(GameUtils.paused);
        } finally {
            // Puts back the pause, the config, the screen size, the offsets and the layout flag,
            // so the later tests see the usual screen.
            GameUtils.paused = true;
            config.remove("EW");
            config.remove("EH");
            config.remove("CL");
            config.remove("CLLG");
            config.remove("SN");
            GameCanvas.screenWidth = width;
            GameCanvas.screenHeight = height;
            Game.field(GameCanvas.class, "offsetX").setInt(GameUtils.canvas, 0);
            Game.field(GameCanvas.class, "offsetY").setInt(GameUtils.canvas, 0);
            Game.field(GameCanvas.class, "layoutChanged").setBoolean(GameUtils.canvas, false);
        }
    }
}
