/*
 * Periodic WorkManager job that asks the shared DeviceSnapshotManager to send a snapshot only if
 * one is due, tagged "periodic_worker".
 */
package me.selvenia.nsignage.manager.device

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SnapshotWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val manager = DeviceSnapshotManager.getInstance(applicationContext)
        val result = manager.sendSnapshotIfDue("periodic_worker")
        // A failed send is retried rather than marked as failed.
        return if (result.isSuccess) Result.success() else Result.retry()
    }
}
