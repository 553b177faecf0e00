/*
 * Runs an InfoRetriever for one node with the toolbox's backup context and the latest-info flag,
 * and returns what its call gives.
 */
package com.talmedex.backup.jvmcommon.work

import com.talmedex.backup.base.BackupContext
import com.talmedex.backup.base.remotefilesystem.FileNode
import com.talmedex.backup.base.remotefilesystem.VNode
import operations.InfoRetriever

internal class RetrieveInfoContentsDeferred(
    private val toolbox: CoroutineToolbox,
    private val node: VNode,
    private val retrieveLatestInfo: Boolean
) {
    fun run(): Any? {
        val backupContext: BackupContext = toolbox.backupContext;
        // The cast throws ClassCastException when the node is not a FileNode.
        val retriever = InfoRetriever(backupContext, node as FileNode);
        retriever.retrieveLatestInfo = retrieveLatestInfo;
        return retriever.call();
    }
}
