package snr.keikopos.feature.transaksi

/**
 * Ringkasan nota-nota yang masih terbuka (sisa > 0,005).
 */
data class SisaNotaTerbuka(
    val jumlahNota: Int,
    val totalSisa: Double
) {
    /**
     * Both checks are needed because a hand-built instance can have a count but a near-zero total.
     */
    val ada: Boolean get() = jumlahNota > 0 && totalSisa > 0.005
}
