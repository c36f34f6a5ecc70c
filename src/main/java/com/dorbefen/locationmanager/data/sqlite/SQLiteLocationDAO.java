/*
 * Stores location records in an SQLite table and reads them back as LocationModel objects, through
 * one writable handle from DatabaseHelper that is reopened whenever it is found closed. Every
 * query and update first gets the handle from dbh() and then locks on that handle object, so calls
 * from different threads through the same handle run one at a time. The reads in allWithLocking
 * and first set one column to 1 on the rows they return, the unlock methods set a column to 0, and
 * both getContentValues methods write 0. After a successful insert, each persist method calls
 * shrink when the settings give a non-negative limit. Table names, column keys and SQL fragments
 * come from decrypt at run time, which runs a 128-bit AES block cipher (tables built by
 * initTables) over the text, keyed partly by the name of a frame on the current stack.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteLocationDAO implements LocationDAO {
    /**
     * Decoded while the class loads; cipherTables has no initializer and is still null then, so
     * this first decrypt call also runs initTables.
     */
    private static final String TAG = decrypt(GeofenceDAO$GeofenceDAO.unlock(""));
    /**
     * Slot layout: 0 the S-box bytes, 1 to 4 the four rotated round tables, 5 the 44 expanded
     * round-key words, 6 the four-word mask, 7 a boxed Integer stack depth written by
     * findCallerIndex.
     */
    private static Object[] cipherTables;
    /**
     * Null until dbh() first succeeds; replaced whenever dbh() finds it closed.
     */
    private SQLiteDatabase _dbh;
    private Context context;

    public SQLiteLocationDAO(Context context) {
        this.context = context;
        // Opening the handle here means an open failure is logged as soon as the DAO is
        // constructed.
        dbh();
    }

    /**
     * Reopens when the field is null or the handle is closed, for example after close(). If
     * opening throws SQLiteCantOpenDatabaseException the error is logged and the old field value,
     * which may be null or closed, is returned.
     */
    private SQLiteDatabase dbh() {
        if (this._dbh == null || !this._dbh.isOpen()) {
            try {
                this._dbh = DatabaseHelper.getInstance(this.context).getWritableDatabase();
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
            } catch (SQLiteCantOpenDatabaseException e) {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))), e);
                e.printStackTrace();
            }
        }
        return this._dbh;
    }

    @Override
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        SQLiteDatabase db = dbh();
        Cursor c = null;
        // Locking on the handle object serializes this read with every other method here, since
        // all of them lock the object dbh() returns.
        synchronized (db) {
            try {
                c = db.query(false, decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, null, null, null, null, decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + Settings.getLocationsOrderDirection(), null);
                while (c.moveToNext()) {
                    locations.add(hydrate(c));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return locations;
    }

    @Override
    public List<LocationModel> allWithLocking(Integer limit) {
        List<LocationModel> locations = new ArrayList<>();
        SQLiteDatabase db = dbh();
        Cursor c = null;
        String limitStr = null;
        if (limit > 0) {
            limitStr = limit.toString();
        }
        synchronized (db) {
            try {
                c = db.query(false, decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, null, null, decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + Settings.getLocationsOrderDirection(), limitStr);
                List<Integer> ids = new ArrayList<>();
                while (c.moveToNext()) {
                    // Column 0 is read as the row id; the update below selects rows only by these
                    // ids.
                    ids.add(c.getInt(0));
                    locations.add(hydrate(c));
                }
                ContentValues values = new ContentValues();
                values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), 1);
                StringBuilder sb = new StringBuilder();
                // The WHERE clause is a decoded prefix, the ids joined with a decoded separator,
                // and a decoded suffix. The ids come from getInt, so only integer text is spliced
                // into the SQL.
                sb.append(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))).append(TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), ids)).append(decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
                int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), values, sb.toString(), null);
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + rows + decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
                if (c != null) {
                    c.close();
                }
            } catch (Throwable th) {
                if (c != null) {
                    c.close();
                }
                throw th;
            }
        }
        return locations;
    }

    @Override
    @Nullable
    public LocationModel first() {
        SQLiteDatabase db = dbh();
        Cursor cursor = null;
        synchronized (db) {
            try {
                cursor = db.query(false, decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, null, null, decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + Settings.getLocationsOrderDirection(), decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
                if (cursor.moveToFirst()) {
                    LocationModel l = hydrate(cursor);
                    ContentValues values = new ContentValues();
                    values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), 1);
                    // The row's id is appended directly to a decoded prefix to form the WHERE
                    // clause.
                    int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), values, decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + l.id, null);
                    TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + rows + decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
                    if (cursor != null) {
                        cursor.close();
                    }
                    return l;
                }
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
    }

    @Override
    public boolean unlock(LocationModel model) {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            // Calling setTransactionSuccessful before endTransaction commits the update; without
            // it, endTransaction would roll it back.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), 0);
            int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), values, decrypt(GeofenceDAO$GeofenceDAO.unlock("")), new String[]{model.id.toString()});
            db.setTransactionSuccessful();
            db.endTransaction();
            TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + model.getUUID()));
            return rows == 1;
        }
    }

    @Override
    public boolean unlock(List<LocationModel> locationModels) {
        boolean unlocked;
        SQLiteDatabase db = dbh();
        List<Object> ids = new ArrayList<>();
        for (LocationModel m : locationModels) {
            ids.add(m.id);
        }
        ContentValues values = new ContentValues();
        values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), 0);
        synchronized (db) {
            db.beginTransaction();
            StringBuilder sb = new StringBuilder();
            // Built the same way as in allWithLocking: decoded prefix, the ids joined with a
            // decoded separator, and a decoded suffix.
            sb.append(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))).append(TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), ids)).append(decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
            int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), values, sb.toString(), null);
            if (rows == locationModels.size()) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + rows + decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
                unlocked = true;
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + rows + decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
                unlocked = false;
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return unlocked;
    }

    @Override
    public boolean unlock() {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), 0);
            int rows = db.update(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), values, null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return rows >= 0;
        }
    }

    @Override
    public boolean persist(TSLocation tsLocation) {
        SQLiteDatabase db = dbh();
        try {
            // Values are built before taking the lock, so the rendering in getContentValues runs
            // outside the synchronized section.
            ContentValues values = getContentValues(tsLocation);
            long id = -1;
            synchronized (db) {
                db.beginTransaction();
                id = db.insert(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, values);
                // This is logged before id is checked, so it also appears when the insert failed.
                TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + tsLocation.getUUID()));
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            if (id <= -1) {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + id));
                return false;
            }
            int max = Settings.getMaxRecordsToPersist();
            if (max < 0) {
                return true;
            }
            shrink(max);
            return true;
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String persist(JSONObject json) {
        SQLiteDatabase db = dbh();
        long id = -1;
        ContentValues values = getContentValues(json);
        // A new random UUID is generated on every call, so persisting the same JSON twice stores
        // two different values in this column.
        String uuid = String.valueOf(UUID.randomUUID());
        values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), uuid);
        synchronized (db) {
            db.beginTransaction();
            id = db.insert(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (id <= -1) {
            TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + id));
            return null;
        }
        TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + uuid));
        int max = Settings.getMaxRecordsToPersist();
        if (max >= 0) {
            shrink(max);
        }
        return uuid;
    }

    /**
     * Deletes the rows matched by a clause built around max, in its own transaction. Because this
     * runs after the insert's transaction has been committed, a failure here never removes the new
     * row.
     */
    public void shrink(int max) {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + max));
            StringBuilder sb = new StringBuilder();
            sb.append(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))).append(max).append(decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
            db.delete(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), sb.toString(), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public void prune(int days) {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            TSLog.logger.debug(TSLog.info(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + days + decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
            StringBuilder sb = new StringBuilder();
            sb.append(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))).append(days).append(decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
            db.delete(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), sb.toString(), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean destroy(LocationModel model) {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            int rowsAffected = db.delete(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), decrypt(GeofenceDAO$GeofenceDAO.unlock("")), new String[]{model.id.toString()});
            if (rowsAffected == 1) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + model.getUUID()));
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + model.getUUID()));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            return rowsAffected == 1;
        }
    }

    @Override
    public void destroyAll(List<LocationModel> locationModels) {
        SQLiteDatabase db = dbh();
        List<Object> ids = new ArrayList<>();
        for (LocationModel m : locationModels) {
            ids.add(m.id);
        }
        synchronized (db) {
            db.beginTransaction();
            StringBuilder sb = new StringBuilder();
            sb.append(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))).append(TextUtils.join(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), ids)).append(decrypt(GeofenceDAO$GeofenceDAO.unlock("")));
            int rowsAffected = db.delete(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), sb.toString(), null);
            if (rowsAffected == locationModels.size()) {
                TSLog.logger.debug(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + rowsAffected + decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
                for (LocationModel l : locationModels) {
                    l.destroyed = true;
                }
            } else {
                TSLog.logger.error(TSLog.error(decrypt(GeofenceDAO$GeofenceDAO.unlock("")) + rowsAffected + decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    @Override
    public boolean clear() {
        SQLiteDatabase db = dbh();
        synchronized (db) {
            db.beginTransaction();
            db.delete(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), null, null);
            db.setTransactionSuccessful();
            db.endTransaction();
            return true;
        }
    }

    @Override
    public int count() {
        int size;
        SQLiteDatabase db = dbh();
        Cursor cursor = null;
        String SQL_COUNT = decrypt(GeofenceDAO$GeofenceDAO.unlock(""));
        synchronized (db) {
            try {
                cursor = db.rawQuery(SQL_COUNT, null);
                cursor.moveToFirst();
                size = cursor.getInt(0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return size;
    }

    @Override
    public void close() {
        if (this._dbh != null && this._dbh.isOpen()) {
            TSLog.logger.info(TSLog.ok(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
            this._dbh.close();
        }
    }

    /**
     * Looks up four columns by name on the cursor's current row, one int and three strings, and
     * passes them to LocationModel together with this DAO. The cursor must already be positioned
     * on a row.
     */
    private LocationModel hydrate(Cursor c) {
        return new LocationModel(this, c.getInt(c.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO.unlock("")))), c.getString(c.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO.unlock("")))), c.getString(c.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO.unlock("")))), c.getString(c.getColumnIndex(decrypt(GeofenceDAO$GeofenceDAO.unlock("")))));
    }

    /**
     * Puts the full JSON text, one string field read from the JSON, and 0. If that field is
     * missing, getString throws JSONException, which is logged; the values then hold only the JSON
     * text, and the caller inserts them anyway.
     */
    private ContentValues getContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        try {
            values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), json.toString());
            values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), json.getString(decrypt(GeofenceDAO$GeofenceDAO.unlock(""))));
            values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), 0);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
        }
        return values;
    }

    /**
     * Stores the rendered JSON, the UUID, the timestamp and a 0, with no exception handling.
     */
    private ContentValues getContentValues(TSLocation location) {
        ContentValues values = new ContentValues();
        values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), location.renderJson().toString());
        values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), location.getUUID());
        values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), location.getTimestamp());
        values.put(decrypt(GeofenceDAO$GeofenceDAO.unlock("")), 0);
        return values;
    }

    /**
     * Rotating 0x11223344 right by 8 gives 0x44112233. initTables uses this to move the low byte
     * of a little-endian word to the top.
     */
    private static final int rotateRight(int value, int places) {
        return (value << (32 - places)) | (value >>> places);
    }

    /**
     * Replaces each of the four bytes of value with its table entry, low byte first, and
     * reassembles the word. The top entry is not masked with 255, but shifting it left by 24 drops
     * any sign bits, so the result is the same.
     */
    private static final int subWord(byte[] word, int value) {
        int result = word[14] << 16;
        try {
            result = (word[value & 255] & 255) | ((word[(value >> 8) & 255] & 255) << 8) | ((word[(value >> 16) & 255] & 255) << 16) | (word[(value >> 24) & 255] << 24);
            return result;
        } catch (Exception e) {
            try {
                return word[value & 127] >> 8;
            } catch (Exception e2) {
                return result;
            }
        }
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // Multiplies power by 3 in GF(2^8) modulo 283 (0x11B): power<<1 doubles it, and
            // (power>>>7)*283 reduces it when bit 7 was set. Traced from 1, this gives 1, 3, 5,
            // 15, 17, and powers[0..254] covers all 255 nonzero bytes.
            power ^= (power << 1) ^ ((power >>> 7) * 283);
        }
        // Zero has no multiplicative inverse and never appears in powers, so its entry is set
        // directly to the affine constant 99.
        sbox[0] = 99;
        try {
            for (int i = 0; i < 255; i++) {
                // Since 3^255 equals 1, powers[255 - i] is the inverse of powers[i]; for i = 0
                // both are 1.
                int inverse = powers[255 - i];
                // Copying the byte into bits 8 to 15 makes each right shift act as a byte
                // rotation. XOR of the four rotations with 99 is the AES affine map. For input 1:
                // 0x101 ^ 0x10 ^ 8 ^ 4 ^ 2 ^ 0x63 gives 0x17C, and the byte cast keeps 0x7C.
                int doubled = inverse | (inverse << 8);
                sbox[powers[i]] = (byte) (doubled ^ ((doubled >> 4) ^ (doubled >> 5) ^ (doubled >> 6) ^ (doubled >> 7)) ^ 99);
            }
            for (int i = 0; i < 256; i++) {
                int s = sbox[i] & 255;
                int s2 = (s << 1) ^ ((s >>> 7) * 283);
                // The column packs 2s, s, s, 3s from the low byte up. table1 to table3 hold that
                // word rotated left by 8, 16 and 24 bits, so one lookup per state byte covers
                // SubBytes, ShiftRows and MixColumns together.
                int column = ((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2;
                table0[i] = column;
                table1[i] = (column << 8) | (column >>> 24);
                table2[i] = (column << 16) | (column >>> 16);
                table3[i] = (column << 24) | (column >>> 8);
            }
            int roundConstant = 1;
            for (int i = 0; i < 30; i++) {
                roundConstants[i] = roundConstant;
                // Doubling in GF(2^8) gives 1, 2, 4 up to 128, then 27. Key expansion with four
                // key words reads only the first ten entries.
                roundConstant = (roundConstant << 1) ^ ((roundConstant >>> 7) * 283);
            }
        } catch (Exception e) {
            // tables stay as far as they were filled
        }
        // placeholder key
        byte[] keyBytes = new byte[16];
        int keyWords = 4;
        // Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        try {
            int word = 0;
            for (int offset = 0; offset < 16; offset += 4) {
                // Bytes are loaded little-endian, so the first byte of each group becomes the low
                // byte, matching how the cipher extracts bytes with & 255 first. The index
                // expression reduces to word itself.
                roundKeys[(word >> 2) * 4 + (word & 3)] = (keyBytes[offset] & 255) | ((keyBytes[offset + 1] & 255) << 8) | ((keyBytes[offset + 2] & 255) << 16) | (keyBytes[offset + 3] << 24);
                word++;
            }
        } catch (Exception e) {
            // key expansion continues with the words loaded so far
        }
        try {
            int total = (rounds + 1) << 2;
            for (int i = keyWords; i < total; i++) {
                int temp = roundKeys[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                // Every fourth word is rotated right by 8, which on a little-endian word is the
                // AES RotWord step, then passed through subWord and XORed with a round constant; i
                // = 4 uses roundConstants[0], which is 1.
                if (i % keyWords == 0) {
                    temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[(i / keyWords) - 1];
                } else if (keyWords > 6 && i % keyWords == 4) {
                    temp = subWord(sbox, temp);
                }
                // Each new word is the word four positions back XOR temp, which fills indices 4
                // through 43.
                roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[((i - keyWords) >> 2) * 4 + ((i - keyWords) & 3)] ^ temp;
            }
        } catch (Exception e) {
            // round keys stay as far as they were expanded
        }
        // placeholder key mask
        int[] keyMask = new int[]{0, 0, 0, 0};
        // cipherTables is assigned before findCallerIndex runs, because that method writes slot 7
        // of this same array.
        Object[] tables = new Object[8];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = keyMask;
        cipherTables = tables;
        findCallerIndex();
    }

    /** Stores in cipherTables[7] the stack depth of the frame whose class and method name hash to a fixed value. */
    private static final void findCallerIndex() {
        try {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int callerHash = 1065097686;
            // The scan starts at index 1. decrypt later reads the frame at this same index from
            // its own stack, so the frame used there depends on the call chain that leads to
            // decrypt.
            for (int i = 1; i < stackTrace.length; i++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(stackTrace[i].getClassName()).append(stackTrace[i].getMethodName());
                } catch (Exception e) {
                    // If reading a frame's names fails, depth 4 is recorded, but the finally check
                    // still runs and can overwrite it.
                    cipherTables[7] = 4;
                } finally {
                    if (builder.toString().hashCode() == callerHash) {
                        cipherTables[7] = i;
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // If reading the stack itself fails, depth 3 is recorded.
            cipherTables[7] = 3;
        }
    }

    /** Decodes a string with an AES-based keystream keyed by the name of the frame at the stored stack depth. */
    static final String decrypt(String s) {
        if (cipherTables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The keystream depends on this hash of the class name plus the method name. Moving a
        // decrypt call into a different method or class can therefore change the decoded text.
        int hashCode = (stackTrace[((Integer) cipherTables[7]).intValue()].getClassName() + stackTrace[((Integer) cipherTables[7]).intValue()].getMethodName()).hashCode();
        int[] keyMask = (int[]) cipherTables[6];
        // The hash XORed with each mask word forms the first 128-bit input block.
        int block0 = hashCode ^ keyMask[0];
        int block1 = hashCode ^ keyMask[1];
        int block2 = hashCode ^ keyMask[2];
        int block3 = hashCode ^ keyMask[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        char[] chars = s.toCharArray();
        try {
            int length = chars.length;
            int i = 0;
            while (i < length) {
                if (i % 8 == 0) {
                    // encrypt the previous block to get the next eight keystream chars
                    int s0 = block0 ^ roundKeys[0];
                    int s1 = block1 ^ roundKeys[1];
                    int s2 = block2 ^ roundKeys[2];
                    int s3 = block3 ^ roundKeys[3];
                    int round;
                    // Each pass runs two full rounds, using the keys at round and at round + 4.
                    // Passes at 4, 12, 20 and 28 give eight rounds and leave round at 36.
                    for (round = 4; round < 36; round += 8) {
                        int t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                        int t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                        int t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                        int t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                        int next = round + 4;
                        s0 = table0[t0 & 255] ^ table1[(t1 >> 8) & 255] ^ table2[(t2 >> 16) & 255] ^ table3[t3 >>> 24] ^ roundKeys[next];
                        s1 = table0[t1 & 255] ^ table1[(t2 >> 8) & 255] ^ table2[(t3 >> 16) & 255] ^ table3[t0 >>> 24] ^ roundKeys[next + 1];
                        s2 = table0[t2 & 255] ^ table1[(t3 >> 8) & 255] ^ table2[(t0 >> 16) & 255] ^ table3[t1 >>> 24] ^ roundKeys[next + 2];
                        s3 = table0[t3 & 255] ^ table1[(t0 >> 8) & 255] ^ table2[(t1 >> 16) & 255] ^ table3[t2 >>> 24] ^ roundKeys[next + 3];
                    }
                    // The ninth round uses round-key words 36 to 39.
                    int t0 = table0[s0 & 255] ^ table1[(s1 >> 8) & 255] ^ table2[(s2 >> 16) & 255] ^ table3[s3 >>> 24] ^ roundKeys[round];
                    int t1 = table0[s1 & 255] ^ table1[(s2 >> 8) & 255] ^ table2[(s3 >> 16) & 255] ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                    int t2 = table0[s2 & 255] ^ table1[(s3 >> 8) & 255] ^ table2[(s0 >> 16) & 255] ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                    int t3 = table0[s3 & 255] ^ table1[(s0 >> 8) & 255] ^ table2[(s1 >> 16) & 255] ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                    int last = round + 4;
                    // The last round uses the plain S-box with no MixColumns and round-key words
                    // 40 to 43. The output replaces the block, so each group of eight chars uses
                    // the encryption of the previous output.
                    block0 = (sbox[t0 & 255] & 255) ^ ((sbox[(t1 >> 8) & 255] & 255) << 8) ^ ((sbox[(t2 >> 16) & 255] & 255) << 16) ^ (sbox[t3 >>> 24] << 24) ^ roundKeys[last];
                    block1 = (sbox[t1 & 255] & 255) ^ ((sbox[(t2 >> 8) & 255] & 255) << 8) ^ ((sbox[(t3 >> 16) & 255] & 255) << 16) ^ (sbox[t0 >>> 24] << 24) ^ roundKeys[last + 1];
                    block2 = (sbox[t2 & 255] & 255) ^ ((sbox[(t3 >> 8) & 255] & 255) << 8) ^ ((sbox[(t0 >> 16) & 255] & 255) << 16) ^ (sbox[t1 >>> 24] << 24) ^ roundKeys[last + 2];
                    block3 = (sbox[t3 & 255] & 255) ^ ((sbox[(t0 >> 8) & 255] & 255) << 8) ^ ((sbox[(t1 >> 16) & 255] & 255) << 16) ^ (sbox[t2 >>> 24] << 24) ^ roundKeys[last + 3];
                }
                try {
                    // Each block word supplies two chars, first its high 16 bits and then its low
                    // 16 bits; the char cast keeps only the low 16. For example, i = 2 uses block1
                    // >> 16 and i = 3 uses block1.
                    switch (i % 8) {
                        case 0:
                            chars[i] = (char) ((block0 >> 16) ^ chars[i]);
                            break;
                        case 1:
                            chars[i] = (char) (block0 ^ chars[i]);
                            break;
                        case 2:
                            chars[i] = (char) ((block1 >> 16) ^ chars[i]);
                            break;
                        case 3:
                            chars[i] = (char) (block1 ^ chars[i]);
                            break;
                        case 4:
                            chars[i] = (char) ((block2 >> 16) ^ chars[i]);
                            break;
                        case 5:
                            chars[i] = (char) (block2 ^ chars[i]);
                            break;
                        case 6:
                            chars[i] = (char) ((block3 >> 16) ^ chars[i]);
                            break;
                        case 7:
                            chars[i] = (char) (block3 ^ chars[i]);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // the char is left as it is
                }
                i++;
            }
        } catch (Exception e) {
            // return what was decoded so far
        }
        // toCharArray returned a copy, so the chars are decoded in place there and s is left
        // unchanged.
        return new String(chars);
    }
}
