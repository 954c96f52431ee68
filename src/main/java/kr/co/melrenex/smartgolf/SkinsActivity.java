/*
 * Shows the activity_skins layout and nothing more; it keeps no state and reads no intent extras.
 */
package kr.co.melrenex.smartgolf;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Skins screen, opened by the round screen's Skins button.
 */
public class SkinsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skins);
    }
}
