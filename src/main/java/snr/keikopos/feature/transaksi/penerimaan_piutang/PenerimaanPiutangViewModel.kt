/*
 * Drives a receivables-payment screen: the user picks a customer, optionally one of that
 * customer's unpaid invoices, enters cash and non-cash amounts, and saves the payment. Every
 * handler replaces the single observable `state` with a copy, so the UI recomposes from one
 * snapshot. Amount changes always pass through hitungSaldo and hitungSisaFaktur, which derive the
 * remaining balances from `bayar`. Saving validates on the caller's thread and then hands a
 * snapshot of the transaction to runSaveTransaction in `scope`. The history list, paging and the
 * delete/undelete actions share the same state, and delete/undelete are gated by
 * checkAuthorization, which may defer them behind a password dialog.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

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
import snr.keikopos.feature.shared.petaFakturPiutang
import snr.keikopos.feature.transaksi.perluKonfirmasiTanpaNota
import snr.keikopos.feature.transaksi.sisaNotaTerbuka
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel
import snr.keikopos.shared.penjualan.MetodeBayarNota
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.polaLikeKata
import snr.keikopos.util.resolveDateRange

@OptIn(ExperimentalTime::class)
class PenerimaanPiutangViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager
) {
    /**
     * Runs on the main dispatcher so that coroutine bodies write `state` on the UI thread;
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Each of these is a getter, so every access asks repositorySwitcher again and picks up
     * whichever repository it holds at that moment.
     */
    private val localPiutangRepository get() = repositorySwitcher.localPiutangRepository
    internal val piutangRepository get() = repositorySwitcher.piutangRepository
    private val jualRepository get() = repositorySwitcher.jualRepository
    private val customerRepository get() = repositorySwitcher.customerRepository
    private val userRepository get() = repositorySwitcher.userRepository
    private val hakAksesRepository get() = repositorySwitcher.hakAksesRepository

    /**
     * The public setter is internal, so helper functions in this module outside the class can
     * update the screen state.
     */
    var state by mutableStateOf(PenerimaanPiutangState())
        internal set

    /**
     * newTransaction only launches a coroutine, so until it runs, piutangTrx is whatever
     * PenerimaanPiutangState starts with.
     */
    init {
        newTransaction()
        loadBankList()
    }

    /**
     * Resets the entry form to a fresh transaction with a new id and number. metodeBayar, the BG
     * fields, the bank list and all history and paging state are left as they were.
     */
    fun newTransaction() {
        scope.launch {
            val nextNo = IdGenerator.generateTrxNo(TransactionType.PIUTANG)
            state = state.copy(
                piutangTrx = PiutangModel(
                    id = UUID.randomUUID().toString(),
                    trxNo = nextNo,
                    dateTrx = DateTimeUtils.getCurrentDateTimeString(),
                    bayar = 0.0,
                    tunai = 0.0,
                    nonTunai = 0.0,
                    createBy = sessionManager.getUserId()
                ),
                selectedCustomer = null,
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

    /**
     * Clears any chosen invoice and re-splits the current `bayar` under the current payment
     * method. Because sisaFakturAwal becomes 0, entering 100000 against a customer with saldo
     * 500000 gives saldoAkhir 400000 and sisaFakturAkhir -100000 until an invoice is picked.
     */
    fun onCustomerSelected(customer: CustomerModel) {
        state = state.copy(
            selectedCustomer = customer,
            saldoAwal = customer.saldo ?: 0.0,
            selectedFaktur = null,
            sisaFakturAwal = 0.0,
            piutangTrx = state.piutangTrx.copy(
                customerKode = customer.kode,
                customer = customer.nama,
                jualId = null,
                tunai = MetodeBayarNota.pisahBayar(
                    state.metodeBayar, state.piutangTrx.bayar ?: 0.0
                ).tunai,
                nonTunai = MetodeBayarNota.pisahBayar(
                    state.metodeBayar, state.piutangTrx.bayar ?: 0.0
                ).nonTunai
            ),
            focusTarget = PenerimaanPiutangState.FocusTarget.FAKTUR
        )
        // These read the state written just above, so they must run after that copy and not
        // before.
        hitungSaldo()
        hitungSisaFaktur()
        // The customer's invoice list is loaded asynchronously; listFaktur stays as it was until
        // the load finishes.
        loadFakturCustomer(customer.kode)
    }

    /**
     * Looks up a scanned or typed customer code. On success it goes through the same path as a
     * manual pick; otherwise only a warning toast is set.
     */
    fun onCustomerKodeScan(kode: String) {
        scope.launch {
            val customer = customerRepository.getCustomerByKode(kode)
            if (customer != null) {
                onCustomerSelected(customer)
            } else {
                state = state.copy(
                    toastMessage = "Customer tidak ditemukan",
                    toastLevel = ToastLevel.Warning
                )
            }
        }
    }

    /**
     * Fetches the customer's unpaid invoices. isLoadingFaktur is set before the call and cleared
     * on both success and failure, so a spinner never stays up after an exception.
     */
    private fun loadFakturCustomer(kode: String) {
        scope.launch {
            state = state.copy(isLoadingFaktur = true)
            try {
                val unpaidInvoices = localPiutangRepository.getUnpaidInvoices(kode)

                state = state.copy(
                    listFaktur = unpaidInvoices,
                    isLoadingFaktur = false
                )
            } catch (e: Exception) {
                println("Gagal memuat faktur customer $kode: ${e.message}")
                AppErrorLog.lapor("UI", "loadFakturCustomer","Gagal memuat faktur customer $kode: ${e.message}", e::class.simpleName)
                // On failure the list is emptied rather than keeping the previous customer's
                // invoices.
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
     * Passing null deselects the invoice; sisaFakturAwal becomes 0 and the entered amount is kept.
     */
    fun onFakturSelected(faktur: JualHeadModel?) {
        val sisa = faktur?.sisaFaktur ?: 0.0
        state = state.copy(
            selectedFaktur = faktur,
            piutangTrx = state.piutangTrx.copy(jualId = faktur?.id),
            sisaFakturAwal = sisa,
            focusTarget = PenerimaanPiutangState.FocusTarget.JUMLAH
        )
        hitungSisaFaktur()
        // Prefills the amount with the whole open balance. For example, an invoice with sisaFaktur
        // 250000 sets bayar to 250000 and sisaFakturAkhir to 0.
        if (faktur != null) onJumlahChange(faktur.sisaFaktur ?: 0.0)
    }

    /**
     * Negative input is clamped to 0, and pisahBayar splits the total between cash and non-cash
     * according to metodeBayar.
     */
    fun onJumlahChange(jumlah: Double) {
        val nominal = jumlah.coerceAtLeast(0.0)
        val bagi = MetodeBayarNota.pisahBayar(state.metodeBayar, nominal)
        state = state.copy(
            piutangTrx = state.piutangTrx.copy(tunai = bagi.tunai, bayar = nominal, nonTunai = bagi.nonTunai)
        )
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * Keeps the existing non-cash part and makes bayar their sum; for example, tunai 30000 with
     * nonTunai 20000 gives bayar 50000.
     */
    fun onTunaiChange(tunai: Double) {
        val t = tunai.coerceAtLeast(0.0)
        val currentNonTunai = state.piutangTrx.nonTunai ?: 0.0
        state = state.copy(
            piutangTrx = state.piutangTrx.copy(tunai = t, bayar = t + currentNonTunai),
        )
        hitungSaldo()
        hitungSisaFaktur()
    }

    /**
     * Mirror of onTunaiChange: the cash part is kept and bayar is recomputed as their sum.
     */
    fun onNonTunaiChange(nontunai: Double) {
        val n = nontunai.coerceAtLeast(0.0)
        val currentTunai = state.piutangTrx.tunai ?: 0.0
        state = state.copy(
            piutangTrx = state.piutangTrx.copy(nonTunai = n, bayar = currentTunai + n),
        )
        hitungSaldo()
        hitungSisaFaktur()
    }

    // Swap Tunai ↔ Non Tunai
    fun tukarTunaiNonTunai() {
        // Swapping keeps the sum unchanged, so bayar stays the same and the balances need no
        // recalculation.
        val currentTunai = state.piutangTrx.tunai ?: 0.0
        val currentNonTunai = state.piutangTrx.nonTunai ?: 0.0
        state = state.copy(
            piutangTrx = state.piutangTrx.copy(
                tunai = currentNonTunai,
                nonTunai = currentTunai,
                bayar = currentTunai + currentNonTunai
            )
        )
    }

    /**
     * The result can go negative when the payment exceeds the balance; saveTransaction is what
     * rejects that case.
     */
    private fun hitungSaldo() {
        val bayar = state.piutangTrx.bayar ?: 0.0
        state = state.copy(saldoAkhir = state.saldoAwal - bayar)
    }

    /**
     * With no invoice selected, sisaFakturAwal is 0, so the result is simply -bayar.
     */
    private fun hitungSisaFaktur() {
        val bayar = state.piutangTrx.bayar ?: 0.0
        state = state.copy(sisaFakturAkhir = (state.sisaFakturAwal - bayar))
    }

    /**
     * Bank entries come from loadBankList as "kode - nama", and only the account code is stored. A
     * string without " - " is kept whole.
     */
    fun onBankChange(bank: String) {
        val kodeAkunBank = bank.substringBefore(" - ").trim()
        state = state.copy(piutangTrx = state.piutangTrx.copy(bank = kodeAkunBank))
    }

    /**
     * For "bg" the whole amount moves to non-cash; for example, tunai 40000 and nonTunai 10000
     * become 0 and 50000, and bayar is unchanged. Other keys change only the method and the card
     * flag; the amounts are not re-split.
     */
    fun onMetodeBayarChange(key: String) {
        if (key == "bg") {
            val total = (state.piutangTrx.tunai ?: 0.0) + (state.piutangTrx.nonTunai ?: 0.0)
            state = state.copy(
                metodeBayar = key,
                isKartuEnabled = false,
                piutangTrx = state.piutangTrx.copy(tunai = 0.0, nonTunai = total)
            )
        } else {
            state = state.copy(
                metodeBayar = key,
                isKartuEnabled = key == "non_tunai" || (state.piutangTrx.nonTunai ?: 0.0) > 0.0
            )
        }
    }

    /**
     * Plain setters for the BG fields. They are copied into the transaction only when
     * saveTransaction builds finalTrx.
     */
    fun onNoBGChange(value: String) { state = state.copy(noBG = value) }
    fun onTglBGChange(value: String) { state = state.copy(tglBG = value) }
    fun onJatuhTempoBGChange(value: String) { state = state.copy(jatuhTempoBG = value) }
    fun onBankBGChange(value: String) { state = state.copy(bankBG = value) }
    /**
     * Card payment is expressed as a method change, so enabling it also enables the card field
     * through onMetodeBayarChange.
     */
    fun toggleCardPayment(enabled: Boolean) { onMetodeBayarChange(if (enabled) "non_tunai" else "tunai") }

    /**
     * Reads each chart-of-accounts flow once with first(), so the bank list is a one-time snapshot
     * and does not follow later changes. On failure the list keeps its previous value.
     */
    private fun loadBankList() {
        scope.launch {
            try {
                // Akses CoARepository
                val coARepo = repositorySwitcher.coARepository

                // 1. Ambil semua data yang diperlukan secara sekaligus
                val allGroups = coARepo.allGroups.first()
                val allHeaders = coARepo.allHeaders.first()
                val allAkun = coARepo.allAkun.first()

                // 2. Cari ID Group dengan categoryId = 1
                val groupAktivaLancarIds = allGroups
                    .filter { it.categoryId == 1 }
                    .map { it.id }
                    .toSet()

                // 3. Cari ID Header yang namanya mengandung "BANK" di dalam Group tersebut
                val bankHeaderIds = allHeaders
                    .filter { it.groupId in groupAktivaLancarIds && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }
                    .toSet()

                // 4. Filter Akun berdasarkan kriteria Header bank di atas
                availableBanks = allAkun
                    .filter { it.headerId in bankHeaderIds }
                    .map { "${it.kodeAkun} - ${it.nama}" }

            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
                AppErrorLog.lapor("UI", "loadBankList","Error loading banks: ${e.message}", e::class.simpleName)
            }
        }
    }
    /**
     * This initializer runs after the init block has launched loadBankList; the coroutine's write
     * to it depends on being dispatched later through Dispatchers.Main. Any other code path that
     * writes it has to happen after construction as well.
     */
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set

    fun onKeteranganChange(ket: String) {
        state = state.copy(piutangTrx = state.piutangTrx.copy(keterangan = ket))
    }

    /**
     * Closing the confirmation returns focus to the invoice field so the user can pick an invoice
     * instead.
     */
    fun batalTanpaNota() {
        state = state.copy(
            showDialogTanpaNota = false,
            focusTarget = PenerimaanPiutangState.FocusTarget.FAKTUR
        )
    }

    /**
     * Re-enters saveTransaction with the confirmation already granted, so the same validation runs
     * again but the open-invoice check is skipped.
     */
    fun simpanTanpaNota() {
        state = state.copy(showDialogTanpaNota = false)
        saveTransaction(tanpaNotaDisetujui = true)
    }

    /**
     * Checks run in this order and stop at the first failure: customer, a positive amount,
     * non-cash not above total, and the limit. Each failure only sets a warning toast.
     */
    fun saveTransaction(tanpaNotaDisetujui: Boolean = false) {
        val trx = state.piutangTrx
        if (trx.customer.isNullOrBlank()) {
            state = state.copy(toastMessage = "Pilih Customer terlebih dahulu", toastLevel = ToastLevel.Warning)
            return
        }
        if ((trx.bayar ?: 0.0) <= 0) {
            state = state.copy(toastMessage = "Nominal bayar harus lebih besar dari 0", toastLevel = ToastLevel.Warning)
            return
        }
        if ((trx.nonTunai ?: 0.0) > (trx.bayar ?: 0.0)) {
            state = state.copy(
                toastMessage = "Nominal non-tunai tidak boleh lebih besar dari total bayar",
                toastLevel = ToastLevel.Warning
            )
            return
        }

        // With an invoice selected, the limit is its open balance; otherwise it is the customer's
        // saldo. For example, with sisaFakturAwal 250000, a bayar of 300000 is rejected.
        val maxLimit = if (state.selectedFaktur != null) state.sisaFakturAwal else state.saldoAwal
        if ((trx.bayar ?: 0.0) > maxLimit) {
            state = state.copy(toastMessage = "Nominal bayar melebihi saldo!", toastLevel = ToastLevel.Warning)
            return
        }

        // Konfirmasi bayar tanpa pilih faktur
        if (!tanpaNotaDisetujui) {
            // The confirmation decision uses the open balances of the loaded invoice list and
            // whether an invoice is chosen; when it asks for confirmation, saving waits for
            // simpanTanpaNota or batalTanpaNota.
            val notaTerbuka = sisaNotaTerbuka(state.listFaktur.map { it.sisaFaktur ?: 0.0 })
            if (perluKonfirmasiTanpaNota(state.selectedFaktur != null, notaTerbuka)) {
                state = state.copy(showDialogTanpaNota = true)
                return
            }
        }

        state = state.copy(isSaving = true, showDialogTanpaNota = false)

        // One timestamp is used both as dateTrx and as nowStr, so the saved row and the rest of
        // the save agree on the time.
        val now = DateTimeUtils.getCurrentDateTimeString()
        // The saved bayar is rebuilt from the clamped parts instead of trusting trx.bayar.
        val tunai = (trx.tunai ?: 0.0).coerceAtLeast(0.0)
        val nonTunai = (trx.nonTunai ?: 0.0).coerceAtLeast(0.0)
        val totalBayar = tunai + nonTunai

        // Siapkan metadata dari UI State
        val finalTrx = trx.copy(
            dateTrx = now,
            bayar = totalBayar,
            tunai = tunai,
            nonTunai = nonTunai,
            bank = if (nonTunai > 0) trx.bank else null, // Hanya simpan bank jika ada nilai non-tunai
            metodeBayar = state.metodeBayar,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG
        )

        // Tangkap variabel spesifik sebelum background scope dieksekusi
        val jualIdTarget = state.selectedFaktur?.id
        val kodeCustomerTarget = trx.customerKode // Snapshot kode customer dari UI state

        // The save work runs asynchronously; this function returns right after isSaving is set.
        scope.launch {
            runSaveTransaction(
                fakturIdTerpilih = jualIdTarget,
                customerKodeTerpilih = kodeCustomerTarget,
                viewModel = this@PenerimaanPiutangViewModel,
                finalTrx = finalTrx,
                nowStr = now
            )
        }
    }

    /**
     * isLoading is set before the coroutine starts, so the UI shows loading at once. The date
     * range is derived from today and the filter label.
     */
    fun loadHistory() {
        state = state.copy(isLoading = true)
        scope.launch {
            // 1. Resolve Date Range
            val tz = TimeZone.currentSystemDefault()
            val today = Clock.System.now().toLocalDateTime(tz).date

            val filterEnum = mapLabelToDateFilter(state.historyDateFilter)
            val (fromDate, toDate) = filterEnum.resolveDateRange(
                today,
                state.historyStartDate,
                state.historyEndDate
            )

            // 2. Panggil Repository dengan filter tanggal
            val result = localPiutangRepository.getRecentPiutang(
                page = state.currentPage,
                pageSize = state.historyPageSize,
                searchTerm = if(state.searchTerm.isBlank()) "" else polaLikeKata(state.searchTerm),
                startDate = fromDate,
                endDate = toDate,
                includeDeleted = state.tampilkanYangDihapus
            )

            // A null result is treated as a load failure and leaves the previous historyList in
            // place.
            if (result != null) {
                val daftarPenerimaan = result.items ?: emptyList()
                // Invoice lookup failures fall back to an empty map, so the payments still show
                // without their invoice details.
                val mapNota = try {
                    // Only distinct, non-null invoice ids are requested.
                    val jualIds = daftarPenerimaan.mapNotNull { it.jualId }.distinct()
                    petaFakturPiutang(daftarPenerimaan, jualRepository.getHeadsByIds(jualIds))
                } catch (e: Exception) {
                    println("Gagal memuat nota penjualan untuk riwayat piutang: ${e.message}")
                    AppErrorLog.lapor("UI", "loadHistoryPiutangFaktur","Gagal memuat nota penjualan: ${e.message}", e::class.simpleName)
                    emptyMap()
                }
                // The total covers only this page and skips deleted rows; for example, 100000,
                // 50000 (deleted) and 25000 sum to 125000.
                state = state.copy(
                    historyList = daftarPenerimaan,
                    historyFakturMap = mapNota,
                    totalNominalHal = daftarPenerimaan.filter { !it.isDeleted }.sumOf { it.bayar ?: 0.0 },
                    totalPages = result.totalPages,
                    totalTrx = result.totalCount,
                    isLoading = false
                )
            } else {
                state = state.copy(
                    isLoading = false,
                    toastMessage = "Gagal memuat histori",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }
    // --- AUTHORIZATION & HISTORY ACTIONS ---

    fun checkAuthorization(action: () -> Unit) {
        // A user whose own access has "Editing" runs the action at once. Otherwise the action is
        // held and a dialog lists users whose level grants "Editing", with the first one
        // preselected.
        val hakAkses = sessionManager.getCurrentHakAkses()
        if (hakAkses?.hasPermission("Editing") == true) {
            action()
        } else {
            pendingAuthAction = action
            scope.launch {
                val usersFromDb = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                val allowedLevels = allHakAkses.filter { it.hasPermission("Editing") }.map { it.level }

                // A user with a null level is matched as "", so that user is listed only if some
                // level with "Editing" is also "".
                val usersList = usersFromDb.filter { user ->
                    allowedLevels.contains(user.level ?: "")
                }.map { dbUser ->
                    UserEntity(
                        id = dbUser.id, userId = dbUser.userId, userName = dbUser.userName,
                        password = dbUser.password, level = dbUser.level,
                        rowVersion = dbUser.rowVersion, isDeleted = dbUser.isDeleted
                    )
                }
                state = state.copy(
                    authState = state.authState.copy(
                        showDialog = true,
                        availableUsers = usersList,
                        selectedAuthUser = usersList.firstOrNull(),
                        authPasswordInput = "",
                        errorMessage = null
                    )
                )
            }
        }
    }

    /**
     * Holds a single deferred action; calling checkAuthorization again before confirmation
     * replaces it.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    /**
     * Cancelling drops the deferred action, so it never runs.
     */
    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(showDialog = false))
        pendingAuthAction = null
    }

    /**
     * With no user selected this does nothing. The action is taken and cleared before it runs, so
     * it runs at most once; a wrong password keeps both the dialog and the action.
     */
    fun confirmAuth() {
        val selectedUser = state.authState.selectedAuthUser ?: return
        if (selectedUser.password == state.authState.authPasswordInput) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(showDialog = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(errorMessage = "Password salah"))
        }
    }

    /**
     * Only stores the term; the list changes on the next loadHistory call.
     */
    fun onSearchTermChange(value: String) {
        state = state.copy(searchTerm = value)
    }

    /**
     * Any filter change returns to page 1 before reloading, because the old page number may not
     * exist in the new range.
     */
    fun onDateFilterChange(filter: String) {
        state = state.copy(
            historyDateFilter = filter,
            currentPage = 1
        )
        loadHistory()
    }

    /**
     * Dates are stored for every filter but trigger a reload only under "Custom".
     */
    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") {
            loadHistory()
        }
    }

    /**
     * Same rule as onStartDateChange, for the end date.
     */
    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") {
            loadHistory()
        }
    }

    /**
     * Sets both ends in one copy, so at most one reload runs for the pair.
     */
    fun applyCustomDateRange(start: String, end: String) {
        state = state.copy(historyStartDate = start, historyEndDate = end, currentPage = 1)
        if (state.historyDateFilter == "Custom") {
            loadHistory()
        }
    }

    /**
     * The page is clamped to at least 1 and is not checked against totalPages.
     */
    fun onPageChange(page: Int) {
        state = state.copy(currentPage = page.coerceAtLeast(1))
        loadHistory()
    }

    /**
     * Ignores non-positive sizes and repeats of the current size, which avoids a needless reload.
     */
    fun onPageSizeChange(size: Int) {
        if (size <= 0 || size == state.historyPageSize) return
        state = state.copy(historyPageSize = size, currentPage = 1)
        loadHistory()
    }

    /**
     * Toggling deleted rows changes the row count, so paging restarts at page 1.
     */
    fun onTampilkanYangDihapusChange(tampilkan: Boolean) {
        state = state.copy(tampilkanYangDihapus = tampilkan, currentPage = 1)
        loadHistory()
    }

    /**
     * isSaving is set only after authorization passes; the deletion itself is done by
     * PenerimaanPiutangDeleteHistory.
     */
    fun deleteHistory(item: PiutangModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)

            scope.launch {
                PenerimaanPiutangDeleteHistory(this@PenerimaanPiutangViewModel, item)()
            }
        }
    }

    /**
     * Same gating as deleteHistory; the restore is done by runUndeleteHistory.
     */
    fun undeleteHistory(item: PiutangModel) {
        checkAuthorization {
            state = state.copy(isSaving = true)

            scope.launch {
                runUndeleteHistory(this@PenerimaanPiutangViewModel, item)
            }
        }
    }

    /**
     * Null clears the focus request.
     */
    fun updateFocusTarget(target: PenerimaanPiutangState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    /**
     * Clears only the message; toastLevel keeps its last value until the next toast sets it.
     */
    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }
}
