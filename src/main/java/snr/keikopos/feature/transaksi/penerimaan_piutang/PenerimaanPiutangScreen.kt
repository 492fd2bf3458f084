package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// SEMENTARA: judul dan tombol kembali saja; isi layar menyusul.
@Composable
fun PenerimaanPiutangScreen(onBack: () -> Unit) {
    Column {
        Text("Penerimaan Piutang")
        Button(onClick = onBack) { Text("Kembali") }
    }
}
