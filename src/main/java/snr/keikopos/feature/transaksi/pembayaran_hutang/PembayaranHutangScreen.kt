/*
 * Builds the supplier debt payment screen inside KerangkaTransaksi, with the payment form on the
 * left and the history on the right. Every value shown comes from the view model's state, and
 * every edit goes back to the view model through method references. History loads once when the
 * screen opens. Each new historyTrx value re-fetches the supplier list so the balances in the
 * picker stay current. Focus requests in state are applied by IkutiFokus, and the two dialogs for
 * the no-invoice confirmation and authorization appear on top when their state flags are set.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.LocalAppContext
import snr.keikopos.feature.transaksi.BarFilterRiwayat
import snr.keikopos.feature.transaksi.BarHalaman
import snr.keikopos.feature.transaksi.BarisRiwayat
import snr.keikopos.feature.transaksi.DialogOtorisasi
import snr.keikopos.feature.transaksi.DialogTanpaNota
import snr.keikopos.feature.transaksi.DuaInfo
import snr.keikopos.feature.transaksi.FormBayar
import snr.keikopos.feature.transaksi.IkutiFokus
import snr.keikopos.feature.transaksi.KerangkaTransaksi
import snr.keikopos.feature.transaksi.Pilihan
import snr.keikopos.feature.transaksi.TabelRiwayat
import snr.keikopos.feature.transaksi.teksFaktur
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.SupplierModel

/**
 * Builds an invoice label from its note number, date and remaining amount through teksFaktur. The
 * same function formats both the selected value and each picker entry, so the two always read
 * alike.
 */
private fun teks(f: BeliHeadModel) = teksFaktur(f.noNota, f.tanggal, f.sisaFaktur)

/** Pembayaran hutang ke supplier: form pembayaran di kiri, riwayat di kanan. */
@Composable
fun PembayaranHutangScreen(onBack: () -> Unit) {
    val ctx = LocalAppContext.current
    // remember has no keys, so the view model is built once when the screen enters composition and
    // survives recomposition; a later ctx will not replace it.
    val vm = remember { PembayaranHutangViewModel(ctx.repositorySwitcher, ctx.sessionManager) }
    val s = vm.state
    val h = s.hutangTrx
    // The supplier list is held here, not in the view model state. It starts empty, so the picker
    // has no entries until the first fetch finishes.
    var daftarSupplier by remember { mutableStateOf(emptyList<SupplierModel>()) }
    val fokusFaktur = remember { FocusRequester() }
    val fokusJumlah = remember { FocusRequester() }
    // The Unit key makes this run only once, when the screen first enters composition.
    LaunchedEffect(Unit) { vm.loadHistory() }
    // Riwayat selesai dimuat (juga setelah simpan, hapus, pulihkan): baca ulang supplier agar saldonya terbaru.
    LaunchedEffect(s.historyTrx) {
        // runCatching turns a failing repository call into an empty list, so a failure clears the
        // picker instead of throwing out of the effect.
        daftarSupplier = runCatching { ctx.repositorySwitcher.supplierRepository.getAllSuppliers() }.getOrDefault(emptyList())
    }
    // After IkutiFokus handles a target, the callback resets focusTarget to null in the view
    // model.
    IkutiFokus(s.focusTarget, fokusFaktur, fokusJumlah) { vm.updateFocusTarget(null) }

    // The toast message and level go to the frame together with consumeToast, which the frame
    // calls to clear the toast. In the invoice picker below, a leading null entry stands for
    // paying without an invoice and is shown as "— Tanpa faktur —".
    KerangkaTransaksi("Pembayaran Hutang", onBack, s.toastMessage, s.toastLevel, vm::consumeToast, form = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the number take the free width, which pushes the button to the right
            // end of the row.
            Text("No. ${h.trxNo}", Modifier.weight(1f))
            // Starts a fresh transaction through the view model; this composable resets no local
            // state here.
            TextButton(vm::newTransaction) { Text("Transaksi Baru") }
        }
        Pilihan(
            "Supplier", s.supplierTerpilih?.let { "${it.kode} - ${it.nama}" }.orEmpty(), daftarSupplier,
            { "${it.kode} - ${it.nama}" }, vm::onSupplierSelected, Modifier.fillMaxWidth()
        )
        DuaInfo("Saldo awal", s.saldoAwal, "Saldo akhir", s.saldoAkhir)
        Pilihan(
            if (s.isLoadingFaktur) "Faktur (memuat…)" else "Faktur (${s.listFaktur.size} terbuka)",
            s.selectedFaktur?.let(::teks).orEmpty(), listOf(null) + s.listFaktur,
            { it?.let(::teks) ?: "— Tanpa faktur —" }, vm::onFakturSelected, Modifier.fillMaxWidth(), fokusFaktur
        )
        DuaInfo("Sisa faktur awal", s.sisaFakturAwal, "Sisa faktur akhir", s.sisaFakturAkhir)
        FormBayar(
            h.bayar, h.tunai, h.nonTunai, vm::onJumlahChange, vm::onTunaiChange, vm::onNonTunaiChange,
            vm::tukarTunaiNonTunai, fokusJumlah, s.metodeBayar, vm::onMetodeBayarChange,
            listOf(s.noBG, s.tglBG, s.jatuhTempoBG, s.bankBG),
            listOf(vm::onNoBGChange, vm::onTglBGChange, vm::onJatuhTempoBGChange, vm::onBankBGChange),
            s.showBGFields, vm.availableBanks, h.bank, vm::onBankChange,
            h.keterangan, vm::onKeteranganChange, s.isSaving, { vm.saveTransaction() }
        )
    }, riwayat = {
        BarFilterRiwayat(
            s.historyDateFilter, s.historyStartDate, s.historyEndDate, s.searchTerm, s.tampilkanYangDihapus,
            vm::onDateFilterChange, vm::applyCustomDateRange, vm::onSearchTermChange, { vm.onPageChange(1) },
            vm::onTampilkanYangDihapusChange
        )
        TabelRiwayat(
            s.historyTrx, "Supplier", s.isLoading,
            { BarisRiwayat(it.trxNo, it.tanggal, it.namaSupplier ?: it.supplier, s.historyFakturMap[it.id]?.noNota, it.bayar, it.isDeleted) },
            vm::deleteHistory, vm::undeleteHistory, Modifier.weight(1f)
        )
        BarHalaman(
            s.currentPage, s.totalPages, s.totalItems, s.historyPageSize, s.selectedHistoryTotal,
            vm::onPageChange, vm::onPageSizeChange
        )
    })

    // The dialog receives the remaining amounts of the open invoices, with a null sisaFaktur
    // counted as 0.0.
    if (s.showKonfirmasiTanpaNota) DialogTanpaNota(s.listFaktur.map { it.sisaFaktur ?: 0.0 }, vm::simpanTanpaNota, vm::batalTanpaNota)
    // with(s.authState) lets the dialog fields below be read without qualification.
    with(s.authState) {
        // The authorization dialog is drawn only while showAuthModal is true, and each action is
        // forwarded to the matching view model method.
        if (showAuthModal) DialogOtorisasi(
            availableActiveUsers, selectedAuthUser, authPasswordInput, authError,
            vm::onAuthUserSelected, vm::onAuthPasswordChange, vm::confirmAuth, vm::closeAuth
        )
    }
}
