// Stand-in for MicroEmulator 2.0.4's Manager, whose createPlayer(String) returns null: it plays a
// resource of the running MIDlet through MicroEmulator's own MIDI player. The build puts it ahead of
// the emulator's Manager and keeps it out of the game's jar.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

   public static Player createPlayer(String locator) throws IOException, MediaException {
      InputStream stream = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(locator);
      if (stream == null) throw new MediaException(locator);
      MidiAudioPlayer player = new MidiAudioPlayer();
      // Every resource is opened as audio/midi, whatever it holds, whereas the real Manager takes
      // the type from the locator or the data.
      player.open(stream, "audio/midi");
      MIDletBridge.addMediaPlayer(player);
      return player;
   }
}
