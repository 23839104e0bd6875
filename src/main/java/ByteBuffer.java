import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One sound player for one ToneSequencer record. The MMAPI player is created from the data on
 * the first start. It registers itself, so UpdateNode.stopAll stops it on exit.
 */
public final class ByteBuffer extends UpdateNode {
	/**
	 * Content type by buffer type. Only types 0, 1, 2 and 4 come from ToneSequencer.
	 */
	private static final String[] contentTypes = {
		"audio/midi", "audio/x-wav", "audio/mpeg", null, "audio/basic"
	};
	private int type;
	private byte[] data;
	private Player player;
	private int loopCount = 1;
	private int volume = 100;

	public ByteBuffer(int type, byte[] data) {
		this.type = type;
		this.data = data;
		UpdateNode.register(this);
	}

	/**
	 * Sets the loop count; -1 loops forever.
	 */
	public void setLoopCount(int n) {
		loopCount = n;
	}

	/**
	 * Sets the volume, 0 to 100.
	 */
	public void setVolume(int v) {
		volume = v;
		applyVolume();
	}

	private void applyVolume() {
		if (player == null)
			return;
		try {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume);
		} catch (Exception e) {
		}
	}

	/**
	 * Plays the sound from the start. Records without data play nothing.
	 */
	public void play() {
		if (data == null)
			return;
		try {
			if (player == null) {
				player = Manager.createPlayer(new ByteArrayInputStream(data), contentTypes[type]);
				player.realize();
				player.prefetch();
				applyVolume();
			}
			if (player.getState() == Player.STARTED)
				player.stop();
			player.setLoopCount(loopCount);
			try {
				player.setMediaTime(0);
			} catch (Exception e) {
			}
			player.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Stops the sound.
	 */
	public void stop() {
		if (player == null)
			return;
		try {
			player.stop();
		} catch (Exception e) {
		}
	}

	public boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}
}
