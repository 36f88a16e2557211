/*
 * Plays game sound effects and vibration through the Nokia tone and device-control APIs, and
 * checks the on/off and volume settings read from GameMidlet.instance.menuCanvas on every call.
 * Sounds go out on two independent channels. On the priority channel, a playing sound is replaced
 * only by a request of higher priority. On the one-shot channel, a new request is dropped while
 * the current sound is still playing. The game calls the public and package methods, and they
 * route to these two channels or to stopAll and releasePrioritySound, which end a sound's
 * lifetime.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class GameEffects {
   private GameMidlet config;
   private Sound prioritySound = null;
   private Sound oneShotSound = null;

   private volatile int priority = 0; // the priority of the priority sound currently playing

  GameEffects() {
System.err.println("GameEffects.GameEffects() - in");
	// The shared midlet instance must already exist, because every later call reads settings
	// through this reference.
	config = GameMidlet.instance;
System.err.println("GameEffects.GameEffects() - out");
  }

  /**
   * Plays only if sounds are on, and scales gain with integer division: volume 75 gives (75/10)*12
   * = 84, while any volume below 10 gives 0.
   */
  private void playPrioritySound(int newPriority, byte[] sound) {
    if (!config.menuCanvas.soundsOn) return;
    try {
      // While a sound is playing, the same Sound object is reused and reinitialised, but only for
      // a strictly higher priority; an equal or lower priority is dropped.
      if (prioritySound != null && prioritySound.getState() == Sound.SOUND_PLAYING) {
        if (newPriority > priority) {
          prioritySound.stop();
          prioritySound.init(sound, Sound.FORMAT_TONE);
          prioritySound.setGain(((config.menuCanvas.soundVolume) / 10)*12);
          prioritySound.play(1);
          priority = newPriority;
        }
      } else {
        // When nothing is playing, the old object is released and a new one is built, so the
        // stored priority is replaced whatever its value.
        releasePrioritySound();
        prioritySound = new Sound(sound, Sound.FORMAT_TONE);
        prioritySound.setGain(((config.menuCanvas.soundVolume) / 10)*12);
        prioritySound.play(1);
        priority = newPriority;
      }
    } catch (Exception e) {
      // After a failure, resetting priority to 0 lets the next request with any positive priority
      // take the channel.
      priority = 0;
    }
  }

  /**
   * Unlike the priority channel, this one is gated by the music switch and uses the music volume,
   * with the same gain arithmetic.
   */
  private void playOneShot(byte[] sound) {
    if (!config.menuCanvas.musicOn) return;
    try {
      // A request that arrives while the previous one-shot is still playing is ignored rather than
      // queued.
      if (oneShotSound == null || oneShotSound.getState() != Sound.SOUND_PLAYING) {
        if (oneShotSound != null) oneShotSound.release();
        oneShotSound = new Sound(sound, Sound.FORMAT_TONE);
        oneShotSound.setGain(((config.menuCanvas.musicVolume) / 10)*12);
        oneShotSound.play(1);
      }
    } catch (Exception e) {
    }
  }

  public void resetAndPlay(int volume) {
    stopAll();
    if (oneShotSound != null) oneShotSound.setGain(((config.menuCanvas.musicVolume) / 10)*12);
    playLevelSound();
  }

  void vibrate() {
    if (config.menuCanvas.vibrationOn) try {
      // Runs the vibra motor at frequency 100 for 300 milliseconds; an exception from the device
      // is swallowed so that gameplay continues.
      DeviceControl.startVibra(100, 300);
    } catch (Exception e) {
    }
  }

  void pause() {
    // Stops all playing sounds
    stopAll();
  }

  void resume() {
    // Empty
  }

  void stopAll() {
    // The priority sound is only stopped, not released, so playPrioritySound later finds it not
    // playing and rebuilds it.
    if (prioritySound != null) prioritySound.stop();
    try {
      if (oneShotSound != null) {
        oneShotSound.stop();
        oneShotSound.release();
        oneShotSound = null;
      }
    } catch (Exception e) {
    }
  }

  void releasePrioritySound() {
    try {
      if (prioritySound != null) {
        prioritySound.stop();
        prioritySound.release();
        prioritySound = null;
      }
    } catch (Exception e) {
    }

  }

  /**
   * Clears both channels first so that the intro is always built fresh through the not-playing
   * branch, with priority 1.
   */
  void restartIntro() {
    stopAll();
    releasePrioritySound();
    playPrioritySound(1, introSoundData);
  }

  void onEnemyCaught() {
    // Empty
  }

  void onBonusTaken() {
    // Empty
  }

  void vibrateAlert() {
    vibrate();
  }

  void onAreaClaimed() {
    // Empty
  }

  void playLevelSound() {
    playOneShot(levelSoundData);
  }

  void playDeathSound() {
    playOneShot(deathSoundData);
  }

  // Sound definitions
  private static final byte introSoundData[] = {
    2, 74, 58, (byte) 128, 64, 0, (byte) 243, 72, 34, (byte) 195, 76, 53, 2, (byte) 172, 34, (byte) 192, 0
  };
  private static final byte tapSoundData[] = {
    2, 74, 58, (byte) 128, 64, 1, 82, 72, 45, 2, 113, 73, 24, 32, (byte) 212, 18, 114, 0, 0
  };
  private static final byte jumpSoundData[] = {
    2, 74, 58, (byte) 128, 64, 0, (byte) 210, (byte) 200, 49, 3, (byte) 144, 35, 18, (byte) 176, 0
  };
  private static final byte deathSoundData[] = {
    2, 74, 58, 64, 4, 0, 65, 28, (byte) 131, 68, 73, 82, 40, (byte) 170, 9, (byte) 160, (byte) 137, 16, 88, (byte) 137, 34,
    69, 17, 66, 78, 32, (byte) 209, 16, 88, (byte) 137, 34, 67, 72, 48, (byte) 130, (byte) 196, 65, (byte) 130, 36, (byte) 153,
    14, 33, 68, 80, 0
  };
  private static final byte levelSoundData[] = {
    2, 74, 58, 64, 4, 1, (byte) 227, 28, (byte) 131, 76, 73, 86, 40, (byte) 139, 16, 105, (byte) 137, 56, (byte) 196, 26, 98, 74,
    (byte) 176, (byte) 211, 16, 105, (byte) 137, 42, (byte) 197, 17, 98, 13, 49, 39, 24, (byte) 131, 76, 73, 86, 26, 98, 13, 49,
    37, 88, (byte) 162, 44, 65, (byte) 166, 36, (byte) 227, 16, 105, (byte) 137, 42, (byte) 195, 76, 65, 102, 36, (byte) 139, 20,
    69, (byte) 136, 44, (byte) 196, (byte) 156, 98, 11, 49, 36, 88, 105, (byte) 136, 48, (byte) 196, (byte) 147, 98, (byte) 136,
    (byte) 177, 6, 24, (byte) 147, (byte) 140, 65, (byte) 134, 36, (byte) 155, 13, 49, 6, 24, (byte) 146,
    108, 81, 22, 32, (byte) 195, 18, 113, (byte) 136, 48, (byte) 196, (byte) 147, 97, (byte) 166, 32,
    (byte) 179, 18, 69, (byte) 134, (byte) 152, (byte) 130, (byte) 204, 73, (byte) 198, 32, (byte) 179,
    18, 69, (byte) 138, 34, (byte) 196, 24, 98, 73, (byte) 176, (byte) 227, 16, 97, (byte) 138, 34,
    (byte) 196, 24, 98, 73, (byte) 177, 68, (byte) 216, (byte) 131, 76, 73, 86, 40, (byte) 139, 16,
    105, (byte) 137, 56, (byte) 196, 26, 98, 74, (byte) 176, (byte) 211, 16, 105, (byte) 137, 42,
    (byte) 197, 17, 98, 13, 49, 39, 24, (byte) 131, 76, 73, 86, 26, 98, 13, 49, 37, 88, (byte) 162, 44,
    65, (byte) 166, 36, (byte) 227, 16, 105, (byte) 137, 42, (byte) 195, 76, 65, 102, 36, (byte) 139,
    20, 69, (byte) 136, 44, (byte) 196, (byte) 156, 98, 11, 49, 36, 88, 105, (byte) 136, 48, (byte) 196,
    (byte) 147, 98, (byte) 136, (byte) 177, 6, 24, (byte) 147, (byte) 140, 65, (byte) 134, 36,
    (byte) 155, 13, 49, 6, 24, (byte) 146, 108, 81, 22, 32, (byte) 195, 18, 113, (byte) 136, 48,
    (byte) 196, (byte) 147, 97, (byte) 166, 32, (byte) 179, 18, 69, (byte) 134, (byte) 152, (byte) 130, (byte) 204, 73, (byte) 198,
    32, (byte) 179, 18, 69, (byte) 138, 34, (byte) 196, 24, 98, 73, (byte) 176, (byte) 227, 16, 97, (byte) 138, 34, (byte) 196, 24,
    98, 73, (byte) 177, 68, (byte) 216, 0
  };
}
