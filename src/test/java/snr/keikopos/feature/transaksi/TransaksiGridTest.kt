/*
 * Renders three desktop grids with fixed rows. The tests check which actions each row offers for
 * its state, and that clicking an action hands back the very row object. Each test captures the
 * callback argument in a local `var` and compares it with the row it built.
 */
package snr.keikopos.feature.transaksi

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalDesktopGrid
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroDesktopGrid
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierDesktopGrid
import snr.keikopos.models.BiayaOperasionalModel

@OptIn(ExperimentalTestApi::class)
class TransaksiGridTest {
    private val tgl = "2024-05-01 10:00:00"

    @Test
    fun biayaOperasionalJumlahDanPulihkan() = runComposeUiTest {
        // The last argument marks the row as deleted.
        fun biaya(id: String, jumlah: Double, hapus: Boolean) =
            BiayaOperasionalModel(id, "BO-$id", tgl, "Listrik", "6101", jumlah, null, null, null, null, null, "admin", hapus)
        val terhapus = biaya("2", 2500.0, true)
        var dipulihkan: BiayaOperasionalModel? = null
        setContent { BiayaOperasionalDesktopGrid(listOf(biaya("1", 1500.0, false), terhapus), onDelete = {}, onUndelete = { dipulihkan = it }) }
        onNodeWithText("BO-1").assertExists()
        onNodeWithText("BO-2").assertExists()
        // The total is 1500 + 2500 = 4000, shown with a dot as the thousands separator, so the
        // deleted row is still counted.
        onNodeWithText("4.000").assertExists()
        // Only the non-deleted row offers Hapus, and only the deleted row offers Pulihkan.
        onAllNodesWithContentDescription("Hapus").assertCountEquals(1)
        onNodeWithContentDescription("Pulihkan").performClick()
        assertEquals(terhapus, dipulihkan)
    }

    @Test
    fun bilyetGiroCairkanHanyaYangBeredar() = runComposeUiTest {
        // Only the id, status and deleted flag vary between rows.
        fun bg(id: String, status: String, hapus: Int = 0) = BilyetGiroEntity(
            id, "BG-$id", tgl, tgl, "MASUK", "PIUTANG", 1000.0, "BCA", noTrx = null, status = status,
            userId = null, createdAt = 0, isSynced = 0, isDeleted = hapus, updatedAt = null
        )
        val beredar = bg("1", "BEREDAR")
        var dicairkan: BilyetGiroEntity? = null
        setContent {
            BilyetGiroDesktopGrid(listOf(beredar, bg("2", "CAIR"), bg("3", "BEREDAR", 1)), onEdit = {}, onCairkan = { dicairkan = it }, onDelete = {}, onRestore = {})
        }
        // Two rows have status BEREDAR, but the deleted one shows DELETED instead, so the text
        // appears once.
        onAllNodesWithText("BEREDAR").assertCountEquals(1)
        onNodeWithText("DELETED").assertExists()
        // Edit appears only on the two non-deleted rows, 1 and 2.
        onAllNodesWithContentDescription("Edit").assertCountEquals(2)
        onAllNodesWithContentDescription("Pulihkan").assertCountEquals(1)
        // `onNodeWithContentDescription` fails on more than one match. The click therefore also
        // proves that only the non-deleted BEREDAR row offers Cairkan.
        onNodeWithContentDescription("Cairkan").performClick()
        assertEquals(beredar, dicairkan)
    }

    @Test
    fun uangMukaSupplierStatusDanAksi() = runComposeUiTest {
        // The amount paid is 1000 minus `sisa`. So `sisa` 0 gives LUNAS, `sisa` 400 gives AKTIF,
        // and the deleted row gives DELETED.
        fun dp(id: String, sisa: Double, hapus: Int = 0) =
            UangMukaSupplierEntity(id, "S01", "Sumber Rejeki", tgl, 1000.0, 1000.0 - sisa, sisa, "tunai", null, null, null, null, hapus)
        val terhapus = dp("3", 500.0, 1)
        var dipulihkan: UangMukaSupplierEntity? = null
        setContent { UangMukaSupplierDesktopGrid(listOf(dp("1", 0.0), dp("2", 400.0), terhapus), onEdit = {}, onDelete = {}, onRestore = { dipulihkan = it }) }
        for (status in listOf("LUNAS", "AKTIF", "DELETED")) onNodeWithText(status).assertExists()
        // Both non-deleted rows get Edit and Hapus.
        onAllNodesWithContentDescription("Edit").assertCountEquals(2)
        onAllNodesWithContentDescription("Hapus").assertCountEquals(2)
        onNodeWithContentDescription("Pulihkan").performClick()
        assertEquals(terhapus, dipulihkan)
    }
}
