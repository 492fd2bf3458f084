package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// SEMENTARA: judul dan tombol kembali saja; isi layar menyusul.
@Composable
fun BiayaOperasionalScreen(onBack: () -> Unit) {
    Column {
        Text("Biaya Operasional")
        Button(onClick = onBack) { Text("Kembali") }
    }
}
