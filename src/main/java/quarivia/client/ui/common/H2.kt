/*
 * Draws a second-level heading as Text at 20sp with semi-bold weight, smaller than H1's 30sp.
 */
package quarivia.client.ui.common

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun H2(text: String) {
    Text(text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
}
