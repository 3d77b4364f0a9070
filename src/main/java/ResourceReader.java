import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: its loop drives the current Bowling scene. It also holds what the scenes and
 * sprites share: keys, resources read from the selected bank, fixed-point maths (1024 = 1.0,
 * angles in degrees), text drawing, and the records kept in the record store.
 */
public final class ResourceReader
  extends GameLoopCanvas
{
  public static GameLoopCanvas currentCanvas;
  public static Bowling currentScene;
  public static String deviceName;
  public static String serverUrl;
  public static String gameToken;
  public static String userToken;
  public static boolean paused;
  public static boolean overlayOn;
  
  public static String defaultName = "PLAYER";
  /** the local high-score table, best first */
  public static String[] playerNames = new String[5];
  public static int[] playerScores = new int[5];
  public static int milestoneCount, rollTotal, strikeTotal, spareTotal, frameTotal, lastTotal;
  public static boolean scoresSent, milestone5Given, milestone20Given, unlockAGiven, unlockBGiven;
  
  private static String bank = "/";
  private static Random random = new Random();

  public ResourceReader(MIDlet midlet)
  {
    currentCanvas = this;
    deviceName = System.getProperty("microedition.platform");
    if (deviceName == null) {
      deviceName = "";
    }
    serverUrl = midlet.getAppProperty("Score-Server-URL");
    gameToken = midlet.getAppProperty("Score-Game-Token");
    userToken = midlet.getAppProperty("Score-User-Token");
    // The online scores menu opens from "high scores" only when a score server is named.
    Bowling.onlineScores = (serverUrl != null);
    SoundManager.getInstance().enable();
    loadRecords();
    Bowling.setNameChars(defaultName);
    for (int i = 0; i < MidiCatalog.titleMidiEntries.length; i++) {
      SoundManager.getInstance().prepareMusic(i);
    }
    for (int i = 0; i < MidiCatalog.gameMidiEntries.length; i++) {
      SoundManager.getInstance().prepareSfx(i);
    }
    Bowling.gameScene = new Bowling(1);
    currentScene = new Bowling(0);
    startLoop();
  }

  public void update(int input) {}

  public void logic()
  {
    Bowling.frameCounter++;
    currentScene.logic();
  }

  public void render(Graphics g) { currentScene.render(g); }

  /**
   * Each key gives one bit; keys the game does not use give bit 0, so "press any key" sees them.
   */
  public int mapKey(int keyCode)
  {
    switch (keyCode) {
    case -6: return 16384;
    case -7: return 32768;
    case KEY_NUM5: return 512;
    case KEY_NUM4: return 1024;
    case KEY_NUM6: return 2048;
    case KEY_NUM2: return 4096;
    case KEY_NUM8: return 8192;
    }
    switch (getGameAction(keyCode)) {
    case FIRE: return 512;
    case LEFT: return 1024;
    case RIGHT: return 2048;
    case UP: return 4096;
    case DOWN: return 8192;
    }
    return 1;
  }

  public void onStart() {}

  /** The loop ends through the exit menu item. */
  public void onStop() { Main.exit(); }

  /** GameLoopCanvas calls this when the loop becomes paused. */
  public void onPause()
  {
    paused = true;
    currentScene.onPause();
  }

  /** GameLoopCanvas calls this when the loop runs again; the game then waits for a key. */
  public void onResume()
  {
    resetKeys();
    currentScene.onResume();
    Bowling.requestFullRedraw();
  }

  public static boolean isKeyPressed(int mask) { return (keys & mask) != 0; }

  /** The key reads as released from now on, until it is pressed again. */
  public static void releaseKey(int mask) { keys &= ~mask; }

  public static GameLoopCanvas flushInput()
  {
    resetKeys();
    return currentCanvas;
  }

  /** Bank 0 holds the game images and bank 1 the splash and menu images. */
  public static void selectBank(int n) { bank = "/bank" + n + "/"; }

  public static void clearBank() { bank = "/"; }

  /**
   * Reads a resource of the selected bank whole; null when it is missing.
   */
  public static byte[] loadResource(String name)
  {
    try {
      InputStream in = ResourceReader.class.getResourceAsStream(bank + name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (Exception ex) {
      return null;
    }
  }

  public static int fixedMul(int a, int b) { return (int) ((long) a * b >> 10); }

  public static int fixedDiv(int a, int b) { return (int) (((long) a << 10) / b); }

  public static int cosFixed(int angle) { return (int) Math.floor(Math.cos(Math.toRadians(wrapAngle(angle))) * 1024 + 0.5); }

  public static int sinFixed(int angle) { return cosFixed(angle - 90); }

  /** Any angle to 0..359. */
  public static int wrapAngle(int angle) { return (angle % 360 + 360) % 360; }

  /**
   * The direction from point 1 to point 2, so that x2 - x1 goes with cosFixed and y2 - y1 with
   * sinFixed of it. The first-quadrant angle is the smallest whose tangent reaches |dy| / |dx|.
   */
  public static int angleBetween(int x1, int y1, int x2, int y2)
  {
    long dx = (long) x2 - x1;
    long dy = (long) y2 - y1;
    int angle = 0;
    while (angle < 90 && sinFixed(angle) * Math.abs(dx) < cosFixed(angle) * Math.abs(dy)) {
      angle++;
    }
    if (dx < 0) {
      angle = 180 - angle;
    }
    if (dy < 0) {
      angle = 360 - angle;
    }
    return wrapAngle(angle);
  }

  /** A value in (-n, n). */
  public static int randomInt(int n) { return random.nextInt() % n; }

  public static void seedRandom() { random = new Random(System.currentTimeMillis()); }

  /**
   * Breaks at spaces and at '\n' into lines no wider than width; a longer word stands alone.
   */
  public static String[] wrapText(String text, int width, Font font)
  {
    Vector lines = new Vector();
    String line = "";
    for (int i = 0; i <= text.length();) {
      int end = i;
      while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
        end++;
      }
      String word = text.substring(i, end);
      if (line.length() == 0) {
        line = word;
      } else if (font.stringWidth(line + " " + word) > width) {
        lines.addElement(line);
        line = word;
      } else {
        line = line + " " + word;
      }
      if (end < text.length() && text.charAt(end) == '\n') {
        lines.addElement(line);
        line = "";
      }
      i = end + 1;
    }
    lines.addElement(line);
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** The text in color over a one-pixel outline. */
  public static void drawText(Graphics g, String text, int x, int y, int anchor, int color, int outlineColor)
  {
    g.setColor(outlineColor);
    for (int i = 0; i < 4; i++) {
      g.drawString(text, x + (i - 1) % 2, y + (i - 2) % 2, anchor);
    }
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  public static void drawCentered(Graphics g, String text)
  {
    g.setColor(0);
    g.fillRect(0, 0, 132, 176);
    g.setFont(FontHolder.defaultFont);
    drawText(g, text, 66, 88 - (FontHolder.mediumFontHeight >> 1), Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
  }

  /**
   * Draws text with the glyphs of numbers.png, glyph index = char - '0'. align 0 starts at x, 1
   * centres on x, 3 centres on x and y.
   */
  public static void drawNumber(Graphics g, Sprite2[] glyphs, String text, int x, int y, int align)
  {
    int w = glyphs[0].width;
    if (align != 0) {
      x -= text.length() * w >> 1;
    }
    if (align == 3) {
      y -= glyphs[0].height >> 1;
    }
    for (int i = 0; i < text.length(); i++) {
      glyphs[text.charAt(i) - '0'].draw(g, x + i * w, y);
    }
  }

  /** Whether the score enters the high-score table. */
  public static boolean canAfford(int score) { return score > playerScores[playerScores.length - 1]; }

  /**
   * Puts the score in its place, behind equal scores; the last entry drops out. A new table has
   * not been sent yet.
   */
  public static void insertScore(int score, String name)
  {
    int i = playerScores.length - 1;
    for (; i > 0 && playerScores[i - 1] < score; i--) {
      playerScores[i] = playerScores[i - 1];
      playerNames[i] = playerNames[i - 1];
    }
    playerScores[i] = score;
    playerNames[i] = name;
    scoresSent = false;
  }

  /**
   * Reads the records saved by saveRecords; with none saved, the table holds defaultName and 0.
   */
  static void loadRecords()
  {
    for (int i = 0; i < playerNames.length; i++) {
      playerNames[i] = defaultName;
      playerScores[i] = 0;
    }
    try {
      RecordStore rs = RecordStore.openRecordStore("bowling", true);
      if (rs.getNumRecords() > 0) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        SoundManager.getInstance().enabled = in.readBoolean();
        defaultName = in.readUTF();
        scoresSent = in.readBoolean();
        milestone5Given = in.readBoolean();
        milestone20Given = in.readBoolean();
        unlockAGiven = in.readBoolean();
        unlockBGiven = in.readBoolean();
        milestoneCount = in.readInt();
        rollTotal = in.readInt();
        strikeTotal = in.readInt();
        spareTotal = in.readInt();
        frameTotal = in.readInt();
        lastTotal = in.readInt();
        for (int i = 0; i < playerNames.length; i++) {
          playerNames[i] = in.readUTF();
          playerScores[i] = in.readInt();
        }
      }
      rs.closeRecordStore();
    } catch (Exception ex) {
    }
  }

  /**
   * Saves the records. Bowling calls it right after the "please wait" box has shown.
   */
  public static void saveRecords()
  {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(SoundManager.getInstance().enabled);
      out.writeUTF(defaultName);
      out.writeBoolean(scoresSent);
      out.writeBoolean(milestone5Given);
      out.writeBoolean(milestone20Given);
      out.writeBoolean(unlockAGiven);
      out.writeBoolean(unlockBGiven);
      out.writeInt(milestoneCount);
      out.writeInt(rollTotal);
      out.writeInt(strikeTotal);
      out.writeInt(spareTotal);
      out.writeInt(frameTotal);
      out.writeInt(lastTotal);
      for (int i = 0; i < playerNames.length; i++) {
        out.writeUTF(playerNames[i]);
        out.writeInt(playerScores[i]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore rs = RecordStore.openRecordStore("bowling", true);
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
      rs.closeRecordStore();
    } catch (Exception ex) {
    }
  }
}
