/*
 * Renders a DataGridState as a desktop table. It has a header row with sortable, draggable and
 * resizable titles and a column menu, lazy data rows, an optional totals row, an empty message and
 * a pager. Every row goes through BarisGrid with the same visible columns and the same trailing
 * width, so cells line up. Sort order, column layout and page number live in the shared
 * DataGridState; this composable reads them and calls its methods on clicks and drags. Paging
 * either slices data locally or, when jumlahHalaman is given, treats data as the current page and
 * reports changes back.
 */
package snr.keikopos.global.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber
import java.awt.Cursor
import kotlin.math.abs
import kotlin.math.sign

/** Lebar satu satuan bobot untuk kolom yang tidak mekaran. */
private val LEBAR_DASAR = 120.dp
/**
 * The page-size menu offers only these values, although setBarisPerHalaman accepts any positive
 * number.
 */
private val PILIHAN_PER_HALAMAN = listOf(10, 25, 50, 100)

/**
 * Columns that are mekaran share the row width by weight. Other columns get a fixed width of
 * LEBAR_DASAR times lebar; for example, lebar 1.5 gives 180 dp.
 */
private fun RowScope.lebarKolom(k: DataGridColumn): Modifier =
    if (k.mekaran) Modifier.weight(k.lebar) else Modifier.width(LEBAR_DASAR * k.lebar)

/**
 * Maps a column's alignment to the Box content alignment used by header, data and totals cells.
 */
private fun DataGridAlign.posisi(): Alignment = when (this) {
    DataGridAlign.KIRI -> Alignment.CenterStart
    DataGridAlign.TENGAH -> Alignment.Center
    DataGridAlign.AKHIR -> Alignment.CenterEnd
}

/** Satu baris grid (judul, data, ringkasan): sel per kolom terlihat lalu kolom ekor selebar [lebarEkor]. */
@Composable
private fun BarisGrid(
    kolom: List<DataGridColumn>, tinggi: Dp, lebarEkor: Dp, latar: Color,
    ekor: @Composable () -> Unit, sel: @Composable RowScope.(Int, DataGridColumn) -> Unit
) {
    // Every row has the same height, background and 8 dp side padding, so header, data and totals
    // rows match.
    Row(
        Modifier.fillMaxWidth().height(tinggi).background(latar).padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // key(k.key) ties each cell's remembered state, such as the drag offset and measured width
        // in JudulKolom, to the column key, so the state moves with the column when columns are
        // reordered.
        kolom.forEachIndexed { i, k -> key(k.key) { sel(i, k) } }
        // The trailing box is always drawn, even when ekor draws nothing, so every row keeps the
        // same width.
        Box(Modifier.width(lebarEkor), contentAlignment = Alignment.Center) { ekor() }
    }
}

/**
 * Grid data desktop standar: judul kolom (klik = urut, seret = pindah kolom bila [dragKolomAktif],
 * seret tepi kanan = ubah lebar, menu = tampil/sembunyi kolom), baris lewat [renderSelKustom],
 * kolom aksi, baris jumlah untuk [sumKolomKeys], keadaan kosong, dan pengatur halaman.
 *
 * Tanpa [jumlahHalaman] grid membagi [data] sendiri per halaman. Dengan [jumlahHalaman] (total baris
 * milik pemanggil) [data] sudah satu halaman, halaman yang tampil ialah yang diatur lewat
 * [DataGridState.pindahKeHalaman] (mulai 1), dan perubahan dilaporkan lewat [onHalaman] / [onPerHalaman].
 */
@Composable
fun <T> DesktopDataGrid(
    state: DataGridState<T>,
    data: List<T>,
    modifier: Modifier = Modifier,
    dragKolomAktif: Boolean = false,
    sumKolomKeys: List<String> = emptyList(),
    judulKosong: String,
    subJudulKosong: String = "",
    renderAksi: (@Composable (T) -> Unit)? = null,
    lebarAksi: Dp = DesktopMetrics.ctlHSm * 2,
    renderTinggiSel: Dp = DesktopMetrics.ctlHSm,
    jumlahHalaman: Int? = null,
    onHalaman: ((Int) -> Unit)? = null,
    onPerHalaman: ((Int) -> Unit)? = null,
    renderSelKustom: @Composable (T, DataGridColumn) -> Unit
) {
    val warna = MaterialTheme.colorScheme
    val kolom = state.kolomTampil
    // Kolom ekor selalu ada (tombol menu kolom di judul), supaya judul & baris tetap sejajar.
    val lebarEkor = if (renderAksi != null) lebarAksi else DesktopMetrics.ctlHSm
    // luar is true when the caller does the paging and passes the total row count.
    val luar = jumlahHalaman != null
    val total = jumlahHalaman ?: data.size
    val per = state.perHalaman
    val nHalaman = state.jumlahHalaman(total)
    // state.halaman may point past the last page after data shrinks or the page size grows.
    // Clamping here only affects rendering; for example, with 30 rows at 25 per page there are 2
    // pages, so a stored page 3 shows as 2.
    val hal = state.halaman.coerceAtMost(nHalaman)
    // Sorting reruns only when data, the sort key or the sort direction changes.
    val terurut = remember(data, state.urutKunci, state.urutNaik) { state.urutan(data) }
    // In local paging, rows are sliced from the sorted list with bounds clamped; for example, page
    // 2 at 25 per page over 30 rows gives subList(25, 30). In external mode, all of data is shown.
    val baris = if (luar) terurut else terurut.subList(minOf((hal - 1) * per, terurut.size), minOf(hal * per, terurut.size))

    Column(modifier) {
        // The header's trailing cell holds the column menu.
        BarisGrid(kolom, renderTinggiSel, lebarEkor, warna.surfaceVariant, { MenuKolom(state) }) { _, k ->
            JudulKolom(state, k, dragKolomAktif)
        }
        HorizontalDivider(color = warna.outlineVariant)
        // An empty page shows the empty message instead of rows. The pager below still appears
        // whenever total is above zero.
        if (baris.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(judulKosong, style = MaterialTheme.typography.titleMedium, color = warna.onSurfaceVariant)
                if (subJudulKosong.isNotEmpty()) {
                    Text(subJudulKosong, style = MaterialTheme.typography.bodySmall, color = warna.onSurfaceVariant)
                }
            }
        } else {
            // weight(1f, fill = false) lets the list take the remaining height but shrink to its
            // content, so the totals row and pager sit right under the rows.
            LazyColumn(Modifier.weight(1f, fill = false)) {
                // Rows are keyed by state.id, so ids must be unique within the shown rows, as
                // LazyColumn requires for keys.
                items(baris, key = { state.id(it) }) { item ->
                    BarisGrid(kolom, renderTinggiSel, lebarEkor, Color.Transparent, { renderAksi?.invoke(item) }) { _, k ->
                        Box(lebarKolom(k).padding(horizontal = 4.dp), contentAlignment = k.align.posisi()) { renderSelKustom(item, k) }
                    }
                    HorizontalDivider(color = warna.outlineVariant.copy(alpha = 0.5f))
                }
            }
            // Totals cover only the rows on the current page (baris), with a null angka counted as
            // 0.
            if (sumKolomKeys.isNotEmpty()) {
                BarisGrid(kolom, renderTinggiSel, lebarEkor, warna.surfaceVariant, {}) { i, k ->
                    Box(lebarKolom(k).padding(horizontal = 4.dp), contentAlignment = k.align.posisi()) {
                        if (k.key in sumKolomKeys) {
                            DesktopSelAngka(formatNumber(baris.sumOf { state.nilai(it, k.key).angka ?: 0.0 }), true, warna.onSurface)
                        } else if (i == 0) {
                            Text("Total", fontSize = DesktopMetrics.fsGrid, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // The pager is hidden when there are no rows at all.
        if (total > 0) {
            // Moves to a page with clamping. In external mode, the clamped page number, not the
            // requested one, is reported to onHalaman.
            fun keHalaman(h: Int) {
                state.pindahKeHalaman(h, total)
                if (luar) onHalaman?.invoke(state.halaman)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), Arrangement.End, Alignment.CenterVertically) {
                var bukaPer by remember { mutableStateOf(false) }
                Text("Baris per halaman", fontSize = DesktopMetrics.fsGrid)
                Box {
                    TextButton({ bukaPer = true }) { Text("$per ▾", fontSize = DesktopMetrics.fsGrid) }
                    DropdownMenu(bukaPer, { bukaPer = false }) {
                        for (n in PILIHAN_PER_HALAMAN) DropdownMenuItem({ Text("$n") }, {
                            bukaPer = false
                            // Changing the page size also resets to page 1. In external mode only
                            // onPerHalaman is invoked here.
                            state.setBarisPerHalaman(n)
                            state.pindahKeHalaman(1, total)
                            if (luar) onPerHalaman?.invoke(n)
                        })
                    }
                }
                // Shows the row range; for example, page 2 at 25 per page with 30 rows reads
                // "26–30 dari 30".
                val awal = (hal - 1) * per
                Text("${awal + 1}–${minOf(awal + per, total)} dari $total", fontSize = DesktopMetrics.fsGrid)
                // The previous button is disabled on the first page and the next button on the
                // last page.
                TombolHalaman(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Halaman sebelumnya", hal > 1) { keHalaman(hal - 1) }
                Text("$hal / $nHalaman", fontSize = DesktopMetrics.fsGrid)
                TombolHalaman(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Halaman berikutnya", hal < nHalaman) { keHalaman(hal + 1) }
            }
        }
    }
}

/** Judul satu kolom: klik mengurutkan, seret memindah kolom, seret tepi kanan mengubah lebar. */
@Composable
private fun RowScope.JudulKolom(state: DataGridState<*>, k: DataGridColumn, bisaGeser: Boolean) {
    // lebarPx starts at 1, and onSizeChanged keeps it at least 1, so the drag and resize math
    // never divides by zero.
    var lebarPx by remember { mutableIntStateOf(1) }
    // seret builds up the drag distance since the last column swap and is reset to 0 when the drag
    // ends or is cancelled.
    var seret by remember { mutableFloatStateOf(0f) }
    val urut = Modifier.clickable(enabled = k.bisaUrut) { state.urutkan(k.key) }
    // Keying pointerInput on state and key restarts drag detection whenever the grid state or the
    // column changes.
    val geser = if (!bisaGeser) Modifier else Modifier.pointerInput(state, k.key) {
        detectHorizontalDragGestures(onDragEnd = { seret = 0f }, onDragCancel = { seret = 0f }) { _, dx ->
            seret += dx
            // Lewat selebar kolom sendiri: tukar dengan tetangga, sisa seretan dibawa.
            if (abs(seret) > lebarPx) {
                // For example, with a column 100 px wide, a drag of +130 swaps the column one
                // place right and leaves seret at 30.
                state.geserKolom(k.key, sign(seret).toInt())
                seret -= sign(seret) * lebarPx
            }
        }
    }
    // The header cell uses the column's width, records its measured pixel width, and adds sorting
    // click and column dragging only when they are enabled.
    Box(
        lebarKolom(k).fillMaxHeight().onSizeChanged { lebarPx = maxOf(1, it.width) }.then(urut).then(geser),
        contentAlignment = k.align.posisi()
    ) {
        // The arrow marks the sorted column: ▲ for ascending, ▼ for descending, and nothing for
        // other columns.
        val panah = when {
            state.urutKunci != k.key -> ""
            state.urutNaik -> " ▲"
            else -> " ▼"
        }
        Text(
            k.judul + panah, Modifier.padding(horizontal = 4.dp), fontSize = DesktopMetrics.fsGrid,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // A 6 dp strip at the right edge acts as the resize handle and shows the horizontal resize
        // cursor.
        Box(
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(6.dp)
                .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                .pointerInput(state, k.key) {
                    // Each drag step scales the width weight by (width + dx) / width. For example,
                    // a 100 px column dragged +10 px gets factor 1.1, and skalaLebar clamps the
                    // result.
                    detectHorizontalDragGestures { _, dx -> state.skalaLebar(k.key, (lebarPx + dx) / lebarPx) }
                }
        )
    }
}

/** Tombol menu di judul: centang kolom untuk menampilkan / menyembunyikannya. */
@Composable
private fun MenuKolom(state: DataGridState<*>) {
    // Remembers whether the column menu is open.
    var buka by remember { mutableStateOf(false) }
    Box {
        CustomIconButton(Icons.Default.ViewColumn, { buka = true }, contentDescription = "Atur kolom", tooltip = "Tampilkan / sembunyikan kolom")
        DropdownMenu(buka, { buka = false }) {
            // Lists every column, hidden ones included. Clicking an item flips tampil, but
            // aturTampil ignores a request to hide the last visible column.
            for (k in state.kolom) {
                DropdownMenuItem(
                    text = { Text(k.judul) },
                    onClick = { state.aturTampil(k.key, !k.tampil) },
                    leadingIcon = { Checkbox(k.tampil, null) }
                )
            }
        }
    }
}

/**
 * Pager button drawn at the compact control size; it is disabled when aktif is false.
 */
@Composable
private fun TombolHalaman(ikon: ImageVector, keterangan: String, aktif: Boolean, onClick: () -> Unit) {
    IconButton(onClick, Modifier.size(DesktopMetrics.ctlHSm), enabled = aktif) { Icon(ikon, keterangan) }
}

/** Sel angka rata kanan. */
@Composable
fun DesktopSelAngka(teks: String, tebal: Boolean, warna: Color) {
    // Right-aligned single-line number text, shortened with an ellipsis, and SemiBold when tebal
    // is true.
    Text(
        teks, Modifier.fillMaxWidth(), color = warna, fontSize = DesktopMetrics.fsGrid,
        fontWeight = if (tebal) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.End, maxLines = 1, overflow = TextOverflow.Ellipsis
    )
}
