/*
 * Provides small shared Compose building blocks: a status badge, a compact icon button and a
 * gradient screen background. The badge and the button both go through one private wrapper that
 * adds a plain tooltip only when tooltip text is given. Sizes and font sizes come from
 * DesktopMetrics, and colors come from the Material theme or from the caller.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import snr.keikopos.theme.StatusRona

/** Membungkus [content] dengan tooltip bila [tooltip] diisi. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DenganTooltip(tooltip: String?, content: @Composable () -> Unit) {
    // With no tooltip text, the content is drawn directly with no TooltipBox around it.
    if (tooltip == null) return content()
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = { PlainTooltip { Text(tooltip) } },
        state = rememberTooltipState(),
        content = content
    )
}

/** Label status kecil berwarna. */
@Composable
fun BadgeBox(text: String, tintColor: Color, tooltip: String? = null, rona: StatusRona? = null) {
    // When rona is given, its ink and bg colors replace tintColor for both the text and the
    // background.
    DenganTooltip(tooltip) {
        // maxLines = 1 keeps each badge on a single line.
        Text(
            text = text,
            color = rona?.ink ?: tintColor,
            fontSize = DesktopMetrics.fsGrid,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            modifier = Modifier
                .background(rona?.bg ?: tintColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp)
        )
    }
}

/** Tombol ikon kecil dengan tooltip opsional. */
@Composable
fun CustomIconButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    color: Color = MaterialTheme.colorScheme.primary,
    ukuran: Dp = DesktopMetrics.ctlHSm,
    tooltip: String? = null
) {
    DenganTooltip(tooltip) {
        // The caller's modifier is kept, and ukuran sets the button's square size.
        IconButton(onClick = onClick, modifier = modifier.size(ukuran)) {
            // The icon is 65% of the button size; with the default 28 dp button, it is 18.2 dp.
            Icon(icon, contentDescription = contentDescription, tint = color, modifier = Modifier.size(ukuran * 0.65f))
        }
    }
}

/** Latar gradasi lembut di belakang setiap layar. */
@Composable
fun CommonGradientBackground(content: @Composable () -> Unit) {
    // The gradient runs from primaryContainer at the top to surface at the bottom.
    val warna = MaterialTheme.colorScheme
    // fillMaxSize makes the gradient cover the whole screen behind the content.
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(warna.primaryContainer, warna.surface)))
    ) { content() }
}
