/*
 * Wraps three pairing-server calls as HTTP POSTs that block the calling thread: registering an
 * Android ID, starting a pairing, and asking whether the device is paired. Each call goes through
 * post, which reads the base URL anew on every request, so a system property set later still
 * redirects later calls.
 */
package site.velvaria.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

// Used when the system property velvaria.api.url is not set.
private const val DEFAULT_API_URL = "https://api.example/"

object VelvaRiaApi {
    fun registerDevice(androidId: String): JSONObject {
        return post("devices/register", "androidId" to androidId)
    }

    fun startPairing(deviceId: String, deviceSecret: String): JSONObject {
        return post("devices/pairing/start", "deviceId" to deviceId, "deviceSecret" to deviceSecret)
    }

    fun checkPairingStatus(deviceId: String, deviceSecret: String): Boolean {
        // Only the paired field of the answer is read; JSONObject.getBoolean throws a
        // JSONException when it is absent.
        return post("devices/pairing/status", "deviceId" to deviceId, "deviceSecret" to deviceSecret).getBoolean("paired")
    }

    // Sends the fields form-encoded and reads a JSON answer; a non-2xx answer throws.
    private fun post(path: String, vararg fields: Pair<String, String>): JSONObject {
        val baseUrl = System.getProperty("velvaria.api.url") ?: DEFAULT_API_URL
        val connection = URL(baseUrl.trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // Only values are URL-encoded, and fields keep the callers' order, e.g.
            // deviceId=dev-1&deviceSecret=s3cret, the exact text the tests match on.
            val body = fields.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, "UTF-8") }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} em $path")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs also when the status check or JSON parsing throws, so the connection is
            // released on every path.
            connection.disconnect()
        }
    }
}
