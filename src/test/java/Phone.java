import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host and drives it with the key codes the
 * host sends: arrows -1..-4, fire -5, soft keys -6 and -7.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	private static boolean started;

	static synchronized void start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--propertiesjad", "bowling.jad", "--appclassloader", "system", "Main" });
			waitFor(() -> Main.app != null && current() instanceof LanguageMenu);
		}
	}

	static Object current() {
		return Display.getDisplay(Main.app).getCurrent();
	}

	static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/** waits for n game ticks */
	static void ticks(int n) {
		int end = Bowling.frameCounter + n;
		waitFor(() -> Bowling.frameCounter >= end);
	}

	/** holds the key for two ticks of the loop */
	static void press(int keyCode) {
		GameLoopCanvas canvas = (GameLoopCanvas) current();
		canvas.keyPressed(keyCode);
		sleep(120);
		canvas.keyReleased(keyCode);
		sleep(60);
	}

	/** waits until the menu scene shows the menu and takes keys */
	static void menu(int id) {
		waitFor(() -> Bowling.menuScene != null && Bowling.menuScene.currentMenu == id && Bowling.menuScene.actionState == 3);
	}

	/** in the open menu, moves to the entry with that text and chooses it */
	static void choose(int textId) {
		Bowling menu = Bowling.menuScene;
		int target = java.util.Arrays.asList(Bowling.currentItems).indexOf(Main.getText(textId));
		if (target < 0) {
			throw new AssertionError("no entry " + Main.getText(textId) + " in menu " + menu.currentMenu);
		}
		while (menu.itemIndex != target) {
			press(menu.itemIndex < target ? DOWN : UP);
		}
		waitFor(() -> menu.selectedIndex == target);
		press(FIRE);
	}

	/** a SoundManager player array, read by reflection */
	static javax.microedition.media.Player[] players(String array) throws Exception {
		java.lang.reflect.Field field = SoundManager.class.getDeclaredField(array);
		field.setAccessible(true);
		return (javax.microedition.media.Player[]) field.get(SoundManager.getInstance());
	}

	/** the state of a SoundManager player: 400 is STARTED */
	static int playerState(String array, int id) throws Exception {
		return players(array)[id].getState();
	}

	static boolean atMainMenu() {
		return Bowling.menuScene.actionState == 3 && (Bowling.menuScene.currentMenu == 0 || Bowling.menuScene.currentMenu == 12);
	}

	/** from a game or a menu page, goes back to the main menu */
	static void mainMenu() {
		Bowling game = Bowling.gameScene;
		for (int i = 0; i < 5 && !atMainMenu(); i++) {
			waitFor(() -> Bowling.menuScene.actionState == 3 || game.actionState == 2);
			if (!atMainMenu()) {
				press(SOFT_RIGHT);
			}
		}
		waitFor(Phone::atMainMenu);
	}

	/** from the main menu, starts a single game: 56 one player, 57 two players, 59 the computer */
	static void newGame(int kind) {
		mainMenu();
		choose(58);
		menu(4);
		choose(kind);
		menu(5);
		press(FIRE);
		if (kind != 56) {
			waitFor(() -> Bowling.menuScene.currentMenu == 8 || Bowling.menuScene.currentMenu == 9);
			menu(Bowling.menuScene.currentMenu);
			press(FIRE);
			menu(36);
			press(FIRE);
		}
		ready();
	}

	/** waits until the game takes a throw, skipping the bonus animation and the turn screen */
	static void ready() {
		Bowling game = Bowling.gameScene;
		until(() -> game.actionState == 2 && game.throwPhase == 5 && !Bowling.needsReset);
		ticks(2);
	}

	/** waits for the condition, skipping the bonus animation and the turn screen */
	static void until(Condition condition) {
		Bowling game = Bowling.gameScene;
		long end = System.currentTimeMillis() + 40000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + game.actionState + " phase " + game.throwPhase);
			}
			if (game.actionState == 4 || game.actionState == 6) {
				press(FIRE);
			}
			sleep(10);
		}
	}

	/**
	 * Plays a roll that knocks down this many more pins: the ball leaves the pin view at once, the
	 * pins rest in their final states, and the game scores them.
	 */
	static void roll(int pins) {
		ready();
		int player = Bowling.currentPlayer;
		int slot = Bowling.frameCountPerPlayer[player];
		ticks(1);
		for (int i = 0, n = 0; i < 10; i++) {
			Sprite pin = Bowling.pins[i];
			pin.velX = 0;
			pin.velY = 0;
			pin.mode = Bowling.pinsDown[player][i] == 1 || n++ < pins ? 1 : 0;
		}
		Bowling.rollVelX = 0;
		Bowling.curveAccel = 0;
		Bowling.tossY = -100 << 10;
		Bowling.gameScene.throwPhase = 6;
		waitFor(() -> Bowling.frameCountPerPlayer[player] != slot);
	}
}
