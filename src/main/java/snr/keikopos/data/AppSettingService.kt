/*
 * Reads and writes text settings by key in the app_setting table, opening a new connection for
 * every call.
 */
package snr.keikopos.data

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.daftar
import snr.keikopos.db.ubah

/** Pengaturan aplikasi (kunci → teks) di tabel `app_setting` database lokal. */
class AppSettingService {
    private val db get() = DatabaseHelper.database

    /**
     * Null when no row has the key; if several rows do, the first one returned wins.
     */
    fun getItem(key: String): String? =
        db.pakai { it.daftar("SELECT value FROM app_setting WHERE key = ?", key) { rs -> rs.getString(1) } }.firstOrNull()

    fun setItem(key: String, value: String) {
        db.pakai { it.ubah("INSERT OR REPLACE INTO app_setting (key, value) VALUES (?, ?)", key, value) }
    }
}
