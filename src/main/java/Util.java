import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static helpers for resources, frame timing, pseudo-random numbers, MIDI music and vibration.
 */
public final class Util {

	// Start time for timing
	private static long startTime;

	// Random seed value
	private static int randomSeed = (int) System.currentTimeMillis();

	// Sound state
	public static boolean musicEnabled = true;

	// Vibration state
	private static boolean vibrationEnabled = true;

	// Current music player
	private static Player currentPlayer = null;

	// Open a file from the resources folder.
	public static DataInputStream openResource(String fileName) {
		// The leading slash resolves names from the root of the application's resources. A missing
		// file gives getResourceAsStream null, so later reads fail.
		return new DataInputStream(AppLink.instance.getClass().getResourceAsStream(
				"/" + fileName));
	}

	// Mark the current time.
	public static void markTime() {
		startTime = System.currentTimeMillis();
	}

	// Get elapsed time since last mark.
	public static int elapsedTime() {
		// The int cast overflows once about 24.8 days have passed since markTime.
		return (int) (System.currentTimeMillis() - startTime);
	}

	// Sleep for remaining time to reach target.
	public static void sleepRemaining(int targetMs) {
		// A frame that already overran gives a non-positive value, and sleep ignores it.
		int remaining = targetMs - elapsedTime();
		sleep(remaining);
	}

	// Sleep for specified milliseconds.
	public static void sleep(long ms) {
		if (ms > 0) {
			try {
				Thread.sleep(ms);
			} catch (Exception e) {
			}
		}
	}

	// Generate next random number.
	private static int nextRandom() {
		// The multiply can wrap, and % keeps the sign, so results lie strictly between -701239857
		// and 701239857.
		return randomSeed = ((randomSeed * 214014) + 2531011) % 701239857;
	}

	// Get random number in range (inclusive).
	public static int randomInRange(int min, int max) {
		// Requires max >= min. A negative remainder is mirrored: min 3, max 5, remainder -2 gives
		// 5.
		int result = nextRandom() % (max - min + 1);
		if (result < 0) {
			return min - result;
		} else {
			return min + result;
		}
	}

	// Set music enabled state.
	public static final void setMusicEnabled(boolean enabled) {
		if (!enabled) {
			stopMusic();
		}
		musicEnabled = enabled;
	}

	// Check if music is enabled.
	public static final boolean isMusicEnabled() {
		return musicEnabled;
	}

	// Set vibration enabled state.
	public static final void setVibrationEnabled(boolean enabled) {
		if (!enabled) {
			// Runs before the flag is cleared, because vibrate does nothing once vibration is
			// off.
			vibrate(0);
		}
		vibrationEnabled = enabled;
	}

	// Check if vibration is enabled.
	public static final boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	// Play a MIDI file.
	public static void playMidi(String name, boolean loop) {
		// Does nothing while music is off. A loop count of -1 repeats indefinitely. Failures are
		// swallowed, leaving no player set.
		if (musicEnabled) {
			stopMusic();
			try {
				currentPlayer = Manager.createPlayer(
						openResource(name + ".mid"), "audio/midi");
				if (loop) {
					currentPlayer.setLoopCount(-1);
				}
				currentPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	public static void resetSession() {
	}

	// Stop currently playing music.
	public static void stopMusic() {
		if (currentPlayer != null) {
			// If any step throws, currentPlayer stays set, so the next call tries again.
			try {
				currentPlayer.stop();
				currentPlayer.deallocate();
				currentPlayer.close();
				currentPlayer = null;
			} catch (Exception e) {
			}
		}
	}

	// Trigger vibration.
	public static void vibrate(int duration) {
		if (vibrationEnabled) {
			try {
				Display.getDisplay(AppLink.instance).vibrate(duration);
			} catch (Exception e) {
			}
		}
	}
}
