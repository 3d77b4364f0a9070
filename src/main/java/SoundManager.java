import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Lazily created singleton. Music players come from titleMidiEntries and sound effects from
 * gameMidiEntries, each entry being {resource name, content type}.
 */
public final class SoundManager
  implements PlayerListener, MidiCatalog
{
  private static SoundManager instance;
  private Player[] eventPlayers;
  private Player[] sfxPlayers;
  private int currentTrack;
  public boolean enabled;

  private SoundManager()
  {
    // One slot per catalog entry, so ids index the arrays directly. A slot stays null if preparing
    // it fails.
    eventPlayers = new Player[MidiCatalog.titleMidiEntries.length];
    sfxPlayers = new Player[MidiCatalog.gameMidiEntries.length];
    currentTrack = -1;
  }
  
  public static SoundManager getInstance() {
    if (instance == null) {
      instance = new SoundManager();
    }
    return instance;
  }
  
  /**
   * Every player event is currently ignored.
   */
  public final void playerUpdate(Player player, String event, Object data) {
    if ("closed".equals(event)) {
      return;
    }
    if ("endOfMedia".equals(event)) {
      return;
    }
    if ("error".equals(event)) {
      return;
    }
    if ("started".equals(event)) {
      return;
    }
    if ("stopped".equals(event)) {
      return;
    }
    if ("stoppedAtTime".equals(event)) {}
  }
  




  public final void prepareMusic(int eventId)
  {
    try
    {
      byte[] data = ResourceReader.loadResource(MidiCatalog.titleMidiEntries[eventId][0]);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      Player p = Manager.createPlayer(bais, MidiCatalog.titleMidiEntries[eventId][1]);
      if (prepare(p)) {
        p.addPlayerListener(this);
        eventPlayers[eventId] = p;
      }
      bais.close();
    } catch (Exception ex) {
      new StringBuffer().append("mEx : ").append(ex).toString();
    }
  }
  
  /**
   * The player is closed, so that track needs prepareMusic again before it can play.
   */
  public final void replayCurrent()
  {
    if (currentTrack != -1) {
      int idx = currentTrack;
      stopMusic();
      closePlayer(eventPlayers[idx]);
    }
  }
  
  public final void playOnce(int eventId) { playTrack(eventId, false); }
  
  /**
   * While a track is current, eventId is ignored and the current track restarts. Call stopMusic
   * first to switch tracks.
   */
  public final void playTrack(int eventId, boolean looping)
  {
    if (currentTrack == -1) {
      currentTrack = eventId;
    }
    new StringBuffer().append("Playing : ").append(eventId).toString();
    Player p = eventPlayers[currentTrack];
    // Only a player that startPlayer would start takes the loop count; a STARTED one refuses it.
    if ((looping) && (p != null) && ((p.getState() == 300) || (p.getState() == 200))) {
      p.setLoopCount(-1);
    }


    startPlayer(eventPlayers[currentTrack]);
  }
  
  public final void pauseTrack() {
    if (currentTrack != -1) {
      stopPlayer(eventPlayers[currentTrack]);
    }
  }
  
  public final void stopMusic() {
    if (currentTrack != -1) {
      pauseTrack();
      resetPlayer(eventPlayers[currentTrack]);
      currentTrack = -1;
    }
  }
  
  public final void prepareSfx(int id) {
    try {
      new StringBuffer().append("lsfxEx: ").append(MidiCatalog.gameMidiEntries[id][0]).toString();
      byte[] data = ResourceReader.loadResource(MidiCatalog.gameMidiEntries[id][0]);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      new StringBuffer().append("lsfxEx: player ").append(bais.available()).toString();
      Player player = Manager.createPlayer(bais, MidiCatalog.gameMidiEntries[id][1]);
      if (prepare(player)) {
        player.addPlayerListener(this);
        sfxPlayers[id] = player;
      }
      bais.close();
    } catch (Exception ex) {
      new StringBuffer().append("lsfxEx : ").append(ex).toString();
    }
  }
  
  /**
   * An effect already playing (STARTED) is not restarted.
   */
  public final void playSfx(int id) { startPlayer(sfxPlayers[id]); }

  /**
   * Advances only a fresh player: UNREALIZED (100) to REALIZED (200), then prefetch.
   */
  private static boolean prepare(Player p)
  {
    if (p != null) {
      try {
        if (p.getState() != 100) {
          return false;
        }
        p.realize();
        if (p.getState() != 200) {
          return false;
        }
        p.prefetch();
        return true;
      } catch (Exception ex) {
        new StringBuffer().append("cEx : ").append(ex).toString();
        return false;
      }
    }
    return false;
  }
  
  private void startPlayer(Player p) {
    // Plays only when enabled and the player is REALIZED (200) or PREFETCHED (300).
    if ((enabled) && (p != null) && ((p.getState() == 300) || (p.getState() == 200)))
      try {
        p.start();
      } catch (Exception ex) {
        new StringBuffer().append("pbEx : ").append(ex).toString();
      }
  }
  
  public final void resumeTrack()
  {
    if (currentTrack != -1) {
      playOnce(currentTrack);
    }
  }
  
  private static void stopPlayer(Player p) {
    // Only a STARTED (400) player is stopped.
    if ((p != null) && (p.getState() == 400)) {
      try {
        p.stop();
      } catch (Exception ex) {
        new StringBuffer().append("paEx : ").append(ex).toString();
      }
    }
  }
  
  private static void resetPlayer(Player p) {
    // Rewinds, then deallocate releases the player's prefetched resources.
    if ((p != null) && ((p.getState() == 300) || (p.getState() == 200))) {
      try {
        p.setMediaTime(0L);
      } catch (Exception ex) {
        new StringBuffer().append("stEx : ").append(ex).toString();
      }
      p.deallocate();
    }
  }
  
  private static void closePlayer(Player p) {
    // State 0 is CLOSED, and closing it again is skipped.
    if ((p != null) && (p.getState() != 0)) {
      p.close();
    }
  }
  
  public final void enable() {
    enabled = true;
  }
  
  public final void disable() {
    enabled = false;
  }
}
