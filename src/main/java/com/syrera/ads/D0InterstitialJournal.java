/*
 * Records when the ad for an armed interstitial request is first displayed, and saves that receipt
 * to a file. arm parses request metadata into pending state. The wrapper set up by install passes
 * each MAX background event to observe. On a matching displayed event, observe stamps the display
 * time and day onto the receipt and writes it through flushLocked. read and cancel retry a failed
 * write first, and LOCK guards all static state.
 */
package com.syrera.ads;

import android.util.AtomicFile;
import android.util.Log;

import com.applovin.mediation.unity.MaxUnityAdManager;
import com.applovin.mediation.unity.MaxUnityPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class D0InterstitialJournal {
  private static final Object LOCK = new Object();
  private static JSONObject pending;
  private static JSONObject firstReceipt;
  private static String pendingPath;
  private static String firstPath;
  private static boolean firstSaved;
  private static boolean installed;
  private static boolean invalid;

  private D0InterstitialJournal() {}

  public static void arm(String metadata, String path) throws Exception {
    synchronized (LOCK) {
      pending = null;
      pendingPath = null;
      // pending is cleared before this check, so null input or a parse failure leaves nothing
      // armed.
      if (metadata == null || path == null) return;
      JSONObject parsed = new JSONObject(metadata);
      // Re-arming with the same installId keeps the existing receipt and only retries its write,
      // so a second display cannot replace the first.
      if (firstReceipt != null
          && firstReceipt.getString("installId").equals(parsed.getString("installId"))) {
        flushLocked();
        return;
      }
      firstReceipt = null;
      firstPath = null;
      firstSaved = false;
      pending = parsed;
      pendingPath = path;
    }
  }

  public static void cancel(String requestId) {
    synchronized (LOCK) {
      flushLocked();
      if (requestId == null || pending != null && requestId.equals(pending.optString("requestId"))) {
        pending = null;
        pendingPath = null;
      }
    }
  }

  private static boolean flushLocked() {
    // Returns false only when the write fails; firstSaved then stays false, so the next flush call
    // retries.
    if (firstReceipt == null || firstSaved) return true;
    AtomicFile file = new AtomicFile(new File(firstPath));
    FileOutputStream output = null;
    try {
      String currentText = readFile(firstPath);
      if (currentText != null) {
        JSONObject current = new JSONObject(currentText);
        // A file that already holds this installId is adopted as is, so a receipt already on disk
        // wins over the in-memory copy.
        if (current.getString("installId").equals(firstReceipt.getString("installId"))) {
          firstReceipt = current;
          firstSaved = true;
          return true;
        }
      }
      String expected = firstReceipt.toString();
      output = file.startWrite();
      output.write(expected.getBytes(StandardCharsets.UTF_8));
      // Syncing before finishWrite makes the bytes reach storage before the new file is committed.
      output.getFD().sync();
      file.finishWrite(output);
      output = null;
      // Read the committed file back to confirm the receipt was stored intact.
      String actualText = readFile(firstPath);
      if (!expected.equals(actualText)) throw new IOException("D0 receipt readback mismatch");
      firstSaved = true;
      Log.i("D0ChurnD1Inter", "native_display_saved request=" + firstReceipt.optString("requestId"));
      return true;
    } catch (Exception error) {
      // output is non-null only if the failure came before finishWrite, so only an uncommitted
      // write is discarded.
      if (output != null) file.failWrite(output);
      Log.e("D0ChurnD1Inter", "native_write_failed", error);
      return false;
    }
  }

  public static void install(MaxUnityAdManager.BackgroundCallback forward) {
    synchronized (LOCK) {
      if (installed) return;
      if (forward == null) {
        throw new IllegalArgumentException("Missing MAX callback forwarder");
      }
      MaxUnityPlugin.setBackgroundCallback(
          new MaxUnityAdManager.BackgroundCallback() {
            @Override
            public void onEvent(String eventMetadata) {
              try {
                observe(eventMetadata);
              } finally {
                forward.onEvent(eventMetadata);
              }
            }
          });
      installed = true;
    }
  }

  private static void observe(String eventMetadata) {
    synchronized (LOCK) {
      // Clearing pending below means at most one display is recorded per arm call.
      if (pending == null) return;
      try {
        JSONObject event = new JSONObject(eventMetadata);
        if (!"OnInterstitialDisplayedEvent".equals(event.optString("name")))
          return;
        if (!pending.getString("adUnit").equals(event.optString("adUnitId"))) return;
        long displayMs = System.currentTimeMillis();
        String displayDay =
            new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(displayMs));
        firstReceipt = pending;
        firstPath = pendingPath;
        pending = null;
        pendingPath = null;
        firstSaved = false;
        firstReceipt.put("shownAtMs", displayMs);
        firstReceipt.put("shownDay", displayDay);
        flushLocked();
      } catch (Exception error) {
        // Nothing shown resets this flag, so after it is set every read call throws.
        invalid = true;
        Log.e("D0ChurnD1Inter", "native_observation_failed", error);
      }
    }
  }

  public static String read(String path) throws IOException {
    synchronized (LOCK) {
      if (invalid || !flushLocked()) {
        throw new IOException("D0 native display receipt unavailable");
      }
      return readFile(path);
    }
  }

  private static String readFile(String path) throws IOException {
    File file = new File(path);
    File backup = new File(path + ".bak");
    // AtomicFile.readFully falls back to the .bak copy, so either file existing counts as present.
    if (!file.exists() && !backup.exists()) return null;
    return new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
  }
}
