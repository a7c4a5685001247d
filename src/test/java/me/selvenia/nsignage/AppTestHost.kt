package me.selvenia.nsignage

import android.content.Intent
import android.os.Looper
import com.android.apksig.ApkSigner
import java.io.File
import java.lang.reflect.Modifier
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.Date
import java.util.Properties
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import me.selvenia.nsignage.manager.network.NetworkManager
import me.selvenia.nsignage.manager.socketio.SocketManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockWebServer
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
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.platform.PlatformServiceStandIn
import stubs.start.AppHost

/**
 * Starts the app as the README's start does, for tests: the CMS stand-in (node stubs/cms/server.js) on the port of
 * the test setting (nsignage.api_base_url), the platform stand-in registered, then NSignageApplication created by
 * Robolectric from the manifest. Test classes that use it carry @LazyApplication(LazyLoad.ON).
 */
object AppTestHost {
    const val SERIAL = "NSG-T1"
    private val baseUrl get() = BuildConfig.API_BASE_URL
    private val http = OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
    private var cms: Process? = null
    lateinit var platform: PlatformServiceStandIn
    /** The app's log, for the logcat stand-in, and on standard output when Robolectric's logging asks for it. */
    private val appLog by lazy { AppHost.appLog(System.out.takeIf { System.getProperty("robolectric.logging") == "stdout" }) }

    /** Starts the CMS stand-in (once per test class: call from @BeforeClass, stop from @AfterClass). */
    fun startCms() {
        val port = baseUrl.substringAfterLast(':')
        cms = ProcessBuilder("node", "stubs/cms/server.js", "--port", port)
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
        val out = cms!!.inputStream.bufferedReader()
        check(out.readLine()?.contains("listening") == true) { "CMS stand-in did not start" }
        thread(isDaemon = true) { out.forEachLine { println("CMS stand-in: $it") } }
    }

    fun stopCms() {
        cms?.destroy()
        cms?.waitFor()
    }

    /** Starts [server] at the CMS address of the test setting, in place of the CMS stand-in, for tests of one part. */
    fun startAtCmsAddress(server: MockWebServer) = baseUrl.toHttpUrl().let { server.start(InetAddress.getByName(it.host), it.port) }

    /** Registers the platform stand-in and lets Robolectric create the application, as the device boots it. */
    fun startApp(paired: Boolean = false): NSignageApplication {
        ShadowLog.stream = appLog
        platform = PlatformServiceStandIn.register().apply { serialNumber = SERIAL }
        control("devices", JSONObject().put("serial_no", SERIAL).put("paired", paired))
        return RuntimeEnvironment.getApplication() as NSignageApplication
    }

    /** Runs the main looper, its clock kept to the real one, until [condition] holds or [timeoutMs] passes. */
    fun runUntil(timeoutMs: Long = 15_000, condition: () -> Boolean): Boolean {
        var last = System.currentTimeMillis()
        val end = last + timeoutMs
        while (last < end) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (condition()) return true
        }
        return condition()
    }

    /** Waits until the app starts an activity of [cls]; gives the Intent that started it, or null. */
    fun started(app: NSignageApplication, cls: Class<*>): Intent? {
        var intent: Intent? = null
        runUntil {
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
            intent != null
        }
        return intent
    }

    /** Gives the device one all-day program with one list per image of [files] (content ids 1, 2, ...), served by the stand-in. */
    fun servePrograms(vararg files: String) {
        val contents = JSONArray()
        files.forEachIndexed { i, name ->
            control("media", JSONObject().put("name", name).put("png", JSONObject()))
            contents.put(JSONArray().put(JSONObject().put("content_id", i + 1).put("position", 0).put("duration", "5").put("file_name", name).put("media_type", "image/png")))
        }
        val days = JSONArray().put(JSONObject().put("days", JSONArray((0..6).toList()))
            .put("times", JSONArray().put(JSONObject().put("from", "00:00").put("to", "23:59"))))
        val program = JSONObject().put("type", "content").put("program_id", 1).put("name", "p1").put("interval", "1")
            .put("schedule", JSONObject().put("daytimes", days).put("start_date", "2000-01-01").put("end_date", "2099-12-31"))
            .put("contents_list", contents)
        control("programs", JSONObject().put("serial_no", SERIAL).put("programs", JSONArray().put(program)))
    }

    /** Runs a log manager's periodic upload once instead of waiting its interval for it. */
    suspend fun uploadPendingLogs(manager: Any) = suspendCoroutineUninterceptedOrReturn<Unit> {
        manager.javaClass.getDeclaredMethod("uploadPendingLogs", Continuation::class.java).apply { isAccessible = true }.invoke(manager, it)
    }

    /**
     * Each test starts as a new process does. The sandbox keeps static state between tests: ends the previous test's
     * app as the system does (onTerminate, its socket closed), drops the app's singletons (they hold the previous
     * app's context) so that the next startApp() builds them afresh, and forgets the requests recorded so far.
     */
    fun freshStart() {
        runCatching { NSignageApplication.getInstance().onTerminate() }
        SocketManager.cleanup()
        NetworkManager.cleanup()
        // The previous app's queued work runs first, so that it cannot build a singleton again afterwards: its
        // socket's end, and the start-up sends that run on its own threads (given a second).
        runUntil(5_000) { !state().getJSONArray("registered").toString().contains(SERIAL) }
        runUntil(1_000) { false }
        val root = System.getProperty("java.class.path").split(File.pathSeparator).map { File(it) }
            .first { File(it, "me/selvenia/nsignage/NSignageApplication.class").exists() }
        File(root, "me/selvenia/nsignage").walk().filter { it.name.endsWith(".class") }.forEach { f ->
            val c = runCatching { Class.forName(f.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.'), false, javaClass.classLoader) }.getOrNull()
            if (c == null || c == NSignageApplication::class.java) return@forEach
            c.declaredFields.filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) && (it.type == c || it.name.lowercase().endsWith("instance")) }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
        http.newCall(Request.Builder().url("$baseUrl/_control/requests").delete().build()).execute().close()
    }

    fun control(path: String, body: JSONObject): JSONObject = JSONObject(
        http.newCall(
            Request.Builder().url("$baseUrl/_control/$path")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.body!!.string() }
    )

    /** Sends a command to the app as the CMS does, through Socket.IO, once the app's socket has registered. */
    fun emit(event: String, data: JSONObject = JSONObject()): JSONObject {
        runUntil { state().getJSONArray("registered").toString().contains(SERIAL) }
        return control("emit", JSONObject().put("serial_no", SERIAL).put("event", event).put("data", data))
    }

    fun state() = JSONObject(get("/_control/state"))

    /** The app's own compiled manifest and resources signed with a new key, as a release APK, and its certificate. */
    fun releaseApk(): Pair<ByteArray, X509Certificate> {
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
        val signed = File.createTempFile("release", ".apk").apply { deleteOnExit() }
        ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("release", keys.private, listOf(cert)).build()))
            .setInputApk(File(config.getProperty("android_resource_apk"))).setOutputApk(signed).setMinSdkVersion(21).build().sign()
        return signed.readBytes() to cert
    }

    /** The requests the app sent to [path], as the stand-in recorded them. */
    fun requests(path: String) = JSONArray(get("/_control/requests?path=$path"))

    private fun get(path: String) =
        http.newCall(Request.Builder().url(baseUrl + path).build()).execute().use { it.body!!.string() }
}
