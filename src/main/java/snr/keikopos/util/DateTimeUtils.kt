package snr.keikopos.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

object DateTimeUtils {
    /** Waktu sekarang dalam format simpan "yyyy-MM-dd HH:mm:ss". */
    fun getCurrentDateTimeString(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
}

/**
 * The prefix starts every trxNo of that type and is followed by a hyphen.
 */
enum class TransactionType(val prefix: String) { HUTANG("BH"), PIUTANG("TP") }

object IdGenerator {
    /** Nomor transaksi: awalan jenis + cap waktu sampai milidetik, mis. "BH-20261212-203015123". */
    fun generateTrxNo(type: TransactionType): String =
        type.prefix + "-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS"))
}

enum class DateFilter { HARI_INI, TUJUH_HARI, BULAN_INI, SEMUA, CUSTOM }

/** Label filter tanggal yang ditawarkan layar riwayat. */
val labelFilterTanggal = listOf("Hari Ini", "7 Hari", "Bulan Ini", "Semua", "Custom")

/**
 * Labels must match labelFilterTanggal exactly. Anything unknown falls back to SEMUA, meaning no
 * date limit.
 */
fun mapLabelToDateFilter(label: String): DateFilter = when (label) {
    "Hari Ini" -> DateFilter.HARI_INI
    "7 Hari" -> DateFilter.TUJUH_HARI
    "Bulan Ini" -> DateFilter.BULAN_INI
    "Custom" -> DateFilter.CUSTOM
    else -> DateFilter.SEMUA
}

/** Rentang tanggal "yyyy-MM-dd" (inklusif); null berarti tanpa batas. */
data class DateRange(val from: String?, val to: String?)

/** Rentang untuk filter ini; [start]/[end] hanya dipakai oleh CUSTOM (kosong = tanpa batas). */
fun DateFilter.resolveDateRange(today: LocalDate, start: String, end: String): DateRange = when (this) {
    DateFilter.HARI_INI -> DateRange(today.toString(), today.toString())
    /**
     * Today plus the six days before it makes seven inclusive days.
     */
    DateFilter.TUJUH_HARI -> DateRange(today.minus(DatePeriod(days = 6)).toString(), today.toString())
    /**
     * The range starts on the first day of today's month.
     */
    DateFilter.BULAN_INI -> DateRange(LocalDate(today.year, today.month, 1).toString(), today.toString())
    DateFilter.SEMUA -> DateRange(null, null)
    /**
     * Blank input becomes null, so each bound can be left open independently.
     */
    DateFilter.CUSTOM -> DateRange(start.ifBlank { null }, end.ifBlank { null })
}

/** Pola LIKE dari kata-kata yang diketik: "budi  jaya" → "%budi%jaya%". */
fun polaLikeKata(term: String): String =
    term.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString("%", "%", "%")
