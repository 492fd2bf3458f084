package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// SEMENTARA: judul dan tombol kembali saja; isi layar menyusul.
@Composable
fun PembayaranHutangScreen(onBack: () -> Unit) {
    Column {
        Text("Pembayaran Hutang")
        Button(onClick = onBack) { Text("Kembali") }
    }
}
