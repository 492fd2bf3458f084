/*
 * Builds every repository once over the same local database and hands them out as fields, so all
 * screens share these instances.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.AppDatabase

/** Menyerahkan repository yang dipakai layar; semuanya bekerja pada database lokal. */
class RepositorySwitcher(database: AppDatabase) {
    val beliRepository = BeliRepository(database)
    val jualRepository = JualRepository(database)
    /**
     * The payment repositories get the invoice repositories built above, so payments shift the
     * same invoice tables that those repositories list. hutangRepository and piutangRepository
     * simply return these local instances.
     */
    val localHutangRepository = HutangRepository(database, beliRepository)
    val hutangRepository get() = localHutangRepository
    val localPiutangRepository = PiutangRepository(database, jualRepository)
    val piutangRepository get() = localPiutangRepository
    val customerRepository = CustomerRepository(database)
    val supplierRepository = SupplierRepository(database)
    val userRepository = UserRepository(database)
    val hakAksesRepository = HakAksesRepository(database)
    val coARepository = CoARepository(database)
    val biayaOperasionalRepository = BiayaOperasionalRepository(database)
}
