/*
 * Plays sound resources on a low-priority background thread: play only records the requested
 * player and loop count, and the thread started in the constructor polls every 10 ms and starts
 * it, retrying on later passes until the start succeeds. Players are loaded by trying four formats
 * per name and kept in a four-slot cache, reused by sound id and replaced round-robin. The static
 * enabled flag gates all playback.
 */
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
  public static boolean enabled = false;
  private String[] soundNames;
  private Player[] cache;
  private Thread thread;
  private boolean running;
  private volatile Player nextPlayer;
  private volatile Player currentPlayer;
  /**
   * Written by play and read by the polling thread, which clears it once the player starts.
   */
  private volatile boolean pendingPlay = false;
  private int[] playerIds;
  private int cacheIndex;
  /**
   * -1 means loop forever, which isPlaying treats as playing whatever the player's state.
   */
  private volatile int loopCount = 1;

  public MusicPlayer(String[] soundNames) {
    this.cacheIndex = 0;
    this.soundNames = soundNames;
    this.cache = new Player[4];
    this.playerIds = new int[4];
    this.running = true;
    this.thread = new Thread(this);
    this.thread.setPriority(Thread.MIN_PRIORITY);
    this.thread.start();
  }

  /**
   * Tries the MIDI, AMR, WAV and MMF resource for the name in that order and keeps the first that
   * prefetches and realizes; returns null if none does.
   */
  private Player loadPlayer(String name) {
    Player player = null;
    String[] mimeTypes = {
      "audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"
    };
    String[] extensions = {
      ".mid", ".amr", ".wav", ".mmf"
    };

    for (int i = 0;
        player == null && i < mimeTypes.length;
        ++i) {
      InputStream stream = null;
      try {
        stream = this.getClass().getResourceAsStream(name + extensions[i]);
        player = Manager.createPlayer(stream, mimeTypes[i]);

        player.prefetch();
        player.realize();

      } catch (Exception e) {
        // A failed attempt closes its player and stream before the next format is tried; a
        // successful player keeps its stream open.
        if (player != null) {
          player.close();
          player = null;
        }
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException closeError) {
          }
        }
      }
    }

    return player;
  }

  /**
   * Returns the cached player for the id, or loads one into slot cacheIndex; a failed load returns
   * null and leaves the cache unchanged.
   */
  private Player getPlayer(int soundId) {
    // Slots fill in order 0 to 3 before any is replaced, so the scan can stop at the first empty
    // slot.
    for (int cacheSlot = 0;
        cacheSlot < 4 && this.cache[cacheSlot] != null;
        ++cacheSlot) {
      if (this.playerIds[cacheSlot] == soundId) {
        return this.cache[cacheSlot];
      }
    }

    Player player;
    if ((player = this.loadPlayer(this.soundNames[soundId]))
        != null) {
      int index = this.cacheIndex;
      // The evicted player is stopped and closed; a fifth distinct sound replaces slot 0, the
      // sixth slot 1.
      stopPlayer(this.cache[index]);
      if (this.cache[index] != null) {
        this.cache[index].close();
      }
      this.cache[index] = player;
      this.playerIds[index] = soundId;
      ++this.cacheIndex;
      if (this.cacheIndex == 4) {
        this.cacheIndex = 0;
      }
    }

    return player;
  }

  public final boolean isPlaying() {
    if (this.currentPlayer != null) {
      if (this.loopCount == -1) {
        return true;
      }

      if (this.currentPlayer.getState() == Player.STARTED) {
        return true;
      }
    }

    return false;
  }

  private boolean startPlayer(Player player) {
    // Whatever is playing is stopped first, so only one player runs at a time.
    this.stopCurrent();

    try {
      player.setLoopCount(this.loopCount);
      player.start();

      this.currentPlayer = player;
      return true;
    } catch (MediaException e) {
      // On failure the player is made current only so stopCurrent stops it and clears
      // currentPlayer; false makes run try again.
      this.currentPlayer = player;
      this.stopCurrent();
      return false;
    }
  }

  public final void play(int soundId, int loopCount) {
    if (enabled && soundId >= 0) {
      Player player = this.getPlayer(soundId);
      // Requesting the player that is already started is ignored, so a sound is not restarted.
      if (this.currentPlayer == null
          || this.currentPlayer.getState() != Player.STARTED
          || this.currentPlayer != player) {
        if (player != null) {
          this.nextPlayer = player;
          this.loopCount = loopCount;
          this.pendingPlay = true;

        }
      }
    }
  }

  public final void run() {
    while (this.running) {
      if (this.pendingPlay) {
        if (this.startPlayer(this.nextPlayer)) {
          this.pendingPlay = false;
        }
      }

      Thread.yield();

      try {
        Thread.sleep(10L);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Names other than NORM_PRIORITY, MIN_PRIORITY and MAX_PRIORITY leave the priority unchanged.
   */
  public final void setThreadPriority(String priorityName) {
    int priority;
    if (priorityName.equals("NORM_PRIORITY")) {
      priority = Thread.NORM_PRIORITY;
    } else if (priorityName.equals("MIN_PRIORITY")) {
      priority = Thread.MIN_PRIORITY;
    } else {
      if (!priorityName.equals("MAX_PRIORITY")) {
        return;
      }

      priority = Thread.MAX_PRIORITY;
    }

    this.thread.setPriority(priority);
  }

  /**
   * Players are stopped but not closed, so the cache can reuse them.
   */
  public final void stopCurrent() {
    stopPlayer(this.currentPlayer);
    this.currentPlayer = null;
  }

  /**
   * Only a started player is stopped; a stop failure is ignored.
   */
  private static void stopPlayer(Player player) {
    if (player != null) {
      if (player.getState() == Player.STARTED) {
        try {
          player.stop();
        } catch (MediaException e) {
        }
      }
    }
  }
}
