/*
 * Models one remote file entry whose stored name part packs an escaped local name, a change hash,
 * a revision and a type, joined by "---". The init block splits that part into fields and then
 * derives two ids from them. Equality and the cached hash use the parsed fields, and the sort
 * order uses the managed and locally-stored flags. JSON round-trips through kotlinx serialization.
 */
package com.talmedex.backup.base.remotefilesystem

import com.talmedex.backup.base.BackupContext
import com.talmedex.backup.base.database.data.BackupData
import keys.BackupKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ui.VersionsDialogFragment

@Serializable
class FileNode(
    private val parent: VNode,
    val storageName: String,
    private val filePart: String,
    val remoteFileUid: String?,
    override val length: Long = 0,
    val isManaged: Boolean,
    var isLocal: Boolean = true,
    val createTimestamp: Long,
    @kotlinx.serialization.Transient
    override val backupContext: BackupContext? = null,
    private var isLocallyStored: Boolean,
    val localFile: BackupKey?
) : VNode(parent, filePart, false, length, backupContext)
{

    companion object {
        // Characters that are escaped inside the stored name part.
        private val nameEscapes: Map<String, String> = mapOf("-" to "**3")

        fun fromJson(json: String): FileNode {
            return Json.decodeFromString(json)
        }

        /**
         * Applies each escape in map order, so "my-file" becomes "my**3file". The result holds no
         * "-", so it cannot contain the "---" separator.
         */
        fun encode(word: String): String {
            var ret = word
            for (entry in nameEscapes) {
                ret = ret.replace(entry.key, entry.value)
            }
            return ret
        }

        /**
         * Reverses encode by replacing each escape value with its key, so "my**3file" returns to
         * "my-file".
         */
        fun decode(encoded: String): String {
            var ret = encoded
            for (entry in nameEscapes) {
                ret = ret.replace(entry.value, entry.key)
            }
            return ret
        }
    }

    var isSnapshot = false

    /**
     * These fields have no initializers because the init block assigns every one of them on both
     * branches.
     */
    var isValid: Boolean
    var revision: Int
    var localName: String
    var type: RemoteFileType?

    var changeHash: Long

    var backupItem: BackupData? = null
    var id: String = ""
    var sharingId: String = ""
    var infoFile: BCFile? = null
    var versions = arrayListOf<FileNode>()

    /**
     * A value of 0 means the hash has not been computed yet, so a real hash of 0 is recomputed on
     * every call.
     */
    private var hashCodeCache: Int = 0

    // A versioned file part has the form name---changeHash---revision---type.
    init {
        // For example, "report**3v1---42---3---x" gives localName "report-v1", changeHash 42 and
        // revision 3. The type is the RemoteFileType whose description equals "x", or null if none
        // matches. Fewer than four parts, or a non-numeric hash or revision, makes this throw.
        if (filePart.contains("---")) {
            isValid = true
            run {
                val ss = filePart.split("---")
                localName = decode(ss[0])
                changeHash = ss[1].toLong()
                revision = ss[2].toInt()
                val s = ss[3]
                type = RemoteFileType.values().firstOrNull { it.description() == s }
            }
        } else {
            isValid = false
            revision = 0
            changeHash = 0
            localName = filePart
            type = null
        }

        // These must run after parsing because both ids read revision, localName and type.
        // sharingId leaves out revision, so every revision of a file shares it.
        id = buildId()
        sharingId = buildSharingId()
    }

    override fun toString(): String {
        return "RemoteFile{" +
                "isValid=" + isValid +
                ", revision=" + revision +
                ", localName='" + localName + '\'' +
                ", type=" + type +
                ", remoteVersionedName='" + storageName + '\'' +
                ", uid='" + remoteFileUid + '\'' +
                ", changeHash=" + changeHash +
                ", infoFile=" + infoFile +
                ", versions= \n " + StringBuilder().apply {
            for (rfile in versions) {
                append(rfile.toString())
                append("\n")
            }
        }.toString() +
                '}'
    }

    val itemName get() = "item_$sharingId"
    /**
     * This only rewrites the "---revision---type" tail when the current tail uses the CONTENT
     * type. With storageName "a---42---3---<content>", calling it with 5 and T gives
     * "a---42---5---<T>". Any other name comes back unchanged.
     */
    fun buildVersionedName(type: RemoteFileType, revision: Int): String {
        val s1 = "---${revision}---${type.description()}"
        var s2 = "---${this.revision}---${RemoteFileType.CONTENT.description()}"
        var resul = this.storageName.replace(s2, s1)
        return resul
    }

    fun buildId(): String {
        return VersionsDialogFragment.toId(
            "{, revision=$revision" +
                    ", parentNode=${parentNode?.name ?: "/"}" +
                    ", localName='$localName'" +
                    ", type=$type}"
        )
    }

    fun buildSharingId(): String {
        return VersionsDialogFragment.toId(
            "{, parentNode=${parentNode?.name ?: "/"}" +
                    ", localName='$localName'" +
                    ", type=$type}"
        )
    }

    /**
     * If no "---" is found, indexOf gives -1 and substring throws.
     */
    val baseStorageName get() = storageName.substring(0, storageName.indexOf("---"))

    fun setLocallyStored(isLocallyStored: Boolean) {
        this.isLocallyStored = isLocallyStored
    }

    fun markSnapshot() {
        isSnapshot = true
    }

    /**
     * backupContext is transient, so it is not written here and is null after fromJson.
     */
    fun toJson(): String {
        return Json.encodeToString(this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // The super check runs first, then the parsed fields. changeHash counts here too, so two
        // nodes that differ only in changeHash are not equal.
        if (!super.equals(other)) return false

        other as FileNode

        if (isValid != other.isValid) return false
        if (revision != other.revision) return false
        if (changeHash != other.changeHash) return false
        if (localName != other.localName) return false
        if (type != other.type) return false
        if (storageName != other.storageName) return false
        if (parentNode != null) {
            if (parentNode != other.parentNode) return false
        } else if (other.parentNode != null) return false

        return true
    }

    override fun hashCode(): Int {
        if (0 == hashCodeCache) {
            var result = super.hashCode()
            result = 31 * result + (if (isValid) 1 else 0)
            result = 31 * result + revision
            result = 31 * result + localName.hashCode()
            result = 31 * result + (type?.hashCode() ?: 0)
            result = 31 * result + storageName.hashCode()
            result = 31 * result + (parentNode?.hashCode() ?: 0)
            // hashCodeCache is briefly reused to fold the 64-bit changeHash into an Int by XORing
            // its high and low halves.
            hashCodeCache = (changeHash xor (changeHash ushr 32)).toInt()
            result = 31 * result + hashCodeCache
            hashCodeCache = result
        }

        return hashCodeCache
    }

    /**
     * Managed entries give 0 or 1 and unmanaged ones give 2 or 3. Being locally stored adds 1.
     */
    override fun getSortOrder(): Int {
        return (if (isManaged) 0 else 2) + (if (isLocallyStored) 1 else 0)
    }

    /**
     * With "a---42---3---t" and changeHash 42, this gives "a", or "a---" when withSeparator is
     * true. If "---42" is absent, the substring call throws.
     */
    fun getNameWithoutHash(withSeparator: Boolean): String {
        return this.storageName.substring(
            0, this.storageName.indexOf(
                "---$changeHash"
            )
        ) + if (withSeparator) "---" else ""
    }
}
