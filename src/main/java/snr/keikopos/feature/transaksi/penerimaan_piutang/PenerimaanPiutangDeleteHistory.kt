/*
 * Deletes one piutang transaction by id through the view model's repository, then reports the
 * outcome by replacing the view model's state with a copy that carries a toast message and level.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.PiutangModel

internal class PenerimaanPiutangDeleteHistory(
    private val viewModel: PenerimaanPiutangViewModel,
    private val item: PiutangModel,
) {
    suspend operator fun invoke() {
        try {
            viewModel.piutangRepository.deleteTransaction(item.id)
            viewModel.state = viewModel.state.copy(
                toastMessage = "Berhasil dihapus",
                toastLevel = ToastLevel.Success,
            )
            // Runs only when the delete did not throw, so the history list is reloaded without the
            // removed entry.
            viewModel.loadHistory()
        } catch (_: Exception) {
            viewModel.state = viewModel.state.copy(
                toastMessage = "Gagal menghapus",
                toastLevel = ToastLevel.Danger,
            )
        }
        // Reset the deleting flag whether or not the delete succeeded
        viewModel.state = viewModel.state.copy(
            isSaving = false
        )
    }
}
