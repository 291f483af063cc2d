/*
 * Wraps the carrier APN table that MyHelper creates, which holds the country, the English country
 * name, the carrier brand, the APN and its credentials. It offers insert, update and delete by
 * _id, list queries for display, and lookups that return one Brand. Every method opens its own
 * database from the shared helper and closes it before returning, so no connection is held between
 * calls. Display queries choose the Chinese or the English country column from the default Locale
 * through IsCNLanguage. The two Chinese carrier names are stored as the *tmp string resources:
 * queryByname maps them to the display strings, and queryByBrand maps them back.
 */
package com.nortaza.tjbnew.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nortaza.tjbnew.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// 用来操作数据库,包含了数据库的常见操作
public class DatabaseUtil {

    private MyHelper helper;
    private Context mcontext;
    public DatabaseUtil(Context context) {
        helper = new MyHelper(context);
        mcontext = context;
    }

    // 插入一个
    public boolean Insert(Brand brand) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // _id is left out, so SQLite assigns it because an INTEGER PRIMARY KEY column aliases the
        // rowid.
        String sql = "insert into " + MyHelper.TABLE_NAME + "(country,countryen,brand,apn,username,userpassword) values (?,?,?,?,?,?)";
        // Returns false only when execSQL throws SQLException; the finally block closes the
        // database on both paths.
        try{
            db.execSQL(sql, new Object[] { brand.getCountry(), brand.getCountryen(), brand.getBrand(),
                    brand.getApn(), brand.getUsername(), brand.getUserpassword() });
            return true;
        }catch(SQLException e){
            Log.e("err", "insert failed");
            return false;
        }finally{
            db.close();
        }
    }

    // 根据id 更新一个
    public void Update(Brand brand, int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("country", brand.getCountry());
        values.put("countryen", brand.getCountryen());
        values.put("brand", brand.getBrand());
        values.put("apn", brand.getApn());
        values.put("username", brand.getUsername());
        values.put("userpassword", brand.getUserpassword());
        // The id is bound as a string; if no row has that _id, nothing changes and no error is
        // reported.
        db.update(MyHelper.TABLE_NAME, values, "_id=?", new String[] { id + "" });
        db.close();
    }

    // 根据id，删除一个
    public void Delete(int id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // As in Update, a missing _id deletes nothing without any error.
        db.delete(MyHelper.TABLE_NAME, "_id=?", new String[] { id + "" });
        db.close();
    }

    // 查询数据库，本地数据库，运营商国家
    public List<String> queryAll() {

        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> list = new ArrayList<String>();
        // No columns, filter or ORDER BY are given, so every row comes back in whatever order
        // SQLite returns.
        Cursor cursor = db.query(MyHelper.TABLE_NAME, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String countryname = null;
            if(IsCNLanguage()){
                countryname = cursor.getString(cursor.getColumnIndex("country"));
            }else{
                countryname = cursor.getString(cursor.getColumnIndex("countryen"));
            }
            // One entry is added per row, so a country with several carrier rows appears that many
            // times.
            list.add(countryname);
        }

        cursor.close();
        db.close();
        return list;
    }

    // 查询数据库，本地数据库，根据选择的国家显示对应的运营商
    public List<String> queryByname(String countryname) {

        boolean isCN = IsCNLanguage();
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> list = new ArrayList<String>();
        Cursor cursor = null;
        if(isCN){
            // LIKE with %name% matches substrings; for example "China" matches any stored name
            // that contains it, and a % or _ inside countryname acts as a wildcard.
            cursor = db.query(MyHelper.TABLE_NAME, new String[] { "_id", "country", "countryen", "brand", "apn", "username", "userpassword" }, "country like ? ", new String[] { "%" + countryname + "%" }, null, null,
                    "country asc");
        }else{
            cursor = db.query(MyHelper.TABLE_NAME, new String[] { "_id", "country", "countryen", "brand", "apn", "username", "userpassword" }, "countryen like ? ", new String[] { "%" + countryname + "%" }, null, null,
                    "countryen asc");
        }

        while (cursor.moveToNext()) {
            String brandname = cursor.getString(cursor.getColumnIndex("brand"));
            String brandnametmp="";
            // The stored chinamobiletmp and chinaunicomtmp names are replaced by their display
            // strings, and any other brand is listed unchanged.
            if(brandname.equals(mcontext.getString(R.string.chinamobiletmp))){
                brandnametmp = mcontext.getString(R.string.chinamobile);
            }else if(brandname.equals(mcontext.getString(R.string.chinaunicomtmp))){
                brandnametmp = mcontext.getString(R.string.chinaunicom);
            }else{
                brandnametmp = brandname;
            }

            list.add(brandnametmp);
        }

        cursor.close();
        db.close();
        return list;
    }

    // 根据id 查询一个
    public Brand queryByid(int id) {

        SQLiteDatabase db = helper.getReadableDatabase();
        // If no row matches, an empty Brand is returned rather than null.
        Brand person = new Brand();
        Cursor cursor = db.query(MyHelper.TABLE_NAME, new String[] { "_id", "country", "countryen", "brand", "apn", "username", "userpassword" }, "_id=?", new String[] { id + "" }, null, null, null);

        while (cursor.moveToNext()) {
            person.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            person.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            person.setCountryen(cursor.getString(cursor.getColumnIndex("countryen")));
            person.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
            person.setApn(cursor.getString(cursor.getColumnIndex("apn")));
            person.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            person.setUserpassword(cursor.getString(cursor.getColumnIndex("userpassword")));
        }

        cursor.close();
        db.close();
        return person;
    }

    // 根据运营商名称查询APN
    public Brand queryByBrand(String brand) {
        //将当前语言的运营商名称转换为数据库中的中文运营商名称
        if(brand.equals(mcontext.getString(R.string.chinamobile))){
            brand = mcontext.getString(R.string.chinamobiletmp);
        }else if(brand.equals(mcontext.getString(R.string.chinaunicom))){
            brand = mcontext.getString(R.string.chinaunicomtmp);
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Brand person = new Brand();
        // _id is not in the projection, so the returned Brand never has its id set; when several
        // rows share the brand, each overwrites the last and the final row's values are returned.
        Cursor cursor = db.query(MyHelper.TABLE_NAME, new String[] { "country", "countryen", "brand", "apn", "username", "userpassword" }, "brand=?", new String[] { brand + "" }, null, null, null);

        while (cursor.moveToNext()) {
            person.setCountry(cursor.getString(cursor.getColumnIndex("country")));
            person.setCountryen(cursor.getString(cursor.getColumnIndex("countryen")));
            person.setBrand(cursor.getString(cursor.getColumnIndex("brand")));
            person.setApn(cursor.getString(cursor.getColumnIndex("apn")));
            person.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            person.setUserpassword(cursor.getString(cursor.getColumnIndex("userpassword")));
        }

        cursor.close();
        db.close();
        return person;
    }

    /**
     * 判断当前系统语言是否为中文（简体中文和繁体中文）
     *
     * @return true 表示中文
     */
    public boolean IsCNLanguage() {

        String currLang = getLanguageEnv();
        if (null != currLang) {
            // Only the exact results zh-CN and zh-TW count; for a zh locale with another country,
            // such as zh-HK, getLanguageEnv returns plain "zh", which is treated as not Chinese.
            if (currLang.equals("zh-CN") || currLang.equals("zh-TW")) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    /**
     * 获取当前系统语言的语言代码和国家代码
     *
     * @return String zh-CN zh-TW pt-BR pt-PT，其他情况仅返回语言代码
     */
    private String getLanguageEnv() {

        Locale l = Locale.getDefault();
        String language = l.getLanguage();
        // The country is lowercased so the match ignores case; for example, Locale("pt","BR")
        // becomes "pt-BR".
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(language)) {
            if ("cn".equals(country)) {
                language = "zh-CN";
            } else if ("tw".equals(country)) {
                language = "zh-TW";
            }
        } else if ("pt".equals(language)) {
            if ("br".equals(country)) {
                language = "pt-BR";
            } else if ("pt".equals(country)) {
                language = "pt-PT";
            }
        }
        return language;
    }
}
