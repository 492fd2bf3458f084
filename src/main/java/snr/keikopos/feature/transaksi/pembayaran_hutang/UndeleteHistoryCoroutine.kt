/*
 * Undeletes the given item's transaction through the view model's repository, then writes a
 * success or failure toast into the view model's state. isSaving is cleared afterwards on both
 * paths.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HutangModel

internal class UndeleteHistoryCoroutine(
    val viewModel: PembayaranHutangViewModel,
    val item: HutangModel
){
    suspend operator fun invoke(){
        try {
            viewModel.hutangRepository.undeleteTransaction(item.id)
            viewModel.state = viewModel.state.copy(
                toastMessage = "Berhasil dipulihkan",
                toastLevel = ToastLevel.Success
            )
            // Runs only when undelete did not throw, so history is reloaded only after a
            // successful restore.
            viewModel.loadHistory()
        } catch (e: Exception) {
            viewModel.state = viewModel.state.copy(
                toastMessage = "Gagal memulihkan",
                toastLevel = ToastLevel.Danger
            )
        }
        // Clear the busy flag once the restore attempt has finished
        viewModel.state = viewModel.state.copy(
            isSaving = false
        )
    }
}
