/*
 * Tests `DataGridState` and `DesktopDataGrid` over plain Int rows. The layout is encoded, stored
 * in `AppSettingService`, read back and applied to a new state. Sorting on a numeric column is
 * also checked, along with paging inside the grid and paging driven by the caller through
 * `onHalaman`.
 */
package snr.keikopos.global.desktop

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import snr.keikopos.data.AppSettingService

@OptIn(ExperimentalTestApi::class)
class DataGridTest {
    /**
     * Only "nilai" is numeric and end-aligned, which makes its sort numeric.
     */
    private val kolom = listOf(
        DataGridColumn("nama", "Nama"),
        DataGridColumn("nilai", "Nilai", 1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("ket", "Ket"),
    )

    /**
     * Row `n` gives the text "n" with the number `n` for "nilai", and "key n" for the other
     * columns, e.g. "nama 26".
     */
    private fun state() = DataGridState<Int>(kolom, { "$it" }) { n, k ->
        if (k == "nilai") DataGridNilai("$n", n.toDouble()) else DataGridNilai("$k $n")
    }

    @Test
    fun tataLetakTersimpanDibukaLagiDanTeksRusakDiabaikan() {
        val lama = state()
        // The default encoding is kept so it can be compared later.
        val bawaan = lama.encodeTataLetak()
        // Moves "ket" one place left, doubles the width of "nama" and hides "nilai".
        lama.geserKolom("ket", -1)
        lama.skalaLebar("nama", 2f)
        lama.aturTampil("nilai", false)
        val simpanan = AppSettingService()
        simpanan.setItem("desktop_grid_layout_uji", lama.encodeTataLetak())

        val baru = state().apply { applyTataLetak(simpanan.getItem("desktop_grid_layout_uji")) }
        // "nilai" is hidden and "ket" now comes right after "nama".
        assertEquals(listOf("nama", "ket"), baru.kolomTampil.map { it.key })
        assertEquals(lama.encodeTataLetak(), baru.encodeTataLetak())
        // This text yields exactly the default layout.
        assertEquals(bawaan, state().apply { applyTataLetak("nama:lebar:1;asing") }.encodeTataLetak())
    }

    @Test
    fun urutKolomAngkaMenurutAngka() {
        val s = state()
        s.urutkan("nilai")
        // A numeric sort gives 9, 10, 100 rather than the text order 10, 100, 9. A second call
        // reverses it.
        assertEquals(listOf(9, 10, 100), s.urutan(listOf(100, 9, 10)))
        s.urutkan("nilai")
        assertEquals(listOf(100, 10, 9), s.urutan(listOf(100, 9, 10)))
    }

    @Test
    fun halamanSendiri() = runComposeUiTest {
        val s = state()
        // 30 rows make 2 pages, and the first page ends before row 26.
        setContent { DesktopDataGrid(s, (1..30).toList(), judulKosong = "Kosong") { n, k -> Text(s.nilai(n, k.key).teks) } }
        onNodeWithText("1 / 2").assertExists()
        onNodeWithText("nama 26").assertDoesNotExist()
        onNodeWithContentDescription("Halaman berikutnya").performClick()
        onNodeWithText("nama 26").assertExists()
        onNodeWithText("nama 1").assertDoesNotExist()
    }

    @Test
    fun halamanPemanggilDariTotalBaris() = runComposeUiTest {
        val s = state().apply { setBarisPerHalaman(50) }
        var diminta = 0
        setContent {
            // 120 total rows at 50 per page gives 3 pages. The next-page click reports page 2 to
            // the caller, even though the same 50 rows are passed in.
            DesktopDataGrid(s, (1..50).toList(), judulKosong = "Kosong", jumlahHalaman = 120, onHalaman = { diminta = it }) { n, k ->
                Text(s.nilai(n, k.key).teks)
            }
        }
        onNodeWithText("1 / 3").assertExists()
        onNodeWithContentDescription("Halaman berikutnya").performClick()
        assertEquals(2, diminta)
        onNodeWithText("2 / 3").assertExists()
    }
}
