/*
 * Restores a deleted receivable payment through the repository, reports the outcome in a toast,
 * and reloads the history on success.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.PiutangModel

internal suspend fun runUndeleteHistory(viewModel: PenerimaanPiutangViewModel, item: PiutangModel) {
    try {
        // Pulihkan transaksi yang sudah dihapus.
        viewModel.piutangRepository.undeleteTransaction(item.id)
        viewModel.state = viewModel.state.copy(
                toastMessage = "Berhasil dipulihkan",
                toastLevel = ToastLevel.Success
            )
        // Reload history
        viewModel.loadHistory()
    } catch (e: Exception) {
        viewModel.state = viewModel.state.copy(
            toastMessage = "Gagal memulihkan",
            toastLevel = ToastLevel.Danger
        )
    }
    // Runs after either branch, so the saving flag is cleared whether the restore succeeded or
    // failed.
    viewModel.state = viewModel.state.copy(isSaving = false)
}
