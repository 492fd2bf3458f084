/*
 * Checks the rule that asks for confirmation only when no invoice is chosen and the open remainder
 * is above rounding size.
 */
package snr.keikopos.feature.transaksi

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class KonfirmasiTanpaNotaTest {
    @Test
    fun `konfirmasi hanya tanpa faktur terpilih dan dengan nota terbuka di atas pembulatan`() {
        // Only values above the threshold count. 0.004, 0.0 and -5.0 drop out, which leaves 10.0 +
        // 2.5 = 12.5 over 2 invoices.
        val terbuka = sisaNotaTerbuka(listOf(0.004, 10.0, 0.0, -5.0, 2.5))
        assertEquals(SisaNotaTerbuka(2, 12.5), terbuka)
        assertTrue(perluKonfirmasiTanpaNota(fakturDipilih = false, terbuka = terbuka))
        assertFalse(perluKonfirmasiTanpaNota(fakturDipilih = true, terbuka = terbuka))
        assertFalse(perluKonfirmasiTanpaNota(fakturDipilih = false, terbuka = sisaNotaTerbuka(listOf(0.005, 0.001))))
        // Here the count is 1 but the total is only 0.004, so it is the total that decides.
        assertFalse(perluKonfirmasiTanpaNota(fakturDipilih = false, terbuka = SisaNotaTerbuka(1, 0.004)))
    }
}
