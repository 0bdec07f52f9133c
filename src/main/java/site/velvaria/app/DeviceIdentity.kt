/*
 * Keeps this device's identity in private SharedPreferences. It holds a hashed Android ID used for
 * registration, plus the device_id and device_secret pair that the getters and hasCredentials read
 * back.
 */
package site.velvaria.app

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest

class DeviceIdentity(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("velvaria_device", Context.MODE_PRIVATE)
    private val appContext: Context = context.applicationContext

    // Hex of the first 8 bytes of the SHA-256 hash of the Android ID
    fun getAndroidId(): String {
        // When the Android ID is null it falls back to "unknown", so every such device hashes to
        // the same identifier.
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
        return digest.take(8).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun getDeviceId(): String? {
        return prefs.getString("device_id", null)
    }

    fun getDeviceSecret(): String? {
        return prefs.getString("device_secret", null)
    }

    fun saveCredentials(deviceId: String, deviceSecret: String): Boolean {
        // Both keys are written in one edit. commit writes synchronously and returns whether it
        // succeeded, and callers check that result.
        return prefs.edit().putString("device_id", deviceId).putString("device_secret", deviceSecret).commit()
    }

    fun hasCredentials(): Boolean {
        return !getDeviceId().isNullOrBlank() && !getDeviceSecret().isNullOrBlank()
    }
}
