/*
 * Shows biaya operasional rows a page at a time with search, delete and restore. Search text,
 * page, page size and a reload counter are local state, and any change among them relaunches a
 * single load through the repository whose result replaces the shown page. Delete and restore mark
 * the row through the repository on a coroutine, then bump the counter so the page is loaded
 * again; errors land in galat, shown under the search field.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import snr.keikopos.LocalAppContext
import snr.keikopos.models.BiayaOperasionalModel
import snr.keikopos.shared.repository.PagedResult
import snr.keikopos.util.polaLikeKata

/** Daftar biaya operasional dari tabel lokal, dimuat per halaman; hapus dan pulihkan lunak. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BiayaOperasionalScreen(onBack: () -> Unit) {
    // The repository comes from the AppContext that App provides; composing this screen without
    // that provider throws.
    val repo = LocalAppContext.current.repositorySwitcher.biayaOperasionalRepository
    // Marks launched from this scope are cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    var cari by remember { mutableStateOf("") }
    var halaman by remember { mutableStateOf(1) }
    var perHalaman by remember { mutableStateOf(10) }
    // Used only as an effect key: bumping it reloads the same page with the same filters.
    var muatUlang by remember { mutableStateOf(0) }
    // An empty page is shown until the first load returns.
    var hasil by remember { mutableStateOf(PagedResult<BiayaOperasionalModel>(emptyList(), 1, 0)) }
    var galat by remember { mutableStateOf<String?>(null) }

    // Dimuat ulang setiap kali pencarian, halaman, ukuran halaman berubah atau setelah hapus / pulihkan.
    LaunchedEffect(cari, halaman, perHalaman, muatUlang) {
        // A blank search sends an empty pattern instead of one from polaLikeKata. A failure
        // reported after this effect was cancelled, because a key changed or the screen left, is
        // not shown as an error.
        runCatching { repo.getHalaman(halaman, perHalaman, if (cari.isBlank()) "" else polaLikeKata(cari)) }
            .onSuccess { hasil = it; galat = null }
            .onFailure { if (isActive) galat = "Gagal memuat biaya operasional: ${it.message}" }
    }

    fun tandai(item: BiayaOperasionalModel, hapus: Boolean) {
        scope.launch {
            runCatching { repo.setDihapus(item.id, hapus) }
                .onFailure { galat = "Gagal ${if (hapus) "menghapus" else "memulihkan"}: ${it.message}" }
            // Runs after success or failure, so the list is reloaded either way.
            muatUlang++
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Biaya Operasional") },
            navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") } },
            actions = BiayaOperasionalScreenSlots.helpAction,
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        // Typing also resets to page 1, e.g. on page 4 typing a letter loads page 1 of the
        // filtered list.
        OutlinedTextField(
            cari, { cari = it; halaman = 1 }, Modifier.padding(horizontal = 16.dp).width(480.dp),
            placeholder = { Text("Cari no. transaksi, jenis biaya, keterangan") },
            leadingIcon = BiayaOperasionalScreenSlots.searchIcon, singleLine = true
        )
        galat?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        // Paging lives in this screen: the grid reports page changes through onHalaman, and a new
        // page size resets to page 1.
        BiayaOperasionalDesktopGrid(
            hasil.items.orEmpty(), { tandai(it, true) }, { tandai(it, false) }, Modifier.fillMaxSize().padding(16.dp),
            halamanLuar = halaman, totalLuar = hasil.totalCount, perHalamanLuar = perHalaman,
            onHalaman = { halaman = it }, onPerHalaman = { perHalaman = it; halaman = 1 }
        )
    }
}
