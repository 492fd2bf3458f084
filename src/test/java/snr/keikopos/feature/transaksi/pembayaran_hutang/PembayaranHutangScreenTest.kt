/*
 * Drives the real payment screen with clicks over the seeded database. `bukaLayar` seeds the data
 * and then sets the content, so the screen loads the fresh fixture. `pilih` picks a dropdown entry
 * by clicking its field and waiting for the item. `kolom` finds a field by its exact label for
 * reading or typing.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Test
import snr.keikopos.AppContext
import snr.keikopos.LocalAppContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.siapkanData

/** Layar pembayaran hutang lewat kliknya sendiri, di atas database uji (supplier S1, faktur PB-001 dan PB-002). */
@OptIn(ExperimentalTestApi::class)
class PembayaranHutangScreenTest {

    /**
     * Matches editable fields, which separates an input from a dropdown item that shows the same
     * text.
     */
    private val bidang = SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)

    private fun ComposeUiTest.bukaLayar(user: String = "kasir") {
        siapkanData(user)
        val ctx = AppContext(RepositorySwitcher(DatabaseHelper.database), SessionManager())
        setContent { MaterialTheme { CompositionLocalProvider(LocalAppContext provides ctx) { PembayaranHutangScreen {} } } }
    }

    /**
     * The field is found by a substring of its label. The item is any non-field node containing
     * `isi`, and the wait of up to 10 seconds covers the list loading asynchronously.
     */
    private fun ComposeUiTest.pilih(kolom: String, isi: String) {
        onNode(bidang and hasText(kolom, substring = true)).performClick()
        val butir = hasText(isi, substring = true) and !bidang
        waitUntil(timeoutMillis = 10_000) { onAllNodes(butir).fetchSemanticsNodes().isNotEmpty() }
        onNode(butir).performClick()
        waitForIdle()
    }

    /**
     * Unlike `pilih`, this matches the label text exactly.
     */
    private fun ComposeUiTest.kolom(label: String) = onNode(bidang and hasText(label))

    @Test
    fun jumlahYangDiketikSetelahPilihFakturMenggantikanSisa() = runComposeUiTest {
        bukaLayar()
        pilih("Supplier", "S1 - Sumber Jaya")
        pilih("Faktur", "PB-001")
        kolom("Jumlah Bayar").performTextInput("250000")
        // The typed 250000 replaces the PB-001 remainder of 600,000 that choosing the invoice
        // filled in. The Tunai field shows the same amount, formatted.
        kolom("Jumlah Bayar").assertTextEquals("Jumlah Bayar", "250000")
        kolom("Tunai").assertTextEquals("Tunai", "250.000")
    }

    @Test
    fun saldoSupplierDibacaUlangSetelahSimpanDanHapus() = runComposeUiTest {
        // Admin holds Editing, so Hapus deletes without an authorization dialog.
        bukaLayar("admin")
        pilih("Supplier", "S1 - Sumber Jaya")
        pilih("Faktur", "PB-001")
        onNodeWithText("Simpan").performScrollTo().performClick()
        // A Hapus icon appears only once the saved row is listed, which marks the save as
        // finished.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithContentDescription("Hapus").fetchSemanticsNodes().isNotEmpty() }
        // The form clears after saving, so the supplier is picked again to show its balance.
        pilih("Supplier", "S1 - Sumber Jaya")
        // With no amount typed, the full 600,000 of PB-001 is paid, so 1,000,000 − 600,000 =
        // 400,000.
        onAllNodesWithText("400.000").assertCountEquals(2) // saldo awal dan akhir

        onNodeWithContentDescription("Hapus").performClick()
        // The empty-history text shows that the only row has left the filtered list.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Belum ada transaksi pada filter ini").fetchSemanticsNodes().isNotEmpty() }
        pilih("Supplier", "S1 - Sumber Jaya")
        // After deletion, the balance returns to the full 1,000,000.
        onAllNodesWithText("1.000.000").assertCountEquals(2)
    }
}
