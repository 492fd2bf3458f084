package snr.keikopos.feature.shared

import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.HutangModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PiutangModel

/** Peta id baris riwayat hutang → kepala faktur pembelian yang dibayarnya. */
fun petaFakturHutang(riwayat: List<HutangModel>, headFaktur: List<BeliHeadModel>): Map<String, BeliHeadModel> {
    // On duplicate head ids, the last head wins.
    val perId = headFaktur.associateBy { it.id }
    // Rows whose beliId matches no head are left out of the map.
    return riwayat.mapNotNull { h -> perId[h.beliId]?.let { h.id to it } }.toMap()
}

/** Peta id baris riwayat piutang → kepala faktur penjualan yang dibayarnya. */
fun petaFakturPiutang(riwayat: List<PiutangModel>, headFaktur: List<JualHeadModel>): Map<String, JualHeadModel> {
    val perId = headFaktur.associateBy { it.id }
    // Follows the same rule as petaFakturHutang, matched on jualId.
    return riwayat.mapNotNull { p -> perId[p.jualId]?.let { p.id to it } }.toMap()
}
