package snr.keikopos.hardware

import java.io.File
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager

object PeripheralManager {
    /** Perintah ESC/POS pembuka laci kas: ESC p 0 25 250. */
    private val TENDANG_LACI = byteArrayOf(0x1B, 0x70, 0, 25, 250.toByte())

    /**
     * Membuka laci kas bila pengaturan `cash_drawer_device` menyebut file perangkat dan ada uang
     * tunai yang masuk/keluar; selain itu tidak melakukan apa-apa.
     */
    fun openCashDrawerIfConfigured(tunai: Double, sessionManager: SessionManager) {
        // Zero or negative cash returns first, so payments with no cash never reach the settings
        // lookup or the device.
        if (tunai <= 0.0) return
        val perangkat = AppSettingService().getItem("cash_drawer_device")?.takeIf { it.isNotBlank() } ?: return
        // Each call appends the raw command bytes to the configured device file, so every
        // qualifying payment sends one kick.
        File(perangkat).appendBytes(TENDANG_LACI)
    }
}
