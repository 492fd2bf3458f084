/*
 * Shared test fixtures for the database tests. `uji` runs a test body on `Dispatchers.Main` with a
 * 15-second limit, and that limit is the only thing that ends a `tunggu` loop whose condition
 * never holds. `sql` and `angka` are used to write and read rows directly, so tests can check the
 * database without going through the view models. `siapkanData` must run before a view model is
 * built, because it sets the session user and resets every table the tests touch.
 */
package snr.keikopos

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.daftar
import snr.keikopos.db.ubah

/** Menjalankan uji di thread Swing (Dispatchers.Main), tempat view model bekerja. */
fun uji(blok: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Main) { withTimeout(15_000) { blok() } }

/** Menunggu sampai [kondisi] terpenuhi sementara coroutine lain berjalan. */
suspend fun tunggu(kondisi: () -> Boolean) { while (!kondisi()) delay(10) }

/**
 * Runs one statement through `ubah`, with `nilai` as positional parameters, on the connection that
 * `pakai` supplies.
 */
fun sql(perintah: String, vararg nilai: Any?) = DatabaseHelper.database.pakai { it.ubah(perintah, *nilai) }

/**
 * Reads column 1 of each row as a Double and keeps only the first. If there are no rows, `first()`
 * throws. Under JDBC, an SQL NULL reads as 0.0.
 */
fun angka(query: String, vararg nilai: Any?): Double =
    DatabaseHelper.database.pakai { it.daftar(query, *nilai) { rs -> rs.getDouble(1) } }.first()

/** Mengosongkan tabel transaksi lalu mengisi data uji: supplier S1 dan customer C1, masing-masing dengan dua faktur terbuka. */
fun siapkanData(user: String = "kasir") {
    // Later assertions rely on this value. After the default `siapkanData()`, the saved hutang row
    // is looked up with `user_id = 'kasir'`.
    System.setProperty("keikopos.user", user)
    // Clearing `app_setting` as well means a drawer device or sync server configured by one test
    // cannot carry over into the next.
    listOf("supplier", "customer", "beli_head", "jual_head", "hutang", "piutang", "bilyet_giro", "users", "hak_akses",
        "app_setting", "coa_group", "coa_header", "coa_akun").forEach { sql("DELETE FROM $it") }
    // The supplier balance of 1,000,000 equals its two open invoices, 600,000 + 400,000.
    sql("INSERT INTO supplier VALUES ('S1', 'Sumber Jaya', 1000000)")
    sql("INSERT INTO beli_head VALUES ('B1', 'PB-001', '2026-01-05 10:00:00', 'S1', 600000), ('B2', 'PB-002', '2026-01-06 10:00:00', 'S1', 400000)")
    // The customer balance of 500,000 equals its two open invoices, 300,000 + 200,000.
    sql("INSERT INTO customer VALUES ('C1', 'Toko Budi', 500000)")
    sql("INSERT INTO jual_head VALUES ('J1', 'PJ-001', '2026-01-05 10:00:00', 'C1', 300000), ('J2', 'PJ-002', '2026-01-06 10:00:00', 'C1', 200000)")
    sql("INSERT INTO users VALUES ('u1', 'admin', 'Admin', 'rahasia', 'ADMIN', 0, 0), ('u2', 'kasir', 'Kasir', 'kasir', 'KASIR', 0, 0)")
    // Only the ADMIN role holds Editing. Tests rely on this to decide whether deleting needs an
    // authorization dialog.
    sql("INSERT INTO hak_akses VALUES ('ADMIN', 'Laporan,Editing'), ('KASIR', 'Penjualan')")
}
