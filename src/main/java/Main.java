import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the MIDlet. The first startApp call shows the language menu, whose choice builds
 * the text table and the canvas through selectLanguage, and later calls forward a resume to the
 * current canvas.
 */
public class Main
  extends MIDlet
{
  public static Main app = null;
  public static String[] texts;
  public static ResourceReader canvas;

  public void startApp()
  {
    if (app == null)
    {
      try
      {
        Display.getDisplay(this);
        // This must be set before loadTexts, which loads the resource through app.getClass().
        app = this;
        Display.getDisplay(this).setCurrent(new LanguageMenu());
        return;
      }
      catch (Exception ex) {
        return;
      }
    }
    
    // This branch runs on every startApp after the first, such as a resume following pauseApp.
    if (ResourceReader.currentCanvas != null) {
      ResourceReader.currentCanvas.showNotify();
    }
  }
  
  /**
   * Called by LanguageMenu with the chosen text table: loads it, then builds and shows the canvas.
   */
  public void selectLanguage(String path)
  {
    try
    {
      loadTexts(path);
      canvas = new ResourceReader(this);
      Display.getDisplay(this).setCurrent(canvas);
    }
    catch (Exception ex) {}
  }

  public void pauseApp()
  {
    if (ResourceReader.currentCanvas != null) {
      ResourceReader.currentCanvas.hideNotify();
    }
  }
  
  public static void exit() { app.notifyDestroyed();
    app = null;
  }
  
  public void destroyApp(boolean unconditional) {}
  
  /**
   * Expects an int count followed by that many UTF strings. It returns the count.
   */
  public static int loadTexts(String path)
    throws Exception
  {
    int count = 0;
    texts = null;
    InputStream is = app.getClass().getResourceAsStream(path);
    DataInputStream stream = new DataInputStream(is);
    count = stream.readInt();
    texts = new String[count];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = stream.readUTF();
    }
    is.close();
    return texts.length;
  }
  


  public static String getText(int index)
  {
    // An index past the table yields a placeholder instead of throwing.
    if (index < texts.length) {
      return texts[index];
    }
    return "No text: " + index;
  }
  
  /**
   * Each argument replaces the first remaining "%U" in order, e.g. "%U of %U" with {"3","5"} gives
   * "3 of 5". Surplus placeholders stay as written.
   */
  public static String formatText(int key, String[] args)
  {
    String text = new String(getText(key));
    if (args.length == 1) {
      text = replace(text, "%U", args[0]);
    } else {
      for (int i = 0; i < args.length; i++) {
        text = replace(text, "%U", args[i]);
      }
    }
    return text;
  }
  
  /**
   * Only the first occurrence is replaced. If the pattern is absent, str is returned as is.
   */
  public static String replace(String str, String pattern, String replace)
  {
    int s = 0;
    int e = 0;
    String result = null;
    if ((e = str.indexOf(pattern)) != -1)
    {
      s = 0;
      result = new StringBuffer().append(str.substring(s, e)).append(replace).append(str.substring(e + pattern.length())).toString();
      return result;
    }
    return str;
  }
}
