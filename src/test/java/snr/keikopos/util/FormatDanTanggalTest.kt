/*
 * Checks date-range resolution for the history filters, plus search pattern, number and date-time
 * formatting.
 */
package snr.keikopos.util

import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber

class FormatDanTanggalTest {
    @Test
    fun `rentang filter tanggal riwayat`() {
        val hariIni = LocalDate(2026, 3, 4)
        // A fixed "today" makes the resolved ranges predictable.
        fun rentang(label: String, dari: String = "", sampai: String = "") = mapLabelToDateFilter(label).resolveDateRange(hariIni, dari, sampai)
        // "7 Hari" covers today and the six days before it. "Bulan Ini" starts on the first of the
        // month.
        assertEquals(DateRange("2026-02-26", "2026-03-04"), rentang("7 Hari"))
        assertEquals(DateRange("2026-03-01", "2026-03-04"), rentang("Bulan Ini"))
        // An empty start gives a null lower bound, and "Semua" ignores the given bounds.
        assertEquals(DateRange(null, "2026-01-31"), rentang("Custom", sampai = "2026-01-31"))
        assertEquals(DateRange(null, null), rentang("Semua", "2026-01-01", "2026-01-31"))
    }

    @Test
    fun `pola cari dan format tampilan`() {
        // Words split on spaces are joined and wrapped with `%` wildcards.
        assertEquals("%budi%jaya%", polaLikeKata("  budi   jaya "))
        // Dots separate thousands and a comma marks decimals. Null formats as "0", and text that
        // is not a date is returned unchanged.
        assertEquals("1.234.567,5", formatNumber(1234567.5))
        assertEquals("0", formatNumber(null))
        assertEquals("05/01/2026 10:00", "2026-01-05 10:00:00".formatDateTimeString())
        assertEquals("kemarin", "kemarin".formatDateTimeString())
    }
}
