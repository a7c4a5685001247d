package me.selvenia.nsignage.view

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.obvetia.display.manager.Package
import me.selvenia.nsignage.databinding.ActivityUpdateBinding
import me.selvenia.nsignage.manager.update.UpdateManager
import java.io.File

/**
 * Manages the update process for the Nsignage Android application.
 *
 * This activity is responsible for downloading, installing a new APK,
 * and restarting the application. It provides UI feedback to the user
 * and handles potential errors during the update process.
 */
class UpdateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUpdateBinding
    private lateinit var updateManager: UpdateManager

    companion object {
        private const val TAG = "UpdateActivity"
        private const val EXTRA_UPDATE_URL = "update_url"
        private const val EXTRA_DEVICE_SERIAL = "device_serial"
        private const val EXTRA_CALLBACK = "callback"

        /**
         * Starts the update process and waits for completion.
         *
         * @param context The context from which the activity is started.
         * @param updateUrl The URL of the APK to be downloaded.
         * @param deviceSerial The serial number of the device.
         * @param callback A function to be called when the update is complete,
         *                 with a boolean indicating success or failure.
         */
        fun startUpdateAndWait(
            context: Context,
            updateUrl: String,
            deviceSerial: String,
            callback: (Boolean) -> Unit
        ) {
            // NEW_TASK lets this start from a non-Activity context, such as a service or the
            // application.
            val intent = Intent(context, UpdateActivity::class.java).apply {
                putExtra(EXTRA_UPDATE_URL, updateUrl)
                putExtra(EXTRA_DEVICE_SERIAL, deviceSerial)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // Store callback for later use
            updateCallback = callback
            // The callback lives in the companion, so a second call before completion replaces the
            // first, which then never fires.
            context.startActivity(intent)
        }

        private var updateCallback: ((Boolean) -> Unit)? = null

        /**
         * Invokes the stored callback once with the result and clears it.
         */
        fun notifyUpdateComplete(success: Boolean) {
            // Clearing after invoking makes later calls no-ops, so each stored callback gets at
            // most one result.
            updateCallback?.invoke(success)
            updateCallback = null
        }
    }

    /**
     * Initializes the activity, sets up the UI, and starts the update process.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUpdateBinding.inflate(layoutInflater)
        setContentView(binding.root)

        updateManager = UpdateManager.getInstance(this)

        val updateUrl = intent.getStringExtra(EXTRA_UPDATE_URL)
        val deviceSerial = intent.getStringExtra(EXTRA_DEVICE_SERIAL)

        if (updateUrl == null) {
            return
        }

        Log.d(TAG, "Starting update process for device: ${deviceSerial ?: ""}")
        Log.d(TAG, "Update URL: $updateUrl")

        // Start download
        startUpdateProcess(updateUrl)
    }

    /**
     * Initiates the APK download and installation process.
     */
    private fun startUpdateProcess(updateUrl: String) {
        updateStatus("Preparing update...", 0)

        // updateStatus switches to the UI thread itself, so these callbacks may arrive on any
        // thread.
        updateManager.downloadApk(updateUrl, object : UpdateManager.DownloadCallback {
            override fun onProgress(progress: Int) {
                updateStatus("Downloading... $progress%", progress)
            }

            override fun onSuccess(file: File) {
                updateStatus("Download completed. Installing...", 100)
                installApk(file)
            }

            override fun onError(error: String) {
                updateStatus("Update failed: $error", 0)
                Log.e(TAG, "Update failed: $error")

                // Notify failure and finish activity
                notifyUpdateComplete(false)
                finish()
            }
        })
    }

    /**
     * Triggers the installation of the downloaded APK.
     */
    private fun installApk(file: File) {
        try {
            updateStatus("Installing update...", 100)
            Log.d(TAG, "Starting APK installation: ${file.absolutePath}")

            // Checked before installing: another package or signing key stops here with a failure
            // result and nothing installed.
            if (!isSignedLikeThisApp(file)) {
                Log.e(TAG, "Downloaded APK does not match this application's package and signature")
                updateStatus("Installation failed: package signature mismatch", 0)
                notifyUpdateComplete(false)
                finish()
                return
            }

            // Perform self-update
            Package.install(
                this,
                file.absolutePath,
                null
            )

            // Assume installation succeeded (no callback for self-update)
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d(TAG, "Self-update installation completed")
                updateStatus("Installation completed successfully!", 100)

                // Notify success and restart application
                notifyUpdateComplete(true)
                // Success is reported before the restart, because restartApplication ends the
                // process and nothing after it runs.
                restartApplication()
            }, 10000) // 10 second delay to allow installation to complete

        } catch (e: Exception) {
            // Any exception from the signature check or Package.install ends here with a failure
            // result.
            Log.e(TAG, "Failed to start installation", e)
            updateStatus("Installation failed: ${e.message}", 0)
            notifyUpdateComplete(false)
            finish()
        }
    }

    /**
     * Checks that the APK is this application's package, signed with the same certificates.
     */
    private fun isSignedLikeThisApp(file: File): Boolean {
        val pm = packageManager
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
            ?: return false
        // A different package name fails at once, before the installed package info is read.
        if (archive.packageName != packageName) return false
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSigs = archive.signatures?.toSet() ?: return false
        @Suppress("DEPRECATION")
        val installedSigs = installed.signatures?.toSet() ?: return false
        // Set equality ignores order but needs the same certificates on both sides; an empty set
        // never passes, so two empty lists do not match.
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    /**
     * Updates the status text and progress bar on the UI.
     */
    private fun updateStatus(message: String, progress: Int) {
        // Views may only change on the UI thread; runOnUiThread runs at once when already there,
        // otherwise posts.
        runOnUiThread {
            binding.updateStatusText.text = message
            binding.updateProgressBar.progress = progress
        }
    }

    /**
     * Restarts the application by launching the InitialLoadingActivity
     * and clearing the existing task stack.
     */
    private fun restartApplication() {
        Log.d(TAG, "Restarting application...")

        // Navigate to InitialLoadingActivity
        val intent = Intent(this, InitialLoadingActivity::class.java).apply {
            // NEW_TASK with CLEAR_TASK drops every activity in the task, so InitialLoadingActivity
            // becomes the only one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        // The launch is requested before the process is killed below.
        startActivity(intent)
        finish()

        // Kill current process
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
