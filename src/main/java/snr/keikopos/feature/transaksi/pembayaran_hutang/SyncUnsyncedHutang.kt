/*
 * Uploads unsynced debt payments immediately; a failure is printed and reported to the error log
 * instead of being thrown, so the fire-and-forget caller never sees it.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import snr.keikopos.shared.repository.AppErrorLog

internal suspend fun PembayaranHutangViewModel.syncUnsyncedHutang() {
    try {
        hutangRepository.uploadUnsynced()
    }
    catch (e: Exception)
    {
        println("Immediate sync failed: ${e.message}")
        AppErrorLog.lapor(
            layer = "UI",
            fungsi = "saveTransaction",
            pesan = "Immediate sync failed: ${e.message}",
            tipeException = e::class.simpleName
        )
    }
}
