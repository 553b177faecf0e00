/*
 * Declares an abstract Room database that only hands out data-access objects through its abstract
 * accessors. Each accessor's return type, not its name, tells which data-access object it yields.
 */
package com.talmedex.android.backup.database;

import androidx.room.RoomDatabase;

import app.backup.db.BackupDao;
import app.backup.db.EventTracker;
import app.backup.db.ItemDao;
import app.backup.db.ItemPurchaseDao;
import app.backup.db.MergeDao;
import app.backup.db.QuotaDao;
import app.backup.db.SharedDao;

public abstract class BackupDatabase extends RoomDatabase {
    public abstract BackupDao getBackupDao();
    public abstract SharedDao getSharedDao();
    public abstract EventTracker getHistoryDao();
    public abstract QuotaDao getSettingsDao();
    public abstract ItemDao getQuotaDao();
    public abstract MergeDao getFileDao();
    public abstract ItemPurchaseDao getLogDao();
}
