/*
 * Runs device activation on the IO dispatcher. prepareActivation reuses the stored credentials, or
 * registers with the hashed Android ID and stores the returned pair, then starts pairing to get a
 * code. isDevicePaired asks the server for status with the stored pair and throws if either value
 * is missing or blank, so prepareActivation has to succeed first.
 */
package site.velvaria.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActivationRepository(private val identity: DeviceIdentity) {
    suspend fun prepareActivation(): ActivationData = withContext(Dispatchers.IO) {
        var deviceId = identity.getDeviceId()
        var deviceSecret = identity.getDeviceSecret()
        // Register the device first if no stored credentials exist yet
        if (deviceId.isNullOrBlank() || deviceSecret.isNullOrBlank()) {
            val result = VelvaRiaApi.registerDevice(identity.getAndroidId())
            deviceId = result.getString("deviceId")
            deviceSecret = result.getString("deviceSecret")
            // A false commit throws before pairing, so pairing never starts with credentials that
            // were not saved.
            if (!identity.saveCredentials(deviceId, deviceSecret)) {
                throw IllegalStateException("Falha ao salvar as credenciais do dispositivo.")
            }
        }
        val pairing = VelvaRiaApi.startPairing(deviceId, deviceSecret)
        // The deviceId shown to the user comes from the pairing response, not from the local
        // variable.
        ActivationData(pairing.getString("deviceId"), pairing.getString("pairingCode"), pairing.optString("expiresAt"))
    }

    suspend fun isDevicePaired(): Boolean = withContext(Dispatchers.IO) {
        val deviceId = identity.getDeviceId()
        val deviceSecret = identity.getDeviceSecret()
        if (deviceId.isNullOrBlank() || deviceSecret.isNullOrBlank()) {
            throw IllegalStateException("Credenciais do dispositivo não encontradas.")
        }
        VelvaRiaApi.checkPairingStatus(deviceId, deviceSecret)
    }
}
