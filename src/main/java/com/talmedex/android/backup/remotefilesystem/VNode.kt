/*
 * Represents a serializable tree node carrying a name, a directory flag, a length and a link to
 * its parent, with children held in a list that neither serializer writes. The parent link is not
 * transient, so serializing a node carries its chain of ancestors but not its descendants.
 * Equality and hashing both combine the directory flag, the name and, recursively, the parent. A
 * private property map holds the "head" type marker that markAsHead sets and getType reads.
 */
package com.talmedex.android.backup.remotefilesystem

import com.talmedex.android.backup.BackupContext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
open class VNode @JvmOverloads constructor(
    @JvmField var parentNode: VNode?,
    val name: String,
    @JvmField var isDirectory: Boolean,
    @SerialName("itemLength")
    @JvmField val length: Long = 0,
    @Transient
    @kotlin.jvm.Transient
    open val backupContext: BackupContext? = null
) : java.io.Serializable {

    // Also transient for Java serialization and Gson, which would otherwise walk parent and
    // children in a loop.
    @Transient
    @kotlin.jvm.Transient
    @JvmField
    var children: ArrayList<VNode> = ArrayList()
    @Transient
    private val properties = HashMap<String, Any>()

    @Transient
    @JvmField
    var searchableName: String = name

    private var timestamp: Long = System.currentTimeMillis()
        get() = field
        set(value) {
            field = value
        }

    @Transient
    @JvmField
    var _isSelected: Boolean = false
    @Transient
    private var nameParts: Array<String>? = null

    // Third segment of a name whose parts are joined by "---"
    val namePart: String?
        get() {
            // The split is cached on first use; a name without "---" leaves nameParts null, so
            // that check repeats on every access.
            if (nameParts == null && name.contains("---")) {
                nameParts = name.split("---").toTypedArray()
            }
            nameParts?.let {
                // For example, "a---b---c" yields "c", while "a---b" yields null.
                if (it.size > 2) {
                    return it.get(2)
                }
            }
            return null
        }

    override fun toString(): String {
        return "VNode [isDirectory=" + this.isDirectory + ", name=" + this.name + "]"
    }

    open fun getSortOrder(): Int {
        return 0
    }

    fun markAsHead() {
        properties["type"] = "head"
    }

    fun getType(): Any? {
        return properties["type"]
    }

    /**
     * This is a linear scan that returns the first child whose name matches.
     */
    fun findChild(name: String): VNode? {
        for (node in children) {
            if (node.name == name) {
                return node
            }
        }
        return null
    }

    fun <T: VNode> getChildrenNodes(): List<T> {
        return children as ArrayList<T>
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VNode) return false
        if (this.isDirectory != other.isDirectory) return false
        if (this.name != other.name) return false
        // The parent comparison recurses up to the root, so two nodes are equal only when their
        // whole ancestor paths match by name and directory flag.
        return if (this.parentNode != null) (this.parentNode == other.parentNode) else (other.parentNode == null)
    }

    override fun hashCode(): Int {
        var result = if (this.isDirectory) 1 else 0
        result = 31 * result + this.name.hashCode()
        // This uses the same fields as equals, including the parent's hash recursively, so
        // changing parentNode or isDirectory after storing the node in a hash-based collection
        // changes its hash.
        return 31 * result + (if (this.parentNode != null) this.parentNode.hashCode() else 0)
    }
}
