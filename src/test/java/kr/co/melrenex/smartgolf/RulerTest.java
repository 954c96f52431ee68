/*
 * Checks the ruler in two Robolectric tests, one with a local elevation server on a free port and
 * one with a port that refuses connections; the address reaches the app through the elevation.url
 * system property, set before start. After a map tap with the ruler on, the test reads the height
 * difference, both distances and the distance marker, and a second ruler tap must clear them.
 * RealSleep makes SystemClock.sleep block for real instead of only advancing Robolectric's paused
 * clock, so other threads, such as the server's, really run meanwhile.
 */
package kr.co.melrenex.smartgolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import elevation.ElevationServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** The ruler, with the elevation stand-in answering and with nothing answering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RulerTest.RealSleep.class)
public class RulerTest extends RoundTestBase {

    /** The host's part: a device's SystemClock.sleep waits in real time. */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Thread.sleep clears the interrupt flag when it throws; setting it again keeps
                // the interrupt visible to the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Test
    public void rulerShowsDistancesAndHeightDifference() throws IOException {
        // Two points of the stand-in's grid: 67.0 m at the player, 88.0 m at the tap.
        LatLng player = new LatLng(39.985, -75.338);
        LatLng point = new LatLng(39.991, -75.332);
        // Port 0 takes a free port; the server closes when this block ends, so what is asserted
        // just below was shown while it was still up.
        try (ServerSocket server = ElevationServer.start(0, Path.of("stubs/elevation/elevation-grid.csv"))) {
            System.setProperty("elevation.url", "http://127.0.0.1:" + server.getLocalPort() + "/");
            start(null);
            pin(PIN);
            gps(player);
            tap(R.id.btn_ruler);
            map.click(point);
        }
        // Tap minus player: 88.0 - 67.0 = +21.0 m, shown signed with one decimal.
        assertEquals("+21.0m", text(R.id.altitude_disp));
        assertEquals("+21.0m", text(R.id.elev));
        assertEquals(meters(player, point), text(R.id.toclickdist));
        assertEquals(meters(point, PIN), text(R.id.topindist));
        assertNotNull(marker(meters(player, point)));

        tap(R.id.btn_ruler);
        // Concatenated, so all three views must be empty.
        assertEquals("", text(R.id.toclickdist) + text(R.id.topindist) + text(R.id.elev));
        assertNull(marker(meters(player, point)));

        // A new round, with the service gone since: no height from the earlier answer.
        start(null);
        gps(player);
        tap(R.id.btn_ruler);
        // elevation.url still names the closed server's port, so this lookup gets no answer.
        map.click(point);
        assertEquals("", text(R.id.altitude_disp));
    }

    @Test
    public void rulerWithNoElevationServerStillShowsDistances() throws IOException {
        // Binding port 0 finds a free loopback port; closing it at once leaves a port that refuses
        // connections.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("elevation.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        start(null);
        pin(PIN);
        gps(TEE);
        tap(R.id.btn_ruler);
        map.click(FAIRWAY);
        // Distances need no elevation answer, so they show even though the lookup failed.
        assertEquals(meters(TEE, FAIRWAY), text(R.id.toclickdist));
        assertEquals(meters(FAIRWAY, PIN), text(R.id.topindist));
    }
}
