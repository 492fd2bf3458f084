/*
 * Plain data holders passed between the repositories and the screens, with no logic beyond one
 * conversion. The payment models mirror the shared payment-table columns: the repositories write
 * their fields out in column order and read them back by column name. Nullable fields map to
 * nullable columns, and isDeleted is stored as 1 or 0.
 */
package snr.keikopos.models

import snr.keikopos.db.entities.UserEntity

/** Satu pembayaran hutang ke supplier. */
data class HutangModel(
    val id: String = "",
    val trxNo: String = "",
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val beliId: String? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val user: String? = null,
    val isDeleted: Boolean = false
)

/** Satu penerimaan piutang dari customer. */
data class PiutangModel(
    val id: String = "",
    val trxNo: String = "",
    val dateTrx: String? = null,
    val customerKode: String? = null,
    val customer: String? = null,
    val jualId: String? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val keterangan: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val createBy: String? = null,
    val isDeleted: Boolean = false
)

/**
 * saldo is the partner's running balance, which each payment save, delete or restore shifts. The
 * repository readers fill it with getDouble, so a SQL NULL arrives as 0.0, not null.
 */
data class SupplierModel(val kode: String, val nama: String, val saldo: Double? = null)

data class CustomerModel(val kode: String, val nama: String, val saldo: Double? = null)

/** Kepala faktur pembelian (nota dari supplier). */
data class BeliHeadModel(val id: String, val noNota: String?, val tanggal: String?, val sisaFaktur: Double?)

/** Kepala faktur penjualan (nota ke customer). */
data class JualHeadModel(val id: String, val noNota: String?, val tanggal: String?, val sisaFaktur: Double?)

/**
 * One operating-expense row. isDeleted is true only when the is_deleted column equals 1, and
 * jumlah, tunai and nonTunai stay null when their columns are NULL.
 */
data class BiayaOperasionalModel(
    val id: String,
    val noTrx: String?,
    val tanggal: String?,
    val namaBiaya: String?,
    val kodeAkun: String?,
    val jumlah: Double?,
    val tunai: Double?,
    val nonTunai: Double?,
    val bank: String?,
    val keterangan: String?,
    val lokasi: String?,
    val userId: String?,
    val isDeleted: Boolean
)

/**
 * isDeleted stays an Int here, unlike the Boolean flags in the other models, and is passed to the
 * entity unchanged.
 */
data class UserModel(
    val id: String,
    val userId: String,
    val userName: String,
    val password: String,
    val level: String?,
    val rowVersion: Long,
    val isDeleted: Int
)

/**
 * Arguments go to UserEntity by position, so this order has to follow that constructor's parameter
 * order.
 */
fun UserModel.toEntity(): UserEntity = UserEntity(id, userId, userName, password, level, rowVersion, isDeleted)
