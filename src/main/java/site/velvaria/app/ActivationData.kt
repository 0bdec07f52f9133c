/*
 * Holds what one activation needs: device ID, pairing code and expiry.
 */
package site.velvaria.app

data class ActivationData(
    val deviceId: String,
    val pairingCode: String,
    val expiresAt: String
)
