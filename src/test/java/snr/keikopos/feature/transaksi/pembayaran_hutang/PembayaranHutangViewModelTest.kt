/*
 * Tests the debt-payment view model directly against the seeded database. Each test builds the
 * view model, waits for its transaction number, selects supplier S1 and waits for invoices B1 and
 * B2. It then calls the setters and `saveTransaction`. Completion is watched through `state` with
 * `tunggu`, and the stored result is checked with `angka`. Validation messages are asserted right
 * after `saveTransaction` with no waiting, so they are set before that call returns.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import java.io.File
import java.sql.DriverManager
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.angka
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.siapkanData
import snr.keikopos.sql
import snr.keikopos.tunggu
import snr.keikopos.uji

class PembayaranHutangViewModelTest {

    /**
     * Waits for the transaction number first, then for both open invoices of S1 to load.
     */
    private suspend fun vmDenganSupplier() = PembayaranHutangViewModel(RepositorySwitcher(DatabaseHelper.database), SessionManager()).apply {
        tunggu { state.hutangTrx.trxNo.isNotEmpty() }
        onSupplierSelected(SupplierModel("S1", "Sumber Jaya", 1000000.0))
        tunggu { state.listFaktur.size == 2 }
    }

    /**
     * Success is judged only by the success toast together with `isSaving` being false.
     */
    private suspend fun PembayaranHutangViewModel.simpanBerhasil() {
        saveTransaction()
        tunggu { state.toastMessage == "Transaksi berhasil disimpan" && !state.isSaving }
    }

    @Test
    fun `bayar sebagian tunai atas faktur menurunkan sisa dan saldo, membuka laci kas, lalu form kosong`() = uji {
        siapkanData()
        val laci = File.createTempFile("laci", ".bin")
        // Points the cash drawer device at a temporary file so the test can read back exactly what
        // was written to it.
        sql("INSERT INTO app_setting VALUES ('cash_drawer_device', ?)", laci.path)
        val vm = vmDenganSupplier()
        vm.onFakturSelected(vm.state.listFaktur.first { it.id == "B1" })
        vm.onJumlahChange(250000.0)
        vm.simpanBerhasil()
        // 250,000 is stored as the cash part. The user id comes from the default of `siapkanData`.
        assertEquals(250000.0, angka("SELECT tunai FROM hutang WHERE faktur_id = 'B1' AND user_id = 'kasir'"))
        // 600,000 − 250,000 = 350,000, and the supplier balance goes from 1,000,000 to 750,000.
        assertEquals(350000.0, angka("SELECT sisa_faktur FROM beli_head WHERE id = 'B1'"))
        assertEquals(750000.0, angka("SELECT saldo FROM supplier WHERE kode = 'S1'"))
        // Compares the exact bytes written to the configured device file.
        assertArrayEquals(byteArrayOf(0x1B, 0x70, 0, 25, 250.toByte()), laci.readBytes())
        // After saving, the supplier and the payment amount reset.
        tunggu { vm.state.supplierTerpilih == null && vm.state.hutangTrx.bayar == 0.0 }
    }

    @Test
    fun `bayar dengan giro mencatat BG keluar yang beredar`() = uji {
        siapkanData()
        val vm = vmDenganSupplier()
        // No amount is typed, so the full B2 remainder of 400,000 is paid, and method "bg" records
        // it as non-cash.
        vm.onFakturSelected(vm.state.listFaktur.first { it.id == "B2" })
        vm.onMetodeBayarChange("bg")
        vm.onNoBGChange("BG-77")
        vm.onJatuhTempoBGChange("2026-03-01 00:00:00")
        vm.onBankBGChange("BCA")
        val trxNo = vm.state.hutangTrx.trxNo
        vm.simpanBerhasil()
        assertEquals(400000.0, angka("SELECT non_tunai FROM hutang WHERE trx_no = ?", trxNo))
        // Joins the seven columns with spaces. The REAL value `nilai` reads back as "400000.0".
        assertEquals(
            "BG-77 KELUAR BEREDAR BAYAR_HUTANG BCA 2026-03-01 00:00:00 400000.0",
            DatabaseHelper.database.pakai { c ->
                c.prepareStatement("SELECT no_bg, tipe, status, sumber, bank, jatuh_tempo, nilai FROM bilyet_giro WHERE no_trx = ?").use { ps ->
                    ps.setString(1, trxNo)
                    ps.executeQuery().use { rs -> rs.next(); (1..7).joinToString(" ") { rs.getString(it) } }
                }
            }
        )
    }

    @Test
    fun `sisa faktur yang berubah sejak dipilih menolak simpan dan memuat sisa terbaru`() = uji {
        siapkanData()
        val vm = vmDenganSupplier()
        vm.onFakturSelected(vm.state.listFaktur.first { it.id == "B1" })
        // Changes the remainder behind the view model's back after the invoice was chosen.
        sql("UPDATE beli_head SET sisa_faktur = 500000 WHERE id = 'B1'")
        vm.saveTransaction()
        tunggu { vm.state.toastLevel == ToastLevel.Warning && !vm.state.isSaving }
        assertEquals("Sisa faktur berubah menjadi Rp 500.000. Periksa nominal bayar.", vm.state.toastMessage)
        // The rejected save also loads the new remainder into the state, and nothing is written.
        assertEquals(500000.0, vm.state.sisaFakturAwal)
        assertEquals(0.0, angka("SELECT COUNT(*) FROM hutang"))
    }

    @Test
    fun `ganti supplier setelah memilih faktur melepas faktur supplier lama`() = uji {
        siapkanData()
        val vm = vmDenganSupplier()
        vm.onFakturSelected(vm.state.listFaktur.first { it.id == "B1" })
        vm.onSupplierSelected(SupplierModel("S2", "Lain", 300000.0))
        // Switching supplier clears the chosen invoice, its `beliId` and the starting remainder.
        assertEquals(listOf(null, null, 0.0), listOf(vm.state.selectedFaktur, vm.state.hutangTrx.beliId, vm.state.sisaFakturAwal))
    }

    @Test
    fun `validasi sebelum simpan, lalu konfirmasi tanpa nota yang disetujui tetap menyimpan`() = uji {
        siapkanData()
        val kosong = PembayaranHutangViewModel(RepositorySwitcher(DatabaseHelper.database), SessionManager())
        tunggu { kosong.state.hutangTrx.trxNo.isNotEmpty() }
        // With no supplier selected, the message is set before `saveTransaction` returns.
        kosong.saveTransaction()
        assertEquals("Pilih Supplier terlebih dahulu", kosong.state.toastMessage)

        val vm = vmDenganSupplier()
        // A supplier is selected, but the amount is still 0.
        vm.saveTransaction()
        assertEquals("Nominal bayar harus lebih besar dari 0", vm.state.toastMessage)
        vm.onJumlahChange(100000.0)
        // An amount with no invoice, while S1 has open invoices, only opens the confirmation, and
        // no row is saved.
        vm.saveTransaction()
        assertTrue(vm.state.showKonfirmasiTanpaNota)
        assertEquals(0.0, angka("SELECT COUNT(*) FROM hutang"))
        vm.simpanTanpaNota()
        tunggu { vm.state.toastMessage == "Transaksi berhasil disimpan" && !vm.state.isSaving }
        // The confirmed payment lowers the balance to 900,000 and leaves B1 at 600,000.
        assertEquals(900000.0, angka("SELECT saldo FROM supplier WHERE kode = 'S1'"))
        assertEquals(600000.0, angka("SELECT sisa_faktur FROM beli_head WHERE id = 'B1'"))
    }

    @Test
    fun `riwayat mengikuti filter tanggal, pencarian, halaman dan tampilan yang dihapus`() = uji {
        siapkanData()
        val hariIni = LocalDate.now()
        // Inserts history rows of 1000 each straight into the table, bypassing the view model.
        fun baris(id: String, tanggal: LocalDate, ket: String, hapus: Int) = sql(
            "INSERT INTO hutang (id, trx_no, tanggal, mitra, nama_mitra, faktur_id, bayar, keterangan, is_deleted) " +
                "VALUES (?, ?, ?, 'S1', 'Sumber Jaya', 'B1', 1000, ?, ?)", id, "BH-$id", "$tanggal 09:00:00", ket, hapus
        )
        baris("1", hariIni, "cicilan pertama", 0)
        baris("2", hariIni, "cicilan kedua", 0)
        baris("3", hariIni, "salah input", 1)
        baris("4", hariIni.minusDays(10), "lama", 0)
        val vm = PembayaranHutangViewModel(RepositorySwitcher(DatabaseHelper.database), SessionManager())
        // Runs the action, waits for loading to end and returns the ids in list order.
        suspend fun muat(aksi: () -> Unit): List<String> {
            aksi(); tunggu { !vm.state.isLoading }
            return vm.state.historyTrx.map { it.id }
        }
        // The default filter keeps today's rows, which excludes the deleted row 3 and the
        // 10-day-old row 4. The total is 1000 + 1000.
        assertEquals(listOf("2", "1"), muat { vm.loadHistory() })
        assertEquals(2000.0, vm.state.selectedHistoryTotal)
        // `historyFakturMap` links a history id to its invoice, here PB-001 of B1.
        assertEquals("PB-001", vm.state.historyFakturMap["1"]?.noNota)
        // "Semua" removes the date limit, so row 4 appears.
        assertEquals(listOf("2", "1", "4"), muat { vm.onDateFilterChange("Semua") })
        // Both search words must match. Row 4, described as "lama", lacks "cicilan".
        assertEquals(listOf("2", "1"), muat { vm.onSearchTermChange("sumber cicilan"); vm.loadHistory() })
        // With 1 row per page, 2 matches give 2 pages, and page 1 holds row 2.
        assertEquals(listOf("2"), muat { vm.onPageSizeChange(1) })
        assertEquals(2 to 2, vm.state.totalPages to vm.state.totalItems)
        assertEquals(listOf("1"), muat { vm.onPageChange(2) })
        // Showing deleted rows with the term "salah" leaves only row 3, and the total for this
        // list is 0.0.
        assertEquals(listOf("3"), muat { vm.onSearchTermChange("salah"); vm.onTampilkanYangDihapusChange(true) })
        assertEquals(0.0, vm.state.selectedHistoryTotal)
        vm.onSearchTermChange("")
        vm.onDateFilterChange("Custom")
        // The custom range from 11 to 9 days ago holds only row 4, dated 10 days ago.
        assertEquals(listOf("4"), muat { vm.applyCustomDateRange(hariIni.minusDays(11).toString(), hariIni.minusDays(9).toString()) })
    }

    @Test
    fun `hapus dan pulihkan meminta otorisasi user yang berizin Editing`() = uji {
        // Kasir lacks Editing, so deleting needs another user's authorization.
        siapkanData("kasir")
        val vm = vmDenganSupplier()
        vm.onFakturSelected(vm.state.listFaktur.first { it.id == "B1" })
        vm.onJumlahChange(100000.0)
        vm.simpanBerhasil()
        vm.onDateFilterChange("Semua")
        tunggu { vm.state.historyTrx.size == 1 && !vm.state.isLoading }
        val item = vm.state.historyTrx.single()

        vm.deleteHistory(item)
        tunggu { vm.state.authState.showAuthModal }
        // Only admin is offered, as the only user whose role holds Editing.
        assertEquals(listOf("admin"), vm.state.authState.availableActiveUsers.map { it.userId })
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        // A wrong password is reported at once and the row stays undeleted.
        assertEquals("Password salah", vm.state.authState.authError)
        assertEquals(0.0, angka("SELECT is_deleted FROM hutang"))
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        tunggu { vm.state.toastMessage == "Berhasil dihapus" && !vm.state.isSaving }
        // Deleting returns the 100,000, bringing B1 back to 600,000 and the balance to 1,000,000.
        assertEquals(600000.0, angka("SELECT sisa_faktur FROM beli_head WHERE id = 'B1'"))
        assertEquals(1000000.0, angka("SELECT saldo FROM supplier WHERE kode = 'S1'"))

        vm.undeleteHistory(item)
        tunggu { vm.state.authState.showAuthModal }
        vm.onAuthPasswordChange("rahasia")
        vm.confirmAuth()
        tunggu { vm.state.toastMessage == "Berhasil dipulihkan" && !vm.state.isSaving }
        // Restoring applies the payment again: 500,000 and 900,000.
        assertEquals(500000.0, angka("SELECT sisa_faktur FROM beli_head WHERE id = 'B1'"))
        assertEquals(900000.0, angka("SELECT saldo FROM supplier WHERE kode = 'S1'"))
    }

    @Test
    fun `pembayaran tersimpan terkirim sekali ke server sinkron lalu ditandai tersinkron`() = uji {
        siapkanData()
        val repo = RepositorySwitcher(DatabaseHelper.database).hutangRepository
        repo.saveTransaction(HutangModel(id = "lama", trxNo = "BH-lama", supplier = "S1", bayar = 1000.0))
        repo.uploadUnsynced()
        // No sync server is configured yet, so the upload leaves the row unsynced.
        assertEquals(0.0, angka("SELECT is_synced FROM hutang"))

        val server = File.createTempFile("server", ".db")
        // The server is a fresh SQLite file reached through JDBC.
        sql("INSERT INTO app_setting VALUES ('sync_server_url', ?)", "jdbc:sqlite:${server.path}")
        val vm = vmDenganSupplier()
        vm.onJumlahChange(2000.0)
        vm.simpanTanpaNota()
        // Saving with a server set marks every row synced, including the earlier "lama" row.
        tunggu { angka("SELECT MIN(is_synced) FROM hutang") == 1.0 }
        // A second upload must not resend anything. The server holds exactly 2 rows, 1000 + 2000 =
        // 3000.
        repo.uploadUnsynced()
        DriverManager.getConnection("jdbc:sqlite:${server.path}").use { c ->
            c.createStatement().executeQuery("SELECT COUNT(*), SUM(bayar) FROM hutang").use { rs ->
                rs.next(); assertEquals(2 to 3000.0, rs.getInt(1) to rs.getDouble(2))
            }
        }
    }
}
