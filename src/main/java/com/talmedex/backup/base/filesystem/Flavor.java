/*
 * Describes one app variant: its key, display name, package, storage path, device identifier and
 * edition. Each constructor call registers the new Flavor in two shared static maps, one keyed by
 * key and one by path, so either value can be used to look it up later. Two flavors are equal when
 * their keys are equal; the other fields play no part in equals or hashCode.
 */
package com.talmedex.backup.base.filesystem;

import e3.Edition;

import h6.KotlinIntrinsics;

import java.io.Serializable;
import java.util.LinkedHashMap;

public final class Flavor implements Serializable {

    public static final Companion Companion = new Companion();

    /**
     * Public mutable links to other flavors; the constructor does not set them, so they stay null
     * until assigned.
     */
    public Flavor legacy;
    public Flavor opposite;

    /**
     * Insertion-ordered registries shared by all instances. A later flavor with the same key or
     * path replaces the earlier entry. Being static, these maps are not written by Java
     * serialization.
     */
    public static final LinkedHashMap flavorsByKey = new LinkedHashMap();
    public static final LinkedHashMap flavorsByPath = new LinkedHashMap();

    public final String key;
    public final String name;
    public final String packageName;
    public final String path;
    public final String deviceIdentifier;
    /**
     * Set to 1 for every flavor; no constructor argument affects it.
     */
    public final int freeBkpLimit;

    private final e3.Edition edition;

    /**
     * Only name, path and edition are null-checked. key must still be non-null, because hashCode
     * calls key.hashCode().
     */
    public Flavor(String key, String name, String packageName, String path, String deviceIdentifier, e3.Edition edition) {
        KotlinIntrinsics.checkNotNullParameter(name, "name");
        KotlinIntrinsics.checkNotNullParameter(path, "path");
        KotlinIntrinsics.checkNotNullParameter(edition, "edition");
        this.key = key;
        this.name = name;
        this.packageName = packageName;
        this.path = path;
        this.deviceIdentifier = deviceIdentifier;
        this.freeBkpLimit = 1;
        this.edition = edition;
        flavorsByKey.put(key, this);
        flavorsByPath.put(path, this);
    }

    public final e3.Edition getEdition() {
        return this.edition;
    }

    /**
     * Same reference, or another Flavor whose key is equal (areEqual also treats two null keys as
     * equal). Example: two flavors with key "a" and different paths are equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof Flavor)) {
                return false;
            }
            if (!KotlinIntrinsics.areEqual(this.key, ((Flavor) o).key)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses key alone, which keeps it consistent with equals.
        return this.key.hashCode();
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Flavor(key=");
        sb.append(this.key);
        sb.append(", name=");
        sb.append(this.name);
        sb.append(", packageName=");
        sb.append(this.packageName);
        sb.append(", path=");
        sb.append(this.path);
        sb.append(", deviceIdentifier=");
        sb.append(this.deviceIdentifier);
        sb.append(", freeBkpLimit=");
        sb.append(this.freeBkpLimit);
        sb.append(", edition=");
        sb.append(this.edition);
        sb.append(')');
        return sb.toString();
    }

    public static final class Companion {
    }
}
