package net.tornetro.sdk.config;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.tornetro.sdk.utils.Logger;
import net.tornetro.sdk.utils.SystemClock;
import net.tornetro.sdk.utils.TornetroPreferences;

/**
 * The difference between the server's clock and the device's, learnt from the x-tornetro-server_client_diff header
 * that HttpResponse computes from a response's Date and Age, kept in the preferences.
 */
@Singleton
public class ClientServerTimeTracker {
  @Inject SystemClock clock;
  @Inject TornetroPreferences prefs;

  private final Object lock = new Object();
  private Long timeDiffMillis = null;
  private long latestServerUpdateMillis = -1;

  @Inject
  public ClientServerTimeTracker() {
  }

  public void loadStoredOffsets() {
    synchronized (lock) {
      timeDiffMillis = prefs.contains("server_client_diff") ? prefs.getLong("server_client_diff", 0) : null;
      latestServerUpdateMillis = prefs.getLong("server_update_time", -1);
    }
  }

  private void store(Long diff) {
    synchronized (lock) {
      timeDiffMillis = diff;
      if (diff == null) {
        prefs.remove("server_client_diff");
      } else {
        prefs.putLong("server_client_diff", diff);
      }
      prefs.putLong("server_update_time", latestServerUpdateMillis);
    }
  }

  public void updateFromHeaders(Map<String, List<String>> headers) {
    List<String> diff = headers == null ? null : headers.get("x-tornetro-server_client_diff");
    if (diff != null && !diff.isEmpty()) {
      synchronized (lock) {
        latestServerUpdateMillis = clock.currentTimeMillis();
        store(Long.valueOf(diff.get(0)));
      }
      Logger.d("Server/client time difference", diff.get(0), "ms");
    }
  }

  /** The device's clock moved by the change: the server is that much less ahead of it. */
  public void adjustOffset(long changeMillis) {
    synchronized (lock) {
      if (timeDiffMillis != null) {
        store(timeDiffMillis - changeMillis);
      }
    }
  }

  public void clearOffsets() {
    store(null);
  }

  /** @return the device's time at the server's time, or -1 while the difference is unknown */
  public long toServerTime(long serverTimeMillis) {
    synchronized (lock) {
      return timeDiffMillis == null ? -1 : serverTimeMillis - timeDiffMillis;
    }
  }

  public long getLatestServerUpdateMillis() {
    synchronized (lock) {
      return latestServerUpdateMillis;
    }
  }

  public long getTimeDiffMillis() {
    synchronized (lock) {
      return timeDiffMillis == null ? 0 : timeDiffMillis;
    }
  }
}
