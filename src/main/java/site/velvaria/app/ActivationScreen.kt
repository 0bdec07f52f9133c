/*
 * Draws the activation page as a full-screen navy box with a column centered inside it: a cyan
 * title, then ActivationCard with the device ID and pairing code, then a white caption. The screen
 * keeps no state. Callers supply deviceId and pairingCode, and both default to empty strings.
 */
package site.velvaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal, so other files in the module can reuse these colors. Both values are fully opaque
 * ARGB.
 */
internal val Navy = Color(0xFF080F22)
internal val Cyan = Color(0xFF35D9F5)

@Composable
fun ActivationScreen(deviceId: String = "", pairingCode: String = "") {
    // Only the dark scheme is applied here, whatever the system theme is.
    MaterialTheme(colorScheme = darkColorScheme()) {
        // Padding comes after background, so the navy fills the screen edge to edge while the
        // content sits 24dp in.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Navy)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Arrangement.Top only stacks the children. The Box's Center alignment is what centers
            // the column as a whole.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "VELVARIA 2.0",
                    color = Cyan,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(24.dp))
                ActivationCard(deviceId, pairingCode)
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Ativação do dispositivo",
                    color = Color.White,
                    fontSize = 22.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
