/*
 * Hosts BiayaOperasionalScreen as a Voyager destination over CommonGradientBackground, popping the
 * navigator when it calls onBack.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class BiayaOperasionalFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // Throws when composed outside a Navigator, so this screen must be pushed through one.
        val navigator = LocalNavigator.currentOrThrow

        CommonGradientBackground {
            BiayaOperasionalScreen(
                onBack = { navigator.pop() }
            )
        }
    }
}
