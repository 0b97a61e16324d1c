package website.finhub.finhot

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Composable lambdas that capture nothing, held once so they aren't
 * reallocated on every recomposition.
 */
internal object RootContent {
    /** App content: [FinHOTApp] driven by the [FinHOTModel] view model. */
    val mainContent: @Composable () -> Unit = {
        FinHOTApp(model = viewModel<FinHOTModel>())
    }

    /**
     * Root composable wrapping [mainContent] in Material3 with the FinHOT
     * color scheme (following the system dark setting) and reading
     * typography. Tokens not set here keep the Material3 defaults.
     */
    val themeContent: @Composable () -> Unit = {
        MaterialTheme(
            colorScheme = if (isSystemInDarkTheme()) {
                // Background and surface share one near-black, so raised areas are told apart only
                // by surfaceContainer and surfaceContainerHigh, each a step lighter.
                darkColorScheme(
                    primary = Color(0xFF80CED3),
                    onPrimary = Color.Black,
                    secondaryContainer = Color(0xFF153A3E),
                    background = Color(0xFF101012),
                    surface = Color(0xFF101012),
                    onSurface = Color(0xFFF5F5F7),
                    onSurfaceVariant = Color(0xFFB3B3BA),
                    outlineVariant = Color(0xFF36363B),
                    surfaceContainer = Color(0xFF232326),
                    surfaceContainerHigh = Color(0xFF323236),
                )
            } else {
                // Mirrors the dark scheme: white background and surface, with the container tokens
                // stepping darker (F1F1F4, then E8E8EC) instead of lighter.
                lightColorScheme(
                    primary = Color(0xFF176B75),
                    onPrimary = Color.White,
                    secondaryContainer = Color(0xFFE4F1F2),
                    background = Color.White,
                    surface = Color.White,
                    onSurface = Color(0xFF19191C),
                    onSurfaceVariant = Color(0xFF63636B),
                    outlineVariant = Color(0xFFDEDEE3),
                    surfaceContainer = Color(0xFFF1F1F4),
                    surfaceContainerHigh = Color(0xFFE8E8EC),
                )
            },
            typography = readingTypography,
            content = mainContent,
        )
    }
}

/** The app's root: [RootContent.themeContent]. */
@Composable
fun FinHOTRoot() = RootContent.themeContent()
