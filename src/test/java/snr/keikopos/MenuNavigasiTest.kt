/*
 * Drives the composed app through the main menu. For each of three menu entries it clicks the
 * entry, waits for text unique to that screen, presses back and waits for the menu title again.
 */
package snr.keikopos

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.shared.repository.RepositorySwitcher

/** Menu membuka ketiga layar transaksi; tombol kembali membawa pulang ke menu. */
@OptIn(ExperimentalTestApi::class)
class MenuNavigasiTest {
    @Test
    fun bukaSetiapLayarLaluKembali() = runComposeUiTest {
        // Uses the real local database and a fresh session, so the screens load whatever data that
        // database holds.
        setContent { App(AppContext(RepositorySwitcher(DatabaseHelper.database), SessionManager())) }
        val judulMenu = "keikopos — Back Office"
        // Menu → teks yang hanya ada di layarnya.
        listOf(
            "Pembayaran Hutang" to "Sisa faktur awal",
            "Penerimaan Piutang" to "Belum ada customer",
            "Biaya Operasional" to "Cari no. transaksi, jenis biaya, keterangan"
        ).forEach { (menu, isi) ->
            onNodeWithText(menu).performClick()
            // Waits up to ten seconds because a screen may load data before this text appears.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(isi).fetchSemanticsNodes().isNotEmpty() }
            // The expense screen also needs its help icon present before back is pressed; this
            // wait uses the default timeout.
            if (menu == "Biaya Operasional") waitUntil { onAllNodesWithContentDescription("Bantuan").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription("Kembali").performClick()
            // Confirms the return to the menu before the next entry is clicked, since that click
            // looks up the menu text.
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(judulMenu).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
