/*
 * Opens the local SQLite file once, lazily, running the bundled schema script on that first open,
 * and offers JDBC helpers that bind arguments as positional parameters and map result rows. pakai
 * opens a fresh connection per call and closes it when the block ends, so no connection is shared
 * between calls; transaksi wraps pakai with autocommit off. BilyetGiroDao writes its rows through
 * these same helpers.
 */
package snr.keikopos.db

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.Properties
import snr.keikopos.db.entities.BilyetGiroEntity

/** Database lokal SQLite; setiap pemakaian membuka koneksinya sendiri. */
class AppDatabase(private val url: String) {

    /**
     * busy_timeout 5000 makes SQLite wait up to five seconds for a lock held by another connection
     * instead of failing at once; use closes the connection even if blok throws.
     */
    fun <T> pakai(blok: (Connection) -> T): T =
        DriverManager.getConnection(url, Properties().apply { setProperty("busy_timeout", "5000") }).use(blok)

    /** Menjalankan [blok] dalam satu transaksi: semua tersimpan atau tidak sama sekali. */
    fun <T> transaksi(blok: (Connection) -> T): T = pakai { c ->
        c.autoCommit = false
        try {
            // Commits only after blok returns; any Exception rolls back and is rethrown, after
            // which pakai closes the connection.
            blok(c).also { c.commit() }
        } catch (e: Exception) {
            c.rollback()
            throw e
        }
    }

    fun bilyetGiroDao() = BilyetGiroDao(this)
}

object DatabaseHelper {
    /** File database dari system property `keikopos.db`, bawaan `~/keikopos.db`; skema dibuat saat dibuka. */
    val database: AppDatabase by lazy {
        val file = System.getProperty("keikopos.db") ?: File(System.getProperty("user.home"), "keikopos.db").path
        AppDatabase("jdbc:sqlite:$file").also { db ->
            val skema = DatabaseHelper::class.java.getResource("/db/skema.sql")!!.readText()
            db.pakai { c ->
                c.createStatement().use { st ->
                    skema.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
                        .split(';').filter { it.isNotBlank() }.forEach { st.execute(it) }
                }
            }
        }
    }
}

/** Menjalankan perintah ubah dengan nilai sebagai parameter. */
fun Connection.ubah(sql: String, vararg nilai: Any?): Int =
    prepareStatement(sql).use { ps -> nilai.forEachIndexed { i, v -> ps.setObject(i + 1, v) }; ps.executeUpdate() }

/** Menjalankan query dengan nilai sebagai parameter dan memetakan setiap baris. */
fun <T> Connection.daftar(sql: String, vararg nilai: Any?, baris: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { ps ->
        nilai.forEachIndexed { i, v -> ps.setObject(i + 1, v) }
        // All rows are mapped into a list before the result set closes; no rows gives an empty
        // list.
        ps.executeQuery().use { rs -> buildList { while (rs.next()) add(baris(rs)) } }
    }

/** Nilai REAL yang boleh NULL. */
fun ResultSet.getDoubleOrNull(kolom: String): Double? = getDouble(kolom).takeUnless { wasNull() }

class BilyetGiroDao(private val db: AppDatabase) {
    fun upsert(bg: BilyetGiroEntity) {
        db.pakai {
            // Seventeen values bind in column order; INSERT OR REPLACE deletes any row that
            // conflicts on a unique constraint before inserting.
            it.ubah(
                "INSERT OR REPLACE INTO bilyet_giro (id, no_bg, tanggal, jatuh_tempo, tipe, sumber, nilai, bank, nama_penulis, " +
                    "no_trx, keterangan, status, user_id, created_at, is_synced, is_deleted, updated_at) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                bg.id, bg.noBG, bg.tanggal, bg.jatuhTempo, bg.tipe, bg.sumber, bg.nilai, bg.bank, bg.namaPenulis,
                bg.noTrx, bg.keterangan, bg.status, bg.userId, bg.createdAt, bg.isSynced, bg.isDeleted, bg.updatedAt
            )
        }
    }
}
