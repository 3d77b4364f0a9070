/*
 * Shows a three-item language picker on a black 132 by 176 screen and passes the chosen data file
 * path to Main.app.selectLanguage. mapKey turns key codes into bit flags (1 previous, 2 next, 4
 * confirm), and update tests the same flags to move a wrapping selection or confirm it. render
 * draws each name centred, with the selected one bracketed in orange. The loop starts in the
 * constructor and is stopped just before the language is passed on.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LanguageMenu extends GameLoopCanvas {

	/**
	 * Indexed in parallel with languageFiles, so the name at an index is paired with the file at
	 * the same index.
	 */
	private static final String[] languageNames = { "Português", "Español", "English" };
	private static final String[] languageFiles = { "/ptBR.dat", "/es.dat", "/en.dat" };
	private int selectedIndex = 0;

	public LanguageMenu() {
		startLoop();
	}

	@Override
	public void logic() {
	}

	@Override
	public void render(Graphics g) {
		g.setColor( 0 );
		g.fillRect( 0, 0, 132, 176 );

		Font boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		Font normalFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );

		g.setColor( 0xFFFFFF );
		int startY = 20;
		// Row spacing comes from the font set before the loop, capped at 14 plus 3, so with a 16
		// pixel font the rows start at y 20, 37 and 54.
		int itemHeight = Math.min(g.getFont().getHeight(), 14) + 3;
		for (int i = 0; i < languageNames.length; i++) {
			int y = startY + (i * itemHeight);
			String label = languageNames[i];

			if (i == selectedIndex) {
				g.setFont( boldFont );
				g.setColor( 0xFF9900 );
				label = "[ " + label + " ]";
			} else {
				g.setFont( normalFont );
				g.setColor( 0xCACACA );
			}

			int textWidth = g.getFont().stringWidth( label );
			// Centred on the 132 pixel width.
			int x = (132 - textWidth) >> 1;
			g.drawString( label, x, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	@Override
	public int mapKey(int keyCode) {
		// Number keys are matched before game actions; 6 and 8 mean next, 4 and 2 mean previous,
		// and 5 or the raw code -26 confirm.
		switch (keyCode) {
		case KEY_NUM6:
		case KEY_NUM8:
			return 2;

		case KEY_NUM4:
		case KEY_NUM2:
			return 1;

		case -26:
		case KEY_NUM5:
			return 4;
		}

		switch (getGameAction( keyCode )) {
		case LEFT:
		case UP:
			return 1;

		case RIGHT:
		case DOWN:
			return 2;

		case FIRE:
			return 4;

		default:
			return 0;
		}
	}

	@Override
	public void update(int input) {
		// Next wins over previous, and both win over confirm, so a press with several flags set
		// does one thing only.
		if ((input & 2) != 0) {
			selectedIndex++;
			if (selectedIndex >= languageNames.length) selectedIndex = 0;
		} else if ((input & 1) != 0) {
			selectedIndex--;
			if (selectedIndex < 0) selectedIndex = languageNames.length - 1;
		} else if ((input & 4) != 0) {
			// The loop is stopped before the file path is passed on.
			stopLoop();
			Main.app.selectLanguage( languageFiles[selectedIndex] );
		}
		// Keys are reset after every update, whatever the input was.
		resetKeys();
	}

	@Override
	public void onPause() {
		resetKeys();
		repaintCanvas();
	}

	public void onResume() {
		resetKeys();
		repaintCanvas();
	}

	public void onStart() {
	}

	public void onStop() {
	}
}
