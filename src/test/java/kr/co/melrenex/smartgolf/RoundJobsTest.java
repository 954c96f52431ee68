/*
 * Drives the round screen through Robolectric, one feature per test: startup, GPS fixes, compass,
 * placing tee, pin and shots, shot detail, scorecard, par and handicap, buttons, hole arrows,
 * marker taps and drags, leaving, and reloading a saved round. Each test first calls start, which
 * builds a fresh activity and fetches its map. It then acts through the helpers inherited from
 * RoundTestBase and reads results from views, from map markers found by title such as " Tee1", "
 * Pin1" and "2st", from private activity fields read by reflection, or from the database.
 */
package kr.co.melrenex.smartgolf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the round screen. */
@RunWith(RobolectricTestRunner.class)
public class RoundJobsTest extends RoundTestBase {

    @Test
    public void startShowsFirstHoleAndCentresOnPlayer() {
        start(null);
        // With no "playno" extra, the activity's playNo field is expected to be 0.
        assertEquals(0, (int) get("playNo"));
        assertEquals("#1", text(R.id.hole_no));
        assertEquals("Par 4 (0)", text(R.id.par));
        assertEquals("Handicap 0", text(R.id.handicap));
        assertEquals("+0", text(R.id.score));
        assertAt(START, map.getCameraPosition().target);
    }

    @Test
    public void gpsFixUpdatesDistancesToShotAndPin() {
        start(null);
        gps(FAIRWAY);
        // A fix before any pin exists leaves r_distance blank: three spaces followed by the unit
        // letter.
        assertEquals("   m", text(R.id.r_distance));
        tee(TEE);
        pin(PIN);
        gps(FAIRWAY);
        // distance_disp measures from the last placed shot to the player; here that shot is the
        // tee, which counts as shot 1. r_distance measures from the player to the pin.
        assertEquals(meters(TEE, FAIRWAY), text(R.id.distance_disp));
        assertEquals(meters(FAIRWAY, PIN), text(R.id.r_distance));
        // Shot 3 chosen, then shot mode turned off without a map tap: shot 3 has no position.
        shot(3, null);
        // This single tap turns shot mode off, and idling 500 ms lets the tap settle as a single
        // tap. Two taps inside that window would instead open the shot detail dialog.
        tap(R.id.btn_shot);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        gps(START);
        // Shot 3 was chosen but never placed, so the distance falls back to the last placed shot,
        // the tee.
        assertEquals(meters(TEE, START), text(R.id.distance_disp));
        // Tapping the pin marker switches distance_disp to the distance from the last placed shot
        // to the pin, here tee to pin.
        map.clickMarker(marker(" Pin1"));
        assertEquals(meters(TEE, PIN), text(R.id.distance_disp));
        // A null location is expected to bring up a toast rather than throw.
        activity.onLocationChanged((android.location.Location) null);
        assertEquals("GPS Status is No Good.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compassHeadingIsTheNextCameraBearing() {
        start(null);
        SensorManager sensors = get("sensorManager");
        // A rotation sensor is added to the sensor manager, then the activity is paused and
        // resumed, so the activity can register with the new sensor before the event is sent.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        controller.pause().resume();
        // A rotation vector (x, y, z, cos) that turns the device to an azimuth of 90.4 degrees.
        double half = Math.toRadians(-90.4) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(rotation)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)})
                .build());
        tap(R.id.btn_loc);
        assertEquals(90, map.getCameraPosition().bearing, 0);
    }

    @Test
    public void locationButtonCentresOnPlayerWithKeptZoom() {
        start(null);
        gps(FAIRWAY);
        tap(R.id.btn_loc);
        CameraPosition camera = map.getCameraPosition();
        assertAt(FAIRWAY, camera.target);
        // Recentring on the player is expected to keep zoom 17.
        assertEquals(17, camera.zoom, 0);
    }

    @Test
    public void teeByMapTapOrAtPlayerByLongPress() {
        start(null);
        View button = activity.findViewById(R.id.btn_tee);
        tap(R.id.btn_tee);
        // One tap arms tee mode, shown by the _on image; the next map tap places the tee and
        // switches the image back to _off.
        assertEquals(R.drawable.map_button_tee_on, imageOf(button));
        map.click(TEE);
        assertAt(TEE, marker(" Tee1").getPosition());
        assertEquals(R.drawable.map_button_tee_off, imageOf(button));
        gps(FAIRWAY);
        // A long press places the tee at the last GPS fix instead. It moves the existing marker
        // rather than adding a second one, so the map still holds one marker.
        button.performLongClick();
        assertAt(FAIRWAY, marker(" Tee1").getPosition());
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void pinByMapTapShowsTeeToPinDistance() {
        start(null);
        tee(TEE);
        pin(PIN);
        assertAt(PIN, marker(" Pin1").getPosition());
        // TEE to PIN rounds to 300 m, so t_distance reads "300m".
        assertEquals("300m", text(R.id.t_distance));
    }

    @Test
    public void shotByMapTapAtPlayerByLongPressAndDetailByDoubleTap() {
        start(null);
        tee(TEE);
        shot(2, FAIRWAY);
        // A shot marker's snippet holds its distance from the previous placed shot, here the tee.
        assertEquals(meters(TEE, FAIRWAY), marker("2st").getSnippet());
        // The bracketed number is the hole's shot count, which becomes 2 once shot 2 is placed.
        assertEquals("Par 4 (2)", text(R.id.par));

        gps(PIN);
        // A long press on the shot button opens a dialog whose OK places the next shot, 3, at the
        // player's last fix.
        activity.findViewById(R.id.btn_shot).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dok).performClick();
        assertAt(PIN, marker("3st").getPosition());

        // Two taps with no idling between them count as a double tap and open the shot detail
        // dialog, which is recognised by its club kind spinner.
        tap(R.id.btn_shot);
        tap(R.id.btn_shot);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dclub_kind));
    }

    @Test
    public void shotDetailStoresChoicesAndRecounts() {
        start(null);
        tee(TEE);
        shot(2, FAIRWAY);
        tap(R.id.btn_radar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // turn also fires the picker's listener, which loads shot 2's stored values into the
        // dialog; setValue alone would not call it.
        turn(dialog.findViewById(R.id.dshotno), 2);
        dialog.findViewById(R.id.dputt).performClick();
        dialog.findViewById(R.id.dbunker).performClick();
        View slice = dialog.findViewById(R.id.dslice);
        slice.setPressed(true);
        slice.performClick();
        ((Spinner) dialog.findViewById(R.id.dclub_kind)).setSelection(3);
        idle();
        Spinner number = dialog.findViewById(R.id.dclub_no);
        assertEquals("Pitching", number.getSelectedItem().toString());
        number.setSelection(2);
        dialog.findViewById(R.id.dok).performClick();

        assertFalse(dialog.isShowing());
        // These arrays are indexed [hole][shot] with hole 1 at index 1, so [1][2] is hole 1, shot
        // 2. The bunker choice gives lie 1, and the hole's bunker and putt counts each become 1.
        assertEquals(1, ((int[][]) get("lies"))[1][2]);
        assertEquals(5, ((int[][]) get("shotTypes"))[1][2]);
        assertEquals(3, ((int[][]) get("clubKinds"))[1][2]);
        assertEquals(2, ((int[][]) get("clubNos"))[1][2]);
        assertEquals(1, ((int[]) get("bunkerCounts"))[1]);
        assertEquals(1, ((int[]) get("puttCounts"))[1]);

        tap(R.id.btn_radar);
        dialog = ShadowDialog.getLatestDialog();
        // Reopening the dialog and turning to shot 2 shows the stored club number position, 2.
        // Cancel then closes the dialog without saving.
        turn(dialog.findViewById(R.id.dshotno), 2);
        idle();
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.dclub_no)).getSelectedItemPosition());
        dialog.findViewById(R.id.dcancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void scorecardShowsAndSavesTheHole() {
        start(null);
        tee(TEE);
        pin(PIN);
        shot(2, FAIRWAY);
        Dialog dialog = scorecard();
        // The card is filled from the hole: the default par of 4 and a score of 2, the highest
        // placed shot.
        assertEquals("4", field(dialog, R.id.hd_par));
        assertEquals("2", field(dialog, R.id.hd_score));
        type(dialog, R.id.hd_putt, "3");
        // Clearing the par field is expected to leave the stored par at 4 rather than save an
        // empty value.
        type(dialog, R.id.hd_par, "");
        ((CheckBox) dialog.findViewById(R.id.hd_gir)).setChecked(true);
        dialog.findViewById(R.id.hd_ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, ((int[]) get("puttCounts"))[1]);
        assertEquals(4, ((int[]) get("pars"))[1]);
        // GIR is stored as the char 'y'.
        assertEquals('y', ((char[]) get("girFlags"))[1]);

        dialog = scorecard();
        type(dialog, R.id.hd_putt, "9");
        // Cancel discards the typed 9, so putts stay at 3.
        dialog.findViewById(R.id.hd_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(3, ((int[]) get("puttCounts"))[1]);
    }

    @Test
    public void parAndHandicapDialogUpdatesHeader() {
        start(null);
        tap(R.id.par);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker par = dialog.findViewById(R.id.dpar);
        NumberPicker handicap = dialog.findViewById(R.id.dhandicap);
        // The pickers top out at par 6 and handicap 18.
        assertEquals(6, par.getMaxValue());
        assertEquals(18, handicap.getMaxValue());
        par.setValue(5);
        handicap.setValue(7);
        dialog.findViewById(R.id.dok).performClick();
        assertEquals("Par 5 (0)", text(R.id.par));
        assertEquals("Handicap 7", text(R.id.handicap));
    }

    @Test
    public void fitButtonTogglesItsImage() {
        start(null);
        View fit = activity.findViewById(R.id.btn_fit);
        tap(R.id.btn_fit);
        // The button's image alternates: fit_bounds_on2 after one tap, fit_bounds_off after the
        // second.
        assertEquals(R.drawable.fit_bounds_on2, imageOf(fit));
        tap(R.id.btn_fit);
        assertEquals(R.drawable.fit_bounds_off, imageOf(fit));
    }

    @Test
    public void skinsButtonOpensSkinsScreen() {
        start(null);
        tap(R.id.btn_skins);
        // Robolectric only records the started intent, so the Skins activity is built from it by
        // hand to check that its first content child reads "Skins".
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SkinsActivity.class.getName(), next.getComponent().getClassName());
        Activity skins = Robolectric.buildActivity(SkinsActivity.class, next).setup().get();
        ViewGroup content = skins.findViewById(android.R.id.content);
        assertEquals("Skins", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void arrowsSaveTheHoleAndChangeHole() {
        start(null);
        tee(TEE);
        pin(PIN);
        tap(R.id.btn_right);
        // Moving right saves hole 1 to the score table because it has both a tee and a pin.
        assertEquals("1", query("SELECT holeno FROM score"));
        assertEquals("#2", text(R.id.hole_no));
        assertEquals("Par 4 (0)", text(R.id.par));
        tap(R.id.btn_left);
        assertEquals("#1", text(R.id.hole_no));
        // Coming back reloads hole 1 with a shot count of 1, so the score is 1 − 4 = −3.
        assertEquals("Par 4 (1)", text(R.id.par));
        assertEquals("-3", text(R.id.score));
        assertEquals("300m", text(R.id.t_distance));
        // TEE and PIN share a longitude, so centring between them is checked by latitude alone.
        assertEquals((TEE.latitude + PIN.latitude) / 2, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void markerTapShowsItsDistanceAndInfoWindow() {
        start(null);
        tee(TEE);
        pin(PIN);
        shot(2, FAIRWAY);
        map.clickMarker(marker(" Tee1"));
        // The tee marker shows 0m. The pin marker shows the distance from the last placed shot, 2,
        // to the pin. A shot marker shows its distance from the previous shot and opens its info
        // window.
        assertEquals("0m", text(R.id.distance_disp));
        map.clickMarker(marker(" Pin1"));
        assertEquals(meters(FAIRWAY, PIN), text(R.id.distance_disp));
        Marker shot = marker("2st");
        map.clickMarker(shot);
        assertEquals(meters(TEE, FAIRWAY), text(R.id.distance_disp));
        assertTrue(shot.isInfoWindowShown());
    }

    @Test
    public void draggingThePinMovesItAndTheDistance() {
        start(null);
        tee(TEE);
        pin(FAIRWAY);
        map.drag(marker(" Pin1"), PIN);
        // The drag updates hole 1's entry in the pins array and recomputes t_distance.
        assertAt(PIN, ((LatLng[]) get("pins"))[1]);
        assertEquals("300m", text(R.id.t_distance));
    }

    @Test
    public void leavingAsksThenSavesAndFinishes() {
        // Play number 5 is passed in so that the saved row can be checked under it.
        start(5);
        tee(TEE);
        pin(PIN);
        activity.onBackPressed();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button is expected to dismiss the alert and keep the activity open.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(alert.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave Rounding?", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The positive button saves hole 1 under play 5 and finishes with RESULT_OK.
        assertEquals("5,1", query("SELECT playno, holeno FROM score"));
    }

    @Test
    public void savedRoundLoadsAgainUnderItsPlayNumber() {
        // Both holes are saved under play 7 by moving right. Calling start again with 7 reloads
        // them from the database into a new activity.
        start(7);
        tee(TEE);
        pin(PIN);
        shot(2, FAIRWAY);
        shot(3, PIN);
        tap(R.id.btn_right);
        tee(START);
        pin(PIN);
        shot(2, FAIRWAY);
        tap(R.id.btn_right);

        start(7);
        assertAt(TEE, marker(" Tee1").getPosition());
        assertAt(PIN, marker(" Pin1").getPosition());
        assertAt(FAIRWAY, marker("2st").getPosition());
        // Each hole's shot 2 keeps its marker, measured from its own hole's tee.
        Set<String> shotTwo = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals("2st")) shotTwo.add(marker.getSnippet());
        }
        // Both holes have a "2st" marker, so the snippets are gathered into a set: one measured
        // from TEE and the other from START.
        assertEquals(Set.of(meters(TEE, FAIRWAY), meters(START, FAIRWAY)), shotTwo);
        assertEquals(meters(FAIRWAY, PIN), marker("3st").getSnippet());
        assertEquals("Par 4 (3)", text(R.id.par));

        start(8);
        // A play number with no saved rows starts with no markers.
        assertNull(marker(" Tee1"));
    }
}
