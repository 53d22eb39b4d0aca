/*
 * Checks that D0InterstitialJournal, once installed, hears ad events sent through the
 * MaxUnityPlugin stub, writes a receipt file for the first display of the armed ad unit, and
 * passes every raw event to the consumer given to install. Arming takes JSON metadata and a file
 * path; cancel disarms by request id; read returns the file's JSON text, or null when nothing was
 * written.
 */
package com.syrera.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.applovin.mediation.unity.MaxUnityPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The journal of the first interstitial display. */
@RunWith(RobolectricTestRunner.class)
public class D0InterstitialJournalTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> forwarded = new ArrayList<>();
    private String path;

    @Before
    public void setUp() {
        // The journal keeps its state in static fields, so each one is reset by name before every
        // test; a renamed field makes ReflectionHelpers fail here.
        for (String field : new String[] {"pending", "firstReceipt", "pendingPath", "firstPath"}) {
            ReflectionHelpers.setStaticField(D0InterstitialJournal.class, field, null);
        }
        for (String field : new String[] {"firstSaved", "installed", "invalid"}) {
            ReflectionHelpers.setStaticField(D0InterstitialJournal.class, field, false);
        }
        // Installed again after the reset so each test's events reach a fresh forwarded list.
        D0InterstitialJournal.install(forwarded::add);
        // The file is not created here; reads before the first matching display return null.
        path = new File(folder.getRoot(), "d0.json").getPath();
    }

    private static String metadata(String requestId) {
        return "{\"installId\":\"install-1\",\"requestId\":\"" + requestId + "\",\"adUnit\":\"unit-1\"}";
    }

    private static void display(String adUnit) {
        MaxUnityPlugin.deliverEvent("{\"name\":\"OnInterstitialDisplayedEvent\",\"adUnitId\":\"" + adUnit + "\"}");
    }

    private String requestIdOnDisk() throws Exception {
        return new JSONObject(D0InterstitialJournal.read(path)).getString("requestId");
    }

    @Test
    public void onlyTheFirstDisplayOfTheArmedUnitIsKept() throws Exception {
        D0InterstitialJournal.arm(metadata("request-1"), path);
        // unit-2 does not match the armed adUnit, so nothing is written.
        display("unit-2");
        assertNull(D0InterstitialJournal.read(path));

        display("unit-1");
        // Arming again after the first display does not replace the receipt, so request-1 stays.
        D0InterstitialJournal.arm(metadata("request-2"), path);
        display("unit-1");

        JSONObject receipt = new JSONObject(D0InterstitialJournal.read(path));
        assertEquals("request-1", receipt.getString("requestId"));
        // shownDay is a ten-character string added to the armed metadata.
        assertEquals(10, receipt.getString("shownDay").length());
        // All three displays are forwarded, the unmatched one too.
        assertEquals(3, forwarded.size());
    }

    @Test
    public void aReceiptOnDiskForTheSameInstallWins() throws Exception {
        // An earlier receipt for install-1 already on disk is kept over the newly armed request.
        Files.write(new File(path).toPath(), metadata("earlier").getBytes(StandardCharsets.UTF_8));
        D0InterstitialJournal.arm(metadata("request-1"), path);

        display("unit-1");

        assertEquals("earlier", requestIdOnDisk());
    }

    @Test
    public void cancelDropsOnlyTheMatchingRequest() throws Exception {
        D0InterstitialJournal.arm(metadata("request-1"), path);
        // A request id that differs from the armed one leaves the arming in place.
        D0InterstitialJournal.cancel("request-2");
        display("unit-1");
        assertEquals("request-1", requestIdOnDisk());

        String other = new File(folder.getRoot(), "other.json").getPath();
        // A second install and file keep the first part's receipt out of this check, so the null
        // read shows only that cancel disarmed request-3.
        D0InterstitialJournal.arm(metadata("request-3").replace("install-1", "install-2"), other);
        D0InterstitialJournal.cancel("request-3");
        display("unit-1");
        assertNull(D0InterstitialJournal.read(other));
    }

    @Test
    public void eventsAreForwardedEvenWhenObservingFails() throws Exception {
        D0InterstitialJournal.arm(metadata("request-1"), path);
        MaxUnityPlugin.deliverEvent("not json");

        assertEquals(List.of("not json"), forwarded);
        // After a malformed event while armed, read is expected to throw IOException instead of
        // returning null.
        assertThrows(IOException.class, () -> D0InterstitialJournal.read(path));
    }
}
