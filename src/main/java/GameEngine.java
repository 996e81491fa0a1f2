/*
 * Runs a brick-breaking game on a MIDP device as one state machine held in static fields:
 * initialize loads images, sounds and saved progress and fits the 11 by 21 brick grid to the
 * screen, updateFrame moves the paddle, balls, bullets, bonuses and monsters and switches states,
 * and paintFrame draws what the current state needs. Bricks are painted once into an offscreen
 * image over the level picture and repainted cell by cell when they change, so each frame copies
 * that image and draws only moving things on top. Ball positions are kept in 1/16 pixel fixed
 * point and tested against brick borders along five sample lines per step. changeState keeps
 * stacks of states and menu positions so nested screens return to where they came from, and
 * saveProgress and restoreProgress keep sound, furthest level, player name and high scores in a
 * record store. initialize must run before the other methods, since it creates the images, pools
 * and cells they all use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static and shared, though initialize and updateFrame are instance methods, so
 * every instance works on the same game.
 */
public final class GameEngine {

	private static final int     LOADING = 0;

	private static final int     LEVEL = 1;

	private static final int     LEVEL_COMPLETE = 2;

	/**
	 * A transient state: changeState resets the round, then at once switches to LEVEL with the bar
	 * full, so state never stays RESTART.
	 */
	private static final int     RESTART = 3;

	private static final int     PLAYING = 4;

	private static final int     GAME_OVER = 5;

	/**
	 * Entered when the last ball in play is gone; after splashMillis updateFrame goes on to
	 * GAME_OVER or RESTART depending on lives.
	 */
	private static final int     LOST_BALL = 6;

	private static final int     MENU = 8;

	private static final int     INGAME_MENU = 9;

	private static final int     STORY = 10;

	private static final int     HIGHSCORES = 11;

	private static final int     NAME_ENTRY = 12;

	private static final int     CREDITS = 13;

	private static final int     LAUNCH = 14;

	private static final int     EXIT = 15;

	private static final int     PORTING = 16;

	private static final int     GALLERY = 17;

	/**
	 * Speeds are multipliers of a direction vector in 1/16 pixel units, set from the screen size
	 * in initialize; a ball moves dx*speed/16 pixels across per step.
	 */
	private static int     ballSpeed;

	private static int     bulletSpeed;

	private static int     bombSpeed;

	private static int     shardSpeed;

	private static int     basePaddleSpeed;

	/**
	 * Shared by randomInt for monster spawns, sparkles, bombs and brick bonuses.
	 */
	private static Random    random = new Random();

	/**
	 * One of the state constants above; changed through changeState, which also rebuilds the menu
	 * and sounds for the new state.
	 */
	private static int     state = LOADING;

	/**
	 * Percent shown by the loading bar: 1 to 100 draws a partial bar, 101 marks loading done and
	 * shows the blinking prompt, and 0 in LEVEL means the level is not loaded yet and only its
	 * number is shown.
	 */
	private static int     loadProgress = 0;

	/**
	 * States to go back to; a push with changeState mode 0 is undone by mode 1, and peekState
	 * reads the top without removing it.
	 */
	private static Vector   stateStack = new Vector();

	/**
	 * Parallel to scrollStack: each save pushes the menu selection here and its scroll offset
	 * there, and both are popped together at the end of changeState.
	 */
	private static Vector   selectionStack = new Vector();

	private static Vector   scrollStack = new Vector();

	/**
	 * Fixed pool of 32 balls; compactBalls keeps the visible ones at the front, and split balls
	 * reuse the hidden slots after them.
	 */
	private static Actor[]  ballPool;

	private static int     ballPoolSize = 32;

	/**
	 * Lost in loseBall and when a monster catches the only ball; GAME_OVER follows once LOST_BALL
	 * finds it at zero or below.
	 */
	private static int     lives = 5;

	/**
	 * Three monster slots; a hidden slot may spawn a new monster in moveEnemies.
	 */
	private static Actor[]  enemyPool;

	private static int     enemyPoolSize = 3;

	/**
	 * Highest level reached; it grows in changeState, is saved in the record store and, when above
	 * 1, adds CONTINUE to the main menu and opens the gallery.
	 */
	private static int     maxLevel;

	private static int     currentLevel;

	/**
	 * Scratch results of intersectsEdge, in 1/16 pixel units: the point where the current sample
	 * line crosses the tested border.
	 */
	private static int     hitX = 0;

	private static int     hitY = 0;

	/**
	 * Start (edge*1) and end (edge*2) points of the five sample lines a moving ball is swept
	 * along, rebuilt for each ball in moveBalls.
	 */
	private static int[]     edgeX1 = new int[5];

	private static int[]     edgeY1 = new int[5];

	private static int[]     edgeX2 = new int[5];

	private static int[]     edgeY2 = new int[5];

	/**
	 * Per sample line, the nearest border crossing found so far and the cell it belongs to.
	 */
	private static int[]     contactX = new int[5];

	private static int[]     contactY = new int[5];

	private static int[]     contactCol = new int[5];

	private static int[]     contactRow = new int[5];

	/**
	 * Squared distance from the line start to its stored contact, in 1/16 pixel units, so the
	 * nearest crossing can win.
	 */
	private static int[]     contactDist = new int[5];

	/**
	 * True while a line has crossed no brick border this step; moveBalls resets all five before
	 * testing.
	 */
	private static boolean[]    noContact = new boolean[5];

	/**
	 * True when the stored contact is on a vertical border, which makes placeBallInCell flip dx
	 * instead of dy.
	 */
	private static boolean[]    contactVertical = new boolean[5];

	private static Sprite    lifeIcon;

	/**
	 * Indexed by ball look: 0 to 2 are small, normal and big balls, 3 to 5 the burning versions of
	 * the same sizes.
	 */
	private static Sprite[]   ballSprites = new Sprite[6];

	private static Sprite    bulletSprite;

	private static Sprite    bombSprite;

	/**
	 * Indexed by bonus kind 1 to 12; kind 0 means no bonus, so slot 0 stays null.
	 */
	private static Sprite[]   bonusSprites = new Sprite[13];

	private static Sprite[]   monsterSprites = new Sprite[3];

	/**
	 * Set each frame from the drawn paddle or shrink/grow animation frame, and used for movement
	 * limits and ball bounces.
	 */
	private static int     paddleWidth = 30;

	private static int     paddleGapBelow = 5;

	private static int     paddleLift = 12;

	/**
	 * Paddle centre, not its left edge: it is drawn at paddleX minus half the sprite width.
	 * Subtraction binds before the shift, so on a 240 pixel screen this starts at (240 - 30) / 2 =
	 * 105.
	 */
	private static int     paddleX = GameCanvas.screenWidth - paddleWidth >> 1;

	/**
	 * Top of the paddle, where balls bounce and bonuses are caught.
	 */
	private static int     paddleY = GameCanvas.screenHeight - paddleGapBelow - paddleLift;

	/**
	 * Pixels moved per update while a direction key is held; doubled by the turbo bonus and reset
	 * in setPaddleMode(0).
	 */
	private static int     currentPaddleSpeed = 3;

	/**
	 * Last mode given to setPaddleMode; below 5 the mode changes the paddle size, so its animation
	 * is drawn in place of the paddle.
	 */
	private static int     paddleMode = 0;

	/**
	 * Paddle size step: 0 short, 1 normal, 2 wide, changed by one step per size bonus.
	 */
	private static int     paddleVariant = 1;

	private static boolean    flamesActive = false;

	/**
	 * Number of balls in play, not counting balls held by monsters; loseBall takes a life when it
	 * falls to zero.
	 */
	private static int     extraBalls = 0;

	/**
	 * Set by bonus 1; lets fire shoot a pair of bullets once the armed animation has finished.
	 */
	private static boolean    armed = false;

	private static Sprite    shrinkIcon;

	private static Sprite    unshrinkIcon;

	private static Sprite    biggerIcon;

	private static Sprite    unbiggerIcon;

	private static Sprite    armedIcon;

	private static Sprite    unarmedIcon;

	private static Sprite    turboIcon;

	private static Sprite    unturboIcon;

	/**
	 * Animation played by the last setPaddleMode call; bonusAnimating stays true until it wraps.
	 */
	private static Sprite    currentBonusIcon;

	private static Sprite    flames1;

	private static Sprite    flames2;

	private static Sprite    gilzLeft;

	private static Sprite    gilzRight;

	private static Sprite    clueIcon;

	private static Sprite    exitIcon;

	/**
	 * Set by bonus 2; balls landing on the paddle then stick to it until fire is pressed.
	 */
	private static boolean    clueActive = false;

	private static Sprite    turboPaddle;

	private static Sprite    armedPaddle;

	private static Sprite    unturboPaddle;

	private static Sprite    shortPaddle;

	private static Sprite    normalPaddle;

	private static Sprite    widePaddle;

	/**
	 * Current paddle image, one of shortPaddle, normalPaddle or widePaddle.
	 */
	private static Sprite    paddleSprite;

	/**
	 * Drawn under the paddle; its width is also the paddle's width for catching the monster bomb.
	 */
	private static Sprite    paddleShadowSprite;

	/**
	 * Three slots for falling bonuses; a slot with kind 0 is free.
	 */
	private static Actor[]  fallingBonuses;

	/**
	 * True while a paddle change animation plays; bonuses caught in that time are dropped without
	 * effect.
	 */
	private static boolean    bonusAnimating = false;

	/**
	 * Set by a step to the right or left and cleared when the trailing flame is drawn, so flames
	 * show only on frames after a move.
	 */
	private static boolean    flamesLeftPending = false;

	private static boolean    flamesRightPending = false;

	/**
	 * Bullets in flight, or null; they are the same objects as leftPaddleBall and rightPaddleBall,
	 * and a new pair can be shot only when both are null.
	 */
	private static Actor   attachedBallLeft = null;

	private static Actor   attachedBallRight = null;

	/**
	 * Reused bullet objects created once in initialize.
	 */
	private static Actor   leftPaddleBall;

	private static Actor   rightPaddleBall;

	/**
	 * Single bomb dropped by kind 1 monsters; launched marks it as falling.
	 */
	private static Actor   bombBall;

	/**
	 * Where the gilz animations are drawn, fixed at the moment the bullets are fired.
	 */
	private static int     gilzLeftX;

	private static int     gilzLeftY;

	private static int     gilzRightX;

	private static int     gilzRightY;

	private static boolean    gilzActive = false;

	/**
	 * Brick grid indexed [row][column]; each Cell keeps its pixel corner, type, remaining hits,
	 * bonus and effect animation.
	 */
	private static Cell[][]   cells;

	/**
	 * Hits still needed to clear the level, over all bricks but types 3 and 5; when it reaches 0
	 * updateFrame recounts before ending the level.
	 */
	private static int     pendingBricks = 0;

	private static int     score = 0;

	private static int     gridColumns = 11;

	private static int     gridRows = 21;

	/**
	 * Cell size in pixels, replaced in initialize by the brick sprite size plus one.
	 */
	private static int     cellWidth = 15;

	private static int     cellHeight = 9;

	/**
	 * Grid origin on screen; initialize centres the grid horizontally and may move gridTop to fit
	 * the paddle.
	 */
	private static int     gridLeft = 6;

	private static int     gridTop = 7;

	/**
	 * Extra space between cells, added to each cell size in every pixel and grid conversion.
	 */
	private static int     columnGap = 0;

	private static int     rowGap = 0;

	private static int     gridWidth;

	private static int     gridHeight;

	// one letter per brick kind in the level file
	private static String   brickCodes = "abcdefghij";

	/**
	 * Offscreen picture used by the play screen: the level background with the side tiles and all
	 * bricks painted in, copied to the screen each frame; on menus it holds the splash picture.
	 */
	private static Image    splashImage;

	/**
	 * Level picture without bricks; drawBrick copies from it to erase a brick from splashImage.
	 */
	private static Image    backgroundImage;

	private static Graphics   splashGraphics;

	private static Graphics   backgroundGraphics;

	private static Sprite[]   tileSprites = new Sprite[4];

	private static Sprite[]   tileShadowSprites = new Sprite[4];

	private static Sprite    levelDownSprite;

	/**
	 * Indexed by brick type 3 to 9, with slot 0 holding the flash shown for type -100; types 1 and
	 * 2 take their images from brickBSprites and brickCSprites.
	 */
	private static Sprite[]   brickSprites = new Sprite[10];

	/**
	 * Damage steps of type 1 bricks, chosen as 2 - hits; brickCSprites does the same for type 2
	 * with 3 - hits.
	 */
	private static Sprite[]   brickBSprites = new Sprite[2];

	private static Sprite[]   brickCSprites = new Sprite[3];

	/**
	 * Damage pieces painted over a type 9 brick, one fewer for each hit taken.
	 */
	private static Sprite[]   brickDSprites = new Sprite[4];

	/**
	 * Cell effects: 0 a type 3 brick vanishing, 1 it reappearing, 2 a sparkle, 3 a detonation.
	 */
	private static Sprite[]   explosionSprites = new Sprite[4];

	/**
	 * Requests a full repaint of screens that paint only on demand; paintFrame clears it after a
	 * paint and sets it again after a second without one.
	 */
	private static boolean    redraw = true;

	/**
	 * Milliseconds of frames since the last full repaint.
	 */
	private static int     redrawTimer = 0;

	private static boolean    paused = false;

	/**
	 * Must run before any other method: it sizes speeds and the grid to the screen, loads every
	 * image and sound, restores saved progress and opens the main menu, showing each stage on the
	 * loading bar.
	 */
	public final void initialize() {

		// Speeds grow with the screen. For a 240 by 320 screen: ball 1 + 2 = 3, bullet 3 + 5 = 8,
		// bomb 1 + 5 = 6, falling bonus 1 + 1 = 2, paddle 1 + 3 = 4.
		ballSpeed = 1 + (GameCanvas.screenHeight >>> 7);

		bulletSpeed = 3 + (GameCanvas.screenHeight >>> 6);

		bombSpeed = 1 + (GameCanvas.screenHeight >>> 6);

		shardSpeed = 1 + (GameCanvas.screenHeight >>> 8);

		currentPaddleSpeed = basePaddleSpeed = 1 + (GameCanvas.screenWidth >>> 6);

		state = LOADING;

		splashImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);

		splashGraphics = splashImage.getGraphics();

		splashGraphics.drawImage(Sprite.loadImage("splash"), 0, 0, 20);

		showProgress(5, true);

		int unit;
		// Same unit paintFrame uses for the progress frame, at least 1. The logo is drawn with
		// anchor 40 (BOTTOM|RIGHT) just above the frame, whose top is 9 units above the bottom;
		// with width 240, unit 3, its bottom sits 28 pixels above the screen bottom.
		if ((unit = GameCanvas.screenWidth >> 6) < 1) {

			unit = 1;
		}

		splashGraphics.drawImage(Sprite.loadFrame("bb2", "dop"), GameCanvas.screenWidth, GameCanvas.screenHeight - ((unit << 1) + unit) * 3 - 1, 40);

		showProgress(10, true);

		backgroundImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);

		backgroundGraphics = backgroundImage.getGraphics();

		showProgress(20, true);

		SoundManager.load(new String[] {
			"0", "1", "2", "3", "4", "5", "6", "7", "8"
		});

		showProgress(30, true);

		// Runs before the menu is built, since the menu depends on the restored maxLevel and sound
		// setting.
		restoreProgress();

		showProgress(40, true);

		Sprite.loadAll();

		showProgress(50, true);

		MenuScreen.setColors(GameUtils.getConfigInt("PCT", 2992383), GameUtils.getConfigInt("PCB", 3362724), GameUtils.getConfigInt("PCF", 16753942));

		showProgress(60, true);

		lifeIcon = Sprite.fromImage("lifeIcon");

		ballSprites[0] = Sprite.fromImage("ballSmall");

		ballSprites[1] = Sprite.fromImage("ball1");

		ballSprites[2] = Sprite.fromImage("ballBig");

		bulletSprite = Sprite.fromImage("bullet");

		bombSprite = Sprite.fromList("bomba-monstr");

		bombSprite.reset();

		ballSprites[3] = Sprite.fromList("ballFireSmall");

		ballSprites[4] = Sprite.fromList("ballFire");

		ballSprites[5] = Sprite.fromList("ballFireBig");

		for (int i = 0; i <= 2; i++) {

			monsterSprites[i] = Sprite.fromList("monst" + i);
		}

		// Bonus kind 0 means none, so the table starts at 1.
		bonusSprites[0] = null;

		for (int i = 1; i < 13; i++) {

			bonusSprites[i] = Sprite.fromImage("bon" + i);
		}

		ballPool = new Actor[ballPoolSize];

		enemyPool = new Actor[enemyPoolSize];

		fallingBonuses = new Actor[3];

		// createBall(3) makes a falling bonus holder whose kind is reset to 0, so each slot starts
		// free.
		for (int i = 0; i < 3; i++) {

			fallingBonuses[i] = createBall(3);
		}

		gilzActive = false;

		leftPaddleBall = createBall(1);

		rightPaddleBall = createBall(1);

		// The bomb falls straight down: dy 16 with dx 0 moves it bombSpeed pixels per advance.
		bombBall = createBall(2);

		bombBall.dy = 16;

		bombBall.dx = 0;

		for (int i = 0; i < ballPoolSize; i++) {

			ballPool[i] = createBall(0);
		}

		showProgress(70, true);

		// Types 1 and 2 use their own damage tables, so slots 1 and 2 are not filled here.
		brickSprites[0] = Sprite.fromImage("b_flash");

		brickSprites[3] = Sprite.fromImage("b3_0");

		for (int i = 4; i < 8; i++) {

			brickSprites[i] = Sprite.fromImage("b" + i);
		}

		brickSprites[8] = Sprite.fromImage("b8_0");

		brickSprites[9] = Sprite.fromImage("b9_0");

		for (int i = 0; i < 2; i++) {

			brickBSprites[i] = Sprite.fromImage("b1_" + i);
		}

		for (int i = 0; i < 3; i++) {

			brickCSprites[i] = Sprite.fromImage("b2_" + i);
		}

		for (int i = 0; i < 4; i++) {

			brickDSprites[i] = Sprite.fromImage("b9_p" + i);
		}

		// Cells are one pixel larger than a brick. If the grid plus margins on both sides exceeds
		// the screen by more than 2 pixels, every cell loses one pixel. Example: 20 pixel bricks
		// give 21 wide cells and a 231 wide grid; 231 + 12 > 242 on a 240 screen, so cells become
		// 20, the grid 220 and gridLeft (240 - 220) / 2 = 10.
		cellWidth = brickSprites[0].frameWidth + 1;

		gridWidth = (cellWidth + columnGap) * gridColumns;

		if (gridWidth + (gridLeft << 1) > GameCanvas.screenWidth + 2) {

			cellWidth--;

			gridWidth -= gridColumns;
		}

		gridLeft = GameCanvas.screenWidth - gridWidth >> 1;

		// Same one pixel fitting for height, checked against the grid top and the paddle lift.
		cellHeight = brickSprites[0].frameHeight + 1;

		gridHeight = (cellHeight + rowGap) * gridRows;

		if (gridHeight + gridTop + paddleLift > GameCanvas.screenHeight + 2) {

			cellHeight--;

			gridHeight -= gridRows;
		}

		// If grid, paddle and a ball's height still do not fit, the grid is moved up (but kept
		// between -2 and 7) and the paddle lift cut to what remains.
		if (gridHeight + gridTop + paddleLift + paddleGapBelow + (ballPool[0].radius << 1) > GameCanvas.screenHeight) {

			gridTop = Math.max(-2, Math.min(7, GameCanvas.screenHeight - gridHeight - paddleLift - paddleGapBelow - (ballPool[0].radius << 1)));

			paddleLift = Math.min(12, GameCanvas.screenHeight - gridHeight - gridTop - paddleGapBelow - (ballPool[0].radius << 1));
		}

		showProgress(75, true);

		// Each cell is created once with its pixel corner and indices; later levels only change
		// its type, hits and sprites.
		cells = new Cell[gridRows][gridColumns];

		int top = gridTop;

		for (int row = 0; row < gridRows; row++) {

			int left = gridLeft;

			for (int column = 0; column < gridColumns; column++) {

				cells[row][column] = new Cell(left, top, column, row);

				left += cellWidth + columnGap;
			}

			top += cellHeight + rowGap;
		}

		gridWidth = (cellWidth + columnGap) * gridColumns;

		gridHeight = (cellHeight + rowGap) * gridRows;

		for (int i = 0; i < 4; i++) {

			tileSprites[i] = Sprite.fromImage("t" + (i + 1) + "_L");

			tileShadowSprites[i] = Sprite.fromImage("t" + (i + 1) + "_L_mr");
		}

		levelDownSprite = Sprite.fromImage("t1_L_dn");

		explosionSprites[0] = Sprite.fromList("b3dis");

		explosionSprites[1] = Sprite.fromList("b3app");

		explosionSprites[2] = Sprite.fromList("iskra");

		explosionSprites[3] = Sprite.fromList("detonation");

		showProgress(80, true);

		for (int i = 0; i < enemyPoolSize; i++) {

			enemyPool[i] = new Actor();
		}

		score = 0;

		showProgress(90, true);

		flames1 = Sprite.fromList("flames");

		flames2 = Sprite.fromList("flames2");

		biggerIcon = Sprite.fromList("bigger");

		unbiggerIcon = Sprite.fromList("debigger");

		armedIcon = Sprite.fromList("armed");

		unarmedIcon = Sprite.fromList("dearmed");

		turboIcon = Sprite.fromList("turbo");

		unturboIcon = Sprite.fromList("deturbo");

		shrinkIcon = Sprite.fromList("small");

		unshrinkIcon = Sprite.fromList("desmall");

		clueIcon = Sprite.fromList("Clue");

		exitIcon = Sprite.fromList("exit");

		exitIcon.wrapped = true;

		// Paddle images are the first frames of the matching change animations, so an animation
		// ends on the same picture as the paddle it leaves.
		turboPaddle = Sprite.fromImage(turboIcon.frameNames[0]);

		unturboPaddle = Sprite.fromImage(unturboIcon.frameNames[0]);

		armedPaddle = Sprite.fromImage(unarmedIcon.frameNames[0]);

		shortPaddle = Sprite.fromImage(unshrinkIcon.frameNames[0]);

		normalPaddle = Sprite.fromImage(biggerIcon.frameNames[0]);

		widePaddle = Sprite.fromImage(unbiggerIcon.frameNames[0]);

		paddleSprite = normalPaddle;

		// In normal mode the shadow under the paddle is the first turbo frame; turbo mode swaps in
		// unturboPaddle.
		paddleShadowSprite = turboPaddle;

		gilzLeft = Sprite.fromList("gilzLeft1");

		gilzRight = Sprite.fromList("gilzRight1");

		currentBonusIcon = unshrinkIcon;

		// Bullets vanish at this height; pool balls bounce off the grid's left and top edges, the
		// right edge mirrored from the left.
		leftPaddleBall.topBound = gridTop;

		rightPaddleBall.topBound = gridTop;

		for (int i = 0; i < ballPoolSize; i++) {

			ballPool[i].leftBound = gridLeft;

			ballPool[i].topBound = gridTop;
		}

		showProgress(100, true);

		// Mode 2 clears the stacks, so the main menu is the bottom screen.
		changeState(MENU, 2);
	}

	/**
	 * draw false skips the redraw, but the short sleep still happens.
	 */
	private static void showProgress(int percent, boolean draw) {

		if (draw) {

			redraw = true;

			loadProgress = percent;

			GameUtils.canvas.refresh();
		}

		// The sleep runs even with draw false; a drawn percent also marks the screen for a full
		// repaint.
		GameUtils.sleepMillis(GameUtils.frameTime >> 2);
	}

	public static void paintFrame() {

		// Draws the current state onto GameCanvas.graphics, and ends by updating the full repaint
		// timer.
		switch (state) {

		case LOADING:

		case GALLERY:

			if (redraw) {

				// Without unlocked levels the gallery shows only the message set up by
				// changeState.
				if (maxLevel <= 1 && state == GALLERY) {

					GameCanvas.graphics.drawImage(backgroundImage, 0, 0, 20);

					MenuScreen.paint();

					break;
				}

				// While a gallery picture loads, a bar inside a frame shows loadProgress. Width
				// 240 gives unit 3 and frame size 9, so the bar starts at x 15, is 240 - 18 - 12 =
				// 210 wide and 6 high, and at 50 percent fills 105 pixels.
				if (loadProgress > 0 && loadProgress <= 100) {

					GameCanvas.graphics.drawImage(splashImage, 0, 0, 20);

					int bkColor = GameUtils.getConfigInt("PCT", 2992383);

					int frameColor = GameUtils.getConfigInt("PCF", 16753942);

					int unit;
					if ((unit = GameCanvas.screenWidth >> 6) < 1) {

						unit = 1;
					}

					int frameSize = (unit << 1) + unit;

					int progressOffset = frameSize + (unit << 1);

					int progressY = GameCanvas.screenHeight - frameSize * 3 + (unit << 1);

					int progressWidth = GameCanvas.screenWidth - (frameSize << 1) - (unit << 2);

					int progressHeight = (frameSize << 1) - (unit << 2);

					GameCanvas.drawFrame(frameSize, GameCanvas.screenHeight - frameSize * 3, GameCanvas.screenWidth - (frameSize << 1), frameSize << 1, unit, bkColor, frameColor);

					GameCanvas.graphics.setColor(frameColor);

					GameCanvas.graphics.fillRect(progressOffset, progressY, progressWidth * loadProgress / 100, progressHeight);

					break;
				}

				// Loading done: the finished picture is shown with soft key labels; NEXT appears
				// only while a later picture is available.
				loadProgress = 0;

				GameCanvas.graphics.drawImage(backgroundImage, 0, 0, 20);

				GameUtils.drawText(GameUtils.getText("MENU"), 0, GameCanvas.screenHeight, 36);

				if (MenuScreen.selectedIndex < maxLevel - 1) {

					GameUtils.drawText(GameUtils.getText("NEXT"), GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
				}
			}

			break;

		case LEVEL:

			if (redraw) {

				GameCanvas.graphics.drawImage(backgroundImage, 0, 0, 20);
			}

			// Box size is a sixteenth of the screen width, grown to fit the font; unit is a
			// quarter of it, at least 1.
			if (loadProgress > 0) {

				String text = GameUtils.getText("ANYKEY");

				long blink = GameUtils.splashMillis >> 2;

				int bkColor = GameUtils.getConfigInt("PCT", 2992383);

				int frameColor = GameUtils.getConfigInt("PCF", 16753942);

				int boxSize;

				int unit;
				if ((unit = (boxSize = GameCanvas.screenWidth >> 4) >> 2) < 1) {

					unit = 1;
				}

				if (boxSize < GameUtils.fontHeight() + (unit << 2)) {

					boxSize = GameUtils.fontHeight() + (unit << 2);
				}

				int barX = boxSize + (unit << 1);

				int barY = GameCanvas.screenHeight - boxSize * 3 + (unit << 1);

				int barWidth = GameCanvas.screenWidth - (boxSize << 1) - (unit << 2);

				int barHeight = (boxSize << 1) - (unit << 2);

				GameCanvas.drawFrame(boxSize, GameCanvas.screenHeight - boxSize * 3, GameCanvas.screenWidth - (boxSize << 1), boxSize << 1, unit, bkColor, frameColor);

				GameCanvas.graphics.setColor(frameColor);

				// During loading the blink clock is reset, so the prompt's blink starts when the
				// bar first shows full.
				if (loadProgress <= 100) {

					GameCanvas.graphics.fillRect(barX, barY, barWidth * loadProgress / 100, barHeight);

					GameUtils.stateTime = 0L;
				} else {

					GameCanvas.graphics.fillRect(barX, barY, barWidth, barHeight);

					if (GameUtils.stateTime == 0L) {

						GameUtils.stateTime = System.currentTimeMillis();
					}

					// The prompt blinks, staying on for one quarter of splashMillis and off for the
					// next.
					if (((System.currentTimeMillis() - GameUtils.stateTime) / blink) % 2L == 0L) {

						GameUtils.drawText(text, barX + (barWidth >> 1), barY + (barHeight >> 1), 65);
					}
				}
			} else {

				// Level not loaded yet: only its number is shown, and fire or the right soft key
				// starts loading in updateFrame.
				GameUtils.drawTextOn(GameCanvas.graphics, GameUtils.getText("LEVEL") + " " + currentLevel, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
			}

			GameUtils.drawTextOn(GameCanvas.graphics, GameUtils.getText("MENU"), 0, GameCanvas.screenHeight, 36);

			break;

		case LEVEL_COMPLETE:

		case PLAYING:

		case LOST_BALL:

			// splashImage already holds background and bricks, so only moving things and the
			// status line are drawn over it.
			GameCanvas.graphics.drawImage(splashImage, 0, 0, 20);

			// While paused, the board is covered by the same box as the level prompt with a
			// blinking PAUSE.
			if (paused) {

				String text = GameUtils.getText("PAUSE");

				long blink = GameUtils.splashMillis >> 2;

				int bkColor = GameUtils.getConfigInt("PCT", 2992383);

				int frameColor = GameUtils.getConfigInt("PCF", 16753942);

				int boxSize;

				int unit;
				if ((unit = (boxSize = GameCanvas.screenWidth >> 4) >> 2) < 1) {

					unit = 1;
				}

				if (boxSize < GameUtils.fontHeight() + (unit << 2)) {

					boxSize = GameUtils.fontHeight() + (unit << 2);
				}

				int barX = boxSize + (unit << 1);

				int barY = GameCanvas.screenHeight - boxSize * 3 + (unit << 1);

				int barWidth = GameCanvas.screenWidth - (boxSize << 1) - (unit << 2);

				int barHeight = (boxSize << 1) - (unit << 2);

				GameCanvas.drawFrame(boxSize, GameCanvas.screenHeight - boxSize * 3, GameCanvas.screenWidth - (boxSize << 1), boxSize << 1, unit, bkColor, frameColor);

				GameCanvas.graphics.setColor(frameColor);

				GameCanvas.graphics.fillRect(barX, barY, barWidth, barHeight);

				if (GameUtils.stateTime == 0L) {

					GameUtils.stateTime = System.currentTimeMillis();
				}

				if (((System.currentTimeMillis() - GameUtils.stateTime) / blink) % 2L == 0L) {

					GameUtils.drawText(text, barX + (barWidth >> 1), barY + (barHeight >> 1), 65);
				}
			} else {

				// Besides drawing effects, this pass advances the brick types below zero, one step
				// per frame: -104 clears after its detonation, -103 counts its hits down to 0 and
				// then explodes, -102 restores a type 3 brick once its reappear animation ends,
				// -101 waits with a 1 in 2001 chance per frame of starting that reappearance, and
				// -100 is a one frame flash before the cell empties. Type 9 sparkles at random.
				for (int row = 0; row < gridRows; row++) {

					Cell[] rowCells = cells[row];

					for (int column = 0; column < gridColumns; column++) {

						if (rowCells[column].type != 0) {

							if (rowCells[column].effect != null && !rowCells[column].effect.wrapped) {

								rowCells[column].effect.draw(rowCells[column].left + (cellWidth >> 1) - (rowCells[column].effect.frameWidths[rowCells[column].effect.frameIndex] >> 1), rowCells[column].top + (cellHeight >> 1) - (rowCells[column].effect.frameHeights[rowCells[column].effect.frameIndex] >> 1));
							}

							switch (rowCells[column].type) {

							case -104:

								if (rowCells[column].effect != null && rowCells[column].effect.wrapped) {

									rowCells[column].type = 0;

									rowCells[column].effect = null;
								}

								break;

							case -103:

								// Chained bombs wait here: hitBrick sets hits to 6, so the bomb
								// explodes about six frames after the blast that set it off.
								if (rowCells[column].hits == 0) {

									explodeBrick(rowCells[column]);

									rowCells[column].type = -104;

									break;
								}

								rowCells[column].hits--;

								break;

							case -102:

								if (rowCells[column].effect != null && rowCells[column].effect.wrapped) {

									rowCells[column].effect = null;

									drawBrick(3, 1, rowCells[column]);

									// A brick that reappears carries no bonus any more.
									rowCells[column].bonus = 0;
								}

								break;

							case -101:

								if (rowCells[column].effect == null) {

									if (randomInt(0, 2000) == 0) {

										setBrickState(-102, 1, rowCells[column]);
									}

									break;
								}

								if (rowCells[column].effect.wrapped) {

									rowCells[column].effect = null;
								}

								break;

							case -100:

								drawBrick(0, 0, rowCells[column]);

								break;

							case 9:

								if (rowCells[column].effect == null) {

									if (randomInt(0, 2000) == 0) {

										startExplosion(2, rowCells[column]);
									}

									break;
								}

								if (rowCells[column].effect.wrapped) {

									rowCells[column].effect = null;
								}

								break;

							default:
								break;
							}
						}
					}
				}

				// Size changes (modes below 5) replace the paddle with their animation, whose
				// frame width becomes the paddle's width for bounces; other modes draw the
				// animation under the paddle. bonusAnimating ends when the animation wraps.
				if (!bonusAnimating) {

					paddleSprite.draw(paddleX - (paddleSprite.frameWidth >> 1), paddleY);

					paddleWidth = paddleSprite.frameWidth;
				} else {
					if (paddleMode < 5) {

						currentBonusIcon.draw(paddleX - (currentBonusIcon.frameWidths[currentBonusIcon.frameIndex] >> 1), paddleY);

						paddleWidth = currentBonusIcon.frameWidths[currentBonusIcon.frameIndex];
					} else {

						paddleSprite.draw(paddleX - (paddleSprite.frameWidth >> 1), paddleY);

						paddleWidth = paddleSprite.frameWidth;

						currentBonusIcon.draw(paddleX - (currentBonusIcon.frameWidths[currentBonusIcon.frameIndex] >> 1), paddleY + paddleSprite.frameHeight);
					}

					bonusAnimating = !currentBonusIcon.wrapped;
				}

				paddleShadowSprite.draw(paddleX - (paddleShadowSprite.frameWidth >> 1), paddleY + paddleSprite.frameHeight);

				// The armed overlay waits until the arming animation is done.
				if (armed && !bonusAnimating) {

					armedPaddle.draw(paddleX - (armedPaddle.frameWidth >> 1), paddleY);
				}

				// Moving right draws flames1 at the left end and moving left draws flames2 at the
				// right end, each for one frame per step.
				if (flamesActive) {

					if (flamesLeftPending) {

						flames1.draw(paddleX - (unturboPaddle.frameWidth >> 1) - flames1.frameWidths[0], paddleY + paddleSprite.frameHeight + 1);

						flamesLeftPending = false;
					}

					if (flamesRightPending) {

						flames2.draw(paddleX + (unturboPaddle.frameWidth >> 1), paddleY + paddleSprite.frameHeight + 1);

						flamesRightPending = false;
					}
				}

				if (clueActive) {

					if (clueIcon.wrapped) {

						// a finished clue animation keeps showing its last frame
						int frame = clueIcon.frameIndex;

						clueIcon.frameIndex = clueIcon.frameNames.length - 1;

						clueIcon.draw(paddleX - (clueIcon.frameWidths[clueIcon.frameNames.length - 1] >> 1), paddleY - clueIcon.frameHeights[0]);

						clueIcon.frameIndex = frame;
					} else {

						clueIcon.draw(paddleX - (clueIcon.frameWidths[clueIcon.frameIndex] >> 1), paddleY - clueIcon.frameHeights[0]);
					}
				}

				if (attachedBallLeft != null) {

					drawBall(attachedBallLeft);
				}

				if (attachedBallRight != null) {

					drawBall(attachedBallRight);
				}

				// The gilz pair stays on screen until the left animation wraps, then is switched
				// off.
				if (gilzActive) {

					if (gilzLeft.wrapped) {

						gilzActive = false;
					} else {

						gilzLeft.draw(gilzLeftX, gilzLeftY);

						gilzRight.draw(gilzRightX, gilzRightY);
					}
				}

				// The bomb is moved here in paint, not in updateFrame. Landing on the paddle from
				// above (overlapping the shadow's width) costs a life at once, whatever the number
				// of balls: extraBalls is forced to 1 so loseBall drops it to 0.
				if (bombBall.launched) {

					int lastY = bombBall.y;

					advanceBall(bombBall);

					if (bombBall.x + bombBall.radius >= paddleX - (paddleShadowSprite.frameWidth >> 1) && bombBall.x - bombBall.radius <= paddleX + (paddleShadowSprite.frameWidth >> 1) && bombBall.y + bombBall.radius >= paddleY && lastY <= paddleY) {

						setBallActive(false, bombBall);

						extraBalls = 1;

						loseBall();
					} else if (bombBall.y >= GameCanvas.screenHeight - bombBall.radius) {

						setBallActive(false, bombBall);
					}

					drawBall(bombBall);
				}

				// The exit animation plays at the top centre; the subtraction binds before the
				// shift, so it is centred on the screen. moveEnemies restarts it for each new
				// monster.
				if (!exitIcon.wrapped) {

					exitIcon.draw(GameCanvas.screenWidth - exitIcon.frameWidths[exitIcon.frameIndex] >> 1, 0);
				}

				for (int i = 0; i < 3; i++) {

					if (fallingBonuses[i].kind != 0) {

						bonusSprites[fallingBonuses[i].kind].draw(fallingBonuses[i].x, fallingBonuses[i].y);
					}
				}

				// Counts monsters holding a ball, remembering the last one, before the balls are
				// drawn.
				int heldBalls = 0;

				int lastHolder = 0;

				for (int i = 0; i < enemyPoolSize; i++) {

					if (enemyPool[i].visible) {

						monsterSprites[enemyPool[i].kind % 3].draw(enemyPool[i].x - (enemyPool[i].width >> 1), enemyPool[i].y - (enemyPool[i].height >> 1));
					}

					if (enemyPool[i].captured != null) {

						heldBalls++;

						lastHolder = i;
					}
				}

				int visibleBalls = 0;

				for (int i = 0; i < ballPoolSize; i++) {

					drawBall(ballPool[i]);

					if (ballPool[i].visible) {

						visibleBalls++;
					}
				}

				// every visible ball is held by a monster: put a new one on the paddle
				if (visibleBalls == heldBalls) {

					for (int i = 0; i < ballPoolSize; i++) {

						if (ballPool[i].active && ballPool[i].launched) {

							ballPool[i].launched = false;

							ballPool[i].visible = true;

							ballPool[i].active = true;

							ballPool[i].radius = ballPool[lastHolder].radius;

							releaseBall(paddleX + ballPool[lastHolder].radius, paddleY - 1, ballPool[i]);

							break;
						}
					}
				}
			}

			// Status line: lives at top left, score at top right, soft key labels at the bottom
			// corners.
			lifeIcon.draw(0, 0);

			GameUtils.drawTextOn(GameCanvas.graphics, "X" + lives, lifeIcon.frameWidth, 0, 20);

			GameUtils.drawTextOn(GameCanvas.graphics, GameUtils.getText("SCORE") + " " + score, GameCanvas.screenWidth, 0, 24);

			GameUtils.drawTextOn(GameCanvas.graphics, GameUtils.getText("MENU"), 0, GameCanvas.screenHeight, 36);

			GameUtils.drawTextOn(GameCanvas.graphics, GameUtils.getText("PAUSE"), GameCanvas.screenWidth, GameCanvas.screenHeight, 40);

			break;

		case MENU:

		case STORY:

		case HIGHSCORES:

		case NAME_ENTRY:

		case CREDITS:

		case LAUNCH:

		case EXIT:

		case PORTING:

			if (redraw) {

				GameCanvas.graphics.drawImage(splashImage, 0, 0, 20);

				MenuScreen.paint();
			}

			break;

		case INGAME_MENU:

			// The game picture is shown darkened by black lines on every second row behind the
			// in-game menu.
			if (redraw) {

				if (peekState() == LEVEL) {

					GameCanvas.graphics.drawImage(backgroundImage, 0, 0, 20);
				} else
				if (peekState() == PLAYING) {

					GameCanvas.graphics.drawImage(splashImage, 0, 0, 20);
				}

				GameCanvas.graphics.setColor(0);

				for (int y = 0; y < GameCanvas.screenHeight; y += 2) {

					GameCanvas.graphics.drawLine(0, y, GameCanvas.screenWidth, y);
				}

				MenuScreen.paint();
			}

			break;

		default:
			break;
		}

		// A full paint clears the request; otherwise frame time adds up and forces one after 1000
		// ms, for example every 20 frames of 50 ms.
		if (redraw) {

			redrawTimer = 0;

			redraw = false;

			return;
		}

		redrawTimer += GameUtils.frameTime;

		if (redrawTimer >= 1000) {

			redraw = true;
		}
	}

	/**
	 * Reads the keys for the current state, moves the game one step and switches states; it does
	 * no drawing except for the gallery and level loading it triggers.
	 */
	public final void updateFrame() {

		if (GameUtils.inputDirty) {

			redraw = true;
		}

		switch (state) {

		case LOADING:

			return;

		case LEVEL:

			// Left soft key opens the in-game menu over the level; with the level not yet loaded
			// fire loads it, and once loaded any key starts play with cleared stacks.
			if (GameUtils.softHeld) {

				changeState(INGAME_MENU, 0);
			} else
			if (loadProgress == 0 && (GameUtils.softRightHeld || GameUtils.fireHeld)) {

				startLevel(currentLevel);
			} else
			if (loadProgress > 100 && GameUtils.inputDirty) {

				changeState(PLAYING, 2);
			}

			GameUtils.resetKeys();

			return;

		case LEVEL_COMPLETE:

			// currentLevel was already raised when LEVEL_COMPLETE began, so LEVEL shows the next
			// level.
			if (System.currentTimeMillis() - GameUtils.stateTime > GameUtils.splashMillis) {

				changeState(LEVEL, 2);
			}

			GameUtils.resetKeys();

			return;

		case PLAYING:

			if (GameUtils.softHeld) {

				changeState(INGAME_MENU, 0);

				GameUtils.resetKeys();

				return;
			}

			if (GameUtils.softRightHeld) {

				paused = !paused;

				GameUtils.resetKeys();

				return;
			}

			if (!paused) {

				if (GameUtils.rightHeld) {

					// The paddle stops once its right half reaches the grid's right edge, and the
					// held flag is cleared there. Example: gridLeft 10, gridWidth 220, width 30:
					// it moves right while paddleX + 15 < 230.
					if (paddleX + paddleWidth / 2 < gridLeft + gridWidth) {

						paddleX += currentPaddleSpeed;
					} else {

						GameUtils.rightHeld = false;
					}

					flamesLeftPending = true;
				} else
				if (GameUtils.leftHeld) {

					if (paddleX - paddleWidth / 2 > gridLeft) {

						paddleX -= currentPaddleSpeed;
					} else {

						GameUtils.leftHeld = false;
					}

					flamesRightPending = true;
				}

				// Fire or up launches every pool ball, hidden ones included. A pair of bullets is
				// added only when armed, the arming animation has wrapped and no bullet is in
				// flight.
				if (GameUtils.upHeld || GameUtils.fireHeld) {

					GameUtils.fireHeld = false;

					GameUtils.upHeld = false;

					for (int j = 0; j < ballPoolSize; j++) {

						ballPool[j].launched = true;
					}

					if (attachedBallLeft == null && attachedBallRight == null && armed && armedIcon.wrapped) {

						SoundManager.play(8, false);

						attachedBallLeft = leftPaddleBall;

						placeBallOnPaddle(attachedBallLeft, 4 - (armedPaddle.frameWidth >> 1));

						attachedBallRight = rightPaddleBall;

						placeBallOnPaddle(attachedBallRight, (armedPaddle.frameWidth >> 1) - 4);

						// The gilz show only while the arming change is the last paddle mode.
						if (paddleMode == 5 && !gilzActive) {

							gilzActive = true;

							gilzLeftX = paddleX - (armedPaddle.frameWidth >> 1) - 6;

							gilzLeftY = paddleY;

							gilzRightX = paddleX + (armedPaddle.frameWidth >> 1) - 6;

							gilzRightY = paddleY;

							gilzLeft.wrapped = false;

							gilzLeft.reset();

							gilzRight.wrapped = false;

							gilzRight.reset();
						}
					}
				}

				// A positive count means bricks remain, so the normal play step runs: move
				// bonuses, apply a caught one, then balls, bullets and monsters.
				if (pendingBricks > 0) {

					for (int i = 0; i < 3; i++) {

						int caught = 0;

						if (fallingBonuses[i].kind != 0) {

							fallingBonuses[i].y += fallingBonuses[i].dy;

							Sprite bonusSprite = bonusSprites[fallingBonuses[i].kind];

							// A bonus is caught when its box overlaps the paddle horizontally and
							// its top is above paddleY while its bottom is below it.
							if (fallingBonuses[i].x + bonusSprite.frameWidth > paddleX - (paddleSprite.frameWidth >> 1) && fallingBonuses[i].x < paddleX - (paddleSprite.frameWidth >> 1) + paddleSprite.frameWidth && fallingBonuses[i].y + bonusSprite.frameHeight > paddleY && fallingBonuses[i].y < paddleY) {

								caught = fallingBonuses[i].kind;

								fallingBonuses[i].kind = 0;
							}

							if (fallingBonuses[i].y + bonusSprite.frameHeight > GameCanvas.screenHeight) {

								fallingBonuses[i].kind = 0;
							}
						}

						// The caught slot was already freed, so a bonus caught while the paddle
						// animation runs is lost.
						if (caught > 0 && !bonusAnimating) {

							switch (caught) {

							case 1:

								setPaddleMode(5);

								armed = true;

								break;

							case 2:

								if (!clueIcon.wrapped) {

									clueIcon.reset();

									clueActive = true;
								}

								break;

							case 3:

								// Shrink: a normal paddle becomes short and a wide one goes back
								// to normal; a short one stays as it is.
								switch (paddleVariant) {

								case 1:

									setPaddleMode(1);

									break;

								case 2:

									setPaddleMode(4);

									break;

								default:
									break;
								}
								break;

							case 4:

								// Grow: a short paddle goes back to normal and a normal one
								// becomes wide.
								switch (paddleVariant) {

								case 0:

									setPaddleMode(2);

									break;

								case 1:

									setPaddleMode(3);

									break;

								default:
									break;
								}
								break;

							case 5:

								// Only the leading run of active balls speeds up; the loop stops
								// at the first inactive one.
								for (int j = 0; j < ballPoolSize && ballPool[j].active; j++) {

									ballPool[j].speed++;
								}

								break;

							case 6:

								for (int j = 0; j < ballPoolSize; j++) {

									// Looks 0 to 2 become their burning versions 3 to 5.
									if (ballPool[j].look < 3) {

										setBallState(3 + ballPool[j].look, ballPool[j]);
									}
								}

								break;

							case 7:

								lives++;

								break;

							case 8:

								for (int j = 0; j < ballPoolSize; j++) {

									// Grows each ball one size unless already the largest of its
									// kind (2 or 5); the shrink bonus below mirrors this against
									// looks 0 and 3.
									if (ballPool[j].look != 2 && ballPool[j].look != 5) {

										ballPool[j].look++;

										setBallState(ballPool[j].look, ballPool[j]);
									}
								}

								break;

							case 9:

								for (int j = 0; j < ballPoolSize; j++) {

									if (ballPool[j].look != 0 && ballPool[j].look != 3) {

										ballPool[j].look--;

										setBallState(ballPool[j].look, ballPool[j]);
									}
								}

								break;

							case 10:

								// Slows the leading active balls one step each, never below
								// ballSpeed, stopping at the first ball that fails the test.
								for (int j = 0; j < ballPoolSize && ballPool[j].active && ballPool[j].speed > ballSpeed; j++) {

									ballPool[j].speed--;
								}

								break;

							case 11:

								compactBalls();

								int ballCount;

								// After compaction only the first extraBalls entries are balls in
								// play. New copies go into the first free slot after them,
								// starting the search at free.
								int free = ballCount = extraBalls;

								// split every ball in play into two
								for (int j = 0; j < ballCount; j++) {

									if (ballPool[j].active) {

										for (; free < ballPoolSize && ballPool[free].visible; free++) {
										}

										if (free < ballPoolSize) {

											setBallPosition(ballPool[j].x + 1, ballPool[j].y, ballPool[free]);

											ballPool[free].launched = ballPool[j].launched;

											ballPool[free].radius = ballPool[j].radius;

											ballPool[free].dx = ballPool[j].dx - 1;

											ballPool[free].dy = ballPool[j].dy + 1;

											ballPool[free].speed = ballPool[j].speed;

											ballPool[free].active = true;

											ballPool[free].visible = true;

											extraBalls++;
										}
									}
								}

								break;

							case 12:

								setPaddleMode(7);

								break;

							default:
								break;
							}
						}
					}

					// Balls move before bullets and monsters, so a monster meets this step's ball
					// positions.
					moveBalls();

					attachedBallLeft = updateAttachedBall(attachedBallLeft, leftPaddleBall);

					attachedBallRight = updateAttachedBall(attachedBallRight, rightPaddleBall);

					moveEnemies();

					return;
				}

				// The counter reached zero, so hits are counted again over all cells but the types
				// that cannot be cleared; if any remain, play goes on with the new count,
				// otherwise the level is complete.
				int hitsLeft = 0;

				for (int row = 0; row < gridRows; row++) {

					Cell[] rowCells = cells[row];

					for (int column = 0; column < gridColumns; column++) {

						Cell cell = rowCells[column];

						if (cell.type != 3 && cell.type != -101 && cell.type != -102 && cell.type != 5) {

							hitsLeft += cell.hits;
						}
					}
				}

				if (hitsLeft > 0) {

					pendingBricks = hitsLeft;

					return;
				}

				changeState(LEVEL_COMPLETE, 2);

				return;
			}

			break;

		case GAME_OVER:

			// Clears back to the menu, then stacks the score table and, for a high score, name
			// entry on top, so closing each screen returns through that chain.
			changeState(MENU, 2);

			changeState(HIGHSCORES, 0);

			if (MenuScreen.isHighScore(score)) {

				changeState(NAME_ENTRY, 0);
			}

			break;

		case LOST_BALL:

			if (System.currentTimeMillis() - GameUtils.stateTime > GameUtils.splashMillis) {

				if (lives <= 0) {

					changeState(GAME_OVER, 2);
				} else {

					changeState(RESTART, 2);
				}
			}

			GameUtils.resetKeys();

			return;

		case MENU:

			MenuScreen.update();

			if (MenuScreen.selected) {

				int item = MenuScreen.selectedIndex;

				// Without CONTINUE the menu has one item less, so the index is shifted to keep one
				// numbering for both menus.
				if (maxLevel <= 1) {

					item++;
				}

				switch (item) {

				case 0:

				case 1:

					lives = 5;

					score = 0;

					// Item 0 continues at the furthest level, item 1 starts at level 1. The level
					// loads straight away, so play waits only for the key after loading.
					currentLevel = item == 1 ? 1 : maxLevel;

					loadProgress = 0;

					changeState(LEVEL, 2);

					startLevel(currentLevel);

					GameUtils.resetKeys();

					return;

				case 2:

					changeState(HIGHSCORES, 0);

					return;

				case 3:

					changeState(STORY, 0);

					return;

				case 4:

					changeState(NAME_ENTRY, 0);

					return;

				case 5:

					SoundManager.setEnabled(!SoundManager.isEnabled());

					// Mode 3 rebuilds the menu with the new sound label but keeps the selection.
					changeState(MENU, 3);

					return;

				case 6:

					changeState(GALLERY, 0);

					return;

				case 7:

					if (GameUtils.wapEnabled) {

						changeState(LAUNCH, 0);

						return;
					}

					changeState(CREDITS, 0);

					return;

				case 8:

					changeState(EXIT, 0);

					break;

				default:
					break;
				}

				return;
			}

			break;

		case INGAME_MENU:

			MenuScreen.update();

			if (MenuScreen.selected) {

				switch (MenuScreen.selectedIndex) {

				case 0:

					// peekState is read before mode 1 pops it, so play or the level screen resumes
					// as it was left.
					changeState(peekState(), 1);

					return;

				case 1:

					changeState(STORY, 0);

					return;

				case 2:

					SoundManager.setEnabled(!SoundManager.isEnabled());

					changeState(INGAME_MENU, 3);

					return;

				case 3:

					changeState(MENU, 2);

					return;

				default:
					return;
				}
			}

			break;

		case STORY:

		case HIGHSCORES:

			MenuScreen.update();

			if (MenuScreen.cancelled) {

				changeState(peekState(), 1);

				return;
			}

			break;

		case NAME_ENTRY:

		case CREDITS:

		case PORTING:

			MenuScreen.update();

			if (!MenuScreen.cancelled && !MenuScreen.selected) {

				break;
			}

			changeState(peekState(), 1);

			return;

		case LAUNCH:

			MenuScreen.update();

			if (!MenuScreen.cancelled && !MenuScreen.selected) {

				break;
			}

			if (MenuScreen.selected) {

				// If the link opens, running is cleared.
				GameUtils.running = !GameCanvas.openUrl(GameUtils.getText("URL"));
			}

			changeState(MENU, 1);

			return;

		case EXIT:

			MenuScreen.update();

			if (MenuScreen.cancelled) {

				changeState(MENU, 1);

				return;
			}

			if (MenuScreen.selected) {

				saveProgress();

				GameUtils.running = false;

				return;
			}

			break;

		case GALLERY:

			if (maxLevel <= 1) {

				MenuScreen.update();

				if (MenuScreen.cancelled || MenuScreen.selected) {

					changeState(MENU, 1);
				}
			} else
			if (loadProgress <= 0 || loadProgress > 100) {

				// In the gallery, right, fire or the right soft key go to the next picture while
				// one is unlocked, left goes back down to picture 1, and the left soft key leaves;
				// keys are ignored while a picture loads.
				if (GameUtils.softHeld) {

					changeState(MENU, 1);
				} else
				if (!GameUtils.softRightHeld && !GameUtils.fireHeld && !GameUtils.rightHeld || MenuScreen.selectedIndex >= maxLevel - 1) {

					if (GameUtils.leftHeld && MenuScreen.selectedIndex > 1) {

						drawLevelPreview(--MenuScreen.selectedIndex, backgroundGraphics, true);

						splashGraphics.drawImage(backgroundImage, 0, 0, 20);
					}
				} else {

					drawLevelPreview(++MenuScreen.selectedIndex, backgroundGraphics, true);

					splashGraphics.drawImage(backgroundImage, 0, 0, 20);
				}
			}

			GameUtils.resetKeys();

			return;

		default:
			break;
		}
	}

	/**
	 * Loads the picture for one level from resource g and draws it, with pieces still covering it,
	 * into the given graphics, reporting progress if draw is set. Any read or parse error is
	 * swallowed, and loadProgress ends at 101 in all cases.
	 */
	private static void drawLevelPreview(int index, Graphics graphics, boolean draw) {

		showProgress(5, draw);

		DataInputStream stream = new DataInputStream(GameUtils.openResource("g"));

		showProgress(10, draw);

		try {

			Vector lines = new Vector();

			String line;
			while ((line = GameUtils.readLine(stream, false)) != null) {

				lines.addElement(line);
			}

			stream.close();

			showProgress(20, draw);

			if (lines.size() > 0) {

				// Entries are used round-robin: level 1 picks entry 0.
				index = (index - 1) % lines.size();

				int groupSize = 0;

				int groupStart = -1;

				int group = -1;

				// find the picture group that contains entry index
				for (int i = 0; i < lines.size(); i++) {

					int entryGroup = Integer.parseInt(((String) lines.elementAt(i)).substring(0, 1));

					// The first character is a group number. An entry with a new number starts a
					// group, where groupStart is its index and groupSize counts the entries that follow.
					if (entryGroup == group) {

						groupSize++;
					} else {

						if (index < i) {

							break;
						}

						group = entryGroup;

						groupSize = 0;

						groupStart = i;
					}
				}

				String groupEntry = (String) lines.elementAt(groupStart);

				showProgress(30, draw);

				// The group's first entry names the whole picture, read from character 4 on, and
				// it is drawn centred with anchor 3 (HCENTER|VCENTER).
				Image image = Sprite.loadImage(groupEntry.substring(4));

				showProgress(40, draw);

				int left = (GameCanvas.screenWidth - image.getWidth()) / 2;

				int top = (GameCanvas.screenHeight - image.getHeight()) / 2;

				graphics.drawImage(image, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);

				showProgress(50, draw);

				// The pieces drawn over it are the group entries after index. Each gives a name and an
				// x;y offset from the picture's top-left corner.
				for (int entry = groupStart + groupSize; entry > index; entry--) {

					String[] parts = GameUtils.splitString(((String) lines.elementAt(entry)).substring(4), ';');

					int x = Integer.parseInt(parts[1]) + left;

					int y = Integer.parseInt(parts[2]) + top;

					graphics.drawImage(Sprite.loadFrame(parts[0], "dop"), x, y, 20);

					// Progress rises in equal integer steps from 50; with four pieces they are 12
					// each, giving 62, 74, 86 and 98.
					showProgress(50 + 50 / (groupStart + groupSize - index) * (groupStart + groupSize - entry + 1), draw);
				}

				showProgress(100, draw);
			}
		}
		catch (Exception exception) { }

		showProgress(101, draw);
	}

	/**
	 * Returns the state on top of the stack without removing it; with an empty stack elementAt
	 * throws.
	 */
	private static int peekState() {

		return ((Integer) stateStack.elementAt(stateStack.size() - 1)).intValue();
	}

	// mode 0 pushes the current state, 1 pops, 2 clears the stacks, 3 keeps the menu selection
	private static void changeState(int newState, int mode) {

		switch (mode) {

		// Mode 0 falls into mode 3, so a push saves the state and the menu position, while mode 3
		// saves only the position, which the end of this method pops back at once.
		case 0:

			stateStack.addElement(new Integer(state));

		case 3:

			selectionStack.addElement(new Integer(MenuScreen.selectedIndex));

			scrollStack.addElement(new Integer(MenuScreen.scrollOffset));

			break;

		case 1:

			if (!stateStack.isEmpty()) {

				stateStack.removeElementAt(stateStack.size() - 1);
			}

			break;

		case 2:

			stateStack.removeAllElements();

			selectionStack.removeAllElements();

			scrollStack.removeAllElements();

			break;

		default:
			break;
		}

		// Leaving the in-game menu by popping stops its music.
		if (state == INGAME_MENU && mode == 1) {

			SoundManager.stop();
		}

		state = newState;

		redraw = true;

		switch (state) {

		// Completing a level moves on a level and falls into LEVEL, where maxLevel follows
		// currentLevel so the progress can be saved.
		case LEVEL_COMPLETE:

			GameUtils.stateTime = System.currentTimeMillis();

			currentLevel++;

		case LEVEL:

			// A fresh LEVEL is not loaded yet: it shows the level number and waits for fire.
			loadProgress = 0;

			if (currentLevel > maxLevel) {

				maxLevel = currentLevel;
			}

			SoundManager.stop();

			MenuScreen.show(null, 0);

			break;

		case RESTART:

			SoundManager.stop();

			// The bricks are kept; only the round is reset, and the full bar with the any key
			// prompt appears at once.
			resetRound();

			loadProgress = 101;

			MenuScreen.show(null, 0);

			state = LEVEL;

			break;

		case LOST_BALL:

			SoundManager.stop();

			SoundManager.play(2, false);

			GameUtils.stateTime = System.currentTimeMillis();

		// Losing a ball also unpauses and hides the menu by falling through the next two cases.
		case PLAYING:

			paused = false;

		case GAME_OVER:

			MenuScreen.show(null, 0);

			break;

		case MENU:

			SoundManager.stop();

			splashGraphics.drawImage(Sprite.loadImage("splash"), 0, 0, 20);

			GameUtils.sleepMillis(GameUtils.frameTime >> 2);

			splashGraphics.drawImage(Sprite.loadFrame("bb2", "dop"), GameCanvas.screenWidth, GameCanvas.screenHeight, 40);

			int count = 0;

			String[] menuItems;

			// With levels unlocked the menu has nine items starting with CONTINUE, else eight;
			// updateFrame shifts the index to match.
			if (maxLevel > 1) {

				menuItems = new String[9];

				count++;

				menuItems[0] = GameUtils.getText("CONTINUE");
			} else {

				menuItems = new String[8];
			}

			menuItems[count++] = GameUtils.getText("START");

			menuItems[count++] = GameUtils.getText("HIGHSCORES");

			menuItems[count++] = GameUtils.getText("HELP");

			menuItems[count++] = GameUtils.getText("NAME");

			menuItems[count++] = GameUtils.getText(SoundManager.isEnabled() ? "SOUNDON" : "SOUNDOFF");

			menuItems[count++] = GameUtils.getText("GALLERY");

			menuItems[count++] = GameUtils.wapEnabled ? GameUtils.getText("MORE") : GameUtils.getText("ABOUT");

			menuItems[count] = GameUtils.getText("EXIT");

			MenuScreen.show(menuItems, 1);

			SoundManager.play(0, true);

			break;

		case INGAME_MENU:

			SoundManager.stop();

			String[] ingameItems = new String[4];

			ingameItems[0] = GameUtils.getText("CONTINUE");

			ingameItems[1] = GameUtils.getText("HELP");

			ingameItems[2] = GameUtils.getText(SoundManager.isEnabled() ? "SOUNDON" : "SOUNDOFF");

			ingameItems[3] = GameUtils.getText("MENU");

			MenuScreen.show(ingameItems, 1);

			SoundManager.play(0, true);

			break;

		case STORY:

			String[] storyText = new String[1];

			storyText[0] = GameUtils.getText("STORY");

			MenuScreen.show(storyText, 3);

			break;

		case HIGHSCORES:

			MenuScreen.show(null, 2);

			break;

		case NAME_ENTRY:

			String[] nameText = new String[1];

			nameText[0] = GameUtils.getText("USEARROWS");

			MenuScreen.show(nameText, 4);

			break;

		case CREDITS:

			String version;

			// The version line uses the application's MIDlet-Version property, or 1.0.0 when it is
			// missing.
			if ((version = GameUtils.instance.getAppProperty("MIDlet-Version")) == null) {

				version = "1.0.0";
			}

			String[] creditsText = new String[3];

			creditsText[0] = "GAMESTUDIO";

			creditsText[1] = GameUtils.getText("VERSION") + " : " + version;

			creditsText[2] = GameUtils.getText("EMAIL");

			MenuScreen.show(creditsText, 6);

			break;

		case LAUNCH:

			String[] openText = new String[1];

			openText[0] = GameUtils.getText("OPEN");

			MenuScreen.show(openText, 5);

			break;

		case EXIT:

			String[] exitText = new String[1];

			exitText[0] = GameUtils.getText("ISEXIT");

			MenuScreen.show(exitText, 5);

			break;

		case PORTING:

			// Three fixed credit lines shown by the same screen style as CREDITS.
			String[] portingText = new String[3];

			portingText[0] = "PORTING:";

			portingText[1] = "ALEX PORTER";

			portingText[2] = "ALEX@PORTING.EXAMPLE";

			MenuScreen.show(portingText, 6);

			break;

		case GALLERY:

			// With no picture unlocked only a message is shown, over a copy of the splash picture.
			if (maxLevel <= 1) {

				String[] galleryText = new String[1];

				galleryText[0] = GameUtils.getText("COMPLET");

				MenuScreen.show(galleryText, 7);

				backgroundGraphics.drawImage(splashImage, 0, 0, 20);

				break;
			}

			MenuScreen.show(null, 0);

			// The gallery opens at picture 1, loaded into the background and copied to the splash
			// image.
			MenuScreen.selectedIndex = 1;

			drawLevelPreview(MenuScreen.selectedIndex, backgroundGraphics, true);

			splashGraphics.drawImage(backgroundImage, 0, 0, 20);

			break;

		default:
			break;
		}

		// Keys are cleared after the switch, so the key that caused it does not act again in the
		// new state.
		GameUtils.sleepMillis(10L);

		GameUtils.resetKeys();

		if (mode == 1 || mode == 3) {

			if (!selectionStack.isEmpty()) {

				MenuScreen.selectedIndex = ((Integer) selectionStack.elementAt(selectionStack.size() - 1)).intValue();

				selectionStack.removeElementAt(selectionStack.size() - 1);
			}

			if (!scrollStack.isEmpty()) {

				MenuScreen.scrollOffset = ((Integer) scrollStack.elementAt(scrollStack.size() - 1)).intValue();

				scrollStack.removeElementAt(scrollStack.size() - 1);
			}
		}
	}

	/**
	 * Spawns, steers and collides monsters: each hidden slot may spawn one at the top centre, and
	 * each visible one wanders between the grid sides, gridTop and 30 pixels above the screen
	 * bottom, bouncing off bricks, dropping bombs or carrying a caught ball.
	 */
	private static void moveEnemies() {

		for (int i = 0; i < enemyPoolSize; i++) {

			// randomInt(0, 2000) gives 2001 values, so a spawn happens in about one call in 2001
			// per free slot.
			if (!enemyPool[i].visible && randomInt(0, 2000) == 0) {

				exitIcon.wrapped = false;

				exitIcon.reset();

				enemyPool[i].kind = randomInt(0, 2);

				enemyPool[i].captured = null;

				enemyPool[i].visible = true;

				enemyPool[i].x = GameCanvas.screenWidth >> 1;

				enemyPool[i].y = -enemyPool[i].height;

				enemyPool[i].dy = 1;

				enemyPool[i].dx = 0;

				monsterSprites[enemyPool[i].kind].reset();

				enemyPool[i].startTime = System.currentTimeMillis();
			}

			if (enemyPool[i].visible) {

				// A new random threshold is drawn at each check, so turns come every 3 to 4
				// seconds. A monster moving only vertically picks a random side, otherwise it
				// reverses, and dy becomes -1, 0 or 1.
				if (System.currentTimeMillis() - enemyPool[i].startTime > randomInt(3000, 4000)) {

					enemyPool[i].startTime = System.currentTimeMillis();

					enemyPool[i].dx = enemyPool[i].dx == 0 ? 1 - (randomInt(0, 1) << 1) : -enemyPool[i].dx;

					enemyPool[i].dy = randomInt(0, 2) - 1;
				}

				int nextX = enemyPool[i].x + enemyPool[i].dx;

				int nextY = enemyPool[i].y + enemyPool[i].dy;

				if (enemyPool[i].x - enemyPool[i].width < gridLeft) {

					enemyPool[i].dx = 1;
				} else
				if (enemyPool[i].x + enemyPool[i].width > gridLeft + gridWidth) {

					enemyPool[i].dx = -1;
				} else
				if (enemyPool[i].dx > 0 && (isBrickAt(nextX + enemyPool[i].width, nextY) || isBrickAt(nextX + enemyPool[i].width, nextY + enemyPool[i].height) || isBrickAt(nextX + enemyPool[i].width, nextY - enemyPool[i].height))) {

					enemyPool[i].dx = -enemyPool[i].dx;
				} else
				if (enemyPool[i].dx < 0 && (isBrickAt(nextX - enemyPool[i].width, nextY) || isBrickAt(nextX - enemyPool[i].width, nextY + enemyPool[i].height) || isBrickAt(nextX - enemyPool[i].width, nextY - enemyPool[i].height))) {

					enemyPool[i].dx = -enemyPool[i].dx;
				}

				enemyPool[i].x += enemyPool[i].dx;

				if (enemyPool[i].y - (enemyPool[i].height >> 1) < gridTop) {

					enemyPool[i].dy = 1;
				} else
				if (enemyPool[i].y + (enemyPool[i].height >> 1) > GameCanvas.screenHeight - 30) {

					enemyPool[i].dy = -1;
				} else
				if (enemyPool[i].dy > 0 && (isBrickAt(enemyPool[i].x, nextY + enemyPool[i].height) || isBrickAt(enemyPool[i].x + enemyPool[i].width, nextY + enemyPool[i].height) || isBrickAt(enemyPool[i].x - enemyPool[i].width, nextY + enemyPool[i].height))) {

					enemyPool[i].dy = -enemyPool[i].dy;
				} else
				if (enemyPool[i].dy < 0 && (isBrickAt(enemyPool[i].x, nextY - enemyPool[i].height) || isBrickAt(enemyPool[i].x + enemyPool[i].width, nextY - enemyPool[i].height) || isBrickAt(enemyPool[i].x - enemyPool[i].width, nextY - enemyPool[i].height))) {

					enemyPool[i].dy = -enemyPool[i].dy;
				}

				enemyPool[i].y += enemyPool[i].dy;

				switch (enemyPool[i].kind) {

				case 1:

					// A kind 1 monster drops the bomb with a 1 in 101 chance per step, only when
					// no bomb is falling.
					if (!bombBall.launched && randomInt(0, 100) == 0) {

						setBallPosition(enemyPool[i].x, enemyPool[i].y, bombBall);

						setBallActive(true, bombBall);
					}

					break;

				case 3:

					// a captured ball travels with the monster
					setBallPosition(enemyPool[i].x, enemyPool[i].y, enemyPool[i].captured);

					break;

				default:
					break;
				}

				for (int j = 0; j < ballPoolSize; j++) {

					if (ballPool[j].active) {

						int distX = ballPool[j].x - enemyPool[i].x;

						int distY = ballPool[j].y - enemyPool[i].y;

						// Contact test compares squared distance with the product of radius plus
						// width and radius plus height, so a monster's reach is roughly its size
						// plus the ball's.
						if (distX * distX + distY * distY <= (ballPool[j].radius + enemyPool[i].width) * (ballPool[j].radius + enemyPool[i].height)) {

							// Kind 0 catches balls and becomes kind 3; other kinds, a carrier
							// included, are destroyed by a ball, which bounces straight back.
							if (enemyPool[i].kind == 0) {

								// Catching the only ball in play costs a life and puts a fresh
								// ball on the paddle, unless that was the last life, which ends
								// the round through loseBall. The caught ball is kept by the
								// monster only if a free slot was found.
								if (extraBalls == 1) {

									if (lives > 0) {

										lives--;

										if (lives == 0) {

											extraBalls = 1;

											loseBall();

											return;
										}

										SoundManager.play(2, false);

										int free = 0;

										for (free = 0; free < ballPoolSize; free++) {

											if (ballPool[free].visible) {

												continue;
											}

											ballPool[free].launched = false;

											ballPool[free].visible = true;

											ballPool[free].active = true;

											ballPool[free].radius = ballPool[j].radius;

											releaseBall(paddleX + ballPool[j].radius, paddleY - 1, ballPool[free]);

											break;
										}

										if (free != ballPoolSize) {

											ballPool[j].active = false;

											enemyPool[i].captured = ballPool[j];

											enemyPool[i].kind = 3;
										}

										continue;
									}

									extraBalls = 1;

									loseBall();

								} else {

									ballPool[j].active = false;

									enemyPool[i].captured = ballPool[j];

									enemyPool[i].kind = 3;

									// With more balls in play the catch just removes one from the
									// count.
									extraBalls--;

								}
							} else {

								recycleEnemy(enemyPool[i]);

								ballPool[j].dx *= -1;

								ballPool[j].dy *= -1;

							}
						}
					}
				}
			}
		}
	}

	/**
	 * Moves every launched ball one step, checking the swept path against brick borders; balls not
	 * launched ride on the paddle. The pool is compacted afterwards.
	 */
	private static void moveBalls() {

		for (int i = 0; i < ballPoolSize; i++) {

			if (ballPool[i].launched) {

				if (ballPool[i].active) {

					int fromX = ballPool[i].fx;

					int fromY = ballPool[i].fy;

					int toX = ballPool[i].fx + ballPool[i].dx * ballPool[i].speed;

					int toY = ballPool[i].fy + ballPool[i].dy * ballPool[i].speed;

					int reach = ballPool[i].radius << 4;

					int normX = -ballPool[i].radius * ballPool[i].dy;

					int normY = ballPool[i].radius * ballPool[i].dx;

					int offX = 0;

					int offY = 0;

					// sample lines: centre, both sides and the leading edges of the ball
					edgeX1[0] = fromX + normX;

					edgeY1[0] = fromY + normY;

					edgeX1[1] = fromX - normX;

					edgeY1[1] = fromY - normY;

					edgeX1[2] = fromX + normY;

					edgeY1[2] = fromY - normX;

					edgeX2[0] = toX + normX;

					edgeY2[0] = toY + normY;

					edgeX2[1] = toX - normX;

					edgeY2[1] = toY - normY;

					edgeX2[2] = toX + normY;

					edgeY2[2] = toY - normX;

					edgeX1[3] = 0;

					edgeX2[3] = 0;

					edgeY1[3] = fromY;

					edgeY2[3] = toY;

					edgeX1[4] = fromX;

					edgeX2[4] = toX;

					edgeY1[4] = 0;

					edgeY2[4] = 0;

					// Direction is numbered like a keypad: 1, 2, 3 moving up (left, straight,
					// right), 4 and 6 sideways, 7, 8, 9 moving down; 5 means standing still and
					// tests nothing.
					int direction = (ballPool[i].dy < 0 ? 1 : ballPool[i].dy == 0 ? 4 : 7) + (ballPool[i].dx < 0 ? 0 : ballPool[i].dx == 0 ? 1 : 2);

					for (int line = 0; line < 5; line++) {

						contactX[line] = 0;

						contactY[line] = 0;

						contactCol[line] = 0;

						contactRow[line] = 0;

						contactVertical[line] = false;

						noContact[line] = true;
					}

					switch (direction) {

					case 1:

					case 2:

					// Moving up or left: cells are scanned from the start cell toward the end
					// cell, one cell wider each way, testing only their right (side 1) and bottom
					// (side 0) borders, the ones the ball can meet first.
					case 4: {

						offX = -reach;

						offY = -reach;

						edgeX1[3] = fromX + offX;

						edgeX2[3] = toX + offX;

						edgeY1[4] = fromY + offY;

						edgeY2[4] = toY + offY;

						int colFrom = toGridIndex(0, fromX + reach >> 4) + 1;

						int rowFrom = toGridIndex(1, fromY + reach >> 4) + 1;

						int colTo = toGridIndex(0, toX - reach >> 4) - 1;

						int rowTo = toGridIndex(1, toY - reach >> 4) - 1;

						for (int row = rowFrom; row >= rowTo; row--) {

							if (row >= 0 && row <= 20) {

								for (int col = colFrom; col >= colTo; col--) {

									if (col >= 0 && col <= 10 && cells[row][col].type > 0) {

										for (int line = 0; line < 5; line++) {

											intersectsEdge(col, row, 1, line);

											intersectsEdge(col, row, 0, line);
										}
									}
								}
							}
						}

						break;
					}

					// Up-right tests left (side 3) and bottom borders.
					case 3: {

						offX = reach;

						offY = -reach;

						edgeX1[3] = fromX + offX;

						edgeX2[3] = toX + offX;

						edgeY1[4] = fromY + offY;

						edgeY2[4] = toY + offY;

						int colFrom = toGridIndex(0, fromX - reach >> 4) - 1;

						int rowFrom = toGridIndex(1, fromY + reach >> 4) + 1;

						int colTo = toGridIndex(0, toX + reach >> 4) + 1;

						int rowTo = toGridIndex(1, toY - reach >> 4) - 1;

						for (int row = rowFrom; row >= rowTo; row--) {

							if (row >= 0 && row <= 20) {

								for (int col = colFrom; col <= colTo; col++) {

									if (col >= 0 && col <= 10 && cells[row][col].type > 0) {

										for (int line = 0; line < 5; line++) {

											intersectsEdge(col, row, 3, line);

											intersectsEdge(col, row, 0, line);
										}
									}
								}
							}
						}

						break;
					}

					case 6:

					case 8:

					// Right, down or down-right tests left and top (side 2) borders.
					case 9: {

						offX = reach;

						offY = reach;

						edgeX1[3] = fromX + offX;

						edgeX2[3] = toX + offX;

						edgeY1[4] = fromY + offY;

						edgeY2[4] = toY + offY;

						int colFrom = toGridIndex(0, fromX - reach >> 4) - 1;

						int rowFrom = toGridIndex(1, fromY - reach >> 4) - 1;

						int colTo = toGridIndex(0, toX + reach >> 4) + 1;

						int rowTo = toGridIndex(1, toY + reach >> 4) + 1;

						for (int row = rowFrom; row <= rowTo; row++) {

							if (row >= 0 && row <= 20) {

								for (int col = colFrom; col <= colTo; col++) {

									if (col >= 0 && col <= 10 && cells[row][col].type > 0) {

										for (int line = 0; line < 5; line++) {

											intersectsEdge(col, row, 3, line);

											intersectsEdge(col, row, 2, line);
										}
									}
								}
							}
						}

						break;
					}

					// Down-left tests right and top borders.
					case 7: {

						offX = -reach;

						offY = reach;

						edgeX1[3] = fromX + offX;

						edgeX2[3] = toX + offX;

						edgeY1[4] = fromY + offY;

						edgeY2[4] = toY + offY;

						int colFrom = toGridIndex(0, fromX + reach >> 4) + 1;

						int rowFrom = toGridIndex(1, fromY - reach >> 4) - 1;

						int colTo = toGridIndex(0, toX - reach >> 4) - 1;

						int rowTo = toGridIndex(1, toY + reach >> 4) + 1;

						for (int row = rowFrom; row <= rowTo; row++) {

							if (row >= 0 && row <= 20) {

								for (int col = colFrom; col >= colTo; col--) {

									if (col >= 0 && col <= 10 && cells[row][col].type > 0) {

										for (int line = 0; line < 5; line++) {

											intersectsEdge(col, row, 1, line);

											intersectsEdge(col, row, 2, line);
										}
									}
								}
							}
						}

						break;
					}

					default:
						break;
					}

					// No brick crossed, so the step is finished by the wall and paddle physics; a
					// ball falling off the screen is lost.
					if (noContact[0] && noContact[1] && noContact[2] && noContact[3] && noContact[4]) {

						if (updateBallPhysics(paddleX, paddleY, paddleX - (paddleWidth >> 1), paddleX + (paddleWidth >> 1), clueActive, ballPool[i])) {

							loseBall();
						}
					} else {

						int nearestDist = 1000000;

						int nearest = 0;

						// the nearest contact wins
						for (int line = 4; line >= 0; line--) {

							if (!noContact[line] && contactDist[line] <= nearestDist) {

								nearestDist = contactDist[line];

								nearest = line;
							}
						}

						// The contact belongs to a line offset from the centre, so the offset is
						// taken back off to place the ball's centre where that line touched.
						switch (nearest) {

						case 0:

							placeBallInCell(ballPool[i], contactX[0] - normX, contactY[0] - normY, contactCol[0], contactRow[0], contactVertical[0]);

							break;

						case 1:

							placeBallInCell(ballPool[i], contactX[1] + normX, contactY[1] + normY, contactCol[1], contactRow[1], contactVertical[1]);

							break;

						case 2:

							placeBallInCell(ballPool[i], contactX[2] - normY, contactY[2] + normX, contactCol[2], contactRow[2], contactVertical[2]);

							break;

						case 3:

							placeBallInCell(ballPool[i], contactX[3] - offX, contactY[3], contactCol[3], contactRow[3], contactVertical[3]);

							break;

						case 4:

							placeBallInCell(ballPool[i], contactX[4], contactY[4] - offY, contactCol[4], contactRow[4], contactVertical[4]);

							break;

						default:
							break;
						}
					}
				}
			} else
			if (clueActive) {

				updateBallPhysics(paddleX, paddleY, paddleX - (paddleWidth >> 1), paddleX + (paddleWidth >> 1), clueActive, ballPool[i]);

			} else {

				setBallPosition(paddleX + ballPool[i].radius, paddleY - 1, ballPool[i]);
			}
		}

		compactBalls();
	}

	/**
	 * Moves visible balls to the front of the pool, keeping their order, by swapping each hidden
	 * slot with the next visible one. Example [hidden, visible, hidden, visible] becomes [visible,
	 * visible, hidden, hidden]; it stops once no visible ball is left after the gap.
	 */
	private static void compactBalls() {

		for (int i = 0; i < ballPoolSize - 1; i++) {

			if (ballPool[i].visible) {

				continue;
			}

			int j;

			for (j = i + 1; j < ballPoolSize && !ballPool[j].visible; j++) {
			}

			if (j >= ballPoolSize) {

				return;
			}

			Actor hidden = ballPool[i];

			ballPool[i] = ballPool[j];

			ballPool[j] = hidden;
		}
	}

	/**
	 * One ball less in play; when none are left a life goes and LOST_BALL begins, keeping the menu
	 * position.
	 */
	private static void loseBall() {

		extraBalls--;

		if (extraBalls <= 0) {

			lives--;

			changeState(LOST_BALL, 3);
		}
	}

	// even sides are the horizontal cell borders, odd ones the vertical borders
	private static boolean intersectsEdge(int col, int row, int side, int line) {

		// Horizontal border: its fixed point y is the bottom of the row for side 0 or its top for
		// side 2. Both line ends on the same side (product not negative) means no crossing.
		if (side % 2 == 0) {

			hitY = toGridIndex(2, side == 0 ? row + 1 : row);

			if ((edgeY1[line] - hitY) * (edgeY2[line] - hitY) >= 0) {

				return false;
			}

			// x on the line at hitY, from the line through both ends. Example: from (100,150) to
			// (120,170) at y 160 gives (20*160 + 100*170 - 150*120) / 20 = 110.
			hitX = ((edgeX2[line] - edgeX1[line]) * hitY + edgeX1[line] * edgeY2[line] - edgeY1[line] * edgeX2[line]) / (edgeY2[line] - edgeY1[line]);

			// The crossing counts only strictly between the cell's left and right borders; the
			// nearest one from the line start is kept.
			if ((toGridIndex(3, col) - hitX) * (toGridIndex(3, col + 1) - hitX) < 0) {

				int dx = hitX - edgeX1[line];

				int dy = hitY - edgeY1[line];

				int distance = dx * dx + dy * dy;

				if (noContact[line] || distance <= contactDist[line]) {

					contactX[line] = hitX;

					contactY[line] = hitY;

					noContact[line] = false;

					contactCol[line] = col;

					contactRow[line] = row;

					contactVertical[line] = false;

					contactDist[line] = distance;
				}

				return true;
			}

			return false;
		}

		// Vertical border: the cell's right edge for side 1, its left edge for side 3, tested the
		// same way with x and y swapped.
		hitX = toGridIndex(3, side == 1 ? col + 1 : col);

		if ((edgeX1[line] - hitX) * (edgeX2[line] - hitX) >= 0) {

			return false;
		}

		hitY = ((edgeY2[line] - edgeY1[line]) * hitX + edgeY1[line] * edgeX2[line] - edgeX1[line] * edgeY2[line]) / (edgeX2[line] - edgeX1[line]);

		if ((toGridIndex(2, row) - hitY) * (toGridIndex(2, row + 1) - hitY) < 0) {

			int dx = hitX - edgeX1[line];

			int dy = hitY - edgeY1[line];

			int distance = dx * dx + dy * dy;

			if (noContact[line] || distance <= contactDist[line]) {

				contactX[line] = hitX;

				contactY[line] = hitY;

				noContact[line] = false;

				contactCol[line] = col;

				contactRow[line] = row;

				contactVertical[line] = true;

				contactDist[line] = distance;
			}

			return true;
		}

		return false;
	}

	/**
	 * Applies a brick hit and puts the ball centre at the contact point, given in 1/16 pixel
	 * units. hitBrick runs first, so the bounce below sees the brick's new type.
	 */
	private static void placeBallInCell(Actor ball, int fx, int fy, int col, int row, boolean vertical) {

		hitBrick(ball, cells[row][col]);

		ball.fx = fx;

		ball.fy = fy;

		ball.x = fx >> 4;

		ball.y = fy >> 4;

		if (ball.look == 0 || ball.look == 3 || ball.look == 5) {

			// If the brick is still solid, the ball steps back one pixel against its travel on
			// both axes so the next sweep does not start inside it.
			if (cells[row][col].type > 0) {

				if (ball.dy > 0) {

					ball.y--;
				} else {

					ball.y++;
				}

				if (ball.dx > 0) {

					ball.x--;
				} else {

					ball.x++;
				}

				ball.fy = ball.y << 4;
			}

			// vertical means a vertical border was hit, so dx flips. Otherwise dy flips. Other looks
			// pass straight through.
			if (vertical) {

				ball.dx *= -1;

				return;
			}

			ball.dy *= -1;
		}
	}

	/**
	 * Clears the field for a new round while keeping the bricks: monsters go (freeing held balls),
	 * all pool balls are hidden at base speed and smallest look, paddle bonuses, bullets, bomb and
	 * falling bonuses are cleared, and one ball waits on a centred normal paddle.
	 */
	private static void resetRound() {

		for (int i = 0; i < enemyPoolSize; i++) {

			if (enemyPool[i].visible) {

				recycleEnemy(enemyPool[i]);
			}
		}

		for (int i = 0; i < ballPoolSize; i++) {

			ballPool[i].speed = ballSpeed;

			ballPool[i].ticks = 0;

			setBallActive(false, ballPool[i]);

			setBallState(0, ballPool[i]);
		}

		armed = false;

		clueActive = false;

		clueIcon.wrapped = false;

		flamesActive = false;

		if (attachedBallLeft != null) {

			setBallActive(false, attachedBallLeft);
		}

		if (attachedBallRight != null) {

			setBallActive(false, attachedBallRight);
		}

		setBallActive(false, bombBall);

		for (int i = 0; i < 3; i++) {

			dropBonus(0, 0, 0, fallingBonuses[i]);
		}

		paddleX = GameCanvas.screenWidth >> 1;

		paddleY = GameCanvas.screenHeight - paddleGapBelow - paddleLift;

		setPaddleMode(0);

		paddleWidth = paddleSprite.frameWidth;

		setBallState(0, ballPool[0]);

		releaseBall(paddleX + ballPool[0].radius, paddleY - 1, ballPool[0]);

		extraBalls = 1;
	}

	/**
	 * Inclusive range: randomInt(0, 2000) has 2001 possible results.
	 */
	private static int randomInt(int min, int max) {

		return min + Math.abs(random.nextInt()) % (max - min + 1);
	}

	/**
	 * Pauses play and may stop sound, depending on the stopSoundOnPause setting.
	 */
	public static void pauseGame() {

		if (GameUtils.stopSoundOnPause) {

			SoundManager.stop();
		}

		paused = true;
	}

	/**
	 * Applies special command codes for the current state: 1 completes the level in play, 0 sets
	 * lives to 9 in play and level states, 3 in the main menu unlocks all levels and rebuilds it,
	 * and 2 in either menu opens the porting screen. The missing breaks let PLAYING fall into the
	 * code 0 check and MENU into the code 2 check.
	 */
	public static void handleCommand(int code) {

		switch (state) {

		case PLAYING:

			if (code == 1) {

				changeState(LEVEL_COMPLETE, 2);
			}

		case LEVEL:

		case LEVEL_COMPLETE:

		case RESTART:

		case GAME_OVER:

		case LOST_BALL:

			if (code == 0) {

				lives = 9;
			}

			break;

		case MENU:

			if (code == 3) {

				maxLevel = 999;

				changeState(MENU, 2);
			}

		case INGAME_MENU:

			if (code == 2) {

				changeState(PORTING, 0);

				return;
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Writes one record: sound flag, maxLevel, player name, the entry count as one byte, then each
	 * name and score. Record 1 is replaced when the store has records; any error is swallowed.
	 */
	public static void saveProgress() {

		try {

			MenuScreen.prepareScores();

			int[] scores = MenuScreen.scores;

			String[] names = MenuScreen.names;

			RecordStore store = RecordStore.openRecordStore("bb2", true);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			DataOutputStream out = new DataOutputStream(stream);

			out.writeBoolean(SoundManager.isEnabled());

			out.writeInt(maxLevel);

			out.writeUTF(MenuScreen.playerName);

			out.write(names.length);

			for (int i = 0; i < names.length; i++) {

				out.writeUTF(names[i]);

				out.writeInt(scores[i]);
			}

			byte[] bs = stream.toByteArray();

			if (store.getNumRecords() != 0) {

				store.setRecord(1, bs, 0, bs.length);
			} else {

				store.addRecord(bs, 0, bs.length);
			}

			store.closeRecordStore();

			out.close();

			System.gc();
		} catch (Exception exception) { }
	}

	/**
	 * Reads the layout saveProgress writes. With no record the defaults stay: player name from the
	 * PLAYER text and the table from prepareScores. Errors are swallowed, and the table is set
	 * even when reading fails.
	 */
	private static void restoreProgress() {

		try {

			MenuScreen.playerName = GameUtils.getText("PLAYER");

			MenuScreen.prepareScores();

			int[] scores = MenuScreen.scores;

			String[] names = MenuScreen.names;

			try {

				RecordStore store;

				if ((store = RecordStore.openRecordStore("bb2", true)).getNumRecords() != 0) {

					DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

					SoundManager.setEnabled(stream.readBoolean());

					maxLevel = stream.readInt();

					MenuScreen.playerName = stream.readUTF();

					// The count was written as one byte, so read returns it as 0 to 255.
					int count = stream.read();

					scores = new int[count];

					names = new String[scores.length];

					for (int i = 0; i < count; i++) {

						names[i] = stream.readUTF();

						scores[i] = stream.readInt();
					}

					stream.close();
				}

				store.closeRecordStore();

				System.gc();
			} catch (Exception exception) { }

			MenuScreen.setScores(names, scores);
		} catch (Exception exception) { }
	}

	/**
	 * Same record store name saveProgress and restoreProgress open.
	 */
	public static String getStoreName() {

		return "bb2";
	}

	/**
	 * Starts a bullet at the given offset from the paddle centre, two radii above the paddle lift,
	 * with no sideways motion.
	 */
	private static void placeBallOnPaddle(Actor ball, int offset) {

		ball.dx = 0;

		setBallPosition(paddleX + offset, GameCanvas.screenHeight - paddleLift - (ball.radius << 1), ball);

		setBallActive(true, ball);
	}

	/**
	 * Moves a bullet one step and returns it while it flies, or null once it reaches the top or
	 * hits a brick; callers pass the same object twice, so a null result frees the slot for the
	 * next shot.
	 */
	private static Actor updateAttachedBall(Actor ball, Actor template) {

		if (ball != null) {

			advanceBall(ball);

			if (ball.y <= ball.topBound) {

				setBallActive(false, ball);
			}

			if (ball.stopped) {

				template.stopped = false;

				ball = null;
			} else {

				int col = toGridIndex(0, ball.x);

				int row;

				// A bullet hits whatever solid brick holds its centre pixel, then disappears.
				if ((row = toGridIndex(1, ball.y)) >= 0 && row <= gridRows - 1 && col >= 0 && col <= gridColumns - 1 && cells[row][col].type > 0) {

					hitBrick(ball, cells[row][col]);

					template.visible = false;

					template.launched = false;

					ball = null;
				}
			}
		}

		return ball;
	}

	/**
	 * Sets the paddle mode and starts its change animation; mode 0 returns to the normal paddle
	 * with nothing animating. paddleVariant moves by one step per size change and stays within 0
	 * to 2.
	 */
	private static void setPaddleMode(int mode) {

		bonusAnimating = true;

		paddleMode = mode;

		switch (mode) {

		case 0:

			paddleSprite = normalPaddle;

			paddleShadowSprite = turboPaddle;

			currentBonusIcon.wrapped = true;

			bonusAnimating = false;

			currentPaddleSpeed = basePaddleSpeed;

			paddleVariant = 1;

			break;

		case 1:

			paddleSprite = shortPaddle;

			currentBonusIcon = shrinkIcon;

			if (paddleVariant > 0) {

				paddleVariant--;
			}

			break;

		case 2:

			paddleSprite = normalPaddle;

			currentBonusIcon = unshrinkIcon;

			if (paddleVariant < 1) {

				paddleVariant++;
			}

			break;

		case 3:

			paddleSprite = widePaddle;

			currentBonusIcon = biggerIcon;

			if (paddleVariant < 2) {

				paddleVariant++;
			}

			break;

		case 4:

			paddleSprite = normalPaddle;

			currentBonusIcon = unbiggerIcon;

			if (paddleVariant > 1) {

				paddleVariant--;
			}

			break;

		case 5:

			currentBonusIcon = armedIcon;

			break;

		case 6:

			currentBonusIcon = unarmedIcon;

			break;

		case 7:

			flamesActive = true;

			flames1.reset();

			flames2.reset();

			currentBonusIcon = turboIcon;

			paddleShadowSprite = unturboPaddle;

			// Turbo doubles the paddle speed; mode 0 sets it back.
			currentPaddleSpeed = basePaddleSpeed * 2;

			break;

		case 8:

			currentBonusIcon = unturboIcon;

			paddleShadowSprite = turboPaddle;

			break;

		default:
			break;
		}

		currentBonusIcon.reset();
	}

	/**
	 * Kind 0 frees the slot; the bonus starts 2 pixels right of the brick's corner.
	 */
	private static void dropBonus(int kind, int x, int y, Actor bonus) {

		bonus.kind = kind;

		bonus.x = x + 2;

		bonus.y = y;
	}

	/**
	 * Kinds 0, 1 and 2 are pool ball, bullet and bomb with their sprite and speed; kind 3 makes a
	 * falling bonus holder that falls at shardSpeed and starts free with kind 0.
	 */
	private static Actor createBall(int kind) {

		Actor ball;

		(ball = new Actor()).kind = kind;

		switch (kind) {

		case 0:

			ball.sprite = ballSprites[1];

			ball.speed = ballSpeed;

			break;

		case 1:

			ball.sprite = bulletSprite;

			ball.speed = bulletSpeed;

			break;

		case 2:

			ball.sprite = bombSprite;

			ball.speed = bombSpeed;

			break;

		case 3:

			ball.x = 0;

			ball.y = 0;

			ball.dy = shardSpeed;

			ball.kind = 0;

			break;

		default:
			break;
		}

		if (ball.sprite != null) {

			ball.radius = ball.sprite.frameWidth >> 1;
		}

		return ball;
	}

	/**
	 * Looks 0 to 5 pick a sprite from ballSprites; the radius is half the frame width plus one,
	 * using the first frame for animated sprites, which are restarted.
	 */
	private static void setBallState(int look, Actor ball) {

		ball.look = look;

		if (look < ballSprites.length) {

			ball.sprite = ballSprites[look];
		}

		if (!ball.sprite.animated) {

			ball.radius = (ball.sprite.frameWidth >> 1) + 1;

			return;
		}

		ball.radius = (ball.sprite.frameWidths[0] >> 1) + 1;

		ball.sprite.reset();
	}

	/**
	 * stopped is the inverse of the other three flags; updateAttachedBall watches it.
	 */
	private static void setBallActive(boolean active, Actor ball) {

		ball.launched = active;

		ball.visible = active;

		ball.active = active;

		ball.stopped = !active;
	}

	private static void drawBall(Actor ball) {

		if (ball.visible) {

			// Positions are centres, so the sprite is drawn one radius up and left.
			ball.sprite.draw(ball.x - ball.radius, ball.y - ball.radius);
		}
	}

	/**
	 * Puts a ball on the paddle waiting for launch, at base speed, aimed steeply up and a little
	 * right (dx 1, dy -15).
	 */
	private static void releaseBall(int bx, int by, Actor ball) {

		setBallPosition(bx, by, ball);

		if (!ball.sprite.animated) {

			ball.radius = (ball.sprite.frameWidth >> 1) + 1;
		} else {

			ball.radius = (ball.sprite.frameWidths[0] >> 1) + 1;
		}

		ball.speed = ballSpeed;

		ball.dx = 1;

		ball.dy = -15;

		ball.visible = true;

		ball.active = true;

		ball.launched = false;
	}

	// positions are also kept in 1/16 pixel units
	private static void setBallPosition(int x, int y, Actor ball) {

		// Example: pixel 10 becomes 160 in fixed point.
		ball.x = x;

		ball.y = y;

		ball.fx = x << 4;

		ball.fy = y << 4;
	}

	/**
	 * Example: dx 1, dy -15, speed 3 add 3 and -45 sixteenths, about 0.2 pixels right and 2.8 up
	 * per step.
	 */
	private static void advanceBall(Actor ball) {

		ball.fx += ball.dx * ball.speed;

		ball.fy += ball.dy * ball.speed;

		ball.x = ball.fx >> 4;

		ball.y = ball.fy >> 4;
	}

	// returns true when the ball falls off the screen
	private static boolean updateBallPhysics(int anchorX, int paddleTop, int paddleLeft, int paddleRight, boolean sticky, Actor ball) {

		int oldY = ball.y;

		advanceBall(ball);

		if (ball.launched) {

			if (ball.y >= GameCanvas.screenHeight) {

				setBallActive(false, ball);

				return true;
			}

			// Side walls are symmetric: the right wall is leftBound in from the screen's right
			// edge.
			if (ball.x - ball.radius <= ball.leftBound && ball.dx < 0 || ball.x + ball.radius >= GameCanvas.screenWidth - ball.leftBound && ball.dx > 0) {

				ball.dx *= -1;
			}

			if (ball.y - ball.radius < ball.topBound && ball.dy < 0) {

				ball.dy *= -1;
			}

			// Paddle hit: horizontal overlap with the paddle, and the ball was at or above the
			// paddle top before this step.
			if (ball.x + ball.radius >= paddleLeft && ball.x - ball.radius <= paddleRight && ball.y + ball.radius >= paddleTop && oldY <= paddleTop) {

				SoundManager.play(5, false);

				ball.y = paddleTop - ball.radius;

				ball.fy = ball.y << 4;

				int half = paddleRight - paddleLeft >> 1;

				// dx is half the hit's distance from the paddle centre, limited to 15; a centre
				// hit goes one step to the side it is on. Example: paddle from 105, half 15, ball
				// at 135 gives (135 - 105 - 15) >> 1 = 7.
				ball.dx = ball.x - paddleLeft - half >> 1;

				if (ball.dx == 0) {

					ball.dx = ball.x - paddleLeft < half ? 1 : -1;
				} else if (ball.dx > 15) {

					ball.dx = 15;
				} else if (ball.dx < -15) {

					ball.dx = -15;
				}

				ball.dy = 0;

				// the flatter the bounce angle, the smaller the upward speed
				switch (Math.abs(ball.dx)) {

				case 0:

				case 1:

				case 2:

				case 3:

					ball.dy--;

				case 4:

				case 5:

				case 6:

					ball.dy--;

				case 7:

				case 8:

					ball.dy--;

				case 9:

				case 10:

					ball.dy--;

				case 11:

					ball.dy--;

				case 12:

					ball.dy--;

				case 13:

					ball.dy -= 2;

				case 14:

					ball.dy -= 3;

				case 15:

					ball.dy -= 3;

				case 16:

					ball.dy--;

					break;

				default:
					break;
				}

				ball.dy--;

				// With the clue active the ball stops on the paddle at its offset from the centre
				// and follows it until fire.
				if (sticky) {

					ball.launched = false;

					ball.stickOffset = ball.x - anchorX;
				}
			}

			ball.ticks++;

			// A launched ball speeds up by one after more than speed * 256 steps; at speed 3 that
			// is after 769 steps.
			if (ball.ticks > ball.speed << 8) {

				ball.speed++;

				ball.ticks = 0;
			}
		} else {

			setBallPosition(anchorX + ball.stickOffset, paddleTop - ball.radius, ball);
		}

		return false;
	}

	/**
	 * Hides a monster; a carrier releases its ball where it is and counts it back in play.
	 */
	private static void recycleEnemy(Actor enemy) {

		enemy.visible = false;

		monsterSprites[enemy.kind % 3].wrapped = true;

		if (enemy.kind == 3 && enemy.captured != null) {

			enemy.captured.active = true;

			setBallPosition(enemy.x, enemy.y, enemy.captured);

			extraBalls++;
		}

		enemy.captured = null;
	}

	/**
	 * Converts a pixel to a cell and reports a solid brick (type above 0); points outside the 11
	 * by 21 grid are not bricks.
	 */
	private static boolean isBrickAt(int x, int y) {

		int col = (x - gridLeft) / (cellWidth + columnGap);

		int row = (y - gridTop) / (cellHeight + rowGap);

		if (col >= 0 && col <= 10 && row >= 0 && row <= 20 && cells[row][col].type > 0) {

			return true;
		}

		return false;
	}

	// 0: x to column, 1: y to row, 2: row to fixed point y, otherwise column to fixed point x
	private static int toGridIndex(int axis, int value) {

		switch (axis) {

		case 0:

			return (value - gridLeft) / (cellWidth + columnGap);

		case 1:

			return (value - gridTop) / (cellHeight + rowGap);

		case 2:

			// Row and column edges come out in 1/16 pixel units, the shift applying after the
			// addition. Example: gridTop 7, cellHeight 9, row 2 gives (7 + 18) << 4 = 400.
			return gridTop + (cellHeight + rowGap) * value << 4;

		default:

			return gridLeft + (cellWidth + columnGap) * value << 4;
		}
	}

	/**
	 * Builds a level: the level picture goes into the background, the round is reset, then the
	 * picture, border tiles and bricks are painted into splashImage, bonuses are handed out, and
	 * the bar ends at 101. Any read error is swallowed.
	 */
	private static void startLevel(int level) {

		SoundManager.stop();

		drawLevelPreview(level, backgroundGraphics, false);

		showProgress(30, true);

		resetRound();

		showProgress(40, true);

		try {

			pendingBricks = 0;

			splashGraphics.drawImage(backgroundImage, 0, 0, 20);

			showProgress(50, true);

			int y = 0;

			int leftX = gridLeft - tileSprites[3].frameWidth;

			int rightX = gridLeft + gridWidth;

			// Guards the division below.
			if (levelDownSprite.frameWidth == 0) {

				return;
			}

			int count;

			int overlap;

			// Top strip tiles: enough to cover the grid, with the overshoot spread over the joins.
			// Example: grid 220, tile 30: count 7, overlap 8 * 30 - 220 = 20, so 8 tiles shifted
			// back 20 * i / 8 pixels each. An exact fit gives overlap 30, which drops the extra
			// tile.
			if ((overlap = ((count = gridWidth / levelDownSprite.frameWidth) + 1) * levelDownSprite.frameWidth - gridWidth) == levelDownSprite.frameWidth) {

				count--;

				overlap = 0;
			}

			int rows;

			// Corner tiles and the top strip are drawn only when the grid leaves room above it;
			// the side columns repeat tiles 0 to 2 down the screen.
			if (gridTop >= tileSprites[3].frameHeight) {

				tileSprites[3].drawTo(leftX + 1, 0, splashGraphics);

				tileShadowSprites[3].drawTo(rightX, 0, splashGraphics);

				y = 0 + tileSprites[3].frameHeight;

				rows = (GameCanvas.screenHeight - tileSprites[3].frameHeight) / tileSprites[0].frameHeight;
			} else {

				rows = GameCanvas.screenHeight / tileSprites[0].frameHeight;
			}

			for (int i = 0; i <= rows; i++) {

				tileSprites[i % 3].drawTo(leftX, y, splashGraphics);

				tileShadowSprites[i % 3].drawTo(rightX, y, splashGraphics);

				y += tileSprites[0].frameHeight;
			}

			if (gridTop >= tileSprites[3].frameHeight) {

				for (int i = 0; i <= count; i++) {

					int x = gridLeft + levelDownSprite.frameWidth * i - overlap * i / (count + 1);

					levelDownSprite.drawTo(x, 0, splashGraphics);
				}
			}

			showProgress(60, true);

			byte[] bs = new byte[11];

			DataInputStream stream = new DataInputStream(GameUtils.openResource("m"));

			byte[] header = new byte[2];

			stream.readFully(header, 0, 2);

			// The resource starts with the map count as two text digits; levels past it wrap
			// round, so with 30 maps level 31 uses map 1. The rest of the first line is skipped.
			int mapIndex = 1 + (level - 1) % Integer.parseInt(new String(header, 0, 2));

			GameUtils.readLine(stream, false);

			// each map is 21 rows of 11 bytes
			stream.skipBytes((mapIndex - 1) * 231);

			showProgress(70, true);

			for (int row = 0; row < gridRows; row++) {

				stream.readFully(bs);

				String line = new String(bs, 0, 11);

				for (int col = 0; col < gridColumns; col++) {

					int type = 0;

					int hits = 0;

					// Letter positions in brickCodes give the types: positions 0 and 8 make type 1
					// with 2 hits, 1 makes type 2 with 3 hits, 2 to 7 make types 3 to 8 with one
					// hit, 9 makes type 9 with 5 hits; any other byte leaves the cell empty.
					int code = brickCodes.indexOf(line.substring(col, col + 1));

					cells[row][col].sprite = null;

					switch (code) {

					case 0:

					case 8:

						type = 1;

						hits = 2;

						cells[row][col].sprite = brickBSprites[0];

						break;

					case 1:

						type = 2;

						hits = 3;

						cells[row][col].sprite = brickCSprites[0];

						break;

					case 2:

					case 3:

					case 4:

					case 5:

					case 6:

					case 7:

						type = code + 1;

						hits = 1;

						cells[row][col].sprite = brickSprites[type];

						break;

					case 9:

						type = 9;

						hits = 5;

						cells[row][col].sprite = brickSprites[9];

						break;

					default:
						break;
					}

					cells[row][col].type = type;

					cells[row][col].hits = hits;

					// Types 3 and 5 cannot be cleared by a normal hit, so they are left out of the
					// count that ends the level.
					if (type != 3 && type != 5) {

						pendingBricks += hits;
					}

					paintCell(cells[row][col]);
				}
			}

			stream.close();

			showProgress(80, true);

			for (int row = 0; row < gridRows; row++) {

				for (int col = 0; col < gridColumns; col++) {

					int bonus;

					// A brick gets a bonus when randomInt(1, 36) is below 13, about one in three,
					// with the kind equal to that number.
					if (cells[row][col].type != 0 && cells[row][col].type != 3 && cells[row][col].type != 5 && (bonus = randomInt(1, 36)) < 13) {

						cells[row][col].bonus = bonus;
					}
				}
			}

			showProgress(90, true);

			SoundManager.play(1, false);

			showProgress(101, true);
		} catch (Exception exception) { }
	}

	/**
	 * Attaches an effect animation to a cell and restarts it; paintFrame draws it until it wraps.
	 */
	private static void startExplosion(int index, Cell cell) {

		cell.effect = explosionSprites[index];

		cell.effect.wrapped = false;

		cell.effect.reset();
	}

	/**
	 * Sets a cell's type and hits and picks its sprite and sound; the negative types are the
	 * short-lived steps paintFrame advances, and their sprite is cleared.
	 */
	private static void setBrickState(int type, int hits, Cell cell) {

		cell.type = type;

		cell.hits = hits;

		switch (type) {

		case -104:

		case -103:

		case 0:

			cell.sprite = null;

			break;

		case -102:

			cell.sprite = null;

			startExplosion(1, cell);

			return;

		case -101:

			cell.sprite = null;

			SoundManager.play(7, false);

			startExplosion(0, cell);

			return;

		case -100:

			cell.sprite = brickSprites[0];

			SoundManager.play(4, false);

			return;

		case 1:

			// 2 hits left shows image 0 and 1 hit image 1.
			cell.sprite = brickBSprites[2 - hits];

			return;

		case 2:

			cell.sprite = brickCSprites[3 - hits];

			return;

		case 3:

		case 4:

		case 5:

		case 6:

		case 7:

		case 8:

		case 9:

			cell.sprite = brickSprites[type];

			SoundManager.play(6, false);

			return;

		default:
			break;
		}
	}

	/**
	 * Applies one hit to a cell; a null ball means an explosion. Plain balls and bullets take one
	 * hit off, type 5 only sounds, type 3 vanishes for a while and a last hit flashes. Other looks
	 * and explosions clear the brick whole, crediting its hits, with type 8 set on a fuse and look
	 * 5 exploding a brick once. A type 4 brick then sets off the lowest type 8 brick, and the cell
	 * is repainted.
	 */
	private static void hitBrick(Actor ball, Cell cell) {

		boolean triggersBomb = cell.type == 4;

		if (ball != null && (ball.look <= 0 || ball.kind != 0)) {

			if (cell.type == 5) {

				SoundManager.play(6, false);
			} else {

				cell.hits--;

				if (cell.type != 3) {

					pendingBricks--;
				}

				score++;

				if (cell.type == 3) {

					cell.type = -101;
				} else if (cell.hits == 0) {

					cell.type = -100;
				} else {

					SoundManager.play(6, false);

					if (cell.type == 9 && cell.effect == null) {

						startExplosion(2, cell);
					}
				}
			}
		} else {

			if (cell.type > 0 && cell.type != 5) {

				if (cell.type != 3) {

					pendingBricks -= cell.hits;
				}

				score += cell.hits;
			}

			if (ball == null) {

				if (cell.type == 8) {

					cell.type = -103;

					cell.hits = 6;
				} else {

					cell.type = -100;

					cell.hits = 0;
				}
			} else if (ball.look == 5) {

				if (!cell.detonated) {

					explodeBrick(cell);

					cell.detonated = true;
				} else {

					cell.type = -100;

					cell.hits = 0;
				}
			} else {

				// Sized balls (looks 1 and 2) make a type 3 brick vanish and come back; looks 3
				// and 4 clear it.
				cell.type = ball.look <= 2 && cell.type == 3 ? -101 : -100;

				cell.hits = 0;
			}
		}

		if (triggersBomb) {

			cell.type = -100;

			// set off the lowest bomb brick on the field
			for (int row = gridRows - 1; row >= 0; row--) {

				int col;

				for (col = 0; col < gridColumns; col++) {

					if (cells[row][col].type == 8) {

						explodeBrick(cells[row][col]);

						break;
					}
				}

				if (col < gridColumns) {

					break;
				}
			}
		}

		drawBrick(cell.type, cell.hits, cell);

		// Only pool balls release a brick's bonus, into the first free slot; with no free slot it
		// is lost, as bonus is cleared either way.
		if (ball != null && ball.kind == 0 && cell.bonus > 0) {

			for (int i = 0; i < 3; i++) {

				if (fallingBonuses[i].kind == 0) {

					dropBonus(cell.bonus, cell.left, cell.top, fallingBonuses[i]);

					break;
				}
			}

			cell.bonus = 0;
		}
	}

	/**
	 * Detonates a cell and hits each solid neighbour in the 3 by 3 block around it, clipped to the
	 * grid; neighbouring type 8 bricks get their own fuse, so blasts chain.
	 */
	private static void explodeBrick(Cell cell) {

		SoundManager.play(3, false);

		startExplosion(3, cell);

		for (int row = Math.max(0, cell.row - 1); row < Math.min(gridRows, cell.row + 2); row++) {

			for (int col = Math.max(0, cell.column - 1); col < Math.min(gridColumns, cell.column + 2); col++) {

				if (cells[row][col].type > 0 && (row != cell.row || col != cell.column)) {

					hitBrick(null, cells[row][col]);
				}
			}
		}
	}

	/**
	 * The old sprite's area is erased from splashImage by copying the background through a clip
	 * before setBrickState can replace the sprite, then the new state is painted.
	 */
	private static void drawBrick(int type, int hits, Cell cell) {

		if (cell.sprite != null) {

			splashGraphics.setClip(cell.left, cell.top, cell.sprite.frameWidth, cell.sprite.frameHeight);

			splashGraphics.drawImage(backgroundImage, 0, 0, 20);

			splashGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}

		setBrickState(type, hits, cell);

		paintCell(cell);
	}

	private static void paintCell(Cell cell) {

		if (cell.sprite != null) {

			cell.sprite.drawTo(cell.left, cell.top, splashGraphics);

			if (cell.type == 9) {

				// A type 9 brick shows hits - 1 damage pieces: piece 0 top left, 1 bottom right, 2
				// bottom left, 3 top right, so each hit removes the last one.
				for (int i = 0; i < cell.hits - 1; i++) {

					brickDSprites[i].drawTo(cell.left + i % 2 * brickDSprites[i].frameWidth, cell.top + (i % 3 == 0 ? 0 : brickDSprites[i].frameHeight + 1), splashGraphics);
				}
			}
		}
	}
}
