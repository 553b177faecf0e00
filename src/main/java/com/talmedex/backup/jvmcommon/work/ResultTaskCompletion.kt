/*
 * Completion handler for a ResultTask's Deferred that passes the outcome to the owner's listeners
 * and callbacks in a new coroutine on the Main dispatcher, launched in the owner's scope.
 */
package com.talmedex.backup.jvmcommon.work

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ResultTaskCompletion(
    private val deferred: Deferred<Any?>,
    private val owner: ResultTask<Any?>
) : Function1<Throwable?, Unit> {

    override fun invoke(throwable: Throwable?) {
        // A Deferred that failed with an exception also counts as cancelled, so the other branch
        // reaches getCompleted only after a normal result.
        if (deferred.isCancelled) {
            val exception = Exception(throwable);
            owner.scope.launch(Dispatchers.Main) {
                owner.failureListeners.forEach { it.onFailure(exception) }
                owner.failureCallbacks.forEach { it.invoke(exception) }
            }
        } else {
            val result = deferred.getCompleted();
            owner.scope.launch(Dispatchers.Main) {
                owner.successCallbacks.forEach { it.invoke(result) }
                owner.successListeners.forEach { it.onSuccess(result) }
            }
        }
    }
}
