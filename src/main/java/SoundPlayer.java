/*
 * Plays one MIDI resource at a time through the media API, gated by GameCanvas.soundOff; each
 * helper supplies its own file and loop count.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer  {
	private Player player;

	static int playCount;
	
	
	/**
	 * Releases the player fully and clears the field, so the next play call can create a new one;
	 * errors are only printed.
	 */
	public final void stop() {
		if (player != null) {
			try {
					player.stop();
					player.deallocate();
					player.close();
					player = null;
			} catch (final Exception e) {
				System.out.println("sound stoping error" + e);
			}
		}
	}

	/**
	 * Sound plays only when soundOff is 0; while a player exists, a new request is ignored until
	 * stop is called.
	 */
	public final void play(String fn, String mime, int loop) {
		if (GameCanvas.soundOff == 0) {
			try {
				if (player == null) {
					player = Manager.createPlayer(
							getClass().getResourceAsStream(fn), mime);
					player.realize();
					player.prefetch();
					// The count is the total number of plays, so 1 plays the score tune once and
					// 250 repeats the in-game tune 250 times.
					player.setLoopCount(loop);
					player.start();
				}
			} catch (final Exception e) {
				System.out.println(" Playing Sound    " + e);
			}
		}
	}
	
	final void playGameOver() {
        play("/sounds/gameOver.mid", "audio/midi", 15);
    } 

    final void playBgMusic() {
        play("/sounds/bg.mid", "audio/midi", 50);
    } 
    
    final void playScoreMusic() {
        play("/sounds/hiscore.mid", "audio/midi", 1);
    } 
    
    final void playLevelUp() {
        play("/sounds/levelup.mid", "audio/midi", 5);
    }
    
    final void playGameWin() {
        play("/sounds/gameWin.mid", "audio/midi", 25);
    }
    
    final void playInGame() {
        play("/sounds/ingame.mid", "audio/midi", 250);
    }
}
