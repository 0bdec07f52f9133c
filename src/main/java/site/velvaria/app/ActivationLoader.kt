/*
 * Drives device activation on one screen: a keyed coroutine effect gets activation data from the
 * repository, then polls every five seconds until the device reports as paired, replacing the code
 * whenever its expiresAt has passed. Four pieces of remembered state carry the outcome back to the
 * UI, which shows, in priority order, a success message, an error with a retry button, a spinner
 * while no data exists, or ActivationScreen with the current device ID and pairing code. Retrying
 * bumps a counter that restarts the whole effect.
 */
package site.velvaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun ActivationLoader() {
    val context = LocalContext.current

    // Stays null until the first prepareActivation returns, which is what selects the spinner
    // branch.
    var activationData by remember { mutableStateOf<ActivationData?>(null) }
    var hasError by remember { mutableStateOf(false) }
    var isPaired by remember { mutableStateOf(false) }
    // Only a key for the effect: its value is never read, only its change matters.
    var retry by remember { mutableIntStateOf(0) }

    // Runs on first composition and again on each retry change, starting from a new repository.
    LaunchedEffect(retry) {

        // Only prepareActivation (also for a new code once one expires), reading expiresAt or building
        // the repository can set the error, because poll failures are caught inside the loop.
        hasError = false

        try {

            val repository = ActivationRepository(DeviceIdentity(context))

            // On a retry the previous data is still here, so the old code stays visible instead of
            // the spinner until this call returns.
            activationData = repository.prepareActivation()

            while (isActive) {

                // Waiting before the check means the first pairing check comes about five seconds
                // after the code is shown; this delay also ends the loop when the composable
                // leaves.
                delay(5000)

                try {

                    if (repository.isDevicePaired()) {
                        isPaired = true
                        hasError = false
                        break
                    }

                } catch (e: CancellationException) {
                    // Rethrown so cancellation stops the loop instead of being swallowed by the
                    // generic catch below as a failed poll.
                    throw e
                } catch (e: Exception) {
                    // A failed check just waits for the next poll
                }

                // A code past its server-given expiresAt is replaced by a new one.
                val expiresAt = activationData!!.expiresAt
                // An empty expiresAt means the code is never renewed. Because the check uses
                // not-before, a code is replaced at or after its exact expiry instant, up to one
                // poll interval late; a value Instant.parse rejects jumps to the outer catch.
                if (expiresAt.isNotEmpty() && !Instant.now().isBefore(Instant.parse(expiresAt))) {
                    activationData = repository.prepareActivation()
                }
            }

        } catch (e: Exception) {

            // Polling stops here and only resumes when the user taps retry.
            hasError = true
        }
    }

    // Pairing wins over every other state, so a success screen is never covered by the error or
    // code views.
    if (isPaired) {

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Navy),
            contentAlignment = Alignment.Center
        ) {

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {

                Text(
                    text = "VELVARIA",
                    color = Cyan,
                    style = MaterialTheme.typography.headlineLarge
                )

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = "Dispositivo ativado com sucesso!",
                    color = Color.White
                )
            }
        }

    } else {

        // The error check comes before the null check, so a failed first request shows the error
        // rather than an endless spinner.
        when {

            hasError -> {

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Navy),
                    contentAlignment = Alignment.Center
                ) {

                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {

                        Text(
                            text = "Não foi possível conectar ao servidor.",
                            color = Color.White
                        )

                        Spacer(modifier = Modifier.height(20.dp))

                        Button(
                            onClick = { retry++ }
                        ) {
                            Text("Tentar novamente")
                        }
                    }
                }
            }

            activationData == null -> {

                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Navy),
                    contentAlignment = Alignment.Center
                ) {

                    CircularProgressIndicator(
                        color = Cyan
                    )
                }
            }

            else -> {

                // Reaching this branch means activationData was non-null in the check above.
                ActivationScreen(
                    activationData!!.deviceId,
                    activationData!!.pairingCode
                )
            }
        }
    }
}
