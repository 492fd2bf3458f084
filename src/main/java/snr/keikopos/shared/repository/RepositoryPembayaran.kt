/*
 * Writes, soft-deletes, pages and uploads payment rows for two mirrored ledgers, supplier debt
 * payments and customer receipts, which share the column layout in KOLOM. A subclass supplies only
 * table names, a row reader and a nilaiKolom list in KOLOM order; the base class relies on that
 * order both for the local INSERT and for picking mitra, faktur_id and bayar by index. Each save,
 * delete and restore writes the payment row, shifts the partner balance and invoice remainder
 * through geserSaldo on the same connection, and leaves is_synced at 0. uploadUnsynced later
 * pushes those rows to the server and sets the flag to 1.
 */
package snr.keikopos.shared.repository

import java.sql.DriverManager
import java.sql.ResultSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.AppDatabase
import snr.keikopos.db.daftar
import snr.keikopos.db.getDoubleOrNull
import snr.keikopos.db.ubah
import snr.keikopos.models.HutangModel
import snr.keikopos.models.PiutangModel

/**
 * items is nullable in the type, but halamanDari, the builder shown here, always passes a list.
 */
data class PagedResult<T>(val items: List<T>?, val totalPages: Int, val totalCount: Int)

/** Satu halaman [items] dari [total] baris, [pageSize] baris per halaman (paling sedikit satu halaman). */
internal fun <T> halamanDari(items: List<T>, total: Int, pageSize: Int) =
    PagedResult(items, ((total + pageSize - 1) / pageSize).coerceAtLeast(1), total)

/** Kolom tabel pembayaran (hutang / piutang), berurutan seperti [RepositoryPembayaran.nilaiKolom]. */
private val KOLOM = listOf(
    "id", "trx_no", "tanggal", "mitra", "nama_mitra", "faktur_id", "bayar", "tunai", "non_tunai", "bank",
    "keterangan", "metode_bayar", "no_bg", "tgl_bg", "jatuh_tempo_bg", "bank_bg", "user_id", "is_deleted"
)

/**
 * Dasar repository pembayaran: hutang ke supplier dan piutang dari customer punya bentuk tabel yang
 * sama. Menyimpan mengurangi saldo mitra dan sisa fakturnya dalam satu transaksi; hapus bersifat
 * lunak dan mengembalikan keduanya, pulihkan menguranginya lagi.
 */
abstract class RepositoryPembayaran<T, F>(
    protected val db: AppDatabase,
    private val tabel: String,
    private val tabelMitra: String,
    private val faktur: RepositoryFaktur<F>
) {
    /**
     * Builds one model from the current row; halaman calls it once per row of the page.
     */
    protected abstract fun baca(rs: ResultSet): T
    /**
     * Must return exactly one value per KOLOM entry, in the same order. saveTransaction binds them
     * by position and reads index 3 as mitra, 5 as faktur_id and 6 as bayar.
     */
    protected abstract fun nilaiKolom(t: T): List<Any?>

    /**
     * Delegates to the invoice repository, so the hutang side lists purchase invoices and the
     * piutang side lists sales invoices whose remainder is above 0.005.
     */
    suspend fun getUnpaidInvoices(kodeMitra: String): List<F> = faktur.belumLunas(kodeMitra)

    /**
     * The INSERT names every KOLOM column plus is_synced, fixed at 0, and geserSaldo then lowers
     * the balances by the payment.
     */
    suspend fun saveTransaction(t: T) = withContext(Dispatchers.IO) {
        val nilai = nilaiKolom(t)
        db.transaksi { c ->
            c.ubah(
                "INSERT INTO $tabel (${KOLOM.joinToString()}, is_synced) VALUES (${KOLOM.joinToString { "?" }}, 0)",
                *nilai.toTypedArray()
            )
            // Worked example: bayar 250000 on invoice B1 for partner S1 gives selisih -250000, so
            // S1's saldo and B1's sisa_faktur each drop by 250000. A null bayar shifts by 0.0, and
            // a null faktur_id changes only the saldo.
            geserSaldo(c, mitra = nilai[3] as String?, fakturId = nilai[5] as String?, selisih = -((nilai[6] as Double?) ?: 0.0))
        }
    }

    suspend fun deleteTransaction(id: String) = ubahHapus(id, hapus = true)

    suspend fun undeleteTransaction(id: String) = ubahHapus(id, hapus = false)

    /** Hapus / pulihkan lunak; saldo mitra dan sisa faktur dikembalikan / dikurangi lagi. */
    private suspend fun ubahHapus(id: String, hapus: Boolean) = withContext(Dispatchers.IO) {
        // The row is looked up with the opposite flag: is_deleted 0 to delete and 1 to restore.
        // Deleting an already deleted row, or restoring a live one, finds nothing and throws from
        // error before the update and the balance shift run.
        db.transaksi { c ->
            val baris = c.daftar(
                "SELECT mitra, faktur_id, bayar FROM $tabel WHERE id = ? AND is_deleted = ?", id, if (hapus) 0 else 1
            ) { Triple(it.getString(1), it.getString(2), it.getDouble(3)) }.firstOrNull()
                ?: error("Transaksi $id tidak ditemukan")
            // is_synced goes back to 0 so the changed flag is uploaded again.
            c.ubah("UPDATE $tabel SET is_deleted = ?, is_synced = 0 WHERE id = ?", if (hapus) 1 else 0, id)
            // Deleting adds bayar back (250000 returns to saldo and sisa_faktur), and restoring
            // subtracts it again, so a delete followed by a restore leaves both as they were after
            // the save. A NULL bayar reads as 0.0 through getDouble.
            geserSaldo(c, baris.first, baris.second, if (hapus) baris.third else -baris.third)
        }
    }

    /**
     * faktur.tabel is the invoice repository's table, so hutang shifts beli_head and piutang
     * shifts jual_head. The partner is matched by kode in tabelMitra.
     */
    private fun geserSaldo(c: java.sql.Connection, mitra: String?, fakturId: String?, selisih: Double) {
        c.ubah("UPDATE $tabelMitra SET saldo = saldo + ? WHERE kode = ?", selisih, mitra)
        if (fakturId != null) c.ubah("UPDATE ${faktur.tabel} SET sisa_faktur = sisa_faktur + ? WHERE id = ?", selisih, fakturId)
    }

    /** Satu halaman riwayat, terbaru dulu; null bila gagal dibaca. [pola] adalah pola LIKE (kosong = semua). */
    protected suspend fun halaman(
        page: Int, pageSize: Int, pola: String, dari: String?, sampai: String?, denganHapus: Boolean
    ): PagedResult<T>? = withContext(Dispatchers.IO) {
        // Each condition is switched off by its own parameter: an empty pattern matches all rows,
        // a null dari or sampai drops that bound, and flag 1 keeps deleted rows. Dates are
        // compared on the first ten characters, the yyyy-MM-dd prefix of a stored yyyy-MM-dd
        // HH:mm:ss value, as plain strings and inclusive at both ends.
        val syarat = "(? = '' OR (trx_no || ' ' || IFNULL(mitra, '') || ' ' || IFNULL(nama_mitra, '') || ' ' || " +
            "IFNULL(keterangan, '')) LIKE ?) AND (? IS NULL OR substr(tanggal, 1, 10) >= ?) " +
            "AND (? IS NULL OR substr(tanggal, 1, 10) <= ?) AND (? = 1 OR is_deleted = 0)"
        // The order has to follow the placeholders: pattern twice, dari twice, sampai twice, then
        // the deleted flag. The page query appends pageSize and the offset after these.
        val param = arrayOf<Any?>(pola, pola, dari, dari, sampai, sampai, if (denganHapus) 1 else 0)
        try {
            // Count and page are read on the same connection with the same filter.
            db.pakai { c ->
                val total = c.daftar("SELECT COUNT(*) FROM $tabel WHERE $syarat", *param) { it.getInt(1) }.first()
                // trx_no breaks ties between rows with the same tanggal, so the order between
                // pages stays fixed. The offset (page - 1) * pageSize makes page 1 the newest
                // rows.
                val items = c.daftar(
                    "SELECT * FROM $tabel WHERE $syarat ORDER BY tanggal DESC, trx_no DESC LIMIT ? OFFSET ?",
                    *param, pageSize, (page - 1) * pageSize
                ) { baca(it) }
                halamanDari(items, total, pageSize)
            }
        } catch (e: Exception) {
            // Any failure is logged to app_error_log and turned into a null result instead of
            // propagating; lapor swallows a failure of the logging itself.
            AppErrorLog.lapor("Repository", "riwayat $tabel", "Gagal memuat riwayat: ${e.message}", e::class.simpleName)
            null
        }
    }

    /**
     * Mengirim baris yang belum tersinkron ke server sinkron (URL JDBC di pengaturan `sync_server_url`),
     * membuat tabelnya bila belum ada, lalu menandainya tersinkron. Tanpa server tidak ada yang dikirim.
     */
    suspend fun uploadUnsynced() = withContext(Dispatchers.IO) {
        // A missing or blank setting ends the upload quietly; the value is passed to DriverManager
        // as the JDBC URL unchanged.
        val server = AppSettingService().getItem("sync_server_url")?.takeIf { it.isNotBlank() } ?: return@withContext
        // Values are read with getObject in KOLOM order, so each list lines up with the remote
        // INSERT's placeholders and index 0 is the id.
        val baris = db.pakai { c ->
            c.daftar("SELECT ${KOLOM.joinToString()} FROM $tabel WHERE is_synced = 0") { rs -> KOLOM.map { rs.getObject(it) } }
        }
        // With no pending rows, no connection to the server is opened.
        if (baris.isEmpty()) return@withContext
        // use closes the remote connection even when a statement throws. An exception propagates
        // to the caller and skips the marking below, so every row read stays unsynced and is sent
        // again next time.
        DriverManager.getConnection(server).use { s ->
            val tipe = mapOf("bayar" to "DOUBLE PRECISION", "tunai" to "DOUBLE PRECISION", "non_tunai" to "DOUBLE PRECISION", "is_deleted" to "INTEGER")
            // Remote columns default to TEXT; only the three money columns and is_deleted get
            // numeric types. id is the primary key that the upsert conflicts on.
            s.createStatement().use { st ->
                st.execute("CREATE TABLE IF NOT EXISTS $tabel (${KOLOM.joinToString { "$it ${tipe[it] ?: "TEXT"}" }}, PRIMARY KEY (id))")
            }
            // On an existing id, every column except id (KOLOM.drop(1)) is overwritten from the
            // excluded row, so re-sending a row after a delete or restore updates it instead of
            // failing.
            val sql = "INSERT INTO $tabel (${KOLOM.joinToString()}) VALUES (${KOLOM.joinToString { "?" }}) ON CONFLICT (id) DO UPDATE SET " +
                KOLOM.drop(1).joinToString { "$it = excluded.$it" }
            s.prepareStatement(sql).use { ps ->
                baris.forEach { nilai ->
                    nilai.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
                    // One statement runs per row; JDBC parameters are 1-based, hence i + 1.
                    ps.executeUpdate()
                }
            }
        }
        // Marking runs only after all rows have reached the server; it[0] is the id.
        db.pakai { c -> baris.forEach { c.ubah("UPDATE $tabel SET is_synced = 1 WHERE id = ?", it[0]) } }
    }
}

/**
 * Binds the base class to the hutang table, supplier balances and beli_head invoices.
 */
class HutangRepository(db: AppDatabase, beli: BeliRepository) :
    RepositoryPembayaran<HutangModel, snr.keikopos.models.BeliHeadModel>(db, "hutang", "supplier", beli) {

    suspend fun getRecentHutang(
        page: Int, pageSize: Int, search: String, from: String?, to: String?, tampilkanYangDihapus: Boolean
    ) = halaman(page, pageSize, search, from, to, tampilkanYangDihapus)

    /**
     * Reads by column name and maps the generic mitra, nama_mitra and faktur_id columns onto the
     * supplier fields.
     */
    override fun baca(rs: ResultSet) = HutangModel(
        id = rs.getString("id"), trxNo = rs.getString("trx_no"), tanggal = rs.getString("tanggal"),
        supplier = rs.getString("mitra"), namaSupplier = rs.getString("nama_mitra"), beliId = rs.getString("faktur_id"),
        bayar = rs.getDoubleOrNull("bayar"), tunai = rs.getDoubleOrNull("tunai"), nonTunai = rs.getDoubleOrNull("non_tunai"),
        bank = rs.getString("bank"), keterangan = rs.getString("keterangan"), metodeBayar = rs.getString("metode_bayar"),
        noBG = rs.getString("no_bg"), tglBG = rs.getString("tgl_bg"), jatuhTempoBG = rs.getString("jatuh_tempo_bg"),
        bankBG = rs.getString("bank_bg"), user = rs.getString("user_id"), isDeleted = rs.getInt("is_deleted") == 1
    )

    /**
     * The order mirrors KOLOM one to one. Moving a field here shifts the index that
     * saveTransaction reads for mitra, faktur_id or bayar.
     */
    override fun nilaiKolom(t: HutangModel) = with(t) {
        listOf(id, trxNo, tanggal, supplier, namaSupplier, beliId, bayar, tunai, nonTunai, bank, keterangan,
            metodeBayar, noBG, tglBG, jatuhTempoBG, bankBG, user, if (isDeleted) 1 else 0)
    }
}

/**
 * Same layout for receipts: the piutang table, customer balances and jual_head invoices.
 */
class PiutangRepository(db: AppDatabase, jual: JualRepository) :
    RepositoryPembayaran<PiutangModel, snr.keikopos.models.JualHeadModel>(db, "piutang", "customer", jual) {

    suspend fun getRecentPiutang(
        page: Int, pageSize: Int, searchTerm: String, startDate: String?, endDate: String?, includeDeleted: Boolean
    ) = halaman(page, pageSize, searchTerm, startDate, endDate, includeDeleted)

    /**
     * dateTrx, customerKode and customer come from the shared tanggal, mitra and nama_mitra
     * columns.
     */
    override fun baca(rs: ResultSet) = PiutangModel(
        id = rs.getString("id"), trxNo = rs.getString("trx_no"), dateTrx = rs.getString("tanggal"),
        customerKode = rs.getString("mitra"), customer = rs.getString("nama_mitra"), jualId = rs.getString("faktur_id"),
        bayar = rs.getDoubleOrNull("bayar"), tunai = rs.getDoubleOrNull("tunai"), nonTunai = rs.getDoubleOrNull("non_tunai"),
        bank = rs.getString("bank"), keterangan = rs.getString("keterangan"), metodeBayar = rs.getString("metode_bayar"),
        noBG = rs.getString("no_bg"), tglBG = rs.getString("tgl_bg"), jatuhTempoBG = rs.getString("jatuh_tempo_bg"),
        bankBG = rs.getString("bank_bg"), createBy = rs.getString("user_id"), isDeleted = rs.getInt("is_deleted") == 1
    )

    /**
     * Same positional contract as the hutang list; createBy is written to user_id.
     */
    override fun nilaiKolom(t: PiutangModel) = with(t) {
        listOf(id, trxNo, dateTrx, customerKode, customer, jualId, bayar, tunai, nonTunai, bank, keterangan,
            metodeBayar, noBG, tglBG, jatuhTempoBG, bankBG, createBy, if (isDeleted) 1 else 0)
    }
}
