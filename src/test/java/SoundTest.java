/*
 * Checks playSound against Main's static mute flag: muted gives no player, unmuted starts one that
 * reports PLAYING, and a sound file that does not exist gives null, so the test needs an audio
 * device.
 */
import static org.junit.Assert.*;

import javazoom.jlgui.basicplayer.BasicPlayer;

import org.junit.Test;

public class SoundTest {
	@Test
	public void mutedPlaysNothingAndUnmutedPlaysOnTheDevice() throws Exception {
		Resources.init();
		if (!Main.isMuted())
			Main.toggleMuted();
		assertNull(Resources.playSound(Resources.hurtSound));
		Main.toggleMuted();
		BasicPlayer player = Resources.playSound(Resources.gunshotSound);
		assertNotNull(player);
		assertEquals(BasicPlayer.PLAYING, player.getStatus());
		player.stop();
		assertNull("a sound that does not exist", Resources.playSound(Resources.jumpSound));
	}
}
