/*
 * Keeps system bold fonts and their pixel heights as shared interface constants, so every class
 * that uses them reads the same Font objects; defaultFont resolves to the medium bold font.
 */
import javax.microedition.lcdui.Font;

public interface FontHolder {

	public static final Font mediumBoldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
	public static final Font smallBoldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );

	public static final Font smallBoldFontAlt = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );

	public static final int mediumFontHeight = mediumBoldFont.getHeight();
	/**
	 * The small height is two pixels less than the font reports, so a 14 pixel font gives 12.
	 */
	public static final int smallFontHeight = smallBoldFont.getHeight() - 2;

	public static final Font defaultFont = initDefaultFont();

	static Font initDefaultFont() {
		smallBoldFontAlt.getHeight();
		return ( mediumBoldFont );
	}
}
