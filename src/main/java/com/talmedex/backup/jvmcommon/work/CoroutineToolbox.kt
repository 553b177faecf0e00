/*
 * Starts a TaskCallable with async in the given scope and wraps the resulting Deferred, together
 * with that scope, in a ResultTask; both functions do the same.
 */
package com.talmedex.backup.jvmcommon.work

import concurrency.TaskCallable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

fun <T> asyncDeferred(scope: CoroutineScope, callable: TaskCallable<T>): ResultTask<T> {
    return ResultTask(scope, scope.async { callable.call() });
}

fun <T> CoroutineScope.runCallableTask(callable: TaskCallable<T>): ResultTask<T> {
    val deferred = this.async { callable.call() };
    return ResultTask(this, deferred);
}
