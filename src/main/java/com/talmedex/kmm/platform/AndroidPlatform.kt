/*
 * Supplies the Android side of Platform: the device name, a local file system, settings and
 * cache-rooted filters, one cached SQLDelight database session, and a Google Drive storage client.
 * The database, its driver and the backup folder it serves are stored together and replaced as a
 * set whenever createSession gets a different folder. openFile builds a Drive client signed in
 * through the Firebase user and the device's accounts.
 */
package com.talmedex.kmm.platform

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Build

import com.talmedex.backup.base.filesystem.Flavor
import com.talmedex.kmm.Platform
import com.talmedex.kmm.database.SynchronizedSQLDelightDatabaseImpl
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.HttpRequestInitializer
import com.google.api.client.http.HttpTransport
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.drive.Drive
import com.google.firebase.auth.FirebaseAuth
import com.squareup.sqldelight.android.AndroidSqliteDriver

import local.LocalFileSystem
import drive.CredentialRequestInitializer
import drive.DriveAuthConfig
import storage.Storage
import backup.BackupKey
import backup.BackupSettings
import settings.SettingsFactory
import files.FileSystem
import schema.DatabaseSchema
import datastore.Database
import remote.DriveStorage
import filter.ItemFilterBase

import repository.Repository

class AndroidPlatform(private val context: Context) : Platform {
  /**
   * Manufacturer and model joined by "---", so a device gives something like "Acme---X1".
   */
  override val name: String
    get() = Build.MANUFACTURER + "---" + Build.MODEL

  override fun openDirectory(rootPath: String): BackupSettings {
    return SettingsFactory.create(context, rootPath)
  }

  override val fileSystem: FileSystem
    get() = LocalFileSystem()

  /**
   * Each read builds a new ItemFilterBase rooted at the app cache directory.
   */
  override val rootDirectory: BackupSettings
    get() = ItemFilterBase(context.cacheDir.absolutePath)

  /**
   * These three fields describe the current session; createSession and createDatabase update them
   * together under databaseLock.
   */
  private var database: SynchronizedSQLDelightDatabaseImpl? = null
  private var backupFolder: BackupKey? = null
  private var driver: AndroidSqliteDriver? = null

  // A non-capturing lambda is a single shared instance, so this lock is common to all platforms.
  private val databaseLock: () -> Unit = {}

  override val flavors: List<Flavor>
    get() {
      collectNames()
      throw NotImplementedError()
    }

  private fun collectNames(): Collection<String> {
    val set = mutableSetOf<String>()
    set.addAll(unsupportedList())
    return set
  }

  private fun unsupportedList(): List<String> = throw NotImplementedError()

  override fun createSession(backupFolder: BackupKey): Repository {
    synchronized(this.databaseLock) {
      // The session is rebuilt when none exists or the requested folder is not equal to the stored
      // one; asking for folder A, then B, closes A's driver and opens a new database for B.
      if (this.database == null || this.backupFolder != backupFolder) {
        // Every session uses the same "backup.db" file, so the old driver is closed before a new
        // one opens it.
        this.driver?.close()
        this.driver = null
        // The cast holds because createDatabase always returns a
        // SynchronizedSQLDelightDatabaseImpl.
        this.database = createDatabase(backupFolder) as SynchronizedSQLDelightDatabaseImpl
      }
      // Not null here: either the branch above just assigned it or an earlier call did.
      return this.database!!
    }
  }

  private fun createDatabase(backupFolder: BackupKey): Repository {
    // Stored first so the next createSession call can compare against this folder.
    this.backupFolder = backupFolder
    val driver = AndroidSqliteDriver(
        DatabaseSchema.Schema,
        context,
        "backup.db"
    )
    this.driver = driver
    val db = Database(driver)
    return SynchronizedSQLDelightDatabaseImpl(db, backupFolder)
  }

  override fun openFile(packageName: String): Storage {
    val account = FirebaseAuth.getInstance()
        .currentUser
    val credential = GoogleAccountCredential.usingOAuth2(
        context,
        listOf(*DriveAuthConfig.SCOPES)
    )
        .setBackOff(ExponentialBackOff())
    // Without a signed-in Firebase user, no account is selected on the credential.
    if (account != null) {
      val accounts = AccountManager.get(context)
          .accounts
      if (accounts.isNotEmpty()) {
        credential.setSelectedAccountName(accounts[0].name)
      }
      // Applied after the device's first account, with packageName as the account type, when the
      // user has an email.
      account.email?.let {
        credential.setSelectedAccount(
            Account(it, packageName)
        )
      }
    }
    // Each openFile call builds a fresh transport and Drive client; nothing is cached here.
    val transport: HttpTransport = NetHttpTransport()
    val jsonFactory: JsonFactory = GsonFactory.getDefaultInstance()
    val requestInitializer: HttpRequestInitializer =
        CredentialRequestInitializer(credential)

    val service = Drive.Builder(transport, jsonFactory, requestInitializer)
        .setApplicationName("BackupChest")
        .build()
    return DriveStorage(drive = service)
  }
}
