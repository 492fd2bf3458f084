/*
 * Holds an immutable snapshot of the supplier debt payment screen. It covers the transaction being
 * edited, the chosen supplier and invoice with their before-and-after balances, the payment method
 * and BG fields, dialog and loading flags, the toast, and the paged, filtered history. Changes are
 * made by copying it with new field values. The defaults describe an empty screen: method "tunai",
 * date filter "Hari Ini", page 1 of 1 with 10 rows per page, and deleted entries hidden.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel

/**
 * historyFakturMap is looked up by a history entry's id to show that entry's invoice note number.
 */
data class PembayaranHutangState(
    val hutangTrx: HutangModel = HutangModel(),
    val supplierTerpilih: SupplierModel? = null,
    val selectedFaktur: BeliHeadModel? = null,
    val listFaktur: List<BeliHeadModel> = emptyList(),
    val isLoadingFaktur: Boolean = false,
    val saldoAwal: Double = 0.0,
    val saldoAkhir: Double = 0.0,
    val sisaFakturAwal: Double = 0.0,
    val sisaFakturAkhir: Double = 0.0,
    val metodeBayar: String = "tunai",
    val showBGFields: Boolean = false,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val showKonfirmasiTanpaNota: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
    val focusTarget: FocusTarget? = null,
    // Riwayat
    val historyTrx: List<HutangModel> = emptyList(),
    val historyFakturMap: Map<String, BeliHeadModel> = emptyMap(),
    val selectedHistoryTotal: Double = 0.0,
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyPageSize: Int = 10,
    val totalPages: Int = 1,
    val totalItems: Int = 0,
    val tampilkanYangDihapus: Boolean = false,
    val authState: AuthState = AuthState()
) {
    /**
     * Names the input the screen should focus next; null means no focus request is pending.
     */
    enum class FocusTarget { FAKTUR, JUMLAH }

    /**
     * Groups the authorization dialog fields. The dialog is drawn only while showAuthModal is
     * true.
     */
    data class AuthState(
        val showAuthModal: Boolean = false,
        val availableActiveUsers: List<UserEntity> = emptyList(),
        val selectedAuthUser: UserEntity? = null,
        val authPasswordInput: String = "",
        val authError: String? = null
    )
}
