/*
 * Holds an immutable snapshot of the customer receivable screen. It covers the receipt being
 * edited, the customer found by code and the chosen invoice with before-and-after balances, the
 * payment method and BG fields, dialog and loading flags, the toast, and the paged, filtered
 * history. Changes are made by copying it with new values. The defaults describe an empty screen:
 * method "tunai", date filter "Hari Ini", page 1 of 1 with 10 rows per page, and deleted entries
 * hidden.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel

/**
 * A null selectedCustomer is the cue the screen uses to clear its code field. historyFakturMap is
 * keyed by a history entry's id.
 */
data class PenerimaanPiutangState(
    val piutangTrx: PiutangModel = PiutangModel(),
    val selectedCustomer: CustomerModel? = null,
    val selectedFaktur: JualHeadModel? = null,
    val listFaktur: List<JualHeadModel> = emptyList(),
    val isLoadingFaktur: Boolean = false,
    val saldoAwal: Double = 0.0,
    val saldoAkhir: Double = 0.0,
    val sisaFakturAwal: Double = 0.0,
    val sisaFakturAkhir: Double = 0.0,
    val metodeBayar: String = "tunai",
    val isKartuEnabled: Boolean = false,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val showDialogTanpaNota: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
    val focusTarget: FocusTarget? = null,
    // Riwayat
    val historyList: List<PiutangModel> = emptyList(),
    val historyFakturMap: Map<String, JualHeadModel> = emptyMap(),
    val totalNominalHal: Double = 0.0,
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyPageSize: Int = 10,
    val totalPages: Int = 1,
    val totalTrx: Int = 0,
    val tampilkanYangDihapus: Boolean = false,
    val authState: AuthState = AuthState()
) {
    /**
     * Names the input the screen should focus next; null means no focus request is pending.
     */
    enum class FocusTarget { FAKTUR, JUMLAH }

    /**
     * Groups the authorization dialog fields. The dialog is drawn only while showDialog is true,
     * and errorMessage holds the error shown in it.
     */
    data class AuthState(
        val showDialog: Boolean = false,
        val availableUsers: List<UserEntity> = emptyList(),
        val selectedAuthUser: UserEntity? = null,
        val authPasswordInput: String = "",
        val errorMessage: String? = null
    )
}
