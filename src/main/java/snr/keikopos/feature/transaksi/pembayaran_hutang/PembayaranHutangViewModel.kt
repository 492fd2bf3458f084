/*
 * Records payments against supplier debt and keeps all screen data in one immutable
 * `PembayaranHutangState`, which is replaced by `copy` on every change. Choosing a supplier loads
 * its unpaid purchase invoices. Each amount edit splits the payment into cash and non-cash parts,
 * then recomputes the supplier balance and the invoice remainder. `saveTransaction` validates the
 * input and may first ask for confirmation when no invoice is chosen but open ones exist; it then
 * hands the finished record to `saveTransactionAndSync` on the coroutine scope. History is paged
 * from the local repository by date range, search, page and deleted flag, with matching purchase
 * invoices attached. Delete and undelete go through `checkAuthorization`, which runs the action at
 * once or holds it until another user with "Editing" permission confirms a password.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.shared.petaFakturHutang
import snr.keikopos.feature.transaksi.perluKonfirmasiTanpaNota
import snr.keikopos.feature.transaksi.sisaNotaTerbuka
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity
import snr.keikopos.shared.penjualan.MetodeBayarNota
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.BeliRepository
import snr.keikopos.shared.repository.HutangRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.polaLikeKata
import snr.keikopos.util.resolveDateRange

@OptIn(ExperimentalTime::class)
class PembayaranHutangViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager
) {
    /**
     * Runs on the Main dispatcher, so state writes from launched work happen on the main thread;
     * with `SupervisorJob`, one failed child coroutine does not cancel the others.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * These getters read from `repositorySwitcher` on every access, so whichever repository it
     * currently exposes is the one used by the next call.
     */
    private val localHutangRepository: HutangRepository
        get() = repositorySwitcher.localHutangRepository
    internal val hutangRepository: HutangRepository
        get() = repositorySwitcher.hutangRepository
    private val beliRepository: BeliRepository
        get() = repositorySwitcher.beliRepository
    private val userRepository get() = repositorySwitcher.userRepository
    private val hakAksesRepository get() = repositorySwitcher.hakAksesRepository

    /**
     * This is Compose state, so each replacement through `copy` lets readers recompose. The
     * internal setter lets same-module helpers write it.
     */
    var state by mutableStateOf(PembayaranHutangState())
        internal set

    /**
     * Entries have the form "code - name", built in `loadBankList`; `onBankChange` strips them
     * back to the code.
     */
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Holds an action waiting for authorization. It is cleared by `closeAuth` or by a successful
     * `confirmAuth`.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * Both calls only launch coroutines, so the fresh transaction and the bank list appear after
     * the constructor returns.
     */
    init {
        newTransaction()
        loadBankList()
    }

    /**
     * Resets the supplier, invoice, amounts and all four balances inside the launched coroutine.
     * Payment method, BG fields and history settings keep their current values.
     */
    fun newTransaction() {
        scope.launch {
            val newId = UUID.randomUUID().toString()
            val noTrx = IdGenerator.generateTrxNo(TransactionType.HUTANG)

            state = state.copy(
                hutangTrx = HutangModel(
                    id = newId,
                    trxNo = noTrx,
                    tanggal = DateTimeUtils.getCurrentDateTimeString(),
                    bayar = 0.0,
                    tunai = 0.0,
                    nonTunai = 0.0,
                    user = sessionManager.getUserId()
                ),
                supplierTerpilih = null,
                selectedFaktur = null,
                listFaktur = emptyList(),
                isLoadingFaktur = false,
                saldoAwal = 0.0,
                saldoAkhir = 0.0,
                sisaFakturAwal = 0.0,
                sisaFakturAkhir = 0.0
            )
        }
    }

    // ------------------------------------------------------------------------
    // SUPPLIER & FAKTUR
    // ------------------------------------------------------------------------

    fun onSupplierSelected(supplier: SupplierModel) {
        // Clears `beliId` and the selected invoice because an earlier invoice belongs to the
        // previous supplier. A null supplier `saldo` counts as 0. The amount already entered is
        // kept: with saldo 500000 and bayar 100000, saldoAkhir becomes 400000 and sisaFakturAkhir
        // becomes -100000, since `sisaFakturAwal` is now 0.
        state = state.copy(
            supplierTerpilih = supplier,
            hutangTrx = state.hutangTrx.copy(supplier = supplier.kode, namaSupplier = supplier.nama, beliId = null),
            saldoAwal = supplier.saldo ?: 0.0,
            selectedFaktur = null,
            sisaFakturAwal = 0.0,
            focusTarget = PembayaranHutangState.FocusTarget.FAKTUR
        )
        hitungSaldo()
        hitungSisaFaktur()
        loadFakturSupplier(supplier.kode)
    }

    /**
     * Shows the loading flag while the invoice list loads. On failure it logs the error, empties
     * the list and raises a danger toast, so an old supplier's invoices never remain on screen.
     */
    private fun loadFakturSupplier(supplierKode: String) {
        scope.launch {
            state = state.copy(isLoadingFaktur = true)
            try {
                val fakturList = localHutangRepository.getUnpaidInvoices(supplierKode)
                state = state.copy(listFaktur = fakturList, isLoadingFaktur = false)
            } catch (e: Exception) {
                println("Gagal memuat faktur supplier $supplierKode: ${e.message}")
                AppErrorLog.lapor(
                    layer = "UI",
                    fungsi = "loadFakturSupplier",
                    pesan = "Gagal memuat faktur supplier $supplierKode: ${e.message}",
                    tipeException = e::class.simpleName
                )
                state = state.copy(
                    listFaktur = emptyList(),
                    isLoadingFaktur = false,
                    toastMessage = "Gagal memuat daftar faktur: ${e.message}",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }

    /**
     * Null clears the invoice and keeps the amount. A real invoice fills the amount with its
     * remainder through `onJumlahChange`: for sisaFaktur 250000, bayar becomes 250000,
     * sisaFakturAkhir becomes 0 and saldoAkhir becomes saldoAwal - 250000.
     */
    fun onFakturSelected(faktur: BeliHeadModel?) {
        state = state.copy(
            selectedFaktur = faktur,
            hutangTrx = state.hutangTrx.copy(beliId = faktur?.id),
            sisaFakturAwal = if (faktur != null) (faktur.sisaFaktur ?: 0.0) else 0.0,
            focusTarget = PembayaranHutangState.FocusTarget.JUMLAH
        )
        // Runs before the amount changes; `onJumlahChange` runs it again with the new amount.
        hitungSisaFaktur()
        if (faktur != null) {
            onJumlahChange(faktur.sisaFaktur ?: 0.0)
        }
    }

    // ------------------------------------------------------------------------
    // LOGIKA PEMBAYARAN & KALKULASI
    // ------------------------------------------------------------------------

    fun onJumlahChange(jumlah: Double) {
        // Negative input is clamped, so -5000 is stored as 0.
        val finalAmount = jumlah.coerceAtLeast(0.0)
        // The split between cash and non-cash comes from `MetodeBayarNota.pisahBayar` for the
        // current payment method.
        val bagi = MetodeBayarNota.pisahBayar(state.metodeBayar, finalAmount)
        state = state.copy(
            hutangTrx = state.hutangTrx.copy(bayar = finalAmount, tunai = bagi.tunai, nonTunai = bagi.nonTunai)
        )
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * The non-cash part is kept and the total is rebuilt from both parts: tunai 30000 plus
     * nonTunai 20000 gives bayar 50000.
     */
    fun onTunaiChange(tunai: Double) {
        val tunaiAmount = tunai.coerceAtLeast(0.0)
        val totalAmount = tunaiAmount + (state.hutangTrx.nonTunai ?: 0.0)
        state = state.copy(hutangTrx = state.hutangTrx.copy(bayar = totalAmount, tunai = tunaiAmount))
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * Swapping leaves the total unchanged, so neither balance needs to be recomputed.
     */
    fun tukarTunaiNonTunai() {
        val t = state.hutangTrx.tunai ?: 0.0
        val nt = state.hutangTrx.nonTunai ?: 0.0
        state = state.copy(
            hutangTrx = state.hutangTrx.copy(
                bayar = t + nt,
                tunai = nt,
                nonTunai = t
            )
        )
    }

    /**
     * Mirrors `onTunaiChange`: the cash part stays and the total becomes cash plus the new
     * non-cash amount.
     */
    fun onNonTunaiChange(nonTunai: Double) {
        val nonTunaiAmount = nonTunai.coerceAtLeast(0.0)
        val totalAmount = (state.hutangTrx.tunai ?: 0.0) + nonTunaiAmount
        state = state.copy(hutangTrx = state.hutangTrx.copy(bayar = totalAmount, nonTunai = nonTunaiAmount))
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * The result can go below zero when bayar exceeds saldoAwal; `saveTransaction` rejects such
     * amounts.
     */
    private fun hitungSaldo() {
        val bayar = state.hutangTrx.bayar ?: 0.0
        state = state.copy(saldoAkhir = state.saldoAwal - bayar)
    }

    /**
     * With no invoice selected, `sisaFakturAwal` is 0, so the result is simply -bayar.
     */
    private fun hitungSisaFaktur() {
        val bayar = state.hutangTrx.bayar ?: 0.0
        state = state.copy(sisaFakturAkhir = state.sisaFakturAwal - bayar)
    }

    // ------------------------------------------------------------------------
    // BANK & GIRO
    // ------------------------------------------------------------------------

    fun onBankChange(bank: String) {
        // Ambil hanya kodenya saja dari format "1101 - NAMA"
        val kodeAkunBank = bank.substringBefore(" - ").trim()
        // `substringBefore` returns the whole string when " - " is absent, so a bare code is
        // stored unchanged.
        state = state.copy(hutangTrx = state.hutangTrx.copy(bank = kodeAkunBank))
    }

    /**
     * For "bg", the entire total moves to non-cash: tunai 40000 and nonTunai 10000 become tunai 0,
     * nonTunai 50000, bayar 50000. For other keys, only the method and the BG field visibility
     * change; the existing amounts are not re-split.
     */
    fun onMetodeBayarChange(key: String) {
        if (key == "bg") {
            // Giro: seluruh pembayaran dipindah ke non tunai
            val total = (state.hutangTrx.tunai ?: 0.0) + (state.hutangTrx.nonTunai ?: 0.0)
            state = state.copy(
                metodeBayar = key,
                showBGFields = false,
                hutangTrx = state.hutangTrx.copy(bayar = total, tunai = 0.0, nonTunai = total)
            )
            return
        }
        state = state.copy(
            metodeBayar = key,
            showBGFields = key == "non_tunai" || (state.hutangTrx.nonTunai ?: 0.0) > 0.0
        )
    }

    /**
     * These values are copied into the payment record only when it is saved.
     */
    fun onNoBGChange(value: String) { state = state.copy(noBG = value) }
    fun onTglBGChange(value: String) { state = state.copy(tglBG = value) }
    fun onJatuhTempoBGChange(value: String) { state = state.copy(jatuhTempoBG = value) }
    fun onBankBGChange(value: String) { state = state.copy(bankBG = value) }

    fun toggleCardPayment(enabled: Boolean) {
        onMetodeBayarChange(if (enabled) "non_tunai" else "tunai")
    }

    /**
     * Takes a single snapshot of each flow with `first()`, so later changes to the chart of
     * accounts are not picked up. Only accounts under a header whose name contains "BANK", inside
     * a group with `categoryId` 1, are kept. On failure the list keeps its previous value.
     */
    private fun loadBankList() {
        scope.launch {
            try {
                val coARepo = repositorySwitcher.coARepository

                val groups = coARepo.allGroups.first()
                val headers = coARepo.allHeaders.first()
                val accounts = coARepo.allAkun.first()

                // Grup akun dengan kategori 1
                val assetGroupIds = groups.filter { it.categoryId == 1 }.map { it.id }.toSet()

                // Header di grup tersebut yang namanya mengandung "BANK"
                val bankHeaderIds = headers.filter { header ->
                    header.groupId in assetGroupIds && header.nama.contains("BANK", ignoreCase = true)
                }.map { it.id }.toSet()

                // Akun: Detail Bank (Ambil semua yang ada di bawah Header "BANK")
                availableBanks = accounts.filter { akun ->
                    akun.headerId in bankHeaderIds
                }.map { "${it.kodeAkun} - ${it.nama}" }

            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
                AppErrorLog.lapor(
                    layer = "UI",
                    fungsi = "loadBankList",
                    pesan = "Error loading banks: ${e.message}",
                    tipeException = e::class.simpleName
                )
            }
        }
    }

    // ------------------------------------------------------------------------
    // SAVE & VALIDASI
    // ------------------------------------------------------------------------

    fun onKeteranganChange(ket: String) { state = state.copy(hutangTrx = state.hutangTrx.copy(keterangan = ket)) }

    /** Dipanggil user jika memilih untuk batal dan mencari faktur lain. */
    fun batalTanpaNota() {
        // Closes the dialog without saving and moves focus back to the invoice picker.
        state = state.copy(
            showKonfirmasiTanpaNota = false,
            focusTarget = PembayaranHutangState.FocusTarget.FAKTUR
        )
    }

    /** Dipanggil user jika memilih untuk lanjut simpan meski sebenarnya punya nota pemasukan. */
    fun simpanTanpaNota() {
        // Passing true skips only the open-invoice confirmation; every other validation in
        // `saveTransaction` runs again.
        state = state.copy(showKonfirmasiTanpaNota = false)
        saveTransaction(tanpaNotaDisetujui = true)
    }

    /**
     * Checks run in order: supplier, positive amount, then the limit. The limit is the invoice
     * remainder when an invoice is selected and the supplier balance otherwise. For example,
     * remainder 200000 and bayar 250000 is rejected even if the saldo is 1000000.
     */
    fun saveTransaction(tanpaNotaDisetujui: Boolean = false) {
        val h = state.hutangTrx
        if (h.supplier.isNullOrBlank()) {
            state = state.copy(toastMessage = "Pilih Supplier terlebih dahulu", toastLevel = ToastLevel.Warning); return
        }
        if ((h.bayar ?: 0.0) <= 0.0) {
            state = state.copy(toastMessage = "Nominal bayar harus lebih besar dari 0", toastLevel = ToastLevel.Warning); return
        }
        val maxAllowed = if (state.selectedFaktur != null) state.sisaFakturAwal else state.saldoAwal
        if ((h.bayar ?: 0.0) > maxAllowed) {
            state = state.copy(toastMessage = "Nominal bayar melebihi saldo!", toastLevel = ToastLevel.Warning); return
        }

        // User belum pilih faktur tapi ternyata punya nota pemasukan yang masih
        // terbuka untuk supplier ini. Tampilkan dialog konfirmasi dulu — kalau dia
        // memang sudah sadar, lanjut simpan seperti biasa.
        if (!tanpaNotaDisetujui &&
            perluKonfirmasiTanpaNota(
                fakturDipilih = state.selectedFaktur != null,
                terbuka = sisaNotaTerbuka(state.listFaktur.map { it.sisaFaktur ?: 0.0 }),
            )
        ) {
            // Stops here; saving resumes only when `simpanTanpaNota` is called. The open remainder
            // uses each invoice's `sisaFaktur`, with null counted as 0.
            state = state.copy(showKonfirmasiTanpaNota = true)
            return
        }

        // Set before launching, so the UI shows that saving is in progress at once.
        state = state.copy(isSaving = true, showKonfirmasiTanpaNota = false)

        // Replaces the date assigned in `newTransaction` with the moment of saving.
        val nowStr = DateTimeUtils.getCurrentDateTimeString()

        // Nilai negatif dibuang sebelum dikirim ke repository
        val tunaiVal = (h.tunai ?: 0.0).coerceAtLeast(0.0)
        val nonCashVal = (h.nonTunai ?: 0.0).coerceAtLeast(0.0)
        // The total is rebuilt from the clamped parts so it always equals their sum: tunai 100000
        // and nonTunai -5000 give bayar 100000.
        val bayarVal = tunaiVal + nonCashVal

        // The bank is kept only when there is a non-cash part. The BG fields are copied from state
        // whatever method is chosen.
        val finalHutang = h.copy(
            tanggal = nowStr,
            tunai = tunaiVal,
            nonTunai = nonCashVal,
            bayar = bayarVal,
            metodeBayar = state.metodeBayar,
            bank = if (nonCashVal > 0.0) h.bank else null,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG
        )

        // These values are captured before launching, so the save uses them even if state changes
        // meanwhile.
        val fakturIdProses = state.selectedFaktur?.id
        val supplierKodeTerpilih = h.supplier

        scope.launch {
            saveTransactionAndSync(fakturIdProses, supplierKodeTerpilih, finalHutang, nowStr)
        }
    }

    // ------------------------------------------------------------------------
    // HISTORY & FILTER
    // ------------------------------------------------------------------------

    fun loadHistory() {
        // Set synchronously so the loading indicator appears before the query starts.
        state = state.copy(isLoading = true)
        scope.launch {
            // Today's date in the system time zone is passed with the stored start and end dates
            // to resolve the range.
            val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
            val filter = mapLabelToDateFilter(state.historyDateFilter)
            val dates = filter.resolveDateRange(today, state.historyStartDate, state.historyEndDate)

            // A blank search is sent as an empty string; otherwise the term is turned into a
            // pattern by `polaLikeKata`.
            val result = localHutangRepository.getRecentHutang(
                page = state.currentPage,
                pageSize = state.historyPageSize,
                search = if (state.searchTerm.isBlank()) "" else polaLikeKata(state.searchTerm),
                from = dates.from, to = dates.to,
                tampilkanYangDihapus = state.tampilkanYangDihapus
            )

            // A null result leaves the previous history on screen and only shows an error toast.
            if (result != null) {
                val items = result.items ?: emptyList()
                // Muat faktur pembelian terkait dalam satu query agar tabel riwayat bisa
                // menampilkan nomor + tanggal nota. Kalau query gagal, tabel tetap jalan
                // dengan kolom faktur dikosongkan — info tambahan, bukan yang utama.
                try {
                    // Duplicate invoice ids are removed, so each invoice is requested once.
                    val beliIds = items
                        .mapNotNull { it.beliId }
                        .distinct()
                    // Rows are matched to invoice headers by `petaFakturHutang` for display.
                    val fakturMap = petaFakturHutang(
                        riwayat = items,
                        headFaktur = beliRepository.getHeadsByIds(beliIds),
                    )
                    // Total yang dibayar = hanya baris aktif (bukan yang sudah dihapus).
                    val totalBayarAktif = items
                        .filter { !it.isDeleted }
                        .sumOf { it.bayar ?: 0.0 }

                    state = state.copy(
                        isLoading = false,
                        historyTrx = items,
                        historyFakturMap = fakturMap,
                        selectedHistoryTotal = totalBayarAktif,
                        totalPages = result.totalPages,
                        totalItems = result.totalCount
                    )
                } catch (e: Exception) {
                    println("Gagal memuat faktur pembelian untuk riwayat hutang: ${e.message}")
                    AppErrorLog.lapor(
                        layer = "UI",
                        fungsi = "loadHistoryHutangFaktur",
                        pesan = "Gagal memuat faktur pembelian: ${e.message}",
                        tipeException = e::class.simpleName
                    )
                    // Tampilkan riwayat tanpa kolom faktur daripada gagal total
                    val totalBayarAktif = items
                        .filter { !it.isDeleted }
                        .sumOf { it.bayar ?: 0.0 }
                    // Same fields as on success, but with an empty invoice map.
                    state = state.copy(
                        isLoading = false,
                        historyTrx = items,
                        historyFakturMap = emptyMap(),
                        selectedHistoryTotal = totalBayarAktif,
                        totalPages = result.totalPages,
                        totalItems = result.totalCount
                    )
                }
            } else {
                state = state.copy(isLoading = false, toastMessage = "Gagal memuat histori", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * Only stores the term; the history reloads on the next `loadHistory` call.
     */
    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }
    /**
     * A new filter always returns to page 1 and reloads.
     */
    fun onDateFilterChange(filter: String) {
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        loadHistory()
    }
    /**
     * The date is always stored, but the history reloads only when the "Custom" filter is active.
     */
    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") {
            loadHistory()
        }
    }
    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") {
            loadHistory()
        }
    }
    /** Mengatur rentang Dari–Sampai sekaligus; data dimuat ulang hanya bila
     *  filter yang aktif adalah "Custom". */
    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(
            historyStartDate = start,
            historyEndDate = end,
            currentPage = 1
        )
        if (state.historyDateFilter == "Custom") {
            loadHistory()
        }
    }
    /**
     * The page is clamped to at least 1; there is no upper bound here.
     */
    fun onPageChange(page: Int) { state = state.copy(currentPage = page.coerceAtLeast(1)); loadHistory() }
    /**
     * Sizes of zero or less, or the current size, are ignored, so no reload happens.
     */
    fun onPageSizeChange(size: Int) {
        if (size > 0 && size != state.historyPageSize) {
            state = state.copy(historyPageSize = size, currentPage = 1); loadHistory()
        }
    }
    /**
     * Changing the deleted-row filter returns to page 1 and reloads.
     */
    fun onTampilkanYangDihapusChange(tampilkan: Boolean) {
        state = state.copy(tampilkanYangDihapus = tampilkan, currentPage = 1); loadHistory()
    }

    /**
     * The block runs either right away or later through `confirmAuth`.
     */
    fun deleteHistory(item: HutangModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)
            deleteHistoryItem(item)
        }
    }

    /**
     * The restore work runs in a coroutine through `UndeleteHistoryCoroutine` with this view
     * model.
     */
    fun undeleteHistory(item: HutangModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)
            scope.launch { UndeleteHistoryCoroutine(this@PembayaranHutangViewModel, item)() }
        }
    }
    // ------------------------------------------------------------------------
    // AUTHORIZATION LOGIC
    // ------------------------------------------------------------------------

    fun checkAuthorization(action: () -> Unit) {
        // A null role counts as not allowed.
        val currentRole = sessionManager.getCurrentHakAkses()
        val isAllowed = currentRole?.hasPermission("Editing") == true

        if (isAllowed) {
            action()
        } else {
            // The action is stored before the modal is filled in asynchronously with users whose
            // level has "Editing" permission.
            pendingAuthAction = action
            scope.launch {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()

                // Cari level mana saja yang punya izin 'Editing'
                val allowedLevels = allHakAkses
                    .filter { it.hasPermission("Editing") }
                    .map { it.level }

                // Tampilkan user yang levelnya ada di daftar allowedLevels
                val authorizedUsers = allUsers.filter {
                    // A null level is compared as an empty string.
                    allowedLevels.contains(it.level ?: "")
                }

                // The first authorized user is preselected and the password input cleared. If no
                // user qualifies, `selectedAuthUser` is null and `confirmAuth` does nothing.
                state = state.copy(
                    authState = state.authState.copy(
                        showAuthModal = true,
                        availableActiveUsers = authorizedUsers.map { it.toEntity() },
                        selectedAuthUser = authorizedUsers.firstOrNull()?.toEntity(),
                        authPasswordInput = "",
                        authError = null
                    )
                )
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    /**
     * Dropping the pending action means a later confirmation cannot run it.
     */
    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(showAuthModal = false))
        pendingAuthAction = null
    }

    fun confirmAuth() {
        // Without a selected user, the modal stays open and nothing runs.
        val user = state.authState.selectedAuthUser ?: return

        // Compares the typed input with the selected user's `password` field for equality.
        if (user.password == state.authState.authPasswordInput) {
            // The action is captured and cleared before it runs, so an action that calls
            // `checkAuthorization` again keeps its newly stored pending action.
            val actionToExecute = pendingAuthAction
            // Tutup modal sebelum eksekusi
            state = state.copy(authState = state.authState.copy(showAuthModal = false))
            pendingAuthAction = null
            actionToExecute?.invoke()
        } else {
            // A wrong password keeps both the modal and the pending action.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }

    fun updateFocusTarget(target: PembayaranHutangState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    /**
     * Only the message is cleared; `toastLevel` keeps its last value.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }
}
