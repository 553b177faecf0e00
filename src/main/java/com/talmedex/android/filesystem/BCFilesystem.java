/*
 * Models the storage locations of the Minecraft app variants and drives browsing and downloading
 * of their backed-up files. A static block builds the shared Flavor instances, links each one to
 * its alternate-path partner and its legacy base, and registers them in static lookup maps. Static
 * helpers read the user's saved choice or check which packages are installed. An instance binds
 * one Flavor to a BackupScheduler built from a BCBackupConfig, and uses that scheduler to load
 * item properties on its executor and to enqueue single-file downloads through WorkManager.
 */
package com.talmedex.android.filesystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import cache.CacheStore;

import com.talmedex.android.BCBackupConfig;
import com.talmedex.android.backup.BackupExecutor;
import com.talmedex.android.backup.BackupScheduler;
import com.talmedex.android.backup.config.BackupOptions;
import com.talmedex.android.backup.remotefilesystem.FileNode;
import com.talmedex.android.backup.remotefilesystem.ItemProperties;
import com.talmedex.android.backup.remotefilesystem.VNode;
import com.talmedex.android.backup.tasks.LoadItemPropertiesTask;
import com.talmedex.android.storage.StorageLocation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Representation of the file system for the different Minecraft flavors,
 * each with its own directory path, to be backed up/pulled.
 */
public class BCFilesystem {

    public final Context context;
    public final Flavor flavor;
    public final BackupScheduler backupManager;
    /** The same scheduler as backupManager, under the name most callers use. */
    public final BackupScheduler backupScheduler;

    /**
     * These fields are assigned by BCFilesystem's static block, not by this nested class, so
     * reading them before BCFilesystem itself is initialized yields null.
     */
    public static class Flavors {
        public static Flavor mcpe, mcpe30, trial;
    }

    static {
        Flavors.mcpe = new Flavor("MCPE", "Minecraft PE",
                "com.mojang.minecraftpe",
                "/games/com.mojang",
                "2045482028", 1);

        Flavors.mcpe30 = new Flavor("MCPE30", "Minecraft PE*",
                "com.mojang.minecraftpe",
                "/Android/data/com.mojang.minecraftpe/files/games/com.mojang",
                "3067489128", 1);

        // Each flavor is paired with its counterpart under the other directory layout, and both
        // point at mcpe as the legacy flavor, so either one can reach the other and the older-path
        // base.
        Flavors.mcpe30.opposite = Flavors.mcpe;
        Flavors.mcpe.opposite = Flavors.mcpe30;
        Flavors.mcpe.legacy = Flavors.mcpe;
        Flavors.mcpe30.legacy = Flavors.mcpe;

        Flavors.trial = new Flavor("MCPE.TRIAL", "Minecraft Trial",
                "com.mojang.minecrafttrialpe",
                "/games/com.mojang.trial",
                "TRIAL82028", 1);
        // The second trial layout is reachable only through these links. Because it reuses the key
        // MCPE.TRIAL, its constructor replaces Flavors.trial in flavorsByKey, while flavorsByPath
        // keeps both under their distinct paths.
        final Flavor trial2 = new Flavor("MCPE.TRIAL", "Minecraft Trial*",
                "com.mojang.minecrafttrialpe",
                "/Android/data/com.mojang.minecrafttrialpe/files/games/com.mojang",
                "TRIAL93028", 1);

        Flavors.trial.opposite = trial2;
        trial2.opposite = Flavors.trial;

        Flavors.trial.legacy = Flavors.trial;
        trial2.legacy = Flavors.trial;
    }


    public static class Flavor implements Serializable {
        public String name;
        public String key;
        public String packageName;
        public final String path;
        public String deviceIdentifier;
        public Flavor opposite;
        public Flavor legacy;
        public int freeBkpLimit;

        /**
         * Every constructor call fills both maps, so a later flavor with an existing key or path
         * overwrites the earlier entry.
         */
        public static final HashMap<String, Flavor> flavorsByKey = new HashMap<>();
        public static final HashMap<String, Flavor> flavorsByPath = new HashMap<>();

        public Flavor(String key, String name, String packageName, String path, String deviceIdentifier, int freeBkpLimit) {
            this.name = name;
            this.key = key;
            this.packageName = packageName;
            this.path = path;
            this.deviceIdentifier = deviceIdentifier;
            this.freeBkpLimit = freeBkpLimit;
            flavorsByKey.put(key, this);
            flavorsByPath.put(path, this);
        }

        /**
         * Identity is the key alone, so Flavors.trial and its alternate-path partner compare equal
         * and hash alike even though their paths differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Flavor)) return false;
            Flavor flavor = (Flavor) o;
            return key.equals(flavor.key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }

    public BCFilesystem(@NonNull final Context context, Flavor flavor) {
        this.context = context;
        this.flavor = flavor;
        // Each instance gets its own config and scheduler for this flavor; backupScheduler is only
        // a second reference to that same scheduler.
        final BCBackupConfig backupConfig = new BCBackupConfig(context, flavor);
        this.backupManager = new BackupScheduler(context, backupConfig);
        this.backupScheduler = backupManager;
    }

    /**
     * Returns true when the mcpe package reports a versionName beginning with 1.18, for example
     * 1.18.12. A missing package leaves the version null and yields false.
     */
    public static boolean isVersion118Installed(@NonNull final Context context) {
        final String packageName = Flavors.mcpe.packageName;
        String packageVersion = null;
        try {
            packageVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return packageVersion != null && packageVersion.startsWith("1.18");
    }

    /**
     * The saved preference is mapped to a shared Flavor: MCPE30 and MCPE match exactly, and any
     * other non-null value falls through to trial. An absent preference returns null, so callers
     * can tell that no choice was made.
     */
    public static Flavor getSelectedFlavor(@NonNull final Context context) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        final String use = settings.getString("current_minecraft_flavor", null);
        Flavor selectedFlavor;
        if (use != null) {
            if (use.equals(Flavors.mcpe30.key)) {
                selectedFlavor = Flavors.mcpe30;
            } else if (use.equals(Flavors.mcpe.key)) {
                selectedFlavor = Flavors.mcpe;
            } else {
                selectedFlavor = Flavors.trial;
            }
        } else {
            selectedFlavor = null;

        }
        return selectedFlavor;
    }

    /**
     * Collects the flavors whose package is installed and returns the first whose key equals the
     * argument, or null. Since mcpe and mcpe30 share one package, both become eligible together; a
     * null key matches nothing and also returns null.
     */
    @Nullable
    public static Flavor findInstalledFlavor(@NonNull final Context context, String installedFlavorKey) {
        Flavor use;
        final ArrayList<Flavor> usedFlavors = new ArrayList<>();
        if (isPackageInstalled(context, Flavors.mcpe.packageName)) usedFlavors.add(Flavors.mcpe);
        if (isPackageInstalled(context, Flavors.mcpe30.packageName)) usedFlavors.add(Flavors.mcpe30);
        if (isPackageInstalled(context, Flavors.trial.packageName)) usedFlavors.add(Flavors.trial);

        use = null;
        for (Flavor flavor : usedFlavors) {
            if (flavor.key.equals(installedFlavorKey)) {
                use = flavor;
                break;
            }
        }

        return use;
    }

    /**
     * PackageManager throws NameNotFoundException for an unknown package, and that exception is
     * the only signal used to mean not installed.
     */
    public static boolean isPackageInstalled(@NonNull final Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public Task<ItemProperties> fetchItemPropertiesDefault(VNode node) {
        return fetchItemProperties(node, false);
    }

    /**
     * Builds a LoadItemPropertiesTask with the scheduler's ensured context and runs it on the
     * context provider's executor through Tasks.call, so the returned Task completes off the
     * caller's thread. The node must be a FileNode, or the cast throws before anything is
     * scheduled. overrideFilter sets allowAnyRevision, and the default variant passes false.
     */
    public Task<ItemProperties> fetchItemProperties(VNode node, boolean overrideFilter) {
        final BackupScheduler.ContextProvider backupContext = getBackupManager().contextProvider;
        final BackupScheduler scheduler = backupContext.owner;
        final LoadItemPropertiesTask task = new LoadItemPropertiesTask(
                BackupScheduler.ensureContext(scheduler, scheduler.context), (FileNode) node);
        task.allowAnyRevision = overrideFilter;
        return Tasks.call(backupContext.executor, task);
    }

    /**
     * Searches the tree recursively for a node equal to the sample.
     *
     * @param sample Node to test against tree
     * @param node   Tree root from where the search begins.
     * @return Node from the tree that is the same item as the provided sample.
     * Null if it's not found.
     */
    @Nullable
    public final VNode findNode(VNode sample, VNode node) {

        // This is a pre-order depth-first search: each node is tested before its children, so the
        // first match in pre-order wins and recursion depth equals tree depth. Every visited node
        // needs a non-null children list.
        if (sample.equals(node)) {
            return node;
        }

        for (VNode obj : node.children) {
            VNode retVal = findNode(sample, obj);
            if (retVal != null) return retVal;
        }

        return null;
    }

    public static boolean initialized = false;
    public static String storageCachePath;
    public static WeakReference<StorageLocation> storageCache;

    public String getDisplayName(VNode node) {
        String name = node.getName();
        // Directory names of the form a---b are shown as a b; for example, World---Alpha becomes
        // World Alpha, and with three parts only the first two are kept. A name like World---
        // splits into one part, so the raw name is returned.
        if (node.isDirectory && name.contains("---")) {
            String[] parts = name.split("---");
            if (parts.length > 1) {
                return parts[0] + " " + parts[1];
            }
        }
        return node.getName();
    }

    /**
     * This is an empty marker type. The listeners cast it to
     * BrowserViewModel.BrowserViewModelLoader, so any other implementation fails with
     * ClassCastException when a result arrives.
     */
    public interface BrowserCallback {
    }

    public UUID enqueueDownload(FileNode fileNode, String renameTo) {
        final BackupOptions backupOptions = buildBackupOptions(8);

        // build input data
        Data.Builder inputDataBuilder = new Data.Builder();
        // The options travel as a JSON string, so the worker receives them through its input Data.
        inputDataBuilder.putString("config", backupOptions.toJson());

        // put info about remote node on storage to download
        final Context cacheContext = backupManager.getBackupContext().context;
        // The node JSON goes into CacheStore under a random UUID key, and only that key goes into
        // the work input. This keeps the Data small, since WorkManager limits its size.
        String jsonString = new GsonBuilder().create().toJson(fileNode);
        String key = UUID.randomUUID().toString();
        CacheStore.putString(cacheContext, "file_contents_json" + key, jsonString);
        inputDataBuilder.putString("remote_file", key);
        inputDataBuilder.putString("download_as_rename_to", renameTo);
        // The pending record for this file id is written before the work is enqueued.
        backupManager.getBackupContext().getPendingDao().record(fileNode.id, 14, 0);

        // The unique name depends on the storage name. APPEND_OR_REPLACE chains a second request
        // for the same name after the existing one, or replaces the chain if that chain failed or
        // was cancelled.
        final String workName = "pull://" + fileNode.storageName;
        // Failed runs retry with linear backoff starting at 10 seconds, giving delays of 10 s, 20
        // s, 30 s and so on.
        final OneTimeWorkRequest downloadWork = new OneTimeWorkRequest.Builder(BackupExecutor.class)
                .addTag("com.talmedex.android.backup.single_file_pull_tag")
                .addTag("immediate_backup_worker")
                .setConstraints(BackupScheduler.buildConstraints(null))
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                .setInputData(inputDataBuilder.build())
                .build();

        WorkManager.getInstance(backupManager.context)
                .enqueueUniqueWork(workName, ExistingWorkPolicy.APPEND_OR_REPLACE, downloadWork);
        // The returned id lets callers observe this request's WorkInfo.
        return downloadWork.getId();
    }


    /**
     * Wifi-only is always off here, and the autosync argument becomes the direction mask exactly
     * as given.
     */
    public BackupOptions buildBackupOptions(int autosync) {
        return new BackupOptions.Builder(context, BCBackupConfig.class)
                .setBackupOnWifiOnly(false)
                .setConfigClass(BCBackupConfig.class)
                .setDirectionMask(autosync)
                .build();
    }


    public BackupScheduler getBackupManager() {
        return backupManager;
    }
}
