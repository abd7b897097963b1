/*
 * Keeps the app's local SQLite store. It creates eleven tables, and it drops and rebuilds all of
 * them when the stored version is older than DATABASE_VERSION. Its insert and query helpers move
 * data between those tables and plain record objects. Callers must call open() first, because that
 * fills the db_write and db_read handles every other method uses, and close() when finished. Each
 * search method appends a caller-supplied SQL tail to a fixed select, then walks the cursor into a
 * new list; for goods and news it can also decode a bitmap from a file named after the d1 column.
 */
package com.normebex.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * As a SQLiteOpenHelper subclass, the framework runs onCreate the first time the "main" database
 * file is opened and onUpgrade when the file's stored version is lower than DATABASE_VERSION.
 */
class TableMain extends SQLiteOpenHelper
{
    /**
     * Kept only so reCreate can reach the "setting" SharedPreferences after a rebuild.
     */
    private final Context context;
    private static final String DATABASE_NAME = "main";
    /**
     * Raising this number makes every existing install run onUpgrade on its next open, which drops
     * all tables and their rows. Any change to the create statements needs a bump, or existing
     * installs keep the old columns and the selects below fail on them.
     */
    private static final int DATABASE_VERSION = 19;
    /**
     * Both handles stay null until open() runs, and every add, search, count and runSql call
     * dereferences one, so those calls need open() first.
     */
    private SQLiteDatabase db_read;
    private SQLiteDatabase db_write;

    TableMain(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // kindex is INTEGER PRIMARY KEY, so it aliases the rowid: when an add method leaves it
        // out, SQLite assigns one more than the largest kindex present. The text columns are
        // declared not null, which the search code relies on when it calls d1.length().
        db.execSQL("create table good (kindex integer primary key, is_new integer, sell_count integer, discount integer, unit integer, name text not null, d1 text not null, d2 text not null, d3 text not null, d4 text not null, d5 text not null, d6 text not null, d7 text not null, d8 text not null, d9 text not null, exists_limit integer, sublist_index integer, price integer, is_exists integer, material_index integer, kaliteh_index integer, dcount real)");
        db.execSQL("create table news (kindex integer primary key, data text not null, sublist integer, like_count integer, note text not null, des text not null, d1 text not null, d2 text not null, d3 text not null, d4 text not null, d5 text not null, d6 text not null, d7 text not null, d8 text not null, d9 text not null, smalldes text not null, sort_index integer, kind text not null)");
        db.execSQL("create table basket (kindex integer primary key, comment text not null, code integer, shipment_kind integer, branch_index integer, shipment integer, percent integer, postal_index integer, location_index integer, status integer, code_price integer, basket_sum_price real, good_index integer, dcount_user real, unit integer, price integer, discount integer, sum_price real, dcount real, echantillon integer, cdate text not null, des text not null, price_end_date text not null)");
        db.execSQL("create table sublist (kindex integer primary key, name text not null)");
        db.execSQL("create table postal (kindex integer primary key, postal_code text not null, postal text not null, phone text not null, postal_second text not null, allei text not null, pelak text not null, state integer, citi integer, location_index integer)");
        db.execSQL("create table branch (kindex integer primary key, name text not null)");
        db.execSQL("create table material (kindex integer primary key, name text not null)");
        db.execSQL("create table location (kindex integer primary key, price integer, name text not null)");
        // The three user_ tables use autoincrement, so ids are never reused even after deletes.
        // Nothing makes good_index unique, so the same good can be recorded several times;
        // takeCount with a where on good_index counts those rows.
        db.execSQL("create table user_bookmark (kindex integer primary key autoincrement, good_index integer)");
        db.execSQL("create table user_like (kindex integer primary key autoincrement, good_index integer)");
        db.execSQL("create table user_visit (kindex integer primary key autoincrement, good_index integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // oldVersion and newVersion are not consulted: an upgrade from any version discards all
        // rows and starts from empty tables rather than migrating them.
        reCreate(db);
    }

    private void reCreate(SQLiteDatabase db)
    {
        // No foreign keys link these tables, so the drop order does not matter, and "if exists"
        // lets the rebuild run even when an older schema lacked one of them.
        db.execSQL("drop table if exists good");
        db.execSQL("drop table if exists news");
        db.execSQL("drop table if exists basket");
        db.execSQL("drop table if exists material");
        db.execSQL("drop table if exists location");
        db.execSQL("drop table if exists sublist");
        db.execSQL("drop table if exists postal");
        db.execSQL("drop table if exists branch");
        db.execSQL("drop table if exists user_bookmark");
        db.execSQL("drop table if exists user_like");
        db.execSQL("drop table if exists user_visit");

        // The helper runs onUpgrade inside a transaction, so the fresh tables exist before opening
        // finishes and before any add or search can run.
        onCreate(db);

        // Rebuilding the tables also forgets the stored user account
        C.password_code = "";
        C.mobile = "";
        C.name = "";
        C.code = "";
        C.email = "";
        C.can_send_sms = 0;


        // Writing the emptied values back means a later start that reads "setting" also finds no
        // account. apply() updates the in-memory preferences at once and writes the file in the
        // background.
        SharedPreferences sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt("can_send_sms", C.can_send_sms);
        spe.putString("password_code", C.password_code);
        spe.putString("mobile", C.mobile);
        spe.putString("name", C.name);
        spe.putString("code", C.code);
        spe.putString("email", C.email);
        spe.apply();
    }

    public void open()
    {
        // getWritableDatabase creates or upgrades the file when needed, which is when onCreate or
        // onUpgrade run. getReadableDatabase then returns the database already open, so both
        // fields normally hold the same object.
        db_write = getWritableDatabase();
        db_read = getReadableDatabase();
    }

    @Override
    public void close()
    {
        // Precondition: open() must have run first, otherwise both fields are null here.
        db_write.close();
        db_read.close();
    }

    void runSql(String sql)
    {
        // execSQL runs a single statement that returns no rows, so selects belong in takeCount or
        // the search methods. SQL errors reach the caller as a SQLException.
        db_write.execSQL(sql);
    }

    int takeCount(String table_name, String condition)
    {
        int result = 0;
        // condition is pasted after the table name with one space, so it must be a whole SQL tail
        // or empty. Example: takeCount("user_like", "where good_index = 7") runs "select kindex
        // from user_like where good_index = 7" and returns the number of matching rows; "" counts
        // every row in the table.
        Cursor cursor = db_read.rawQuery("select kindex from " + table_name + " " + condition, null);
        result = cursor.getCount();
        cursor.close();
        return result;
    }

    void addBookmark(Bookmark record)
    {
        ContentValues contentValues = new ContentValues();
        // Only good_index is set; the autoincrement kindex is assigned by SQLite.
        contentValues.put("good_index", record.good_index);
        db_write.insert("user_bookmark", null, contentValues);
    }

    List<Bookmark> searchBookmark(String condition)
    {
        // result is built before the try, so callers always receive a list, empty when nothing
        // matches. rawQuery sits outside the try, so a malformed condition throws to the caller
        // instead of being logged.
        List<Bookmark> result = null;
        Cursor cursor = db_read.rawQuery("select good_index from user_bookmark " + condition, null);
        result = new ArrayList<Bookmark>();
        try
        {
            // moveToFirst returns false on an empty cursor, so the do-while body runs only when at
            // least one row exists.
            if (cursor.moveToFirst())
            {
                do
                {
                    Bookmark record = new Bookmark();
                    record.good_index = cursor.getInt(0);
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            // An exception part way through the walk is logged, and the rows read before it are
            // still returned, so the list can be partial.
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }

    void addVisit(Visit record)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("good_index", record.good_index);
        db_write.insert("user_visit", null, contentValues);
    }

    /**
     * Same walk as searchBookmark, over user_visit; each row becomes a Visit carrying only
     * good_index.
     */
    List<Visit> searchVisit(String condition)
    {
        List<Visit> result = null;
        Cursor cursor = db_read.rawQuery("select good_index from user_visit " + condition, null);
        result = new ArrayList<Visit>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Visit record = new Visit();
                    record.good_index = cursor.getInt(0);
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }

    void addLike(Like record)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("good_index", record.good_index);
        db_write.insert("user_like", null, contentValues);
    }

    void addSublist(Sublist record)
    {
        ContentValues contentValues = new ContentValues();
        // A kindex of 0 means none was given: the column is left out and SQLite picks the next
        // rowid. A non-zero kindex is stored as given; if that kindex already exists, insert hits
        // the primary key, returns -1 without throwing, and the stored row stays unchanged.
        if (record.kindex != 0) contentValues.put("kindex", record.kindex);
        contentValues.put("name", record.name);
        db_write.insert("sublist", null, contentValues);
    }

    List<Sublist> searchSublist(String condition)
    {
        List<Sublist> result = null;
        // Example: a condition of "where kindex = 3" returns at most one Sublist, because kindex
        // is the primary key.
        Cursor cursor = db_read.rawQuery("select kindex, name from sublist " + condition, null);
        result = new ArrayList<Sublist>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Sublist record = new Sublist();
                    record.kindex = cursor.getInt(0);
                    record.name = cursor.getString(1);
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }

    void addPostal(Postal record)
    {
        ContentValues contentValues = new ContentValues();
        // Same kindex rule as addSublist. Every text field here fills a not null column, so a null
        // value makes SQLite reject the whole row.
        if (record.kindex != 0) contentValues.put("kindex", record.kindex);
        contentValues.put("postal_code", record.postal_code);
        contentValues.put("postal", record.postal);
        contentValues.put("phone", record.phone);
        contentValues.put("postal_second", record.postal_second);
        contentValues.put("allei", record.allei);
        contentValues.put("pelak", record.pelak);
        contentValues.put("state", record.state);
        contentValues.put("citi", record.citi);
        contentValues.put("location_index", record.location_index);
        db_write.insert("postal", null, contentValues);
    }

    List<Postal> searchPostal(String condition)
    {
        List<Postal> result = null;
        // The getInt and getString indexes below follow this select list, so adding or reordering
        // a column here means shifting every index after it.
        Cursor cursor = db_read.rawQuery("select kindex, postal_code, postal, phone, postal_second, allei, pelak, state, citi, location_index from postal " + condition, null);
        result = new ArrayList<Postal>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Postal record = new Postal();
                    // state, citi and location_index are integer columns and are read with getInt;
                    // a null there comes back as 0.
                    record.kindex = cursor.getInt(0);
                    record.postal_code = cursor.getString(1);
                    record.postal = cursor.getString(2);
                    record.phone = cursor.getString(3);
                    record.postal_second = cursor.getString(4);
                    record.allei = cursor.getString(5);
                    record.pelak = cursor.getString(6);
                    record.state = cursor.getInt(7);
                    record.citi = cursor.getInt(8);
                    record.location_index = cursor.getInt(9);
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }


    void addBranch(Branch record)
    {
        ContentValues contentValues = new ContentValues();
        // Same kindex rule: 0 lets SQLite assign the id, while any other value keeps the caller's.
        if (record.kindex != 0) contentValues.put("kindex", record.kindex);
        contentValues.put("name", record.name);
        db_write.insert("branch", null, contentValues);
    }

    List<Branch> searchBranch(String condition)
    {
        List<Branch> result = null;
        Cursor cursor = db_read.rawQuery("select kindex, name from branch " + condition, null);
        result = new ArrayList<Branch>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Branch record = new Branch();
                    record.kindex = cursor.getInt(0);
                    record.name = cursor.getString(1);
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }

    void addMaterial(Material record)
    {
        ContentValues contentValues = new ContentValues();
        // Same kindex rule as the other lookup tables.
        if (record.kindex != 0) contentValues.put("kindex", record.kindex);
        contentValues.put("name", record.name);

        db_write.insert("material", null, contentValues);
    }

    void addLocation(Location record)
    {
        ContentValues contentValues = new ContentValues();
        // Same kindex rule; price goes into an integer column.
        if (record.kindex != 0) contentValues.put("kindex", record.kindex);
        contentValues.put("name", record.name);
        contentValues.put("price", record.price);
        db_write.insert("location", null, contentValues);
    }

    List<Location> searchLocation(String condition)
    {
        List<Location> result = null;
        // The select order is kindex, name, price, so price is read from index 2 even though the
        // table declares it before name.
        Cursor cursor = db_read.rawQuery("select kindex, name, price from location " + condition, null);
        result = new ArrayList<Location>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Location record = new Location();
                    record.kindex = cursor.getInt(0);
                    record.name = cursor.getString(1);
                    record.price = cursor.getInt(2);
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }


    void addGood(Good record)
    {
        ContentValues contentValues = new ContentValues();
        // Same kindex rule. name and d1 to d9 fill not null columns, so a null in any of them
        // stops the row from being stored.
        if (record.kindex != 0) contentValues.put("kindex", record.kindex);
        contentValues.put("name", record.name);
        contentValues.put("d1", record.d1);
        contentValues.put("d2", record.d2);
        contentValues.put("d3", record.d3);
        contentValues.put("d4", record.d4);
        contentValues.put("d5", record.d5);
        contentValues.put("d6", record.d6);
        contentValues.put("d7", record.d7);
        contentValues.put("d8", record.d8);
        contentValues.put("d9", record.d9);
        contentValues.put("exists_limit", record.exists_limit);
        contentValues.put("sublist_index", record.sublist_index);
        contentValues.put("price", record.price);
        contentValues.put("is_exists", record.is_exists);
        contentValues.put("material_index", record.material_index);
        contentValues.put("kaliteh_index", record.kaliteh_index);
        // dcount fills the good table's only real column and is read back with getDouble.
        contentValues.put("dcount", record.dcount);
        contentValues.put("discount", record.discount);
        contentValues.put("unit", record.unit);
        contentValues.put("sell_count", record.sell_count);
        contentValues.put("is_new", record.is_new);
        db_write.insert("good", null, contentValues);
    }

    List<Good> searchGood(String condition, boolean loadIcons)
    {
        List<Good> result = null;
        // This select order differs from the create statement; for example, discount is at index
        // 15 here but is the fourth column in the table. The getX indexes below follow this list,
        // not the table layout.
        Cursor cursor = db_read.rawQuery("select kindex, name, d1, d2, d3, d4, d5, d6, d7, d8, d9, exists_limit, sublist_index, price, is_exists, discount, unit, material_index, kaliteh_index, sell_count, dcount, is_new from good " + condition, null);
        result = new ArrayList<Good>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Good record = new Good();
                    record.kindex = cursor.getInt(0);
                    record.name = cursor.getString(1);
                    record.d1 = cursor.getString(2);
                    record.d2 = cursor.getString(3);
                    record.d3 = cursor.getString(4);
                    record.d4 = cursor.getString(5);
                    record.d5 = cursor.getString(6);
                    record.d6 = cursor.getString(7);
                    record.d7 = cursor.getString(8);
                    record.d8 = cursor.getString(9);
                    record.d9 = cursor.getString(10);
                    record.exists_limit = cursor.getInt(11);
                    record.sublist_index = cursor.getInt(12);
                    record.price = cursor.getInt(13);
                    record.is_exists = cursor.getInt(14);
                    record.discount = cursor.getInt(15);
                    record.unit = cursor.getInt(16);
                    record.material_index = cursor.getInt(17);
                    record.kaliteh_index = cursor.getInt(18);
                    record.sell_count = cursor.getInt(19);
                    // Read with getDouble because dcount is a real column; the other numeric
                    // fields come back through getInt.
                    record.dcount = cursor.getDouble(20);
                    record.is_new = cursor.getInt(21);
                    // d1 cannot be null because its column is not null, so this check only skips
                    // empty values. With loadIcons false, no file is touched.
                    if (loadIcons && record.d1.length() > 0)
                    {
                        // Example: a d1 of "a.png" looks for C.PATH + "/good_a.png". A missing
                        // file skips decoding, and decodeFile returns null for a file it cannot
                        // decode. Each matching row decodes a full bitmap on the calling thread,
                        // so large results with icons cost time and memory.
                        File file = new File(C.PATH + "/good_" + record.d1);
                        if (file.exists())
                        {
                            record.icon = BitmapFactory.decodeFile(file.getAbsolutePath());
                        }
                    }
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }

    void addBasket(Basket record)
    {
        ContentValues contentValues = new ContentValues();
        // Same kindex rule; cdate, des, price_end_date and comment fill not null columns and must
        // be non-null for the row to be stored.
        if (record.kindex != 0) contentValues.put("kindex", record.kindex);
        contentValues.put("cdate", record.cdate);
        contentValues.put("des", record.des);
        contentValues.put("price_end_date", record.price_end_date);
        contentValues.put("shipment_kind", record.shipment_kind);
        contentValues.put("branch_index", record.branch_index);
        contentValues.put("price", record.price);
        contentValues.put("shipment", record.shipment);
        contentValues.put("percent", record.percent);
        contentValues.put("postal_index", record.postal_index);
        contentValues.put("location_index", record.location_index);
        contentValues.put("status", record.status);
        contentValues.put("code_price", record.code_price);
        // basket_sum_price, sum_price, dcount and dcount_user fill real columns and are read back
        // with getDouble; the others are integer columns.
        contentValues.put("basket_sum_price", record.basket_sum_price);
        contentValues.put("good_index", record.good_index);
        contentValues.put("unit", record.unit);
        contentValues.put("discount", record.discount);
        contentValues.put("sum_price", record.sum_price);
        contentValues.put("echantillon", record.echantillon);
        contentValues.put("dcount", record.dcount);
        contentValues.put("dcount_user", record.dcount_user);
        contentValues.put("comment", record.comment);
        contentValues.put("code", record.code);
        db_write.insert("basket", null, contentValues);
    }

    List<Basket> searchBasket(String condition)
    {
        List<Basket> result = null;
        // code and comment come last here, at indexes 21 and 22, which is a different order from
        // the create statement and from addBasket; the reads below follow this list.
        Cursor cursor = db_read.rawQuery("select kindex, cdate, des, price_end_date, shipment_kind, branch_index, shipment, percent, postal_index, location_index, status, code_price, basket_sum_price, good_index, unit, price, discount, sum_price, echantillon, dcount, dcount_user, code, comment from basket " + condition, null);
        result = new ArrayList<Basket>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    Basket record = new Basket();
                    // kindex is read back so callers can pass it in a later condition such as
                    // "where kindex = 5".
                    record.kindex = cursor.getInt(0);
                    record.cdate = cursor.getString(1);
                    record.des = cursor.getString(2);
                    record.price_end_date = cursor.getString(3);
                    record.shipment_kind = cursor.getInt(4);
                    record.branch_index = cursor.getInt(5);
                    record.shipment = cursor.getInt(6);
                    record.percent = cursor.getInt(7);
                    record.postal_index = cursor.getInt(8);
                    record.location_index = cursor.getInt(9);
                    record.status = cursor.getInt(10);
                    record.code_price = cursor.getInt(11);
                    record.basket_sum_price = cursor.getDouble(12);
                    record.good_index = cursor.getInt(13);
                    record.unit = cursor.getInt(14);
                    record.price = cursor.getInt(15);
                    record.discount = cursor.getInt(16);
                    record.sum_price = cursor.getDouble(17);
                    record.echantillon = cursor.getInt(18);
                    record.dcount = cursor.getDouble(19);
                    record.dcount_user = cursor.getDouble(20);
                    record.code = cursor.getInt(21);
                    record.comment = cursor.getString(22);
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }

    void addNews(News record)
    {
        ContentValues contentValues = new ContentValues();
        // Same kindex rule; note, des, d1 to d9, data, smalldes and kind fill not null columns.
        if (record.kindex != 0) contentValues.put("kindex", record.kindex);
        contentValues.put("note", record.note);
        contentValues.put("des", record.des);
        contentValues.put("d1", record.d1);
        contentValues.put("d2", record.d2);
        contentValues.put("d3", record.d3);
        contentValues.put("d4", record.d4);
        contentValues.put("d5", record.d5);
        contentValues.put("d6", record.d6);
        contentValues.put("d7", record.d7);
        contentValues.put("d8", record.d8);
        contentValues.put("d9", record.d9);
        contentValues.put("data", record.data);
        contentValues.put("like_count", record.like_count);
        contentValues.put("smalldes", record.smalldes);
        contentValues.put("sublist", record.sublist);
        contentValues.put("sort_index", record.sort_index);
        contentValues.put("kind", record.kind);
        db_write.insert("news", null, contentValues);
    }

    List<News> searchNews(String condition, boolean loadIcons)
    {
        List<News> result = null;
        // Indexes below follow this select list, where data is last at 17 although it is the
        // table's second column.
        Cursor cursor = db_read.rawQuery("select kindex, note, des, d1, d2, d3, d4, d5, d6, d7, d8, d9, smalldes, sort_index, kind, sublist, like_count, data from news " + condition, null);
        result = new ArrayList<News>();
        try
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    News record = new News();
                    record.kindex = cursor.getInt(0);
                    record.note = cursor.getString(1);
                    record.des = cursor.getString(2);
                    record.d1 = cursor.getString(3);
                    record.d2 = cursor.getString(4);
                    record.d3 = cursor.getString(5);
                    record.d4 = cursor.getString(6);
                    record.d5 = cursor.getString(7);
                    record.d6 = cursor.getString(8);
                    record.d7 = cursor.getString(9);
                    record.d8 = cursor.getString(10);
                    record.d9 = cursor.getString(11);
                    record.smalldes = cursor.getString(12);
                    record.sort_index = cursor.getInt(13);
                    record.kind = cursor.getString(14);
                    record.sublist = cursor.getInt(15);
                    record.like_count = cursor.getInt(16);
                    record.data = cursor.getString(17);

                    // As in searchGood, d1 is never null here, so only empty values skip the file
                    // lookup.
                    if (loadIcons && record.d1.length() > 0)
                    {
                        // The "news_" prefix keeps news images apart from good images that share
                        // the same d1 value under C.PATH.
                        File file = new File(C.PATH + "/news_" + record.d1);
                        if (file.exists())
                        {
                            record.icon = BitmapFactory.decodeFile(file.getAbsolutePath());
                        }
                    }
                    result.add(record);
                } while (cursor.moveToNext());
            }
        } catch (Exception e)
        {
            Log.e("message", "error", e);
        }
        cursor.close();
        return result;
    }

}
