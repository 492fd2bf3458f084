package snr.keikopos.global

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

enum class ToastLevel { Success, Warning, Danger }

/** Ukuran baku kontrol & teks desktop. */
object DesktopMetrics {
    val ctlHSm = 28.dp
    val fsGrid = 13.sp
}

/**
 * Fixed symbols instead of the system locale, so output is the same on every machine. Example:
 * 1234567.891 formats as "1.234.567,89".
 */
private val simbolRupiah = DecimalFormatSymbols().apply { groupingSeparator = '.'; decimalSeparator = ',' }

/** Angka gaya Rupiah: ribuan ".", desimal "," (paling banyak 2 digit). Null tampil "0". */
fun formatNumber(value: Double?): String = DecimalFormat("#,##0.##", simbolRupiah).format(value ?: 0.0)

/** Angka bulat dengan pemisah ribuan ".". */
fun formatThousandSeparator(value: Double): String = DecimalFormat("#,##0", simbolRupiah).format(value)

/**
 * Parsing uses this pattern strictly, so stored text without seconds fails and is returned
 * unchanged.
 */
private val formatSimpan = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val formatTampil = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

/** "yyyy-MM-dd HH:mm:ss" → "dd/MM/yyyy HH:mm"; teks yang tidak terbaca dikembalikan apa adanya. */
fun String.formatDateTimeString(): String =
    runCatching { LocalDateTime.parse(this, formatSimpan).format(formatTampil) }.getOrDefault(this)
