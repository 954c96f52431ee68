/*
 * Checks the rules under the round screen's features. These cover the distance unit, what a saved
 * score row and its shot rows hold, and how fairway, bunker, OB, hazard and putt counts come from
 * lies. They also cover how shot distances skip unplaced shots and the ten-shot limit. The rest
 * cover which markers may be dragged, how the scorecard and arrows treat holes without a tee and
 * pin, and when shot details are stored. The tests use the RoundTestBase helpers and add three
 * more shot points.
 */
package kr.co.melrenex.smartgolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.google.android.gms.maps.model.LatLng;

import kr.co.melrenex.smartgolf.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that the round screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RoundRulesTest extends RoundTestBase {

    private static final LatLng SECOND = new LatLng(39.9858, -75.3379);
    private static final LatLng THIRD = new LatLng(39.9866, -75.3381);
    private static final LatLng FIFTH = new LatLng(39.9874, -75.3382);

    @Test
    public void distancesInYardsWhenTheUnitIsNotMeter() {
        // The unit is changed before start, so the activity starts with Yard in its config.
        // Closing this helper's connection leaves the activity to open its own.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        db.execSQL("UPDATE config SET c_value = 'Yard' WHERE c_code = 'unit'");
        db.close();
        start(null);
        tee(TEE);
        // With only a tee placed, t_distance shows three spaces followed by the unit letter.
        assertEquals("   y", text(R.id.t_distance));
        pin(PIN);
        // About 300 m / 0.9144 m per yard rounds to 328.
        assertEquals("328y", text(R.id.t_distance));
        // One degree of longitude on the equator along the Earth's mean radius.
        assertEquals("111195m", new DistanceCalculator().getDistance(0, 0, 0, 1, "Meter"));
    }

    @Test
    public void savedRowHasPenaltyGreenInRegulationAndOnlyPlacedShots() {
        start(null);
        tee(TEE);
        pin(PIN);
        shot(2, SECOND);
        detail(2, R.id.dgreen);
        Dialog card = scorecard();
        type(card, R.id.hd_ob, "1");
        type(card, R.id.hd_hazard, "2");
        type(card, R.id.hd_score, "5");
        card.findViewById(R.id.hd_ok).performClick();
        tap(R.id.btn_right);
        // Par 4 and handicap 0 are the defaults; shot_count 5, ob 1 and hazard 2 come from the
        // card. GIR is y because shot 2 was marked on the green, even though the GIR box was never
        // touched.
        assertEquals("4,0,5,1,2,y,4",
                query("SELECT par, handicap, shot_count, ob, hazard, gir, penalty FROM score"));
        // Only the tee, as shot 1, and shot 2 were placed, so only those two shot rows are saved.
        assertEquals("1;2", query("SELECT shotno FROM shot ORDER BY shotno"));
    }

    @Test
    public void savedRowKeepsEarlierGirAndReplacesParTwoOrLess() {
        start(null);
        // Expected rows: a typed par of 2 or less is saved as 4, a par of 5 is kept, and each
        // hole's gir follows its box.
        for (String par : new String[] {"4", "2", "5"}) {
            tee(TEE);
            pin(PIN);
            Dialog card = scorecard();
            type(card, R.id.hd_par, par);
            ((CheckBox) card.findViewById(R.id.hd_gir)).setChecked(par.equals("4"));
            card.findViewById(R.id.hd_ok).performClick();
            tap(R.id.btn_right);
        }
        assertEquals("1,4,0,y;2,4,1,n;3,5,0,n",
                query("SELECT holeno, par, handicap, gir FROM score ORDER BY holeno"));
    }

    @Test
    public void countsComeFromLiesAndPuttsUpToTheShotCount() {
        start(null);
        tee(TEE);
        shot(2, SECOND);
        shot(3, THIRD);
        shot(4, FIFTH);
        shot(5, PIN);
        detail(2, R.id.dfairway);
        detail(3, R.id.dbunker);
        detail(4, R.id.dob);
        detail(5, R.id.dhazard, R.id.dputt);
        // Each lie marks one shot: fairway, bunker, OB, hazard, then hazard plus putt on shot 5.
        // That gives 1 in every count.
        assertArrayEquals(new int[] {1, 1, 1, 1, 1}, counts());

        Dialog card = scorecard();
        // The score drops to 3. After the next detail save, only shots up to 3 are counted, so the
        // OB, hazard and putt on shots 4 and 5 drop to 0.
        type(card, R.id.hd_score, "3");
        card.findViewById(R.id.hd_ok).performClick();
        detail(2, R.id.dfairway);
        assertArrayEquals(new int[] {1, 1, 0, 0, 0}, counts());
    }

    private int[] counts() {
        // Reads hole 1's entry in each count array, in the order fairway, bunker, OB, hazard,
        // putt.
        return new int[] {((int[]) get("fairwayCounts"))[1], ((int[]) get("bunkerCounts"))[1],
                ((int[]) get("obCounts"))[1], ((int[]) get("hazardCounts"))[1],
                ((int[]) get("puttCounts"))[1]};
    }

    @Test
    public void shotDistancesFollowThePreviousAndNextPlacedShots() {
        start(null);
        tee(TEE);
        shot(2, SECOND);
        shot(3, THIRD);
        shot(5, FIFTH);
        // Shot 4 is not placed, so shot 5 is measured from shot 3.
        assertEquals(meters(THIRD, FIFTH), marker("5st").getSnippet());

        // Moving shot 2 remeasures shot 3 from it. Dragging shot 3 then remeasures shot 5, and
        // dragging the tee remeasures shot 2.
        shot(2, FAIRWAY);
        assertEquals(meters(FAIRWAY, THIRD), marker("3st").getSnippet());

        map.drag(marker("3st"), PIN);
        assertEquals(meters(PIN, FIFTH), marker("5st").getSnippet());

        map.drag(marker(" Tee1"), START);
        assertEquals(meters(START, FAIRWAY), marker("2st").getSnippet());
    }

    @Test
    public void tenShotsAndAScoreAboveTenStayWithinTheTenShotSlots() {
        start(null);
        tee(TEE);
        pin(PIN);
        // Each hole's shot arrays have eleven slots, as new int[11] below shows, so shot 10 is the
        // last one; the picker is expected to reopen on it.
        shot(10, SECOND);
        tap(R.id.btn_radar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(10, ((NumberPicker) dialog.findViewById(R.id.dshotno)).getValue());
        dialog.findViewById(R.id.dcancel).performClick();

        Dialog card = scorecard();
        // A score of 12 is more than the ten slots hold. Distances still come from shot 10, the
        // last placed, and the bracket shows 12 after a reload.
        type(card, R.id.hd_score, "12");
        card.findViewById(R.id.hd_ok).performClick();
        gps(FAIRWAY);
        assertEquals(meters(SECOND, FAIRWAY), text(R.id.distance_disp));
        map.clickMarker(marker(" Pin1"));
        assertEquals(meters(SECOND, PIN), text(R.id.distance_disp));
        map.drag(marker("10st"), START);
        // Shots 2 to 9 are unplaced, so shot 10 is measured from the tee.
        assertEquals(meters(TEE, START), marker("10st").getSnippet());
        shot(10, THIRD);
        detail(10, R.id.dgreen);
        // Shot 10 on the green stores lie 6 in the last slot.
        assertEquals(6, ((int[][]) get("lies"))[1][10]);
        tap(R.id.btn_right);
        tap(R.id.btn_left);
        assertEquals("Par 4 (12)", text(R.id.par));
        assertEquals(meters(TEE, THIRD), marker("10st").getSnippet());
    }

    @Test
    public void anotherHolesTeeAndPinCannotBeDragged() {
        start(null);
        tee(TEE);
        pin(PIN);
        tap(R.id.btn_right);
        // After moving to hole 2, hole 1's tee and pin markers are expected to refuse the drag,
        // show one toast each and keep their positions.
        map.drag(marker(" Tee1"), FAIRWAY);
        map.drag(marker(" Pin1"), FAIRWAY);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("You can only move the marker of the current hole.", ShadowToast.getTextOfLatestToast());
        assertAt(TEE, ((LatLng[]) get("tees"))[1]);
        assertAt(PIN, ((LatLng[]) get("pins"))[1]);
    }

    @Test
    public void scorecardPickerSkipsHoleWithoutTeeAndPin() {
        start(null);
        tee(TEE);
        pin(PIN);
        tap(R.id.btn_right);
        tap(R.id.btn_right);
        tee(TEE);
        pin(PIN);
        Dialog card = scorecard();
        type(card, R.id.hd_par, "5");
        NumberPicker holes = card.findViewById(R.id.hd_hole_no);
        // Hole 2 has no tee or pin, so turning to 2 stays on hole 3 and keeps its typed par of 5.
        // Turning to 1 then stores that 5 as hole 3's par and shows hole 1's 4.
        turn(holes, 2);
        assertEquals("5", field(card, R.id.hd_par));
        turn(holes, 1);
        assertEquals("4", field(card, R.id.hd_par));
        assertEquals(5, ((int[]) get("pars"))[3]);
    }

    @Test
    public void arrowsWrapAndSaveOnlyHoleWithTeeAndPin() {
        start(null);
        tee(TEE);
        // Left from hole 1 wraps round to 18. Hole 1 has no pin, so no score row is saved; right
        // from 18 wraps back to 1.
        tap(R.id.btn_left);
        assertEquals("#18", text(R.id.hole_no));
        assertEquals("", query("SELECT holeno FROM score"));
        tap(R.id.btn_right);
        assertEquals("#1", text(R.id.hole_no));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void shotPickerStoresTheShotBeingLeftOfTheCurrentHole() {
        start(null);
        tee(TEE);
        pin(PIN);
        shot(2, SECOND);
        shot(3, THIRD);
        tap(R.id.btn_radar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker shots = dialog.findViewById(R.id.dshotno);
        // Turning away from shot 2 stores its bunker lie for hole 1 only, so hole 2's row and
        // count stay zero.
        turn(shots, 2);
        dialog.findViewById(R.id.dbunker).performClick();
        turn(shots, 3);
        assertEquals(1, ((int[][]) get("lies"))[1][2]);
        assertEquals(1, ((int[]) get("bunkerCounts"))[1]);
        assertArrayEquals(new int[11], ((int[][]) get("lies"))[2]);
        assertEquals(0, ((int[]) get("bunkerCounts"))[2]);
    }
}
