package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.ubah
import snr.keikopos.util.DateTimeUtils

/** Catatan galat aplikasi di tabel lokal `app_error_log`. */
object AppErrorLog {
    /** Kegagalan mencatat diabaikan agar pelapor tidak ikut gagal. */
    fun lapor(layer: String, fungsi: String, pesan: String, tipeException: String?) {
        // Every exception is swallowed, including a failed insert, so the caller's own error
        // handling still runs.
        runCatching {
            DatabaseHelper.database.pakai {
                // The timestamp is local clock time in the stored text format.
                it.ubah(
                    "INSERT INTO app_error_log (waktu, layer, fungsi, pesan, tipe_exception) VALUES (?, ?, ?, ?, ?)",
                    DateTimeUtils.getCurrentDateTimeString(), layer, fungsi, pesan, tipeException
                )
            }
        }
    }
}
