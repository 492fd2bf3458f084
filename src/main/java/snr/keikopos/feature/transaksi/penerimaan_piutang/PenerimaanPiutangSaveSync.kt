/*
 * Uploads unsynced piutang records through the view model's repository; exceptions are printed and
 * logged rather than rethrown, so the caller carries on after a failed sync.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import snr.keikopos.shared.repository.AppErrorLog

internal class PenerimaanPiutangSaveSync(
    private val viewModel: PenerimaanPiutangViewModel,
) {
    suspend operator fun invoke() {
        try {
            viewModel.piutangRepository.uploadUnsynced()
        } catch (e: Exception) {
            println("Immediate sync failed: ${e.message}")
            // Records the exception's class name alongside its message.
            AppErrorLog.lapor(
                "UI",
                "saveTransaction",
                "Immediate sync failed: ${e.message}",
                e::class.simpleName,
            )
        }
    }
}
