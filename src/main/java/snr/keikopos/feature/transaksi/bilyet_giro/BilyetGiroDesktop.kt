/*
 * Shows bilyet giro records in a desktop data grid with a status badge, formatted cells and
 * per-row action buttons. BilyetGiroDesktopGrid declares the columns and a local extractor, nilai,
 * that turns a record and a column key into a DataGridNilai. That extractor feeds both the
 * DataGridState and the custom cell renderer SelBilyetGiro, so each cell draws from the same value
 * the grid holds. The column layout is read from AppSettingService once, when the state is
 * created, and written back whenever its encoding changes. The row buttons shown depend on the
 * deleted flag and the status, and they hand the record to the caller's callbacks.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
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
import snr.keikopos.db.entities.BilyetGiroEntity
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
import snr.keikopos.theme.StatusRona
import snr.keikopos.theme.statusRona

/** Rona chip status BG: BEREDAR → info, CAIR → lunas, JATUH_TEMPO/TOLAK → gagal. */
@Composable
private fun ronaStatusBg(status: String): StatusRona = statusRona(when (status) {
    "CAIR" -> "lunas"
    "BEREDAR" -> "info"
    "JATUH_TEMPO", "TOLAK" -> "gagal"
    else -> status
})

/** Isi sel grid bilyet giro sesuai kunci kolom. */
@Composable
private fun SelBilyetGiro(nilai: DataGridNilai, item: BilyetGiroEntity, kolom: DataGridColumn) {
    // Only the integer 1 marks a deleted row; any other value renders as an active record.
    val terhapus = item.isDeleted == 1
    // Every declared column key except "nilai" has its own branch here, so the numeric cell in
    // else is reached only for "nilai" among the current columns.
    when (kolom.key) {
        // Chip status informatif: DELETED / CAIR / TOLAK / BEREDAR / JATUH_TEMPO.
        "status" -> if (terhapus) {
            // A deleted row always shows the DELETED badge whatever its stored status, which
            // matches the "status" value that nilai() returns for it.
            val rona = statusRona("DELETED")
            BadgeBox(
                "DELETED",
                rona.ink,
                tooltip = "BG ini sudah dihapus (bisa dipulihkan)",
                rona = rona,
            )
        } else {
            // For example, "CAIR" is coloured with the "lunas" palette. A status outside the four
            // known ones is passed to statusRona unchanged.
            val rona = ronaStatusBg(item.status)
            // The tooltip falls back to generic text for any status not listed below.
            BadgeBox(
                item.status, rona.ink, rona = rona,
                tooltip = when (item.status) {
                    "BEREDAR" -> "BG masih beredar — belum dicairkan"
                    "JATUH_TEMPO" -> "Sudah melewati tanggal jatuh tempo, segera dicairkan"
                    "CAIR" -> "BG sudah dicairkan"
                    "TOLAK" -> "BG ditolak bank"
                    else -> "Status bilyet giro"
                },
            )
        }
        // Tipe MASUK / KELUAR.
        "tipe" -> BadgeBox(
            item.tipe,
            if (item.tipe == "MASUK") MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.secondary,
            tooltip = if (item.tipe == "MASUK") "BG masuk — diterima dari pelanggan"
                         else "BG keluar — kita menerbitkan ke supplier/pihak lain",
        )
        // Tanggal & jatuh tempo diformat ulang untuk tampilan.
        "tanggal", "jatuhTempo" -> Text(
            if (nilai.teks.isBlank()) "—" else nilai.teks.formatDateTimeString(),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsGrid,
            maxLines = 1,
        )
        "noBG" -> Text(
            if (nilai.teks.isBlank()) "—" else nilai.teks,
            color = if (terhapus) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            fontSize = DesktopMetrics.fsGrid,
            fontWeight = FontWeight.SemiBold,
        )
        "sumber", "bank", "user", "noTrx", "namaPenulis", "keterangan" -> Text(
            nilai.teks.ifBlank { "—" },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsGrid,
            maxLines = 1,
        )
        else -> DesktopSelAngka(
            nilai.teks.ifBlank { "—" },
            tebal = kolom.key == "nilai",
            warna = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** Grid desktop daftar bilyet giro. */
@Composable
fun BilyetGiroDesktopGrid(
    daftar: List<BilyetGiroEntity>,
    onEdit: (BilyetGiroEntity) -> Unit,
    onCairkan: (BilyetGiroEntity) -> Unit,
    onDelete: (BilyetGiroEntity) -> Unit,
    onRestore: (BilyetGiroEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Konfigurasi kolom (urutan/lebar/sembunyi) disimpan persisten dengan kunci milik modul ini.
    val simpanan = remember { AppSettingService() }
    // Saved layouts are stored under this exact string, so a different key would not find the
    // layout already saved for this grid.
    val kunciTataLetak = "desktop_grid_layout_bilyet_giro"
    // This list gives the default column order. tampil = false hides tanggal, noTrx and user at
    // first, and the user can restore them through the saved layout. Status is declared with
    // positional arguments, the others with named ones.
    val kolom = listOf(
        DataGridColumn("status", "Status", 1.0f, DataGridAlign.TENGAH, DataGridTipe.BADGE, false),
        DataGridColumn("noBG", "No. BG", lebar = 1.2f),
        DataGridColumn("jatuhTempo", "Jatuh Tempo", lebar = 1.1f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("tanggal", "Tanggal", lebar = 1.1f, tipe = DataGridTipe.TANGGAL, tampil = false),
        DataGridColumn("tipe", "Tipe", 0.8f, DataGridAlign.TENGAH),
        DataGridColumn("sumber", "Sumber", lebar = 1.2f),
        DataGridColumn("nilai", "Nilai", 1.0f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("bank", "Bank", lebar = 1.0f),
        DataGridColumn("namaPenulis", "Penulis", lebar = 1.1f),
        DataGridColumn("noTrx", "No. Trx", lebar = 1.2f, tampil = false),
        DataGridColumn("keterangan", "Keterangan", lebar = 1.4f),
        DataGridColumn("user", "Oleh", lebar = 0.9f, tampil = false),
    )

    // Nullable fields become empty strings, which the cells show as "—", and an unknown key also
    // yields empty text. For "nilai", the display text from formatNumber comes with the raw
    // number, and "nilai" is the only key in sumKolomKeys.
    fun nilai(item: BilyetGiroEntity, key: String): DataGridNilai = when (key) {
        "tanggal" -> DataGridNilai(item.tanggal)
        "status" -> DataGridNilai(if (item.isDeleted == 1) "DELETED" else item.status)
        "sumber" -> DataGridNilai(item.sumber)
        "bank" -> DataGridNilai(item.bank)
        "noBG" -> DataGridNilai(item.noBG)
        "tipe" -> DataGridNilai(item.tipe)
        "user" -> DataGridNilai(item.userId ?: "")
        "nilai" -> DataGridNilai(formatNumber(item.nilai), item.nilai)
        "noTrx" -> DataGridNilai(item.noTrx ?: "")
        "namaPenulis" -> DataGridNilai(item.namaPenulis ?: "")
        "jatuhTempo" -> DataGridNilai(item.jatuhTempo)
        "keterangan" -> DataGridNilai(item.keterangan ?: "")
        else -> DataGridNilai("")
    }

    // remember has no keys, so the state, the column list and the extractor are built on the first
    // composition and kept after that. A change to kolom will not reach an existing state.
    val state = remember {
        // The saved layout is applied once, before the grid first renders, so the restored order,
        // widths and hidden columns show from the start.
        DataGridState<BilyetGiroEntity>(kolom, id = { it.id }) { item, key -> nilai(item, key) }
            .also { it.applyTataLetak(simpanan.getItem(kunciTataLetak)) }   // pulihkan urutan/lebar/sembunyi
    }

    // Simpan ulang tiap kali konfigurasi kolom berubah.
    val tataLetak = state.encodeTataLetak()
    // The effect restarts only when the encoded string changes. On the first composition it also
    // writes back the layout it just restored. runCatching absorbs storage errors, so a failed
    // save does not end the effect's coroutine with an exception.
    LaunchedEffect(tataLetak) { runCatching { simpanan.setItem(kunciTataLetak, tataLetak) } }

    // lebarAksi fits three buttons, the most a row can show (edit, cash, delete).
    DesktopDataGrid(
        state = state,
        data = daftar,
        modifier = modifier,
        dragKolomAktif = true,
        sumKolomKeys = listOf("nilai"),
        judulKosong = "Belum ada bilyet giro",
        subJudulKosong = "BG yang dicatat akan muncul di sini beserta status & jatuh tempo terdekat.",
        renderAksi = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A deleted row offers only the restore action. Edit, cash-out and delete are not
                // available until the row is restored.
                if (it.isDeleted == 1) {
                    // The restore button passes the same record to onRestore, so the caller
                    // decides how the deleted flag gets cleared.
                    CustomIconButton(icon = Icons.Default.Restore, onClick = { onRestore(it) }, contentDescription = "Pulihkan", color = MaterialTheme.colorScheme.primary, ukuran = DesktopMetrics.ctlHSm,
                                     tooltip = "Pulihkan bilyet giro yang dihapus")
                } else {
                    // Edit is offered for every row that is not deleted, whatever its status,
                    // including CAIR and TOLAK.
                    CustomIconButton(icon = Icons.Default.Edit, onClick = { onEdit(it) }, contentDescription = "Edit", color = MaterialTheme.colorScheme.primary, ukuran = DesktopMetrics.ctlHSm,
                                     tooltip = "Edit data bilyet giro ini")
                    // Cash-out appears only while the status is BEREDAR or JATUH_TEMPO. CAIR and
                    // TOLAK rows get two buttons and the others get three, which is the width that
                    // lebarAksi reserves.
                    if (it.status == "BEREDAR" || it.status == "JATUH_TEMPO") CustomIconButton(
                        icon = Icons.Default.CheckCircle, onClick = { onCairkan(it) }, contentDescription = "Cairkan",
                        color = MaterialTheme.colorScheme.tertiary, ukuran = DesktopMetrics.ctlHSm,
                        tooltip = "Tandai BG ini sudah dicairkan")
                    // Once deleted, the row takes the restore branch above, which lets this action
                    // be undone from the same grid.
                    CustomIconButton(icon = Icons.Default.Delete, onClick = { onDelete(it) }, contentDescription = "Hapus", color = MaterialTheme.colorScheme.error, ukuran = DesktopMetrics.ctlHSm,
                                     tooltip = "Hapus bilyet giro ini (masih bisa dipulihkan)")
                }
            }
        },
        lebarAksi = DesktopMetrics.ctlHSm * 3,
        renderSelKustom = { item, k -> SelBilyetGiro(nilai(item, k.key), item, k) },
    )
}
