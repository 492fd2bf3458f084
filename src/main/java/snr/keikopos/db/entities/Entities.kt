/*
 * Plain row types for bilyet giro, uang muka supplier and users, plus a level's permission list
 * with a case-insensitive name lookup.
 */
package snr.keikopos.db.entities

/**
 * Only namaPenulis, keterangan and isDeleted have defaults; every other field must be passed.
 */
data class BilyetGiroEntity(
    val id: String,
    val noBG: String,
    val tanggal: String,
    val jatuhTempo: String,
    val tipe: String,
    val sumber: String,
    val nilai: Double,
    val bank: String,
    val namaPenulis: String? = null,
    val noTrx: String?,
    val keterangan: String? = null,
    val status: String,
    val userId: String?,
    val createdAt: Long,
    val isSynced: Int,
    val isDeleted: Int = 0,
    val updatedAt: Long?
)

data class UangMukaSupplierEntity(
    val id: String,
    val supplier: String,
    val namaSupplier: String?,
    val tanggal: String,
    val jumlah: Double,
    val sudahDigunakan: Double,
    val sisa: Double,
    val metodeBayar: String,
    val noTrx: String?,
    val noRef: String?,
    val keterangan: String?,
    val userId: String?,
    val isDeleted: Int
) {
    /** Lunas bila sisa tinggal pembulatan (<= 0,005). */
    val lunas: Boolean get() = sisa <= 0.005
}

data class UserEntity(
    val id: String,
    val userId: String,
    val userName: String,
    val password: String,
    val level: String?,
    val rowVersion: Long,
    val isDeleted: Int
)

/** Hak akses satu level user; [izin] berisi nama-nama izin dipisah koma. */
data class HakAksesEntity(val level: String, val izin: String)

/**
 * Each comma-separated name is trimmed and compared ignoring case, so izin "Editing, Hapus"
 * matches "editing" and "HAPUS" but not "Edit".
 */
fun HakAksesEntity.hasPermission(nama: String): Boolean =
    izin.split(',').any { it.trim().equals(nama, ignoreCase = true) }
