/*
 * The rules that the jobs rest on: brick kinds, ball and paddle bounce, key combos, settings and
 * text resources, image packs, the high-score table and menu scrolling.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Each test drives one shared game, reaching its private fields and methods through the Game
 * helper, so a test that changes shared state such as random, lives, maxLevel or useSystemFont
 * puts it back before it ends.
 */
public class RulesTest {
    /**
     * A per-test limit turns a frame loop that never reaches its condition into a failure instead
     * of a hung build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class, so every test starts from whatever state the earlier
        // tests left.
        Game.start();
    }

    /**
     * Takes the grid cell at row and col and gives it a kind and hit count through setBrickState,
     * then zeroes bonus so no bonus value stays on the cell.
     */
    private static Cell brick(int row, int col, int type, int hits) throws Exception {
        Cell cell = ((Cell[][]) Game.get("cells"))[row][col];
        Game.call("setBrickState", new Object[] {Integer.valueOf(type), Integer.valueOf(hits), cell});
        cell.bonus = 0;
        return cell;
    }

    /**
     * Passes the ball and cell to hitBrick just as the game's collision step would.
     */
    private static void hit(Actor ball, Cell cell) throws Exception {
        Game.call("hitBrick", new Object[] {ball, cell});
    }

    @Test
    public void bricksTakeTheirHitsBreakOrStay() throws Exception {
        Game.level();
        Actor ball = Game.ball();
        int score = Game.getInt("score");
        // A kind-1 brick with 2 hits survives the first hit with a new sprite, brickBSprites[1],
        // and the second hit turns it into -100, the broken marker these tests check for.
        Cell two = brick(12, 0, 1, 2);
        hit(ball, two);
        assertEquals(1, two.type);
        assertSame(((Sprite[]) Game.get("brickBSprites"))[1], two.sprite);
        hit(ball, two);
        assertEquals(-100, two.type);
        Cell three = brick(12, 1, 2, 3);
        hit(ball, three);
        hit(ball, three);
        assertEquals(2, three.type);
        hit(ball, three);
        assertEquals(-100, three.type);
        // Kind 5 ignores hits: both type and hits stay as set, while kind 9 loses one hit, 5 to 4,
        // and shows explosionSprites[2].
        Cell solid = brick(12, 2, 5, 1);
        hit(ball, solid);
        assertEquals(5, solid.type);
        assertEquals(1, solid.hits);
        Cell five = brick(12, 3, 9, 5);
        hit(ball, five);
        assertEquals(9, five.type);
        assertEquals(4, five.hits);
        assertSame(((Sprite[]) Game.get("explosionSprites"))[2], five.effect);
        assertEquals(score + 6, Game.getInt("score"));
    }

    @Test
    public void brokenGreyBrickGrowsBack() throws Exception {
        Game.level();
        // A grey kind-3 brick breaks to -101 rather than -100, the first step of growing back.
        Cell grey = brick(12, 4, 3, 1);
        hit(Game.ball(), grey);
        assertEquals(-101, grey.type);
        grey.effect = null;
        // A Random whose nextInt always returns 0 makes the chance step land the same way every
        // run, so one frame moves the brick to -102; the real Random is restored straight away.
        Game.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        Game.frame();
        Game.set("random", new Random());
        assertEquals(-102, grey.type);
        // Allows at most 50 frames for the brick to return to kind 3; if it takes longer, the
        // assert below fails.
        for (int i = 0; i < 50 && grey.type != 3; i++) {
            Game.frame();
        }
        assertEquals(3, grey.type);
    }

    @Test
    public void switchBrickSetsOffLowestBombAndItsChain() throws Exception {
        Game.level();
        // Bombs of kind 8 sit in row 20 at columns 5, 6 and 8, with a plain brick above column 5
        // and a kind-4 switch far away at row 14.
        Cell bomb = brick(20, 5, 8, 1);
        Cell nextBomb = brick(20, 6, 8, 1);
        Cell plain = brick(19, 5, 6, 1);
        Cell farBomb = brick(20, 8, 8, 1);
        Cell trigger = brick(14, 0, 4, 1);
        // One hit on the switch breaks it and the plain brick and starts the column-6 bomb (-103),
        // while columns 5 and 8 stay 8; ten frames later column 6 has moved on to -104 and has lit
        // its neighbour at column 5, but column 8 stays untouched.
        hit(Game.ball(), trigger);
        assertEquals(-100, trigger.type);
        assertEquals(-100, plain.type);
        assertEquals(-103, nextBomb.type);
        assertEquals(8, farBomb.type);
        assertEquals(8, bomb.type);
        Game.frames(10);
        assertEquals(-104, nextBomb.type);
        assertEquals(-103, bomb.type);
    }

    @Test
    public void fireBallsBreakBricksAtOnceAndBigFireBallExplodes() throws Exception {
        Game.level();
        Actor ball = Game.ball();
        // Ball state 3 breaks a 3-hit brick in one hit, adding 3 to the score, and breaks a grey
        // brick to -100, so it cannot grow back.
        Game.call("setBallState", new Object[] {Integer.valueOf(3), ball});
        int score = Game.getInt("score");
        Cell three = brick(12, 0, 2, 3);
        hit(ball, three);
        assertEquals(-100, three.type);
        assertEquals(score + 3, Game.getInt("score"));
        Cell grey = brick(12, 1, 3, 1);
        hit(ball, grey);
        assertEquals(-100, grey.type);
        // In state 5 the first hit marks the centre brick detonated and breaks its neighbour while
        // the centre keeps kind 6; a second hit breaks the centre.
        Game.call("setBallState", new Object[] {Integer.valueOf(5), ball});
        Cell centre = brick(15, 5, 6, 1);
        Cell side = brick(15, 6, 6, 1);
        hit(ball, centre);
        assertTrue(centre.detonated);
        assertEquals(6, centre.type);
        assertEquals(-100, side.type);
        hit(ball, centre);
        assertEquals(-100, centre.type);
    }

    /**
     * Builds a live ball at x, y with bounds 5 and 7, speed 1 and the given velocity, so one move
     * shifts it by exactly dx, dy.
     */
    private static Actor flyingBall(int x, int y, int dx, int dy) throws Exception {
        Actor ball = (Actor) Game.call("createBall", new Object[] {Integer.valueOf(0)});
        Game.call("setBallActive", new Object[] {Boolean.TRUE, ball});
        Game.call("setBallPosition", new Object[] {Integer.valueOf(x), Integer.valueOf(y), ball});
        ball.leftBound = 5;
        ball.topBound = 7;
        ball.speed = 1;
        ball.dx = dx;
        ball.dy = dy;
        return ball;
    }

    private static boolean move(Actor ball, boolean sticky) throws Exception {
        // Returns what updateBallPhysics returns; the sticky test shows the first argument is the
        // paddle's left edge, because stickOffset 5 is ball x 120 minus 115.
        return ((Boolean) Game.call("updateBallPhysics", new Object[] {Integer.valueOf(115), Integer.valueOf(200),
                Integer.valueOf(100), Integer.valueOf(130), Boolean.valueOf(sticky), ball})).booleanValue();
    }

    @Test
    public void ballBouncesOffWallsAndPaddleByWhereItHits() throws Exception {
        // Moving left at -4 from x 8, the ball turns to +4 off the left wall, and the next move
        // keeps +4, so it does not bounce a second time.
        Actor ball = flyingBall(8, 100, -4, 0);
        move(ball, false);
        assertEquals(4, ball.dx);
        move(ball, false);
        assertEquals(4, ball.dx);
        ball = flyingBall(GameCanvas.screenWidth - 8, 100, 4, 0);
        move(ball, false);
        assertEquals(-4, ball.dx);
        ball = flyingBall(50, 10, 0, -4);
        move(ball, false);
        assertEquals(4, ball.dy);
        // A hit at the paddle's left edge (115) sends the ball back at dx -1, dy -16, while a hit
        // at 128 gives dx 6, dy -15: the further right it lands, the more sideways it goes.
        ball = flyingBall(115, 196, 0, 16);
        move(ball, false);
        assertEquals(-1, ball.dx);
        assertEquals(-16, ball.dy);
        ball = flyingBall(128, 196, 0, 16);
        move(ball, false);
        assertEquals(6, ball.dx);
        assertEquals(-15, ball.dy);
        // With sticky on, the ball stops being launched and remembers its place on the paddle, 120
        // - 115 = 5.
        ball = flyingBall(120, 196, 0, 16);
        move(ball, true);
        assertFalse(ball.launched);
        assertEquals(5, ball.stickOffset);
        // Falling past the bottom, the first move still returns false; the second returns true and
        // hides the ball.
        ball = flyingBall(60, GameCanvas.screenHeight - 2, 0, 16);
        assertFalse(move(ball, false));
        assertTrue(move(ball, false));
        assertFalse(ball.visible);
    }

    @Test
    public void keyCombosNeedTheWholeSequenceInTheRightState() throws Exception {
        Game.play();
        int lives = Game.getInt("lives");
        // "639" matches no combo and changes nothing, while the full "6629" sets lives to 9, and
        // lives is then put back.
        Game.keys("639");
        Game.keys("6629");
        assertEquals(9, Game.getInt("lives"));
        Game.set("lives", Integer.valueOf(lives));
        Game.keys("22466");
        // In play, "22466" leaves maxLevel at 1, and in the menu "629" leaves lives unchanged.
        assertEquals(1, Game.getInt("maxLevel"));
        Game.toMenu();
        Game.keys("629");
        assertEquals(lives, Game.getInt("lives"));
    }

    @Test
    public void settingsAndTextsParseWithDefaults() throws Exception {
        // Puts test keys straight into the private config table that GameUtils reads.
        Hashtable config = (Hashtable) Game.field(GameUtils.class, "config").get(null);
        config.put("T1", "-6");
        config.put("T2", "soft");
        config.put("T3", "0");
        // "-6" parses to -6 and "soft" falls back to the default 3; as booleans, "0" is false,
        // "soft" takes its default, and "-6" counts as true.
        assertEquals(-6, GameUtils.getConfigInt("T1", 3));
        assertEquals(3, GameUtils.getConfigInt("T2", 3));
        assertFalse(GameUtils.getConfigBoolean("T3", true));
        assertTrue(GameUtils.getConfigBoolean("T2", true));
        assertTrue(GameUtils.getConfigBoolean("T1", false));
        // A missing text key comes back wrapped in percent signs.
        assertEquals("%MISSING%", GameUtils.getText("MISSING"));
        assertEquals("PRESS ANY KEY", GameUtils.getText("ANYKEY"));
        // An empty field between two separators is kept, and a string without the separator comes
        // back as a single piece.
        assertArrayEquals(new String[] {"a", "", "b"}, GameUtils.splitString("a;;b", ';'));
        assertArrayEquals(new String[] {"ab"}, GameUtils.splitString("ab", ';'));
        // readLine strips each CRLF and returns null once the stream ends.
        DataInputStream lines = new DataInputStream(new ByteArrayInputStream("ab\r\ncd\r\n".getBytes()));
        assertEquals("ab", GameUtils.readLine(lines, false));
        assertEquals("cd", GameUtils.readLine(lines, false));
        assertNull(GameUtils.readLine(lines, false));
        // loadText returns the resource's text, or an empty string when it is missing.
        assertEquals("pad30;pad35;pad40", GameUtils.loadText("bigger"));
        assertEquals("", GameUtils.loadText("missing"));
        // Switching off the system font makes loadFonts use the bitmap fonts; the finally block
        // turns it back on even if an assert fails.
        Field systemFont = Game.field(GameUtils.class, "useSystemFont");
        systemFont.setBoolean(null, false);
        try {
            GameUtils.loadFonts();
            assertEquals(12, GameUtils.fontHeight());
            // font_0.fnt: A 7, '.' (first glyph, the space) 3; font_1.fnt: b 6, c 6; spacing 1
            assertEquals(8 + 7 + 4 + 7, GameUtils.getTextWidth("Ab c"));
            Game.toMenu();
            // The canvas swallows paint errors, so the menu is painted here directly.
            Game.frame();
            GameEngine.paintFrame();
        } finally {
            systemFont.setBoolean(null, true);
        }
    }

    @Test
    public void imagePacksGiveSizesTurnsAndFrames() throws Exception {
        // Sizes come from the image packs: b_flash frames are 14 by 8, the turned t1_L_dn is 16 by
        // 5, and an unknown name gives null.
        Sprite brick = Sprite.fromImage("b_flash");
        assertEquals(14, brick.frameWidth);
        assertEquals(8, brick.frameHeight);
        Sprite turned = Sprite.fromImage("t1_L_dn");
        assertEquals(16, turned.frameWidth);
        assertEquals(5, turned.frameHeight);
        assertNull(Sprite.fromImage("missing"));
        Image piece = Sprite.loadFrame("p2", "dop");
        assertEquals(88, piece.getWidth());
        assertEquals(110, piece.getHeight());
        assertNull(Sprite.loadFrame("missing", "dop"));
        // fromList reads the "bigger" text, pad30;pad35;pad40, into frame widths 30, 35 and 40.
        Sprite paddle = Sprite.fromList("bigger");
        assertArrayEquals(new int[] {30, 35, 40}, paddle.frameWidths);
        assertEquals(2, Sprite.fromList("flames2").frameNames.length);
        // The turned sprite is drawn onto a blank image and two pixels are read back, one at
        // (15,4) and one at (4,15): the first must have the sprite's colour and the second must
        // still be white, which shows which way it was turned.
        Image image = Image.createImage(30, 30);
        turned.drawTo(0, 0, image.getGraphics());
        int[] rgb = new int[2];
        image.getRGB(rgb, 0, 1, 15, 4, 1, 1);
        image.getRGB(rgb, 1, 1, 4, 15, 1, 1);
        assertEquals(0x787882, rgb[0] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[1] & 0xFFFFFF);
    }

    @Test
    public void highScoreTableTakesOnlyBetterScoresInOrder() throws Exception {
        // With no stored scores, prepareScores fills the default table from 500 down to 100.
        MenuScreen.setScores(null, null);
        MenuScreen.prepareScores();
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, MenuScreen.scores);
        // 100 only ties the lowest entry and does not count, while 250 does.
        assertFalse(MenuScreen.isHighScore(100));
        assertTrue(MenuScreen.isHighScore(250));
        MenuScreen.playerName = "ANN";
        MenuScreen.show(new String[] {"NAME"}, 4);
        // Even when the name entry is cancelled with the right soft key, ANN's 250 goes in at
        // index 3 and 100 drops off the end.
        GameUtils.canvas.keyPressed(Game.RIGHT_SOFT);
        MenuScreen.update();
        assertTrue(MenuScreen.cancelled);
        assertArrayEquals(new int[] {500, 400, 300, 250, 200}, MenuScreen.scores);
        assertEquals("ANN", MenuScreen.names[3]);
        MenuScreen.show(new String[] {"NAME"}, 4);
        // A second entry closed with '5' leaves the table as it was.
        GameUtils.canvas.keyPressed('5');
        MenuScreen.update();
        assertArrayEquals(new int[] {500, 400, 300, 250, 200}, MenuScreen.scores);
        // Clears the pressed keys so they do not carry into the next test.
        GameUtils.resetKeys();
    }

    @Test
    public void longMenuScrollsWithHighlightAndWraps() throws Exception {
        // Raising maxLevel makes the menu the 9 rows used here, more than can be shown at once.
        Game.set("maxLevel", Integer.valueOf(3));
        Game.toMenu();
        int rows = ((Integer) Game.callMenu("visibleRows", 9)).intValue();
        assertTrue(rows < 9);
        // Eight presses of '8' reach the last row, and the offset keeps it on the bottom visible
        // line; with 6 visible rows the offset would be 3, showing rows 3 to 8.
        for (int i = 0; i < 8; i++) {
            Game.key('8');
        }
        assertEquals(8, MenuScreen.selectedIndex);
        assertEquals(9 - rows, MenuScreen.scrollOffset);
        // Moving down from the last row wraps to the top and resets the scroll, and '2' from the
        // top wraps back to row 8.
        Game.key('8');
        assertEquals(0, MenuScreen.selectedIndex);
        assertEquals(0, MenuScreen.scrollOffset);
        Game.key('2');
        assertEquals(8, MenuScreen.selectedIndex);
        Game.set("maxLevel", Integer.valueOf(1));
    }
}
