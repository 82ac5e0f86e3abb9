/*
 * Opens the scaffold's drawer as a suspending call, so callers need a coroutine.
 */
package quarivia.client.ui.view

import androidx.compose.material.ScaffoldState

/**
 * Opens the scaffold's drawer.
 */
internal suspend fun openDrawer(scaffoldState: ScaffoldState) {
    scaffoldState.drawerState.open()
}
