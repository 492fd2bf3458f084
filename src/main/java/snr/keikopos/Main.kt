/*
 * Starts the desktop program: one AppContext is built from the local database and a SessionManager
 * before the window opens, then a 1280×800 window shows a Voyager Navigator rooted at MenuScreen.
 * The context reaches every screen through LocalAppContext rather than through parameters. Each
 * menu button pushes a newly created transaction screen onto the navigator stack, and closing the
 * window ends the application.
 */
package snr.keikopos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalFullScreenBinding
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangFullScreenBinding
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.shared.repository.RepositorySwitcher

/** Repository dan sesi aplikasi, dibuka sekali saat program mulai. */
class AppContext(val repositorySwitcher: RepositorySwitcher, val sessionManager: SessionManager)

/**
 * Reading this outside App's provider throws with the message given; a static local suits a value
 * that App provides once and never swaps.
 */
val LocalAppContext = staticCompositionLocalOf<AppContext> { error("AppContext belum disediakan") }

/** Menu awal: satu tombol per layar transaksi. */
object MenuScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails unless this screen is composed inside a Navigator, which App
        // supplies.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("keikopos — Back Office", style = MaterialTheme.typography.headlineSmall)
                // Each title is paired with a lambda rather than a screen, so every click creates
                // a fresh screen instance to push.
                listOf(
                    "Pembayaran Hutang" to { PembayaranHutangFullScreenBinding() },
                    "Penerimaan Piutang" to { PenerimaanPiutangFullScreenBinding() },
                    "Biaya Operasional" to { BiayaOperasionalFullScreenBinding() }
                ).forEach { (judul, layar) ->
                    Button(onClick = { navigator.push(layar()) }, Modifier.width(260.dp)) { Text(judul) }
                }
            }
        }
    }
}

/** Isi jendela program: menu dalam Navigator Voyager. */
@Composable
fun App(appContext: AppContext) {
    MaterialTheme {
        androidx.compose.runtime.CompositionLocalProvider(LocalAppContext provides appContext) {
            Navigator(MenuScreen)
        }
    }
}

fun main() {
    // Touching DatabaseHelper.database here triggers its lazy setup, opening the file and running
    // the schema before any window appears.
    val appContext = AppContext(RepositorySwitcher(DatabaseHelper.database), SessionManager())
    application {
        // exitApplication on close ends the whole program, not just this window.
        Window(onCloseRequest = ::exitApplication, title = "keikopos", state = rememberWindowState(width = 1280.dp, height = 800.dp)) {
            App(appContext)
        }
    }
}
