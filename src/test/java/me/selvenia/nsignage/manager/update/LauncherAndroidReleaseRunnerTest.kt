package me.selvenia.nsignage.manager.update

import androidx.appcompat.app.AppCompatActivity
import com.android.apksig.ApkSigner
import java.io.File
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Properties
import kotlinx.coroutines.runBlocking
import me.selvenia.nsignage.config.AppConfig
import me.selvenia.nsignage.model.data.LauncherAndroidReleasePayload
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherAndroidReleaseRunnerTest {
    @get:Rule val dir = TemporaryFolder()
    private val cms = MockWebServer()
    private lateinit var apk: ByteArray
    private lateinit var certSha256: String

    @Before
    fun setUp() {
        val cert = signApk()
        certSha256 = sha256(cert.encoded)
        cms.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/media/app.apk") MockResponse().setBody(Buffer().write(apk))
                else MockResponse().setBody("""{"ok":true,"status":"ACKED"}""")
        }
        val base = AppConfig.API_BASE_URL.toHttpUrl()
        cms.start(InetAddress.getByName(base.host), base.port)
    }

    @After
    fun tearDown() = cms.shutdown()

    /** Signs the app's own compiled manifest and resources with a new key, as a release APK. */
    private fun signApk(): X509Certificate {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val algorithm = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(1))
            setIssuer(X500Name("CN=release"))
            setSubject(X500Name("CN=release"))
            setStartDate(Time(Date()))
            setEndDate(Time(Date(System.currentTimeMillis() + 86_400_000)))
            setSignature(algorithm)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.public.encoded))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(keys.private); update(tbs.encoded); sign() }
        val cert = CertificateFactory.getInstance("X.509")
            .generateCertificate(DERSequence(arrayOf(tbs, algorithm, DERBitString(signature))).encoded.inputStream()) as X509Certificate

        val config = Properties().apply { load(ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")) }
        val signed = dir.newFile("app.apk")
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("release", keys.private, listOf(cert)).build()))
            .setInputApk(File(config.getProperty("android_resource_apk"))).setOutputApk(signed).setMinSdkVersion(21).build().sign()
        apk = signed.readBytes()
        return cert
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Runs the release job and returns the error code of the ack it sent. */
    private fun run(apkSha256: String, fingerprint: String, minSdk: Int? = null): String {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val payload = LauncherAndroidReleasePayload(job_id = "job-17", device_id = 17, path = null,
            apk_url = cms.url("/media/app.apk").toString(), apk_size_bytes = apk.size.toLong(), apk_sha256 = apkSha256,
            signature_fingerprint = fingerprint, version_code = 2, target_app_version = "1.3.1", package_name = null,
            min_sdk_version = minSdk, ack_deadline_sec = 60, serial_no = "SN-17")
        assertFalse(runBlocking { LauncherAndroidReleaseRunner.run(activity, payload) })
        val ack = generateSequence { cms.takeRequest() }.first { it.path == AppConfig.APP_RELEASE_JOB_ACK_ENDPOINT }
        return JSONObject(ack.body.readUtf8()).also { assertFalse(it.getBoolean("success")) }.getString("error_code")
    }

    @Test
    fun apkWhoseSha256DoesNotMatchIsRefused() {
        assertEquals("SHA256_MISMATCH", run(apkSha256 = sha256("another build".toByteArray()), fingerprint = certSha256))
    }

    @Test
    fun apkSignedWithAnotherCertificateIsRefused() {
        assertEquals("SIGNATURE_MISMATCH", run(apkSha256 = sha256(apk), fingerprint = sha256("another key".toByteArray())))
        // With its own certificate the same APK passes that check and stops at the next one.
        assertEquals("SDK_TOO_LOW", run(apkSha256 = sha256(apk), fingerprint = certSha256, minSdk = 99))
    }
}
