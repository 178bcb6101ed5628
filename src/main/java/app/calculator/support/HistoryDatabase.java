/*
 * Keeps calculator history rows holding formula, result and error text in one SQLite table, and
 * trims it to 20 rows after each insert. The constructor only stores the context. Each public
 * method opens the database, does its work and closes it again, so the helper and database fields
 * are live only within one call. Reads return a list of column-name-to-string maps with the
 * largest id first.
 */
package app.calculator.support;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryDatabase {

    private Context context;
    private HistoryOpenHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * The field is set to null so the next openDatabase builds a fresh helper.
     */
    private void closeDatabase() {
        if (database != null && database.isOpen()) {
            dbHelper.close();
            database = null;
        }
    }

    /**
     * Schema version 1; onCreate makes the history table the first time the database file is
     * opened.
     */
    private class HistoryOpenHelper extends SQLiteOpenHelper {

        public HistoryOpenHelper(Context context) {
            super(context, "calculator.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "create table history (id integer PRIMARY KEY, formula text, result text, error text)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {
                String sql = "DROP TABLE IF EXISTS history";
                db.execSQL(sql);
                onCreate(db);
            } else {
                onCreate(db);
            }
        }
    }

    private HistoryDatabase openDatabase() {

        // Reopens only when there is no open handle, so a call never replaces a connection that is
        // still in use.
        if (database == null || !database.isOpen()) {

            dbHelper = new HistoryOpenHelper(context);
            database = dbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Turns every row into a map keyed by column name, with each value read through getString, so
     * the numeric id comes back as text and SQL NULL comes back as null. An empty cursor gives an
     * empty list.
     */
    private ArrayList toList(Cursor cursor) {
        cursor.moveToFirst();
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < cursor.getCount(); i++) {
            HashMap map = new HashMap();
            for (int j = 0; j < cursor.getColumnCount(); ++j) {
                map.put(cursor.getColumnName(j), cursor.getString(j));
            }
            arrayList.add(map);
            cursor.moveToNext();
        }
        return arrayList;
    }


    public HistoryDatabase(Context c) {
        this.context = c;
    }

    public long clearHistory() {
        this.openDatabase();
        // A null where clause deletes every row; the return value is the number of rows removed.
        long rc = database.delete("history", null, null);
        this.closeDatabase();
        return rc;
    }

    public ArrayList getHistory() {
        this.openDatabase();
        String tableName = "history";
        String[] columns = new String[]{"id", "formula", "result", "error"};
        Cursor cursor = database.query(tableName, columns, null, null, null, null, "id desc");
        ArrayList rc = toList(cursor);
        cursor.close();
        this.closeDatabase();
        return rc;
    }

    public long addHistory(String formula, String result, String error) {
        this.openDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("formula", formula);
        contentValues.put("result", result);
        contentValues.put("error", error);
        // insert returns the new row id, or -1 if the insert failed.
        long rc = database.insert("history", null, contentValues);

        String tableName = "history";
        String[] columns = new String[]{"id"};
        // Ascending order puts the smallest id in position 0, and that row is the one deleted.
        Cursor cursor = database.query(tableName, columns, null, null, null, null, "id asc");

        // drop the oldest entry once more than 20 are stored
        if (cursor.getCount() > 20) {
            cursor.moveToFirst();
            database.delete("history", "id="+cursor.getString(0), null);
        }
        cursor.close();

        this.closeDatabase();
        return rc;
    }
}
