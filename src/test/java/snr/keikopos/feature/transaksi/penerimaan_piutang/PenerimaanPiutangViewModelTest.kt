/*
 * Tests the receivables view model over the seeded database. A customer is chosen by scanning its
 * code, then invoices are loaded. `terimaAtasJ1` receives 100,000 on J1 and waits for success, and
 * the tests then check the invoice remainder, the customer balance and the delete/restore effects.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.angka
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.siapkanData
import snr.keikopos.tunggu
import snr.keikopos.uji

class PenerimaanPiutangViewModelTest {

    /**
     * Scans an unknown code first to check the not-found message, then scans C1 and waits for its
     * two invoices.
     */
    private suspend fun vmDenganCustomer() = PenerimaanPiutangViewModel(RepositorySwitcher(DatabaseHelper.database), SessionManager()).apply {
        tunggu { state.piutangTrx.trxNo.isNotEmpty() }
        onCustomerKodeScan("XX")
        tunggu { state.toastMessage == "Customer tidak ditemukan" }
        onCustomerKodeScan("C1")
        tunggu { state.listFaktur.size == 2 }
    }

    private suspend fun PenerimaanPiutangViewModel.terimaAtasJ1() {
        onFakturSelected(state.listFaktur.first { it.id == "J1" })
        onJumlahChange(100000.0)
        saveTransaction()
        tunggu { state.toastMessage == "Transaksi berhasil disimpan" && !state.isSaving }
    }

    @Test
    fun `scan kode customer lalu terima atas faktur menurunkan sisa dan saldo`() = uji {
        siapkanData()
        val vm = vmDenganCustomer()
        vm.terimaAtasJ1()
        assertEquals(100000.0, angka("SELECT bayar FROM piutang WHERE mitra = 'C1' AND faktur_id = 'J1'"))
        // 300,000 − 100,000 = 200,000 on J1, and the balance goes from 500,000 to 400,000.
        assertEquals(200000.0, angka("SELECT sisa_faktur FROM jual_head WHERE id = 'J1'"))
        assertEquals(400000.0, angka("SELECT saldo FROM customer WHERE kode = 'C1'"))
    }

    @Test
    fun `jumlah yang diisi setelah memilih giro tersimpan sebagai non tunai`() = uji {
        siapkanData()
        val vm = vmDenganCustomer()
        // The method is chosen before the amount is entered, yet the amount is still saved
        // entirely as non-cash.
        vm.onMetodeBayarChange("bg")
        vm.terimaAtasJ1()
        assertEquals(0.0 to 100000.0, angka("SELECT tunai FROM piutang") to angka("SELECT non_tunai FROM piutang"))
    }

    @Test
    fun `penerimaan tanpa faktur ditolak selama customer punya faktur belum lunas`() = uji {
        siapkanData()
        val vm = vmDenganCustomer()
        vm.onJumlahChange(50000.0)
        vm.saveTransaction()
        assertTrue(vm.state.showDialogTanpaNota)
        // Unlike the debt payment, confirming still refuses to save while the customer has unpaid
        // invoices.
        vm.simpanTanpaNota()
        tunggu { vm.state.toastMessage?.startsWith("Pilih fakturnya dulu: pelanggan ini punya 2 faktur") == true && !vm.state.isSaving }
        assertEquals(0.0, angka("SELECT COUNT(*) FROM piutang"))
    }

    @Test
    fun `user berizin menghapus dan memulihkan penerimaan tanpa dialog otorisasi`() = uji {
        // Admin holds Editing, so delete and restore run with no authorization dialog.
        siapkanData("admin")
        val vm = vmDenganCustomer()
        vm.terimaAtasJ1()
        vm.onDateFilterChange("Semua")
        tunggu { vm.state.historyList.size == 1 && !vm.state.isLoading }
        val item = vm.state.historyList.single()
        vm.deleteHistory(item)
        tunggu { vm.state.toastMessage == "Berhasil dihapus" && !vm.state.isSaving }
        assertFalse(vm.state.authState.showDialog)
        // Deleting returns J1 to 300,000 and the balance to 500,000. Restoring brings J1 back to
        // 200,000.
        assertEquals(300000.0, angka("SELECT sisa_faktur FROM jual_head WHERE id = 'J1'"))
        assertEquals(500000.0, angka("SELECT saldo FROM customer WHERE kode = 'C1'"))
        vm.undeleteHistory(item)
        tunggu { vm.state.toastMessage == "Berhasil dipulihkan" && !vm.state.isSaving }
        assertEquals(200000.0, angka("SELECT sisa_faktur FROM jual_head WHERE id = 'J1'"))
    }
}
