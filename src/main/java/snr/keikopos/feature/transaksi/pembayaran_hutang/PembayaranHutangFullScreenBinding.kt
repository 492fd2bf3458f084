/*
 * Shows PembayaranHutangScreen as a Voyager destination over the common gradient background, and
 * pops itself off the navigator when that screen calls back.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/**
 * Wrapper for PembayaranHutangScreen as a Navigation Destination Screen.
 */
class PembayaranHutangFullScreenBinding : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is provided, so this screen must be shown inside
        // a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow

        CommonGradientBackground {
            PembayaranHutangScreen(
                onBack = { navigator.pop() }
            )
        }
    }
}
