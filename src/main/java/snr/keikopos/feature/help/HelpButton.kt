/*
 * Shows a help icon that opens a dialog with the text for the screen name passed in, looked up in
 * a fixed map; only "Biaya Operasional" has an entry, so any other name gets the fallback message.
 */
package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Teks bantuan per layar. */
private val teksBantuan = mapOf(
    "Biaya Operasional" to "Daftar biaya operasional toko. Ketik di kolom cari untuk menyaring nomor transaksi, " +
        "jenis biaya atau keterangan. Tombol hapus menandai biaya sebagai terhapus; biaya terhapus tetap tampil " +
        "dengan status DELETED dan bisa dipulihkan. Jumlah di baris ringkasan adalah total halaman yang tampil."
)

/** Tombol bantuan yang membuka dialog berisi teks bantuan [screen]. */
@Composable
fun HelpButton(screen: String) {
    // Dialog visibility lives in this composable, so each HelpButton has its own open state.
    var buka by remember { mutableStateOf(false) }
    IconButton(onClick = { buka = true }) {
        Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "Bantuan")
    }
    // Both the Tutup button and a dismiss request, such as a click outside, set buka back to
    // false.
    if (buka) {
        AlertDialog(
            onDismissRequest = { buka = false },
            confirmButton = { TextButton(onClick = { buka = false }) { Text("Tutup") } },
            title = { Text("Bantuan: $screen") },
            text = { Text(teksBantuan[screen] ?: "Belum ada bantuan untuk layar ini.") }
        )
    }
}
