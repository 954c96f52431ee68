/*
 * A shared base for the round screen tests. start launches PlayGoogleActivity from the manifest's
 * launch intent with the location permission granted, and keeps its controller, activity and map.
 * Helpers act as a user would: tapping, placing tee, pin and shots, turning pickers, filling
 * dialogs and simulating GPS fixes. Others read results: markers by title, private activity fields
 * by reflection, and rows from the activity's own database. Each test must call start before any
 * other helper. Taps idle the main looper so posted work finishes before assertions.
 */
package kr.co.melrenex.smartgolf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts the round screen as the launcher does, and acts on it as a person would. */
public abstract class RoundTestBase {

    static final LatLng START = new LatLng(39.987818, -75.335168);
    static final LatLng TEE = new LatLng(39.985, -75.338);
    static final LatLng PIN = new LatLng(39.9877, -75.338);
    /**
     * TEE to PIN rounds to 300 m, which several tests expect.
     */
    static final LatLng FAIRWAY = new LatLng(39.9862, -75.3378);

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * start sets controller, activity and map anew on each call; a second call replaces them,
     * which tests use to reopen a saved round.
     */
    ActivityController<PlayGoogleActivity> controller;
    PlayGoogleActivity activity;
    GoogleMap map;

    /** Launches the manifest's launcher activity, with the play number when one is given. */
    void start(Integer playNo) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (playNo != null) intent.putExtra("playno", playNo);
        controller = Robolectric.buildActivity(PlayGoogleActivity.class, intent).setup();
        activity = controller.get();
        idle();
        // The map is read from the activity's googleMap field only after idling.
        map = get("googleMap");
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) {
        try {
            // Finds a private field of the current activity by name. A reflection failure becomes
            // an AssertionError, and a mismatched T surfaces as a ClassCastException at the
            // caller.
            Field field = PlayGoogleActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets posted work finish. A single tap on the shot button needs
        // 500 ms more before it resolves; see shot.
        idle();
    }

    void tee(LatLng point) {
        // The tap arms the mode, and the map click then places the marker where the user tapped.
        tap(R.id.btn_tee);
        map.click(point);
    }

    void pin(LatLng point) {
        tap(R.id.btn_pin);
        map.click(point);
    }

    /** One tap on the shot button, the shot number in its dialog, OK, then a map tap if given. */
    void shot(int shotNo, LatLng point) {
        tap(R.id.btn_shot);
        // Waiting 500 ms lets this single tap resolve into the shot number dialog rather than wait
        // for a second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.dshotno)).setValue(shotNo);
        dialog.findViewById(R.id.dok).performClick();
        if (point != null) map.click(point);
    }

    /** Turns a picker as a person does: its value changes and its listener hears of it. */
    static void turn(NumberPicker picker, int value) {
        int old = picker.getValue();
        picker.setValue(value);
        // setValue does not call the listener, so the listener is invoked by hand with the old and
        // new values.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    /** Opens the shot detail dialog, turns to the shot, taps each view given, then OK. */
    void detail(int shotNo, int... viewIds) {
        tap(R.id.btn_radar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        turn(dialog.findViewById(R.id.dshotno), shotNo);
        // The views are clicked in the given order, before OK stores the choices.
        for (int id : viewIds) dialog.findViewById(id).performClick();
        dialog.findViewById(R.id.dok).performClick();
    }

    Dialog scorecard() {
        tap(R.id.btn_score);
        return ShadowDialog.getLatestDialog();
    }

    static void type(Dialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static int imageOf(View view) {
        // Returns the resource id the drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    void gps(LatLng point) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.latitude);
        location.setLongitude(point.longitude);
        location.setTime(System.currentTimeMillis());
        // The activity asks for a fix every 500 ms at most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) return marker;
        }
        // Returns null when no marker has the title, as with " Tee1" for a new play number.
        return null;
    }

    static void assertAt(LatLng expected, LatLng actual) {
        // The comparison is exact, with zero tolerance.
        assertEquals(expected.latitude, actual.latitude, 0);
        assertEquals(expected.longitude, actual.longitude, 0);
    }

    static String meters(LatLng from, LatLng to) {
        // Expected distances use the same calculator in metres, so they share its rounding.
        return new DistanceCalculator().getDistance(from.latitude, from.longitude,
                to.latitude, to.longitude, "Meter");
    }

    /** The rows of a query, columns joined by "," and rows by ";". */
    String query(String sql) {
        SQLiteDatabase database = get("database");
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = database.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // Rows are joined by ";" and columns by ",". No rows gives "", which the arrow
                // wrap test expects, and a NULL column is appended as the text null.
                if (rows.length() > 0) rows.append(';');
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    rows.append(i > 0 ? "," : "").append(cursor.getString(i));
                }
            }
        }
        return rows.toString();
    }
}
