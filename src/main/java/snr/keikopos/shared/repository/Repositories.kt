/*
 * Read-side repositories over the local database, plus one soft-delete toggle for expenses. Most
 * reads go through query, which runs the SQL on Dispatchers.IO and maps each ResultSet row with a
 * lambda. The invoice repository is generic, so purchase and sales invoices share one reader and
 * differ only in table name and model constructor. Chart-of-accounts lists are exposed as Flows
 * instead, and paging reuses halamanDari from the payment repository file.
 */
package snr.keikopos.shared.repository

import java.sql.ResultSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import snr.keikopos.db.AppDatabase
import snr.keikopos.db.daftar
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.getDoubleOrNull
import snr.keikopos.db.ubah
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.BiayaOperasionalModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.UserModel

/** Query lokal di luar thread utama. */
internal suspend fun <T> AppDatabase.query(sql: String, vararg nilai: Any?, baris: (ResultSet) -> T): List<T> =
    withContext(Dispatchers.IO) { pakai { it.daftar(sql, *nilai, baris = baris) } }

/** Kepala faktur (pembelian / penjualan) di [tabel]. */
open class RepositoryFaktur<F>(
    private val db: AppDatabase,
    val tabel: String,
    private val buat: (id: String, noNota: String?, tanggal: String?, sisa: Double?) -> F
) {
    /**
     * Columns are read by name, so SELECT * works whatever the column order. buat is a constructor
     * reference such as ::BeliHeadModel whose parameters take these four values in order.
     */
    private fun baca(rs: ResultSet) = buat(rs.getString("id"), rs.getString("no_nota"), rs.getString("tanggal"), rs.getDoubleOrNull("sisa_faktur"))

    /** Faktur mitra yang sisanya lebih dari pembulatan (> 0,005), terlama dulu. */
    suspend fun belumLunas(kodeMitra: String): List<F> =
        db.query("SELECT * FROM $tabel WHERE mitra = ? AND sisa_faktur > 0.005 ORDER BY tanggal, no_nota", kodeMitra) { baca(it) }

    /**
     * An empty list returns without a query, so no empty IN list is ever built. Otherwise one
     * placeholder per id is joined (three ids give "?, ?, ?") and the ids are spread as the bound
     * values.
     */
    suspend fun getHeadsByIds(ids: List<String>): List<F> =
        if (ids.isEmpty()) emptyList()
        else db.query("SELECT * FROM $tabel WHERE id IN (${ids.joinToString { "?" }})", *ids.toTypedArray()) { baca(it) }
}

class BeliRepository(db: AppDatabase) : RepositoryFaktur<BeliHeadModel>(db, "beli_head", ::BeliHeadModel)

class JualRepository(db: AppDatabase) : RepositoryFaktur<JualHeadModel>(db, "jual_head", ::JualHeadModel)

class SupplierRepository(private val db: AppDatabase) {
    /**
     * No row is filtered out. A NULL saldo becomes 0.0 because getDouble returns 0 for SQL NULL.
     */
    suspend fun getAllSuppliers(): List<SupplierModel> =
        db.query("SELECT kode, nama, saldo FROM supplier ORDER BY nama") { SupplierModel(it.getString(1), it.getString(2), it.getDouble(3)) }
}

class CustomerRepository(private val db: AppDatabase) {
    /**
     * The code is trimmed before matching. The result is null when no row matches, and the first
     * row returned when kode is not unique.
     */
    suspend fun getCustomerByKode(kode: String): CustomerModel? =
        db.query("SELECT kode, nama, saldo FROM customer WHERE kode = ?", kode.trim()) {
            CustomerModel(it.getString(1), it.getString(2), it.getDouble(3))
        }.firstOrNull()
}

class UserRepository(private val db: AppDatabase) {
    /**
     * Only rows with is_deleted = 0 are returned, so every model built here carries isDeleted 0.
     */
    suspend fun getAllUsers(): List<UserModel> =
        db.query("SELECT * FROM users WHERE is_deleted = 0 ORDER BY user_name") {
            UserModel(
                it.getString("id"), it.getString("user_id"), it.getString("user_name"), it.getString("password"),
                it.getString("level"), it.getLong("row_version"), it.getInt("is_deleted")
            )
        }
}

class HakAksesRepository(private val db: AppDatabase) {
    suspend fun getAllHakAkses(): List<HakAksesEntity> =
        db.query("SELECT level, izin FROM hak_akses") { HakAksesEntity(it.getString(1), it.getString(2)) }
}

data class CoAGroup(val id: Int, val categoryId: Int)
data class CoAHeader(val id: Int, val groupId: Int, val nama: String)
data class CoAAkun(val kodeAkun: String, val headerId: Int, val nama: String)

/** Bagan akun: grup, header dan akun detail. */
class CoARepository(private val db: AppDatabase) {
    /**
     * Each Flow is cold: every collection runs its query afresh on Dispatchers.IO, emits the whole
     * list once and completes. Nothing is re-emitted when the tables change.
     */
    private fun <T> semua(sql: String, baris: (ResultSet) -> T): Flow<List<T>> =
        flow { emit(db.pakai { it.daftar(sql, baris = baris) }) }.flowOn(Dispatchers.IO)

    /**
     * Groups and headers have no ORDER BY, so their order is whatever the database returns; only
     * the account list is sorted, by kode_akun.
     */
    val allGroups = semua("SELECT id, category_id FROM coa_group") { CoAGroup(it.getInt(1), it.getInt(2)) }
    val allHeaders = semua("SELECT id, group_id, nama FROM coa_header") { CoAHeader(it.getInt(1), it.getInt(2), it.getString(3)) }
    val allAkun = semua("SELECT kode_akun, header_id, nama FROM coa_akun ORDER BY kode_akun") {
        CoAAkun(it.getString(1), it.getInt(2), it.getString(3))
    }
}

class BiayaOperasionalRepository(private val db: AppDatabase) {
    /** Satu halaman biaya operasional terbaru dulu, dengan pola LIKE [pola] (kosong = semua). */
    suspend fun getHalaman(page: Int, pageSize: Int, pola: String): PagedResult<BiayaOperasionalModel> {
        // The pattern is bound twice. The first copy makes an empty pattern match every row; the
        // second feeds LIKE over the joined no_trx, nama_biaya and keterangan, with NULLs turned
        // into empty strings so that one missing field does not blank the whole text. There is no
        // is_deleted filter, so deleted rows are counted and listed too.
        val syarat = "? = '' OR (IFNULL(no_trx, '') || ' ' || IFNULL(nama_biaya, '') || ' ' || IFNULL(keterangan, '')) LIKE ?"
        val total = db.query("SELECT COUNT(*) FROM biaya_operasional WHERE $syarat", pola, pola) { it.getInt(1) }.first()
        // The offset is (page - 1) * pageSize, so page is 1-based: page 3 with size 20 skips 40
        // rows.
        val items = db.query(
            "SELECT * FROM biaya_operasional WHERE $syarat ORDER BY tanggal DESC LIMIT ? OFFSET ?",
            pola, pola, pageSize, (page - 1) * pageSize
        ) {
            BiayaOperasionalModel(
                it.getString("id"), it.getString("no_trx"), it.getString("tanggal"), it.getString("nama_biaya"),
                it.getString("kode_akun"), it.getDoubleOrNull("jumlah"), it.getDoubleOrNull("tunai"),
                it.getDoubleOrNull("non_tunai"), it.getString("bank"), it.getString("keterangan"), it.getString("lokasi"),
                it.getString("user_id"), it.getInt("is_deleted") == 1
            )
        }
        // The count uses the same filter as the page, so totalPages matches the pages that paging
        // can reach.
        return halamanDari(items, total, pageSize)
    }

    /** Hapus lunak ([hapus] = true) atau pulihkan. */
    suspend fun setDihapus(id: String, hapus: Boolean) {
        // Only the flag changes; unlike the payment repositories, no balance is adjusted here.
        withContext(Dispatchers.IO) { db.pakai { it.ubah("UPDATE biaya_operasional SET is_deleted = ? WHERE id = ?", if (hapus) 1 else 0, id) } }
    }
}
