/*
 * Voyager screen that shows PenerimaanPiutangScreen on the shared gradient background and wires
 * its back action to pop this screen off the current navigator.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

class PenerimaanPiutangFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow fails when no Navigator is provided.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            PenerimaanPiutangScreen(onBack = { navigator.pop() })
        }
    }
}
