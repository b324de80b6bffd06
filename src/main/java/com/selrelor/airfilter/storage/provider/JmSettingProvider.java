/*
 * Stores key/value settings in one SQLite table per JmSettingConfig.DB_NAME constant and serves
 * them through a ContentProvider, keeping an in-memory copy of every table beside the database.
 * onCreate creates any missing tables and loads every row into a per-table map, each guarded by
 * its own lock object. URIs are resolved through JmSettingConfig.uriMatcher and idMap: codes below
 * matchOffset address a whole table, codes above it a single key given by the last path segment.
 * Writes go to the database first and then to the map through CacheWriter, and item queries answer
 * from the map when it holds the key, falling back to SQL otherwise. applyBatch runs its
 * operations in one transaction and then posts OperationSync, which copies inserted keys into the
 * maps.
 */
package com.selrelor.airfilter.storage.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.selrelor.airfilter.storage.JmSettingConfig;
import com.selrelor.airfilter.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JmSettingProvider extends ContentProvider {


    /**
     * Opens the database named jm_airfilter_setting at version 1 and builds every table when the
     * file is first created.
     */
    private final class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "jm_airfilter_setting", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.info("storage.provider", "populating new database");
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            // Going from version 0 to 1 returns quietly. Any other pair of versions is only
            // logged, with oldV reported as 1 when it started at 0, and no table is changed here.
            if (oldV == 0) {
                if (newV == 1) {
                    return;
                }
                oldV = 1;
            }

            Logger.warn("storage.provider",
                    "Upgrading downloads database from version " + oldV + " to " + newV
                            + ", which will destroy all old data");
        }
    }

    /**
     * Assigned in onCreate, which the framework calls before the other provider methods that use
     * it.
     */
    private SQLiteOpenHelper dbHelper = null;

    /**
     * Maps each lower-case table name to a copy of that table's rows. It is filled once in
     * onCreate, and after that the entries change only through CacheWriter and OperationSync.
     */
    private Map<String, Map<String, String>> cache = new HashMap<>();

    /**
     * Holds one lock object per table name, with the same keys as cache. Every change to a table's
     * map, and the equality check in update, synchronizes on it.
     */
    private Map<String,Object> locks=new HashMap<>();

    /**
     * Created without a looper argument, so posted runnables run on the looper of the thread that
     * constructs the provider.
     */
    private Handler handler = new Handler();

    @Override
    public boolean onCreate() {
        /**新建Provider的时候执行*/
        dbHelper = new DbHelper(getContext());
        // Opening the writable database here runs DbHelper.onCreate when the file is new.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int tableCount = countTables(db);
        // This branch runs when fewer tables exist than DB_NAME constants. It also runs on a count
        // of 0 after a failed countTables, which does no harm because createTables keeps existing
        // tables and rows.
        if (JmSettingConfig.DB_NAME.values().length > tableCount) {
            createTables(db);
        }
        /**初始化缓存数据*/
        for (JmSettingConfig.DB_NAME dbname : JmSettingConfig.DB_NAME.values()) {
            // The map and lock are registered below even when loading fails, so every DB_NAME
            // table ends up with entries in cache and locks.
            Map<String, String> tableCache = new HashMap<>();
            Object lock=new Object();
            Cursor cursor = null;
            try {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(dbname.getLowerName());
                // The null projection loads every column, but only key and value are read into the
                // map.
                cursor = qb.query(db, null, null, null, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        tableCache.put(cursor.getString(cursor.getColumnIndex("key")),
                                cursor.getString(cursor.getColumnIndex("value")));
                    }
                }
                Logger.debug("storage.provider", "init " + dbname.getLowerName() + " cache data success");
            } catch (Exception e) {
                // A failed read leaves the rows already put in the map, and the map is still
                // registered after finally.
                Logger.error("storage.provider", "", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            cache.put(dbname.getLowerName(), tableCache);
            locks.put(dbname.getLowerName(),lock);
        }

        return true;
    }

    /**创建表{@param db}*/
    private void createTables(SQLiteDatabase db) {
        // The try wraps the whole loop, so an SQLException on one table also skips every table
        // after it.
        try {
            for (JmSettingConfig.DB_NAME dbname : JmSettingConfig.DB_NAME.values()) {
                String tableName=dbname.getLowerName();
                // Each table has a text primary key declared VARCHAR(64) and a text value. IF NOT
                // EXISTS lets repeated calls leave existing tables and rows untouched.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " ("
                        + "key" + " VARCHAR(64)  PRIMARY KEY, "
                        + "value" + " TEXT)");
            }
        } catch (SQLException ex) {
            Logger.error("storage.provider", "createTable error: ", ex);
        }
    }

    /**统计{@param db}的表个数*/
    private int countTables(SQLiteDatabase db) {
        Cursor cursor = null;
        int num = 0;
        try {
            // Leaves out the android_metadata table that Android adds to each database, so the
            // count compares directly with the number of DB_NAME constants.
            String countSql = "select count(*) as count from sqlite_master "
                    + " where type='table' and name <> 'android_metadata'";
            cursor = db.rawQuery(countSql, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                num = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            Logger.error("storage.provider", "getTableCount error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns 0 when the query fails or yields no row.
        return num;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentProviderResult[] results = new ContentProviderResult[0];
        try {
            db.beginTransaction();
            // super.applyBatch calls this provider's insert, update and delete for each operation
            // on the same connection, so their writes join this transaction and fill the maps as
            // they go.
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            // Posted before endTransaction commits, it runs later on the handler's thread.
            handler.post(new OperationSync(operations, results));
        } catch (Exception e) {
            // Any failure, including OperationApplicationException, is logged and thrown on; the
            // transaction is rolled back. The writes already made put their values in the cache,
            // so the tables the batch touched are read from the database again.
            Logger.error("storage.provider", "", e);
            for (ContentProviderOperation operation : operations) {
                new CacheWriter(true, operation.getUri().getPathSegments().get(0), null, "").run();
            }
            throw e;
        } finally {
            // Guards endTransaction so it is called only while a transaction is open, for instance
            // not when beginTransaction itself threw.
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        return results;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = JmSettingConfig.uriMatcher.match(uri);
        JmSettingConfig.DB_NAME dbname = JmSettingConfig.idMap.get(match);
        if (dbname != null) {
            // Only collection URIs accept bulk inserts, and each row's key comes from its values.
            if (match < JmSettingConfig.matchOffset) {
                String table = dbname.getLowerName();
                // All rows share one transaction.
                db.beginTransaction();
                try {
                    int numValues = values.length;
                    for (int i = 0; i < numValues; i++) {
                        ContentValues value = values[i];
                        ContentValues row = new ContentValues();
                        copyValue("key", value, row);
                        copyValue("value", value, row);
                        // db.insert returns -1 when a row can't be stored, for instance when its
                        // key already exists. The loop stops there, but the transaction is still
                        // marked successful, so earlier rows are committed. For example, three
                        // values whose second key is taken insert the first row, stop, and return
                        // 1.
                        if (db.insert(table, null, row) < 0) {
                            break;
                        } else {
                            numInserted++;
                            // The map is updated row by row before the transaction commits.
                            new CacheWriter(table, row.getAsString("key"),
                                    row.getAsString("value")).run();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Observers are notified only when at least one row went in.
                if (numInserted > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            } else {
                Logger.error("storage.provider", "bulkInsert unknown URI(1): " + uri);
            }
        } else {
            Logger.error("storage.provider", "bulkInsert unknown URI(2): " + uri);
        }
        return numInserted;
    }

    /**
     * Copies the entry only when oldValues holds a non-null value for key, so an absent or null
     * entry is left out of newValues.
     */
    private void copyValue(String key, ContentValues oldValues, ContentValues newValues) {
        String value = oldValues.getAsString(key);
        if (value != null) {
            newValues.put(key, TextUtils.isEmpty(value) ? "" : value);
        }
    }

    /**
     * sqlEscapeString wraps the string in single quotes and doubles any quote inside it, so O'x
     * becomes 'O''x' and can be placed straight into a WHERE clause.
     */
    private String quote(String str) {
        return DatabaseUtils.sqlEscapeString(str);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor ret = null;
        int match = JmSettingConfig.uriMatcher.match(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        JmSettingConfig.DB_NAME dbname = JmSettingConfig.idMap.get(match);
        if (dbname != null) {
            qb.setTables(dbname.getLowerName());
        } else {
            Logger.error("storage.provider", "query unknown URI(2): " + uri);
            return ret;
        }

        // The last path segment is the key for item URIs and the table name otherwise.
        String key=uri.getLastPathSegment();
        if (match > JmSettingConfig.matchOffset) {
            if (TextUtils.isEmpty(key)) {
                Logger.error("storage.provider", "query unknown URI(1): " + uri);
                return ret;
            } else {
                Map<String,String> tableCache=cache.get(dbname.getLowerName());
                // On a cache hit the result is a one-row cursor with just key and value, whatever
                // projection, selection or sort order was asked for, and it has no notification
                // URI. For example, a map {mode=auto} and a URI ending in mode give one row (mode,
                // auto).
                if(tableCache!=null&&tableCache.containsKey(key)){
                    /**获取缓存数据并返回*/
                    MatrixCursor cachedCursor=new MatrixCursor(new String[]{"key","value"});
                    ret=cachedCursor;
                    cachedCursor.addRow(new Object[]{key,tableCache.get(key)});
                    Logger.debug("storage.provider","get cache data success");
                    return ret;
                }else{
                    /**缓存中没有数据，从数据库查询*/
                    qb.appendWhere("key" + "=");
                    // On a miss, the query builder combines this key condition with any caller
                    // selection using AND.
                    qb.appendWhere(quote(key));
                }
            }
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Collection URIs arrive here with no key condition, so the caller's selection, arguments
        // and sort order apply to the whole table.
        ret = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if (ret != null) {
            Logger.debug("storage.provider","get db data success");
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            Logger.error("storage.provider", "query failed with uri" + uri);
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        int match = JmSettingConfig.uriMatcher.match(uri);
        // Codes below matchOffset get the directory MIME type, and all others get the single-item
        // type.
        return match < JmSettingConfig.matchOffset ? "vnd.android.cursor.dir/vnd.selrelor.airfilter.settingprovider"
                : "vnd.android.cursor.item/vnd.selrelor.airfilter.settingprovider";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri ret = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        int match = JmSettingConfig.uriMatcher.match(uri);
        JmSettingConfig.DB_NAME dbname = JmSettingConfig.idMap.get(match);
        if (dbname != null) {
            // Only collection URIs accept inserts; the key is taken from the values, not from the
            // URI.
            if (match < JmSettingConfig.matchOffset) {

                String table = dbname.getLowerName();
                copyValue("key", initialValues, values);
                copyValue("value", initialValues, values);
                // With no conflict algorithm given, an existing key makes insert return -1, and
                // then nothing is written to the map.
                long rowId = db.insert(table, null, values);
                if (rowId != -1) {
                    new CacheWriter(table, values.getAsString("key"), values
                            .getAsString("value")).run();
                    // The returned URI ends in the row id that insert reported, not in the key.
                    ret = Uri.parse(uri + "/" + rowId);
                    ContentResolver resolver = getContext().getContentResolver();
                    if (resolver != null) {
                        resolver.notifyChange(uri, null);
                    }
                } else {
                    Logger.error("storage.provider",
                            String.format("couldn't insert into %s table, key=%s, value=%s", table,
                                    initialValues.getAsString("key"), initialValues.getAsString("value")));
                }
            } else {
                Logger.error("storage.provider", "insert unknown URI(1): " + uri);
            }
        } else {
            Logger.error("storage.provider", "insert unknown URI(2): " + uri);
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = JmSettingConfig.uriMatcher.match(uri);
        JmSettingConfig.DB_NAME dbname = JmSettingConfig.idMap.get(match);
        int count = 0;
        if (dbname != null) {
            String table = dbname.getLowerName();
            String key=uri.getLastPathSegment();
        /*
         * Note: If we need to implement WHERE clause, add concatenate
		 * selection, selectionArgs and KEY where to one WHERE clause.
		 */
            String where = "";
            // For a collection URI where stays empty, so every row is deleted, and the table's
            // whole cache with them.
            if (match > JmSettingConfig.matchOffset) {
                if (TextUtils.isEmpty(key)) {
                    Logger.error("storage.provider", "delete unknown URI(1): " + uri);
                    return count;
                } else {
                    where = " ( " + "key" + "="
                            + quote(key) + " ) ";
                }
            }
            try {
                // For an item URI, where holds the condition key='…' with the key escaped by
                // quote.
                count = db.delete(table, where, selectionArgs);
                // Runs even when count is 0; for an item URI only that key leaves the map.
                new CacheWriter(true,table,match > JmSettingConfig.matchOffset ? key : null,"").run();
                getContext().getContentResolver().notifyChange(uri, null);
            } catch (Exception e) {
                // The exception is logged without its stack trace, and count keeps the value it
                // had, which is 0 if db.delete itself threw.
                Logger.error("storage.provider", String.format(Locale.ENGLISH, "couldn't delete %s table", table));
            }
        } else {
            Logger.error("storage.provider", "delete unknown URI(2): " + uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues newValues = new ContentValues();
        int match = JmSettingConfig.uriMatcher.match(uri);
        JmSettingConfig.DB_NAME dbname = JmSettingConfig.idMap.get(match);
        int count = 0;
        if (dbname != null) {
            String table = dbname.getLowerName();
            String key=uri.getLastPathSegment();
        /*
         * Note: If we need to implement WHERE clause, add concatenate
		 * selection, selectionArgs and KEY where to one WHERE clause.
		 */
            if (match > JmSettingConfig.matchOffset) {
                // Only item URIs are updated; collection URIs reach the error log below and return
                // 0.
                if (TextUtils.isEmpty(key)) {
                    Logger.error("storage.provider", "update unknown URI(1): " + uri);
                    return count;
                }
                // Only "value" is copied. A key inside values and the caller's selection are
                // ignored, so the URI's key alone picks the row.
                copyValue("value", values, newValues);
                Map<String,String> tableCache=cache.get(table);
                if(tableCache!=null&&locks.get(table)!=null){
                    synchronized(locks.get(table)){
                        // TextUtils.equals treats two nulls as equal. When the map already holds
                        // the new value, 1 is returned without touching the database. For example,
                        // with {mode=auto} a value of auto returns 1 at once, while sleep goes on
                        // to db.update.
                        if(TextUtils.equals(tableCache.get(key),newValues.getAsString("value"))){
                            Logger.debug("storage.provider","the update data same of cache data");
                            return 1;
                        }
                    }
                }

                // count is the number of changed rows. It is 0 when no row has the key, and then
                // the map is left alone.
                count = db.update(table, newValues, "(" + "key" + "="
                        + quote(key) + ")", null);
                if (count > 0) {
                    new CacheWriter(table,key,newValues.getAsString("value")).run();

                } else {
                    Logger.error("storage.provider", String.format(Locale.ENGLISH, "couldn't update %s table", table));
                }
            } else {
                Logger.error("storage.provider", "update unknown URI(2): " + uri);
            }
        } else {
            Logger.error("storage.provider", "update unknown URI(3): " + uri);
        }
        return count;
    }


    /**
     * Applies one change to a table's map under that table's lock. Most callers call run directly,
     * so the change happens on the calling thread before the caller returns.
     */
    private class CacheWriter implements Runnable{

        private String table;

        private String key;

        private String value;

        private boolean delete;



        /**
         * delete true removes the key (every key when it is null), and value is then ignored. The
         * three-argument constructor leaves delete false, which means put.
         */
        CacheWriter(boolean delete,String table,String key,String value){
            this.delete=delete;
            this.table=table;
            this.key=key;
            this.value=value;
        }

        CacheWriter(String table,String key,String value){
            this.table=table;
            this.key=key;
            this.value=value;
        }

        @Override
        public void run() {
            /**对该table进行缓存更新*/
            Map<String,String> tableCache=cache.get(table);
            // A table with no map or lock registered in onCreate is skipped, and nothing changes.
            if(tableCache!=null&&locks.get(table)!=null){
                /**修改需要加锁*/
                synchronized(locks.get(table)){
                    // A null key with delete clears the whole table map. A delete with a key
                    // removes just that key, and otherwise the key is put with its value.
                    if(delete&&key==null){
                        tableCache.clear();
                    }else if(delete){
                        tableCache.remove(key);
                    }else{
                        tableCache.put(key,value);
                        Logger.debug("storage.provider","put cache data success, key="+key+", value="+value);
                    }
                }
            }
        }
    }

    /**
     * For each operation whose resolved values carry a "key", puts that key and its value into the
     * map of the table named by the URI's first path segment.
     */
    private class OperationSync implements Runnable{

        private ArrayList<ContentProviderOperation> operations;

        private ContentProviderResult[] results;

        OperationSync(ArrayList<ContentProviderOperation> operations,ContentProviderResult[] results){
            this.operations=operations;
            this.results=results;
        }

        @Override
        public void run() {
            if(operations!=null){
                int size=operations.size();
                for(int i=0;i<size;i++){
                    ContentProviderOperation operation=operations.get(i);
                    // The table is the first path segment of both collection and item URIs.
                    String table=operation.getUri().getPathSegments().get(0);
                    Map<String,String> tableCache=cache.get(table);
                    if(tableCache!=null&&locks.get(table)!=null){
                        // Fills in values that refer to earlier results using index i, so results
                        // must line up with operations position by position.
                        ContentValues value=operation.resolveValueBackReferences(results,i);
                        // Deletes and item updates carry no key; delete and update already wrote
                        // their change to the cache.
                        if(value==null||!value.containsKey("key")){
                            continue;
                        }
                        Object lock=locks.get(table);
                        synchronized(lock){
                            // The value is put as given, without going through copyValue, and is
                            // null when the operation carried no "value".
                            tableCache.put(value.getAsString("key"),value.getAsString("value"));
                        }
                    }
                }
            }
        }
    }
}
