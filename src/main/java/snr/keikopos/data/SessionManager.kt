package snr.keikopos.data

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.daftar
import snr.keikopos.db.entities.HakAksesEntity

/**
 * Sesi user. Program ini tidak punya layar login: user adalah yang disebut system property
 * `keikopos.user`, atau pengaturan `keikopos.user` bila property itu tidak diisi.
 */
class SessionManager {
    /**
     * The system property wins over the stored setting, and the result is never null.
     */
    fun getUserId(): String =
        System.getProperty("keikopos.user") ?: AppSettingService().getItem("keikopos.user") ?: ""

    /** Hak akses level user sesi ini; null bila user atau levelnya tidak dikenal. */
    fun getCurrentHakAkses(): HakAksesEntity? = DatabaseHelper.database.pakai {
        // Soft-deleted users match no row, so they get null. If several rows match, the first is
        // used.
        it.daftar(
            "SELECT h.level, h.izin FROM users u JOIN hak_akses h ON h.level = u.level WHERE u.user_id = ? AND u.is_deleted = 0",
            getUserId()
        ) { rs -> HakAksesEntity(rs.getString(1), rs.getString(2)) }
    }.firstOrNull()
}
