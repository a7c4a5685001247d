/*
 * Handles one launcher release job as a chain of checks: package name, download with retries until
 * a deadline, SHA-256, signer certificate fingerprint, archive package name, minimum SDK, archive
 * version code and free space. The first check that fails sends a failure ack with one of the
 * error codes below. After the download, that failure also deletes the file. When every check
 * passes, a pending record with the job, device and expected version code is saved, and the
 * install is started on the main thread. No success ack is sent at that point.
 * flushPendingSuccessAck sends it later, once the installed version code equals the saved one.
 */
package me.selvenia.nsignage.manager.update

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.obvetia.display.manager.Package
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.manager.network.OkHTTPManager
import me.selvenia.nsignage.model.data.AppReleaseJobAckRequest
import me.selvenia.nsignage.model.data.ConnectionType
import me.selvenia.nsignage.model.data.LauncherAndroidReleasePayload
import me.selvenia.nsignage.model.repository.DeviceRepository
import okhttp3.Request

/**
 * 런처 릴리스 APK를 내려받아 검증·설치하고 잡 결과를 ack 한다.
 */
object LauncherAndroidReleaseRunner {

  private const val TAG = "LauncherAndroidRelease"

  /**
   * Values sent as error_code in failure acks.
   */
  private const val DISK_FULL = "DISK_FULL"
  private const val DOWNLOAD_FAILED = "DOWNLOAD_FAILED"
  private const val SHA256_MISMATCH = "SHA256_MISMATCH"
  private const val SIGNATURE_MISMATCH = "SIGNATURE_MISMATCH"
  private const val INSTALL_FAILED = "INSTALL_FAILED"
  private const val SDK_TOO_LOW = "SDK_TOO_LOW"

  /**
   * Sends the deferred success ack only when the running version code matches the saved one. With
   * no record, or a mismatch such as saved 120 and installed 119, it returns without sending and
   * keeps the record.
   */
  suspend fun flushPendingSuccessAck(context: Context) {
    val (jobId, devId, expectedVc) = LauncherAndroidReleasePending.peek(context) ?: return
    val current = installedVersionCode(context)
    if (current != expectedVc) return
    val repo = DeviceRepository()
    val metrics = deviceMetrics(context)
    repo.appReleaseJobAck(
      AppReleaseJobAckRequest(
        job_id = jobId,
        device_id = devId,
        success = true,
        installed_version_code = current,
        error_code = null,
        error_message = null,
        ack_payload = mapOf("device_metrics" to metrics),
      ),
    )
    // Reached only after appReleaseJobAck returns, so if that call throws, the record stays for a
    // later attempt.
    LauncherAndroidReleasePending.clear(context)
  }

  /**
   * Returns true only when the install was started. That job's success ack goes through
   * flushPendingSuccessAck instead.
   */
  suspend fun run(activity: AppCompatActivity, payload: LauncherAndroidReleasePayload): Boolean {
    val repo = DeviceRepository()
    // Bounds only the download loop; for example, ack_deadline_sec 300 gives now plus 300000 ms.
    val deadlineMs = System.currentTimeMillis() + payload.ack_deadline_sec * 1000L
    val appPkg = activity.packageName
    val payloadPkg = payload.package_name
    // A null or empty package_name skips this check.
    if (!payloadPkg.isNullOrEmpty() && payloadPkg != appPkg) {
      sendAck(activity, repo, payload, false, INSTALL_FAILED, "package_name mismatch")
      return false
    }

    // Prefers a non-empty apk_url, otherwise path.
    val url = payload.apk_url?.takeIf { it.isNotEmpty() } ?: payload.path.orEmpty()
    val dest =
      File(activity.getExternalFilesDir(null), "launcher_release_${payload.job_id}.apk")

    val okDownload = downloadWithRetries(url, dest, deadlineMs)
    if (!okDownload) {
      val free = freeBytes(activity)
      val sz = payload.apk_size_bytes ?: 0L
      // With apk_size_bytes at 100 MB, less than 164 MB free reports DISK_FULL. A missing size
      // counts as 0, so then only less than 64 MB free does.
      val code =
        if (free < sz + 64L * 1024 * 1024) DISK_FULL else DOWNLOAD_FAILED
      sendAck(activity, repo, payload, false, code, null)
      return false
    }

    // A null apk_sha256 never equals the digest, so it is treated as a mismatch.
    val hashOk = sha256HexFile(dest).equals(payload.apk_sha256, ignoreCase = true)
    if (!hashOk) {
      dest.delete()
      sendAck(activity, repo, payload, false, SHA256_MISMATCH, null)
      return false
    }

    // A null or empty fingerprint from the extractor is also rejected.
    val signerCertSha256 = ApkSigningCertificateExtractor.firstSignerCertSha256Hex(activity, dest.absolutePath)
    if (signerCertSha256.isNullOrEmpty() ||
      !signerCertSha256.equals(payload.signature_fingerprint, ignoreCase = true)
    ) {
      dest.delete()
      sendAck(activity, repo, payload, false, SIGNATURE_MISMATCH, null)
      return false
    }

    val archiveApkPkg = archivePackageName(activity, dest.absolutePath)
    // An archive whose info cannot be read gives null and passes here. It is then rejected by the
    // version code check below, which loads the same info.
    if (archiveApkPkg != null && archiveApkPkg != appPkg) {
      dest.delete()
      sendAck(
        activity,
        repo,
        payload,
        false,
        INSTALL_FAILED,
        errorMessage = "apk package mismatch: expected=$appPkg actual=$archiveApkPkg",
      )
      return false
    }

    val archiveMinSdk = archiveMinSdk(activity, dest.absolutePath)
    // Uses the higher of the two limits. With payload 26 and archive 28, a device on SDK 27 is
    // rejected. If both are null, the check is skipped.
    val stricterMinSdk = listOfNotNull(payload.min_sdk_version, archiveMinSdk).maxOrNull()
    if (stricterMinSdk != null && Build.VERSION.SDK_INT < stricterMinSdk) {
      dest.delete()
      sendAck(activity, repo, payload, false, SDK_TOO_LOW, null)
      return false
    }

    val newVc = archiveVersionCode(activity, dest.absolutePath)
    if (newVc == null) {
      dest.delete()
      sendAck(activity, repo, payload, false, INSTALL_FAILED, null)
      return false
    }

    val oldVc = installedVersionCode(activity)
    Log.d(
      TAG,
      "Installing release job_id=${payload.job_id} installedVc=$oldVc newApkVc=$newVc target=${payload.target_app_version}",
    )

    // Needs the APK size plus a 32 MB margin, falling back to the downloaded length when the size
    // is missing.
    val needBytes =
      (payload.apk_size_bytes ?: dest.length()) + 32L * 1024 * 1024
    if (freeBytes(activity) < needBytes) {
      dest.delete()
      sendAck(activity, repo, payload, false, DISK_FULL, null)
      return false
    }

    try {
      withContext(Dispatchers.Main) {
        // Saved before Package.install so that flushPendingSuccessAck can find it once the new
        // version is running.
        LauncherAndroidReleasePending.save(
          activity,
          payload.job_id,
          payload.device_id,
          newVc,
        )
        Package.install(activity, dest.absolutePath, null)
      }
    } catch (e: Exception) {
      // Clearing the record keeps a later flush from acking success for a job whose install threw.
      LauncherAndroidReleasePending.clear(activity)
      sendAck(activity, repo, payload, false, INSTALL_FAILED, e.message)
      return false
    }

    return true
  }

  private suspend fun sendAck(
    activity: AppCompatActivity,
    repo: DeviceRepository,
    payload: LauncherAndroidReleasePayload,
    success: Boolean,
    errorCode: String?,
    errorMessage: String?,
  ) {
    // Reports the version that is running now, not the downloaded APK's version.
    val installedVc = installedVersionCode(activity)
    val metrics = deviceMetrics(activity)
    repo.appReleaseJobAck(
      AppReleaseJobAckRequest(
        job_id = payload.job_id,
        device_id = payload.device_id,
        success = success,
        installed_version_code = installedVc,
        error_code = errorCode,
        error_message = errorMessage,
        ack_payload = mapOf("device_metrics" to metrics),
      ),
    )
  }

  /**
   * On P and above, toInt keeps only the low 32 bits of longVersionCode.
   */
  @Suppress("DEPRECATION")
  private fun installedVersionCode(context: Context): Int {
    val pi = context.packageManager.getPackageInfo(context.packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      pi.longVersionCode.toInt()
    } else {
      @Suppress("DEPRECATION")
      pi.versionCode
    }
  }

  private fun archivePackageInfo(context: Context, apkPath: String): PackageInfo? =
    ApkSigningCertificateExtractor.loadArchivePackageInfo(context, apkPath)

  private fun archivePackageName(context: Context, apkPath: String): String? =
    archivePackageInfo(context, apkPath)?.packageName

  @Suppress("DEPRECATION")
  private fun archiveVersionCode(context: Context, apkPath: String): Int? {
    val pi = archivePackageInfo(context, apkPath) ?: return null
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      pi.longVersionCode.toInt()
    } else {
      pi.versionCode
    }
  }

  @Suppress("DEPRECATION")
  private fun archiveMinSdk(context: Context, apkPath: String): Int? {
    val pi = archivePackageInfo(context, apkPath) ?: return null
    // A value of zero or below is treated as unknown and returns null.
    return pi.applicationInfo?.minSdkVersion?.takeIf { it > 0 }
  }

  /**
   * The deadline is checked only at the top of each attempt, so a long transfer or backoff can run
   * past it. Backoff is 3 s times the attempt number, capped at 15 s: attempt 2 waits 6 s, and
   * attempt 5 onward waits 15 s.
   */
  private suspend fun downloadWithRetries(url: String, out: File, deadlineMs: Long): Boolean =
    withContext(Dispatchers.IO) {
      val client = OkHTTPManager.getInstance().httpClient
      var attempt = 0
      while (System.currentTimeMillis() < deadlineMs) {
        attempt++
        try {
          // Removes any earlier partial file, so the length check only sees bytes from this
          // attempt.
          if (out.exists()) {
            out.delete()
          }
          client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) {
              delay(minOf(3_000L * attempt, 15_000L))
              return@use
            }
            val body = resp.body
            if (body == null) {
              delay(2_000L)
              return@use
            }
            body.byteStream().use { input ->
              FileOutputStream(out).use { output ->
                input.copyTo(output)
              }
            }
          }
          // A non-success response or a missing body leaves no file, so the length is 0 and the
          // loop tries again.
          if (out.length() > 0L) {
            return@withContext true
          }
        } catch (_: Exception) {
          delay(minOf(3_000L * attempt, 15_000L))
        }
      }
      false
    }

  /**
   * Hashes the file in buffer-sized chunks rather than loading it whole, producing 64 lowercase
   * hex characters.
   */
  private fun sha256HexFile(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { fis ->
      val buf = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val r = fis.read(buf)
        // read returns -1 at end of stream, which ends the loop.
        if (r <= 0) break
        md.update(buf, 0, r)
      }
    }
    return md.digest().joinToString("") { b -> "%02x".format(b) }
  }

  /**
   * Tries the external files dir, then the internal files dir, then the data directory, and
   * returns 0 if every lookup throws. A result of 0 makes both space checks in run choose
   * DISK_FULL.
   */
  private fun freeBytes(context: Context): Long =
    try {
      val dir = context.getExternalFilesDir(null) ?: context.filesDir
      StatFs(dir.path).availableBytes
    } catch (_: Exception) {
      try {
        StatFs(Environment.getDataDirectory().path).availableBytes
      } catch (_: Exception) {
        0L
      }
    }

  private fun deviceMetrics(context: Context): Map<String, Any> {
    // Mobile is reported as CELLULAR, and any type other than the three listed becomes NONE.
    val ct = NetworkManager.getInstance(context).getConnectionType()
    val net =
      when (ct) {
        ConnectionType.WIFI -> "WIFI"
        ConnectionType.ETHERNET -> "ETHERNET"
        ConnectionType.MOBILE -> "CELLULAR"
        else -> "NONE"
      }
    return mapOf(
      "free_disk_bytes" to freeBytes(context),
      "network_type" to net,
    )
  }
}
