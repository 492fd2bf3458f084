/*
 * Provides the building blocks of a payment screen: a two-card frame with a bottom toast, loose
 * number entry, a generic read-only dropdown, the payment form with tunai and non tunai, method,
 * BG and bank inputs, a history filter, table and paging bar, and two confirmation dialogs.
 * Callers keep the real state and receive every edit through callbacks; the pieces hold only UI
 * state such as typed text, an open menu or a draft date range. Changes made by the caller come
 * back as parameters: BidangAngka rewrites its text when nilai changes, and IkutiFokus moves focus
 * when target changes and then calls selesai.
 */
package snr.keikopos.feature.transaksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.statusRona
import snr.keikopos.util.labelFilterTanggal

// Komponen yang dipakai bersama layar pembayaran hutang dan penerimaan piutang. Semuanya menerima
// nilai biasa dan lambda, karena kedua state memakai nama field yang berbeda.

/** Angka dari teks ketikan: digit, "." ribuan, "," desimal; tanda lain diabaikan. */
fun parseAngka(teks: String): Double =
    teks.filter { it.isDigit() || it == ',' }.replace(',', '.').toDoubleOrNull() ?: 0.0

/**
 * Null and zero both give an empty field so the "0" placeholder shows; other values go through
 * formatNumber.
 */
private fun teksAngka(v: Double?) = if ((v ?: 0.0) == 0.0) "" else formatNumber(v)

/** Menjalankan [aksi] saat Enter ditekan pada elemen yang sedang fokus. */
fun Modifier.saatEnter(aksi: () -> Unit) = onPreviewKeyEvent {
    // Only Enter and numpad Enter are handled; every other key returns false and reaches the field
    // as usual.
    if (it.key != Key.Enter && it.key != Key.NumPadEnter) return@onPreviewKeyEvent false
    // Both key down and key up are consumed so the field never sees Enter, but aksi runs on key
    // down only, once per press.
    if (it.type == KeyEventType.KeyDown) aksi()
    true
}

/** Teks satu faktur terbuka di daftar pilihan. */
fun teksFaktur(noNota: String?, tanggal: String?, sisa: Double?) =
    "${noNota ?: "—"} · ${tanggal?.formatDateTimeString().orEmpty()} · sisa ${formatNumber(sisa)}"

/** Kolom angka berlabel; teks diketik bebas lalu dibaca longgar lewat [parseAngka]. */
@Composable
fun BidangAngka(label: String, nilai: Double?, onChange: (Double) -> Unit, modifier: Modifier = Modifier) {
    // No remember key: the typed text survives recomposition and is replaced only by the effect
    // below or by losing focus.
    var teks by remember { mutableStateOf(TextFieldValue(teksAngka(nilai))) }
    // Nilai diubah view model (pilih faktur, tukar, transaksi baru): tulis ulang teksnya, terpilih,
    // sehingga angka yang lalu diketik menggantikannya.
    LaunchedEffect(nilai) {
        // Rewrites only when the text reads as a different number, so when the caller echoes the
        // typed value back (typing "1.000" sends 1000.0 and nilai becomes 1000.0) the text and
        // cursor stay put. A real outside change, e.g. 0 to 250000, replaces the text with the
        // formatted number fully selected.
        if (parseAngka(teks.text) != (nilai ?: 0.0)) teksAngka(nilai).let { teks = TextFieldValue(it, TextRange(0, it.length)) }
    }
    // Input keeps only digits, . and , and onChange gets the parsed value after every keystroke,
    // e.g. "12.500,5" gives 12500.5 and "abc" gives 0.0. On focus loss the text becomes teksAngka
    // of that parsed value, so a zero field turns empty.
    OutlinedTextField(
        teks, { t -> teks = t.copy(t.text.filter { it.isDigit() || it == '.' || it == ',' }); onChange(parseAngka(teks.text)) },
        // Keluar dari kolom: teks dirapikan ke format ribuan.
        modifier.onFocusChanged { if (!it.isFocused) teks = TextFieldValue(teksAngka(parseAngka(teks.text))) },
        label = { Text(label) }, placeholder = { Text("0") }, singleLine = true
    )
}

/** Kolom pilihan: klik (atau Enter saat fokus) membuka daftar [pilihan]. */
@Composable
fun <T> Pilihan(
    label: String, teks: String, pilihan: List<T>, teksPilihan: (T) -> String, onPilih: (T) -> Unit,
    modifier: Modifier = Modifier, fokus: FocusRequester? = null
) {
    // Menu open state is local; the caller only learns of a choice through onPilih.
    var buka by remember { mutableStateOf(false) }
    var lebar by remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // lebar records the measured width in dp so the menu below can be at least as wide as the
    // field.
    Box(modifier.onSizeChanged { lebar = with(density) { it.width.toDp() } }) {
        // The field is read-only and its change callback does nothing; it only displays teks.
        OutlinedTextField(
            teks, {}, Modifier.fillMaxWidth(), readOnly = true, singleLine = true, label = { Text(label) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, null) }
        )
        // An empty box over the whole field takes the clicks, and the optional FocusRequester, so
        // a click anywhere opens the menu instead of putting a cursor in the text.
        Box(Modifier.matchParentSize().then(fokus?.let { Modifier.focusRequester(it) } ?: Modifier).clickable { buka = true })
        DropdownMenu(buka, { buka = false }, Modifier.widthIn(min = lebar)) {
            // An empty list still opens the menu, with one disabled (kosong) row.
            if (pilihan.isEmpty()) DropdownMenuItem({ Text("(kosong)") }, { buka = false }, enabled = false)
            // The menu closes before onPilih runs, and onPilih receives the item itself, not its
            // label.
            pilihan.forEach { p -> DropdownMenuItem({ Text(teksPilihan(p)) }, { buka = false; onPilih(p) }) }
        }
    }
}

/** Dua pasang label : nilai rupiah berdampingan, mis. saldo awal dan akhir. */
@Composable
fun DuaInfo(labelA: String, a: Double, labelB: String, b: Double) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        listOf(labelA to a, labelB to b).forEach { (l, v) ->
            Column(Modifier.weight(1f)) {
                Text(l, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Only negative values get the error colour, e.g. -50000; zero and positive values
                // use the default.
                Text(
                    formatNumber(v), style = MaterialTheme.typography.titleMedium,
                    color = if (v < 0) MaterialTheme.colorScheme.error else Color.Unspecified
                )
            }
        }
    }
}

/** Kerangka layar pembayaran: judul dan tombol kembali, form di kiri, riwayat di kanan, toast di bawah. */
@Composable
fun KerangkaTransaksi(
    judul: String, onBack: () -> Unit, toast: String?, level: ToastLevel, onToastSelesai: () -> Unit,
    form: @Composable ColumnScope.() -> Unit, riwayat: @Composable ColumnScope.() -> Unit
) {
    // The outer Box lets the toast be drawn over the cards, aligned to the bottom centre.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
                Text(judul, style = MaterialTheme.typography.titleLarge)
            }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Weights 0.36 and 0.64 give the form roughly a third of the width and the history
                // the rest.
                Card(Modifier.weight(0.36f).fillMaxHeight()) {
                    // Only the form column scrolls; the history column does not, so its content
                    // must size itself, as TabelRiwayat does with a weighted LazyColumn.
                    Column(Modifier.padding(12.dp).verticalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), content = form)
                }
                Card(Modifier.weight(0.64f).fillMaxHeight()) {
                    Column(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp), content = riwayat)
                }
            }
        }
        ToastTransaksi(toast, level, onToastSelesai, Modifier.align(Alignment.BottomCenter))
    }
}

/** Pesan singkat berwarna sesuai [level]; hilang sendiri setelah 4 detik atau saat diklik. */
@Composable
fun ToastTransaksi(pesan: String?, level: ToastLevel, onSelesai: () -> Unit, modifier: Modifier = Modifier) {
    // A null message draws nothing and starts no timer.
    if (pesan == null) return
    // Keyed on the text: a different message restarts the 4-second timer, while the same text set
    // again while still showing does not.
    LaunchedEffect(pesan) { delay(4000); onSelesai() }
    // As an expression this when must cover every ToastLevel, so a new level needs a colour here
    // to compile.
    val warna = when (level) {
        ToastLevel.Success -> Color(0xFF1B5E20)
        ToastLevel.Warning -> Color(0xFF8A5A00)
        ToastLevel.Danger -> Color(0xFF8E1B1B)
    }
    // A click calls onSelesai at once instead of waiting for the timer; the width is capped at 720
    // dp.
    Surface(modifier.padding(24.dp).widthIn(max = 720.dp).clickable(onClick = onSelesai), shape = RoundedCornerShape(8.dp), color = warna, shadowElevation = 6.dp) {
        Text(pesan, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White)
    }
}

/** Memindah fokus ke faktur / jumlah sesuai target view model (FAKTUR / JUMLAH), lalu melapor selesai. */
@Composable
fun IkutiFokus(target: Enum<*>?, faktur: FocusRequester, jumlah: FocusRequester, selesai: () -> Unit) {
    LaunchedEffect(target) {
        // A null target does nothing and does not call selesai.
        if (target == null) return@LaunchedEffect
        // Only a name of exactly FAKTUR picks the faktur field; any other name goes to jumlah.
        // requestFocus throws when the requester is not attached to a shown field, and runCatching
        // swallows that so selesai still runs.
        runCatching { (if (target.name == "FAKTUR") faktur else jumlah).requestFocus() }
        selesai()
    }
}

/**
 * Pairs of stored method key and radio label; FormBayar compares metode with the key and passes
 * the key to onMetode.
 */
private val metodeBayar = listOf("tunai" to "Tunai", "non_tunai" to "Non Tunai", "bg" to "Giro (BG)")
/**
 * Index i labels bg[i] and onBg[i]; indices 1 and 2 are the date fields.
 */
private val labelBG = listOf("No. BG", "Tanggal BG", "Jatuh Tempo", "Bank BG")

/**
 * Isian pembayaran: jumlah, tunai / non tunai dan tukarnya, metode, empat isian BG (metode "bg"),
 * bank (saat [tampilBank]), keterangan, simpan. [bg] dan [onBg] berurutan seperti [labelBG].
 */
@Composable
fun FormBayar(
    bayar: Double?, tunai: Double?, nonTunai: Double?, onJumlah: (Double) -> Unit, onTunai: (Double) -> Unit,
    onNonTunai: (Double) -> Unit, onTukar: () -> Unit, fokusJumlah: FocusRequester,
    metode: String, onMetode: (String) -> Unit, bg: List<String?>, onBg: List<(String) -> Unit>,
    tampilBank: Boolean, daftarBank: List<String>, bank: String?, onBank: (String) -> Unit,
    keterangan: String?, onKeterangan: (String) -> Unit, sibuk: Boolean, onSimpan: () -> Unit
) {
    // fokusJumlah lets IkutiFokus move the cursor to this field.
    BidangAngka("Jumlah Bayar", bayar, onJumlah, Modifier.fillMaxWidth().focusRequester(fokusJumlah))
    Row(verticalAlignment = Alignment.CenterVertically) {
        BidangAngka("Tunai", tunai, onTunai, Modifier.weight(1f))
        CustomIconButton(Icons.Default.SwapHoriz, onTukar, contentDescription = "Tukar", tooltip = "Tukar tunai ↔ non tunai")
        BidangAngka("Non Tunai", nonTunai, onNonTunai, Modifier.weight(1f))
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Metode:")
        // One radio per method, checked when metode equals its key; a metode matching no key
        // leaves all three unchecked.
        metodeBayar.forEach { (k, t) -> RadioButton(metode == k, { onMetode(k) }); Text(t) }
    }
    // (0..3).chunked(2) gives [0, 1] and [2, 3], laying the four BG fields out two per row, so bg
    // and onBg need at least four entries when metode is "bg"; fields 1 and 2 show a yyyy-MM-dd
    // placeholder.
    if (metode == "bg") (0..3).chunked(2).forEach { baris ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            baris.forEach { i ->
                OutlinedTextField(
                    bg[i].orEmpty(), onBg[i], Modifier.weight(1f), label = { Text(labelBG[i]) }, singleLine = true,
                    placeholder = { if (i == 1 || i == 2) Text("yyyy-MM-dd") }
                )
            }
        }
    }
    // The entry whose text before " - " equals bank is shown, e.g. "K01 - Kas Utama" for bank
    // "K01"; without a match the raw bank, or an empty string, is shown. onBank receives the whole
    // entry text.
    if (tampilBank) Pilihan(
        "Bank", daftarBank.firstOrNull { it.substringBefore(" - ").trim() == bank } ?: bank.orEmpty(),
        daftarBank, { it }, onBank, Modifier.fillMaxWidth()
    )
    OutlinedTextField(keterangan.orEmpty(), onKeterangan, Modifier.fillMaxWidth(), label = { Text("Keterangan") }, singleLine = true)
    // Disabled while sibuk so a second click cannot start another save.
    Button(onSimpan, Modifier.fillMaxWidth(), enabled = !sibuk) { Text(if (sibuk) "Menyimpan…" else "Simpan") }
}

/** Filter riwayat: tanggal (rentang sendiri saat "Custom"), cari (Enter memuat), tampilkan yang dihapus. */
@Composable
fun BarFilterRiwayat(
    filter: String, mulai: String, akhir: String, cari: String, tampilHapus: Boolean,
    onFilter: (String) -> Unit, onRentang: (String, String) -> Unit, onCari: (String) -> Unit,
    onCariEnter: () -> Unit, onTampilHapus: (Boolean) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The chosen label from labelFilterTanggal goes straight to onFilter.
        Pilihan("Tanggal", filter, labelFilterTanggal, { it }, onFilter, Modifier.width(140.dp))
        // onCari gets every keystroke, while onCariEnter runs only on Enter.
        OutlinedTextField(
            cari, onCari, Modifier.weight(1f).saatEnter(onCariEnter), label = { Text("Cari (Enter)") },
            leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true
        )
        Checkbox(tampilHapus, onTampilHapus)
        Text("Yang dihapus")
    }
    // The range row appears only while the filter label is exactly "Custom".
    if (filter == "Custom") {
        // Drafts are keyed on mulai and akhir, so they reset when the applied range changes from
        // outside; typing edits only the drafts until Terapkan or Enter passes both to onRentang.
        var dari by remember(mulai) { mutableStateOf(mulai) }
        var sampai by remember(akhir) { mutableStateOf(akhir) }
        val terapkan = { onRentang(dari, sampai) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(dari, { dari = it }, Modifier.weight(1f).saatEnter(terapkan), label = { Text("Dari (yyyy-MM-dd)") }, singleLine = true)
            OutlinedTextField(sampai, { sampai = it }, Modifier.weight(1f).saatEnter(terapkan), label = { Text("Sampai (yyyy-MM-dd)") }, singleLine = true)
            Button(terapkan) { Text("Terapkan") }
        }
    }
}

/** Satu baris riwayat pembayaran seperti yang ditampilkan. */
class BarisRiwayat(val trxNo: String, val tanggal: String?, val mitra: String?, val noNota: String?, val bayar: Double?, val dihapus: Boolean)

/**
 * Column weights in order No. Trx, Tanggal, mitra, Faktur, Jumlah; the header and row lists must
 * keep this order, and index 4 is right-aligned.
 */
private val lebarKolom = listOf(2.1f, 1.55f, 1.5f, 1f, 1.15f)

/** Tabel riwayat dengan tombol hapus / pulihkan per baris. */
@Composable
fun <T> TabelRiwayat(
    items: List<T>, judulMitra: String, memuat: Boolean, baris: (T) -> BarisRiwayat,
    onHapus: (T) -> Unit, onPulihkan: (T) -> Unit, modifier: Modifier
) {
    Column(modifier) {
        // A fixed 4 dp slot holds the progress bar, so the table does not shift when loading
        // starts or ends.
        Box(Modifier.fillMaxWidth().height(4.dp)) { if (memuat) LinearProgressIndicator(Modifier.fillMaxWidth()) }
        Row(Modifier.padding(vertical = 4.dp)) {
            listOf("No. Trx", "Tanggal", judulMitra, "Faktur", "Jumlah").forEachIndexed { i, j ->
                Text(j, Modifier.weight(lebarKolom[i]).padding(end = 6.dp), fontWeight = FontWeight.Bold, textAlign = if (i == 4) TextAlign.End else null)
            }
            // Leaves header room for the badge and action columns of each row.
            Spacer(Modifier.width(120.dp))
        }
        HorizontalDivider()
        // The empty message waits until loading ends, so it does not flash during a load.
        if (items.isEmpty() && !memuat) Text("Belum ada transaksi pada filter ini", Modifier.padding(16.dp))
        // weight(1f) gives the list the height left in the Column, which keeps the LazyColumn
        // bounded.
        LazyColumn(Modifier.weight(1f)) {
            items(items) { item ->
                val b = baris(item)
                // Deleted rows draw their cell texts in the error colour.
                val warna = if (b.dihapus) MaterialTheme.colorScheme.error else Color.Unspecified
                Row(Modifier.fillMaxWidth().height(36.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null tanggal shows as empty, a null noNota as —, and the amount goes
                    // through formatNumber.
                    listOf(b.trxNo, b.tanggal?.formatDateTimeString().orEmpty(), b.mitra.orEmpty(), b.noNota ?: "—", formatNumber(b.bayar))
                        .forEachIndexed { i, t ->
                            Text(
                                t, Modifier.weight(lebarKolom[i]).padding(end = 6.dp), color = warna, fontSize = DesktopMetrics.fsGrid, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                textAlign = if (i == 4) TextAlign.End else null
                            )
                        }
                    // The 92 dp box keeps its width with or without the badge, so cells stay
                    // aligned across rows.
                    Box(Modifier.width(92.dp), Alignment.Center) { if (b.dihapus) BadgeBox("DELETED", warna, rona = statusRona("DELETED")) }
                    // Deleted rows offer only restore and others only delete, so each row has one
                    // action.
                    if (b.dihapus) CustomIconButton(Icons.Default.Restore, { onPulihkan(item) }, contentDescription = "Pulihkan", tooltip = "Pulihkan")
                    else CustomIconButton(Icons.Default.Delete, { onHapus(item) }, contentDescription = "Hapus", color = MaterialTheme.colorScheme.error, tooltip = "Hapus")
                }
            }
        }
    }
}

/** Total halaman, jumlah transaksi, ukuran halaman, halaman sebelum / sesudah. */
@Composable
fun BarHalaman(
    halaman: Int, jumlahHalaman: Int, jumlahTrx: Int, perHalaman: Int, total: Double,
    onHalaman: (Int) -> Unit, onPerHalaman: (Int) -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Total halaman: ${formatNumber(total)}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text("$jumlahTrx trx")
        // Page sizes are fixed at 10, 25, 50 and 100; onPerHalaman gets the chosen Int.
        Pilihan("Baris", "$perHalaman", listOf(10, 25, 50, 100), { "$it" }, onPerHalaman, Modifier.width(100.dp))
        // Previous is disabled on page 1 and next on the last page; with halaman 3 of 3 only
        // previous works, and with jumlahHalaman 0 both are off.
        IconButton({ onHalaman(halaman - 1) }, enabled = halaman > 1) { Icon(Icons.Default.ChevronLeft, "Sebelumnya") }
        Text("Hal $halaman / $jumlahHalaman")
        IconButton({ onHalaman(halaman + 1) }, enabled = halaman < jumlahHalaman) { Icon(Icons.Default.ChevronRight, "Berikutnya") }
    }
}

/** Konfirmasi menyimpan tanpa faktur padahal mitra masih punya faktur terbuka. */
@Composable
fun DialogTanpaNota(daftarSisa: List<Double>, onSimpan: () -> Unit, onBatal: () -> Unit) {
    val terbuka = sisaNotaTerbuka(daftarSisa)
    // Dismissing the dialog, e.g. clicking outside, runs onBatal like the Pilih Faktur button.
    AlertDialog(
        onBatal, { Button(onSimpan) { Text("Tetap Simpan") } }, dismissButton = { TextButton(onBatal) { Text("Pilih Faktur") } },
        title = { Text("Simpan tanpa faktur?") },
        text = {
            Text(
                "Masih ada ${terbuka.jumlahNota} faktur terbuka dengan sisa ${formatNumber(terbuka.totalSisa)}. " +
                    "Pembayaran tanpa faktur tidak mengurangi sisa faktur mana pun."
            )
        }
    )
}

/** Dialog otorisasi: user yang berhak "Editing" memasukkan password untuk menyetujui hapus / pulihkan. */
@Composable
fun DialogOtorisasi(
    users: List<UserEntity>, user: UserEntity?, password: String, error: String?,
    onUser: (UserEntity) -> Unit, onPassword: (String) -> Unit, onOk: () -> Unit, onBatal: () -> Unit
) {
    val fokus = remember { FocusRequester() }
    // Focuses the password field once when the dialog first appears; runCatching covers the case
    // where the field is not attached yet.
    LaunchedEffect(Unit) { runCatching { fokus.requestFocus() } }
    // OK stays disabled until a user is chosen.
    AlertDialog(
        onBatal, { Button(onOk, enabled = user != null) { Text("OK") } }, dismissButton = { TextButton(onBatal) { Text("Batal") } },
        title = { Text("Otorisasi") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // An empty user list changes only the message; the picker still shows, with a
                // (kosong) row.
                Text(if (users.isEmpty()) "Tidak ada user yang berhak menyetujui." else "Perlu persetujuan user yang berhak mengubah data.")
                // Entries read as userName (level), with a null level shown empty; the field shows
                // just the chosen userName.
                Pilihan("User", user?.userName.orEmpty(), users, { "${it.userName} (${it.level.orEmpty()})" }, onUser, Modifier.fillMaxWidth())
                OutlinedTextField(
                    password, onPassword, Modifier.fillMaxWidth().focusRequester(fokus).saatEnter(onOk), label = { Text("Password") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    )
}
