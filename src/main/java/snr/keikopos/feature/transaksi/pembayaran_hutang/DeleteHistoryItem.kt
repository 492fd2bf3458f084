/*
 * Deletes a debt-payment record in a background coroutine, then reloads the history and reports
 * success or failure through the toast fields of the view-model state.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import kotlinx.coroutines.launch

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HutangModel

fun PembayaranHutangViewModel.deleteHistoryItem(item: HutangModel) {
    scope.launch {
        try {
            hutangRepository.deleteTransaction(item.id)

            state = state.copy(toastMessage = "Berhasil dihapus", toastLevel = ToastLevel.Success)

            loadHistory() // Refresh history list
        } catch(e: Exception) {
            state = state.copy(toastMessage = "Gagal menghapus", toastLevel = ToastLevel.Danger)
        }

        // Runs after either branch, so isSaving is cleared whether or not the deletion failed.
        state = state.copy(isSaving = false)
    }
}
