package snr.keikopos.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Pasangan warna status: tinta (teks) dan latar. */
data class StatusRona(val ink: Color, val bg: Color)

/** Rona untuk kunci status yang dikirim grid (tanpa membedakan besar kecil huruf). */
@Composable
fun statusRona(status: String): StatusRona = when (status.uppercase()) {
    "AKTIF", "INFO" -> StatusRona(Color(0xFF0B4F8A), Color(0xFFDCEBFA))
    "LUNAS" -> StatusRona(Color(0xFF1B5E20), Color(0xFFDDF2DE))
    "DELETED", "GAGAL" -> StatusRona(Color(0xFF8E1B1B), Color(0xFFF8DEDE))
    else -> StatusRona(Color(0xFF3C3C3C), Color(0xFFE6E6E6))
}
