/*
 * Creates and seeds the app's local SQLite database, which holds settings, golf course and hole
 * coordinates, played rounds, per-hole scores, individual shots and a lookup table of shot
 * attributes. SQLiteOpenHelper calls onCreate when the database file is first made, and calls
 * onUpgrade when the stored schema version is below the one passed to the constructor. onUpgrade
 * drops every table and then calls onCreate, so both paths end with the same schema and seed rows.
 */
package kr.co.melrenex.smartgolf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passing version 4 means a device holding an older schema version triggers onUpgrade on its
     * next open.
     */
    public DatabaseHelper(Context context) {
        //CursorFactory null :  default cursor factory;
        super(context, "smartgolf.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Settings are stored as code/value pairs, one row per code because c_code is the primary
        // key.
        db.execSQL("CREATE TABLE config (c_code CHAR(10) primary key NOT NULL, c_value CHAR(20) NULL);");
        // Seeds the two default settings, so a fresh or rebuilt database always has a 'map' and a
        // 'unit' row to read.
        db.execSQL("insert into config values ('map', 'Google');");
        db.execSQL("insert into config values ('unit', 'Meter');");

        db.execSQL("CREATE TABLE golf_course (g_code INTEGER PRIMARY KEY NOT NULL, g_nation CHAR(30) NOT NULL, g_club_name CHAR(50) NOT NULL, g_course CHAR(30) NULL, g_tot_hole INTEGER NULL, g_update DATE NOT NULL);");
        // One row per hole of a course, keyed by (d_code, d_hole_no). Each tee and pin position is
        // stored as a latitude/longitude pair of nullable doubles.
        db.execSQL("CREATE TABLE golf_course_detail (d_code INTEGER NOT NULL, d_hole_no INTEGER NOT NULL, d_tee_back_lat DOUBLE NULL, d_tee_back_long DOUBLE NULL, d_tee_blue_lat DOUBLE NULL, d_tee_blue_long DOUBLE NULL, d_tee_white_lat DOUBLE NULL, d_tee_white_long DOUBLE NULL, d_tee_red_lat DOUBLE NULL, d_tee_red_long DOUBLE NULL, d_tee_green_lat DOUBLE NULL, d_tee_green_long DOUBLE NULL, d_pin_back_lat DOUBLE NULL, d_pin_back_long DOUBLE NULL, d_pin_middle_lat DOUBLE NULL, d_pin_middle_long DOUBLE NULL, d_pin_front_lat DOUBLE NULL, d_pin_front_long DOUBLE NULL, d_par INTEGER NULL, d_handicap INTEGER NULL, d_filler CHAR(10) NULL, CONSTRAINT XPKgolf_course_detail PRIMARY KEY(d_code, d_hole_no));");
        // _id autoincrements, while playno is a separate required number with no uniqueness
        // constraint here.
        db.execSQL("CREATE TABLE play (_id INTEGER primary key autoincrement, playno INTEGER NOT NULL, p_date DATE  NOT NULL, club_name CHAR(50)  NULL,f_course CHAR(30)  NULL, b_course CHAR(30) NULL);");

        // One row per hole played in a round, keyed by (playno, holeno).
        db.execSQL("CREATE TABLE score  (playno INTEGER NOT NULL, holeno INTEGER NOT NULL, par INTEGER NULL, handicap INTEGER NULL, shot_count INTEGER NULL, fairway INTEGER NULL, ob INTEGER NULL, hazard INTEGER NULL, bunker INTEGER NULL, tot_putt INTEGER NULL, gir CHAR(1) NULL, penalty INTEGER NULL, tee_pos_lat DOUBLE NULL, tee_pos_long DOUBLE NULL, pin_pos_lat DOUBLE NULL, pin_pos_long DOUBLE NULL, CONSTRAINT XPKscore PRIMARY KEY(playno, holeno));");

        db.execSQL("CREATE UNIQUE INDEX XPKscore ON score (playno ASC, holeno ASC);");


        // Shots share playno and holeno with score and add shotno, so every shot of a hole sorts
        // by its third key part.
        db.execSQL("CREATE TABLE shot (playno INTEGER NOT NULL, holeno INTEGER NOT NULL, shotno INTEGER NOT NULL, shot_pos_lat DOUBLE NULL, shot_pos_long DOUBLE NULL, club_kind INTEGER NULL, club_no INTEGER NULL, shot_attr INTEGER NULL, landing_zone INTEGER NULL, putt CHAR(1) NULL, CONSTRAINT  XPKshot PRIMARY KEY(playno, holeno, shotno));");


        db.execSQL("CREATE UNIQUE INDEX XPKshot ON shot (playno  ASC, holeno  ASC, shotno  ASC);");


        // Attributes are identified by kind, code and sub code together.
        db.execSQL("CREATE TABLE attr (attr_kind INTEGER NOT NULL, attr_code INTEGER NOT NULL, attr_sub_code INTEGER NOT NULL, attr_desc char(15) NULL, CONSTRAINT  XPKattr PRIMARY KEY(attr_kind, attr_code, attr_sub_code));");


        db.execSQL("CREATE UNIQUE INDEX XPKattr ON attr (attr_kind  ASC, attr_code  ASC, attr_sub_code  ASC);");

        // kind 1 은 클럽 정보 , kind 2는 구질, kind 3 은 낙구지점
        db.execSQL("insert into attr values (1, 0, 0, 'Club'),(1, 1, 0, 'Wood'),(1, 2, 0, 'Hybrid'),(1, 3, 0, 'Iron'),(1, 4, 0, 'Wedge'),(1, 5, 0, 'Putter'),(1, 6, 0, 'Chipper');");
        // Rows with sub code 0 name a category, and non-zero sub codes list its members. For
        // example, (1, 3, 7) is the Iron category's entry '7', while Hybrid's entries start at sub
        // code 2.
        db.execSQL("insert into attr values (1, 1, 1, '1'),(1, 1, 2, '2'),(1, 1, 3, '3'),(1, 1, 4, '4'),(1, 1, 5, '5'),(1, 1, 6, '6'),(1, 1, 7, '7');");
        db.execSQL("insert into attr values (1, 2, 2, '2'),(1, 2, 3, '3'),(1, 2, 4, '4'),(1, 2, 5, '5');");
        db.execSQL("insert into attr values (1, 3, 1, '1'),(1, 3, 2, '2'),(1, 3, 3, '3'),(1, 3, 4, '4'),(1, 3, 5, '5'),(1, 3, 6, '6'),(1, 3, 7, '7'),(1, 3, 8, '8'),(1, 3, 9, '9');");
        db.execSQL("insert into attr values (1, 4, 1, 'Pitching'),(1, 4, 2, 'Gap'),(1, 4, 3, 'Sand'),(1, 4, 4, 'Lob'),(1, 4, 5, 'Ultra lob');");

        // Kinds 2 and 3 have no sub entries, so all of their rows use sub code 0.
        db.execSQL("insert into attr values (2, 1, 0, 'Hook'),(2, 2, 0, 'Draw'),(2, 3, 0, 'Straight'),(2, 4, 0, 'Fade'),(2, 5, 0, 'Slice');");
        db.execSQL("insert into attr values (3, 1, 0, 'Bunker'),(3, 2, 0, 'OB'),(3, 3, 0, 'Hazard'),(3, 4, 0, 'Fairway'),(3, 5, 0, 'Rough'),(3, 6, 0, 'Green');");


        Log.d("DB Helper  ====", "CREATE Table for Smartgolf.");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drop all tables and recreate them from scratch
        db.execSQL("Drop Table If Exists config");
        // Dropping also discards every recorded play, score and shot row, not only the reference
        // data.
        db.execSQL("Drop Table If Exists golf_course");
        db.execSQL("Drop Table If Exists golf_course_detail");
        db.execSQL("Drop Table If Exists play");
        db.execSQL("Drop Table If Exists score");
        db.execSQL("Drop Table If Exists shot");
        db.execSQL("Drop Table If Exists attr");

        // Rebuilds all tables and reinserts the config and attr seed rows.
        onCreate(db);
    }
}
