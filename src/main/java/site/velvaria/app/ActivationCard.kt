/*
 * Renders a device activation card: it encodes an activation URL carrying the device ID and
 * pairing code as a QR bitmap, then shows that image, the code and the ID in a rounded panel. The
 * bitmap is built once per distinct pair of inputs and kept across recompositions, while the text
 * reads the raw parameters directly. The QR image appears only when encoding succeeded and the
 * inputs pass a format check; otherwise a same-sized white placeholder takes its place.
 */
package site.velvaria.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

private const val ACTIVATION_URL = "https://admin.example/"

@Composable
fun ActivationCard(
    deviceId: String,
    pairingCode: String
) {
    // Keyed on both inputs, so the bitmap is rebuilt only when the ID or code changes; runCatching
    // turns any encoding failure into null, which the display below treats like invalid input.
    val qrBitmap = remember(deviceId, pairingCode) {
        runCatching {
            // appendQueryParameter encodes each value, so characters in the ID that are reserved
            // in URLs don't break the query string.
            val url = Uri.parse(ACTIVATION_URL)
                .buildUpon()
                .appendQueryParameter("deviceId", deviceId)
                .appendQueryParameter("pairingCode", pairingCode)
                .build()
                .toString()

            val size = 420
            val matrix = QRCodeWriter().encode(
                url,
                BarcodeFormat.QR_CODE,
                size,
                size
            )
            val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            // Copies the bit matrix into the bitmap one pixel at a time, 420 × 420 = 176,400
            // setPixel calls; a set bit becomes black, a clear bit white.
            for (x in 0 until size) {
                for (y in 0 until size) {
                    bitmap.setPixel(
                        x,
                        y,
                        if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                    )
                }
            }
            bitmap
        }.getOrNull()
    }

    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color(0xFF111D35)
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "ESCANEIE PARA ATIVAR",
                color = Color.LightGray,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )

            Spacer(Modifier.height(16.dp))

            // The QR stays hidden unless the ID is non-blank and the code is exactly eight ASCII
            // digits; for example "1234567" or "1234-5678" fails, and the placeholder shows even
            // though a bitmap was produced.
            val codeReady = deviceId.isNotBlank() && pairingCode.matches(Regex("[0-9]{8}"))

            if (qrBitmap != null && codeReady) {
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "QR Code para ativar o VelvaRia",
                    modifier = Modifier
                        .size(220.dp)
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .padding(8.dp)
                )
            } else {
                // Same 220 dp white box as the image, so the layout doesn't shift when the QR
                // replaces it.
                Box(
                    modifier = Modifier
                        .size(220.dp)
                        .background(Color.White, RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Gerando QR Code...",
                        color = Color.DarkGray,
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            Text(
                text = "Abra a câmera do celular e escaneie o código.",
                color = Color.White,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(20.dp))

            Text(
                text = "CÓDIGO DE ATIVAÇÃO",
                color = Color.LightGray,
                fontSize = 13.sp
            )

            Spacer(Modifier.height(4.dp))

            // Shows dashes until a code arrives; a non-blank code is shown as given, even one that
            // failed the eight-digit check.
            Text(
                text = pairingCode.ifBlank { "--------" },
                color = Cyan,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(Modifier.height(12.dp))

            // A blank ID shows a waiting label instead of an empty value.
            Text(
                text = "ID: ${deviceId.ifBlank { "Aguardando..." }}",
                color = Color.LightGray,
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
