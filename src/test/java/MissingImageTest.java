import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A MIDlet of its own (surefire starts each test class in a new JVM) whose game images load
 * without the top rack image.
 */
public class MissingImageTest {
	@Test
	public void aGameLoadsAndPlaysWithoutTheTopRackImage() throws Exception {
		File image = new File(ResourceReader.class.getResource("/bank0/top_rack.png").toURI());
		File hidden = new File(image.getPath() + ".hidden");
		assertTrue(image.renameTo(hidden));
		try {
			Phone.start();
			Phone.press(Phone.FIRE);
			Phone.waitFor(() -> ResourceReader.currentScene != null && ResourceReader.currentScene.splashIndex == -1);
			Phone.press(Phone.DOWN);
			Phone.menu(12);
		} finally {
			hidden.renameTo(image);
		}
		assertNull(Bowling.topRack);
		Phone.newGame(56);
		Phone.roll(3);
		assertEquals("3", Bowling.rollLabels[0][0]);
	}
}
