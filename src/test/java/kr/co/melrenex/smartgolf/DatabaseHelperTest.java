/*
 * Checks the database helper's schema on a fresh Robolectric database and again after an upgrade.
 * The first test expects two seed rows in config, with unit set to Meter, 43 rows in attr and an
 * empty score table. The second writes a shot row and changes the unit, then calls onUpgrade and
 * expects those edits gone and the seed rows back. So an upgrade discards every saved round and
 * setting.
 */
package kr.co.melrenex.smartgolf;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import kr.co.melrenex.smartgolf.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Test
    public void createsTablesWithSeedRows() {
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals("Meter", DatabaseUtils.stringForQuery(db,
                "SELECT c_value FROM config WHERE c_code = 'unit'", null));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "config"));
        assertEquals(43, DatabaseUtils.queryNumEntries(db, "attr"));
        assertEquals("Wedge", DatabaseUtils.stringForQuery(db,
                "SELECT attr_desc FROM attr WHERE attr_kind = 1 AND attr_code = 4 AND attr_sub_code = 0", null));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "score"));
    }

    @Test
    public void upgradeDropsAndRecreatesTables() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO shot (playno, holeno, shotno) VALUES (1, 1, 1)");
        db.execSQL("UPDATE config SET c_value = 'Yard' WHERE c_code = 'unit'");
        // Called directly on the open database instead of by raising the schema version, so the
        // rebuild happens on the same connection that the assertions then read.
        helper.onUpgrade(db, 4, 5);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "shot"));
        assertEquals("Meter", DatabaseUtils.stringForQuery(db,
                "SELECT c_value FROM config WHERE c_code = 'unit'", null));
        assertEquals(43, DatabaseUtils.queryNumEntries(db, "attr"));
    }
}
