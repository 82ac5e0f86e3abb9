/*
 * Draws a top-level heading as plain Text at 30sp font size.
 */
package quarivia.client.ui.common

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun H1(text: String) {
    Text(text, fontSize = 30.sp)
}
