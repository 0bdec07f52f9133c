/*
 * Runs the app under Robolectric against an in-process HTTP server and checks the activation flow
 * by what the Compose screen shows and which requests reached the server. Each test installs
 * answers with serve, or keeps the failing default, then starts MainActivity and polls the screen
 * with waitFor. JUnit builds a new instance per test, so every test gets its own server, request
 * log and API URL property, and the server is stopped after each test.
 */
package site.velvaria.app

import android.provider.Settings
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActivationTest {
    // The test's own server on 127.0.0.1: it records each request as "path body" and answers with [answer].
    private val requests = CopyOnWriteArrayList<String>()
    /**
     * Until serve replaces it, every path gets 500 with no body, which
     * errorShowsRetryThatStartsAgain relies on to reach the error screen. Volatile because the
     * server's handler thread reads it while the test thread sets it.
     */
    @Volatile private var answer: (String) -> Pair<Int, String> = { 500 to "" }
    /**
     * Port 0 lets the OS pick a free port, which is read back below through address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestURI.path + " " + exchange.requestBody.readBytes().decodeToString()
            val (status, body) = answer(exchange.requestURI.path)
            // A length of -1 tells HttpServer that no body follows, as for the empty 500 default;
            // otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
        // VelvaRiaApi reads this property on every request, so the app under test talks to this
        // instance's server.
        System.setProperty("velvaria.api.url", "http://127.0.0.1:${address.port}/")
    }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stopServer() = server.stop(0)

    /**
     * Answers as the VelvaRia server would, with [codes] and [statuses] as the answers to successive pairing starts and
     * status checks. Each code but the last has expired when it is given; the last one lasts 10 minutes.
     */
    private fun serve(codes: List<String> = listOf("12345678"), statuses: List<Pair<Int, String>> = listOf(200 to "{\"paired\":false}")) {
        // The counters live in the lambda's closure, so each serve call starts them again from
        // zero.
        var starts = 0
        var checks = 0
        answer = { path ->
            when (path) {
                "/devices/register" -> 200 to "{\"deviceId\":\"dev-1\",\"deviceSecret\":\"s3cret\"}"
                "/devices/pairing/start" -> {
                    // With codes 11111111, 22222222: the first start sees starts 0 < 1 and gives
                    // 11111111 already expired; the second sees starts 1, not < 1, and gives
                    // 22222222 with ten minutes left; every later start repeats 22222222.
                    val expiresAt = if (starts < codes.size - 1) Instant.now() else Instant.now().plusSeconds(600)
                    val code = codes[minOf(starts++, codes.size - 1)]
                    200 to "{\"deviceId\":\"dev-1\",\"pairingCode\":\"$code\",\"expiresAt\":\"$expiresAt\"}"
                }
                else -> statuses[minOf(checks++, statuses.size - 1)]
            }
        }
    }

    /**
     * setup drives the activity from create through resume and visible, so its Compose content is
     * live.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Each log entry is the path, a space and the body; the trailing space makes the match cover
     * the whole path.
     */
    private fun requestsTo(path: String) = requests.filter { it.startsWith("$path ") }

    // Jobs

    @Test
    fun firstRunShowsCodeIdAndQrCode() {
        serve()
        val activity = start()
        // The texts returned once the code appears also back the assertions on title and ID.
        val texts = waitFor(activity) { "12345678" in it }
        assertTrue(texts.containsAll(listOf("VELVARIA 2.0", "ID: dev-1")))
        // Native graphics mode makes the real drawing land in the bitmap, which ZXing then decodes
        // from its ARGB pixels.
        val bitmap = screenshot(activity, "first-run")
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))))
        // The QR code must carry the admin URL with the device ID and pairing code as query
        // fields.
        assertEquals("https://admin.example/?deviceId=dev-1&pairingCode=12345678", qr.text)
    }

    @Test
    fun registersOnceThenReusesStoredCredentials() {
        serve()
        // Two launches in one test share the app's stored data, so the second must reuse the
        // credentials saved by the first.
        waitFor(start()) { "12345678" in it }
        waitFor(start()) { "12345678" in it }
        val identity = DeviceIdentity(app)
        assertEquals("dev-1" to "s3cret", identity.getDeviceId() to identity.getDeviceSecret())
        // Exactly one register request, whose body is the identity's own Android ID.
        assertEquals(listOf("/devices/register androidId=" + identity.getAndroidId()), requestsTo("/devices/register"))
        // Both launches started a pairing with the stored ID and secret.
        assertEquals(2, requestsTo("/devices/pairing/start").count { it.endsWith("deviceId=dev-1&deviceSecret=s3cret") })
    }

    @Test
    fun showsSuccessOncePairedAndStopsAsking() {
        serve(statuses = listOf(200 to "{\"paired\":true}"))
        val activity = start()
        // The first status check already answers paired, so success must show within 15 s.
        waitFor(activity, 15_000) { "Dispositivo ativado com sucesso!" in it }
        // Keeps the looper running six more seconds so a further status check, had polling gone
        // on, would reach the log.
        val nextCheckDone = System.currentTimeMillis() + 6_000
        waitFor(activity) { System.currentTimeMillis() > nextCheckDone }
        assertEquals(1, requestsTo("/devices/pairing/status").size)
    }

    @Test
    fun errorShowsRetryThatStartsAgain() {
        // No serve yet: the default 500 makes the first request fail and the error screen with its
        // retry button appear.
        val activity = start()
        waitFor(activity) { it.containsAll(listOf("Não foi possível conectar ao servidor.", "Tentar novamente")) }
        serve()
        // tap gives false when no node with that text has a click action, so this also checks the
        // button is clickable.
        assertTrue(tap(activity, "Tentar novamente"))
        waitFor(activity) { "12345678" in it }
    }

    @Test
    fun expiredCodeIsReplacedByANewOne() {
        serve(codes = listOf("11111111", "22222222"))
        // The first code arrives already expired, so the app must ask again and show the second
        // within 15 s; exactly two start requests show it then keeps the valid code.
        waitFor(start(), 15_000) { "22222222" in it }
        assertEquals(2, requestsTo("/devices/pairing/start").size)
    }

    // Rules the jobs rest on

    @Test
    fun failedStatusCheckIsSkippedAndPollingGoesOn() {
        // One check answered with 500 must not end polling; the next check reports paired, so
        // success must show within 20 s.
        serve(statuses = listOf(500 to "", 200 to "{\"paired\":true}"))
        waitFor(start(), 20_000) { "Dispositivo ativado com sucesso!" in it }
    }

    @Test
    fun codeThatIsNotEightDigitsShowsPlaceholderInsteadOfQrCode() {
        // Seven digits: the code is still shown, but the placeholder text stands in for the QR
        // image, so no [img] content description appears.
        serve(codes = listOf("1234567"))
        val texts = waitFor(start()) { "1234567" in it }
        assertTrue("Gerando QR Code..." in texts)
        assertTrue(texts.none { it.startsWith("[img]") })
    }

    @Test
    fun androidIdIsFirstEightBytesOfItsSha256InHex() {
        // Writes the Android ID into Robolectric's settings store before DeviceIdentity reads it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        // ba7816bf8f01cfea is the first 8 of the 32 bytes of SHA-256 of abc, written as 16 hex
        // digits.
        assertEquals("ba7816bf8f01cfea", DeviceIdentity(app).getAndroidId())
    }

    @Test
    fun pairingCheckWithoutStoredCredentialsThrows() {
        // A fresh app has no stored device ID or secret, so the suspend check, run here with
        // runBlocking, must throw IllegalStateException; the empty request log shows it throws
        // before any HTTP call.
        assertThrows(IllegalStateException::class.java) { runBlocking { ActivationRepository(DeviceIdentity(app)).isDevicePaired() } }
        assertTrue(requests.isEmpty())
    }
}
