/*
 * Opens the app's SQLite file through SQLiteOpenHelper at schema version 1 and builds two tables
 * the first time the file is created. One is the carrier APN table that DatabaseUtil reads and
 * writes; the other holds device settings. Tables are built only in onCreate, so a change to these
 * column lists reaches only a database file that does not yet exist. An existing file keeps its
 * schema unless the version passed to super is raised, which routes the open through onUpgrade.
 */
package com.nortaza.tjbnew.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// 操作SQLiteDatabase，创建表并初始化数据库
public class MyHelper extends SQLiteOpenHelper {
    //运营商APN参数表
    private static String DB_NAME = "mydata.db";
    /**
     * Every DatabaseUtil query names this table; the field is a mutable static, so it must keep
     * the value it had when onCreate ran.
     */
    public static String TABLE_NAME = "employee";
    //设备参数表
    public static String SETTING_TABLE = "devsettings";

    public MyHelper(Context context) {
        // CursorFactory设置为null,使用默认值
        super(context, DB_NAME, null, 1);

    }

    // 数据库第一次被创建时onCreate会被调用
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Without AUTOINCREMENT, SQLite may reuse the id of a deleted last row; the settings table
        // uses AUTOINCREMENT, which never reuses ids.
        String sql = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY,country TEXT,countryen TEXT,brand TEXT,apn TEXT,username TEXT,userpassword TEXT);";
        String sql2 = "CREATE TABLE " + SETTING_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id TEXT,speed_value TEXT,limit_stop_time TEXT,limit_stop_stauts TEXT,limit_driving_start TEXT,limit_driving_stop,limit_driving_status TEXT,sos_first TEXT,sos_second TEXT,sos_third TEXT,sos_type TEXT,devStrDrivingPerieNextCheckDateTime TEXT,devStrDrivingPerieInteralTime TEXT,devStrDrivingLiceenseNextCheckDateTime TEXT,devStrDrivingLiceenseInteralTime TEXT,devStrInsuranceNextCheckDateTime TEXT,devStrInsuranceInteralTime TEXT,credential_status TEXT,maintenance_start TEXT,maintenance_distance TEXT,maintenance_cycle TEXT,maintenance_status TEXT,lat TEXT,lng TEXT,radius TEXT,modeltype TEXT);";
        Log.e("table oncreate", "create table");
        // onCreate runs inside the helper's transaction, so if either statement throws, no table
        // is kept and onCreate runs again on the next open.
        db.execSQL(sql);
        db.execSQL(sql2);
    }

    // 安装新版本时，onUpgrade会被调用
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("update", "update");
    }
}
