/*
 * Renders the operating-cost history as a desktop data grid with per-row delete and restore
 * buttons and custom cell rendering. The grid state is remembered once, with a row key and a value
 * getter, `nilaiBiaya`. `SelBiayaOperasional` reads the same getter, so the text shown and the
 * values sorted come from one mapping. The saved column layout is read from `AppSettingService`
 * when the state is created and written back whenever its encoded form changes. When the caller
 * supplies a page and a positive page size, an effect pushes them into the state. The action
 * buttons only invoke `onDelete` or `onUndelete` and never change `daftar` themselves.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.data.AppSettingService
import snr.keikopos.models.BiayaOperasionalModel
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.desktop.DesktopSelAngka
import snr.keikopos.theme.statusRona

/**
 * Grid biaya operasional memakai komponen standar [DesktopDataGrid].
 * Bila `halamanLuar` diisi dan `perHalamanLuar` > 0, halaman dikendalikan pemanggil.
 */
@Composable
fun BiayaOperasionalDesktopGrid(
    daftar: List<BiayaOperasionalModel>,
    onDelete: (BiayaOperasionalModel) -> Unit,
    onUndelete: (BiayaOperasionalModel) -> Unit,
    modifier: Modifier = Modifier,
    halamanLuar: Int? = null,
    totalLuar: Int = 0,
    perHalamanLuar: Int = 0,
    onHalaman: ((Int) -> Unit)? = null,
    onPerHalaman: ((Int) -> Unit)? = null
) {
    // Remembered so the same settings service serves both the initial layout read and every later
    // write across recompositions.
    val simpanan = remember { AppSettingService() }
    // The same key is used for the read at state creation and for the write in the effect, so both
    // must stay identical.
    val kunciTataLetak = "desktop_grid_layout_biaya_operasional"

    // The list is rebuilt on every recomposition, but the keyless `remember` below captures only
    // the first one. Each key must match a branch in `nilaiBiaya`, otherwise the cell value is
    // empty. Several columns set `bisaUrut = false`: `tunai`, `nonTunai`, `bank`, `lokasi` and
    // `user`.
    val kolom = listOf(
        DataGridColumn("status", "Status", 0.80f, DataGridAlign.TENGAH, DataGridTipe.BADGE, mekaran = false),
        DataGridColumn("noTrx", "No. Transaksi", 1.30f, tipe = DataGridTipe.TEKS),
        DataGridColumn("tanggal", "Tanggal", 1.10f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("namaBiaya", "Jenis Biaya", 1.60f),
        DataGridColumn("kodeAkun", "Akun", 1.10f),
        DataGridColumn("tunai", "Tunai", 0.90f, DataGridAlign.AKHIR, DataGridTipe.ANGKA, bisaUrut = false),
        DataGridColumn("nonTunai", "Non-Tunai", 0.90f, DataGridAlign.AKHIR, DataGridTipe.ANGKA, bisaUrut = false),
        DataGridColumn("bank", "Bank", 0.90f, bisaUrut = false),
        DataGridColumn("jumlah", "Jumlah", 1.00f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("keterangan", "Keterangan", 1.50f),
        DataGridColumn("lokasi", "Lokasi", 0.80f, DataGridAlign.TENGAH, bisaUrut = false),
        DataGridColumn("user", "Oleh", 0.90f, bisaUrut = false),
    )

    // The row key is `id`, falling back to `noTrx` when `id` is blank, or to an empty string when
    // both are missing. For example, id "" with noTrx "BO-7" gives "BO-7". Two rows lacking both
    // get the same key "".
    val state = remember {
        /* Kunci unik + pengambil nilai per kolom — nilai ditulis satu kali di sini, sehingga
           tampilan & pengurutan membaca nilai yang sama. */
        DataGridState<BiayaOperasionalModel>(kolom, { it.id.ifBlank { it.noTrx.orEmpty() } }, { item, key -> nilaiBiaya(item, key) }).apply {
            // The saved layout is read only here, once per state; later changes to the stored
            // setting are not re-read while this grid stays composed.
            applyTataLetak(simpanan.getItem(kunciTataLetak)) // terapkan tata letak simpanan
        }
    }

    // Simpan tata letak setiap kali berubah; kegagalan simpan diabaikan.
    val tataLetak = state.encodeTataLetak()
    // `tataLetak` is recomputed on each recomposition, but the effect relaunches only when the
    // encoded string differs. On first composition it also writes back the layout that was just
    // applied.
    LaunchedEffect(tataLetak) {
        runCatching { simpanan.setItem(kunciTataLetak, tataLetak) }
    }

    /* Halaman dikendalikan pemanggil: ikuti halaman, ukuran halaman dan total dari luar. */
    if (halamanLuar != null && perHalamanLuar > 0) {
        // The effect is keyed on all three inputs, so a change to any of them reruns it. If
        // `halamanLuar` later becomes null, the effect leaves composition and the state keeps
        // whatever page it last had.
        LaunchedEffect(halamanLuar, perHalamanLuar, totalLuar) {
            // The page size is set first, so the page move that follows runs with the new size
            // already in place.
            state.setBarisPerHalaman(perHalamanLuar)
            state.pindahKeHalaman(halamanLuar, totalLuar)
        }
    }

    // The list of summed columns relies on the numeric part of each `DataGridNilai`, where a null
    // amount counts as 0.0. `jumlahHalaman` receives `totalLuar` whenever `halamanLuar` is
    // non-null, even when `perHalamanLuar` is 0 and the paging effect above does not run.
    DesktopDataGrid(
        state = state,
        data = daftar,
        modifier = modifier,
        true,
        // Kolom yang dijumlahkan di ringkasan.
        listOf("jumlah", "tunai", "nonTunai"),
        judulKosong = "Tidak ada data histori",
        subJudulKosong = "Biaya operasional yang dicatat akan muncul di sini.",
        renderAksi = { item ->
            // Kolom aksi: tombol hanya-ikon untuk hapus / pulihkan.
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same `isDeleted` flag drives the status value in `nilaiBiaya`, so a row
                // showing "DELETED" always offers restore, and an "AKTIF" row always offers
                // delete.
                if (item.isDeleted) {
                    // Item sudah dihapus: tombol jadi "Pulihkan".
                    CustomIconButton(
                        icon = Icons.Default.Restore,
                        onClick = { onUndelete(item) },
                        contentDescription = "Pulihkan",
                        color = MaterialTheme.colorScheme.primary,
                        ukuran = DesktopMetrics.ctlHSm,
                        tooltip = "Batalkan penghapusan biaya ini"
                    )
                } else {
                    // Deletion is only requested through `onDelete`; the row's state changes only
                    // after the caller supplies an updated `daftar`.
                    CustomIconButton(
                        icon = Icons.Default.Delete,
                        onClick = { onDelete(item) },
                        contentDescription = "Hapus",
                        // Warna error dari skema tema.
                        color = MaterialTheme.colorScheme.error,
                        ukuran = DesktopMetrics.ctlHSm,
                        tooltip = "Hapus biaya ini (masih bisa dipulihkan)"
                    )
                }
            }
        },
        renderTinggiSel = DesktopMetrics.ctlHSm,
        jumlahHalaman = if (halamanLuar != null) totalLuar else null,
        onHalaman = onHalaman,
        onPerHalaman = onPerHalaman,
        renderSelKustom = { item, kolom ->
            SelBiayaOperasional(nilaiBiaya(item, kolom.key), item, kolom)
        }
    )
}

/**
 * Render sel kustom biaya operasional:
 *   - Tanggal : diformat, kosong tampil sebagai "—".
 *   - Status  : badge berwarna sesuai status.
 *   - Kolom angka lewat [DesktopSelAngka]; sel lain tampil sebagai teks.
 */
@Composable
private fun SelBiayaOperasional(nilai: DataGridNilai, item: BiayaOperasionalModel, kolom: DataGridColumn) {
    // This flag picks the status tooltip and the colour of the transaction number.
    val terhapus = item.isDeleted
    // Dispatch is by column key. Any key not listed falls to the numeric branch, which currently
    // covers `jumlah`, `tunai` and `nonTunai`; a new text column without its own branch would
    // therefore render as a number cell.
    when (kolom.key) {
        "tanggal" -> {
            // Formatting is applied only to non-blank text, so a missing date never reaches
            // `formatDateTimeString`.
            val tanggal = if (nilai.teks.isBlank()) "—" else nilai.teks.formatDateTimeString()
            Text(
                text = tanggal,
                fontSize = DesktopMetrics.fsGrid,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
        "status" -> {
            // Kolom status: badge berwarna sesuai status.
            val rona = statusRona(nilai.teks)
            // The badge shows the raw key "AKTIF" or "DELETED" produced by `nilaiBiaya`, and
            // `statusRona` maps that same string to its colours.
            BadgeBox(
                text = nilai.teks,
                tintColor = rona.ink,
                tooltip = if (terhapus) "Biaya ini sudah dihapus (bisa dipulihkan)" else "Biaya aktif",
                rona = rona
            )
        }
        "noTrx" -> {
            val teks = nilai.teks.ifBlank { "—" }
            // Deleted rows show their transaction number in the theme's error colour, and active
            // rows use primary.
            val warna = if (terhapus) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
            Text(
                text = teks,
                fontSize = DesktopMetrics.fsGrid,
                fontWeight = FontWeight.SemiBold,
                color = warna
            )
        }
        "namaBiaya" -> {
            val teks = nilai.teks.ifBlank { "—" }
            Text(
                text = teks,
                fontSize = DesktopMetrics.fsGrid,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1
            )
        }
        "kodeAkun", "bank", "user", "keterangan", "lokasi" -> {
            val teks = nilai.teks.ifBlank { "—" }
            Text(
                text = teks,
                fontSize = DesktopMetrics.fsGrid,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1
            )
        }
        else -> {
            // The text here is the `formatNumber` output from `nilaiBiaya`. Only `jumlah` is bold;
            // `tunai` and `nonTunai` render in regular weight.
            DesktopSelAngka(
                nilai.teks.ifBlank { "—" },
                tebal = kolom.key == "jumlah",
                warna = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

/**
 * Pemetaan nilai biaya operasional per kunci kolom — sumber tampil sekaligus sumber
 * urutan [DesktopDataGrid].
 */
private fun nilaiBiaya(item: BiayaOperasionalModel, kunci: String): DataGridNilai = when (kunci) {
    "tanggal" -> DataGridNilai(item.tanggal.orEmpty())
    "namaBiaya" -> DataGridNilai(item.namaBiaya.orEmpty())
    "keterangan" -> DataGridNilai(item.keterangan.orEmpty())
    "lokasi" -> DataGridNilai(item.lokasi.orEmpty())
    "kodeAkun" -> DataGridNilai(item.kodeAkun.orEmpty())
    "noTrx" -> DataGridNilai(item.noTrx.orEmpty())
    "jumlah" -> DataGridNilai(formatNumber(item.jumlah), item.jumlah ?: 0.0)
    "tunai" -> DataGridNilai(formatNumber(item.tunai), item.tunai ?: 0.0)
    "nonTunai" -> DataGridNilai(formatNumber(item.nonTunai), item.nonTunai ?: 0.0)
    "bank" -> DataGridNilai(item.bank.orEmpty())
    "user" -> DataGridNilai(item.userId.orEmpty())
    /* Status: kunci mentah "AKTIF" / "DELETED". */
    "status" -> DataGridNilai(if (item.isDeleted) "DELETED" else "AKTIF")
    else -> DataGridNilai("")
}
