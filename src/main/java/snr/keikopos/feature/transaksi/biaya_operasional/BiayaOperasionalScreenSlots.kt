/*
 * Holds fixed composable slots for the BiayaOperasional screen: an 18dp search icon and a help
 * button keyed to "Biaya Operasional".
 */
package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import snr.keikopos.feature.help.HelpButton

internal object BiayaOperasionalScreenSlots {
  val searchIcon: @Composable () -> Unit = @Composable {
    // A null contentDescription marks the icon as decorative for accessibility services.
    Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
  }

  /**
   * The RowScope receiver lets it fill a row-based action slot.
   */
  val helpAction: @Composable RowScope.() -> Unit = @Composable {
    HelpButton(screen = "Biaya Operasional")
  }
}
