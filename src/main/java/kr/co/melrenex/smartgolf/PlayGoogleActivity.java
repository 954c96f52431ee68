/*
 * Runs one round of golf on a satellite map. The player marks the tee, the pin and up to ten shot
 * positions for each of holes 1 to 18, sees distances between them and from the GPS fix, and
 * records hole scores and shot details. All per-hole state lives in parallel arrays indexed
 * directly by hole number, and for shots also by shot number, with shot 1 doubling as the tee.
 * Positions start at (0, 0), and a zero coordinate is read as unset. onMapReady loads the saved
 * play from the score and shot tables, and the arrow buttons and leaving the round write the
 * current hole back, but only once both its tee and pin are set.
 */
package kr.co.melrenex.smartgolf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.melrenex.smartgolf.database.DatabaseHelper;

/**
 * @file     PlayGoogleActivity.java
 * @brief    Google Map을 통해 거리와 위치정보를 활용하고 
 *           Rounding 화면과 스코어 입력 Dialog를 제어하기 위한 Activity
 */
public class PlayGoogleActivity extends FragmentActivity  implements
        GoogleMap.OnMapClickListener,GoogleMap.OnMarkerDragListener,GoogleMap.OnMarkerClickListener,
        SensorEventListener,LocationListener,OnMapReadyCallback {

    //Google Map Resource
    private GoogleMap googleMap;
    /**
     * Scratch reference shared by every marker-drawing method: each one looks up the old marker in
     * it, removes that marker, then holds the new one until it is put back into markers. It does
     * not track a lasting selection.
     */
    private Marker selectedMarker;
    private SupportMapFragment mapFragment;
    /**
     * The activity itself, used as the Context when the dialogs are built.
     */
    final Context context = this;

    //Device and Map Control Resources
    private LocationManager locationManager;
    private SensorManager sensorManager;
    /**
     * Set by the first successful onMapReady, so a repeated callback does not load the saved
     * scores and draw hole 1 a second time.
     */
    private boolean mapReady = false;
    /**
     * Last GPS fix. It starts at a fixed coordinate so the camera and distance code have a
     * position before the first onLocationChanged replaces it.
     */
    private LatLng currentLatLng = new LatLng(39.987818, -75.335168);
    private DistanceCalculator distanceCalc = new DistanceCalculator();
    /**
     * Starting zoom; onMapReady copies it into cameraZoom.
     */
    private float zoomLevel = 17.0f;
    // Marker keys: hole for a tee, hole + 50 for a pin, hole * 100 + shot for a shot, 50000 for the ruler point
    private HashMap<Integer, Marker> markers = new HashMap<>();
    private HashMap<Integer, GroundOverlay> overlays = new HashMap<>();
    /**
     * The camera zoom that moveCameraTo keeps. onMapReady seeds it from zoomLevel and
     * onLocationChanged copies the live zoom into it.
     */
    private float cameraZoom;
    private float mapPadding = 0;
    /**
     * Mode flags toggled by the buttons; a map tap acts on every mode that is on. pinMode also
     * freezes the heading in onSensorChanged, and rulerMode keeps onLocationChanged from
     * refreshing the distance labels.
     */
    private boolean pinMode = false;
    private boolean teeMode = false;
    private boolean shotMode = false;
    private boolean rulerMode = false;
    private boolean fitMode = false;
    /**
     * Compass bearing in whole degrees, 0 to 359, taken from the rotation sensor; moveCameraTo
     * uses it as the camera bearing.
     */
    private int heading = 0;

    //Mode Changing Buttons
    private ImageView btnLocation, btnPin, btnTee, btnShot;
    private ImageView btnScore, btnRuler, btnSkins, btnRadar;
    private ImageView btnLeft, btnRight, btnFit;

    //Score Header Region Resources
    private TextView holeNumText, parText, handicapText;
    private TextView totalScoreText, teeDistText, remainDistText;
    private TextView topInDist, toClickDist, elevText;

    //Screen Region Resources
    private int screenWidth, screenHeight;
    private double mapPaddingX, mapPaddingY;
    /**
     * Kept in fields so the button handlers can dismiss the dialog that is open.
     */
    private Dialog scoreDialog, shotDialog;
    /**
     * Hole whose figures the score dialog shows and saves into; the dialog's hole picker can move
     * it away from currentHole.
     */
    private int scoreHole;

    //Intent
    Intent intent;

    //Tee Score Information Resources
    private int playNo;

    /**
     * Shot number chosen in the shot-number dialog. placeShot stores the next shot-mode tap under
     * it.
     */
    private int shotNo;
    /**
     * Position waiting to be stored as a shot: the tapped point in shot mode, or the GPS fix after
     * a long press on the shot button.
     */
    private LatLng pendingShot;
    /**
     * Scratch endpoints shared by the distance code; each method sets both right before it
     * measures.
     */
    private LatLng fromPoint, toPoint;
    private String distanceText;
    private double startElevation, elevationDiff, endElevation;
    /**
     * Written by the elevation worker thread and polled by the UI thread in
     * showElevationDifference; being volatile, the poll sees the write.
     */
    private volatile boolean elevationReady;

    /**
     * Nineteen slots so hole numbers 1 to 18 index the arrays directly. resetHoles fills every
     * slot, so reads never meet null.
     */
    private LatLng[] tees = new LatLng[19];
    private LatLng[] pins = new LatLng[19];
    private int[] pars = new int[19];
    private int[] handicaps = new int[19];
    private int[] shotCounts = new int[19];
    private int[] obCounts = new int[19];
    private int[] fairwayCounts = new int[19];
    private int[] hazardCounts = new int[19];
    private int[] bunkerCounts = new int[19];
    private int[] puttCounts = new int[19];
    private char[] girFlags = new char[19];
    private int[] penalties = new int[19];
    /**
     * Shot data per hole, used at indices 1 to 10. Index 1 is the tee and is written together with
     * tees; index 0 is only reset.
     */
    private LatLng[][] shotPositions = new LatLng[19][11];
    private int[][] clubKinds = new int[19][11];
    private int[][] clubNos = new int[19][11];
    private int[][] shotTypes = new int[19][11];
    private int[][] lies = new int[19][11];
    private char[][] puttFlags = new char[19][11];
    /**
     * Hole shown on the map, 1 to 18. The arrow buttons wrap it around at both ends.
     */
    private int currentHole = 1;

    //Other Resources
    private boolean fromLongPress = false;

    //Score Dialog Resources
    private NumberPicker holeNoPicker, parPicker, handicapPicker, shotNoPicker;
    private EditText holeParEdit, holeHandicapEdit, holeScoreEdit;
    private EditText fairwayEdit, obEdit, hazardEdit, bunkerEdit;
    private EditText puttEdit;
    private CheckBox girCheck;

    //Shot Dialog Resources
    private ImageButton hookBtn, drawBtn, straightBtn;
    private ImageButton fadeBtn, sliceBtn;
    private RadioButton puttRadio, shotRadio;
    private RadioButton fairwayRadio, roughRadio, greenRadio;
    private RadioButton bunkerRadio, obRadio, hazardRadio;

    //DB Resources
    private Spinner clubKindSpinner, clubNoSpinner;
    private ArrayAdapter<CharSequence> clubKindAdapter, clubNoAdapter;
    private DatabaseHelper dbHelper = new DatabaseHelper(this);
    private SQLiteDatabase database;
    private String sqlText;

    //Config Resources
    private String distanceUnit;
    /**
     * unitSuffix is the single unit letter appended to the ruler's elevation text. unitLabel is a
     * padded form shown in place of a distance that cannot be measured yet.
     */
    private String unitSuffix, unitLabel;

    //Double tap check resources
    int tapCount = 0;

    /**
     * Elevation Fetch 함수
     */
    private static String elevationResponse = "";
    /**
     * Static, so shared across instances. Each successful fetch overwrites the raw text and its
     * parsed form.
     */
    private static JSONObject elevationJson;

    /**
     * Asks the elevation service for two points in one request: the current GPS fix first and the
     * given point second. showElevationDifference relies on that order when it reads results 0 and
     * 1. It returns null on any connection, read or parse failure. Because it does network I/O, it
     * must run off the main thread, which is why showElevationDifference calls it from a worker
     * thread.
     */
    private JSONObject fetchElevationData(Double latitude, Double longitude) {

        StringBuilder response = new StringBuilder();
        HttpURLConnection connection = null;
        InputStreamReader inputStream = null;
        BufferedReader reader = null;

        try {
            // The base URL can be overridden through a system property. The locations parameter
            // lists two latitude,longitude pairs separated by a pipe.
            URL url = new URL(System.getProperty("elevation.url",
                    "https://maps.googleapis.com/maps/api/elevation/json") + "?locations=" +
                    currentLatLng.latitude + "," +
                    currentLatLng.longitude + "|" +
                    latitude + "," + longitude +
                    "&key=YOUR_API_KEY");

            connection = (HttpURLConnection) url.openConnection();
            // One-second connect and read timeouts bound the worker thread. The UI thread's own
            // wait in showElevationDifference ends after about 1.5 seconds whatever happens here.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);

            inputStream = new InputStreamReader(connection.getInputStream());
            reader = new BufferedReader(inputStream);

            String inputLine;

            while ((inputLine = reader.readLine()) != null) {
                // Lines are rejoined with newline characters, which the JSON parser treats as
                // whitespace.
                response.append(inputLine + "\n");
            }
            inputStream.close();
            // The text is stored only after a full read. A failure returns from the catch before
            // the parse step, so an earlier response is not parsed again as if it were new.
            elevationResponse = response.toString();

        } catch (Exception e) {
            // The exception text may contain the request URL with its key
            Log.e("Exception", e.getClass().getName());
            return null;
        } finally {
            // Each close sits in its own try, so a failure in one still lets the others run.
            if (connection != null) {
                try   {
                    connection.disconnect();
                } catch (Exception e) {}
            }

            if (inputStream != null) {
                try  {
                    inputStream.close();
                } catch (Exception e) {}
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {}
            }
        }

        try {
            // Parsing goes through the static field, so the returned object is the same one stored
            // for later calls.
            elevationJson = new JSONObject(elevationResponse);
        } catch (JSONException e) {
            Log.e("JSON Parser", "Error parsing data " + e.toString());
            return null;
        }

        return elevationJson;
    }

    /**
     * onCreate 함수
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole round.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_play_google);

        // The launching intent is kept so confirmLeaveRound can hand it back as the result. playno
        // defaults to 0 when the extra is absent.
        intent = getIntent();
        playNo = intent.getIntExtra("playno", 0);

        // Order matters here. The views are bound before anything writes labels, and the database
        // is opened before loadConfig reads the unit from it. The arrays that resetHoles fills are
        // the same ones loadScores, started from onMapReady, later reads rows into.
        bindViews();
        initScreenSize();
        initSensors();
        initMap();
        database = dbHelper.getWritableDatabase();
        loadConfig();
        resetHoles();
        setupListeners();
    }

    /**
     * onPause & onResume 함수
     */
    @Override
    public void onPause() {
        // Stops GPS and rotation updates while the activity is in the background; onResume
        // registers them again.
        super.onPause();
        locationManager.removeUpdates(this);
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without fine-location permission this returns before registering either listener, so
        // neither location nor compass updates arrive.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // GPS fixes at most every 500 ms with no minimum distance, delivered to onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database opened in onCreate is closed together with the activity.
        database.close();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation through the leave dialog instead of finishing at once.
        showLeaveDialog();
    }

    /**
     * Location Listener 함수
     */
    @Override
    public void onLocationChanged(Location location) {
        // Each fix updates currentLatLng and, outside ruler mode, the shot-distance and
        // remaining-distance labels of the current hole.
        if (location == null) {
            Toast.makeText(getApplicationContext(),"GPS Status is No Good.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (googleMap == null) {
            Toast.makeText(getApplicationContext(),"Google Map loading error.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The user's live zoom is saved so the next moveCameraTo keeps it rather than snapping
        // back to the starting zoom.
        cameraZoom = googleMap.getCameraPosition().zoom;

        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // In ruler mode the fix is still stored, but the labels are left as they were.
        if (rulerMode) return;

        // Distance from the last recorded shot with a position to the player; the count can run
        // ahead of the placed shots and past the 10 that are kept. Shot 1 is the tee, so on a
        // fresh hole this is the distance from the tee.
        if (tees[currentHole].latitude != 0 && tees[currentHole].longitude != 0) {
            fromPoint = shotPositions[currentHole][
                    findPreviousShot(currentHole, lastKeptShot(currentHole))];
            toPoint = currentLatLng;
            distanceText = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                    toPoint.latitude, toPoint.longitude, distanceUnit);
            distanceDisp.setText(distanceText);
        }

        // Distance from the player to the pin, or the bare unit label while the hole has no pin.
        if (pins[currentHole].latitude != 0 && pins[currentHole].longitude != 0) {
            fromPoint = currentLatLng;
            toPoint = pins[currentHole];
            distanceText = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                    toPoint.latitude, toPoint.longitude, distanceUnit);
            remainDistText.setText(distanceText);
        } else {
            remainDistText.setText(unitLabel);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Sensor Listener 함수
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The heading is frozen while a pin is being placed, and skipped until the map exists.
        if (pinMode) return;
        if (googleMap == null) return;
        if (currentLatLng == null) return;

        float[] orientation = new float[3];
        float[] rMat = new float[9];

        switch (event.sensor.getType()) {

            case Sensor.TYPE_ROTATION_VECTOR:

                // The rotation vector becomes a rotation matrix, and getOrientation's azimuth, in
                // radians from -π to π, is turned into degrees. Adding 360 and taking the
                // remainder maps it to 0..359: -90° gives 270, and 45° gives 405 % 360 = 45.
                SensorManager.getRotationMatrixFromVector(rMat, event.values);
                heading = (int) (Math.toDegrees(SensorManager.getOrientation(rMat, orientation)[0]) + 360) % 360;

                break;
        }
    }
    /**
     * Map Callback 함수
     */
    @Override
    public void onMapReady(GoogleMap map) {

        // The click and drag listeners are set before the permission check. The own-location
        // layer, satellite view, marker clicks and first load happen only once fine location is
        // granted.
        googleMap = map;
        googleMap.setOnMapClickListener(this);
        googleMap.setOnMarkerDragListener(this);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        googleMap.setMyLocationEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        googleMap.setOnMarkerClickListener(this);
        cameraZoom = zoomLevel;
        // The saved play is loaded and hole 1 shown once, on the first ready map with permission.
        if (!mapReady) {
            loadScores();
            showFirstHole();
            mapReady = true;
        }
    }

    @Override
    public void onMapClick(LatLng latlng) {

        if (latlng == null) {
            Toast.makeText(getApplicationContext(),"GPS Status is No Good.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each active mode takes the tap and turns itself off. If several modes are on, all of
        // them act on the same tap. Setting the tee also sets shot 1, and raises the shot count to
        // 1 only when it is below 2: a count of 0 becomes 1, while a count of 3 stays.
        if (teeMode) {
            tees[currentHole] = latlng;
            shotPositions[currentHole][1] = latlng;
            if (shotCounts[currentHole] < 2) shotCounts[currentHole] = 1;
            updateDistanceLabel();
            drawTeeMarker(currentHole);

            btnTee.setImageResource(R.drawable.map_button_tee_off);
            teeMode = !teeMode;
        }

        if (pinMode) {
            pins[currentHole] = latlng;
            updateDistanceLabel();
            drawPinMarker(currentHole);

            btnPin.setImageResource(R.drawable.map_button_pin_off);
            pinMode = !pinMode;
        }

        // The tap becomes shot number shotNo, chosen earlier in the shot-number dialog.
        if (shotMode) {
            pendingShot = latlng;
            placeShot(shotNo);

            btnShot.setImageResource(R.drawable.map_button_shot_off);
            shotMode = !shotMode;
        }

        // Measures from the GPS fix to the tapped point. showElevationDifference blocks while
        // waiting for the elevation, and if no answer arrives in time, elevationDiff keeps its
        // earlier value.
        if (rulerMode) {
            fromPoint = currentLatLng;
            toPoint = latlng;
            showElevationDifference(latlng);

            elevText.setText(String.format("%+.1f%s", elevationDiff, unitSuffix));
            String clickDistance = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                    toPoint.latitude, toPoint.longitude, distanceUnit);
            toClickDist.setText(clickDistance);

            // The tapped-point-to-pin distance needs a pin; without one, topInDist keeps whatever
            // it showed before.
            if (pins[currentHole].latitude != 0 && pins[currentHole].longitude != 0) {
                String pinDistance = distanceCalc.getDistance(toPoint.latitude, toPoint.longitude,
                        pins[currentHole].latitude, pins[currentHole].longitude, distanceUnit);
                topInDist.setText(pinDistance);
            }

            // The ruler point always lives under key 50000, so each tap replaces the previous
            // point.
            selectedMarker = markers.get(50000);
            if (selectedMarker != null) selectedMarker.remove();
            selectedMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latlng.latitude, latlng.longitude))
                    .title(clickDistance).icon(BitmapDescriptorFactory.fromResource(R.drawable.p_marker)));
            markers.put(50000, selectedMarker);
        }
    }

    /**
     * TextView 객체 생성 함수
     */
    private TextView distanceDisp, altitudeDisp;

    private void bindViews() {
        btnLeft = findViewById(R.id.btn_left);
        holeNumText = findViewById(R.id.hole_no);
        btnRight = findViewById(R.id.btn_right);
        parText = findViewById(R.id.par);
        handicapText = findViewById(R.id.handicap);
        totalScoreText = findViewById(R.id.score);
        teeDistText = findViewById(R.id.t_distance);
        remainDistText = findViewById(R.id.r_distance);
        topInDist = findViewById(R.id.topindist);
        toClickDist = findViewById(R.id.toclickdist);
        elevText = findViewById(R.id.elev);
        btnLocation = findViewById(R.id.btn_loc);
        btnPin = findViewById(R.id.btn_pin);
        btnTee = findViewById(R.id.btn_tee);
        btnShot = findViewById(R.id.btn_shot);
        btnScore = findViewById(R.id.btn_score);
        btnSkins = findViewById(R.id.btn_skins);
        btnRuler = findViewById(R.id.btn_ruler);
        btnFit = findViewById(R.id.btn_fit);
        btnRadar = findViewById(R.id.btn_radar);
        distanceDisp = findViewById(R.id.distance_disp);
        altitudeDisp = findViewById(R.id.altitude_disp);
    }

    /**
     * Stores the screen size in pixels and derives paddings from it: none horizontally and 35% of
     * the height vertically, so a 2000-pixel-high screen gives 700.
     */
    private void initScreenSize() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowMgr =
                (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowMgr.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        mapPaddingX = screenWidth * 0;
        mapPaddingY = screenHeight * 0.35;
        mapPadding = screenHeight * 0.35f;
    }

    private void initSensors() {

        // Only the manager is kept here; onResume looks the rotation sensor up again when it
        // registers the listener.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    private void initMap() {
        // The map arrives asynchronously through onMapReady. If the layout has no map fragment,
        // only a toast is shown and no map callbacks follow.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            Toast.makeText(this, "Error - Map is not loaded!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the 'unit' row of the config table, whose column 1 holds the unit name. "Meter"
     * selects metres and any other value yards; the raw name is also passed to every getDistance
     * call. The row must exist, since with none the read of column 1 fails.
     */
    private void loadConfig() {
        sqlText = "SELECT * FROM config WHERE c_code = " + "'unit';";
        Cursor cur = database.rawQuery(sqlText, null);

        cur.moveToFirst();
        distanceUnit = cur.getString(1);
        if (distanceUnit.equals("Meter")) {
            unitLabel = "   m";
            unitSuffix = "m";
        } else {
            unitLabel = "   y";
            unitSuffix = "y";
        }

        cur.close();
    }

    /**
     * Defaults for every slot, including index 0: par 4, zero counts, GIR 'n', and (0, 0)
     * positions. Each slot gets its own LatLng, so later code reads coordinates without null
     * checks.
     */
    private void resetHoles() {
        for (int i = 0; i < 19; i++) {
            pars[i] = 4;
            handicaps[i] = 0;
            shotCounts[i] = 0;
            fairwayCounts[i] = 0;
            obCounts[i] = 0;
            hazardCounts[i] = 0;
            bunkerCounts[i] = 0;
            puttCounts[i] = 0;
            girFlags[i] = 'n';
            penalties[i] = 0;

            tees[i] = new LatLng(0, 0);
            pins[i] = new LatLng(0, 0);

            for (int j = 0; j < 11; j++) {
                shotPositions[i][j] = new LatLng(0, 0);
                clubKinds[i][j] = 0;
                clubNos[i][j] = 0;
                shotTypes[i][j] = 0;
                lies[i][j] = 0;
                puttFlags[i][j] = 'n';
            }
        }
    }

    private void loadScores() {
        // Each row's column 1 is the hole number, which loadScoreRow uses directly as an array
        // index, so it must lie between 0 and 18.
        sqlText = "SELECT * FROM score WHERE playno=" + "'" + playNo + "';";
        Cursor holeCursor = database.rawQuery(sqlText, null);
        int holes = holeCursor.getCount();

        for (int i = 0; i < holes; i++) {
            holeCursor.moveToNext();
            int holeNo = holeCursor.getInt(1);
            loadScoreRow(holeCursor, holeNo);
        }

        holeCursor.close();
    }

    /**
     * Reads one score row. Columns: 1 hole, 2 par, 3 handicap, 4 shot count, 5 fairway, 6 OB, 7
     * hazard, 8 bunker, 9 putts, 10 GIR flag, 11 penalty, 12 to 15 tee and pin latitude and
     * longitude. A row with any zero coordinate is skipped whole, so that hole keeps the defaults
     * from resetHoles.
     */
    private void loadScoreRow(Cursor cur, int holeNo) {
        double teeLat = cur.getDouble(12);
        double teeLng = cur.getDouble(13);
        double pinLat = cur.getDouble(14);
        double pinLng = cur.getDouble(15);

        if (teeLat == 0 || teeLng == 0 || pinLat == 0 || pinLng == 0) return;

        pars[holeNo] = cur.getInt(2);
        handicaps[holeNo] = cur.getInt(3);
        shotCounts[holeNo] = cur.getInt(4);
        fairwayCounts[holeNo] = cur.getInt(5);
        obCounts[holeNo] = cur.getInt(6);
        hazardCounts[holeNo] = cur.getInt(7);
        bunkerCounts[holeNo] = cur.getInt(8);
        puttCounts[holeNo] = cur.getInt(9);
        girFlags[holeNo] = cur.getString(10).charAt(0);
        penalties[holeNo] = cur.getInt(11);

        tees[holeNo] = new LatLng(teeLat, teeLng);
        pins[holeNo] = new LatLng(pinLat, pinLng);
        drawTeeMarker(holeNo);
        drawPinMarker(holeNo);

        // Loads the shots of this hole only. Column 2 is the shot number, used directly as an
        // index, and rows with a zero coordinate are skipped.
        sqlText = "SELECT * FROM shot WHERE playno=" +
                "'" + playNo + "' AND holeno=" + "'" + holeNo + "';";

        Cursor shotCursor = database.rawQuery(sqlText, null);

        int shots = shotCursor.getCount();

        for (int j = 0; j < shots; j++) {

            shotCursor.moveToNext();

            int shotNo = shotCursor.getInt(2);
            double shotLat = shotCursor.getDouble(3);
            double shotLng = shotCursor.getDouble(4);

            if (shotLat == 0 || shotLng == 0) continue;

            shotPositions[holeNo][shotNo] = new LatLng(shotLat, shotLng);
            clubKinds[holeNo][shotNo] = shotCursor.getInt(5);
            clubNos[holeNo][shotNo] = shotCursor.getInt(6);
            shotTypes[holeNo][shotNo] = shotCursor.getInt(7);
            lies[holeNo][shotNo] = shotCursor.getInt(8);
            puttFlags[holeNo][shotNo] = shotCursor.getString(9).charAt(0);

            // Shot 1 is shown by the tee marker, so only shots 2 and up get shot markers.
            if (shotNo > 1) placeShotMarker(holeNo, shotNo, shotPositions[holeNo][shotNo]);
        }
        shotCursor.close();
    }
    
    private void setupListeners() {
        // Both arrows share one handler, which tells left from right by the clicked view.
        btnLeft.setOnClickListener(this::arrowClickListener);
        btnRight.setOnClickListener(this::arrowClickListener);
       
        btnLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Recentres on the last fix with the kept zoom and the current heading.
               moveCameraTo(currentLatLng);
            }
        });
        
        btnTee.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The next map tap sets the tee while this mode is on.
                teeMode = !teeMode;
                if (teeMode)
                    btnTee.setImageResource(R.drawable.map_button_tee_on);
                else
                    btnTee.setImageResource(R.drawable.map_button_tee_off);
            }
        });
        
        // A long press sets the tee and shot 1 at the GPS fix without a tap. Returning true
        // consumes the press, so the click toggle does not also fire.
        btnTee.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                tees[currentHole] = currentLatLng;
                shotPositions[currentHole][1] = currentLatLng;
                if (shotCounts[currentHole] < 2) shotCounts[currentHole] = 1;

                updateDistanceLabel();
                drawTeeMarker(currentHole);

                return true;
            }
        });
        
        btnPin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pin marker is removed as soon as the mode toggles, but the stored pin stays;
                // drawPinMarker draws it again when a new pin is tapped, or drawHole does on
                // return to the hole.
                selectedMarker = markers.get(currentHole + 50);
                if (selectedMarker != null) selectedMarker.remove();
                pinMode = !pinMode;
                if (pinMode)
                    btnPin.setImageResource(R.drawable.map_button_pin_on);
                else
                    btnPin.setImageResource(R.drawable.map_button_pin_off);
            }
        });

        // Tells single from double taps. Each tap raises tapCount and posts a check 500 ms later.
        // The first check to run sees the total: one tap toggles shot mode and opens the
        // shot-number dialog, two open the shot-detail dialog. It then resets the count, so the
        // second tap's check finds 0 and does nothing. With taps at 0 and 200 ms, the check at 500
        // ms sees 2, and the one at 700 ms sees 0. Three quick taps match neither case.
        btnShot.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tapCount++;

                Handler handler = new Handler();
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        if(tapCount == 1)
                        {
                            shotMode = !shotMode;
                            if(shotMode) {
                                btnShot.setImageResource(R.drawable.map_button_shot_on);
                                fromLongPress = false;
                                showShotNoDialog();
                            } else
                                btnShot.setImageResource(R.drawable.map_button_shot_off);
                        }

                        else if(tapCount == 2)
                        {
                            showShotDetailDialog();
                        }
                        tapCount = 0;
                    }
                };

                handler.postDelayed(r, 500);
            }
        });

        btnShot.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean onLongClick(View v){
                // A long press records a shot at the GPS fix. fromLongPress makes the dialog store
                // it as soon as a number is chosen.
                pendingShot = currentLatLng;
                fromLongPress = true;
                showShotNoDialog();
                return true;
            }
        });

        btnScore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the scorecard dialog on the current hole.
                showHoleScoreDialog();
            }
        });

        btnSkins.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), SkinsActivity.class));
            }
        });

        btnRuler.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turning the ruler off removes its point marker and clears the three ruler
                // readouts.
                rulerMode = !rulerMode;
                if (rulerMode) {
                    btnRuler.setImageResource(R.drawable.map_button_ruler_on);
                } else {
                    selectedMarker = markers.get(50000);
                    if (selectedMarker != null) selectedMarker.remove();
                    btnRuler.setImageResource(R.drawable.map_button_ruler_off);
                    topInDist.setText("");
                    toClickDist.setText("");
                    elevText.setText("");
                }
            }
        });
        
        btnRadar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showShotDetailDialog();
            }
        });

        btnFit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the flag and swaps the button icon.
                fitMode = !fitMode;
                if (!fitMode)
                    btnFit.setImageResource(R.drawable.fit_bounds_off);
                else
                    btnFit.setImageResource(R.drawable.fit_bounds_on2);
            }
        });

        parText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The par and handicap labels open the same dialog.
                showParDialog();
            }
        });

        handicapText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showParDialog();
            }
        });
    }

    /**
     * Replaces this play's stored data for the hole by deleting and reinserting, so at most one
     * score row per hole and one row per shot number results. Before writing, it derives the
     * penalty and adjusts the GIR flag and, for a par below 3, the par and handicap too. All
     * values are written as quoted literals.
     */
    private void saveHoleToDb(int holeNo) {
        sqlText = "DELETE FROM score WHERE playno=" + "'" + playNo +
                "' AND holeno=" + "'" + holeNo + "';";
        database.execSQL(sqlText);

        // The penalty column takes two per OB and one per hazard. 1 OB and 2 hazards give 4.
        penalties[holeNo] = obCounts[holeNo] * 2 + hazardCounts[holeNo];

        // For a par above 2, a green lie (6) on shot par - 2 sets GIR to 'y'; for par 4 that is
        // shot 2. Otherwise the existing flag is kept. A par of 2 or less is replaced by par 4,
        // handicap 1 and no GIR.
        if (pars[holeNo] > 2) {
            if (lies[holeNo][pars[holeNo]-2] == 6) {
                girFlags[holeNo] = 'y';
            } else if (girFlags[holeNo] != 'y') {
                girFlags[holeNo] = 'n';
            } else {
                girFlags[holeNo] = 'y';
            }
        } else {
            pars[holeNo] = 4;
            handicaps[holeNo] = 1;
            girFlags[holeNo] = 'n';
        }

        sqlText = "INSERT INTO score VALUES(" +
                "'" + playNo + "', '" + holeNo + "', '" +
                pars[holeNo] + "', '" + handicaps[holeNo] + "', '" +
                shotCounts[holeNo]+ "', '" +
                fairwayCounts[holeNo] + "', '" + obCounts[holeNo] + "', '" +
                hazardCounts[holeNo] + "', '" + bunkerCounts[holeNo] + "', '" +
                puttCounts[holeNo] + "', '" +girFlags[holeNo] + "', '" + penalties[holeNo] + "', " +
                "'" + tees[holeNo].latitude + "', '" + tees[holeNo].longitude + "', " +
                "'" + pins[holeNo].latitude + "', '" + pins[holeNo].longitude + "');";
        database.execSQL(sqlText);

        sqlText = "DELETE FROM shot WHERE playno=" + "'" + playNo +
                "' AND holeno=" + "'" + holeNo + "';";
        database.execSQL(sqlText);

        // Only shots 1 to 10 with a position are written, each under its own shot number, matching
        // the rows loadScoreRow reads back.
        for (int i = 1; i < 11; i++) {
            if (shotPositions[holeNo][i].latitude == 0 || shotPositions[holeNo][i].longitude == 0)
                continue;

            sqlText = "INSERT INTO shot VALUES(" +
                    "'" + playNo + "', '" + holeNo + "', '" + i + "', '" +
                    shotPositions[holeNo][i].latitude + "', '" +
                    shotPositions[holeNo][i].longitude + "', '" +
                    clubKinds[holeNo][i] + "', '" + clubNos[holeNo][i] + "', '" +
                    shotTypes[holeNo][i] + "', '" + lies[holeNo][i] + "', '" +
                    puttFlags[holeNo][i] + "');";
            database.execSQL(sqlText);
        }
    }

    /**
     * Sums shots minus par over holes that have a shot count and a pin. Par 4 in 5 shots and par 3
     * in 2 shots give +1 and -1, shown as "+0".
     */
    private void updateTotalScore() {
        int totalScore = 0;
        for (int i = 1; i <= 18; i++) {
            if (shotCounts[i] > 0) {
                if (pins[i].latitude != 0 && pins[i].longitude != 0) {
                    totalScore += shotCounts[i] - pars[i];
                }
            }
        }
        totalScoreText.setText(String.format("%+d", totalScore));
    }

    /**
     * Moves the camera without animation, keeping cameraZoom, turning to the compass heading and
     * staying flat. It does nothing before the map exists.
     */
    private void moveCameraTo(LatLng place) {
        if (place == null) return;
        if (googleMap == null) return;

        CameraPosition camPos = CameraPosition.builder()
                .target(place)
                .zoom(cameraZoom)
                .bearing(heading)
                .tilt(0)
                .build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
    }

    /**
     * Skipped only when both coordinates are zero. The marker sits under key holeNo and is
     * draggable. Its title " Tee" plus the hole number is parsed with substring(4): " Tee7" gives
     * "7". The map must be ready before this is called.
     */
    public void drawTeeMarker(int holeNo) {

        if (tees[holeNo].latitude == 0 && tees[holeNo].longitude == 0) return;

        selectedMarker = markers.get(holeNo);
        if (selectedMarker != null) selectedMarker.remove();
        selectedMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(tees[holeNo].latitude, tees[holeNo].longitude))
                .title(" Tee" + holeNo)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.tee_7))
                .draggable(true));
        markers.put(holeNo, selectedMarker);
    }

    /**
     * Key holeNo + 50, so 51 to 68 for holes 1 to 18. The title " Pin" plus the number is parsed
     * the same way as the tee's. The anchor puts the pin's foot, a quarter across the bottom edge,
     * on the position.
     */
    public void drawPinMarker(int holeNo) {

        if (pins[holeNo].latitude == 0 && pins[holeNo].longitude == 0) return;

        selectedMarker = markers.get(holeNo + 50);
        if (selectedMarker != null) selectedMarker.remove();
        selectedMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(pins[holeNo].latitude, pins[holeNo].longitude))
                .title(" Pin" + holeNo)
                .anchor(0.25f, 1.0f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_7))
                .draggable(true));
        markers.put(holeNo + 50, selectedMarker);
    }

    /**
     * Draws or replaces the marker for a shot of the given hole under key holeNo * 100 + shotNo.
     * Its snippet is the distance from the nearest earlier shot with a position, falling back to
     * shot 1, the tee. The "st" title format is parsed back in onMarkerDragEnd, so both
     * must change together.
     */
    public void placeShotMarker(int holeNo, int shotNo, LatLng place) {

        // Only a position with both coordinates zero is skipped. For hole 3, shot 4 is keyed 304.
        if (place.latitude == 0 && place.longitude == 0) return;

        selectedMarker = markers.get(holeNo * 100 + shotNo);
        if (selectedMarker != null) selectedMarker.remove();

        // A shot that was skipped is bridged: shot 4 with shot 3 unset measures from shot 2.
        int prevShotNo = findPreviousShot(holeNo, shotNo - 1);

        fromPoint = shotPositions[holeNo][prevShotNo];
        distanceText = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                place.latitude, place.longitude, distanceUnit);

        selectedMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(place.latitude, place.longitude))
                .title(shotNo + "st")
                .snippet(distanceText)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_shot))
                .draggable(true));

        markers.put(holeNo * 100 + shotNo, selectedMarker);
    }

    /**
     * Shows a hole that has both a tee and a pin by drawing its markers and framing it. Otherwise
     * it just recentres on the player.
     */
    public void drawHole(int holeNo) {

        if (tees[holeNo].latitude == 0 || tees[holeNo].longitude == 0
                || pins[holeNo].latitude == 0 || pins[holeNo].longitude == 0) {
            moveCameraTo(currentLatLng);
            return;
        }

        drawTeeMarker(holeNo);
        drawPinMarker(holeNo);

        // Redraws shots 2 up to the last kept one with the same snippet rule as placeShotMarker.
        // These markers are not made draggable.
        for (int i = 2; i <= lastKeptShot(holeNo); i++) {
            selectedMarker = markers.get(currentHole * 100 + i);
            if (selectedMarker != null) selectedMarker.remove();

            if (shotPositions[holeNo][i].latitude == 0 || shotPositions[holeNo][i].longitude == 0)
                continue;

            fromPoint = shotPositions[holeNo][findPreviousShot(holeNo, i - 1)];
            distanceText = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                    shotPositions[holeNo][i].latitude, shotPositions[holeNo][i].longitude, distanceUnit);

            selectedMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(shotPositions[holeNo][i].latitude,shotPositions[holeNo][i].longitude))
                    .title(i + "st")
                    .snippet(distanceText)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_shot)));

            markers.put(currentHole * 100 + i, selectedMarker);
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(tees[holeNo]);
        builder.include(pins[holeNo]);

        // The frame takes in the tee, the pin and the placed shots below the shot count: with a
        // count of 5, shots 1 to 4. It leaves 30 pixels of padding.
        for (int i = 1; i < Math.min(shotCounts[holeNo], 11); i++) {
            if (shotPositions[holeNo][i].latitude == 0 || shotPositions[holeNo][i].longitude == 0)
                continue;
            builder.include(shotPositions[holeNo][i]);
        }

        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 30));
    }

    /**
     * Edits the current hole's par (3 to 6) and handicap (0 to 18). Done writes both to the arrays
     * and relabels the header; nothing reaches the database until saveHoleToDb runs on a hole
     * change or on leaving.
     */
    private void showParDialog() {
        final Dialog parDialog = new Dialog(context);
        parDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        parDialog.setContentView(R.layout.holehandicapdialog);
        parDialog.setTitle("Par & Handicap Setting");

        parPicker = parDialog.findViewById(R.id.dpar);
        handicapPicker = parDialog.findViewById(R.id.dhandicap);

        parPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        handicapPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        parPicker.setMinValue(3);
        parPicker.setMaxValue(6);
        if (pars[currentHole] == 0)
            parPicker.setValue(4);
        else
            parPicker.setValue(pars[currentHole]);
        parPicker.setWrapSelectorWheel(true);

        handicapPicker.setMinValue(0);
        handicapPicker.setMaxValue(18);
        if (handicaps[currentHole] == 0)
            handicapPicker.setValue(0);
        else
            handicapPicker.setValue(handicaps[currentHole]);
        handicapPicker.setWrapSelectorWheel(true);

        Button doneButton = parDialog.findViewById(R.id.dok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pars[currentHole] = parPicker.getValue();
                handicaps[currentHole] = handicapPicker.getValue();
                parText.setText("Par " + pars[currentHole] + " (" + shotCounts[currentHole] + ")");
                handicapText.setText("Handicap " + handicaps[currentHole]);
                parDialog.dismiss();
            }
        });

        parDialog.show();
    }

    private void showShotNoDialog() {

        final Dialog shotNoDialog = new Dialog(context);
        shotNoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shotNoDialog.setContentView(R.layout.shotnodialog);
        shotNoDialog.setTitle("Shot No Setting");

        shotNoPicker = shotNoDialog.findViewById(R.id.dshotno);
        shotNoPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        shotNoPicker.setMinValue(1);
        shotNoPicker.setMaxValue(10);
        shotNoPicker.setWrapSelectorWheel(true);
        // Opens one past the last recorded shot, so a count of 3 opens on 4, and a count of 0 on
        // 1.
        int defaultShotNo = shotCounts[currentHole];
        if (shotCounts[currentHole] != 0) defaultShotNo++;
        else defaultShotNo = 1;
        shotNoPicker.setValue(defaultShotNo);

        Button doneButton = shotNoDialog.findViewById(R.id.dok);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count only ever rises here. Choosing 6 with a count of 4 makes it 6, while
                // choosing 2 leaves it at 4.
                if (shotNoPicker.getValue() > shotCounts[currentHole])
                    shotCounts[currentHole] = shotNoPicker.getValue();
                shotNo = shotNoPicker.getValue();
                parText.setText("Par " + pars[currentHole] + " (" + shotCounts[currentHole] + ")");
                handicapText.setText("Handicap " + handicaps[currentHole]);

                // After a long press the shot is stored at once. Otherwise shot mode stays on
                // until the map tap supplies the position.
                if (fromLongPress) {
                    placeShot(shotNo);
                }

                shotNoDialog.dismiss();
            }
        });

        shotNoDialog.show();
    }

    public void showLeaveDialog() {
        AlertDialog.Builder alert_box = new AlertDialog.Builder(this);

        alert_box.setTitle("Leave Rounding?");
        alert_box.setMessage("Are you sure you want to leave the Rounding?");

        // YES saves the current hole and finishes the activity; NO only closes the dialog.
        alert_box.setPositiveButton("YES", (dialog, which) -> confirmLeaveRound(dialog, which));

        alert_box.setNegativeButton("NO", (dialog, which) -> cancelDialog(dialog, which));

        alert_box.show();
    }

    /**
     * Stores pendingShot as the given shot of the current hole. Shot 1 is the tee, so it moves the
     * tee marker and the tee-to-pin label instead of drawing a shot marker.
     */
    private void placeShot(int shotNo) {

        shotPositions[currentHole][shotNo] = pendingShot;

        if (shotNo == 1) {
            tees[currentHole] = pendingShot;
            drawTeeMarker(currentHole);
            updateDistanceLabel();
            return;
        }

        int prevShotNo = findPreviousShot(currentHole, shotNo - 1);

        fromPoint = shotPositions[currentHole][prevShotNo];
        toPoint = pendingShot;
        distanceText = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                                  toPoint.latitude, toPoint.longitude, distanceUnit);

        // When an earlier shot is re-placed, this shot and the one after it, capped at 10, are
        // redrawn so the next snippet measures from the new spot. With a count of 5, placing shot
        // 3 redraws 3 and 4, skipping any without a position.
        if (shotNo < shotCounts[currentHole]) {
            for (int i = shotNo; i <= Math.min(shotNo + 1, 10); i++) {
                if (shotPositions[currentHole][i].latitude == 0 ||
                        shotPositions[currentHole][i].longitude == 0)
                    continue;

                placeShotMarker(currentHole, i, shotPositions[currentHole][i]);
            }
        } else {
            placeShotMarker(currentHole, shotNo, pendingShot);
        }
    }

    /**
     * Shows the tee-to-pin distance for the current hole, or the unit label while the tee or pin
     * is unset.
     */
    public void updateDistanceLabel() {
        if (tees[currentHole].latitude != 0 && tees[currentHole].longitude != 0) {
            if (pins[currentHole].latitude != 0 && pins[currentHole].longitude != 0) {

                fromPoint = tees[currentHole];
                toPoint = pins[currentHole];
                distanceText = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                        toPoint.latitude, toPoint.longitude, distanceUnit);
                teeDistText.setText(distanceText);
            } else {
                teeDistText.setText(unitLabel);
            }
        } else {
            teeDistText.setText(unitLabel);
        }
    }

    /**
     * The hole's shot count, at most 10: the score can run past the 10 shots that are kept.
     */
    private int lastKeptShot(int holeNo) {
        return Math.min(shotCounts[holeNo], 10);
    }

    /**
     * Returns the first shot at or after shotNo that has a position, capped at the hole's shot
     * count and at shot 10, the last one kept. If none is found it returns that cap, whose
     * position may be unset. With a count of 5 and shots 3 and 4 unset, a start of 3 gives 5.
     */
    private int findNextShot(int shotNo) {

        int nextShot = shotNo;
        int lastShot = lastKeptShot(currentHole);

        while(nextShot <= lastShot) {
            if (shotPositions[currentHole][nextShot].latitude != 0 &&
                    shotPositions[currentHole][nextShot].longitude != 0) break;
            nextShot++;
        }
        if (nextShot > lastShot) nextShot = lastShot;
        return nextShot;
    }

    /**
     * Returns the last shot of the hole at or before shotNo that has a position. It returns 1, the tee, when
     * none is found or shotNo is below 1.
     */
    private int findPreviousShot(int holeNo, int shotNo) {

        for (int i = shotNo; i > 0; i--) {
            if (shotPositions[holeNo][i].latitude != 0 &&
                    shotPositions[holeNo][i].longitude != 0)
                return i;
        }
        return 1;
    }

    public void loadShotDialog(int holeNo, int shotNo) {
        // Fills the detail controls from the stored shot. The picker is set without notifying
        // shotValueListener, so loading does not trigger a save.
        shotNoPicker.setMinValue(1);
        shotNoPicker.setMaxValue(10);
        shotNoPicker.setValue(shotNo);
        shotNoPicker.setWrapSelectorWheel(true);

        if (puttFlags[holeNo][shotNo] == 'y')
            puttRadio.setChecked(true);
        else
            shotRadio.setChecked(true);

        // An unset shape (0) shows as straight.
        clearShotTypeSelection();
        switch (shotTypes[holeNo][shotNo]) {
            case 1:
                hookBtn.setSelected(true);
                break;
            case 2:
                drawBtn.setSelected(true);
                break;
            case 3:
                straightBtn.setSelected(true);
                break;
            case 4:
                fadeBtn.setSelected(true);
                break;
            case 5:
                sliceBtn.setSelected(true);
                break;
            default:
                straightBtn.setSelected(true);
                break;
        }

        clearLieSelection();
        switch (lies[holeNo][shotNo]) {
            case 1:
                bunkerRadio.setChecked(true);
                break;
            case 2:
                obRadio.setChecked(true);
                break;
            case 3:
                hazardRadio.setChecked(true);
                break;
            case 4:
                fairwayRadio.setChecked(true);
                break;
            case 5:
                roughRadio.setChecked(true);
                break;
            case 6:
                greenRadio.setChecked(true);
                break;
            default:
                // An unset lie shows green with putt checked when the previous shot lay on the
                // green, and fairway otherwise. For shot 1 the test reads index 0, which
                // resetHoles left at 0.
                if (lies[holeNo][shotNo - 1] == 6 && shotNo > 1) {
                    greenRadio.setChecked(true);
                    puttRadio.setChecked(true);
                    break;
                }
                fairwayRadio.setChecked(true);
                break;
        }

        // Kind position 3 switches the number list to wedges. The number is selected only after
        // its adapter is in place.
        clubKindSpinner.setSelection(clubKinds[holeNo][shotNo]);
        clubNoAdapter = ArrayAdapter.createFromResource(this,
                clubKinds[holeNo][shotNo] == 3 ? R.array.wedge_array : R.array.clubno_array,
                R.layout.spclubno);
        clubNoSpinner.setAdapter(clubNoAdapter);
        clubNoSpinner.setSelection(clubNos[holeNo][shotNo]);
    }

    /**
     * Writes the dialog state into the given shot of the hole. With no shape button selected, the
     * stored shot type stays as it was. The counts are recomputed right after the lie is stored,
     * so they include it.
     */
    public void saveShotDetail(int holeNo, int shotNo) {
        if (puttRadio.isChecked())
            puttFlags[holeNo][shotNo] = 'y';
        else
            puttFlags[holeNo][shotNo] = 'n';

        if (hookBtn.isSelected())
            shotTypes[holeNo][shotNo] = 1;
        else if (drawBtn.isSelected())
            shotTypes[holeNo][shotNo] = 2;
        else if (straightBtn.isSelected())
            shotTypes[holeNo][shotNo] = 3;
        else if (fadeBtn.isSelected())
            shotTypes[holeNo][shotNo] = 4;
        else if (sliceBtn.isSelected())
            shotTypes[holeNo][shotNo] = 5;

        // With no lie checked, the stored lie stays as it was.
        if (bunkerRadio.isChecked())
            lies[holeNo][shotNo] = 1;
        else if (obRadio.isChecked())
            lies[holeNo][shotNo] = 2;
        else if (hazardRadio.isChecked())
            lies[holeNo][shotNo] = 3;
        else if (fairwayRadio.isChecked())
            lies[holeNo][shotNo] = 4;
        else if (roughRadio.isChecked())
            lies[holeNo][shotNo] = 5;
        else if (greenRadio.isChecked())
            lies[holeNo][shotNo] = 6;

        recountShotStats(holeNo);

        clubKinds[holeNo][shotNo] = clubKindSpinner.getSelectedItemPosition();
        clubNos[holeNo][shotNo] = clubNoSpinner.getSelectedItemPosition();
    }

    /**
     * Recounts from the stored lies and putt flags of shots 1 up to the shot count, at most the 10
     * kept; shots above the count are ignored. Lies 4, 1, 2 and 3 feed the fairway, bunker, OB
     * and hazard counts.
     */
    public void recountShotStats(int holeNo) {
        fairwayCounts[holeNo] = 0;
        obCounts[holeNo] = 0;
        hazardCounts[holeNo] = 0;
        bunkerCounts[holeNo] = 0;
        puttCounts[holeNo] = 0;

        for (int i = 1; i <= lastKeptShot(holeNo); i++) {
            if (lies[holeNo][i] == 4) fairwayCounts[holeNo] += 1;
            if (lies[holeNo][i] == 1) bunkerCounts[holeNo] += 1;
            if (lies[holeNo][i] == 2) obCounts[holeNo] += 1;
            if (lies[holeNo][i] == 3) hazardCounts[holeNo] += 1;
            if (puttFlags[holeNo][i] == 'y') puttCounts[holeNo] += 1;
        }
    }

    /**
     * Returning true skips the map's default click handling, so this method shows the info window
     * itself. A tee shows 0m, a pin shows the distance from the last placed shot of its hole, and
     * any other marker shows its snippet.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker == null) return true;
        String markerText = marker.getTitle();

        if (markerText.contains("Tee")) {
            distanceText = "0m";
        } else if (markerText.contains("Pin")) {
            int markerNo = Integer.parseInt(markerText.substring(4));
            // The last shot with a position; the count can run ahead of the placed shots.
            fromPoint = shotPositions[markerNo][
                    findPreviousShot(markerNo, lastKeptShot(markerNo))];
            toPoint = pins[markerNo];
            distanceText = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                    toPoint.latitude, toPoint.longitude, distanceUnit);
        } else {
            distanceText = marker.getSnippet();
        }

        distanceDisp.setText(distanceText);
        marker.showInfoWindow();

        return true;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Decodes the title into a marker key. Tees map to 1–18, pins to 51–68, and shots to
        // shotNo + currentHole * 100, so "4st" on hole 7 gives 704. Only the tee, the pin and
        // placeShotMarker's shots are draggable, so only they arrive here.
        if (marker == null) return;

        int markerNo;
        String markerText = marker.getTitle();

        if (markerText.contains("Tee")) {
            markerNo = Integer.parseInt(markerText.substring(4));
        } else if (markerText.contains("Pin")) {
            markerNo = Integer.parseInt(markerText.substring(4)) + 50;
        } else {
            markerNo = Integer.parseInt(markerText.replace("st","")) + (currentHole * 100);
        }

        if (markerNo < 20) {
            if (markerNo == currentHole) {
                // Moving the tee also moves shot 1. The first later shot with a position is then
                // redrawn so its snippet measures from the new tee: with shot 2 unset, shot 3 set
                // and a count of 4, findNextShot(2) gives 3.
                tees[currentHole] = marker.getPosition();
                shotPositions[currentHole][1] = marker.getPosition();
                if (pins[currentHole].latitude != 0 && pins[currentHole].longitude != 0) {
                    updateDistanceLabel();
                }
                int shotNo = findNextShot(2);
                if (shotPositions[currentHole][shotNo].latitude == 0 ||
                        shotPositions[currentHole][shotNo].longitude == 0) return;
                if (shotCounts[currentHole] > 1)
                    placeShotMarker(currentHole, shotNo, shotPositions[currentHole][shotNo]);
            } else {
                Toast.makeText(getApplicationContext(),
                        "You can only move the marker of the current hole.",
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if (markerNo < 70) {
            markerNo -= 50;
            if (markerNo == currentHole) {
                pins[currentHole] = marker.getPosition();
                if (tees[currentHole].latitude != 0 && tees[currentHole].longitude != 0) {
                    updateDistanceLabel();
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        "You can only move the marker of the current hole.",
                        Toast.LENGTH_SHORT).show();
            }
        }
        else if (markerNo < 2000) {
            if (markerNo / 100 == currentHole) {
                // The remainder removes the hole part of the key: 704 % 700 = 4.
                int shotNo = markerNo % (currentHole * 100);
                shotPositions[currentHole][shotNo] = marker.getPosition();
                // Redraws this shot and every placed shot up to the next placed one. Dragging shot
                // 2 with shot 3 unset, shot 4 set and a count of 5 redraws shots 2 and 4.
                int nextShot = findNextShot(shotNo + 1);

                for (int i = shotNo; i <= nextShot; i++) {
                    if (shotPositions[currentHole][i].latitude == 0 ||
                            shotPositions[currentHole][i].longitude == 0) continue;
                    placeShotMarker(currentHole, i, shotPositions[currentHole][i]);
                }
            } else {
                Toast.makeText(getApplicationContext(),
                        "You can only move the marker of the current hole.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Saves the hole being left when its tee and pin are set, then steps: left from 1 wraps to 18.
     * Right from 18 opens the leave dialog, which does not block, and moves to hole 1 behind it.
     * The header, total, tee-to-pin label and map are then refreshed for the new hole.
     */
    public void arrowClickListener(View view) {

        if (tees[currentHole].latitude != 0 && tees[currentHole].longitude != 0 &&
                pins[currentHole].latitude != 0 && pins[currentHole].longitude != 0) {
            saveHoleToDb(currentHole);
        }
        if (view == btnLeft) {
            if (currentHole == 1) {
                currentHole = 18;
            } else {
                currentHole--;
            }
        } else if (view == btnRight) {
            if (currentHole == 18) {
                showLeaveDialog();
                currentHole = 1;
            } else {
                currentHole++;
            }
        }

        holeNumText.setText("#" + currentHole);
        parText.setText("Par " + pars[currentHole] + " (" + shotCounts[currentHole] + ")");
        handicapText.setText("Handicap " + handicaps[currentHole]);
        updateTotalScore();
        altitudeDisp.setText("");
        drawHole(currentHole);
        updateDistanceLabel();
    }

    /**
     * Saves the current hole under the same tee-and-pin rule as the arrows, then returns the play
     * number to the caller with RESULT_OK.
     */
    private void confirmLeaveRound(DialogInterface dialog, int which) {
        if (tees[currentHole].latitude != 0 && tees[currentHole].longitude != 0 &&
                pins[currentHole].latitude != 0 && pins[currentHole].longitude != 0) {
            saveHoleToDb(currentHole);
        }

        intent.putExtra("playNo", playNo);
        setResult(RESULT_OK, intent);
        finish();
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Runs once from onMapReady after the saved play has loaded. moveCameraTo runs last, so the
     * view ends centred on the player at cameraZoom rather than framing hole 1.
     */
    private void showFirstHole() {
        holeNumText.setText("#1");
        if (shotCounts[1] == 0)
            parText.setText("Par " + pars[1] + " (0)");
        else
            parText.setText("Par " + pars[1] + " (" + shotCounts[1] + ")");
        handicapText.setText("Handicap " + handicaps[1]);
        altitudeDisp.setText("");

        if (pins[1].latitude != 0 && pins[1].longitude != 0) {
            if (tees[1].latitude != 0 && tees[1].longitude != 0) {
                drawHole(1);
                updateDistanceLabel();
            }
        }

        updateTotalScore();
        moveCameraTo(currentLatLng);
    }

    public void showHoleScoreDialog() {
        scoreDialog = new Dialog(context);
        scoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        scoreDialog.setContentView(R.layout.holescoredialog);
        scoreDialog.setTitle("Hole Scorecard");
        // The dialog starts on the current hole; saveScoreDialog writes back into whichever hole
        // scoreHole names when Save is pressed.
        scoreHole = currentHole;
        bindScoreDialog(scoreDialog);
        showHoleScore(scoreHole);

        Button saveButton = scoreDialog.findViewById(R.id.hd_ok);
        // Save reads the fields into the arrays. Cancel only dismisses, though edits already went
        // in whenever the hole picker moved.
        saveButton.setOnClickListener((View view) -> saveScoreDialog(view));

        Button closeButton = scoreDialog.findViewById(R.id.hd_cancel);
        closeButton.setOnClickListener((View view) -> closeScoreDialog(view));

        scoreDialog.show();
    }

    public void bindScoreDialog(Dialog dialog) {
        // The value listener is attached before the range is set; showHoleScore sets the value
        // afterwards.
        holeNoPicker = dialog.findViewById(R.id.hd_hole_no);
        holeNoPicker.setOnValueChangedListener(holeValueListener);
        holeNoPicker.setMinValue(1);
        holeNoPicker.setMaxValue(18);
        holeNoPicker.setWrapSelectorWheel(true);

        holeParEdit = dialog.findViewById(R.id.hd_par);
        holeHandicapEdit = dialog.findViewById(R.id.hd_handicap);
        holeScoreEdit = dialog.findViewById(R.id.hd_score);
        fairwayEdit = dialog.findViewById(R.id.hd_fairway);
        obEdit = dialog.findViewById(R.id.hd_ob);
        hazardEdit = dialog.findViewById(R.id.hd_hazard);
        bunkerEdit = dialog.findViewById(R.id.hd_bunker);
        puttEdit = dialog.findViewById(R.id.hd_putt);
        girCheck = dialog.findViewById(R.id.hd_gir);
    }

    NumberPicker.OnValueChangeListener holeValueListener =
            new NumberPicker.OnValueChangeListener() {

                // Saves the shown fields into the hole being left, then switches only to a hole
                // with a tee and pin. For a hole without them, the picker shows the new number
                // while the fields and scoreHole stay on the old hole, so Save writes into the old
                // hole again.
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    readHoleScore(scoreHole);
                    if (tees[newVal].latitude == 0 || tees[newVal].longitude == 0 ||
                            pins[newVal].latitude == 0 || pins[newVal].longitude == 0)
                        return;
                    scoreHole = newVal;
                    showHoleScore(scoreHole);
                }
            };

    /**
     * Fills every field from the arrays. The tee-to-pin distance is computed into distanceText but
     * not shown in this dialog.
     */
    public void showHoleScore(int holeNo) {
        holeNoPicker.setValue(holeNo);
        if (tees[holeNo].latitude != 0 && tees[holeNo].longitude != 0 &&
                pins[holeNo].latitude != 0 && pins[holeNo].longitude != 0) {
            fromPoint = tees[holeNo];
            toPoint = pins[holeNo];
            distanceText = distanceCalc.getDistance(fromPoint.latitude, fromPoint.longitude,
                    toPoint.latitude, toPoint.longitude, distanceUnit);
        }

        holeParEdit.setText(Integer.toString(pars[holeNo]));
        holeHandicapEdit.setText(Integer.toString(handicaps[holeNo]));
        holeScoreEdit.setText(Integer.toString(shotCounts[holeNo]));
        fairwayEdit.setText(Integer.toString(fairwayCounts[holeNo]));
        obEdit.setText(Integer.toString(obCounts[holeNo]));
        hazardEdit.setText(Integer.toString(hazardCounts[holeNo]));
        bunkerEdit.setText(Integer.toString(bunkerCounts[holeNo]));
        puttEdit.setText(Integer.toString(puttCounts[holeNo]));

        if (girFlags[holeNo] == 'y') {
            girCheck.setChecked(true);
        } else {
            girCheck.setChecked(false);
        }
    }

    private void saveScoreDialog(View view) {
        readHoleScore(scoreHole);
        scoreDialog.dismiss();
    }

    /**
     * A field that holds no whole number, such as a cleared one, keeps the hole's value.
     */
    public void readHoleScore(int holeNo) {

        pars[holeNo] = readNumber(holeParEdit, pars[holeNo]);
        handicaps[holeNo] = readNumber(holeHandicapEdit, handicaps[holeNo]);
        shotCounts[holeNo] = readNumber(holeScoreEdit, shotCounts[holeNo]);
        fairwayCounts[holeNo] = readNumber(fairwayEdit, fairwayCounts[holeNo]);
        obCounts[holeNo] = readNumber(obEdit, obCounts[holeNo]);
        hazardCounts[holeNo] = readNumber(hazardEdit, hazardCounts[holeNo]);
        bunkerCounts[holeNo] = readNumber(bunkerEdit, bunkerCounts[holeNo]);
        puttCounts[holeNo] = readNumber(puttEdit, puttCounts[holeNo]);
        if (girCheck.isChecked()) {
            girFlags[holeNo] = 'y';
        } else {
            girFlags[holeNo] = 'n';
        }
    }

    /**
     * Returns the field parsed as an int, or the given value when it does not parse: "" keeps the
     * value, "5" gives 5, "-2" gives -2.
     */
    private int readNumber(EditText field, int value) {
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private void closeScoreDialog(View view) {
        scoreDialog.dismiss();
    }

    public void showShotDetailDialog() {
        shotDialog = new Dialog(context);
        shotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shotDialog.setContentView(R.layout.shotdetaildialog);
        int holeNo = currentHole;
        // Opens on the shot after the last recorded one, at most shot 10, or on shot 1.
        int shotNo = shotCounts[holeNo];
        if (shotCounts[holeNo] != 0) shotNo = Math.min(shotNo + 1, 10);
        else shotNo = 1;

        // The controls must be bound before loadShotDialog writes into them.
        bindShotDialog(shotDialog);
        loadShotDialog(holeNo, shotNo);

        Button saveButton = shotDialog.findViewById(R.id.dok);
        saveButton.setOnClickListener((View view) -> saveShotAndClose(view));

        Button closeButton = shotDialog.findViewById(R.id.dcancel);
        closeButton.setOnClickListener((View view) -> closeShotDialog(view));

        shotDialog.show();
    }

    NumberPicker.OnValueChangeListener shotValueListener =
            (NumberPicker picker, int oldVal, int newVal) -> onShotValueChanged(picker, oldVal, newVal);

    /**
     * Moving the picker saves the controls into the old shot if it has a position, then loads the
     * new shot if it has one. For an unplaced shot, the controls still show the previous shot's
     * details, and Save writes them under the new number.
     */
    private void onShotValueChanged(NumberPicker picker, int oldVal, int newVal) {
        if (shotPositions[currentHole][oldVal].latitude != 0 &&
                shotPositions[currentHole][oldVal].longitude != 0) {
            saveShotDetail(currentHole, oldVal);
        }
        if (shotPositions[currentHole][newVal].latitude == 0 ||
                shotPositions[currentHole][newVal].longitude == 0) return;
        loadShotDialog(currentHole, newVal);
    }


    public void bindShotDialog(Dialog dialog) {
        shotNoPicker = dialog.findViewById(R.id.dshotno);
        // Setting this listener here is what lets picker moves save and load shots.
        shotNoPicker.setOnValueChangedListener(shotValueListener);
        shotNoPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        shotRadio = dialog.findViewById(R.id.dshot);
        puttRadio = dialog.findViewById(R.id.dputt);

        hookBtn = dialog.findViewById(R.id.dhook);
        drawBtn = dialog.findViewById(R.id.ddraw);
        straightBtn = dialog.findViewById(R.id.dstraight);
        fadeBtn = dialog.findViewById(R.id.dfade);
        sliceBtn = dialog.findViewById(R.id.dslice);

        hookBtn.setOnClickListener(shotClickListener);
        drawBtn.setOnClickListener(shotClickListener);
        straightBtn.setOnClickListener(shotClickListener);
        fadeBtn.setOnClickListener(shotClickListener);
        sliceBtn.setOnClickListener(shotClickListener);

        bunkerRadio = dialog.findViewById(R.id.dbunker);
        obRadio = dialog.findViewById(R.id.dob);
        hazardRadio = dialog.findViewById(R.id.dhazard);
        fairwayRadio = dialog.findViewById(R.id.dfairway);
        roughRadio = dialog.findViewById(R.id.drough);
        greenRadio = dialog.findViewById(R.id.dgreen);

        bunkerRadio.setOnClickListener(lieClickListener);
        obRadio.setOnClickListener(lieClickListener);
        hazardRadio.setOnClickListener(lieClickListener);
        fairwayRadio.setOnClickListener(lieClickListener);
        roughRadio.setOnClickListener(lieClickListener);
        greenRadio.setOnClickListener(lieClickListener);

        clubKindSpinner = dialog.findViewById(R.id.dclub_kind);
        clubNoSpinner = dialog.findViewById(R.id.dclub_no);
        clubKindSpinner.setOnItemSelectedListener(clubKindListener);
        // Starts with the regular number list; clubKindListener swaps it once the kind spinner
        // reports its selection.
        clubKindAdapter = ArrayAdapter.createFromResource(this, R.array.clubkind_array,
                R.layout.spclubkind);
        clubNoAdapter = ArrayAdapter.createFromResource(this, R.array.clubno_array,
                R.layout.spclubno);
        clubKindSpinner.setAdapter(clubKindAdapter);
        clubKindSpinner.setBackgroundColor(Color.LTGRAY);
        clubNoSpinner.setAdapter(clubNoAdapter);
        clubNoSpinner.setBackgroundColor(Color.LTGRAY);
    }

    private void closeShotDialog(View view) {
        shotDialog.dismiss();
    }

    /**
     * Saves under whatever shot number the picker shows at the time.
     */
    private void saveShotAndClose(View view) {
        saveShotDetail(currentHole, shotNoPicker.getValue());
        shotDialog.dismiss();
    }

    /**
     * Clears all five shape buttons so that only one is selected afterwards.
     */
    public void clearShotTypeSelection() {
        hookBtn.setSelected(false);
        drawBtn.setSelected(false);
        straightBtn.setSelected(false);
        fadeBtn.setSelected(false);
        sliceBtn.setSelected(false);
    }

    /**
     * Clears all six lie buttons, which are linked only through this code, so that one stays
     * checked.
     */
    public void clearLieSelection() {
        bunkerRadio.setChecked(false);
        obRadio.setChecked(false);
        hazardRadio.setChecked(false);
        fairwayRadio.setChecked(false);
        roughRadio.setChecked(false);
        greenRadio.setChecked(false);
    }

    /**
     * Makes the five shape buttons behave like one radio group through their selected state. A
     * click clears all five and selects the clicked one, but only if the view reports itself
     * pressed during the click; otherwise the selection is left unchanged.
     */
    View.OnClickListener shotClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            boolean on = v.isPressed();

            ImageButton btn = null;
            switch(v.getId()) {
                case R.id.dhook:
                    if (on) {
                        clearShotTypeSelection();
                        btn = hookBtn;
                    }
                    else
                        return;
                    break;

                case R.id.ddraw:
                    if (on) {
                        clearShotTypeSelection();
                        btn = drawBtn;
                    }
                    else
                        return;
                    break;

                case R.id.dstraight:
                    if (on) {
                        clearShotTypeSelection();
                        btn = straightBtn;
                    }
                    else
                        return;
                    break;

                case R.id.dfade:
                    if (on) {
                        clearShotTypeSelection();
                        btn = fadeBtn;
                    }
                    else
                        return;
                    break;

                case R.id.dslice:
                    if (on) {
                        clearShotTypeSelection();
                        btn = sliceBtn;
                    }
                    else
                        return;
                    break;

                default:
                    return;
            }

            btn.setSelected(true);
        }
    };

    /**
     * Keeps the six lie buttons mutually exclusive. A click on a checked button clears all six and
     * checks it again.
     */
    View.OnClickListener lieClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            boolean checked = ((RadioButton) v).isChecked();

            RadioButton btn = null;
            switch(v.getId()) {
                case R.id.dbunker:
                    if (checked) {
                        clearLieSelection();
                        btn = bunkerRadio;
                    }
                    else
                        return;
                    break;

                case R.id.dob:
                    if (checked) {
                        clearLieSelection();
                        btn = obRadio;
                    }
                    else
                        return;
                    break;

                case R.id.dhazard:
                    if (checked) {
                        clearLieSelection();
                        btn = hazardRadio;
                    }
                    else
                        return;
                    break;

                case R.id.dfairway:
                    if (checked) {
                        clearLieSelection();
                        btn = fairwayRadio;
                    }
                    else
                        return;
                    break;

                case R.id.drough:
                    if (checked) {
                        clearLieSelection();
                        btn = roughRadio;
                    }
                    else
                        return;
                    break;

                case R.id.dgreen:
                    if (checked) {
                        clearLieSelection();
                        btn = greenRadio;
                    }
                    else
                        return;
                    break;

                default:
                    return;
            }

            btn.setChecked(true);
        }
    };

    /**
     * Position 3 swaps the number list to wedges. Another kind than the shot's stored one resets
     * the number to its first entry; the stored kind, as loadShotDialog selects it once the
     * spinner is laid out, keeps the stored number.
     */
    AdapterView.OnItemSelectedListener clubKindListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 3)
                clubNoAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
                        R.array.wedge_array, R.layout.spclubno);
            else
                clubNoAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
                        R.array.clubno_array, R.layout.spclubno);
            clubNoSpinner.setAdapter(clubNoAdapter);
            clubNoSpinner.setBackgroundColor(Color.LTGRAY);
            // The stored kind and number are compared for the shot the picker shows.
            int shown = shotNoPicker.getValue();
            clubNoSpinner.setSelection(position == clubKinds[currentHole][shown] ?
                    clubNos[currentHole][shown] : 0);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private void showElevationDifference(LatLng toPoint) {
            // Cleared first, so a result from an earlier ruler tap is not taken as this one's.
            elevationReady = false;

        new Thread(){
            public void run() {
                // toPoint here is the parameter, the tapped point. Result 0 is the GPS fix and
                // result 1 the tapped point, so the difference is positive when the point lies
                // higher.
                JSONObject json = fetchElevationData(toPoint.latitude, toPoint.longitude);
                if (json == null) return;

                try {
                    JSONArray results = json.getJSONArray("results");
                    JSONObject startPosition = results.getJSONObject(0);
                    startElevation = Double.parseDouble(startPosition.getString("elevation"));

                    JSONObject endPosition = results.getJSONObject(1);
                    endElevation = Double.parseDouble(endPosition.getString("elevation"));
                    // Written after both elevations, so by the volatile rule the poll sees both
                    // values once it reads true.
                    elevationReady = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // Waits up to about 1.5 seconds for the elevation request
        boolean elevationDone = false;
        int waitCount = 0;

        // Polls every 250 ms on the calling thread, up to six times. When the value is ready, the
        // difference is end minus start: 12.0 and 15.5 give "+3.5m". altitudeDisp always uses the
        // m suffix.
        while (!elevationDone) {
            SystemClock.sleep(250);
            if (elevationReady) {
                elevationDiff = endElevation - startElevation;
                altitudeDisp.setText(String.format("%+.1fm", elevationDiff));
                elevationDone = true;
            } else {
                if (waitCount > 4) {
                    elevationDone = true;
                } else {
                    waitCount++;
                }
            }
        }
    }
}
