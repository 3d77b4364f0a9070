/*
 * Keeps one player per entry of the two MidiCatalog tables, in a lazily created singleton.
 * prepareMusic and prepareSfx load resource bytes and store a player only if it advanced from
 * UNREALIZED through realize and prefetch. Music tracks one current index, with -1 for none:
 * playTrack sets it, pauseTrack stops that player, and stopMusic rewinds, deallocates and clears
 * it. Sound effects are simply started. Every start is skipped while enabled is false, and most
 * player exceptions are swallowed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager
  implements PlayerListener, MidiCatalog
{
  private static SoundManager instance;
  private Player[] musicPlayers;
  private Player[] sfxPlayers;
  /**
   * Index into musicPlayers of the track in use, or -1. Only stopMusic sets it back to -1.
   */
  private int currentTrack;
  public boolean enabled;

  private SoundManager()
  {
    musicPlayers = new Player[MidiCatalog.titleMidiEntries.length];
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
   * Registered on every stored player, but takes no action for any event.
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
  




  public final void prepareMusic(int trackId)
  {
    try
    {
      byte[] data = ResourceReader.loadResource(MidiCatalog.titleMidiEntries[trackId][0]);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      Player p = Manager.createPlayer(bais, MidiCatalog.titleMidiEntries[trackId][1]);
      // A player that fails to prepare is not stored, so its slot keeps its earlier value (null if
      // never prepared), and play calls for that id do nothing.
      if (prepare(p)) {
        p.addPlayerListener(this);
        musicPlayers[trackId] = p;
      }
      bais.close();
    } catch (Exception ex) {
    }
  }
  
  public final void closeCurrent()
  {
    if (currentTrack != -1) {
      int idx = currentTrack;
      stopMusic();
      // idx is saved first because stopMusic resets currentTrack to -1.
      closePlayer(musicPlayers[idx]);
    }
  }
  
  public final void playOnce(int trackId) { playTrack(trackId, false); }
  
  /**
   * While a track is current, trackId is ignored and the current track restarts. Call stopMusic
   * first to switch tracks.
   */
  public final void playTrack(int trackId, boolean looping)
  {
    if (currentTrack == -1) {
      currentTrack = trackId;
    }
    // Null when the track was never prepared, in which case startPlayer does nothing.
    Player p = musicPlayers[currentTrack];
    // Only a player that startPlayer would start takes the loop count; a STARTED one refuses it.
    if ((looping) && (p != null) && ((p.getState() == Player.PREFETCHED) || (p.getState() == Player.REALIZED))) {
      // A loop count of -1 makes the player repeat without end.
      p.setLoopCount(-1);
    }


    startPlayer(p);
  }
  
  public final void pauseTrack() {
    if (currentTrack != -1) {
      stopPlayer(musicPlayers[currentTrack]);
    }
  }
  
  public final void stopMusic() {
    if (currentTrack != -1) {
      pauseTrack();
      resetPlayer(musicPlayers[currentTrack]);
      currentTrack = -1;
    }
  }
  
  public final void prepareSfx(int id) {
    try {
      byte[] data = ResourceReader.loadResource(MidiCatalog.gameMidiEntries[id][0]);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      Player player = Manager.createPlayer(bais, MidiCatalog.gameMidiEntries[id][1]);
      if (prepare(player)) {
        player.addPlayerListener(this);
        sfxPlayers[id] = player;
      }
      bais.close();
    } catch (Exception ex) {
    }
  }
  
  /**
   * An unprepared id has a null slot, so nothing plays.
   */
  public final void playSfx(int id) { startPlayer(sfxPlayers[id]); }

  /**
   * Advances only a fresh player: UNREALIZED to REALIZED, then prefetch.
   */
  private static boolean prepare(Player p)
  {
    if (p != null) {
      try {
        if (p.getState() != Player.UNREALIZED) {
          return false;
        }
        p.realize();
        if (p.getState() != Player.REALIZED) {
          return false;
        }
        p.prefetch();
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }
  
  private void startPlayer(Player p) {
    // Plays only when enabled and the player is REALIZED or PREFETCHED.
    if ((enabled) && (p != null) && ((p.getState() == Player.PREFETCHED) || (p.getState() == Player.REALIZED)))
      try {
        p.start();
      } catch (Exception ex) {
      }
  }
  
  public final void resumeTrack()
  {
    if (currentTrack != -1) {
      // Resumes with looping false, so no new loop count is set here.
      playOnce(currentTrack);
    }
  }
  
  private static void stopPlayer(Player p) {
    // Only a STARTED player is stopped.
    if ((p != null) && (p.getState() == Player.STARTED)) {
      try {
        p.stop();
      } catch (Exception ex) {
      }
    }
  }
  
  private static void resetPlayer(Player p) {
    if ((p != null) && ((p.getState() == Player.PREFETCHED) || (p.getState() == Player.REALIZED))) {
      try {
        p.setMediaTime(0L);
      } catch (Exception ex) {
      }
      // deallocate returns a prefetched player to REALIZED, so startPlayer can still start it
      // later.
      p.deallocate();
    }
  }
  
  private static void closePlayer(Player p) {
    // A CLOSED player is not closed again.
    if ((p != null) && (p.getState() != Player.CLOSED)) {
      p.close();
    }
  }
  
  public final void enable() {
    // Only gates later starts. A player that is already playing keeps playing.
    enabled = true;
  }
  
  public final void disable() {
    enabled = false;
  }
}
