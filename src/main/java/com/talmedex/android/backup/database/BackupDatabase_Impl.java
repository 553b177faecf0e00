/*
 * Builds and checks the SQLite schema of the backup store through Room, and hands out lazily
 * created data access objects that all share this one database instance. createOpenHelper wraps a
 * RoomOpenHelper delegate whose callbacks do the schema work: createAllTables on a fresh file,
 * onValidateSchema after opening or migrating, and dropAllTables on a destructive migration. Each
 * DAO getter uses the same double-checked lazy pattern on its own volatile field. The eight table
 * names appear in createAllTables, dropAllTables, onValidateSchema, clearAllTables and
 * createInvalidationTracker, so a table added or renamed must be changed in every one of those
 * places.
 */
package com.talmedex.android.backup.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.backup.db.BackupDao;
import app.backup.db.BackupDaoImpl;
import app.backup.db.ItemDao;
import app.backup.db.ItemDaoImpl;
import app.backup.db.ItemPurchaseDao;
import app.backup.db.ItemPurchaseDaoImpl;
import app.backup.db.MergeDao;
import app.backup.db.MergeDaoImpl;
import app.backup.db.QuotaDao;
import app.backup.db.QuotaDaoImpl;
import app.backup.db.SharedDao;
import app.backup.db.SharedDaoImpl;
import app.backup.db.EventTracker;
import app.backup.db.WorkDaoImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every DAO field below is volatile so that the unlocked first null check in each getter sees a
 * fully built object published by another thread.
 */
public final class BackupDatabase_Impl extends BackupDatabase {
  /**
   * Null until getBackupDao first runs; after that it holds the single BackupDaoImpl for this
   * database.
   */
  public volatile BackupDao backupDao;

  /**
   * Holds the ItemDaoImpl that getQuotaDao returns; it is set once, under the instance lock.
   */
  public volatile ItemDao backupItemDao;

  /**
   * Holds the ItemPurchaseDaoImpl that getLogDao returns.
   */
  public volatile ItemPurchaseDao transferItemDao;

  /**
   * Holds the MergeDaoImpl that getFileDao returns.
   */
  public volatile MergeDao mergeDao;

  /**
   * Holds the QuotaDaoImpl that getSettingsDao returns.
   */
  public volatile QuotaDao itemPurchaseDao;

  /**
   * Holds the SharedDaoImpl that getSharedDao returns.
   */
  public volatile SharedDao workDao;

  /**
   * Holds the WorkDaoImpl that getHistoryDao returns, typed as EventTracker.
   */
  public volatile EventTracker sharedItemDao;

  /**
   * Nothing is opened here: the helper is only built, and the delegate callbacks run later, when a
   * readable or writable database is first requested from it.
   */
  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 48 is the schema version the helper compares with the version stored in the file to
    // choose between create, migrate or plain open. The two strings after the delegate are
    // compared with the hash stored in room_master_table, so a changed schema without a version
    // change is caught.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(48) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Backup rows are the parents of BackupItem rows. When an insert leaves max_items out it
        // gets -1, and onValidateSchema expects that same "-1" default text, so changing one
        // without the other fails validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Backup` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `base_path` TEXT, `max_items` INTEGER NOT NULL DEFAULT -1, `last_backup_time` INTEGER NOT NULL, `status` INTEGER NOT NULL, `tag` TEXT)");
        // Deleting a Backup cascades to its BackupItem rows, and those cascade in turn to
        // TransferItem rows. This happens only while foreign key enforcement is on, which onOpen
        // switches on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `BackupItem` (`backup_uid` INTEGER NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_path` TEXT, `original_file_path` TEXT, `last_backup_timestamp` INTEGER NOT NULL, `backed` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `verified` INTEGER NOT NULL, `change_hash` INTEGER NOT NULL, `status` INTEGER NOT NULL, `file_node_id` TEXT, FOREIGN KEY(`backup_uid`) REFERENCES `Backup`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Index names here must match the names onValidateSchema expects; renaming one side only
        // makes validation report a mismatch.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_BackupItem_backup_uid` ON `BackupItem` (`backup_uid`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_BackupItem_file_path` ON `BackupItem` (`file_path`)");
        // TransferItem references BackupItem.uid, not Backup, and its key column is id rather than
        // uid.
        db.execSQL("CREATE TABLE IF NOT EXISTS `TransferItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `backup_item_id` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `zipped_contents_path_contents` TEXT, `revision_name_contents` TEXT, `mime_type_contents` TEXT, `zipped_contents_path_info` TEXT, `revision_name_info` TEXT, `mime_type_info` TEXT, `revision` INTEGER NOT NULL, `last_attempt` INTEGER NOT NULL, `attempt_number` INTEGER NOT NULL, `remote_file_type` TEXT, `file_node_id` TEXT, FOREIGN KEY(`backup_item_id`) REFERENCES `BackupItem`(`uid`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_TransferItem_backup_item_id` ON `TransferItem` (`backup_item_id`)");
        // Merge, ItemPurchase and QuotaItem have no foreign keys and no indexes, so deleting a
        // Backup leaves their rows untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Merge` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` INTEGER NOT NULL, `file_node_id` TEXT, `file_path` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ItemPurchase` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `status` INTEGER NOT NULL, `order_id` TEXT, `original_json` TEXT, `developer_payload` TEXT, `state` INTEGER NOT NULL, `sku` TEXT)");
        // The Work index is named file_node_id_index, and validation expects exactly that name.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Work` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` INTEGER NOT NULL, `file_node_id` TEXT, `pct` INTEGER NOT NULL, `when_timestamp` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `file_node_id_index` ON `Work` (`file_node_id`)");
        // SharedItem has a backup_uid column with an index but no foreign key, so its rows stay in
        // place when their Backup is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SharedItem` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `backup_uid` INTEGER NOT NULL, `file_path` TEXT, `storage_file_id` TEXT, `sharing_timestamp` INTEGER NOT NULL, `link` TEXT, `expire_days` INTEGER NOT NULL, `description` TEXT, `storage_filename` TEXT, `revision` INTEGER NOT NULL, `create_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_SharedItem_backup_uid` ON `SharedItem` (`backup_uid`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_SharedItem_file_path` ON `SharedItem` (`file_path`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `QuotaItem` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT, `free_amount` INTEGER NOT NULL, `used_amount` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)");
        // Keeps the schema hash in a one-row table; on later opens the helper reads it back and
        // compares it with the hash passed to the RoomOpenHelper constructor.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '23ca0745837ea92da67728f7c27fa836')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the eight entity tables are dropped. room_master_table stays, and its row is
        // overwritten by the INSERT OR REPLACE in createAllTables.
        db.execSQL("DROP TABLE IF EXISTS `Backup`");
        db.execSQL("DROP TABLE IF EXISTS `BackupItem`");
        db.execSQL("DROP TABLE IF EXISTS `TransferItem`");
        db.execSQL("DROP TABLE IF EXISTS `Merge`");
        db.execSQL("DROP TABLE IF EXISTS `ItemPurchase`");
        db.execSQL("DROP TABLE IF EXISTS `Work`");
        db.execSQL("DROP TABLE IF EXISTS `SharedItem`");
        db.execSQL("DROP TABLE IF EXISTS `QuotaItem`");
        // Callbacks hear about the destructive migration only after every table is gone;
        // mCallbacks is null when none were registered, hence the check.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // Runs only for a newly created file, after createAllTables, and just forwards to the
        // registered callbacks.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The connection is stored before the tracker and callbacks run, so work they do through
        // this instance reaches the open database.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the tracker's bookkeeping on this connection so that writes to the tracked
        // tables can be reported to observers.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (int _i = 0, _size = _callbacks.size(); _i < _size; _i++) {
            _callbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Runs before any migration step so that full-text sync triggers cannot fire while tables
        // are being altered; createAllTables defines no full-text tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing extra runs after migrations; the schema is still checked afterwards through
      // onValidateSchema.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      // Checks the tables one at a time, in the same order as createAllTables, against the
      // columns, foreign keys and indexes that TableInfo.read gets back from the file. It returns
      // at the first mismatch with both descriptions, and returns valid only if all eight tables
      // match.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsBackup = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, SQL type, not-null flag, primary key position and default
        // text; position 1 marks the only key column and 0 a non-key column.
        _columnsBackup.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsBackup.put("base_path", new TableInfo.Column("base_path", "TEXT", false, 0, null, 1));
        // The expected default is the text "-1", matching DEFAULT -1 in the CREATE statement for
        // Backup.
        _columnsBackup.put("max_items", new TableInfo.Column("max_items", "INTEGER", true, 0, "-1", 1));
        _columnsBackup.put("last_backup_time", new TableInfo.Column("last_backup_time", "INTEGER", true, 0, null, 1));
        _columnsBackup.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsBackup.put("tag", new TableInfo.Column("tag", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBackup = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBackup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBackup = new TableInfo("Backup", _columnsBackup, _foreignKeysBackup, _indicesBackup);
        final TableInfo _existingBackup = TableInfo.read(db, "Backup");
        // Any difference in columns, foreign keys or indexes between the expected and the stored
        // table makes this comparison fail.
        if (!_infoBackup.equals(_existingBackup)) {
          // The message names the table and its entity class, then prints the expected and found
          // descriptions so the exact difference is visible.
          return new RoomOpenHelper.ValidationResult(false, "Backup(com.talmedex.android.backup.database.Backup).\n"
                  + " Expected:\n" + _infoBackup + "\n"
                  + " Found:\n" + _existingBackup);
        }
        final HashMap<String, TableInfo.Column> _columnsBackupItem = new HashMap<String, TableInfo.Column>(11);
        _columnsBackupItem.put("backup_uid", new TableInfo.Column("backup_uid", "INTEGER", true, 0, null, 1));
        _columnsBackupItem.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsBackupItem.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, 1));
        _columnsBackupItem.put("original_file_path", new TableInfo.Column("original_file_path", "TEXT", false, 0, null, 1));
        _columnsBackupItem.put("last_backup_timestamp", new TableInfo.Column("last_backup_timestamp", "INTEGER", true, 0, null, 1));
        _columnsBackupItem.put("backed", new TableInfo.Column("backed", "INTEGER", true, 0, null, 1));
        _columnsBackupItem.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, 1));
        _columnsBackupItem.put("verified", new TableInfo.Column("verified", "INTEGER", true, 0, null, 1));
        _columnsBackupItem.put("change_hash", new TableInfo.Column("change_hash", "INTEGER", true, 0, null, 1));
        _columnsBackupItem.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsBackupItem.put("file_node_id", new TableInfo.Column("file_node_id", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBackupItem = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, then the child and parent column lists; all must line up with the REFERENCES
        // clause in createAllTables.
        _foreignKeysBackupItem.add(new TableInfo.ForeignKey("Backup", "CASCADE", "NO ACTION", Arrays.asList("backup_uid"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesBackupItem = new HashSet<TableInfo.Index>(2);
        // false marks a non-unique index, and ASC is the order the index columns are expected to
        // report.
        _indicesBackupItem.add(new TableInfo.Index("index_BackupItem_backup_uid", false, Arrays.asList("backup_uid"), Arrays.asList("ASC")));
        _indicesBackupItem.add(new TableInfo.Index("index_BackupItem_file_path", false, Arrays.asList("file_path"), Arrays.asList("ASC")));
        final TableInfo _infoBackupItem = new TableInfo("BackupItem", _columnsBackupItem, _foreignKeysBackupItem, _indicesBackupItem);
        final TableInfo _existingBackupItem = TableInfo.read(db, "BackupItem");
        if (!_infoBackupItem.equals(_existingBackupItem)) {
          return new RoomOpenHelper.ValidationResult(false, "BackupItem(com.talmedex.android.backup.database.BackupItem).\n"
                  + " Expected:\n" + _infoBackupItem + "\n"
                  + " Found:\n" + _existingBackupItem);
        }
        final HashMap<String, TableInfo.Column> _columnsTransferItem = new HashMap<String, TableInfo.Column>(14);
        _columnsTransferItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTransferItem.put("backup_item_id", new TableInfo.Column("backup_item_id", "INTEGER", true, 0, null, 1));
        _columnsTransferItem.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, 1));
        _columnsTransferItem.put("zipped_contents_path_contents", new TableInfo.Column("zipped_contents_path_contents", "TEXT", false, 0, null, 1));
        _columnsTransferItem.put("revision_name_contents", new TableInfo.Column("revision_name_contents", "TEXT", false, 0, null, 1));
        _columnsTransferItem.put("mime_type_contents", new TableInfo.Column("mime_type_contents", "TEXT", false, 0, null, 1));
        _columnsTransferItem.put("zipped_contents_path_info", new TableInfo.Column("zipped_contents_path_info", "TEXT", false, 0, null, 1));
        _columnsTransferItem.put("revision_name_info", new TableInfo.Column("revision_name_info", "TEXT", false, 0, null, 1));
        _columnsTransferItem.put("mime_type_info", new TableInfo.Column("mime_type_info", "TEXT", false, 0, null, 1));
        _columnsTransferItem.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, 1));
        _columnsTransferItem.put("last_attempt", new TableInfo.Column("last_attempt", "INTEGER", true, 0, null, 1));
        _columnsTransferItem.put("attempt_number", new TableInfo.Column("attempt_number", "INTEGER", true, 0, null, 1));
        _columnsTransferItem.put("remote_file_type", new TableInfo.Column("remote_file_type", "TEXT", false, 0, null, 1));
        _columnsTransferItem.put("file_node_id", new TableInfo.Column("file_node_id", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTransferItem = new HashSet<TableInfo.ForeignKey>(1);
        // Expects TransferItem.backup_item_id to cascade deletes from BackupItem.uid, as declared
        // in createAllTables.
        _foreignKeysTransferItem.add(new TableInfo.ForeignKey("BackupItem", "CASCADE", "NO ACTION", Arrays.asList("backup_item_id"), Arrays.asList("uid")));
        final HashSet<TableInfo.Index> _indicesTransferItem = new HashSet<TableInfo.Index>(1);
        _indicesTransferItem.add(new TableInfo.Index("index_TransferItem_backup_item_id", false, Arrays.asList("backup_item_id"), Arrays.asList("ASC")));
        final TableInfo _infoTransferItem = new TableInfo("TransferItem", _columnsTransferItem, _foreignKeysTransferItem, _indicesTransferItem);
        final TableInfo _existingTransferItem = TableInfo.read(db, "TransferItem");
        if (!_infoTransferItem.equals(_existingTransferItem)) {
          return new RoomOpenHelper.ValidationResult(false, "TransferItem(com.talmedex.android.backup.database.TransferItem).\n"
                  + " Expected:\n" + _infoTransferItem + "\n"
                  + " Found:\n" + _existingTransferItem);
        }
        final HashMap<String, TableInfo.Column> _columnsMerge = new HashMap<String, TableInfo.Column>(4);
        _columnsMerge.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsMerge.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsMerge.put("file_node_id", new TableInfo.Column("file_node_id", "TEXT", false, 0, null, 1));
        _columnsMerge.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMerge = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMerge = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMerge = new TableInfo("Merge", _columnsMerge, _foreignKeysMerge, _indicesMerge);
        final TableInfo _existingMerge = TableInfo.read(db, "Merge");
        if (!_infoMerge.equals(_existingMerge)) {
          return new RoomOpenHelper.ValidationResult(false, "Merge(com.talmedex.android.backup.database.Merge).\n"
                  + " Expected:\n" + _infoMerge + "\n"
                  + " Found:\n" + _existingMerge);
        }
        final HashMap<String, TableInfo.Column> _columnsItemPurchase = new HashMap<String, TableInfo.Column>(7);
        _columnsItemPurchase.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsItemPurchase.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsItemPurchase.put("order_id", new TableInfo.Column("order_id", "TEXT", false, 0, null, 1));
        _columnsItemPurchase.put("original_json", new TableInfo.Column("original_json", "TEXT", false, 0, null, 1));
        _columnsItemPurchase.put("developer_payload", new TableInfo.Column("developer_payload", "TEXT", false, 0, null, 1));
        _columnsItemPurchase.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
        _columnsItemPurchase.put("sku", new TableInfo.Column("sku", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysItemPurchase = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesItemPurchase = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoItemPurchase = new TableInfo("ItemPurchase", _columnsItemPurchase, _foreignKeysItemPurchase, _indicesItemPurchase);
        final TableInfo _existingItemPurchase = TableInfo.read(db, "ItemPurchase");
        if (!_infoItemPurchase.equals(_existingItemPurchase)) {
          return new RoomOpenHelper.ValidationResult(false, "ItemPurchase(com.talmedex.android.backup.database.ItemPurchase).\n"
                  + " Expected:\n" + _infoItemPurchase + "\n"
                  + " Found:\n" + _existingItemPurchase);
        }
        final HashMap<String, TableInfo.Column> _columnsWork = new HashMap<String, TableInfo.Column>(5);
        _columnsWork.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsWork.put("event", new TableInfo.Column("event", "INTEGER", true, 0, null, 1));
        _columnsWork.put("file_node_id", new TableInfo.Column("file_node_id", "TEXT", false, 0, null, 1));
        _columnsWork.put("pct", new TableInfo.Column("pct", "INTEGER", true, 0, null, 1));
        _columnsWork.put("when_timestamp", new TableInfo.Column("when_timestamp", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWork = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWork = new HashSet<TableInfo.Index>(1);
        // The expected name must stay file_node_id_index, the same as the CREATE INDEX in
        // createAllTables.
        _indicesWork.add(new TableInfo.Index("file_node_id_index", false, Arrays.asList("file_node_id"), Arrays.asList("ASC")));
        final TableInfo _infoWork = new TableInfo("Work", _columnsWork, _foreignKeysWork, _indicesWork);
        final TableInfo _existingWork = TableInfo.read(db, "Work");
        if (!_infoWork.equals(_existingWork)) {
          return new RoomOpenHelper.ValidationResult(false, "Work(com.talmedex.android.backup.database.Work).\n"
                  + " Expected:\n" + _infoWork + "\n"
                  + " Found:\n" + _existingWork);
        }
        final HashMap<String, TableInfo.Column> _columnsSharedItem = new HashMap<String, TableInfo.Column>(12);
        _columnsSharedItem.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsSharedItem.put("backup_uid", new TableInfo.Column("backup_uid", "INTEGER", true, 0, null, 1));
        _columnsSharedItem.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0, null, 1));
        _columnsSharedItem.put("storage_file_id", new TableInfo.Column("storage_file_id", "TEXT", false, 0, null, 1));
        _columnsSharedItem.put("sharing_timestamp", new TableInfo.Column("sharing_timestamp", "INTEGER", true, 0, null, 1));
        _columnsSharedItem.put("link", new TableInfo.Column("link", "TEXT", false, 0, null, 1));
        _columnsSharedItem.put("expire_days", new TableInfo.Column("expire_days", "INTEGER", true, 0, null, 1));
        _columnsSharedItem.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
        _columnsSharedItem.put("storage_filename", new TableInfo.Column("storage_filename", "TEXT", false, 0, null, 1));
        _columnsSharedItem.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, 1));
        _columnsSharedItem.put("create_at", new TableInfo.Column("create_at", "INTEGER", true, 0, null, 1));
        _columnsSharedItem.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
        // An empty foreign key set is expected here; adding a REFERENCES clause to the SharedItem
        // table would need a matching entry.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSharedItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSharedItem = new HashSet<TableInfo.Index>(2);
        _indicesSharedItem.add(new TableInfo.Index("index_SharedItem_backup_uid", false, Arrays.asList("backup_uid"), Arrays.asList("ASC")));
        _indicesSharedItem.add(new TableInfo.Index("index_SharedItem_file_path", false, Arrays.asList("file_path"), Arrays.asList("ASC")));
        final TableInfo _infoSharedItem = new TableInfo("SharedItem", _columnsSharedItem, _foreignKeysSharedItem, _indicesSharedItem);
        final TableInfo _existingSharedItem = TableInfo.read(db, "SharedItem");
        if (!_infoSharedItem.equals(_existingSharedItem)) {
          return new RoomOpenHelper.ValidationResult(false, "SharedItem(com.talmedex.android.backup.database.SharedItem).\n"
                  + " Expected:\n" + _infoSharedItem + "\n"
                  + " Found:\n" + _existingSharedItem);
        }
        final HashMap<String, TableInfo.Column> _columnsQuotaItem = new HashMap<String, TableInfo.Column>(6);
        _columnsQuotaItem.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsQuotaItem.put("key", new TableInfo.Column("key", "TEXT", false, 0, null, 1));
        _columnsQuotaItem.put("free_amount", new TableInfo.Column("free_amount", "INTEGER", true, 0, null, 1));
        _columnsQuotaItem.put("used_amount", new TableInfo.Column("used_amount", "INTEGER", true, 0, null, 1));
        _columnsQuotaItem.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, 1));
        _columnsQuotaItem.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuotaItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuotaItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuotaItem = new TableInfo("QuotaItem", _columnsQuotaItem, _foreignKeysQuotaItem, _indicesQuotaItem);
        final TableInfo _existingQuotaItem = TableInfo.read(db, "QuotaItem");
        if (!_infoQuotaItem.equals(_existingQuotaItem)) {
          return new RoomOpenHelper.ValidationResult(false, "QuotaItem(com.talmedex.android.backup.database.QuotaItem).\n"
                  + " Expected:\n" + _infoQuotaItem + "\n"
                  + " Found:\n" + _existingQuotaItem);
        }
        // Reached only when all eight tables matched.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "23ca0745837ea92da67728f7c27fa836", "0a9b8fc4d000dc672fe1d3eb1a2f672e");
    final Context _context = config.context;
    final String _name = config.name;
    // A null context is rejected before the SQLite configuration is built, because that
    // configuration needs one.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    // The first false keeps the file in the regular database directory rather than the no-backup
    // directory; the second allows no data loss when the file needs recovery.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = new SupportSQLiteOpenHelper.Configuration(_context, _name, _openHelper, false, false);
    // The factory from the configuration builds the real helper, with the RoomOpenHelper above as
    // its callback, so schema work happens when that helper first opens the file.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Every DAO maps to an empty list, so no type converter instance has to be supplied when the
   * database is built.
   */
  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BackupDao.class, Collections.emptyList());
    _typeConvertersMap.put(ItemDao.class, Collections.emptyList());
    _typeConvertersMap.put(ItemPurchaseDao.class, Collections.emptyList());
    _typeConvertersMap.put(MergeDao.class, Collections.emptyList());
    _typeConvertersMap.put(QuotaDao.class, Collections.emptyList());
    _typeConvertersMap.put(SharedDao.class, Collections.emptyList());
    _typeConvertersMap.put(EventTracker.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  /**
   * An empty set: no auto-migration needs a spec instance.
   */
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  /**
   * No auto-migrations exist, so moving between versions relies on migrations given in the
   * configuration or, if destructive fallback is allowed, on dropAllTables.
   */
  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = Arrays.asList();
    return _autoMigrations;
  }

  /**
   * Double-checked locking: the unlocked read skips the lock once the field is set, and the second
   * check inside the lock stops two threads that both saw null from each building an instance.
   */
  @Override
  public BackupDao getBackupDao() {
    if (backupDao != null) {
      return backupDao;
    } else {
      synchronized(this) {
        if(backupDao == null) {
          backupDao = new BackupDaoImpl(this);
        }
        return backupDao;
      }
    }
  }

  /**
   * Same lazy pattern as getBackupDao, but it returns the ItemDao kept in backupItemDao.
   */
  @Override
  public ItemDao getQuotaDao() {
    if (backupItemDao != null) {
      return backupItemDao;
    } else {
      synchronized(this) {
        if(backupItemDao == null) {
          backupItemDao = new ItemDaoImpl(this);
        }
        return backupItemDao;
      }
    }
  }

  /**
   * Same lazy pattern; it returns the ItemPurchaseDao kept in transferItemDao.
   */
  @Override
  public ItemPurchaseDao getLogDao() {
    if (transferItemDao != null) {
      return transferItemDao;
    } else {
      synchronized(this) {
        if(transferItemDao == null) {
          transferItemDao = new ItemPurchaseDaoImpl(this);
        }
        return transferItemDao;
      }
    }
  }

  /**
   * Same lazy pattern; it returns the MergeDao kept in mergeDao.
   */
  @Override
  public MergeDao getFileDao() {
    if (mergeDao != null) {
      return mergeDao;
    } else {
      synchronized(this) {
        if(mergeDao == null) {
          mergeDao = new MergeDaoImpl(this);
        }
        return mergeDao;
      }
    }
  }

  /**
   * Same lazy pattern; it returns the QuotaDao kept in itemPurchaseDao.
   */
  @Override
  public QuotaDao getSettingsDao() {
    if (itemPurchaseDao != null) {
      return itemPurchaseDao;
    } else {
      synchronized(this) {
        if(itemPurchaseDao == null) {
          itemPurchaseDao = new QuotaDaoImpl(this);
        }
        return itemPurchaseDao;
      }
    }
  }

  /**
   * Same lazy pattern; it returns the SharedDao kept in workDao.
   */
  @Override
  public SharedDao getSharedDao() {
    if (workDao != null) {
      return workDao;
    } else {
      synchronized(this) {
        if(workDao == null) {
          workDao = new SharedDaoImpl(this);
        }
        return workDao;
      }
    }
  }

  /**
   * Same lazy pattern; it returns the EventTracker kept in sharedItemDao, built as a WorkDaoImpl.
   */
  @Override
  public EventTracker getHistoryDao() {
    if (sharedItemDao != null) {
      return sharedItemDao;
    } else {
      synchronized(this) {
        if(sharedItemDao == null) {
          sharedItemDao = new WorkDaoImpl(this);
        }
        return sharedItemDao;
      }
    }
  }

  /**
   * Deletes every row from all eight tables in one transaction while keeping the schema, then
   * checkpoints and compacts the file. It must not run on the main thread, which
   * assertNotMainThread enforces first.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // From Lollipop on, foreign key checks are deferred for the transaction; older releases turn
    // enforcement off instead.
    final boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys lasts only for the current transaction, so it is set after
        // beginTransaction; checks then wait until commit, when every table is empty.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // If any delete throws, setTransactionSuccessful is skipped and endTransaction in the
      // finally block rolls back all of them.
      _db.execSQL("DELETE FROM `Backup`");
      _db.execSQL("DELETE FROM `BackupItem`");
      _db.execSQL("DELETE FROM `TransferItem`");
      _db.execSQL("DELETE FROM `Merge`");
      _db.execSQL("DELETE FROM `ItemPurchase`");
      _db.execSQL("DELETE FROM `Work`");
      _db.execSQL("DELETE FROM `SharedItem`");
      _db.execSQL("DELETE FROM `QuotaItem`");
      // Marks the transaction for commit; endTransaction commits only if this line was reached.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Restores enforcement on older releases even when a delete threw.
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies write-ahead log pages into the main file; the cursor is closed at
      // once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped when an outer transaction is still
      // open, for example when clearAllTables was called inside one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Lists the eight tables observers can watch; there are no shadow tables or views, so both maps
   * are empty. A table left out here would never invalidate queries that read it.
   */
  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Backup","BackupItem","TransferItem","Merge","ItemPurchase","Work","SharedItem","QuotaItem");
  }
}
