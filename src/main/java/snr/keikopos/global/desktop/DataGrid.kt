package snr.keikopos.global.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Nilai satu sel: teks tampilan dan, untuk kolom angka, angkanya (dipakai urutan & jumlah). */
data class DataGridNilai(val teks: String, val angka: Double? = null)

enum class DataGridAlign { KIRI, TENGAH, AKHIR }

enum class DataGridTipe { TEKS, ANGKA, TANGGAL, BADGE }

/**
 * Definisi satu kolom grid. [lebar] adalah bobot lebar kolom; kolom yang tidak [mekaran] berlebar
 * tetap (lebar × 120 dp). [tampil] = kolom terlihat.
 */
data class DataGridColumn(
    val key: String,
    val judul: String,
    val lebar: Float = 1f,
    val align: DataGridAlign = DataGridAlign.KIRI,
    val tipe: DataGridTipe = DataGridTipe.TEKS,
    val mekaran: Boolean = true,
    val bisaUrut: Boolean = true,
    val tampil: Boolean = true
)

/** Batas bobot lebar kolom saat diubah pengguna atau dibaca dari tata letak simpanan. */
private val BATAS_LEBAR = 0.3f..8f

/**
 * Keadaan grid: urutan, lebar & tampil kolom (tata letak), urutan baris, dan halaman.
 * Semua disimpan sebagai snapshot state, sehingga grid tergambar ulang saat berubah.
 *
 * Tata letak dikodekan sebagai `key:lebar:tampil` dipisah `;` (tampil 1/0), dalam urutan kolom.
 * Halaman dihitung mulai dari 1.
 */
class DataGridState<T>(kolom: List<DataGridColumn>, val id: (T) -> String, val nilai: (T, String) -> DataGridNilai) {
    /**
     * A copy of the initial columns. It fixes which keys exist and supplies any columns a saved
     * layout leaves out.
     */
    private val bawaan = kolom.toList()

    /** Semua kolom dalam urutan tampil, termasuk yang disembunyikan. */
    val kolom = mutableStateListOf<DataGridColumn>().apply { addAll(bawaan) }
    /**
     * Recomputed on every read, so it always reflects the current order and visibility.
     */
    val kolomTampil: List<DataGridColumn> get() = kolom.filter { it.tampil }

    var urutKunci by mutableStateOf<String?>(null)
        private set
    var urutNaik by mutableStateOf(true)
        private set
    var perHalaman by mutableIntStateOf(25)
        private set
    var halaman by mutableIntStateOf(1)
        private set

    /**
     * Example: column a (1.0, shown) followed by b (2.5, hidden) encodes as "a:1.0:1;b:2.5:0".
     */
    fun encodeTataLetak(): String =
        kolom.joinToString(";") { "${it.key}:${it.lebar}:${if (it.tampil) 1 else 0}" }

    /**
     * Terapkan tata letak simpanan. Teks kosong, rusak, atau berisi kunci yang tidak dikenal
     * dibiarkan: kolom tetap bawaan. Kolom bawaan yang tidak disebut ditaruh di akhir.
     */
    fun applyTataLetak(teks: String?) {
        if (teks.isNullOrBlank()) return
        val baru = teks.split(";").map { bagian ->
            val p = bagian.split(":")
            val k = bawaan.find { it.key == p[0] }
            val lebar = p.getOrNull(1)?.toFloatOrNull()
            // This return leaves applyTataLetak itself, so one bad part discards the whole layout
            // and nothing is partly applied.
            if (p.size != 3 || k == null || lebar == null || lebar !in BATAS_LEBAR || p[2] !in listOf("0", "1")) return
            k.copy(lebar = lebar, tampil = p[2] == "1")
        }.distinctBy { it.key }
        // A layout that hides every column is rejected, so at least one column always stays
        // visible.
        if (baru.none { it.tampil }) return
        kolom.clear()
        kolom.addAll(baru + bawaan.filter { b -> baru.none { it.key == b.key } })
    }

    /** Tukar kolom [key] dengan kolom terlihat di sebelahnya (arah -1 kiri, +1 kanan). */
    fun geserKolom(key: String, arah: Int) {
        val tampil = kolomTampil
        val i = tampil.indexOfFirst { it.key == key }
        // takeIf guards an unknown key: with i = -1, getOrNull(i + 1) would otherwise return the
        // first column.
        val tetangga = tampil.getOrNull(i + arah)?.takeIf { i >= 0 } ?: return
        val k = tampil[i]
        kolom.remove(k)
        // The neighbour's index is read after the removal, so it is its current position; +1 puts
        // k after it when moving right.
        kolom.add(kolom.indexOf(tetangga) + if (arah > 0) 1 else 0, k)
    }

    /** Kalikan bobot lebar kolom [key] dengan [faktor] (dibatasi [BATAS_LEBAR]). */
    fun skalaLebar(key: String, faktor: Float) = ganti(key) { it.copy(lebar = (it.lebar * faktor).coerceIn(BATAS_LEBAR)) }

    /** Tampilkan / sembunyikan kolom; kolom terlihat terakhir tidak bisa disembunyikan. */
    fun aturTampil(key: String, tampil: Boolean) {
        // Showing a column is always allowed; hiding one is allowed only while more than one
        // column is visible.
        if (tampil || kolomTampil.size > 1) ganti(key) { it.copy(tampil = tampil) }
    }

    private inline fun ganti(key: String, ubah: (DataGridColumn) -> DataGridColumn) {
        val i = kolom.indexOfFirst { it.key == key }
        if (i >= 0) kolom[i] = ubah(kolom[i])
    }

    /** Klik judul kolom: naik → turun → tanpa urutan. Kolom yang tidak [DataGridColumn.bisaUrut] diabaikan. */
    fun urutkan(key: String) {
        // Unknown or unsortable keys leave the current sort untouched.
        if (kolom.none { it.key == key && it.bisaUrut }) return
        when {
            urutKunci != key -> { urutKunci = key; urutNaik = true }
            urutNaik -> urutNaik = false
            else -> urutKunci = null
        }
    }

    /** [data] terurut menurut kolom pilihan: kolom ANGKA menurut angka, lainnya menurut teks. */
    fun urutan(data: List<T>): List<T> {
        val k = kolom.find { it.key == urutKunci } ?: return data
        // compareBy puts null angka values first when ascending, and last when reversed.
        val banding = compareBy<T> { val n = nilai(it, k.key); if (k.tipe == DataGridTipe.ANGKA) n.angka else n.teks.lowercase() }
        return data.sortedWith(if (urutNaik) banding else banding.reversed())
    }

    /**
     * Ceiling division with at least one page: 0 rows gives 1 page, and 26 rows at 25 per page
     * give 2.
     */
    fun jumlahHalaman(total: Int): Int = maxOf(1, (total + perHalaman - 1) / perHalaman)

    fun setBarisPerHalaman(n: Int) {
        // Zero or negative values are ignored, which keeps jumlahHalaman from dividing by zero.
        if (n > 0) perHalaman = n
    }

    /** Pindah ke [halaman] (mulai 1), dibatasi jumlah halaman untuk [total] baris. */
    fun pindahKeHalaman(halaman: Int, total: Int) {
        this.halaman = halaman.coerceIn(1, jumlahHalaman(total))
    }
}
