/*
 * Tests that LauncherAndroidReleaseRunner refuses a release job and acks the refusal with an error
 * code. A MockWebServer serves the test APK at /media/app.apk and answers every other request with
 * an ACKED body. run() builds a payload that matches the real APK except for the value under test,
 * then returns the error_code from the ack the runner sent.
 */
package me.selvenia.nsignage.manager.update

import androidx.appcompat.app.AppCompatActivity
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.AppTestHost
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.model.data.LauncherAndroidReleasePayload
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherAndroidReleaseRunnerTest {
    private val cms = MockWebServer()
    private lateinit var apk: ByteArray
    private lateinit var certSha256: String

    @Before
    fun setUp() {
        val (bytes, cert) = AppTestHost.releaseApk()
        apk = bytes
        // The fingerprint is the lowercase hex SHA-256 of the signing certificate's encoded bytes,
        // in the same form sha256() gives the APK hash.
        certSha256 = sha256(cert.encoded)
        cms.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/media/app.apk") MockResponse().setBody(Buffer().write(apk))
                else MockResponse().setBody("""{"ok":true,"status":"ACKED"}""")
        }
        AppTestHost.startAtCmsAddress(cms)
    }

    @After
    fun tearDown() = cms.shutdown()

    /**
     * Each byte is formatted as two lowercase hex digits, so a SHA-256 digest becomes 64
     * characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Runs the release job and returns the error code of the ack it sent. */
    private fun run(apkSha256: String, fingerprint: String, minSdk: Int? = null): String {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        // apk_size_bytes matches the served APK, so only the hash, fingerprint or minimum SDK
        // under test can cause the refusal.
        val payload = LauncherAndroidReleasePayload(job_id = "job-17", device_id = 17, path = null,
            apk_url = cms.url("/media/app.apk").toString(), apk_size_bytes = apk.size.toLong(), apk_sha256 = apkSha256,
            signature_fingerprint = fingerprint, version_code = 2, target_app_version = "1.3.1", package_name = null,
            min_sdk_version = minSdk, ack_deadline_sec = 60, serial_no = "SN-17")
        // The runner must return false for each refused job.
        assertFalse(runBlocking { LauncherAndroidReleaseRunner.run(activity, payload) })
        // Recorded requests are taken in order until the ack. takeRequest blocks if the ack has
        // not been recorded.
        val ack = generateSequence { cms.takeRequest() }.first { it.path == AppConfig.APP_RELEASE_JOB_ACK_ENDPOINT }
        // The ack must report success false before its error_code is returned.
        return JSONObject(ack.body.readUtf8()).also { assertFalse(it.getBoolean("success")) }.getString("error_code")
    }

    @Test
    fun apkWhoseSha256DoesNotMatchIsRefused() {
        // The payload's hash is taken over other bytes, so the download cannot match it.
        assertEquals("SHA256_MISMATCH", run(apkSha256 = sha256("another build".toByteArray()), fingerprint = certSha256))
    }

    @Test
    fun apkSignedWithAnotherCertificateIsRefused() {
        assertEquals("SIGNATURE_MISMATCH", run(apkSha256 = sha256(apk), fingerprint = sha256("another key".toByteArray())))
        // With its own certificate the same APK passes that check and stops at the next one.
        assertEquals("SDK_TOO_LOW", run(apkSha256 = sha256(apk), fingerprint = certSha256, minSdk = 99))
    }
}
