/*
 * Runs a bowling game on a 132 by 176 screen. One class fills three roles, chosen by the
 * constructor's sceneType: 0 shows the splash frames, 1 is the alley where each roll is aimed,
 * thrown, simulated against the pins and scored, and 2 is the sliding menu panel. The scenes share
 * almost all state through static fields, and while the alley's actionState is 7 it hands both
 * logic and drawing to its menuScene. Each tick logic() advances the active scene and
 * render(Graphics) draws it. The alley's later states come from a queue that resetGame and
 * recordScore fill. Most motion uses fixed point with 10 fractional bits, so 1024 means one pixel
 * or one degree.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bowling implements Renderable {
	/**
	 * Forces fullRedraw in render and stops music in the alley scene. It also picks the stripped
	 * soft key label style when the menu is built, and decides whether the menu is drawn before or
	 * after the alley in state 7.
	 */
	public static boolean shouldRedraw = false;

	/** y positions of the power bar arrows */
	public static int powerArrowTopY;

	/**
	 * Fixed at 163, one row below the power bar fill, which spans rows 159 to 163.
	 */
	public static int powerArrowBottomY;

	/**
	 * Top of the game panel, which is 176 minus the panel height, so the panel rests on the bottom
	 * edge.
	 */
	public static int panelY;

	/** centering offsets of the spin arrow */
	public static int spinArrowOffsetX;

	public static int spinArrowOffsetY;

	/**
	 * Minus half the arrow width, so the arrows centre on the end of the filled part of the power
	 * bar.
	 */
	public static int powerArrowOffsetX;

	/**
	 * Set whenever a round is prepared; the next render of the alley scene clears it.
	 */
	public static boolean gameStarted;

	/** last selected player */
	public static int lastSelected;

	/** opponent selected */
	public static int selectedOpponent;

	/** player count selected */
	public static int pendingPlayerCount = 1;

	/**
	 * The pending values are staged while menus are walked through and are copied into
	 * playerCount, rules and mode only by applyOptions, once a character choice is confirmed.
	 */
	public static int pendingRules = 1;

	/**
	 * 1 starts a single match from text 58; 2 starts the tournament from text 60, where opponents
	 * follow unlockOrder.
	 */
	public static int pendingMode;

	/**
	 * Set by requestFullRedraw; for one render it keeps the menu from being drawn underneath the
	 * alley.
	 */
	public static boolean skipNextDraw;

	/** soft key hints */
	public static String[] softKeyLabels;

	/**
	 * When false, and neither the menu nor state 7 is active, render clips to the area below y 35,
	 * so the score panel strip there is not repainted. It is cleared when the ball position is
	 * confirmed and set again when the pin view starts.
	 */
	public static boolean fullRedraw = true;

	/**
	 * Makes menu 9 open on entry 1 only the first time; later openings restore selectedOpponent.
	 */
	public static boolean bonusGiven;

	public static boolean scoreLocked;

	/**
	 * Set when the ball is released at the top power of 90. Smoke and star bursts then follow and
	 * are drawn with the ball, and throwBall uses the fixed speed input 40960 (40 << 10).
	 */
	public static boolean sparksActive;

	public int ballColor = 7374886;

	/**
	 * Latch used while waiting for the pins to come to rest after the ball has left the pin view;
	 * see the scoring wait in updatePhase.
	 */
	public static boolean pinsSettled;

	public static int rollCount = 0;

	public static int spareCount = 0;

	public static int strikeCount = 0;

	public static int frameDoneCount = 0;

	/**
	 * Random extra wait added to the computer's decisions, so its release needs tickCount above 20
	 * (or 30) plus this value.
	 */
	public static int delayTicks;

	/**
	 * Counts updates within the current step. It is reset on each release and on scoring, and
	 * doubles as the timeout in states 4 (40 ticks) and 6 (100 ticks).
	 */
	public static int tickCount;

	/**
	 * State 3 adds player 0's total to it each game. It resets only when a tournament starts, so
	 * in a tournament the totals add up across rounds. It is checked by canAfford and written to
	 * the score table.
	 */
	public static int playerMoney;

	/**
	 * The three corner icon flags are cleared at the start of every logic() and set again by the
	 * current state, so an icon shows only while that state keeps asking for it.
	 */
	public static boolean showBack;

	public static boolean showTrophyIcon;

	public static boolean showOk;

	/** the list of strings for the name picker */
	public static final String[] alphabet = { "A", "B", "C", "D", "E", "F",
			"G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
			"U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6",
			"7", "8", "9", ".", "-", " " };

	/** the characters of the name being entered */
	public static String[] nameChars;

	/**
	 * While set, render draws only a boxed text 75 and returns. The next logic() clears the flag
	 * and saves the records, so every path that sets it also causes a save.
	 */
	public static boolean showMessage;

	/**
	 * Queue of alley actionState values. actionIndex points at the current one, and setActions
	 * switches to the first entry at once.
	 */
	public int[] pendingActions;

	/**
	 * Menu opened after a milestone or unlock notice (menus 22 to 25) is confirmed.
	 */
	public static int resultMenu;

	/**
	 * Equal to 132 minus (background width minus 44); menuWidth is then the background width minus
	 * 44. For a 120-pixel background the inset is 56 and wrapped text is 76 pixels wide.
	 */
	public static int menuInset;

	/** the selected character index */
	public int charIndex;

	/**
	 * The back icon sits in the bottom-right corner. The ok and trophy icons share the bottom-left
	 * corner.
	 */
	public static int backX;

	public static int backY;

	public static int okX;

	public static int okY;

	public static int titleGap;

	public static int menuWidth;

	/**
	 * One and a half rows. With a small font 10 pixels high, rowHeight is 13 and this is 13 + 6 =
	 * 19.
	 */
	public static int rowSpacingLarge;

	public static int rowHeight;

	public static int arrowOffsetY;

	/**
	 * Created when the alley loads its assets (state 1). Every menu the game opens goes through
	 * this object.
	 */
	public static Bowling menuScene;

	public static Sprite2 menuBackground;

	public static Sprite2 lockedImage;

	public static Sprite2 trophyImage;

	public static Sprite2 trophyIcon;

	public static Sprite2 trophyAlt;

	public static String currentTitle;

	public static String[] currentItems;

	/**
	 * menuTitles, menuItems, menuTypes, menuCursor, menuReturn and menuFlags are parallel tables
	 * indexed by menu number, 37 menus in all. In menuFlags, bit 1 shows the back icon and allows
	 * goBack, and bit 2 shows the ok icon.
	 */
	public static String[] menuTitles;

	public static String[][] menuItems;

	/**
	 * Kind drives both input and drawing: 1 is a list with a sliding highlight, 2 a scrolled text
	 * page, 3 the character picker, 4 the versus screen, 5 the score cards, 6 the trophy, 7 name
	 * entry and 8 the result screen.
	 */
	public static int[] menuTypes;

	public static int[] menuCursor;

	public static int[] menuReturn;

	public static int[] menuFlags;

	/**
	 * menuYFixed holds the panel's y in fixed point. logic() derives menuY from it at the end of
	 * every menu tick, and it slides between 176 (off screen) and menuBaseY.
	 */
	public int menuX;

	public int menuY;

	public int menuYFixed;

	/**
	 * Fixed-point pixels per tick. Closing adds 1024 per tick, with a floor of 1024. Opening
	 * starts at 20480 and loses 1024 per tick, with a floor of 512.
	 */
	public int slideVelocity;

	/**
	 * Toggles between 0 and 1 every fifth tick while the cursor rests, nudging the arrows by one
	 * pixel.
	 */
	public int arrowBob;

	public int menuKind;

	/**
	 * -1 means no menu is open.
	 */
	public int currentMenu = -1;

	/**
	 * In list menus it is set to 1 when the highlight reaches its row and counted back to 0 on the
	 * next tick, so the highlight and label pause for one tick after each arrival.
	 */
	public int menuRowOffset;

	/**
	 * Screen y of the highlighted row, computed in render and used to place the list arrows.
	 */
	public int textY;

	/**
	 * cursorY chases targetY, both in fixed point, at slideStep per tick.
	 */
	public int cursorY;

	public int targetY;

	/**
	 * Negative pixel shift that moves row scrollStart up under the title.
	 */
	public int scrollOffsetY;

	/**
	 * 4096 is 4 pixels per tick in fixed point.
	 */
	public static int slideStep = 4096;

	/**
	 * labelX chases labelTargetX, which is half the highlighted text width plus 5. For example, a
	 * 40-pixel label gives (40 + 10) >> 1 = 25, so the arrows stand 25 pixels either side of
	 * centre.
	 */
	public int labelX;

	public int labelTargetX;

	/**
	 * beginClose and menuShown set these two colours; the state 6/7 step then copies altTextColor
	 * into textColor before input or closing begins.
	 */
	public int altTextColor;

	public int textColor;

	/**
	 * Used as the labelX step, in pixels per tick.
	 */
	public int fadeStep = 7;

	/**
	 * With rules 1, player index 1 is played by the computer, and only then are player 0's game
	 * statistics counted.
	 */
	public static int rules = 1;

	/**
	 * Menu to open once the closing slide ends; -1 returns control to the alley.
	 */
	public int pendingAction;

	public boolean keepMenuReturn;

	/**
	 * itemIndex is the entry the keys ask for. selectedIndex walks one step per tick towards it
	 * and is the entry that is drawn and chosen.
	 */
	public int selectedIndex;

	public int lastIndex;

	public int itemIndex;

	public int scrollStart;

	public int scrollEnd;

	/**
	 * Pixel room for rows below the title; visibleRows = listHeight / rowHeight.
	 */
	public static int listHeight;

	/** number of visible lines in the scroll window */
	public static int visibleRows;

	/**
	 * Chooses between the online submenu 27 and showing the local table directly.
	 */
	public static boolean onlineScores = false;

	/** image width of the background scroll */
	public static int menuImageWidth;

	/** image height of the background scroll */
	public static int menuImageHeight;

	/**
	 * menuOriginX centres the panel. menuBaseY = 176 minus the panel height, so when open it rests
	 * on the bottom edge.
	 */
	public static int menuOriginX;

	public static int menuBaseY;

	/**
	 * Three ratings from 2 to 7 per character, indexed [character][zone]. Zone 0 feeds throw
	 * speed, zone 1 spin and zone 2 aim sway through throwValue. The character menu draws each
	 * rating as filled boxes out of 7.
	 */
	public static final int[][] throwTable = { { 6, 7, 6 }, { 3, 4, 5 },
			{ 3, 3, 3 }, { 4, 4, 2 }, { 6, 6, 7 }, { 7, 5, 3 }, { 5, 7, 5 },
			{ 3, 7, 7 } };

	/**
	 * Target aim in degrees for the computer's second roll, indexed by the first standing pin; 90
	 * is straight.
	 */
	public static final int[] aimAngles = { 90, 90, 90, 80, 90, 100, 70, 80,
			100, 110 };

	/**
	 * Per character. Half of it goes to randomInt, and the result is added to the computer's
	 * aimAngle at release.
	 */
	public static final int[] ballPowers = { 10, 20, 30, 30, 15, 20, 20, 20 };

	/**
	 * Per character, the computer's aim tolerance in degrees either side of its target. For
	 * character 0 it is 20, so with target 90 it releases only while aim is above 70 and below
	 * 110.
	 */
	public static final int[] hitWidths = { 20, 50, 40, 40, 25, 35, 40, 30 };

	/**
	 * Order in which tournament opponents are met; the player's own character is taken out when
	 * unlockOrder is built.
	 */
	public static final int[] ballOrder = { 2, 1, 3, 6, 7, 5, 4, 0 };

	/**
	 * Rows are zones and columns are rating minus 1. Zone 0 and 1 values rise with the rating,
	 * while zone 2 values fall, so a high aim rating slows the sway.
	 */
	public static final int[][] throwValues = {
			{ 800, 850, 900, 1000, 1050, 1100, 1150 },
			{ 480, 580, 780, 990, 1200, 1250, 1300 },
			{ 1150, 1100, 1050, 1000, 950, 900, 850 } };

	/**
	 * Seven opponents; roundIndex counts how many have been met.
	 */
	public static int[] unlockOrder;

	/**
	 * Characters of player 0 and player 1.
	 */
	public static final int[] selectedOptions = { 0, 0 };

	public static Bowling gameScene;

	public static String[] dialogLabels;

	public static int textOffsetX;

	/**
	 * Indexed by ballShadowFrame to lift the reflection as the ball shrinks with depth.
	 */
	public static final int[] reflectionYOffsets = { -4, -6, -8, -8, -11, -11,
			-14, -14 };

	/**
	 * Maps a depth step from 0 to 19 to a ball frame; clampBall adds a 0/1 toggle. The largest
	 * value is 13, so ball frames run up to 14 of 15, and half of each value gives shadow frames 0
	 * to 6 of 7.
	 */
	public static final int[] spriteFrameTable = { 0, 1, 3, 3, 5, 5, 7, 7, 7,
			9, 9, 11, 11, 13, 13, 13, 13, 13, 13, 13 };

	/**
	 * 1 is a single match and 2 the tournament; copied from pendingMode by applyOptions.
	 */
	public static int mode = 1;

	/**
	 * Pin collision constants set up when the alley loads; see state 1 of updatePhase for their
	 * numbers.
	 */
	public static int pinHitRadiusSq;

	public static int pinHitThresholdSq;

	public static int pinRadiusFixed;

	/**
	 * Top-left of the small rack image, which sits in the top-right corner.
	 */
	public static int rackX;

	public static int rackY;

	public static int pinSpacingY;

	public static int pinSpacingX;

	public static int pinHalfX;

	public static int spinFigureX;

	public static int spinFigureY;

	public static int ballBaseY;

	public static int ballBaseX;

	public static int ballHalfSize;

	public static int ballRadius;

	/**
	 * Constant numerator that updateBallScreen passes through fixedDiv with the depth scale to
	 * place the ball's y below ballBaseY.
	 */
	public static int gravityFixed;

	/**
	 * The depth scale is ballDepth / 400, floored at 1024. At minPower, 409600 / 400 gives exactly
	 * 1024.
	 */
	public static int velocityDivisor;

	/**
	 * ballDepth runs from minPower at the foul line to maxPower, where the pin view starts. The
	 * range is cut into 24 steps of powerIncrement = 1126400 / 24 = 46933.
	 */
	public static int minPower;

	public static int maxPower;

	public static int powerRange;

	public static int powerIncrement;

	/**
	 * Fixed-point lateral limits: 95 pixels for the rolling ball and 60 pixels for the position
	 * the player picks before the throw.
	 */
	public static int maxBallX;

	public static int maxSwingX;

	/**
	 * Screen spot (66, 82) where the cached pin triangle is drawn.
	 */
	public static int boardOriginX;

	public static int boardOriginY;

	public static int pinRowStep;

	public static int pinSpacingX2;

	public static int pinHalfWidth;

	/**
	 * Fixed-point constants used only for the end point of the aiming line.
	 */
	public static int launchPowerMax;

	public static int launchSpeedBase;

	public static int[] rackPinX;

	public static int[] rackPinY;

	public static int[] pinXPositions;

	public static int[] pinYPositions;

	/**
	 * Position constants for the ten pins of the big pin view; state 1 of updatePhase traces them.
	 */
	public static int scoreBaseX;

	public static int scoreBaseY;

	public static int scoreStepY;

	public static int scoreStepX;

	public static int scoreHalfStep;

	/**
	 * Set when a game is confirmed in the menus. updatePhase runs resetGame on the first tick that
	 * is not in state 7, so the reset waits until the menu has closed.
	 */
	public static boolean needsReset;

	public static int[] scoreX;

	public static int[] scoreY;

	/**
	 * Per player and per roll slot: ";" for a strike, ":" for a spare, "<" for zero pins,
	 * otherwise the count. Frame f uses slots 2f and 2f + 1.
	 */
	public static String[][] rollLabels;

	/**
	 * 1 marks a pin knocked down earlier in the current frame; drawn images and the next pin view
	 * start from it.
	 */
	public static int[][] pinsDown;

	public static int[] savedPinStates;

	/**
	 * 24 roll slots per player. Frames 0 to 9 use slots 0 to 19, and the bonus rolls after the
	 * tenth frame use the following slots.
	 */
	public static int[][] rollScores;

	public static int[] playerTotals;

	public static int[] frameCountPerPlayer;

	/**
	 * 12 frame slots per player, two past the tenth frame for bonus rolls. frameScores gathers a
	 * frame's pins plus bonuses, runningTotals the cumulative sums, and frameMarked flags frames
	 * whose score is final.
	 */
	public static int[][] frameScores;

	public static int[][] runningTotals;

	public static boolean[][] frameMarked;

	public static boolean[] gameOver;

	/**
	 * The ten pins of the pin view. Index 0 is the front pin and 9 the right end of the back row.
	 */
	public static Sprite[] pins = new Sprite[10];

	public static Sprite[] starSprites;

	public static Sprite[] rollSprites;

	public Sprite2 splashImage;

	public static Sprite2 backImage, okImage, spinImage, alleyImage,
			bgImage, bgOverlay, gamePanel, gamePanelOverlay, topRack, spinArrow,
			pinImage, bgPin, bgPinLeft, bgPinRight, bigPinShadow, vsImage;

	/**
	 * Off-screen caches of the small top rack and the pin triangle. initRound redraws both from
	 * pinsDown.
	 */
	public static Image backBuffer, rackBuffer;

	public static Graphics backGraphics, rackGraphics;

	public Sprite2[] splashFrames;

	public static Sprite2[] smokeFrames;

	public static Sprite2[] strikeFrames;

	public static Sprite2[] spareFrames;

	public static Sprite2[] turkeyFrames;

	public static Sprite2[] bigTurkeyFrames;

	public static Sprite2[] starFrames;

	public static Sprite2[] scorePanelFrames;

	public static Sprite2[] scorePanelTop;

	public static Sprite2[] shadowFrames;

	public static Sprite2[] statsIcons;

	public static Sprite2[] iconFrames;

	public static Sprite2[] moveArrows;

	public static Sprite2[] rackPinFrames;

	public static Sprite2[] charFrames;

	public static Sprite2[] arrowFrames;

	public static Sprite2[] birdFrames;

	public static Sprite2[] ballFrames;

	public static Sprite2[] reflectionFrames;

	public static Sprite2[] bigPinFrames;

	public static Sprite2[] numberFrames;

	/**
	 * The ball's fixed-point position in the pin view, with the previous tick's values saved
	 * before each move.
	 */
	public static int tossX, tossY, prevTossX, prevTossY;

	/**
	 * Tick counter used for blinking and for pacing the computer. This class never advances it.
	 */
	public static int frameCounter;

	/**
	 * For the alley, actionState 1 loads assets, 2 plays, 3 ends the game, 4 shows the next-player
	 * notice, 5 resets, 6 celebrates, 7 hands control to the menu, and 8 starts a roll. For the
	 * menu, 0 is idle, 1 and 2 slide, 3 takes input, 4 and 5 start a slide, and 6 and 7 switch
	 * text colours. savedState is where the alley resumes.
	 */
	public int sceneType, actionState, savedState, powerLevel, powerDelta, actionIndex;

	public static int roundIndex;

	public static int currentPlayer;

	public static int avatarIndex;

	public static int playerCount = 1;

	/**
	 * spinAngle 180 means no curve and bounces towards 30 and 330. aimAngle is in fixed-point
	 * degrees between 45 and 135, and starts at 92160 (90 << 10).
	 */
	public int spinArrowDX, spinArrowDY, spinAngle, spinDelta, bonusType, birdFrame,
			aimAngle = 92160, aimDelta, aimLineX, aimLineY, aimDistance, frameNumber;

	public static int ballX, ballY;

	/**
	 * In the lane view, each tick adds curveAccel to ballCurve, ballCurve to ballOffsetX and
	 * ballSpeed to ballDepth, all in fixed point.
	 */
	public int ballOffsetX, ballMoveDelta, ballDepth, ballSpeed, ballCurve;

	public static int curveAccel;

	public int ballFrame, ballFrameToggle, ballShadowFrame;

	public static Sprite[] smokeSprites, starBurstSprites;

	public static int rollVelX, rollVelY;

	/**
	 * Each release moves to the next phase: 5 picks the position, 1 the aim, 2 the power, 3 the
	 * spin, then 4 rolls the ball down the lane and 6 shows the pin view.
	 */
	public int throwPhase;

	/**
	 * spinIdle shows the still spin image until the spin phase begins. ballOut freezes sideways
	 * motion once the ball leaves the lane. showReflection is cleared near the lane edges.
	 */
	public boolean spinIdle, ballOut, showReflection;

	public static boolean inUpdate;

	/** knockTimer restarts when the ball is knocked; shadowOffset is half the pin shadow in pin coordinates */
	public static int knockTimer, shadowOffset;

	public int splashIndex;

	/**
	 * Any exception during loading is swallowed, leaving the fields that were not reached null.
	 */
	public Bowling(int sceneType) {
		try {
			this.sceneType = sceneType;
			switch (sceneType) {
			// Splash scene. Each brand frame that fails to load stays null while the others still
			// load.
			case 0:
				// On devices whose name contains a certain substring, the background and
				// reflections load here instead of when the alley loads.
				if (ResourceReader.deviceName.toLowerCase()
						.indexOf("gx") != -1) {
					ResourceReader.selectBank(0);
					bgImage = new Sprite2("1game_bg.png");
					loadReflections();
				}
				ResourceReader.selectBank(1);
				backImage = new Sprite2("back.png");
				splashFrames = new Sprite2[2];
				for (int i = 0; i < splashFrames.length; i++)
					try {
						splashFrames[i] = new Sprite2(
								("brand" + i + ".png"));
					} catch (Exception ex) {
					}

				okImage = new Sprite2(
						"ok.png");
				// The back icon goes in the bottom-right corner and the ok icon in the
				// bottom-left, both flush with the bottom edge.
				backX = 132 - backImage.width;
				backY = 176 - backImage.height;
				okX = 0;
				okY = 176 - okImage.height;
				break;

			// The alley defers its loading to state 1 of updatePhase. Meanwhile -1 makes render
			// show the loading text.
			case 1:
				actionState = -1;
				return;

			case 2:
				// Menu resources are static, so building a second menu scene reuses them.
				if (menuBackground != null) {
					return;
				}
				ResourceReader.selectBank(1);

				charFrames = new Sprite2[8];
				for (int i = 0; i < charFrames.length; i++) {
					charFrames[i] = new Sprite2(
							("char_" + i + ".png"));
				}

				Sprite2 icons = new Sprite2(
						"icons.png");
				iconFrames = new Sprite2[3];
				// The icon sheet is split into three equal columns.
				final int width = icons.width / 3;
				iconFrames[0] = new Sprite2(icons, 0, 0, width,
						icons.height);
				iconFrames[1] = new Sprite2(icons, width, 0, width,
						icons.height);
				iconFrames[2] = new Sprite2(icons, width * 2, 0, width,
						icons.height);
				lockedImage = new Sprite2(
						"locked.png");
				menuBackground = new Sprite2(
						"menu_bg.png");
				moveArrows = new Sprite2[2];
				moveArrows[0] = new Sprite2(
						"move_arrow_0.png");
				moveArrows[1] = new Sprite2(
						"move_arrow_1.png");
				arrowFrames = new Sprite2[2];
				arrowFrames[0] = new Sprite2(
						"power_arrow_0.png");
				arrowFrames[1] = new Sprite2(
						"power_arrow_1.png");
				Sprite2 scorePanelSheet = new Sprite2(
						"scorepanel.png");
				scorePanelFrames = new Sprite2[3];
				scorePanelFrames[0] = new Sprite2(scorePanelSheet, 0, 0, 21,
						scorePanelSheet.height);
				scorePanelFrames[1] = new Sprite2(scorePanelSheet, 21, 0, 21,
						scorePanelSheet.height);
				scorePanelFrames[2] = new Sprite2(scorePanelSheet, 42, 0, 12,
						scorePanelSheet.height);
				Sprite2 scorePanelTopSheet = new Sprite2(
						"scorepanel_top.png");
				scorePanelTop = new Sprite2[1];
				scorePanelTop[0] = new Sprite2(scorePanelTopSheet, 0, 0, 22,
						scorePanelTopSheet.height);
				Sprite2 smokeSheet = new Sprite2("smoke.png");
				smokeFrames = new Sprite2[5];
				for (int i = 0; i < smokeFrames.length; i++) {
					// Square frames as wide as the sheet is high; frame i starts at x = i *
					// height.
					smokeFrames[i] = new Sprite2(smokeSheet, i
							* smokeSheet.height, 0, smokeSheet.height,
							smokeSheet.height);
				}
				strikeFrames = new Sprite2[6];
				for (int i = 0; i < strikeFrames.length; i++) {
					strikeFrames[i] = new Sprite2(
							("shtrike_" + i + ".png"));
				}
				spareFrames = new Sprite2[5];
				// Spare and turkey sequences reuse some strike frames rather than loading copies.
				spareFrames[0] = strikeFrames[0];
				spareFrames[1] = new Sprite2(
						"spare_1.png");
				spareFrames[2] = new Sprite2(
						"spare_2.png");
				spareFrames[3] = strikeFrames[2];
				spareFrames[4] = strikeFrames[5];

				Sprite2 starsSheet = new Sprite2("stars.png");
				starFrames = new Sprite2[6];
				for (int i = 0; i < starFrames.length; i++) {
					starFrames[i] = new Sprite2(starsSheet, i
							* starsSheet.height, 0, starsSheet.height,
							starsSheet.height);
				}
				Sprite2 statsSheet = new Sprite2(
						"stats.png");
				statsIcons = new Sprite2[2];
				statsIcons[0] = new Sprite2(statsSheet, 0, 0,
						statsSheet.width / 2, statsSheet.height);
				statsIcons[1] = new Sprite2(statsSheet,
						statsSheet.width / 2, 0, statsSheet.width / 2,
						statsSheet.height);
				trophyImage = new Sprite2(
						"trophy.png");
				try {
					trophyIcon = new Sprite2(
							"trophyicon.png");
				} catch (Exception ex) {

				}
				turkeyFrames = new Sprite2[6];
				turkeyFrames[0] = new Sprite2(
						"turkey_0.png");
				turkeyFrames[1] = new Sprite2(
						"turkey_1.png");
				turkeyFrames[2] = strikeFrames[2];
				turkeyFrames[3] = new Sprite2(
						"turkey_3.png");
				turkeyFrames[4] = new Sprite2(
						"turkey_4.png");
				turkeyFrames[5] = new Sprite2(
						"turkey_5.png");

				vsImage = new Sprite2(
						"vs.png");

				ResourceReader.clearBank();

				// With a 120 by 100 background and a 10-pixel small font, menuOriginX = 6 and
				// menuBaseY = 76. listHeight = 176 - (76 + 5 + 19 + 10) = 66, so visibleRows = 66
				// / 13 = 5.
				menuImageWidth = menuBackground.width;
				menuImageHeight = menuBackground.height;
				menuOriginX = (132 - menuImageWidth) >> 1;
				menuBaseY = 176 - menuImageHeight;
				menuX = menuOriginX;
				menuY = 176;
				// The panel starts below the screen, so the first openMenu slides it up from
				// there.
				menuYFixed = menuY << 10;
				titleGap = 5;
				rowHeight = FontHolder.smallFontHeight + 2 + 1;
				rowSpacingLarge = rowHeight + rowHeight / 2;
				arrowOffsetY = (FontHolder.smallFontHeight >> 1)
						- (moveArrows[0].height >> 1);
				listHeight = 176 - (menuBaseY + titleGap
						+ rowSpacingLarge + 10);
				visibleRows = listHeight / rowHeight;
				menuInset = 132 - (menuBackground.width - 44);
				menuWidth = 132 - menuInset;
				// Six soft key hints substituted into help text 7, chosen from the device name.
				// When shouldRedraw is set, the first character of each text is cut off instead of
				// adding key digits.
				String[] feedback;
				if (ResourceReader.deviceName.indexOf("3650") != -1) {
					feedback = new String[6];
					feedback[0] = "2" + Main.getText(50);
					feedback[1] = "*" + Main.getText(49);
					feedback[2] = "#" + Main.getText(51);
					feedback[3] = "#" + Main.getText(51);
					feedback[4] = "#" + Main.getText(51);
					feedback[5] = "#" + Main.getText(51);

				} else if (shouldRedraw) {
					final String cancelText = Main.getText(50);
					final String okText = Main.getText(49);
					final String inputText = Main.getText(51);
					String cancelLabel = cancelText.substring(1, cancelText.length());
					String okLabel = okText.substring(1, okText.length());
					String inputLabel = inputText.substring(1, inputText.length());

					feedback = new String[6];
					feedback[0] = cancelLabel;
					feedback[1] = okLabel;
					feedback[2] = inputLabel;
					feedback[3] = inputLabel;
					feedback[4] = inputLabel;
					feedback[5] = inputLabel;

				} else if (ResourceReader.deviceName.indexOf("3510") != -1
						|| ResourceReader.deviceName.indexOf("8910") != -1) {
					feedback = new String[6];
					feedback[0] = "4";
					feedback[1] = "6";
					feedback[2] = "5" + Main.getText(51);
					feedback[3] = "5" + Main.getText(51);
					feedback[4] = "5" + Main.getText(51);
					feedback[5] = "5" + Main.getText(51);

				} else {
					feedback = new String[6];
					feedback[0] = "4" + Main.getText(50);
					feedback[1] = "6" + Main.getText(49);
					feedback[2] = "5" + Main.getText(51);
					feedback[3] = "5" + Main.getText(51);
					feedback[4] = "5" + Main.getText(51);
					feedback[5] = "5" + Main.getText(51);
				}

				softKeyLabels = feedback;
				// Raw texts that are no longer needed are dropped once their wrapped copies are
				// stored.
				Main.texts[53] = null;
				// Index equals menu number; entries 6 and 36 are empty until queueAction(36) sets
				// the round title.
				menuTitles = new String[] { Main.getText(10),
						Main.getText(108), Main.getText(12), Main.getText(23),
						Main.getText(58), Main.getText(61), "",
						Main.getText(73), Main.getText(62), Main.getText(63),
						Main.getText(74), Main.getText(29), Main.getText(10),
						Main.getText(73), Main.getText(78), Main.getText(79),
						Main.getText(80), Main.getText(81), Main.getText(88),
						Main.getText(88), Main.getText(88), Main.getText(88),
						Main.getText(69), Main.getText(67), Main.getText(71),
						Main.getText(72), Main.getText(95), Main.getText(23),
						Main.getText(16), Main.getText(19),
						Main.getText(13), Main.getText(99),
						Main.getText(14), Main.getText(107),
						Main.getText(95), Main.getText(6), "" };
				menuTypes = new int[] { 1, 2, 2, 2, 1, 3, 4, 5, 3, 3, 6, 7, 1, 5,
						8, 8, 8, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2,
						2, 2, 1, 4 };
				// The sound item starts with the label for the current sound state; handleSelect
				// swaps it in place.
				String text = Main.getText(55);
				if (SoundManager.getInstance().enabled) {
					text = Main.getText(54);
				}
				menuItems = new String[menuTitles.length][];
				menuItems[0] = new String[] { Main.getText(58),
						Main.getText(60), Main.getText(23),
						Main.getText(95), text, Main.getText(6),
						Main.getText(12), Main.getText(2) };
				// Menus 0 and 12 share one item array, so a sound label swap in one shows in both.
				menuItems[12] = menuItems[0];
				menuItems[35] = new String[] { Main.getText(108),
						Main.getText(107), Main.getText(95) };
				// Text pages are wrapped once, to menuWidth, so later scrolling only counts lines.
				menuItems[1] = ResourceReader.wrapText(
						Main.formatText(7, softKeyLabels),
						menuWidth, FontHolder.smallBoldFontAlt);
				menuItems[33] = ResourceReader.wrapText(
						Main.getText(8), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[34] = ResourceReader.wrapText(
						Main.getText(9), menuWidth,
						FontHolder.smallBoldFontAlt);
				Main.texts[7] = null;
				Main.texts[8] = null;
				Main.texts[9] = null;
				menuItems[2] = ResourceReader.wrapText(
						Main.getText(20), menuWidth,
						FontHolder.smallBoldFontAlt);
				Main.texts[20] = null;
				menuItems[3] = new String[0];

				menuItems[4] = new String[] { Main.getText(56),
						Main.getText(57), Main.getText(59) };
				menuItems[5] = new String[] { Main.getText(65),
						Main.getText(66), Main.getText(68),
						Main.getText(70), Main.getText(69),
						Main.getText(67), Main.getText(71),
						Main.getText(72) };
				// Image-drawn menus get a single empty item, so openMenu can measure
				// currentItems[0].
				menuItems[6] = new String[] { "" };
				menuItems[7] = new String[] { "", "", "", "", "", "", "", "" };
				menuItems[13] = menuItems[7];
				menuItems[8] = menuItems[5];
				menuItems[9] = menuItems[5];
				menuItems[10] = new String[] { "" };
				menuItems[11] = alphabet;
				menuItems[14] = menuItems[10];
				menuItems[15] = menuItems[10];
				menuItems[16] = menuItems[10];
				menuItems[17] = ResourceReader.wrapText(
						Main.getText(82), menuWidth,
						FontHolder.smallBoldFontAlt);
				Main.texts[82] = null;
				menuItems[18] = ResourceReader.wrapText(
						Main.getText(83), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[19] = ResourceReader.wrapText(
						Main.getText(84), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[20] = ResourceReader.wrapText(
						Main.getText(85), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[21] = ResourceReader.wrapText(
						Main.getText(86), menuWidth,
						FontHolder.smallBoldFontAlt);
				Main.texts[83] = null;
				Main.texts[84] = null;
				Main.texts[85] = null;
				Main.texts[86] = null;
				menuItems[26] = new String[] { "" };
				menuItems[27] = new String[] { Main.getText(97),
						Main.getText(13), Main.getText(14),
						Main.getText(99) };
				menuItems[28] = ResourceReader.wrapText(
						Main.getText(17), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[29] = ResourceReader.wrapText(
						Main.getText(18), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[30] = new String[] { "" };
				menuItems[31] = ResourceReader.wrapText(
						Main.getText(100), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[32] = ResourceReader.wrapText(
						Main.getText(15), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[22] = ResourceReader.wrapText(
						Main.getText(89), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[23] = ResourceReader.wrapText(
						Main.getText(90), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[24] = ResourceReader.wrapText(
						Main.getText(91), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[25] = ResourceReader.wrapText(
						Main.getText(92), menuWidth,
						FontHolder.smallBoldFontAlt);
				menuItems[36] = menuItems[6];
				Main.texts[92] = null;
				Main.texts[91] = null;
				Main.texts[90] = null;
				Main.texts[89] = null;
				Main.texts[15] = null;
				Main.texts[100] = null;
				Main.texts[18] = null;
				Main.texts[17] = null;
				// Every menu starts with flags 3 and no back target; the overrides below narrow
				// the flags per menu.
				menuFlags = new int[menuTitles.length];
				menuReturn = new int[menuItems.length];
				for (int i = 0; i < menuReturn.length; i++) {
					menuReturn[i] = -1;
					menuFlags[i] = 3;
				}
				menuFlags[6] = 3;
				menuFlags[36] = 2;
				menuFlags[12] = 2;
				menuFlags[10] = 2;
				menuFlags[3] = 1;
				menuFlags[2] = 1;
				menuFlags[1] = 1;
				menuFlags[33] = 1;
				menuFlags[34] = 1;
				menuFlags[7] = 1;
				menuFlags[13] = 2;
				menuFlags[14] = 2;
				menuFlags[15] = 2;
				menuFlags[16] = 2;
				menuFlags[17] = 2;
				menuFlags[18] = 1;
				menuFlags[19] = 1;
				menuFlags[20] = 1;
				menuFlags[21] = 1;
				menuFlags[26] = 1;
				menuFlags[29] = 1;
				menuFlags[30] = 1;
				menuFlags[32] = 1;
				menuFlags[22] = 2;
				menuFlags[23] = 2;
				menuFlags[24] = 2;
				menuFlags[25] = 2;
				menuFlags[11] = 2;
				menuFlags[28] = 0;
				// Remembers each menu's selection; state 3 writes it every tick.
				menuCursor = new int[menuItems.length];
				break;

			default:
				return;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts closing. State 7 switches colours, then state 4 starts the downward slide.
	 */
	private void beginClose() {
		actionState = 7;
		textColor = 0x044578;
		altTextColor = 0xffff88;
	}

	/**
	 * When the versus screen finishes opening in a tournament, the next opponent is taken. Because
	 * queueAction already titled it with roundIndex + 1, round 1 shows unlockOrder[0] and leaves
	 * roundIndex at 1.
	 */
	private void menuShown() {
		if (currentMenu == 36 && mode == 2) {
			nextOpponent();
		}
		actionState = 6;
		textColor = 0xffff88;
		altTextColor = 0x044578;
	}

	/**
	 * Any menu change goes through this. The current panel closes first, and resumeOrOpen opens
	 * pendingAction when the close slide ends.
	 */
	private void queueAction(int action) {
		if (action == 36 && (pendingMode == 2 || mode == 2)) {
			menuTitles[36] = Main.formatText(105, new String[] { ""
					+ (roundIndex + 1) });
			menuTitles[6] = menuTitles[36];
		}
		beginClose();
		pendingAction = action;
	}

	/**
	 * Records where back leads unless keepMenuReturn is set; forward moves set it so that back does
	 * not return to them. Menus 5, 8 and 9 restore the last character choice instead of the
	 * per-menu cursor, and menu 9 starts on entry 1 the first time it opens.
	 */
	private void openMenu(int menu) {
		if (!keepMenuReturn) {
			menuReturn[menu] = currentMenu;
		}
		keepMenuReturn = false;
		currentMenu = menu;
		if (menu == 5) {
			selectedIndex = lastSelected;
		} else if (menu != 8 && menu != 9) {
			selectedIndex = menuCursor[currentMenu];
		} else if (menu == 9 && !bonusGiven) {
			bonusGiven = true;
			selectedIndex = 1;
		} else {
			selectedIndex = selectedOpponent;
		}
		currentTitle = menuTitles[menu];
		itemIndex = selectedIndex;
		pendingAction = -1;
		menuRowOffset = 0;
		// State 5 makes the next logic() start the upward slide.
		actionState = 5;

		currentItems = menuItems[menu];
		menuKind = menuTypes[menu];
		labelTargetX = ((FontHolder.smallBoldFont
				.stringWidth(currentItems[selectedIndex]) + 10) >> 1);
		labelX = labelTargetX;
		lastIndex = -1;
		updateScroll();
	}

	/**
	 * Keeps a window of visibleRows lines. Lists keep the selection near the middle, while other
	 * kinds start the window at it. For example, with 8 items, 5 rows and selection 6 in a list,
	 * end = min(8, max(6 + 2, 5)) = 8 and start = 3. targetY holds the highlight's y in fixed
	 * point.
	 */
	private void updateScroll() {
		scrollEnd = ((menuKind == 1) ? (selectedIndex + (visibleRows / 2))
				: (selectedIndex + visibleRows));
		scrollEnd = Math.max(scrollEnd, visibleRows);
		scrollEnd = Math.min(currentItems.length, scrollEnd);
		scrollStart = scrollEnd - visibleRows;
		scrollStart = Math.max(0, scrollStart);
		targetY = ((arrowOffsetY + selectedIndex * rowHeight) << 10);
		scrollOffsetY = -(scrollStart * rowHeight);
		if (selectedIndex != lastIndex) {
			labelTargetX = (FontHolder.smallBoldFont
					.stringWidth(currentItems[selectedIndex]) + 10) >> 1;
		}
		// The highlight jumps instead of sliding for text pages, on the first call after opening,
		// or while labelX is 0.
		if (labelX == 0 || menuKind == 2 || lastIndex == -1) {
			labelX = labelTargetX;
			cursorY = targetY;
		}
		lastIndex = selectedIndex;
	}

	/**
	 * Name entry always starts on the first cell, with the picker set to that cell's letter.
	 */
	private void resetPicker() {
		if (menuKind == 7) {
			itemIndex = indexOfLetter(nameChars[charIndex = 0]);
			selectedIndex = itemIndex;
		}
	}

	/**
	 * Corner icon flags are cleared before the scene switch so each state asks for them again.
	 */
	public final void logic() {
		showTrophyIcon = false;
		showBack = false;
		showOk = false;
		if (showMessage) {
			showMessage = false;
			ResourceReader.saveRecords();
		}
		switch (sceneType) {
		case 0:
			// The splash advances one frame every 60 ticks. Frame 1 plays a sound once; after the
			// last frame, splash.png replaces the frames, track 0 loops and splashIndex becomes
			// -1.
			if (splashIndex != -1 && frameCounter % 60 == 0) {
				splashIndex++;
				if (splashIndex == 1) {
					if (SoundManager.getInstance().enabled) {
						SoundManager.getInstance().playOnce(1);
					}
				} else if (splashIndex >= splashFrames.length) {
					SoundManager.getInstance().stopMusic();
					SoundManager.getInstance().closeCurrent();
				}
				if (splashIndex >= splashFrames.length) {
					splashFrames = null;
					try {
						splashImage = new Sprite2(
								"splash.png");
					} catch (Exception ex) {
					}
					SoundManager.getInstance().playTrack(0, true);
					splashIndex = -1;
				}
			}
			// After the splash, any key makes gameScene the current scene in its loading state.
			if (splashIndex == -1 && GameLoopCanvas.keys != 0) {
				splashImage = null;
				SoundManager.getInstance().stopMusic();
				ResourceReader.currentScene = gameScene;
				gameScene.actionState = 1;
				return;
			}
			break;

		case 1:
			if (shouldRedraw) {
				SoundManager.getInstance().stopMusic();
			}
			updatePhase();
			break;

		case 2:
			switch (actionState) {
			// Closing slide. Starting from 2048, the speed grows to 3072, 4096 and so on until the
			// panel passes 180224 (176 << 10), then the queued menu or the game resumes. Key 512
			// skips the rest.
			case 1:
				slideVelocity += 1024;
				slideVelocity = Math.max(1024, slideVelocity);
				if (menuYFixed < 180224) {
					menuYFixed += slideVelocity;
				}
				if (menuYFixed >= 180224) {
					menuYFixed = 180224;
					resumeOrOpen();
					break;
				}
				if (ResourceReader.isKeyPressed(512)) {
					ResourceReader.flushInput();
					GameLoopCanvas.resetKeys();
					skipSlide(false);
				}
				break;

			// Opening slide. The first step is 20480 - 1024 = 19456 (19 pixels), and the speed
			// shrinks each tick until the panel reaches menuBaseY. Key 512 jumps to the end.
			case 2:
				slideVelocity -= 1024;
				slideVelocity = Math.max(512, slideVelocity);
				if (menuYFixed > (menuBaseY << 10)) {
					menuYFixed -= slideVelocity;
				}
				if (menuYFixed <= (menuBaseY << 10)) {
					menuYFixed = (menuBaseY << 10);
					menuShown();
					break;
				}
				if (ResourceReader.isKeyPressed(512)) {
					ResourceReader.flushInput();
					GameLoopCanvas.resetKeys();
					skipSlide(true);
				}
				break;

			// Interactive state. It stores the cursor, reacts to at most one key per tick and then
			// flushes input, so a held key does not repeat.
			case 3: {
				if ((menuFlags[currentMenu] & 1) != 0) {
					showBack = true;
				}
				if ((menuFlags[currentMenu] & 2) != 0) {
					showOk = true;
				}
				menuCursor[currentMenu] = selectedIndex;
				// Character and score-card menus move with keys 1024 and 2048; all others use 4096
				// and 8192.
				final boolean vertical = (menuKind == 3 || menuKind == 5) ? false : true;

				if (ResourceReader.isKeyPressed(16384)
						|| ResourceReader.isKeyPressed(512)) {

					handleSelect(currentMenu, selectedIndex);
				} else if (ResourceReader.isKeyPressed(32768)) {
					goBack(currentMenu);
				} else if (vertical && ResourceReader.isKeyPressed(4096)
						|| !vertical && ResourceReader.isKeyPressed(1024)) {

					--itemIndex;
				} else if (vertical && ResourceReader.isKeyPressed(8192)
						|| !vertical && ResourceReader.isKeyPressed(2048)) {

					++itemIndex;
				}

				// In name entry, keys 1024 and 2048 move between cells and re-sync the picker to
				// that cell's letter, while the vertical keys cycle letters. The current letter is
				// written into nameChars every tick.
				if (menuKind == 7) {
					boolean changedLetter = false;
					if (ResourceReader.isKeyPressed(1024)) {
						ResourceReader.flushInput();
						GameLoopCanvas.resetKeys();

						--charIndex;
						changedLetter = true;
					} else if (ResourceReader.isKeyPressed(2048)) {
						ResourceReader.flushInput();
						GameLoopCanvas.resetKeys();

						++charIndex;
						changedLetter = true;
					}
					if (charIndex >= nameChars.length) {
						charIndex = 0;
					} else if (charIndex < 0) {
						charIndex = nameChars.length - 1;
					}
					if (changedLetter) {
						itemIndex = indexOfLetter(nameChars[charIndex]);
						selectedIndex = itemIndex;
					}
					nameChars[charIndex] = alphabet[selectedIndex];

					if (itemIndex >= currentItems.length) {
						itemIndex = 0;
					} else if (itemIndex < 0) {
						itemIndex = currentItems.length - 1;
					}
					selectedIndex = itemIndex;
				} else {
					// Text pages clamp to the last full window. For example, 12 lines with 5
					// visible allow itemIndex 0 to 7.
					itemIndex = Math.max(0, itemIndex);
					itemIndex = Math.min(((menuKind == 2) ? Math.max(0,
							currentItems.length - visibleRows)
							: currentItems.length - 1), itemIndex);
				}
				// move the cursor one step towards the wanted entry
				if (cursorY == targetY || menuKind == 3 || menuKind == 5 || menuKind == 7) {
					arrowBob = (frameCounter % 5 == 0) ? (1 - arrowBob) : arrowBob;
					if (selectedIndex > itemIndex) {
						--selectedIndex;
					} else if (selectedIndex < itemIndex) {
						++selectedIndex;
					}
				}
				updateScroll();
				// The highlight moves 4 pixels per tick towards its row, and the label half-width
				// moves 7 pixels per tick.
				if (menuKind == 1 && menuRowOffset == 0) {
					if (cursorY != targetY) {
						if (cursorY < targetY) {
							cursorY += slideStep;
							if (cursorY >= targetY) {
								cursorY = targetY;
								menuRowOffset = 1;
							}
						} else if (cursorY > targetY) {
							cursorY -= slideStep;
							if (cursorY <= targetY) {
								cursorY = targetY;
								menuRowOffset = 1;
							}
						}
					}
					if (labelX != labelTargetX) {
						if (labelX < labelTargetX) {
							labelX += fadeStep;
							if (labelX >= labelTargetX) {
								labelX = labelTargetX;
							}
						} else if (labelX > labelTargetX) {
							labelX -= fadeStep;
							if (labelX <= labelTargetX) {
								labelX = labelTargetX;
							}
						}
					}
				} else if (menuKind == 1) {
					menuRowOffset--;
				}

				ResourceReader.flushInput();
				GameLoopCanvas.resetKeys();
				break;
			}

			case 4: {
				// Closing runs 7 → 4 → 1 → resumeOrOpen. Opening runs openMenu (5) → 2 →
				// menuShown → 6 → 3.
				slideVelocity = 2048;
				actionState = 1;
				break;

			}
			// The picker is reset before sliding, so name entry opens on its first cell.
			case 5: {
				resetPicker();
				slideVelocity = 20480;
				actionState = 2;
				break;

			}
			// Both colour states finish in one tick: 6 goes on to input (3), and 7 goes on to
			// closing (4).
			case 6:
			case 7:
				textColor = altTextColor;
				if (textColor == altTextColor) {
					actionState = (actionState == 6) ? 3 : 4;
				}
				break;

			default:
				break;
			}

			menuY = menuYFixed >> 10;
			return;

		default:
			break;
		}
	}

	/**
	 * With nothing queued, the alley resumes the state saved when the menu opened; otherwise the
	 * queued menu starts opening.
	 */
	private void resumeOrOpen() {
		actionState = 0;
		if (pendingAction == -1) {
			gameScene.actionState = gameScene.savedState;
			currentMenu = -1;
			return;
		}
		openMenu(pendingAction);
	}

	/**
	 * Returns the alphabet index, or 0 for a letter that is not in the list.
	 */
	private static int indexOfLetter(String letter) {
		for (int i = 0; i < alphabet.length; i++) {
			if (alphabet[i].equals(letter)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Jumps a slide to its end. When a close ends with another menu queued, resumeOrOpen has
	 * already opened that menu, so its opening is skipped as well; pendingAction is read first
	 * because openMenu clears it.
	 */
	private void skipSlide(boolean opening) {
		if (opening) {
			resetPicker();
			menuY = menuBaseY;
			menuShown();
			menuYFixed = menuY << 10;
			return;
		}
		menuY = 176;
		final int queued = pendingAction;
		resumeOrOpen();
		menuYFixed = menuY << 10;
		if (queued != -1) {
			skipSlide(true);
		}
	}

	/**
	 * Alley state machine, run once per tick. Any exception prints its trace and exits the
	 * program.
	 */
	private void updatePhase() {
		try {
			inUpdate = false;

			// A requested reset waits until the menu has closed.
			if (actionState != 7 && needsReset) {
				needsReset = false;
				resetGame();
			}
			switch (actionState) {
			// Loads alley assets, derives all layout constants, resets the game and opens menu 12
			// on top.
			case 1: {
				gameStarted = true;
				ResourceReader.clearBank();
				menuScene = new Bowling(2);

				ResourceReader.clearBank();
				ResourceReader.selectBank(0);
				dialogLabels = new String[4];

				dialogLabels[0] = Main.getText(45);
				dialogLabels[1] = Main.getText(42);
				dialogLabels[2] = Main.getText(43);
				dialogLabels[3] = Main.getText(44);

				if (bgImage == null) {
					bgImage = new Sprite2(
							"1game_bg.png");
					// A background or panel image exactly 66 or 17 pixels wide is drawn a second
					// time to its right.
					if (bgImage.width == 66) {
						bgOverlay = new Sprite2(bgImage);
					}
				}
				try {
					alleyImage = new Sprite2(
							"alley.png");
				} catch (Exception ex) {

				}
				ballFrames = new Sprite2[15];
				Sprite2 ballSheet = new Sprite2(
						"ball2000.png");
				for (int i = 0; i < ballFrames.length; i++) {
					ballFrames[i] = new Sprite2(ballSheet, i * 32, 0, 32, 32);
				}

				bgPin = new Sprite2("bg_pin.png");
				bgPinLeft = new Sprite2(
						"bg_pin_left.png");
				bgPinRight = new Sprite2(
						"bg_pin_right.png");

				bigPinFrames = new Sprite2[13];
				for (int i = 0; i < 13; i++) {
					bigPinFrames[i] = new Sprite2(
							("big_pins_" + i + ".png"));
				}
				try {
					bigPinShadow = new Sprite2(
							"big_pin_shadow.png");
					// Half the shadow width scaled by 176/132; for a 30-pixel shadow, 30 * 176 /
					// 132 / 2 = 20.
					shadowOffset = bigPinShadow.width * 176 / 132 / 2;
				} catch (Exception ex) {

				}

				try {
					Sprite2 birdSheet = new Sprite2(
							"bird.png");
					birdFrames = new Sprite2[13];
					for (int i = 0; i < birdFrames.length; i++) {
						birdFrames[i] = new Sprite2(birdSheet, i * 19, 0, 19,
								23);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				gamePanel = new Sprite2(
						"game_panel.png");
				if (gamePanel.width == 17) {
					gamePanelOverlay = new Sprite2(gamePanel);
				}

				Sprite2 numImage = new Sprite2(
						"numbers.png");
				numberFrames = new Sprite2[13];
				for (int i = 0; i < numberFrames.length; i++) {
					numberFrames[i] = new Sprite2(numImage, i * 5, 0, 5,
							numImage.height);
				}
				pinImage = new Sprite2(
						"pin.png");
				try {
					rackPinFrames = new Sprite2[2];
					for (int i = 0; i < rackPinFrames.length; i++) {
						rackPinFrames[i] = new Sprite2(
								("rack_pin_" + i + ".png"));
					}
				} catch (Exception ex) {
				}
				if (reflectionFrames == null) {
					loadReflections();
				}

				shadowFrames = new Sprite2[7];
				Sprite2 shadowSheet = new Sprite2(
						"shadow_non.png");
				for (int i = 0; i < shadowFrames.length; i++) {
					shadowFrames[i] = new Sprite2(shadowSheet, i * 30, 0, 30, 16);
				}
				spinImage = new Sprite2(
						"spin.png");
				spinArrow = new Sprite2(
						"spin_arrow.png");
				try {
					topRack = new Sprite2(
							"top_rack.png");
				} catch (Exception ex) {
				}
				if (topRack != null) {
					backBuffer = Image.createImage(topRack.width, topRack.height);
					backGraphics = backBuffer.getGraphics();
				}

				bigTurkeyFrames = new Sprite2[1];
				try {
					bigTurkeyFrames[0] = new Sprite2(
							"turkey2000.png");
				} catch (Exception ex) {
					// Without the big turkey image, a bird frame stands in so the slot is not
					// empty.
					bigTurkeyFrames[0] = birdFrames[0];
				}
				smokeSprites = new Sprite[4];
				starBurstSprites = new Sprite[8];

				panelY = 176 - gamePanel.height;
				if (topRack != null) {
					rackX = 132 - topRack.width - 2;
					rackY = 2;
				}
				ResourceReader.clearBank();
				ResourceReader.seedRandom();
				// With a 32-pixel ball frame, ballHalfSize is 16. Then pinRadiusFixed = 24 << 10,
				// pinHitRadiusSq = 28 * 28 = 784 and pinHitThresholdSq = 22 * 22 = 484.
				ballBaseX = 66;
				ballHalfSize = ballFrames[0].height / 2;
				ballRadius = 12;
				pinRadiusFixed = ballRadius * 2 << 10;
				pinHitRadiusSq = (ballRadius + ballHalfSize)
						* (ballRadius + ballHalfSize);
				pinHitThresholdSq = (ballRadius + ballRadius - 2)
						* (ballRadius + ballRadius - 2);
				minPower = 409600;
				maxPower = 1536000;
				powerRange = maxPower - minPower;
				powerIncrement = powerRange / 24;
				// The spin figure, dial and arrow all centre on (19, 159) inside the panel.
				spinFigureX = 19 - birdFrames[0].width / 2 - 1;
				spinFigureY = 159 - birdFrames[0].height / 2 - 2;
				ballBaseY = 77;
				spinArrowOffsetX = -(spinArrow.width >> 1);
				spinArrowOffsetY = -(spinArrow.height >> 1);
				launchPowerMax = 1075200;
				launchSpeedBase = 102400;
				gravityFixed = 66552;
				velocityDivisor = 400;
				powerArrowTopY = 159 - arrowFrames[0].height + 1;
				powerArrowBottomY = 163;
				powerLevel = 50;
				powerArrowOffsetX = -(arrowFrames[0].width / 2);
				maxBallX = 97280;
				maxSwingX = 61440;
				// Builds the small rack as a triangle. Pins 6 to 9 form the back row ending at the
				// right edge, each shorter row is shifted by half a spacing, and pin 0 is the
				// front.
				if (topRack != null) {
					rackPinX = new int[10];
					rackPinY = new int[10];
					pinSpacingX = (rackPinFrames[0].width + 1);
					pinSpacingY = (rackPinFrames[0].height - 1);
					pinHalfX = (rackPinFrames[0].width / 2 + 1);
					rackPinX[9] = (topRack.width - 1 - rackPinFrames[0].width);
					rackPinY[9] = (1);
					for (int c = 8; c > 5; c--) {
						rackPinX[c] = (rackPinX[c + 1] - pinSpacingX);
						rackPinY[c] = (rackPinY[9]);
					}
					rackPinX[5] = (rackPinX[9] - pinHalfX);
					rackPinY[5] = (rackPinY[9] + pinSpacingY);
					for (int c = 4; c > 2; c--) {
						rackPinX[c] = (rackPinX[c + 1] - pinSpacingX);
						rackPinY[c] = (rackPinY[5]);
					}
					rackPinX[2] = (rackPinX[5] - pinHalfX);
					rackPinY[2] = (rackPinY[5] + pinSpacingY);
					rackPinX[1] = (rackPinX[2] - pinSpacingX);
					rackPinY[1] = (rackPinY[2]);
					rackPinX[0] = (rackPinX[2] - pinHalfX);
					rackPinY[0] = (rackPinY[2] + pinSpacingY);
				}
				// Same triangle for the cached pin image. Rows step down only an eighth of the pin
				// height, so they overlap in depth.
				pinSpacingX2 = pinImage.width + 2;
				textOffsetX = pinSpacingX2 * 2;
				boardOriginX = 66;
				boardOriginY = 82;
				pinXPositions = new int[10];
				pinYPositions = new int[10];
				pinRowStep = pinImage.height / 8;
				pinHalfWidth = pinImage.width / 2 + 1;
				rackBuffer = Image.createImage(pinSpacingX2 * 4,
						pinImage.height * 3);
				rackGraphics = rackBuffer.getGraphics();

				pinXPositions[9] = (pinSpacingX2 + 1);
				pinYPositions[9] = (1);
				for (int c = 8; c > 5; c--) {
					pinXPositions[c] = (pinXPositions[c + 1] - pinSpacingX2);
					pinYPositions[c] = (pinYPositions[9]);
				}
				pinXPositions[5] = (pinXPositions[9] - pinHalfWidth);
				pinYPositions[5] = (pinYPositions[9] + pinRowStep);
				for (int c = 4; c > 2; c--) {
					pinXPositions[c] = (pinXPositions[c + 1] - pinSpacingX2);
					pinYPositions[c] = (pinYPositions[5]);
				}
				pinXPositions[2] = (pinXPositions[5] - pinHalfWidth);
				pinYPositions[2] = (pinYPositions[5] + pinRowStep);
				pinXPositions[1] = (pinXPositions[2] - pinSpacingX2);
				pinYPositions[1] = (pinYPositions[2]);
				pinXPositions[0] = (pinXPositions[2] - pinHalfWidth);
				pinYPositions[0] = (pinYPositions[2] + pinRowStep);
				// Pin positions of the big pin view, built like the rack. The base is (142, 16).
				// Pin 9 is at (142, 17), pins 8 to 6 at x 106, 70, 34; pin 5 at (124, 52); pin 2
				// at (106, 87); pin 0 at (88, 122).
				scoreStepX = 36;
				scoreBaseX = 88 + scoreStepX + 6 + ballRadius;
				scoreBaseY = 4 + ballRadius;
				scoreX = new int[10];
				scoreY = new int[10];
				scoreStepY = 35;
				scoreHalfStep = 18;
				scoreX[9] = scoreBaseX;
				scoreY[9] = scoreBaseY + 1;
				for (int row = 8; row > 5; row--) {
					scoreX[row] = scoreX[row + 1] - scoreStepX;
					scoreY[row] = scoreY[9];
				}
				scoreX[5] = scoreX[9] - scoreHalfStep;
				scoreY[5] = scoreY[9] + scoreStepY;
				for (int row = 4; row > 2; row--) {
					scoreX[row] = scoreX[row + 1] - scoreStepX;
					scoreY[row] = scoreY[5];
				}
				scoreX[2] = scoreX[5] - scoreHalfStep;
				scoreY[2] = scoreY[5] + scoreStepY;
				scoreX[1] = scoreX[2] - scoreStepX;
				scoreY[1] = scoreY[2];
				scoreX[0] = scoreX[2] - scoreHalfStep;
				scoreY[0] = scoreY[2] + scoreStepY;
				// Pin b gets bit 1 << (b + 1), so the masks run from 2 to 1024, and kind b + 1.
				for (int b = 0; b < pins.length; b++) {
					pins[b] = new Sprite(bigPinFrames, scoreX[b], scoreY[b]);
					pins[b].bitMask = 1 << b + 1;
					pins[b].kind = b + 1;
				}
				// resetGame sets the first play state, and changeScene then saves it behind menu
				// 12.
				resetGame();
				changeScene(false);
				return;
			}
			case 2: {
				tickCount++;
				// Under rules 1 the second player is the computer, which presses no keys; autoFire
				// stands in for its release.
				boolean computer = false;
				boolean autoFire = false;
				if (rules == 1 && currentPlayer == 1) {
					computer = true;
				}
				showBack = true;
				showTrophyIcon = true;
				// While paused nothing moves; any key resumes.
				if (ResourceReader.paused) {
					if (GameLoopCanvas.keys != 0) {
						ResourceReader.paused = false;
					}
					return;
				}
				// Key 32768 opens pause menu 0, and key 16384 opens the score cards (menu 7). Both
				// save state 2 for the return.
				if (ResourceReader.isKeyPressed(32768)) {
					savedState = actionState;
					changeScene(true);
					return;
				}

				if (ResourceReader.isKeyPressed(16384)) {
					ResourceReader.flushInput();
					GameLoopCanvas.resetKeys();
					savedState = actionState;
					actionState = 7;
					menuScene.openMenu(7);
					break;
				}
				// Two roll slots per frame, so slot 5 is frame index 2.
				frameNumber = frameCountPerPlayer[currentPlayer] / 2;
				// Power bounces between 0 and 90 in steps of 8: 88 + 8 is clamped to 90, and the
				// next tick turns back to 82. Only that one clamped tick gives the top power that
				// sets sparksActive.
				if (throwPhase == 2) {
					if (powerLevel <= 0) {
						powerLevel = 0;
						powerDelta = 8;
					} else if (powerLevel >= 90) {
						powerLevel = 90;
						powerDelta = -8;
					}
					powerLevel += powerDelta;
					powerLevel = Math.max(0, powerLevel);
					powerLevel = Math.min(90, powerLevel);
					// The computer fires power for near-straight aims (76 to 104) above 60 on
					// every fifth tick, and otherwise between 51 and 89 on every fourth tick.
					if (computer && tickCount > 20 + delayTicks
							&& (aimAngle >> 10 > 75 && aimAngle >> 10 < 105 ? powerLevel > 60
									&& frameCounter % 5 == 0
									: powerLevel > 50 && powerLevel < 90 && frameCounter % 4 == 0)) {
						autoFire = true;
					}
					if (!computer && ResourceReader.isKeyPressed(512) || autoFire) {
						tickCount = 0;
						delayTicks = Math.abs(ResourceReader.randomInt(50));
						autoFire = false;
						// Spin starts moving left or right depending on the tick's parity.
						spinDelta = (frameCounter % 2 == 0) ? -20 : 20;
						throwPhase = 3;
						ResourceReader.releaseKey(512);
					}
				}
				// Spin bounces off the 30 and 330 bounds in steps of 20.
				if (throwPhase == 3) {
					if (spinAngle >= 330) {
						spinAngle = 330;
						spinDelta = -20;
					} else if (spinAngle <= 30) {
						spinAngle = 30;
						spinDelta = 20;
					}
					spinAngle += spinDelta;
					// For aims within 12 degrees of straight, the computer wants mild spin on the
					// side that matches its aim (180–219 for aim 90 or more, 81–180 below). For
					// wider aims it wants stronger spin (250–309 or 51–90).
					if (computer && tickCount > 20 + delayTicks) {
						int angle = ResourceReader.wrapAngle(spinAngle);
						if (frameCounter % 3 == 0) {
							int aim = aimAngle >> 10;
							boolean inRange = Math.abs(aim - 90) <= 12
									? (aim >= 90 ? angle >= 180 && angle < 220 : angle <= 180 && angle > 80)
									: (aim >= 90 ? angle >= 250 && angle < 310 : angle <= 90 && angle > 50);
							if (inRange) {
								autoFire = true;
							}
						}
					}
					if (!computer && ResourceReader.isKeyPressed(512) || autoFire) {
						tickCount = 0;
						delayTicks = Math.abs(ResourceReader.randomInt(30));
						autoFire = false;
						ResourceReader.releaseKey(512);
						throwBall(computer);
					}
					spinIdle = false;
				}
				// The figure animates faster the further spin is from 180. At 210 the divisor is 7
				// - 2 = 5; at 300 it is 7 - 8, floored to 1, so it animates every tick.
				if (!spinIdle
						&& frameCounter % Math.max(1, 7 - Math.abs(180 - spinAngle) / 15) == 0
						&& spinAngle != 180) {
					birdFrame++;
				}
				// Spin arrow end point on a 13-pixel circle around the dial.
				spinArrowDX = ResourceReader.fixedMul(13312, ResourceReader.cosFixed(spinAngle + 270)) >> 10;
				spinArrowDY = ResourceReader.fixedMul(13312, -ResourceReader.sinFixed(spinAngle + 270)) >> 10;
				// Position phase: the player shifts the ball 2 pixels per tick within maxSwingX;
				// the computer keeps the centre.
				if (throwPhase == 5) {
					ballMoveDelta = 0;
					if (ballOffsetX > -maxSwingX && ResourceReader.isKeyPressed(1024) && !computer) {
						ballMoveDelta = -2048;
					} else if (ballOffsetX < maxSwingX && ResourceReader.isKeyPressed(2048) && !computer) {
						ballMoveDelta = 2048;
					}
					ballOffsetX += ballMoveDelta;
					if (computer && frameCounter % 10 == 0 && tickCount > 20) {
						autoFire = true;
					}
					if (!computer && ResourceReader.isKeyPressed(512) || autoFire) {
						fullRedraw = false;
						tickCount = 0;
						delayTicks = Math.abs(ResourceReader.randomInt(30));
						autoFire = false;
						aimLineX = ballX;
						aimLineY = ballX;
						throwPhase = 1;
						ResourceReader.releaseKey(512);
					}
				}
				// The aim sways between 45 and 135 degrees. The base step 4864 is scaled by the
				// zone 2 value and by 4864 - |90 - aim| * 60, so at aim 120 the factor is 3064 and
				// the sway slows towards the edges.
				if (throwPhase == 1) {
					if (aimAngle <= 46080) {
						aimAngle = 46080;
						aimDelta = 4864;
					} else if (aimAngle >= 138240) {
						aimAngle = 138240;
						aimDelta = -4864;
					}
					aimDelta = (aimDelta > 0) ? 4864 : -4864;
					aimDelta = ResourceReader.fixedMul(throwValue(currentPlayer, 2), aimDelta);
					aimDelta = ResourceReader.fixedMul(aimDelta, 4864 - Math.abs(90 - (aimAngle >> 10)) * 60);
					aimAngle += aimDelta;
					// The aiming line ends where the ball would appear at the aim's depth, using
					// the same projection as updateBallScreen.
					aimDistance = ResourceReader.fixedMul(launchPowerMax, ResourceReader.cosFixed((aimAngle >> 10) - 90));
					aimLineX = (ResourceReader.fixedDiv(ResourceReader.fixedMul(launchSpeedBase,
							ResourceReader.sinFixed((aimAngle >> 10) - 90)) + ballOffsetX,
							Math.max(1024, aimDistance / velocityDivisor)) >> 10) + ballBaseX;
					aimLineY = (ResourceReader.fixedDiv(gravityFixed, Math.max(1024, aimDistance / velocityDivisor)) >> 10)
							+ ballBaseY;
					if (computer) {
						int targetAngle = 90;
						// On a second roll the computer aims at the first standing pin through
						// aimAngles; on a first roll it aims straight.
						if (frameCountPerPlayer[currentPlayer] % 2 == 1) {
							int firstStanding = 0;
							for (int i = 0; i < pinsDown[currentPlayer].length; i++) {
								if (pinsDown[currentPlayer][i] == 0) {
									firstStanding = i;
									break;
								}
							}
							targetAngle = aimAngles[firstStanding];
						}
						int tolerance = hitWidths[selectedOptions[currentPlayer]];
						if (tickCount > 30 + delayTicks && frameCounter % 5 == 0
								&& aimAngle >> 10 > targetAngle - tolerance
								&& aimAngle >> 10 < targetAngle + tolerance) {
							autoFire = true;
						}
					}
					if (!computer && ResourceReader.isKeyPressed(512) || autoFire) {
						tickCount = 0;
						delayTicks = Math.abs(ResourceReader.randomInt(30));
						// Random jitter on release: randomInt(12) for the player, half of
						// ballPowers for the computer.
						aimAngle += ResourceReader.randomInt(computer ? ballPowers[selectedOptions[currentPlayer]] / 2 : 12);
						throwPhase = 2;
						ResourceReader.releaseKey(512);
					}
				}
				// Once the ball reaches maxPower depth, the pin view starts. The ball enters at
				// the bottom (y = 208 minus half its height) with half the lane speed and curve,
				// and pins already down take their state from pinsDown.
				if (ballDepth >= maxPower && throwPhase == 4) {
					avatarIndex = selectedOptions[currentPlayer];
					throwPhase = 6;
					sparksActive = false;
					fullRedraw = true;
					rollVelX = ballCurve / 2;
					rollVelY = -(ballSpeed / 2);
					ballX = 88 + (ResourceReader.fixedMul(ballOffsetX, 900) >> 10);
					ballY = 208 - (ballFrames[0].height >> 1);
					tossY = ballY << 10;
					tossX = ballX << 10;
					for (int i = 9; i > -1; i--) {
						pins[i].mode = pinsDown[currentPlayer][i];
					}
				}
				// In the pin view the ball moves up at least 5 pixels per tick (rollVelY capped at
				// -5120). Every pin's step runs before any pin's checkCollisions.
				if (throwPhase == 6) {
					prevTossX = tossX;
					prevTossY = tossY;
					if (!ballOut) {
						rollVelX += curveAccel;
						tossX += rollVelX;
					}
					rollVelY = Math.min(rollVelY, -5120);
					tossY += rollVelY;
					setBallScreen(tossX, tossY);
					for (int i = 9; i > -1; i--) {
						pins[i].step();
					}
					for (int i = 9; i > -1; i--) {
						pins[i].checkCollisions();
					}
					// Scoring waits until the ball is 50 px above the top and every pin is at rest
					// and not in mode 3. After that, 15 more ticks pass before recordScore runs.
					// pinsSettled latches the resting check.
					if (ballY + ballHalfSize < -50) {
						// wait until every pin has stopped moving before scoring
						boolean settled = true;
						if (!pinsSettled) {
							for (int i = 9; i > -1; i--) {
								if (Math.abs(pins[i].velX) + Math.abs(pins[i].velY) != 0
										|| pins[i].mode == 3) {
									settled = false;
									break;
								}
							}
							if (settled) {
								pinsSettled = true;
								tickCount = 0;
							}
						}
						if (settled && tickCount > 15 && pinsSettled) {
							pinsSettled = false;
							recordScore();
						}
						return;
					}
					return;
				}
				// Lane phase: curve is added twice over, so spin bends the path more and more.
				// Leaving maxBallX marks the ball out.
				ballCurve += curveAccel;
				ballDepth += ballSpeed;
				ballOffsetX += ballCurve;
				if (ballOffsetX < -maxBallX || ballOffsetX > maxBallX) {
					ballOut = true;
				}
				// While sparks are active, smoke sprites are pulled back and star bursts re-spawn
				// every tick.
				if (sparksActive) {
					for (int i = 0; i < smokeSprites.length; i++) {
						smokeSprites[i].returnHome();
					}
					for (int i = 0; i < starBurstSprites.length; i++) {
						starBurstSprites[i].spawn();
					}
				}
				// Reflections stop 9 pixels (9216) inside the lane edges.
				showReflection = ballOffsetX >= -(maxBallX - 9216)
						&& ballOffsetX <= maxBallX - 9216;
				clampBall();
				return;
			}

			case 3:
				// Game end: player 0's total is added to the money before the result flow in menu
				// 13.
				playerMoney += playerTotals[0];
				savedState = 3;
				actionState = 7;
				keepMenuReturn = false;
				menuScene.openMenu(13);
				return;

			case 4:
				// The first tick after a pin view prepares the next roll behind the notice. The
				// notice then stays until a key or 40 ticks.
				if (throwPhase == 6) {
					initRound();
					throwPhase = 5;
				}
				tickCount++;
				if (GameLoopCanvas.keys == 0 && tickCount <= 40) {
					return;
				}
				ResourceReader.flushInput();
				GameLoopCanvas.resetKeys();
				nextAction();
				return;

			case 5:
				resetGame();
				return;

			// Celebration. The first tick builds the star and text sprites; later ticks animate
			// them until a key or 100 ticks.
			case 6: {
				tickCount++;
				if (GameLoopCanvas.keys == 0 && tickCount <= 100) {
					if (starSprites == null) {
						starSprites = new Sprite[10];
						for (int i = 0; i < starSprites.length; i++) {
							starSprites[i] = new Sprite(starFrames, 66, 88, 1,
									i);
						}
						Sprite2[] arr = strikeFrames;
						if (bonusType == 1) {
							arr = spareFrames;
						} else if (bonusType == 3) {
							arr = turkeyFrames;
						}

						// A turkey gets one extra sprite for the big image, which both width loops
						// skip.
						rollSprites = new Sprite[arr.length
								+ ((bonusType == 3 && bigTurkeyFrames[0] != null) ? 1
										: 0)];
						int totalWidth = 0;
						int[] widths = new int[rollSprites.length];
						for (int i = 0; i < rollSprites.length
								&& (bonusType != 3 || i != rollSprites.length - 1); i++) {
							int w = arr[i].width;
							totalWidth += w;
							widths[i] = w;
						}
						// Letters are centred on x 66. For widths 10, 12 and 14 (total 36) they
						// start at x 48, 58 and 70.
						int acc = -(totalWidth >> 1);
						for (int i = 0; i < rollSprites.length
								&& (bonusType != 3 || i != rollSprites.length - 1); i++) {
							rollSprites[i] = new Sprite(arr, 66 + acc, 88, 2);
							// Staggered vertical speeds: -2048, -1024, 0, 1024 and so on by index.
							rollSprites[i].velY = (i - 2) * 1024;
							rollSprites[i].frameIndex = i;
							acc += widths[i];
						}
						if (bonusType == 3 && bigTurkeyFrames[0] != null) {
							rollSprites[rollSprites.length - 1] = new Sprite(
									bigTurkeyFrames, 66 - (bigTurkeyFrames[0].width >>
											1), 88 - (bigTurkeyFrames[0].height >>
											1), 2);
							rollSprites[rollSprites.length - 1].frameIndex = 0;
							rollSprites[rollSprites.length - 1].velY = -1024;
						}
						return;
					}
					for (int i = 0; i < starSprites.length; i++) {
						starSprites[i].fall();
					}
					for (int i = 0; i < rollSprites.length; i++) {
						rollSprites[i].update();
					}
					return;
				}
				SoundManager.getInstance().stopMusic();
				tickCount = 0;
				starSprites = null;
				rollSprites = null;
				ResourceReader.flushInput();
				GameLoopCanvas.resetKeys();
				nextAction();
				return;
			}
			case 7:
				menuScene.logic();
				return;

			// Starts the next roll and returns to play.
			case 8:
				actionState = 2;
				initRoundState();
				return;

			default:
				return;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			Main.exit();
			return;
		}
	}

	/**
	 * Seven 32 by 32 frames cut side by side from one sheet.
	 */
	private static void loadReflections() throws Exception {
		reflectionFrames = new Sprite2[7];
		Sprite2 reflSheet = new Sprite2(
				"reflection.png");
		for (int i = 0; i < reflectionFrames.length; i++) {
			reflectionFrames[i] = new Sprite2(reflSheet, i * 32, 0, 32, 32);
		}
	}

	/**
	 * Draws the background shifted by the given offset, so a cached image gets the same background
	 * that lies under it on screen.
	 */
	private static void drawBackground(Graphics g, int bX, int bY) {
		bgImage.draw(g, -bX, -bY);
		if (bgOverlay != null) {
			bgOverlay.draw(g, (-bX) + bgImage.width,
					-bY);
		}
	}

	/**
	 * Prepares a roll. Both cached images (the top rack's only when its image loaded) are redrawn
	 * from the current pinsDown, so this must run after pinsDown changes. The aim is reset to 90
	 * plus a random amount (the sum is shifted as a whole), spin goes back to 180, and the ball
	 * returns to the start depth.
	 */
	private void initRound() {
		if (topRack != null) {
			drawBackground(backGraphics, rackX, rackY);
			drawTopRack(backGraphics, 0, 0);
		}
		drawBackground(rackGraphics, boardOriginX - textOffsetX, boardOriginY);
		drawPins(rackGraphics, 0, 0);
		aimAngle = 90 + ResourceReader.randomInt(20) << 10;
		spinAngle = 180;
		spinDelta = 20;
		spinIdle = true;
		ballOut = false;
		showReflection = true;
		ballSpeed = 0;
		ballCurve = 0;
		curveAccel = 0;
		ballOffsetX = 0;
		ballDepth = minPower;
		aimDelta = 4864;
		updateBallScreen();
		clampBall();
	}

	/**
	 * Frame choice: with depth minPower + 5 * 46933, the step is 5, spriteFrameTable gives 5, the
	 * ball frame is 5 or 6, and the shadow frame is 2. Steps past 19 use the last entry.
	 */
	private void clampBall() {
		ballOffsetX = Math.max(-maxBallX, ballOffsetX);
		ballOffsetX = Math.min(maxBallX, ballOffsetX);
		updateBallScreen();

		ballFrameToggle = 0;
		if (ballSpeed != 0) {
			ballFrameToggle = frameCounter & 1;
		}

		ballShadowFrame = Math
				.max(0,
						spriteFrameTable[Math.min(spriteFrameTable.length - 1,
								(ballDepth - minPower) / powerIncrement)]) / 2;

		ballFrame = spriteFrameTable[Math.min(spriteFrameTable.length - 1,
					(ballDepth - minPower) / powerIncrement)] + ballFrameToggle;
	}

	/**
	 * Character 0, zone 1 has rating 7, which gives throwValues[1][6] = 1300.
	 */
	private static int throwValue(int player, int zone) {
		final int type = throwTable[selectedOptions[player]][zone] - 1;
		return throwValues[zone][type];
	}

	/**
	 * The depth scale sits in the divisor, so lateral offset and height shrink towards ballBase as
	 * depth grows.
	 */
	private void updateBallScreen() {
		ballX = (ResourceReader.fixedDiv(ballOffsetX, Math.max(1024, ballDepth / velocityDivisor)) >> 10)
				+ ballBaseX;
		ballY = (ResourceReader.fixedDiv(gravityFixed, Math.max(1024, ballDepth / velocityDivisor)) >> 10)
				+ ballBaseY;
	}

	/**
	 * Pins return to their start spots with zero speed. recordScore depends on this, because it
	 * counts a pin as hit whenever it is off its start spot.
	 */
	private static void resetPins() {
		for (int i = 9; i > -1; i--) {
			pins[i].airborne = false;
			pins[i].hasHit = false;
			pins[i].posX = (pins[i].startX);
			pins[i].posY = (pins[i].startY);
			pins[i].gridX = pins[i].posX << 10;
			pins[i].gridY = pins[i].posY << 10;
			pins[i].velX = 0;
			pins[i].velY = 0;
		}
	}

	/**
	 * A pause opens menu 0 and a new game opens menu 12; either way the alley waits in state 7.
	 */
	private void changeScene(boolean pause) {
		savedState = actionState;
		ResourceReader.flushInput();
		GameLoopCanvas.resetKeys();
		actionState = 7;
		menuScene.openMenu(pause ? 0 : 12);
	}

	/**
	 * Scores the roll that just finished in the pin view, applies bonuses to earlier frames,
	 * decides whether the frame and game end, and queues the next alley states.
	 */
	private void recordScore() {
		scoreLocked = false;
		SoundManager.getInstance().stopMusic();
		tickCount = 0;
		ResourceReader.flushInput();
		GameLoopCanvas.resetKeys();
		int allHits = 0;
		// 0 = first roll of a frame, 1 = second roll
		final int phase = frameCountPerPlayer[currentPlayer] % 2;
		for (int p = 9; p > -1; p--) {

			savedPinStates[p] = pins[p].mode;
			// A pin counts as hit if it left its start spot or its mode is 1.
			boolean hit = pins[p].posX == pins[p].startX && pins[p].posY == pins[p].startY && pins[p].mode != 1 ? false
					: true;
			if (hit) {
				allHits++;
			}
			// pinsDown is set after the first roll only; it keeps its state through the second
			// roll and is cleared when the frame ends.
			if (phase != 1) {
				pinsDown[currentPlayer][p] = (hit ? 1 : 0);
			}
		}
		// On a second roll the first roll's pins are still off, so they are subtracted. If 7 fell
		// first and all 10 are off now, allHits is 3 and oldHits is 10, which makes a spare.
		if (phase == 1) {
			allHits -= rollScores[currentPlayer][frameCountPerPlayer[currentPlayer] - 1];
		}
		int oldHits = allHits;
		if (phase == 1) {
			oldHits += rollScores[currentPlayer][frameCountPerPlayer[currentPlayer] - 1];
		}
		boolean strike = false;
		boolean spare = false;
		if (oldHits == 10) {
			if (phase == 0) {
				strike = true;
				SoundManager.getInstance().playSfx(3);
				bonusType = 2;
				rollLabels[currentPlayer][frameCountPerPlayer[currentPlayer]] 
				             = ";";
			} else if (phase == 1) {
				spare = true;
				SoundManager.getInstance().playSfx(2);
				bonusType = 1;
				rollLabels[currentPlayer][frameCountPerPlayer[currentPlayer]] = ":";
			}
		} else if (allHits == 0) {
			rollLabels[currentPlayer][frameCountPerPlayer[currentPlayer]] = "<";
		} else {
			rollLabels[currentPlayer][frameCountPerPlayer[currentPlayer]] 
			       = "" + allHits;
		}

		boolean nextFrame = phase == 1 || strike;

		// If the previous frame was a spare, this frame's first roll is its bonus and makes it
		// final.
		if (frameNumber != 0) {
			if (isSpareFrame(currentPlayer, frameNumber - 1) && phase == 0) {
				frameScores[currentPlayer][frameNumber - 1] += allHits;
				frameMarked[currentPlayer][frameNumber - 1] = true;
			}
		}

		// If the previous frame was a strike, both rolls of this frame add to it. On a first roll,
		// a strike two frames back also gets this roll, and if this roll is itself a strike that
		// makes three in a row (bonusType 3).
		if (frameNumber != 0) {
			if (isStrikeMark(currentPlayer, frameNumber - 1)) {
				frameScores[currentPlayer][frameNumber - 1] += allHits;
				if (phase == 1) {
					frameMarked[currentPlayer][frameNumber - 1] = true; 
				}
				if (phase == 0) {
					if (frameNumber > 1) {
						if (isStrikeMark(currentPlayer, frameNumber - 2)) {
							if (strike) {
								SoundManager.getInstance().playSfx(4);
								bonusType = 3;
							}
							frameScores[currentPlayer][frameNumber - 2] += allHits;
							frameMarked[currentPlayer][frameNumber - 2] = true;
						}
					}
				}
			}
		}
		rollScores[currentPlayer][frameCountPerPlayer
		      [currentPlayer]] = allHits;
		frameScores[currentPlayer][frameNumber] += allHits;
		if (nextFrame && oldHits != 10) {
			frameMarked[currentPlayer][frameNumber] = true;
		}

		// A strike skips the frame's second slot, so the next roll starts a new frame.
		++frameCountPerPlayer[currentPlayer];
		if (strike) {
			++frameCountPerPlayer[currentPlayer];
		}
		// The game ends after the tenth frame's second roll without a spare, after the one bonus
		// roll that follows a spare, or after the bonus rolls that follow a strike. For example, a
		// tenth-frame strike moves the count from 18 to 20, and a further strike jumps it to 22
		// (frame index 11).
		if ((frameNumber == 9 && phase == 1 && !spare)
				|| (frameNumber == 10 && phase == 0
						&& !isStrikeMark(currentPlayer, frameNumber - 1))
				|| (frameNumber == 10 && phase == 1) || frameNumber == 11) {
			frameMarked[currentPlayer][frameNumber - 1] = true;
			frameMarked[currentPlayer][frameNumber - 2] = true;
			frameMarked[currentPlayer][frameNumber] = true;
			gameOver[currentPlayer] = true;
		}
		if (gameOver[currentPlayer]) {
			nextFrame = true;
		}

		boolean allGamesComplete = true;
		for (int i = 0; i < playerCount; i++) {
			if (!gameOver[i]) {
				allGamesComplete = false;
				break;
			}
		}
		// Running totals cover the ten real frames; the shown total adds only frames whose score
		// is final.
		int total = 0;
		for (int i = 0; i < frameScores[currentPlayer].length - 2; i++) {
			int add = 0;
			if (i != 0) {
				add = runningTotals[currentPlayer][i - 1];
			}
			runningTotals[currentPlayer][i] = frameScores[currentPlayer][i]
					+ add;
			if (frameMarked[currentPlayer][i]) {
				total += frameScores[currentPlayer][i];
			}
		}
		playerTotals[currentPlayer] = total;
		clearActions();
		// game stats
		if (rules == 1 && currentPlayer == 0) {
			// rollCount counts every roll of player 0 in this game, spareCount spares, strikeCount
			// strikes, and frameDoneCount finished frames; menu 13 later adds them
			// to the totals in ResourceReader.
			rollCount++;
			if (spare) {
				spareCount++;
			}
			if (strike) {
				strikeCount++;
			}
			if (nextFrame) {
				frameDoneCount++;
			}
		}

		if (nextFrame) {
			tickCount = 0;
			clearPins();
			int prevPlayer = currentPlayer;
			// The turn passes unless the frame index is 9 to 11 and the player is not finished, so
			// the tenth frame and its bonus rolls are played in one turn. With two players, a
			// finished player is skipped until everyone is done.
			if (!((frameNumber == 9 || frameNumber == 10 || frameNumber == 11) && !gameOver[currentPlayer])) {
				currentPlayer = (currentPlayer + 1) % playerCount;
			}
			if (playerCount > 1) {
				if (gameOver[currentPlayer] && !allGamesComplete) {
					currentPlayer = (currentPlayer + 1) % playerCount;
				}
			}
			// The queue holds, in order: celebration, next-player notice, game end, then the next
			// roll.
			if (strike || spare) {
				final int[] temp = { 6 };
				appendActions(temp);
			}
			if (playerCount > 1) {
				if (!allGamesComplete && prevPlayer != currentPlayer) {
					final int[] temp = { 4 };
					appendActions(temp);
				}
			}
			if (allGamesComplete) {
				final int[] temp = { 3 };
				appendActions(temp);
			}
			final int[] temp = { 8 };
			appendActions(temp);
			ResourceReader.flushInput();
			GameLoopCanvas.resetKeys();
		} else {
			final int[] temp = { 8 };
			appendActions(temp);
		}
	}

	/**
	 * True when the frame's second roll hit pins and the frame has reached 10.
	 */
	private static boolean isSpareFrame(int player, int frame) {
		if (rollScores[player][frame * 2 + 1] > 0
				&& frameScores[player][frame] >= 10) {
			return true;
		}
		return false;
	}

	/**
	 * A frame is a strike when its first roll's label is ";".
	 */
	private static boolean isStrikeMark(int player, int frame) {
		if (rollLabels[player][frame * 2] != null
				&& rollLabels[player][frame * 2].equals(";")) {
			return true;
		}
		return false;
	}

	private static void clearPins() {
		for (int i = 0; i < pinsDown[currentPlayer].length; i++) {
			pinsDown[currentPlayer][i] = 0;
		}
	}

	/**
	 * Converts fixed-point pin-view coordinates to whole pixels.
	 */
	private static void setBallScreen(int nx, int ny) {
		ballX = nx >> 10;
		ballY = ny >> 10;
	}

	/**
	 * Spin strength is |180 - spin| scaled by the zone 1 value, divided by 3 for the player or 4
	 * for the computer; spin above 180 curves towards negative x. Speed input is (powerLevel / 3)
	 * << 10, so power 60 gives 20480, or 40960 with sparks. It is scaled by the zone 0 value and
	 * floored at 16000, then split along the aim into curve (divided by 7) and depth speed.
	 */
	private void throwBall(boolean computer) {
		int buff = Math.abs(180 - spinAngle);
		buff = ResourceReader.fixedMul(throwValue(currentPlayer, 1), buff) / (computer ? 4 : 3);
		throwPhase = 4;
		curveAccel = 0;
		if (spinAngle > 180) {
			curveAccel = -buff;
		} else if (spinAngle < 180) {
			curveAccel = buff;
		}
		if (powerLevel == 90) {
			sparksActive = true;

			for (int i = 0; i < smokeSprites.length; i++) {
				smokeSprites[i].posX = ballX << 10;
				smokeSprites[i].posY = ballY << 10;
			}
			for (int i = 0; i < starBurstSprites.length; i++) {
				starBurstSprites[i].posX = ballX << 10;
				starBurstSprites[i].posY = ballY << 10;
			}
		}
		buff = (powerLevel / 3) << 10;
		if (sparksActive) {
			buff = 40960;
		}

		buff = Math.max(16000, (ResourceReader.fixedMul(throwValue(currentPlayer, 0), buff)));

		ballCurve = ResourceReader.fixedMul(buff, ResourceReader.sinFixed((aimAngle >> 10) - 90)) / 7;

		ballSpeed = ResourceReader.fixedMul(buff, ResourceReader.cosFixed((aimAngle >> 10) - 90));
	}

	/**
	 * Only menus with flag bit 1 can go back. Leaving the versus screen restarts the round count.
	 * keepMenuReturn stops the target from treating this menu as its parent.
	 */
	private void goBack(final int sm) {
		menuItems[30] = null;
		if ((menuFlags[sm] & 1) == 0) {
			return;
		}
		if (sm == 6) {
			roundIndex = 0;
		}
		keepMenuReturn = true;
		queueAction(menuReturn[sm]);
	}

	/**
	 * Lines look like "1. NAME - 120". A brief list allows only back, while a full list shows ok
	 * and allows no back.
	 */
	private void buildScoreLines(final String[] names, final int[] scores,
			final boolean brief) {
		menuFlags[3] = ((brief) ? 1 : 2);
		menuItems[3] = new String[names.length];
		for (int i = 0; i < menuItems[3].length; i++) {
			menuItems[3][i] = (i + 1) + ". " + names[i] + " - " + scores[i];
		}
		queueAction(3);
	}

	/**
	 * Choices are matched against their texts, so item order in a menu can change freely. Cases
	 * that break instead of returning fall through to the save flag at the end.
	 */
	private void handleSelect(final int index, final int item) {
		SoundManager.getInstance().playSfx(1);
		String k = menuItems[index][item];
		switch (index) {
		case 0:
		case 12: {
			if (k.equals(Main.getText(6))) {
				queueAction(35);
				return;
			}
			if (k.equals(Main.getText(95))) {
				menuItems[26] = ResourceReader.wrapText(
						Main.formatText(96, new String[] { "" + ResourceReader.milestoneCount,
								"" + ResourceReader.rollTotal, "" + ResourceReader.strikeTotal,
								"" + ResourceReader.spareTotal }),
						menuWidth, FontHolder.smallBoldFontAlt);
				queueAction(26);
				return;
			}
			if (k.equals(Main.getText(12))) {
				queueAction(2);
				return;
			}
			if (k.equals(Main.getText(2))) {
				ResourceReader.flushInput().stopLoop();
				return;
			}
			if (k.equals(Main.getText(23))) {
				if (!onlineScores) {
					buildScoreLines(ResourceReader.playerNames, ResourceReader.playerScores, true);
					return;
				}
				queueAction(27);
				return;
			}
			if (k.equals(Main.getText(54))) {
				menuItems[index][item] = Main.getText(55);
				SoundManager.getInstance().disable();
				break;
			}
			if (k.equals(Main.getText(55))) {
				menuItems[index][item] = Main.getText(54);
				SoundManager.getInstance().enable();
				break;
			}
			// The tournament fixes two players under rules 1 and goes straight to character
			// choice.
			if (k.equals(Main.getText(60))) {
				pendingPlayerCount = 2;
				pendingMode = 2;
				pendingRules = 1;
				queueAction(5);
				return;
			}
			if (k.equals(Main.getText(58))) {
				pendingMode = 1;
				queueAction(4);
				menuTitles[6] = "";
				return;
			}
			return;
		}
		case 3: {
			// The brief list shows only the back icon; ok leads where back does, so a game paused
			// behind it is not left.
			if (menuFlags[3] == 1) {
				goBack(3);
				return;
			}
			queueAction(12);
			return;

		}
		case 4: {
			if (k.equals(Main.getText(56))) {
				pendingRules = 1;
				pendingPlayerCount = 1;
				queueAction(5);
			} else {
				pendingRules = (k.equals(Main.getText(59)) ? 1 : 2);
				pendingPlayerCount = 2;
			}
			queueAction(5);
			return;

		}
		case 5: {
			lastSelected = selectedIndex;
			// A locked character opens its hint instead. Otherwise a single match opens menu 9
			// (computer opponent) or 8 (second player) before starting, and a solo game starts at
			// once.
			if (!showUnlockHint(k)) {
				if (pendingMode == 1) {
					if (pendingRules == 1) {
						if (pendingPlayerCount == 1) {
							applyOptions();
							keepMenuReturn = true;
							queueAction(-1);
							needsReset = true;
							return;
						}
						queueAction(9);
						return;
					}
					queueAction(8);
					return;
				}
				roundIndex = 0;
				playerMoney = 0;
				applyOptions();
				// opponents of the tournament, in unlock order without the own player
				unlockOrder = new int[throwTable.length - 1];
				int count = 0;
				for (int i = 0; i < throwTable.length; i++) {
					if (ballOrder[i] != selectedOptions[0]) {
						unlockOrder[count] = ballOrder[i];
						count++;
					}
				}
				queueAction(36);
				return;
			}
			return;

		}
		case 8:
		case 9: {
			selectedOpponent = selectedIndex;
			if (!showUnlockHint(k)) {
				applyOptions();
				queueAction(36);
				return;
			}
			return;

		}
		// A total that canAfford accepts leads to name entry; otherwise the flow returns to the
		// main menu.
		case 10: {
			if (ResourceReader.canAfford(playerMoney)) {
				queueAction(11);
				return;
			}
			keepMenuReturn = false;
			queueAction(12);
			return;

		}
		// Stores the trimmed name as the new default and shows the full table. Back then leads to
		// the online menu and on to menu 12, or to menu 0 when offline.
		case 11: {
			showMessage = true;
			String name = getNameString();
			ResourceReader.insertScore(playerMoney, name);
			ResourceReader.defaultName = name;
			keepMenuReturn = true;
			buildScoreLines(ResourceReader.playerNames, ResourceReader.playerScores, false);
			if (onlineScores) {
				menuReturn[3] = 27;
				menuReturn[27] = 12;
				return;
			}
			menuReturn[3] = 0;
			return;

		}
		// With two players, player 0 winning gives menu 14; losing gives menu 16 when the computer
		// played and 15 otherwise. Games under rules 1 count towards the milestone notices at 5
		// and 20, shown once before the result.
		case 13: {
			keepMenuReturn = true;
			int menu;
			if (playerCount == 2) {
				if (rules == 1) {
					menu = ((playerTotals[0] > playerTotals[1])) ? 14 : 16;
				} else {
					menu = (playerTotals[0] > playerTotals[1]) ? 14 : 15;
				}
			} else {
				keepMenuReturn = true;
				menu = 12;
			}

			resultMenu = menu;
			if (rules == 1) {
				ResourceReader.milestoneCount++;
			}
			if (ResourceReader.milestoneCount == 5 && !ResourceReader.milestone5Given) {
				queueAction(22);
				ResourceReader.milestone5Given = true;
			} else if (ResourceReader.milestoneCount == 20 && !ResourceReader.milestone20Given) {
				queueAction(23);
				ResourceReader.milestone20Given = true;
			} else {
				queueAction(resultMenu);
			}
			if (rules == 1) {
				ResourceReader.rollTotal += rollCount;
				ResourceReader.spareTotal += spareCount;
				ResourceReader.strikeTotal += strikeCount;
				ResourceReader.frameTotal += frameDoneCount;
			}
			break;

		}
		case 14:
		case 15:
		// A single match returns to menu 12. A tournament win goes to the next versus screen until
		// every opponent is beaten, then to any unlock notices and the trophy. A loss (16) leads
		// to menu 17.
		case 16: {
			int next;
			switch (mode) {
			case 1:
				keepMenuReturn = true;
				next = 12;
				break;

			case 2:
				if (index != 16) {
					if (roundIndex < unlockOrder.length) {
						next = 36;
						break;
					}
					keepMenuReturn = true;
					resultMenu = 10;
					if (!ResourceReader.unlockAGiven) {
						queueAction(24);
						ResourceReader.unlockAGiven = true;
					} else if (selectedOptions[0] == 6 && !ResourceReader.unlockBGiven) {
						queueAction(25);
						ResourceReader.unlockBGiven = true;
					} else {
						queueAction(resultMenu);
					}
					showMessage = true;
					return;
				}
				keepMenuReturn = true;
				next = 17;
				break;

			default:
				return;
			}

			queueAction(next);
			return;

		}
		case 17: {
			keepMenuReturn = true;
			if (ResourceReader.canAfford(playerMoney)) {
				queueAction(11);
				return;
			}
			queueAction(12);
			return;

		}
		case 22:
		case 23:
		case 24:
		case 25: {
			keepMenuReturn = true;
			queueAction(resultMenu);
			return;

		}
		case 27: {
			if (k.equals(Main.getText(97))) {
				buildScoreLines(ResourceReader.playerNames, ResourceReader.playerScores, true);
				return;
			}
			if (k.equals(Main.getText(13))) {
				submitOnly();
				return;
			}
			if (k.equals(Main.getText(14))) {
				if (ResourceReader.scoresSent) {
					queueAction(32);
					return;
				}
				submitScore();
				return;
			}
			if (k.equals(Main.getText(99))) {
				queueAction(31);
				return;
			}
			return;

		}
		// Resets the local table to the default name with zero scores.
		case 31: {
			for (int i = 0; i < ResourceReader.playerNames.length; i++) {
				ResourceReader.playerNames[i] = ResourceReader.defaultName;
				ResourceReader.playerScores[i] = 0;
				ResourceReader.scoresSent = true;
				showMessage = true;
			}
			goBack(currentMenu);
			return;

		}
		case 35: {
			if (k.equals(Main.getText(108))) {
				queueAction(1);
				return;
			}
			if (k.equals(Main.getText(107))) {
				queueAction(33);
				return;
			}
			if (k.equals(Main.getText(95))) {
				queueAction(34);
				return;
			}
			return;

		}
		case 36: {
			keepMenuReturn = true;
			queueAction(-1);
			needsReset = true;
			return;

		}
		default:
			return;
		}
		showMessage = true;
	}

	/**
	 * Commits the staged choices; selectedOpponent becomes player 1's character.
	 */
	private static void applyOptions() {
		playerCount = pendingPlayerCount;
		rules = pendingRules;
		mode = pendingMode;
		selectedOptions[0] = lastSelected;
		selectedOptions[1] = selectedOpponent;
	}

	/**
	 * Sends the top local score with the lifetime statistics and the player's character, then
	 * opens the waiting page 28 until handleResponse runs.
	 */
	private void submitScore() {
		ScoreSubmitter sh = new ScoreSubmitter(ResourceReader.serverUrl, 1,
				ResourceReader.gameToken, ResourceReader.userToken);
		sh.playerName = ResourceReader.playerNames[0];
		sh.scoreValue = "" + ResourceReader.playerScores[0];
		sh.addAppParam("detailedResponse", "yes");
		sh.addEncodedParam("g", "" + ResourceReader.milestoneCount);
		sh.addEncodedParam("b", "" + ResourceReader.rollTotal);
		sh.addEncodedParam("s", "" + ResourceReader.strikeTotal);
		sh.addEncodedParam("sp", "" + ResourceReader.spareTotal);
		sh.addEncodedParam("f", "" + ResourceReader.frameTotal);
		sh.addEncodedParam("l", "" + ResourceReader.lastTotal);
		sh.addEncodedParam("p", "" + selectedOptions[0]);
		sh.send();
		queueAction(28);
	}

	private void submitOnly() {
		ScoreSubmitter sh = new ScoreSubmitter(ResourceReader.serverUrl, 2,
				ResourceReader.gameToken, ResourceReader.userToken);
		sh.addAppParam("detailedResponse", "yes");
		sh.send();
		queueAction(28);
	}

	/**
	 * Takes the next opponent and advances roundIndex.
	 */
	private static void nextOpponent() {
		selectedOptions[1] = unlockOrder[roundIndex++];
		selectedOpponent = selectedOptions[1];
	}

	/** opens the unlock hint if a still locked character was chosen */
	private boolean showUnlockHint(final String action) {
		if (!ResourceReader.milestone5Given && action.equals(Main.getText(69))) {
			queueAction(18);
			return true;
		}
		if (!ResourceReader.milestone20Given && action.equals(Main.getText(67))) {
			queueAction(19);
			return true;
		}
		if (!ResourceReader.unlockAGiven && action.equals(Main.getText(71))) {
			queueAction(20);
			return true;
		}
		if (!ResourceReader.unlockBGiven && action.equals(Main.getText(72))) {
			queueAction(21);
			return true;
		}
		return false;
	}

	/**
	 * Starts a new game. Two players queue the notice (state 4) before play. The arrays are sized
	 * for the current playerCount.
	 */
	private void resetGame() {
		powerLevel = 0;
		rollCount = 0;
		spareCount = 0;
		strikeCount = 0;
		frameDoneCount = 0;
		tickCount = 0;
		ResourceReader.flushInput();
		GameLoopCanvas.resetKeys();
		delayTicks = Math.abs(ResourceReader.randomInt(40));
		currentPlayer = (0);
		resetPins();
		actionState = 2;
		if (playerCount > 1) {
			setActions(new int[] { 4, 2 });
		}
		gameOver = new boolean[(playerCount)];
		pinsDown = new int[playerCount][10];
		savedPinStates = new int[(10)];
		rollScores = new int[playerCount][24];
		rollLabels = new String[playerCount][rollScores[0].length];
		frameScores = new int[playerCount][12];
		runningTotals = new int[playerCount][12];
		playerTotals = new int[(playerCount)];
		frameMarked = new boolean[playerCount][12];
		frameCountPerPlayer = new int[playerCount];
		initRoundState();
	}

	private void clearActions() {
		pendingActions = null;
	}

	/**
	 * Switches actionState to the first queued state at once.
	 */
	private void setActions(int[] actionSet) {
		actionIndex = (0);
		pendingActions = actionSet;
		actionState = (pendingActions[actionIndex]);
	}

	/**
	 * Appends to the queue, restarting it from index 0 and so from its first state.
	 */
	private void appendActions(int[] actionSet) {
		if (pendingActions == null) {
			setActions(actionSet);
		} else {
			final int[] temp = new int[pendingActions.length + actionSet.length];
			System.arraycopy(pendingActions, 0, temp, 0, pendingActions.length);
			System.arraycopy(actionSet, 0, temp, pendingActions.length,
					actionSet.length);
			setActions(temp);
		}
	}

	/**
	 * Moves actionState to the next queued state.
	 */
	private void nextAction() {
		actionState = (pendingActions[++actionIndex]);
		if (actionIndex >= pendingActions.length) {
			pendingActions = null;
		}
	}

	/**
	 * Builds fresh smoke sprites each roll. initRound must run before the star bursts are placed,
	 * because it sets ballX and ballY; the bursts are spaced 45 degrees apart.
	 */
	private void initRoundState() {

		gameStarted = true;
		fullRedraw = true;
		for (int i = 0; i < smokeSprites.length; i++) {
			smokeSprites[i] = new Sprite(smokeFrames);
			smokeSprites[i].stun = (i);
		}
		sparksActive = false;
		powerLevel = 0;
		resetPins();
		tickCount = 0;
		delayTicks = (Math.abs(ResourceReader.randomInt(20)));

		powerDelta = 8;
		throwPhase = 5;
		initRound();

		for (int i = 0; i < starBurstSprites.length; i++) {
			starBurstSprites[i] = new Sprite(starFrames, true);
			starBurstSprites[i].posX = ballX << 10;
			starBurstSprites[i].posY = ballY << 10;
			starBurstSprites[i].angle = (i * 45);
		}
	}

	/**
	 * Draws the pin cache shifted left by textOffsetX, the same margin drawPins adds when filling
	 * it.
	 */
	private static void drawRackImage(Graphics g, int bX, int bY) {
		g.drawImage(rackBuffer, bX - textOffsetX, bY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Only pins still standing (pinsDown 0) are drawn into the cache.
	 */
	private static void drawPins(Graphics g, int x, int y) {
		x = x + textOffsetX;
		for (int i = 9; i > -1; i--) {

			if (pinsDown[currentPlayer][i] == 0) {
				pinImage.draw(g, pinXPositions[i] + x, pinYPositions[i] + y);
			}
		}
	}

	/** draws the pin view in three layers: standing pins, walls and ball, fallen pins */
	private void drawPinView(Graphics g) {
		for (int z = 0; z < 3; z++) {
			if (z == 1) {
				int bottom = 176 / bgPinLeft.height + 1;
				for (int c = 0; c < bottom; c++) {
					bgPinLeft.draw(g, 0, c * bgPinLeft.height);
					bgPinRight
							.draw(g, 132 - bgPinRight.width, c
									* bgPinRight.height);
				}
				int toggle = frameCounter & 1;
				if (actionState != 2) {
					toggle = 0;
				}
				int a1 = 1 + toggle;
				int half = ballFrames[a1].width >> 1;

				ballFrames[a1].draw(g, Sprite.toScreen(ballX) + 1
						- half, Sprite.toScreen(ballY)
						- half);
			}
			for (int i = 9; i > -1; i--) {
				int a2 = pins[i].mode;
				// During a celebration the pins show the states saved at scoring; each pin's own
				// mode is restored after drawing.
				if (actionState == 6) {
					pins[i].mode = (savedPinStates[i]);
				}
				if ((pins[i].mode == 0 || pins[i].mode == 3) && z == 2) {
					pins[i].draw(g, 1, 0, false);
				} else {
					if (z == 1 && pins[i].mode != 0 && pins[i].mode != 3) {
						pins[i].draw(g, 1, 0, false);
					} else {
						if (z == 0) {
							pins[i].draw(g, 1, 0, true);
						}
					}
				}
				pins[i].mode = (a2);
			}
		}
	}

	/**
	 * Draws whichever scene this object is.
	 */
	public final void render(Graphics g) {
		if (shouldRedraw) {
			fullRedraw = true;
		}
		// Partial redraws leave the top 35 rows, where the score panel sits, untouched.
		if (!fullRedraw && actionState != 7 && sceneType != 2) {
			g.setClip(0, 35, 132, 141);
		} else {
			g.setClip(0, 0, 132, 176);
		}
		if (sceneType == 1) {
			if (gameStarted) {
				gameStarted = false;
			}
		}

		if (showMessage) {
			int dx = FontHolder.smallBoldFont.stringWidth(Main.getText(75));
			g.setFont(FontHolder.smallBoldFont);

			int x = (132 - dx >> 1) - 5;
			int endX = (132 + dx >> 1) + 5;
			g.setColor(0);
			g.fillRect(x, 73, endX - x, 30);
			g.setColor(0xffffff);
			g.drawLine(x, 73, endX, 73);
			g.drawLine(x, 103, endX, 103);
			g.drawLine(x, 73, x, 103);
			g.drawLine(endX, 73, endX, 103);
			g.drawString(Main.getText(75), 66, 88
					- (FontHolder.smallFontHeight >> 1), Graphics.HCENTER
					| Graphics.TOP);
			return;
		}

		switch (sceneType) {
		case 0: {

			if (splashIndex == -1) {
				splashImage.draw(g, (132 - splashImage.width) >> 1,
						(176 - splashImage.height) >> 1);
				g.setFont(FontHolder.smallBoldFontAlt);
				// In the splash scene aimDelta serves as a blink toggle, flipping every 20 ticks.
				if (frameCounter % 20 == 0) {
					aimDelta = 1 - aimDelta;
				}
				if (aimDelta == 0) {
					ResourceReader.drawText(g, Main.getText(37), 66, 173, Graphics.HCENTER
							| Graphics.BOTTOM, 0xffffff, 0);
				}
				break;
			}
			g.setColor(splashIndex == 0 ? 0xffffff : 0);
			g.fillRect(0, 0, 132, 176);
			splashFrames[splashIndex].draw(g,
					(132 - splashFrames[splashIndex].width) >> 1,
					(176 - splashFrames[splashIndex].height) >> 1);
			break;
		}

		case 1:

			switch (actionState) {
			case -1:
			case 1:
				ResourceReader.drawCentered(g, Main.getText(3));
				break;

			case 2:
			case 4:
			case 6:
			case 7: {
				// With shouldRedraw off, the menu is drawn before the alley; with it on, it is
				// drawn last.
				if (actionState == 7 && menuScene.actionState == 3
						&& !skipNextDraw && !shouldRedraw) {
					menuScene.render(g);
				}

				skipNextDraw = false;

				// The pin view tiles its background to the right of the left wall.
				if (throwPhase == 6) {
					int cols = 132 / bgPin.width + 1;
					int rows = 176 / bgPin.height + 1;
					for (int x = 0; x < cols; x++) {
						for (int y = 0; y < rows; y++) {
							bgPin.draw(g, bgPinLeft.width + x * bgPin.width, y
									* bgPin.height);
						}
					}
					drawPinView(g);

					charFrames[avatarIndex].draw(g,
							1, 176
									- charFrames[selectedOptions[currentPlayer]].height
									- 1);
					if (ballOut) {
						g.setFont(FontHolder.defaultFont);
						ResourceReader.drawText(g, Main.getText(106), 66, 88
								- (FontHolder.mediumFontHeight >> 1),
								Graphics.HCENTER | Graphics.TOP, 0xb262be, 0);
					}
				} else {
					bgImage.draw(g, 0, 0);
					if (bgOverlay != null) {
						bgOverlay.draw(g, bgImage.width, 0);
					}

					if (!ballOut || alleyImage == null) {
						drawRackImage(g, boardOriginX, boardOriginY);
					}

					// Four line pairs fan out from the ball. Green rises by 34 per pair (0, 34,
					// 68, 102), shading from red towards orange.
					if (throwPhase == 1 || throwPhase == 2 || throwPhase == 3) {
						// aiming line
						int lineY = ballY - 3;
						int shade = 0;
						for (int i = 3; i > -1; i--) {
							g.setColor(0xff0000 | shade << 8);
							g.drawLine((ballX + i), lineY, aimLineX + i % 2, aimLineY);
							g.drawLine((ballX - i), lineY, aimLineX - i % 2, aimLineY);
							shade += 34;
						}
					} else if (throwPhase == 5) {
						int bob = frameCounter % 3;
						if (ballMoveDelta != 0) {
							bob = 0;
						}
						int arrowY = ballY - (moveArrows[0].height >> 1);
						moveArrows[0]
								.draw(g, ballX - ballHalfSize - moveArrows[0].width
										- 5 - bob, arrowY);
						moveArrows[1].draw(g, ballX + ballHalfSize + 5 + bob, arrowY);
					}

					if (!ballOut && showReflection && reflectionFrames != null
							&& reflectionFrames[ballShadowFrame] != null) {
						reflectionFrames[ballShadowFrame].draw(g, ballX
								- (reflectionFrames[0].width >> 1), ballY + ballHalfSize
								+ reflectionYOffsets[ballShadowFrame]);
					}

					shadowFrames[ballShadowFrame].draw(g, ballX
							- (shadowFrames[0].width >> 1), ballY + ballHalfSize
							- shadowFrames[0].height + 1);

					ballFrames[ballFrame].draw(g, ballX - ballHalfSize, ballY - ballHalfSize);

					if (sparksActive) {
						for (int i = 0; i < smokeSprites.length; i++) {
							smokeSprites[i].draw(g, 0, 0, false);
						}
						for (int i = 0; i < starBurstSprites.length; i++) {
							starBurstSprites[i].draw(g, 0, 0, false);
						}
					}

					// The score strip is redrawn only when a full redraw is due or the ball is
					// being placed.
					if (actionState == 7 || throwPhase == 5 || fullRedraw) {
						drawPanelRight(g, 8, 10, 40, currentPlayer, Math.max(0,
								Math.min(7, frameNumber - 2)));
					}

					// Once the ball is out, the alley image is drawn over it, with the pins on
					// top.
					if (ballOut && alleyImage != null) {
						alleyImage.draw(g, 0, 0);
						drawRackImage(g, boardOriginX, boardOriginY);
					}

					gamePanel.draw(g, 2, panelY);

					if (gamePanelOverlay != null) {
						gamePanelOverlay.draw(g, 2 + gamePanel.width, panelY);
					}

					// power bar
					int w = ResourceReader.fixedMul(powerLevel << 10, 880) >> 10;
					ballColor = 7374886;
					g.setColor(0x003655);
					g.fillRect(41 + 6, 158, (ResourceReader.fixedMul(92160, 880) >> 10) + 2, 7);
					g.fillRect(42 + 6, 157, (ResourceReader.fixedMul(92160, 880) >> 10), 9);
					g.setColor(0x000000);
					g.fillRect(42 + 6, 158, (ResourceReader.fixedMul(92160, 880) >> 10), 7);
					g.setColor(ballColor);
					g.fillRect(42 + 6, 159, w, 5);
					arrowFrames[0].draw(g, 42 + 6 + w + powerArrowOffsetX, powerArrowTopY);
					arrowFrames[1].draw(g, 42 + 6 + w + powerArrowOffsetX, powerArrowBottomY);

					if (spinIdle) {
						spinImage.draw(g, 19 - (spinImage.width >> 1), 159
								- (spinImage.height >> 1));
					} else {
						// Frames 0 to 5 face one spin direction and 7 to 12 the other.
						int temp = birdFrame % 6;
						if (spinAngle < 180) {
							temp += 7;
						}

						birdFrames[temp].draw(g, spinFigureX, spinFigureY);
						spinArrow.draw(g, 19 + spinArrowOffsetX + spinArrowDX, 159 + spinArrowOffsetY + spinArrowDY);
					}
				}

				if (actionState == 6) {
					if (starSprites != null) {
						for (int i = 0; i < starSprites.length; i++) {
							starSprites[i].draw(g, 0, 0, false);
						}
					}
					if (rollSprites != null) {
						for (int i = rollSprites.length - 1; i >= 0; i--) {
							rollSprites[i].draw(g, 0, 0, false);
						}
					}

					g.setFont(FontHolder.mediumBoldFont);
					ResourceReader.drawText(g, Main.getText(37), 66, 176 - 2, Graphics.HCENTER
							| Graphics.BOTTOM, 0xffffff, 0);
				} else if (actionState == 7) {
					menuScene.render(g);
				} else if (actionState == 4) {
					// A three-line box centred on y 88 for the next-player notice.
					int fontHeight = FontHolder.mediumFontHeight;
					int top = 88 - fontHeight;
					int h = fontHeight + 2;
					int boxHeight = h * 3;
					g.setColor(0);
					g.fillRect(0, top - 2, 132, boxHeight);
					g.setFont(FontHolder.mediumBoldFont);
					g.setColor(0xffffff);
					g.drawString(Main.formatText(38,
							new String[] { "" + (currentPlayer + 1) }), 66, top,
							Graphics.HCENTER | Graphics.TOP);
					g.drawString(Main.getText(39), 66, top + h, Graphics.HCENTER
							| Graphics.TOP);
					g.drawString(Main.getText(37), 66, top + h * 2,
							Graphics.HCENTER | Graphics.TOP);
				}
				if (actionState == 7 && menuScene.actionState == 3
						&& !skipNextDraw && shouldRedraw) {
					menuScene.render(g);
					return;
				}
				break;

			}
			default:
				break;
			}

			break;

		case 2:
			menuBackground.draw(g, menuX, menuY);
			switch (actionState) {
			case 3:
			case 6:
			case 7: {
				int k = menuY + titleGap;
				g.setFont(FontHolder.mediumBoldFont);
				g.setColor(textColor);
				g.drawString(currentTitle, 66, k, Graphics.HCENTER
						| Graphics.TOP);
				k += (rowSpacingLarge);

				// The highlighted row's y comes from the animated cursor minus the scroll shift.
				this.textY = (k + (cursorY >> 10) + scrollOffsetY);
				if (menuKind == 6) {
					int menuImageY = 176 - ((176 - menuBaseY) >> 1) + 10;
					if (trophyAlt != null) {
						trophyImage.draw(g, 66 - trophyImage.width, menuImageY
								- (trophyImage.height >> 1));
						trophyAlt.draw(g, 66 - trophyImage.width
								+ trophyImage.width,
								menuImageY - (trophyImage.height >> 1));
					} else {
						trophyImage.draw(g, 66 - (trophyImage.width >> 1),
								menuImageY - (trophyImage.height >> 1));
					}
					break;
				}
				if (menuKind == 8) {
					g.setFont(FontHolder.smallBoldFont);
					g.setColor(textColor);
					int winner = 0;
					if (playerCount > 1 && playerTotals[1] > playerTotals[0]) {
						winner = 1;
					}
					g.drawString(Main.formatText(93,
							new String[] { "" + playerTotals[winner] }), 66, k,
							Graphics.HCENTER | Graphics.TOP);
					if (mode == 2 && winner == 0) {
						k += (rowHeight);
						g.drawString(Main.formatText(94,
								new String[] { "" + playerMoney }),
								66, k, Graphics.HCENTER | Graphics.TOP);
					}

					int k2 = k + rowSpacingLarge;
					charFrames[selectedOptions[winner]].draw(g, 66
							- (charFrames[selectedOptions[winner]].width >> 1),
							k2);
				} else if (menuKind == 7) {

					g.setFont(FontHolder.smallBoldFont);
					g.setColor(textColor);
					g.drawString(Main.getText(76), 66, k, Graphics.HCENTER
							| Graphics.TOP);
					int nameY = k + rowHeight * 2;
					int height = FontHolder.smallFontHeight;
					int dx = FontHolder.smallBoldFont.stringWidth("W") + 1;
					int dy = FontHolder.smallBoldFont.stringWidth("_");
					// Six cells, each the width of "W" plus 1, centred on x 66; the current cell
					// shows the picker letter between two arrows.
					int startDx = 66 - dx * 6 / 2;
					int x = 0;
					for (int c = 0; c < nameChars.length; c++) {
						if (c == charIndex) {
							int alignDifference = (dy - arrowFrames[0].width) >> 1;
							arrowFrames[1].draw(g, startDx + x + alignDifference, nameY
									- 5 - arrowFrames[1].height
									- (frameCounter % 2));
							g.drawString(alphabet[selectedIndex], startDx + x, nameY,
									Graphics.TOP | Graphics.LEFT);
							arrowFrames[0].draw(g, startDx + x + alignDifference, nameY
									+ 5 + height + 6 + (frameCounter % 2));
						} else {
							g.drawString(nameChars[c], startDx + x, nameY,
									Graphics.TOP | Graphics.LEFT);
						}
						g.drawString("_", startDx + x, nameY + 4, Graphics.TOP
								| Graphics.LEFT);
						x += dx;
					}
					labelX = (6 * dx + 15) / 2;
					int y = nameY + FontHolder.smallFontHeight / 2;
					moveArrows[0].draw(
							g,
							66 - labelX - arrowBob
									- moveArrows[0].width, y
									- (moveArrows[1].height >> 1));
					moveArrows[1].draw(g, 66 + labelX + arrowBob, y
							- (moveArrows[1].height >> 1));
				} else if (menuKind == 3) {

					if (actionState == 3) {
						Sprite2 tt;
						int imageX;
						int imageY;
						// Characters 4 to 7 show a lock until their milestone or unlock flag is
						// set.
						if ((selectedIndex == 4 && !ResourceReader.milestone5Given)
								|| (selectedIndex == 5 && !ResourceReader.milestone20Given)
								|| (selectedIndex == 6 && !ResourceReader.unlockAGiven)
								|| (selectedIndex == 7 && !ResourceReader.unlockBGiven)) {
							tt = lockedImage;
							imageX = 66 - (lockedImage.width >> 1);
							imageY = k + (charFrames[selectedIndex].height >> 1)
									- (lockedImage.height >> 1);
						} else {
							tt = charFrames[selectedIndex];
							imageX = 66 - (charFrames[selectedIndex].width >> 1);
							imageY = k;
						}
						tt.draw(g, imageX, imageY);
						int centerY = k + (charFrames[selectedIndex].height >> 1);
						labelX = (charFrames[1].width);
						if (selectedIndex != 0) {
							moveArrows[0].draw(g, 66 - labelX - arrowBob
									- moveArrows[0].width, centerY
									- (moveArrows[1].height >> 1));
						}

						if (selectedIndex != currentItems.length - 1) {
							moveArrows[1].draw(g, 66 + labelX + arrowBob, centerY
									- (moveArrows[1].height >> 1));
						}
						int k2 = centerY + ((charFrames[selectedIndex].height >> 1) + 6);
						g.setFont(FontHolder.smallBoldFont);
						g.setColor(textColor);
						g.drawString(menuItems[currentMenu][selectedIndex], 66, k2,
								Graphics.HCENTER | Graphics.TOP);
						k2 += (rowHeight + 4);
						// Three zone icons, each followed by seven boxes filled up to the
						// character's rating.
						int step = statsIcons[1].width + 1;
						int dx = iconFrames[0].width + 10;
						int x = 66 - (dx + (iconFrames[0].width >> 1));
						for (int c = 0; c < 3; c++) {
							iconFrames[c].draw(g, x, k2);
							for (int h = 0; h < 7; h++) {
								statsIcons[h < throwTable[selectedIndex][c] ? 1 : 0]
										.draw(g, x - 1 + statsIcons[0].width + h
												* step, k2
												+ (iconFrames[0].height + 2));
							}
							x += dx;
						}
					}
					break;
				} else if (menuKind == 4) {
					g.setFont(FontHolder.smallBoldFont);
					g.setColor(textColor);
					// Player 0's character and name on the left, player 1's on the right, with the
					// versus image between.
					int y2 = 176 - ((176 - menuBaseY) >> 1) + 10;
					int x = 66 - (charFrames[selectedIndex].width >> 1);
					int dy = (charFrames[selectedIndex].height - 5);
					int dx = (charFrames[selectedIndex].width + 5);
					g.drawString(menuItems[5][selectedOptions[0]], 66
							- (menuWidth >> 1), y2 + -dy
							- (FontHolder.smallFontHeight >> 1) + 2,
							Graphics.LEFT | Graphics.TOP);
					if (actionState == 3) {
						charFrames[selectedOptions[0]].draw(g, x - dx, y2
								- (charFrames[selectedIndex].height >> 1));
						vsImage.draw(g, 66 - (vsImage.width >> 1), y2
								- (vsImage.height >> 1));
						charFrames[selectedOptions[1]].draw(g, x + dx, y2
								- (charFrames[selectedIndex].height >> 1));
					}
					g.drawString(menuItems[5][selectedOptions[1]], 66
							+ (menuWidth >> 1), y2 + dy
							- (FontHolder.smallFontHeight >> 1),
							Graphics.RIGHT | Graphics.TOP);
					break;
				} else if (menuKind == 5) {
					// One score card per player, starting at the frame picked with the horizontal
					// keys.
					int panelY2 = 176 - ((176 - menuBaseY - rowSpacingLarge) >> 1) + 5;
					drawPanelLeft(g, panelY2 - 20 - scorePanelFrames[0].height, 20, 30, 0, selectedIndex);
					if (playerCount > 1) {
						drawPanelLeft(g, panelY2 + 20, 20, 30, 1, selectedIndex);
					}
					labelX = (charFrames[1].width);
					if (selectedIndex != 0) {
						moveArrows[0].draw(g, 66 - labelX - arrowBob
								- moveArrows[0].width, panelY2
								- (moveArrows[1].height >> 1));
					}

					if (selectedIndex != currentItems.length - 1) {
						moveArrows[1].draw(g, 66 + labelX + arrowBob, panelY2
								- (moveArrows[1].height >> 1));
					}
					break;
				} else {
					g.setFont(FontHolder.smallBoldFont);
					// Arrows appear above or below when rows are hidden in that direction.
					if (scrollStart != 0) {
						arrowFrames[1].draw(g, 132 - (menuInset >> 1)
								- (arrowFrames[0].width),
								k - arrowFrames[0].height);
					}
					for (int i = scrollStart; i < scrollEnd; i++) {
						g.setColor(textColor);
						g.drawString(currentItems[i], 66, k, Graphics.HCENTER
								| Graphics.TOP);
						k += (rowHeight);
					}
					if (scrollEnd != currentItems.length) {
						arrowFrames[0].draw(g, 132 - (menuInset >> 1)
								- (arrowFrames[0].width), k);
					}
					if (actionState != 3 || menuKind != 1) {
						break;
					}
					moveArrows[1].draw(g, 66 - labelX - arrowBob - moveArrows[0].width,
							textY);
					moveArrows[0].draw(g, 66 + labelX + arrowBob, textY);
				}
				break;

			}
			default:
				break;
			}

			break;

		default:
			break;
		}

		if (showBack) {
			backImage.draw(g, backX, backY);
		}

		if (showTrophyIcon && trophyIcon != null) {
			trophyIcon.draw(g, okX, okY);
		}
		if (showOk) {
			okImage.draw(g, okX, okY);
		}
	}

	/**
	 * Each rack pin uses frame 0 or 1 according to pinsDown, so the frame index is 1 for a knocked
	 * pin.
	 */
	private static void drawTopRack(Graphics g, int x, int y) {
		topRack.draw(g, x, y);
		for (int i = 0; i < rackPinX.length; i++) {
			rackPinFrames[pinsDown[currentPlayer][i]].draw(g, rackPinX[i] + x,
					rackPinY[i] + y);
		}
	}

	/**
	 * Pads or cuts the name to six single-character cells.
	 */
	public static void setNameChars(String name) {
		nameChars = new String[6];
		for (int i = 0; i < nameChars.length; i++) {
			if (i < name.length()) {
				nameChars[i] = "" + name.charAt(i);
			} else {
				nameChars[i] = " ";
			}
		}
	}

	/**
	 * Joins the cells and trims the padding spaces.
	 */
	private static String getNameString() {
		String name = "";
		for (int i = 0; i < nameChars.length; i++) {
			name += nameChars[i];
		}
		return name.trim();
	}

	/** draws three frames of the score card starting after the given frame */
	private static void drawScorePanel(Graphics g, int y, int left, int x,
			int player, int startFrame, boolean leftPanel) {
		// Draws frames startFrame + 3 down to startFrame + 1 from right to left, clipped to the
		// card. Frame 10 gets an extra narrow cell, and its labels fill up to three of five slots,
		// 11 pixels apart. Running totals appear only for final frames.
		int top = y;
		scorePanelFrames[1].draw(g, x + 72, top);
		int clipX = left + (charFrames[0].width >> 1) - 10;
		int clipY = top - 15;
		int clipW = x - clipX + 72;
		int clipH = top + scorePanelFrames[0].height + 15;
		g.setClip(clipX, clipY, clipW, clipH);
		int first = startFrame;
		int column = 0;
		int totalY = scorePanelFrames[0].height - 2 - numberFrames[0].height;
		int cellX = 0;
		int count = 0;
		int tenthShift = 0;
		if (first == 7) {
			tenthShift = scorePanelFrames[2].width - 1;
		}
		for (int frame = first + 3; frame > first; frame--) {
			count++;
			cellX = x - (column + 1) * scorePanelFrames[0].width - tenthShift + 72;
			scorePanelFrames[0].draw(g, cellX, top);
			if (frame == 10) {
				scorePanelFrames[2].draw(g, cellX + scorePanelFrames[0].width
						- 1, top);
				scorePanelTop[0].draw(g, cellX - Math.max(1, count / 2)
						+ scorePanelFrames[2].width - 1, top
						- scorePanelTop[0].height);
			}
			boolean visible = first == 7 && frame == 8 ? false : true;
			int topX = cellX - Math.max(1, count / 2);
			int topY = top - scorePanelTop[0].height;
			if (frame == 10 && first == 7) {
				g.setClip(topX, topY, 12, scorePanelTop[0].height);
			}
			scorePanelTop[0].draw(g, topX, topY);
			g.setClip(clipX, clipY, clipW, clipH);
			int roll = (frame - 1) * 2;
			int secondX = cellX - 3 + scorePanelFrames[0].width
					- numberFrames[0].width;
			if (frame != 10) {
				if (visible) {
					if (rollLabels[player][roll] != null) {
						ResourceReader.drawNumber(g, numberFrames,
								rollLabels[player][roll], cellX + 2, top + 2, 0);
					}
					if (rollLabels[player][roll + 1] != null) {
						ResourceReader.drawNumber(g, numberFrames,
								rollLabels[player][roll + 1], secondX, top + 2, 0);
					}
				}
			} else {
				int drawn = 0;
				for (int s = 0; s < 5 && drawn != 3; s++) {
					if (rollLabels[player][roll + s] != null) {
						ResourceReader.drawNumber(g, numberFrames,
								rollLabels[player][roll + s], cellX + 2
										+ drawn * 11, top + 2, 0);
						drawn++;
					}
				}
			}
			int numberX = cellX + (scorePanelFrames[0].width >> 1);
			if (frame == 10) {
				numberX += 6;
			}
			if (visible) {
				ResourceReader.drawNumber(g, numberFrames, "" + frame, numberX, top - 1
						- numberFrames[0].height, 1);
				if (frameMarked[player][frame - 1]) {
					int runningTotal = runningTotals[player][frame - 1];
					ResourceReader.drawNumber(g, numberFrames, "" + runningTotal,
							numberX, top + totalY, 1);
				}
			}
			column++;
		}
		scorePanelFrames[0].draw(g, cellX - scorePanelFrames[0].width, top);
		g.setClip(0, 0, 132, 176);
		ResourceReader.drawNumber(g, numberFrames, "" + playerTotals[player],
				x + (scorePanelFrames[0].width >> 1) + 72, top
						+ (scorePanelFrames[0].height >> 1), 3);

		if (leftPanel) {
			charFrames[selectedOptions[player]].draw(g, left - 10, top
					+ scorePanelFrames[1].height - charFrames[0].height + 1);
		} else {
			charFrames[selectedOptions[player]].draw(g, left - 10, top
					+ scorePanelFrames[1].height - charFrames[0].height + 1);
		}
	}

	private void drawPanelLeft(Graphics g, int y, int left, int x,
			int player, int startFrame) {
		drawScorePanel(g, y, left, x, player, startFrame, true);
	}

	private void drawPanelRight(Graphics g, int y, int left, int x,
			int player, int startFrame) {
		drawScorePanel(g, y, left, x, player, startFrame, false);
	}

	/**
	 * Shows error page 29; back leads to the online menu.
	 */
	private void showError() {
		keepMenuReturn = true;
		queueAction(29);
		menuReturn[29] = 27;
	}

	/**
	 * Reads the reply as a long, then a status: -1 shows an error after skipping an int and a
	 * string, 1 is plain and 2 adds statistics. Next come a rank (-1 for none), a string, a count
	 * of name/score pairs and a closing message. Statistics with other keys are skipped, and any
	 * read failure shows the error page.
	 */
	public final void handleResponse(byte[] response) {
		if (response == null) {
			showError();
			return;
		}
		try {
			boolean detailed = false;
			DataInputStream s = new DataInputStream(new ByteArrayInputStream(
					response));
			s.readLong();
			switch (s.readInt()) {
			case -1:
				s.readInt();
				s.readUTF();
				showError();
				return;

			case 1:
				break;

			case 2:
				detailed = true;
				break;

			default:
				return;
			}
			int rank = s.readInt();
			String loc = "";
			if (rank != -1) {
				ResourceReader.scoresSent = true;
				showMessage = true;
				loc += Main.formatText(98, new String[] { "" + rank })
						+ "\n";
			}
			s.readUTF();
			int size = s.readInt();

			for (int i = 0; i < size; i++) {
				String a = s.readUTF();
				String b = s.readUTF();
				loc += (i + 1) + ". " + a + " - " + b + "\n";
				loc += "------------\n";
				if (detailed) {
					int statCount = s.readInt();
					for (int j = 0; j < statCount; j++) {
						String key = s.readUTF();
						String[] value = { s.readUTF() };
						int textId;
						if (key.equals("s")) {
							textId = 101;
						} else if (key.equals("sp")) {
							textId = 102;
						} else if (key.equals("g")) {
							textId = 103;
						} else if (key.equals("b")) {
							textId = 104;
						} else {
							continue;
						}
						loc += Main.formatText(textId, value) + "\n";
					}
				}
				loc += "\n";
			}
			String userMessage = s.readUTF();

			menuItems[30] = ResourceReader.wrapText(userMessage + loc,
					menuWidth, FontHolder.smallBoldFontAlt);
			keepMenuReturn = true;
			queueAction(30);
			menuReturn[(30)] = 27;
			return;
		} catch (Exception ex) {
			showError();
			ex.printStackTrace();
		}
	}

	/**
	 * Sets the overlay flag on every pause; the splash scene also pauses its music.
	 */
	public final void onPause() {
		boolean specials;
		if (sceneType == 1 && (actionState == 2 || actionState == 4 || actionState == 6)) {
			specials = true;
		} else {
			if (sceneType == 0) {
				SoundManager.getInstance().pauseTrack();
			}
			specials = true;
		}
		ResourceReader.overlayOn = specials;
	}

	/**
	 * Music resumes only once the splash frames are over.
	 */
	public final void onResume() {
		if (sceneType == 0 && splashIndex == -1) {
			SoundManager.getInstance().resumeTrack();
		}
	}

	/**
	 * The next render repaints the whole screen and skips drawing the menu before the alley.
	 */
	public static void requestFullRedraw() {
		skipNextDraw = true;
		fullRedraw = true;
	}
}
