/*
 * Shows supplier down payments as a desktop data grid with an action column and totals for the
 * three amount columns. Each entity becomes per-column cell values through the private nilai
 * extension. DataGridState uses nilai with the entity id as the row key, and SelUangMuka turns
 * each value into the shown widget. The saved column layout is applied once, when the state is
 * first created. After that it is written back whenever its encoded form changes. The action
 * buttons depend on isDeleted: a deleted row offers restore, and any other row offers edit and
 * delete.
 */
package snr.keikopos.feature.transaksi.uang_muka_supplier

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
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
import snr.keikopos.db.entities.UangMukaSupplierEntity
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
 * Grid uang muka supplier versi desktop.
 *
 * Tata letak kolom dibaca dan disimpan lewat [AppSettingService]. Uang muka yang terhapus
 * (soft-delete) menampilkan tombol pulihkan, selain itu tombol edit dan hapus.
 */
@Composable
fun UangMukaSupplierDesktopGrid(
    daftar: List<UangMukaSupplierEntity>,
    onEdit: (UangMukaSupplierEntity) -> Unit,
    onDelete: (UangMukaSupplierEntity) -> Unit,
    onRestore: (UangMukaSupplierEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The settings service is remembered, so the read at state creation and the later writes go
    // through the same instance across recompositions.
    val simpanan = remember { AppSettingService() }
    // This is the settings key for the saved layout. Changing it means a layout stored under the
    // old key is no longer read.
    val kunciTataLetak = "desktop_grid_layout_uang_muka_supplier"
    // Every key here must match a branch in nilai; otherwise that column gets an empty value. Keys
    // with no branch of their own in SelUangMuka, such as noTrx, are drawn by its final
    // number-cell branch.
    val kolom = listOf(
        DataGridColumn("status", "Status", 0.8f, DataGridAlign.TENGAH, DataGridTipe.BADGE, false),
        DataGridColumn("tanggal", "Tanggal", 1.1f, DataGridAlign.KIRI, DataGridTipe.TANGGAL),
        DataGridColumn("supplier", "Supplier", 1.8f),
        DataGridColumn("noTrx", "No. Transaksi", 1.2f),
        DataGridColumn("noRef", "No. Ref", 1.0f),
        DataGridColumn("metodeBayar", "Metode", 0.9f, DataGridAlign.TENGAH),
        DataGridColumn("jumlah", "Nilai DP", 1.0f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("sudahDigunakan", "Terpakai", 1.0f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("sisa", "Sisa", 1.0f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("keterangan", "Keterangan", 1.5f),
        DataGridColumn("user", "Oleh", 0.9f),
    )
    // The state is built only on first composition, so later rebuilds of kolom do not replace the
    // columns it already holds.
    val state = remember {
        DataGridState<UangMukaSupplierEntity>(kolom, { it.id }, { item, key -> item.nilai(key) }).apply {
            // The stored layout is applied before the first frame uses the state, so the user's
            // saved column layout shows from the start.
            applyTataLetak(simpanan.getItem(kunciTataLetak))
        }
    }
    // The layout is encoded again on every recomposition, but the effect below only restarts when
    // the encoded string actually differs, for example after a column is moved.
    val tataLetak = state.encodeTataLetak()
    // runCatching swallows any exception from setItem, so a failed save never breaks the grid; the
    // layout simply stays unsaved until the next change.
    LaunchedEffect(tataLetak) { runCatching { simpanan.setItem(kunciTataLetak, tataLetak) } }

    // The sum keys are the three columns whose nilai values carry a number. The action width fits
    // two buttons, the widest case being edit plus delete.
    DesktopDataGrid(
        state = state,
        data = daftar,
        modifier = modifier,
        true,
        sumKolomKeys = listOf("jumlah", "sudahDigunakan", "sisa"),
        judulKosong = "Belum ada uang muka supplier",
        subJudulKosong = "DP/termin yang dicatat akan muncul di sini beserta sisanya.",
        renderAksi = { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the exact value 1 counts as deleted; any other value shows edit and delete.
                if (item.isDeleted == 1) {
                    // A deleted row gets only the restore action, so it cannot be edited or
                    // deleted again until it is restored.
                    CustomIconButton(
                        icon = Icons.Default.Restore,
                        onClick = { onRestore(item) },
                        modifier = Modifier,
                        contentDescription = "Pulihkan",
                        color = MaterialTheme.colorScheme.primary,
                        DesktopMetrics.ctlHSm,
                        tooltip = "Pulihkan uang muka yang dihapus",
                    )
                } else {
                    CustomIconButton(
                        icon = Icons.Default.Edit,
                        onClick = { onEdit(item) },
                        modifier = Modifier,
                        contentDescription = "Edit",
                        color = MaterialTheme.colorScheme.primary,
                        DesktopMetrics.ctlHSm,
                        tooltip = "Edit uang muka supplier ini",
                    )
                    // The delete button uses the error color to mark it as destructive. Its
                    // tooltip tells the user the entry can still be restored.
                    CustomIconButton(
                        icon = Icons.Default.Delete,
                        onClick = { onDelete(item) },
                        modifier = Modifier,
                        contentDescription = "Hapus",
                        color = MaterialTheme.colorScheme.error,
                        DesktopMetrics.ctlHSm,
                        tooltip = "Hapus uang muka supplier ini (masih bisa dipulihkan)",
                    )
                }
            }
        },
        lebarAksi = DesktopMetrics.ctlHSm * 2,
    ) { item, k -> SelUangMuka(item.nilai(k.key), item, k) }
}

/**
 * Isi satu sel grid uang muka supplier sesuai kolomnya.
 */
@Composable
private fun SelUangMuka(nilai: DataGridNilai, item: UangMukaSupplierEntity, kolom: DataGridColumn) {
    // The deleted flag is read from the entity, not from the cell value, so the supplier column
    // can turn red whichever column is being drawn.
    val terhapus = item.isDeleted == 1
    // Dispatch is by column key, so a new column needs matching branches both here and in nilai.
    when (kolom.key) {
        "status" -> {
            // The badge color comes from the status text nilai produced: DELETED, LUNAS or AKTIF.
            val ronaStatus = statusRona(nilai.teks)
            BadgeBox(
                text = nilai.teks, tintColor = ronaStatus.ink,
                tooltip = when {
                    // The deleted check comes before lunas, matching nilai. A row that is both
                    // deleted and lunas shows DELETED with this tooltip.
                    terhapus -> "Uang muka ini sudah dihapus (bisa dipulihkan)"
                    // When the row is not deleted, a lunas row gets the used-up tooltip; every
                    // other row gets the remaining-balance tooltip.
                    item.lunas -> "DP sudah habis terpakai seluruhnya"
                    else -> "DP masih punya sisa yang belum terpakai"
                },
                rona = ronaStatus,
            )
        }
        "tanggal" -> Text(
            if (nilai.teks.isBlank()) "—" else nilai.teks.formatDateTimeString(),
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        "supplier" -> Text(
            nilai.teks.ifBlank { "—" },
            fontSize = DesktopMetrics.fsGrid,
            color = if (terhapus) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        "jumlah", "sudahDigunakan" -> DesktopSelAngka(
            nilai.teks.ifBlank { "—" }, tebal = kolom.key == "jumlah",
            warna = MaterialTheme.colorScheme.onSurface,
        )
        "sisa" -> DesktopSelAngka(
            nilai.teks.ifBlank { "—" }, tebal = true,
            warna = if ((nilai.angka ?: 0.0) > 0.0) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.tertiary,
        )
        "user", "noRef", "keterangan", "metodeBayar" -> Text(
            nilai.teks.ifBlank { "—" }, fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        else -> DesktopSelAngka(
            nilai.teks.ifBlank { "—" }, tebal = false,
            warna = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Nilai sel satu uang muka supplier untuk satu kolom: teks tampilan dan, untuk kolom angka,
 * nilai numeriknya.
 */
private fun UangMukaSupplierEntity.nilai(key: String): DataGridNilai = when (key) {
    "supplier" -> DataGridNilai(namaSupplier?.takeIf { it.isNotBlank() } ?: supplier)
    "tanggal" -> DataGridNilai(tanggal)
    "jumlah" -> DataGridNilai(formatNumber(jumlah), jumlah)
    "sudahDigunakan" -> DataGridNilai(formatNumber(sudahDigunakan), sudahDigunakan)
    "sisa" -> DataGridNilai(formatNumber(sisa), sisa)
    "metodeBayar" -> DataGridNilai(metodeBayar)
    "noTrx" -> DataGridNilai(noTrx ?: "")
    "noRef" -> DataGridNilai(noRef ?: "")
    "keterangan" -> DataGridNilai(keterangan ?: "")
    "user" -> DataGridNilai(userId ?: "")
    "status" -> DataGridNilai(if (isDeleted == 1) "DELETED" else if (lunas) "LUNAS" else "AKTIF")
    else -> DataGridNilai("")
}
