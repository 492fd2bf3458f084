/*
 * Builds the customer receivable screen, with the same form-and-history layout as the supplier
 * debt screen. The customer is found by typing a code and pressing Enter or the Cari button, not
 * by picking from a list. The code text lives only in this composable and is cleared whenever
 * selectedCustomer becomes null. Everything else is read from the view model's state, and every
 * edit goes back to it through method references. The payment form's extra-fields flag comes from
 * isKartuEnabled. The history uses totalTrx and totalNominalHal for its count and page total.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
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
import snr.keikopos.feature.transaksi.saatEnter
import snr.keikopos.feature.transaksi.teksFaktur
import snr.keikopos.models.JualHeadModel

/**
 * Builds an invoice label from its note number, date and remaining amount. The same function
 * formats the selected value and each picker entry, so the two always match.
 */
private fun teks(f: JualHeadModel) = teksFaktur(f.noNota, f.tanggal, f.sisaFaktur)

/** Penerimaan piutang dari customer (dicari lewat kodenya): form di kiri, riwayat di kanan. */
@Composable
fun PenerimaanPiutangScreen(onBack: () -> Unit) {
    val ctx = LocalAppContext.current
    // remember has no keys, so the view model is built once when the screen enters composition and
    // is kept across recompositions.
    val vm = remember { PenerimaanPiutangViewModel(ctx.repositorySwitcher, ctx.sessionManager) }
    val s = vm.state
    val p = s.piutangTrx
    // The typed customer code is local text. Typing alone never changes the selected customer;
    // only the Enter key or the Cari button sends the code to the view model.
    var kode by remember { mutableStateOf("") }
    val fokusFaktur = remember { FocusRequester() }
    val fokusJumlah = remember { FocusRequester() }
    // The Unit key makes this load history only once, when the screen first enters composition.
    LaunchedEffect(Unit) { vm.loadHistory() }
    // Transaksi baru (customer dikosongkan): kolom kode ikut dikosongkan.
    LaunchedEffect(s.selectedCustomer) { if (s.selectedCustomer == null) kode = "" }
    // After IkutiFokus applies the requested focus, the callback resets focusTarget to null.
    IkutiFokus(s.focusTarget, fokusFaktur, fokusJumlah) { vm.updateFocusTarget(null) }

    // In the history table, a row shows customer, or customerKode when customer is null, and looks
    // up its invoice note in historyFakturMap by the row id.
    KerangkaTransaksi("Penerimaan Piutang", onBack, s.toastMessage, s.toastLevel, vm::consumeToast, form = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("No. ${p.trxNo}", Modifier.weight(1f))
            // Starts a fresh transaction. If that clears selectedCustomer, the effect above also
            // empties the code field.
            TextButton(vm::newTransaction) { Text("Transaksi Baru") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // saatEnter and the Cari button both call onCustomerKodeScan with the current code, so
            // either path gives the same result.
            OutlinedTextField(
                kode, { kode = it }, Modifier.weight(1f).saatEnter { vm.onCustomerKodeScan(kode) },
                label = { Text("Kode Customer (Enter)") }, singleLine = true
            )
            // Sends the current code as typed, including an empty string; this composable does not
            // check the text first.
            Button({ vm.onCustomerKodeScan(kode) }) { Text("Cari") }
        }
        Text(s.selectedCustomer?.let { "${it.kode} - ${it.nama}" } ?: "Belum ada customer", fontWeight = FontWeight.SemiBold)
        DuaInfo("Saldo awal", s.saldoAwal, "Saldo akhir", s.saldoAkhir)
        Pilihan(
            if (s.isLoadingFaktur) "Faktur (memuat…)" else "Faktur (${s.listFaktur.size} terbuka)",
            s.selectedFaktur?.let(::teks).orEmpty(), listOf(null) + s.listFaktur,
            { it?.let(::teks) ?: "— Tanpa faktur —" }, vm::onFakturSelected, Modifier.fillMaxWidth(), fokusFaktur
        )
        DuaInfo("Sisa faktur awal", s.sisaFakturAwal, "Sisa faktur akhir", s.sisaFakturAkhir)
        FormBayar(
            p.bayar, p.tunai, p.nonTunai, vm::onJumlahChange, vm::onTunaiChange, vm::onNonTunaiChange,
            vm::tukarTunaiNonTunai, fokusJumlah, s.metodeBayar, vm::onMetodeBayarChange,
            listOf(s.noBG, s.tglBG, s.jatuhTempoBG, s.bankBG),
            listOf(vm::onNoBGChange, vm::onTglBGChange, vm::onJatuhTempoBGChange, vm::onBankBGChange),
            s.isKartuEnabled, vm.availableBanks, p.bank, vm::onBankChange,
            p.keterangan, vm::onKeteranganChange, s.isSaving, { vm.saveTransaction() }
        )
    }, riwayat = {
        BarFilterRiwayat(
            s.historyDateFilter, s.historyStartDate, s.historyEndDate, s.searchTerm, s.tampilkanYangDihapus,
            vm::onDateFilterChange, vm::applyCustomDateRange, vm::onSearchTermChange, { vm.onPageChange(1) },
            vm::onTampilkanYangDihapusChange
        )
        TabelRiwayat(
            s.historyList, "Customer", s.isLoading,
            { BarisRiwayat(it.trxNo, it.dateTrx, it.customer ?: it.customerKode, s.historyFakturMap[it.id]?.noNota, it.bayar, it.isDeleted) },
            vm::deleteHistory, vm::undeleteHistory, Modifier.weight(1f)
        )
        BarHalaman(
            s.currentPage, s.totalPages, s.totalTrx, s.historyPageSize, s.totalNominalHal,
            vm::onPageChange, vm::onPageSizeChange
        )
    })

    // The no-invoice dialog receives the remaining amounts of the open invoices, with a null
    // sisaFaktur counted as 0.0.
    if (s.showDialogTanpaNota) DialogTanpaNota(s.listFaktur.map { it.sisaFaktur ?: 0.0 }, vm::simpanTanpaNota, vm::batalTanpaNota)
    // with(s.authState) lets the dialog fields below be read without qualification.
    with(s.authState) {
        // The authorization dialog is drawn only while showDialog is true. Its user list,
        // password, error text and actions all come from the view model.
        if (showDialog) DialogOtorisasi(
            availableUsers, selectedAuthUser, authPasswordInput, errorMessage,
            vm::onAuthUserSelected, vm::onAuthPasswordChange, vm::confirmAuth, vm::closeAuth
        )
    }
}
