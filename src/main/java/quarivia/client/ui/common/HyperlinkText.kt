/*
 * Renders the given text as one underlined span in the theme's primary color inside a Compose
 * ClickableText, whose click handler hands the URL to the AWT Desktop browse call.
 */
package quarivia.client.ui.common

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import java.awt.Desktop
import java.net.URI

// Creates a text that can be clicked,
// opening the Url in the default browser
@Composable
fun HyperlinkText(text: String, url: String) {
    val str = buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = MaterialTheme.colors.primary,
                textDecoration = TextDecoration.Underline
            )
        ) {
            append(text)
        }
    }

    // The click offset is ignored, so a click anywhere on the text opens the same URL;
    // remember(url) keeps one handler until url changes, and nothing happens where Desktop is
    // unsupported.
    ClickableText(
        text = str,
        onClick = remember(url) {
            { offset: Int ->
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(URI.create(url))
                }
            }
        }
    )
}
