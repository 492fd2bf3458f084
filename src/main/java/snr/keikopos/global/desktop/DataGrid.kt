package snr.keikopos.global.desktop

// SEMENTARA: tanda tangan saja, diganti penuh oleh grid desktop yang sebenarnya.

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import snr.keikopos.global.DesktopMetrics

data class DataGridNilai(val teks: String, val angka: Double? = null)
enum class DataGridAlign { KIRI, TENGAH, AKHIR }
enum class DataGridTipe { TEKS, ANGKA, TANGGAL, BADGE }
data class DataGridColumn(
    val key: String, val judul: String, val lebar: Float = 1f, val align: DataGridAlign = DataGridAlign.KIRI,
    val tipe: DataGridTipe = DataGridTipe.TEKS, val mekaran: Boolean = true, val bisaUrut: Boolean = true, val tampil: Boolean = true
)
class DataGridState<T>(kolom: List<DataGridColumn>, val id: (T) -> String, val nilai: (T, String) -> DataGridNilai) {
    fun applyTataLetak(teks: String?) {}
    fun encodeTataLetak(): String = ""
    fun setBarisPerHalaman(n: Int) {}
    fun pindahKeHalaman(halaman: Int, total: Int) {}
}
@Composable
fun <T> DesktopDataGrid(
    state: DataGridState<T>, data: List<T>, modifier: Modifier = Modifier, dragKolomAktif: Boolean = false,
    sumKolomKeys: List<String> = emptyList(), judulKosong: String, subJudulKosong: String = "",
    renderAksi: (@Composable (T) -> Unit)? = null, lebarAksi: Dp = DesktopMetrics.ctlHSm * 2,
    renderTinggiSel: Dp = DesktopMetrics.ctlHSm, jumlahHalaman: Int? = null, onHalaman: ((Int) -> Unit)? = null,
    onPerHalaman: ((Int) -> Unit)? = null, renderSelKustom: @Composable (T, DataGridColumn) -> Unit
) { Text(judulKosong) }
@Composable
fun DesktopSelAngka(teks: String, tebal: Boolean, warna: Color) { Text(teks, color = warna) }
