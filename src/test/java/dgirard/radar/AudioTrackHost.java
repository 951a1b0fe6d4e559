package dgirard.radar;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's audio output for 16-bit samples, which Robolectric drops (a static track then stays
 * uninitialised and cannot play): it takes them all and keeps how many each write gave.
 */
@Implements(AudioTrack.class)
public class AudioTrackHost extends ShadowAudioTrack {

	/** The number of samples of each write, in order. */
	public static final List<Integer> WRITES = new CopyOnWriteArrayList<Integer>();

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		WRITES.add(sizeInShorts);
		return sizeInShorts;
	}
}
