/*
 * Drives one running MIDlet through its screens with simulated key presses, then asserts on the
 * static fields of Bowling and ResourceReader after each step. Name-ascending order runs the j
 * tests, then the r tests, then z19, so each test starts from wherever the previous one left the
 * menus and the saved records. The game and menu scenes are captured by the first two tests and
 * read by later ones. The score-server tests start a separate JVM serving on port 8085 and destroy
 * it in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of shared/JOBS.md (j01..j19, z19 last since it ends the MIDlet) and the rules they rest
 * on (r..), run in order on one MIDlet started in MicroEmulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Set by j01 once a language is chosen, so every later test that reads it needs j01 to have
	 * run first.
	 */
	static Bowling game;
	/**
	 * Set by j02 when the main menu first opens; later tests poll its currentMenu, actionState and
	 * selectedIndex.
	 */
	static Bowling menu;

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	/**
	 * Joins the open page's items with newlines, so one contains() call can search a page of many
	 * entries.
	 */
	static String page() {
		return String.join("\n", Bowling.currentItems);
	}

	@Test
	public void j01_languageMenuLoadsTheChosenTable() {
		assertTrue(Phone.current() instanceof LanguageMenu);
		// Two DOWN presses and FIRE pick the third entry of the language list, and reading text 2
		// then confirms which table was loaded.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.current() instanceof ResourceReader);
		assertEquals("Exit", Main.getText(2));
		game = Bowling.gameScene;
	}

	@Test
	public void j02_splashPlaysTitleMusicThenAnyKeyOpensMainMenu() throws Exception {
		Phone.waitFor(() -> ResourceReader.currentScene.splashIndex == -1);
		assertNotNull(ResourceReader.currentScene.splashImage);
		// Phone.playerState reads 400 as STARTED, so the title track is playing during the splash.
		assertEquals(400, Phone.playerState("musicPlayers", 0));
		// Any key leaves the splash, because mapKey gives even unused keys bit 1.
		Phone.press(Phone.DOWN);
		Phone.menu(12);
		menu = Bowling.menuScene;
		// The main menu runs while the game scene captured in j01 stays the current scene.
		assertSame(game, ResourceReader.currentScene);
		assertTrue(Phone.playerState("musicPlayers", 0) != 400);
	}

	@Test
	public void j03_mainMenuEntries() {
		String[] expected = new String[8];
		// Ids of the main-menu texts in display order; Main.getText resolves them in the loaded
		// table.
		int[] ids = { 58, 60, 23, 95, 54, 6, 12, 2 };
		for (int i = 0; i < ids.length; i++) {
			expected[i] = Main.getText(ids[i]);
		}
		assertArrayEquals(expected, Bowling.currentItems);
	}

	@Test
	public void j04_onePlayerPlaysTenFrames() {
		// milestoneCount counts finished games, so one full game must raise it by exactly one.
		int games = ResourceReader.milestoneCount;
		Phone.newGame(56);
		assertEquals(1, Bowling.playerCount);
		for (int frame = 0; frame < 10; frame++) {
			// A 3 and a 4 in every frame means no strike or spare, so the total is 7 × 10 = 70.
			Phone.roll(3);
			Phone.roll(4);
		}
		Phone.menu(13);
		assertEquals(70, Bowling.playerTotals[0]);
		Phone.press(Phone.FIRE);
		Phone.menu(12);
		assertEquals(games + 1, ResourceReader.milestoneCount);
	}

	@Test
	public void j05_computerThrowsByItself() {
		Phone.newGame(59);
		Phone.roll(3);
		Phone.roll(4);
		// Throw phase 4 while player 1 is up means the computer has released its ball, and the
		// test pressed no key for it.
		Phone.waitFor(() -> Bowling.currentPlayer == 1 && game.throwPhase == 4);
		Phone.waitFor(() -> Bowling.rollLabels[1][0] != null);
	}

	@Test
	public void j06_twoPlayersTakeTurnsUntilOneWins() {
		Phone.newGame(57);
		assertEquals(2, Bowling.rules);
		Phone.roll(3);
		Phone.roll(4);
		Phone.waitFor(() -> game.actionState == 4);
		Phone.ready();
		assertEquals(1, Bowling.currentPlayer);
		// Thirty ticks later the second human is still at phase 5, so nothing throws for a human
		// player.
		Phone.ticks(30);
		assertEquals(5, game.throwPhase);
		// the tenth frame of both players ends the game
		Bowling.frameCountPerPlayer[1] = 18;
		Phone.roll(0);
		Phone.roll(0);
		// Two roll slots per frame, so slot 18 is the first roll of the tenth frame; both players
		// are moved there.
		Bowling.frameCountPerPlayer[0] = 18;
		Phone.roll(1);
		Phone.roll(1);
		Phone.menu(13);
		Phone.press(Phone.FIRE);
		Phone.menu(14);
		// Player 0 scored 2 and player 1 scored 0, so the result page shows text 78.
		assertEquals(Main.getText(78), Bowling.currentTitle);
		Phone.press(Phone.FIRE);
		Phone.menu(12);
	}

	@Test
	public void j07_aThrowKnocksPinsThatKnockEachOther() {
		Phone.newGame(56);
		Phone.press(Phone.LEFT);
		assertTrue(game.ballOffsetX < 0);
		// From the waiting phase 5, each FIRE steps the throw to the next phase, 1, 2 and then 3;
		// the fourth FIRE releases the ball.
		Phone.press(Phone.FIRE);
		assertEquals(1, game.throwPhase);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.throwPhase);
		Phone.press(Phone.FIRE);
		assertEquals(3, game.throwPhase);
		// full power, straight at the head pin
		game.powerLevel = 90;
		// Angles are stored in fixed point with 1024 = 1.0, so 90 << 10 = 92160 is 90 degrees,
		// where cosFixed is 0 and sinFixed is 1024.
		game.aimAngle = 90 << 10;
		game.ballOffsetX = 0;
		// FIRE is pressed only while spinAngle lies within 170..190, so that input falls in the
		// same range on every run.
		Phone.waitFor(() -> Math.abs(game.spinAngle - 180) <= 10);
		Phone.press(Phone.FIRE);
		assertEquals(4, game.throwPhase);
		assertTrue(Bowling.sparksActive);
		int burstX = Bowling.starBurstSprites[0].posX;
		Phone.ticks(2);
		// The burst sprite moves within two ticks, so the spark effect is being animated and not
		// just shown.
		assertTrue(Bowling.starBurstSprites[0].posX != burstX);
		Phone.waitFor(() -> game.throwPhase == 6);
		// the ball is knocked back by the first pin it hits
		Phone.waitFor(() -> Bowling.scoreLocked);
		Phone.waitFor(() -> Bowling.rollLabels[0][0] != null);
		int byBall = 0;
		int byPins = 0;
		// Pins flagged hasHit were struck by the ball; any other pin with a nonzero saved state
		// was knocked down by another pin.
		for (int i = 0; i < 10; i++) {
			if (Bowling.pins[i].hasHit) {
				byBall++;
			} else if (Bowling.savedPinStates[i] != 0) {
				byPins++;
			}
		}
		assertTrue(byBall > 0);
		assertTrue(byPins > 0);
	}

	@Test
	public void j08_scoringStrikesSparesMissesAndTheTenthFrame() {
		Phone.newGame(56);
		// Frames X, 7/3, 0 5, X, X, X, 9 0, 2/8, 6 1, and X X X in the tenth. For example, frame 5
		// is 10 + 10 + 9 = 29, which takes 65 to 94.
		int[] rolls = { 10, 7, 3, 0, 5, 10, 10, 10, 9, 0, 2, 8, 6, 1, 10, 10, 10 };
		boolean[] bonus = new boolean[4];
		for (int i = 0; i < rolls.length; i++) {
			Phone.roll(rolls[i]);
			// Waits until the game either leaves state 2 or is ready for the next throw, so a
			// bonus screen (state 6) is caught while its bonusType is still set.
			Phone.waitFor(() -> game.actionState != 2 || game.throwPhase == 5);
			if (game.actionState == 6) {
				bonus[game.bonusType] = true;
			}
		}
		Phone.menu(13);
		String[] labels = Arrays.copyOf(Bowling.rollLabels[0], 23);
		// drawNumber picks the glyph char − '0', so ':' (10) marks a spare, ';' (11) a strike,
		// with its second slot left null, and '<' (12) a miss. Slots 18..22 hold the three
		// tenth-frame strikes.
		assertArrayEquals(new String[] { ";", null, "7", ":", "<", "5", ";", null, ";", null, ";", null, "9", "<", "2", ":", "6",
				"1", ";", null, ";", null, ";" }, labels);
		assertArrayEquals(new int[] { 20, 30, 35, 65, 94, 113, 122, 138, 145, 175 }, Arrays.copyOf(Bowling.runningTotals[0], 10));
		assertEquals(175, Bowling.playerTotals[0]);
		assertTrue(bonus[1] && bonus[2] && bonus[3]);
		Phone.press(Phone.FIRE);
		Phone.menu(12);
	}

	@Test
	public void j09_softKeysOpenScoreCardAndPauseMenu() {
		Phone.newGame(56);
		// SOFT_LEFT maps to bit 16384 and opens the score card (menu 7); SOFT_RIGHT closes it and
		// then opens the pause menu (0).
		Phone.press(Phone.SOFT_LEFT);
		Phone.menu(7);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> game.actionState == 2);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menu(0);
		// the local table opened from the pause menu shows only back, and ok goes back too
		Phone.choose(23);
		Phone.menu(27);
		Phone.choose(97);
		Phone.menu(3);
		Phone.press(Phone.FIRE);
		Phone.menu(27);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menu(0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> game.actionState == 2);
	}

	@Test
	public void j10_tournamentRoundsTrophyAndUnlock() {
		Phone.mainMenu();
		Phone.choose(60);
		Phone.menu(5);
		Phone.press(Phone.FIRE);
		Phone.menu(36);
		assertEquals("Round 1", Bowling.currentTitle);
		// The first round's opponent is taken from the start of unlockOrder.
		assertEquals(Bowling.unlockOrder[0], Bowling.selectedOptions[1]);
		winRound();
		Phone.menu(36);
		assertEquals("Round 2", Bowling.currentTitle);
		assertEquals(Bowling.unlockOrder[1], Bowling.selectedOptions[1]);
		// as if every other round was won too
		Bowling.roundIndex = Bowling.unlockOrder.length;
		winRound();
		Phone.menu(24);
		assertTrue(ResourceReader.unlockAGiven);
		Phone.press(Phone.FIRE);
		// Leaves the name-entry menu (11) open, where j11 starts.
		Phone.menu(10);
		Phone.press(Phone.FIRE);
		Phone.menu(11);
	}

	@Test
	public void j11_aQualifyingScoreEntersTheTableUnderTheEnteredName() {
		Phone.menu(11);
		// The name starts as PLAYER. DOWN turns P into Q, RIGHT moves on to the next letter, and
		// UP turns L into K, which gives QKAYER.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.menu(3);
		assertEquals("QKAYER", ResourceReader.playerNames[0]);
		// The tournament winnings from j10 are the score placed at the top of the table.
		assertEquals(Bowling.playerMoney, ResourceReader.playerScores[0]);
		assertEquals("1. QKAYER - " + Bowling.playerMoney, Bowling.currentItems[0]);
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> menu.currentMenu == 12 && menu.actionState == 3);
	}

	@Test
	public void j12_onlineScoresSubmitFetchAndError() throws Exception {
		Process server = startServer();
		try {
			Phone.mainMenu();
			Phone.choose(23);
			Phone.menu(27);
			// Text 14 submits and fetches: the page shows rank 1, and scoresSent becomes true.
			Phone.choose(14);
			Phone.menu(30);
			assertTrue(page().contains("Your rank: 1"));
			assertTrue(page().contains("1. " + ResourceReader.playerNames[0] + " - " + ResourceReader.playerScores[0]));
			assertTrue(page().contains("Games: " + ResourceReader.milestoneCount));
			assertTrue(ResourceReader.scoresSent);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.menu(27);
			// Once scoresSent is true, the same entry leads to menu 32 and not to the results
			// page.
			Phone.choose(14);
			Phone.menu(32);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.menu(27);
			// Text 13 only fetches, so the list appears without a rank line.
			Phone.choose(13);
			Phone.menu(30);
			assertTrue(page().contains("1. " + ResourceReader.playerNames[0]));
			assertFalse(page().contains("Your rank"));
			Phone.press(Phone.SOFT_RIGHT);
			Phone.menu(27);
		} finally {
			server.destroy();
			server.waitFor();
		}
		// With the server stopped, fetching lands on the error page, menu 29.
		Phone.choose(13);
		Phone.menu(29);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menu(27);
		// Text 99, confirmed in menu 31, clears the local table, so the top score reads 0.
		Phone.choose(99);
		Phone.menu(31);
		Phone.press(Phone.FIRE);
		Phone.menu(27);
		assertEquals(0, ResourceReader.playerScores[0]);
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void j13_statisticsShowTheSummedTotals() {
		Phone.mainMenu();
		Phone.choose(95);
		Phone.menu(26);
		// formatText fills each placeholder of text 96 in order with the four totals.
		assertEquals(Main.formatText(96, new String[] { "" + ResourceReader.milestoneCount, "" + ResourceReader.rollTotal,
				"" + ResourceReader.strikeTotal, "" + ResourceReader.spareTotal }), page());
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void j14_lockedBowlerShowsItsHintUntilFiveGames() {
		Phone.mainMenu();
		Phone.choose(58);
		Phone.menu(4);
		Phone.choose(56);
		Phone.menu(5);
		// Four RIGHT presses reach the fifth bowler (index 4), which is still locked, so FIRE
		// shows its hint in menu 18.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.RIGHT);
		}
		Phone.waitFor(() -> menu.selectedIndex == 4);
		Phone.press(Phone.FIRE);
		Phone.menu(18);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menu(5);
		Phone.press(Phone.LEFT);
		Phone.waitFor(() -> menu.selectedIndex == 3);
		// With four games already counted, the game finished next makes five and grants the
		// milestone shown in menu 22.
		ResourceReader.milestoneCount = 4;
		Phone.press(Phone.FIRE);
		Phone.ready();
		Bowling.frameCountPerPlayer[0] = 18;
		Phone.roll(0);
		Phone.roll(0);
		Phone.menu(13);
		Phone.press(Phone.FIRE);
		Phone.menu(22);
		assertTrue(ResourceReader.milestone5Given);
		Phone.press(Phone.FIRE);
		Phone.menu(12);
	}

	@Test
	public void j15_changesAreSavedWhenPleaseWaitShows() {
		Phone.mainMenu();
		Phone.choose(54);
		// Choosing text 54 turns sound off; once the please-wait box is gone and the menu takes
		// keys again, saveRecords has run.
		Phone.waitFor(() -> !Bowling.showMessage && menu.actionState == 3);
		// what the next start reads
		SoundManager.getInstance().enabled = true;
		ResourceReader.milestone5Given = false;
		// Loading replaces the two fields just changed with the saved values: sound off from this
		// test, and the milestone from j14.
		ResourceReader.loadRecords();
		assertFalse(SoundManager.getInstance().enabled);
		assertTrue(ResourceReader.milestone5Given);
	}

	@Test
	public void j16_helpPagesAndAbout() {
		Phone.mainMenu();
		Phone.choose(6);
		Phone.menu(35);
		int[][] pages = { { 108, 1 }, { 107, 33 }, { 95, 34 } };
		for (int i = 0; i < pages.length; i++) {
			Phone.choose(pages[i][0]);
			Phone.menu(pages[i][1]);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.menu(35);
		}
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menu(12);
		Phone.choose(12);
		Phone.menu(2);
		assertTrue(page().startsWith("Bowling"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.menu(12);
	}

	@Test
	public void j17_soundToggleAndMenuClick() throws Exception {
		Phone.mainMenu();
		// Text 55 turns sound on if it was off, so the toggle below always starts from on.
		if (!SoundManager.getInstance().enabled) {
			Phone.choose(55);
		}
		Phone.choose(54);
		Phone.waitFor(() -> menu.actionState == 3);
		assertFalse(SoundManager.getInstance().enabled);
		assertEquals(Main.getText(55), Bowling.currentItems[4]);
		Phone.choose(55);
		Phone.waitFor(() -> menu.actionState == 3);
		assertTrue(SoundManager.getInstance().enabled);
		// MicroEmulator closes a player at its end, so the effect is prepared again as at the start
		SoundManager.getInstance().prepareSfx(1);
		Phone.choose(6);
		// Choosing a menu entry starts click effect 1.
		assertEquals(400, Phone.playerState("sfxPlayers", 1));
		// a title track that failed to prepare is skipped, and nothing resumes once the music stopped
		SoundManager sound = SoundManager.getInstance();
		javax.microedition.media.Player[] music = Phone.players("musicPlayers");
		javax.microedition.media.Player title = music[0];
		music[0] = null;
		try {
			// The title player is set to null, and playTrack must cope with it; the finally block
			// restores the player, because later code shares the array.
			sound.playTrack(0, true);
		} finally {
			music[0] = title;
		}
		sound.stopMusic();
		sound.resumeTrack();
		Phone.menu(35);
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void j18_interruptionPausesAndWaitsForAKey() {
		Phone.newGame(56);
		// logic() increments frameCounter, so an unchanged counter over 300 ms shows the loop
		// stopped while paused.
		Main.app.pauseApp();
		Phone.waitFor(() -> ResourceReader.paused);
		int frame = Bowling.frameCounter;
		Phone.sleep(300);
		assertEquals(frame, Bowling.frameCounter);
		Main.app.startApp();
		Phone.ticks(5);
		// After startApp the loop runs again, but the game stays paused at phase 5 until a key
		// arrives.
		assertTrue(ResourceReader.paused);
		assertEquals(5, game.throwPhase);
		Phone.press(Phone.FIRE);
		assertFalse(ResourceReader.paused);
	}

	@Test
	public void r01_tenthFrameSpareEarnsOneBonusRollAndStrikeTwo() {
		// A spare 5 + 5 earns one bonus roll (17); a strike earns two, 10 + 3 + 4 = 17.
		assertEquals(17, tenthFrame(5, 5, 7));
		assertEquals(17, tenthFrame(10, 3, 4));
		// Tenth-frame slots 18..21: the strike with its empty second slot, then the two bonus
		// rolls.
		assertArrayEquals(new String[] { ";", null, "3", "4" }, Arrays.copyOfRange(Bowling.rollLabels[0], 18, 22));
	}

	/** plays the tenth frame of a one-player game alone; the game ends with the last roll */
	static int tenthFrame(int... rolls) {
		Phone.newGame(56);
		Bowling.frameCountPerPlayer[0] = 18;
		for (int i = 0; i < rolls.length; i++) {
			// The game must not end before each of the given rolls, and the last roll must end it.
			assertFalse(Bowling.gameOver[0]);
			Phone.roll(rolls[i]);
		}
		Phone.menu(13);
		int total = Bowling.playerTotals[0];
		Phone.press(Phone.FIRE);
		return total;
	}

	@Test
	public void r03_highScoreTableKeepsOrderAndDropsTheLast() {
		// The table is saved here and restored in finally, so later tests see it unchanged.
		String[] names = ResourceReader.playerNames.clone();
		int[] scores = ResourceReader.playerScores.clone();
		try {
			int[] start = { 50, 40, 30, 20, 10 };
			System.arraycopy(start, 0, ResourceReader.playerScores, 0, 5);
			// canAfford needs strictly more than the last entry, so 10 fails against 10 and 11
			// passes.
			assertFalse(ResourceReader.canAfford(10));
			assertTrue(ResourceReader.canAfford(11));
			// insertScore shifts only while the entry above is lower: 20 moves down, the 30 above
			// stops it, and NEW lands at index 3 behind the equal score.
			ResourceReader.insertScore(30, "NEW");
			assertArrayEquals(new int[] { 50, 40, 30, 30, 20 }, ResourceReader.playerScores);
			assertEquals("NEW", ResourceReader.playerNames[3]);
			// 60 shifts every entry down one place, so NEW moves to index 4 and 20 drops out.
			ResourceReader.insertScore(60, "TOP");
			assertArrayEquals(new int[] { 60, 50, 40, 30, 30 }, ResourceReader.playerScores);
			assertEquals("TOP", ResourceReader.playerNames[0]);
			assertEquals("NEW", ResourceReader.playerNames[4]);
		} finally {
			System.arraycopy(names, 0, ResourceReader.playerNames, 0, 5);
			System.arraycopy(scores, 0, ResourceReader.playerScores, 0, 5);
		}
	}

	@Test
	public void r04_recordsSurviveASaveAndANewLoad() {
		int games = ResourceReader.milestoneCount;
		ResourceReader.playerNames[2] = "SAVED";
		ResourceReader.playerScores[2] = 123;
		// The save, then the overwrites, then the load show that the record store keeps the table
		// and the counters.
		ResourceReader.saveRecords();
		ResourceReader.playerNames[2] = "";
		ResourceReader.playerScores[2] = 0;
		ResourceReader.milestoneCount = 0;
		ResourceReader.loadRecords();
		assertEquals("SAVED", ResourceReader.playerNames[2]);
		assertEquals(123, ResourceReader.playerScores[2]);
		assertEquals(games, ResourceReader.milestoneCount);
	}

	@Test
	public void r05_formatTextAndReplace() {
		assertEquals("Player 2", Main.formatText(38, new String[] { "2" }));
		// With only two arguments, the last two placeholders stay as %U.
		assertEquals("Games: 1\nRolls: 2\nStrikes: %U\nSpares: %U", Main.formatText(96, new String[] { "1", "2" }));
		// replace changes only the first occurrence.
		assertEquals("a-b%U", Main.replace("a%Ub%U", "%U", "-"));
		assertEquals("abc", Main.replace("abc", "%U", "-"));
	}

	@Test
	public void r06_wrapTextBreaksAtSpacesAndNewlines() {
		javax.microedition.lcdui.Font font = FontHolder.smallBoldFontAlt;
		int width = font.stringWidth("aaa bbb");
		// The width fits exactly "aaa bbb", so "ccc" starts the next line.
		assertArrayEquals(new String[] { "aaa bbb", "ccc" }, ResourceReader.wrapText("aaa bbb ccc", width, font));
		// Two newlines in a row produce an empty line between the words.
		assertArrayEquals(new String[] { "aaa", "", "bbb" }, ResourceReader.wrapText("aaa\n\nbbb", width, font));
		// The long word stands alone, and the "a" before it is flushed onto its own line.
		assertArrayEquals(new String[] { "a", "aaaaaaaaaaaaaaaa", "b" }, ResourceReader.wrapText("a aaaaaaaaaaaaaaaa b", width, font));
	}

	@Test
	public void r07_submittedScoresComeBackRanked() throws Exception {
		Process server = startServer();
		try {
			String[] names = { "LOW", "HIGH" };
			int[] scores = { 40, 90 };
			for (int i = 0; i < 2; i++) {
				ResourceReader.playerNames[0] = names[i];
				ResourceReader.playerScores[0] = scores[i];
				// Clearing scoresSent makes the submit entry send again rather than go to menu 32.
				ResourceReader.scoresSent = false;
				Phone.mainMenu();
				Phone.choose(23);
				Phone.menu(27);
				Phone.choose(14);
				Phone.menu(30);
				assertTrue(page().contains("Your rank: 1"));
				Phone.press(Phone.SOFT_RIGHT);
				Phone.menu(27);
				Phone.press(Phone.SOFT_RIGHT);
			}
			Phone.mainMenu();
			Phone.choose(23);
			Phone.menu(27);
			Phone.choose(13);
			Phone.menu(30);
			String page = page();
			assertTrue(page, page.indexOf("1. HIGH - 90") >= 0 && page.indexOf("2. LOW - 40") > 0);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.menu(27);
			Phone.press(Phone.SOFT_RIGHT);
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void r08_badRepliesOpenTheErrorPage() throws Exception {
		// Three replies: one with a -1 field and a message, one that stops after its first three
		// fields, and none at all. Each must open the error page.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(1);
		out.writeInt(-1);
		out.writeInt(3);
		out.writeUTF("refused");
		ByteArrayOutputStream cut = new ByteArrayOutputStream();
		out = new DataOutputStream(cut);
		out.writeLong(1);
		out.writeInt(1);
		out.writeInt(-1);
		byte[][] replies = { bytes.toByteArray(), cut.toByteArray(), null };
		for (int i = 0; i < replies.length; i++) {
			Phone.mainMenu();
			Phone.choose(23);
			Phone.menu(27);
			// The reply is handed to the menu directly, so no server runs in this test.
			menu.handleResponse(replies[i]);
			Phone.menu(29);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.menu(27);
			Phone.press(Phone.SOFT_RIGHT);
		}
	}

	@Test
	public void z19_exitEndsTheMidlet() {
		Phone.mainMenu();
		Main midlet = Main.app;
		Phone.choose(2);
		// Main.app becomes null once the exit entry has ended the MIDlet.
		Phone.waitFor(() -> Main.app == null);
		assertNull(Main.app);
		assertNotNull(midlet);
	}

	/** from the versus screen: the computer's game counts as over with no pins, the player's tenth frame is all strikes */
	static void winRound() {
		Phone.press(Phone.FIRE);
		Phone.ready();
		// The computer's game counts as over; three tenth-frame strikes make 30, which wins the
		// round.
		Bowling.gameOver[1] = true;
		Bowling.frameCountPerPlayer[0] = 18;
		Phone.roll(10);
		Phone.roll(10);
		Phone.roll(10);
		Phone.menu(13);
		assertEquals(30, Bowling.playerTotals[0]);
		Phone.press(Phone.FIRE);
		Phone.menu(14);
		Phone.press(Phone.FIRE);
	}

	static Process startServer() throws Exception {
		// Runs the stub server's source file with the current JVM's java on port 8085; the error
		// output is merged into the input stream.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "8085")
				.redirectErrorStream(true).start();
		// Blocks until the server prints its first line, so the test does not connect before that.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return server;
	}
}
