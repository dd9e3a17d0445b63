/*
 * Declares the Room database for the ugc_video_info and shared_video_info tables at schema version
 * 4, and builds one shared instance on first use. Room chooses migrations by their from and to
 * versions, taking the longest step it can. A version 1 file therefore runs MIGRATION_1_3 and then
 * MIGRATION_3_4, a version 2 file runs MIGRATION_2_3 and then MIGRATION_3_4, and a version 3 file
 * runs only MIGRATION_3_4. Every migration catches Throwable and does not rethrow it, so a failed
 * statement shows up only when Room checks the schema after migrating.
 */
package com.ali.android.record.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bean.SharedVideoInfo;
import com.ali.android.record.dao.SharedVideoDao;
import com.ali.android.record.dao.UgcVideoInfoDao;
import com.calbenor.base.app.AppHolder;

@Database(entities = {UgcVideoInfo.class, SharedVideoInfo.class}, version = 4, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract UgcVideoInfoDao getUgcVideoInfoDao();

    public abstract SharedVideoDao getSharedVideoDao();


    // Holds the single database built by getInstance and stays null until the first call.
    private static AppDatabase instance;

    static final android.arch.persistence.room.migration.Migration MIGRATION_1_3 = new android.arch.persistence.room.migration.Migration(1, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // IF NOT EXISTS keeps an existing shared_video_info table instead of throwing, so
                // the ALTER below still runs in that case.
                database.execSQL("CREATE TABLE IF NOT EXISTS `shared_video_info` (`id` INTEGER NOT NULL,"
                        + " `vId` TEXT,"
                        + " `ts` INTEGER NOT NULL,"
                        + " `extra` TEXT,"
                        + " PRIMARY KEY(`id`))");
                database.execSQL("ALTER TABLE ugc_video_info  ADD COLUMN logInfo TEXT");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    static final android.arch.persistence.room.migration.Migration MIGRATION_2_3 = new android.arch.persistence.room.migration.Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // This CREATE has no IF NOT EXISTS, so it throws when the table already exists,
                // and the empty catch discards that exception.
                database.execSQL("CREATE TABLE `shared_video_info` (`id` INTEGER NOT NULL,"
                        + " `vId` TEXT,"
                        + " `ts` INTEGER NOT NULL,"
                        + " `extra` TEXT,"
                        + " PRIMARY KEY(`id`))");
            } catch (Throwable ignored) {

            }
        }
    };

    static final android.arch.persistence.room.migration.Migration MIGRATION_3_4 = new android.arch.persistence.room.migration.Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // These column names and the TEXT type must match the checks for ugc_video_info in
                // AppDatabase_Impl's validateMigration.
                database.execSQL("ALTER TABLE ugc_video_info  ADD COLUMN privateStatus TEXT");
                // Both ALTER statements share one try, so if adding privateStatus throws,
                // draftPath is not added either.
                database.execSQL("ALTER TABLE ugc_video_info  ADD COLUMN draftPath TEXT");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    // Double-checked lazy creation takes the class lock only while instance is null. The second
    // null check stops two threads that both passed the first check from each building a database.
    // The file is named vaka.db and uses the context from AppHolder.
    public static AppDatabase getInstance() {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = android.arch.persistence.room.Room.databaseBuilder(AppHolder.getContext(), AppDatabase.class, "vaka.db")
                            .addMigrations(MIGRATION_1_3, MIGRATION_2_3, MIGRATION_3_4).build();
                }
            }
        }

        return instance;
    }
}
