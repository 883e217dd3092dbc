/*
 * Stores each finished test as one row of a five-column text table in tests.db and reads the rows
 * back as TestEntity objects. SQLiteOpenHelper opens the file on first use and calls onCreate
 * once, when the database has no schema yet.
 */
package com.dalvivik.app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved tests in the app's own SQLite database; every call runs on the caller's thread.
 */
public class TestRepository extends SQLiteOpenHelper {

    public TestRepository(Context context) {
        super(context, "tests.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tests (testName TEXT, merit TEXT, score TEXT, testQue TEXT, timestamp TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The keys must match the column names in onCreate; a null field of the TestEntity becomes SQL
     * NULL.
     */
    public void insertTest(TestEntity test) {
        ContentValues values = new ContentValues();
        values.put("testName", test.getTestName());
        values.put("merit", test.getMerit());
        values.put("score", test.getScore());
        values.put("testQue", test.getTestQue());
        values.put("timestamp", test.getTimestamp());
        getWritableDatabase().insert("tests", null, values);
    }

    /**
     * All saved tests, oldest first.
     */
    public List<TestEntity> getTestList() {
        List<TestEntity> tests = new ArrayList<>();
        // rowid rises with each insert, so this gives insertion order; the column indexes read
        // below follow this SELECT's order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT testName, merit, score, testQue, timestamp FROM tests ORDER BY rowid", null);
        while (cursor.moveToNext()) {
            tests.add(new TestEntity(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        return tests;
    }

    public void deleteAllTests() {
        // A null where clause removes every row but keeps the table.
        getWritableDatabase().delete("tests", null, null);
    }
}
