package snr.keikopos.feature.transaksi.penerimaan_piutang

import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.PiutangModel
import snr.keikopos.shared.repository.AppErrorLog

/**
 * Saves a receivable payment. It first re-checks the chosen invoice against the DB, then blocks a
 * save with no invoice while the customer still has unpaid ones. Only after both checks does it
 * write, create the giro and reset the form. isSaving is always cleared in the finally block,
 * including on the early returns.
 */
internal suspend fun runSaveTransaction(
    fakturIdTerpilih: String?,
    customerKodeTerpilih: String?,
    viewModel: PenerimaanPiutangViewModel,
    finalTrx: PiutangModel,
    nowStr: String,
) {
    try {
        // Baca ulang sisa faktur di DB sekarang juga, dan tolak kalau faktur
        // sudah lunas atau sisanya berubah dari yang dipilih kasir, supaya
        // pembayaran tidak melebihi sisa faktur.
        if (fakturIdTerpilih != null && !customerKodeTerpilih.isNullOrBlank()) {
            val terkini = viewModel.piutangRepository.getUnpaidInvoices(customerKodeTerpilih)
                .firstOrNull { it.id == fakturIdTerpilih }
            // An invoice missing from the unpaid list counts as a remainder of 0.0. The null check
            // below still rejects that case before the comparison matters.
            val sisaTerkini = terkini?.sisaFaktur ?: 0.0
            // Bandingkan dengan toleransi pembulatan; hanya tolak kalau sisa
            // benar-benar berubah, bukan cuma bergeser desimal kecil.
            val berubahSignifikan =
                sisaTerkini - viewModel.state.sisaFakturAwal > 0.005 ||
                    viewModel.state.sisaFakturAwal - sisaTerkini > 0.005
            if (terkini == null || berubahSignifikan) {
                // The state takes the fresh invoice and remainder so the form shows the current
                // figures. A null invoice clears the selection and its link.
                viewModel.state = viewModel.state.copy(
                    isSaving = false,
                    selectedFaktur = terkini,
                    piutangTrx = viewModel.state.piutangTrx.copy(jualId = terkini?.id),
                    sisaFakturAwal = sisaTerkini,
                    toastMessage = if (terkini == null) {
                        "Faktur ini sudah lunas atau diubah perangkat lain. Pilih faktur lagi."
                    } else {
                        "Sisa faktur berubah menjadi Rp ${formatThousandSeparator(sisaTerkini)}. Periksa nominal bayar."
                    },
                    toastLevel = ToastLevel.Warning
                )
                return
            }
        }

        // Kalau operator lupa memilih faktur, jangan loloskan diam-diam.
        // Penerimaan tanpa faktur tidak mengurangi sisa nota mana pun di DB,
        // jadi notanya tetap tercatat piutang dan bisa tertagih dua kali.
        if (fakturIdTerpilih == null && !customerKodeTerpilih.isNullOrBlank()) {
            // If the lookup fails, the error goes on to the failure toast below, so nothing is saved
            // without an invoice.
            val belumLunas = try {
                viewModel.piutangRepository.getUnpaidInvoices(customerKodeTerpilih)
            } catch (e: Exception) {
                println("Gagal memeriksa faktur belum lunas $customerKodeTerpilih: ${e.message}")
                throw e
            }
            if (belumLunas.isNotEmpty()) {
                viewModel.state = viewModel.state.copy(
                    isSaving = false,
                    toastMessage = "Pilih fakturnya dulu: pelanggan ini punya ${belumLunas.size} faktur belum lunas. " +
                        "Penerimaan tanpa faktur tidak mengurangi sisa nota, jadi notanya tetap tercatat piutang dan bisa tertagih dua kali.",
                    toastLevel = ToastLevel.Warning
                )
                return
            }
        }

        viewModel.piutangRepository.saveTransaction(finalTrx)

        // Otomatis bikin bilyet giro kalau pembayarannya BG.
        // A giro record is created only after the payment is saved. A failure here is logged but
        // does not undo the payment or hide the success toast.
        if (finalTrx.metodeBayar == "bg" && finalTrx.noBG != null) {
            try {
                val bgDao = DatabaseHelper.database.bilyetGiroDao()
                bgDao.upsert(
                    BilyetGiroEntity(
                        id = UUID.randomUUID().toString(),
                        noBG = finalTrx.noBG,
                        tanggal = finalTrx.tglBG ?: nowStr,
                        jatuhTempo = finalTrx.jatuhTempoBG ?: nowStr,
                        nilai = finalTrx.bayar ?: 0.0,
                        bank = finalTrx.bankBG ?: "",
                        status = "BEREDAR",
                        tipe = "MASUK",
                        sumber = "TERIMA_PIUTANG",
                        noTrx = finalTrx.trxNo,
                        userId = viewModel.sessionManager.getUserId(),
                        createdAt = System.currentTimeMillis(),
                        isSynced = 0,
                        updatedAt = null
                    )
                )
            } catch (e: Exception) {
                println("Error creating BilyetGiro: ${e.message}")
                AppErrorLog.lapor("UI", "saveTransaction", "Error creating BilyetGiro: ${e.message}", e::class.simpleName)
            }
        }

        // Proses lanjutan di background (non-blocking)
        viewModel.scope.launch {
            PenerimaanPiutangSaveSync(viewModel)()
        }

        // Open cash drawer after successful save
        try {
            // The drawer opens using the cash amount, with null treated as 0.0. Any error from it
            // is swallowed so the save still counts as successful.
            PeripheralManager.openCashDrawerIfConfigured(finalTrx.tunai ?: 0.0, viewModel.sessionManager)
        } catch (e: Exception) {
            // Ignore error, tidak perlu crash
        }

        // Show success immediately
        viewModel.state = viewModel.state.copy(
                toastMessage = "Transaksi berhasil disimpan",
                toastLevel = ToastLevel.Success
            )

        // Reset form dan reload history SEGERA
        viewModel.newTransaction()
        // Any exception from the save, including from these reloads, ends in the catch block's
        // failure toast.
        viewModel.loadHistory()
    } catch (e: Exception) {
        viewModel.state = viewModel.state.copy(
            toastMessage = "Gagal menyimpan: ${e.message}",
            toastLevel = ToastLevel.Danger
        )
    } finally {
        viewModel.state = viewModel.state.copy(isSaving = false)
    }
}
