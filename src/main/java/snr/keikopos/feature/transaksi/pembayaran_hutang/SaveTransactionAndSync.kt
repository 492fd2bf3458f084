/*
 * Saves a debt payment after checking that the chosen invoice's remaining balance has not changed
 * since it was selected. For giro payments it also writes a bilyet giro record. It then starts a
 * background upload, opens the cash drawer if one is configured, and resets the form. Errors in
 * the giro record, the upload or the drawer are contained, so the saved payment stays saved. The
 * finally block clears isSaving on every exit path, including the early return.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import java.util.UUID

import kotlinx.coroutines.launch

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.HutangModel
import snr.keikopos.shared.repository.AppErrorLog

internal suspend fun PembayaranHutangViewModel.saveTransactionAndSync(
    fakturIdTerpilih: String?,
    supplierKodeTerpilih: String?,
    finalTrx: HutangModel,
    nowStr: String
) {
    try {
        // The stale-balance check runs only with both an invoice id and a non-blank supplier code;
        // otherwise the payment is saved directly.
        if (fakturIdTerpilih != null && !supplierKodeTerpilih.isNullOrBlank()) {
            val faktur = hutangRepository.getUnpaidInvoices(supplierKodeTerpilih)
                .firstOrNull { it.id == fakturIdTerpilih }
            val sisaTerbaru = faktur?.sisaFaktur ?: 0.0
            // A tolerance of 0.005 either way ignores floating-point noise: initial 100000.0
            // against latest 100000.004 counts as unchanged, while against 99000.0 it counts as
            // changed.
            val sisaBerubah = (sisaTerbaru - state.sisaFakturAwal) > 0.005 ||
                (state.sisaFakturAwal - sisaTerbaru) > 0.005
            if (faktur == null || sisaBerubah) {
                // The selection and initial balance are replaced with the latest values, so the
                // next save attempt compares against the new balance.
                state = state.copy(
                    isSaving = false,
                    selectedFaktur = faktur,
                    hutangTrx = state.hutangTrx.copy(beliId = faktur?.id),
                    sisaFakturAwal = sisaTerbaru,
                    toastMessage = if (faktur == null) {
                        "Faktur ini sudah lunas atau diubah perangkat lain. Pilih faktur lagi."
                    } else {
                        "Sisa faktur berubah menjadi Rp ${formatThousandSeparator(sisaTerbaru)}. Periksa nominal bayar."
                    },
                    toastLevel = ToastLevel.Warning
                )
                return
            }
        }

        hutangRepository.saveTransaction(finalTrx)

        // The giro record is written only for method "bg" with a giro number; missing dates fall
        // back to nowStr and a missing amount to 0.0.
        if (finalTrx.metodeBayar == "bg" && finalTrx.noBG != null) {
            try {
                val bdao = DatabaseHelper.database.bilyetGiroDao()
                val bgEntity = BilyetGiroEntity(
                    id = UUID.randomUUID().toString(),
                    noBG = finalTrx.noBG,
                    tanggal = finalTrx.tglBG ?: nowStr,
                    jatuhTempo = finalTrx.jatuhTempoBG ?: nowStr,
                    nilai = finalTrx.bayar ?: 0.0,
                    bank = finalTrx.bankBG ?: "",
                    status = "BEREDAR",
                    tipe = "KELUAR",
                    sumber = "BAYAR_HUTANG",
                    noTrx = finalTrx.trxNo,
                    userId = sessionManager.getUserId(),
                    createdAt = System.currentTimeMillis(),
                    isSynced = 0,
                    isDeleted = 0,
                    updatedAt = null
                )
                bdao.upsert(bgEntity)
            } catch (e: Exception) {
                println("Error creating BilyetGiro: ${e.message}")
                AppErrorLog.lapor(
                    layer = "UI",
                    fungsi = "saveTransaction",
                    pesan = "Error creating BilyetGiro: ${e.message}",
                    tipeException = e::class.simpleName
                )
            }
        }

        // The upload is launched separately and not awaited, and syncUnsyncedHutang catches its
        // own errors.
        scope.launch {
            syncUnsyncedHutang()
        }

        try {
            // A missing cash amount is passed as 0.0, and any drawer error is swallowed.
            PeripheralManager.openCashDrawerIfConfigured(finalTrx.tunai ?: 0.0, sessionManager)
        } catch (_: Exception) {
        }

        state = state.copy(toastMessage = "Transaksi berhasil disimpan", toastLevel = ToastLevel.Success)
        newTransaction()
        loadHistory()
    } catch (e: Exception) {
        // This catches failures from the invoice lookup, the save, the form reset or the history
        // reload, and shows the exception message.
        state = state.copy(toastMessage = "Gagal menyimpan: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        state = state.copy(isSaving = false)
    }
}
