package snr.keikopos.feature.transaksi

/** Jumlahkan nota-nota terbuka dari daftar sisa (abaikan sisa <= 0,005). */
fun sisaNotaTerbuka(daftarSisa: List<Double>): SisaNotaTerbuka {
    // Values at or below 0.005 are treated as rounding noise, so [0.004, 10.0, 0.0] yields one
    // note with total 10.0; negatives are dropped too.
    val positif = daftarSisa.filter { it > 0.005 }
    return SisaNotaTerbuka(jumlahNota = positif.size, totalSisa = positif.sum())
}

/**
 * Konfirmasi perlu ditampilkan hanya saat tidak ada faktur yang dipilih
 * TAPI masih ada nota terbuka.
 */
fun perluKonfirmasiTanpaNota(fakturDipilih: Boolean, terbuka: SisaNotaTerbuka): Boolean =
    !fakturDipilih && terbuka.ada
