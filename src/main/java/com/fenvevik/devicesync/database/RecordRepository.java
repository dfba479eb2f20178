/*
 * A process-wide entry point to the SQLCipher-backed analytics store. The first getInstance call
 * gets a key string from KeyEncryptor, turns it into passphrase bytes, and builds the Room
 * database "BgRecordDatabase" with SQLCipher's SupportFactory. Later calls return that same
 * instance. Each public method forwards in one call to the DAO.
 */
package com.fenvevik.devicesync.database;

import android.content.Context;

import androidx.room.Room;

import com.fenvevik.devicesync.util.KeyEncryptor;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SupportFactory;

import org.threeten.bp.Instant;

public class RecordRepository {

    private static RecordRepository instance;
    private AnalyticsDatabase database;

    private RecordRepository(Context context) {
        String password = KeyEncryptor.getOrCreateKey(context);
        byte[] passPhrase = SQLiteDatabase.getBytes(password.toCharArray());
        SupportFactory factory = new SupportFactory(passPhrase);
        this.database = Room
                .databaseBuilder(context, AnalyticsDatabase.class, "BgRecordDatabase")
                .openHelperFactory(factory)
                .build();
    }

    public static RecordRepository getInstance(Context context) {
        // Only the first call's context is used; contexts passed later are ignored.
        if(instance == null) {
            instance = new RecordRepository((context));
        }

        return instance;
    }

    /**
     * The builder does not enable main-thread queries, so Room throws if these methods run on the
     * main thread.
     */
    public List<AnalyticsEventRecord> getRecordsBefore(Instant endOfBatch) {

        return database.recordDao()
                .selectBefore(endOfBatch);
    }

    public boolean saveRecords(List<AnalyticsEventRecord> records) {
        return database.recordDao()
                .insertCapped(records);
    }

    public void deleteRecordsBefore(Instant endOfBatch) {
        database.recordDao()
                .deleteBefore(endOfBatch);
    }
}
