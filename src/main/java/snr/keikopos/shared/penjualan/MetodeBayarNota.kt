package snr.keikopos.shared.penjualan

object MetodeBayarNota {
    /**
     * tunai plus nonTunai always equals bayar. Only the exact lowercase "tunai" counts as cash.
     */
    data class Pembagian(val tunai: Double, val nonTunai: Double)

    /** "tunai" → seluruhnya tunai; metode lain → seluruhnya non tunai. */
    fun pisahBayar(metode: String, bayar: Double): Pembagian =
        if (metode == "tunai") Pembagian(bayar, 0.0) else Pembagian(0.0, bayar)
}
