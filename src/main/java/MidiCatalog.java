/**
 * Lists MIDI resource names, each paired with the audio/midi content type: two title tracks and
 * eight in-game tracks.
 */
public interface MidiCatalog {

	String[][] titleMidiEntries = { { "0.mid", "audio/midi" }, { "9.mid", "audio/midi" }, };
	String[][] gameMidiEntries = { { "1.mid", "audio/midi" }, { "2.mid", "audio/midi" }, { "3.mid", "audio/midi" }, { "4.mid", "audio/midi" }, { "5.mid", "audio/midi" }, { "6.mid", "audio/midi" }, { "7.mid", "audio/midi" }, { "8.mid", "audio/midi" }, };
}
