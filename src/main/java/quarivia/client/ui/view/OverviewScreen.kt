/*
 * Renders the main screen: a Scaffold with a top bar, a side drawer, a bottom warning bar, an add
 * button and the list of sync connections. All data arrives as parameters. User actions leave
 * through the dispatcher or through the suspend helpers toggleSyncConnection and
 * deleteSyncConnection, which are launched in a coroutine scope tied to this composition. Two
 * pieces of local state drive the confirmation dialogs drawn after the Scaffold: the connection
 * pending deletion and a shutdown flag. When apiState is UNREACHABLE, the list and the add button
 * give way to OfflineView.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.DrawerValue
import androidx.compose.material.ExtendedFloatingActionButton
import androidx.compose.material.IconButton
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.rememberDrawerState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import quarivia.client.ui.action.requestShutdown
import quarivia.client.ui.action.setActiveScreen
import quarivia.client.ui.common.H1
import quarivia.client.ui.common.H2
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.util.preview
import quarivia.client.util.HostInfo
import quarivia.core.rpc.client.ApiState

/**
 * A top-level private val is evaluated once when the file's class is initialised, so the drawer
 * lists the same strings on every recomposition; each entry becomes one Text line.
 */
private val versionInfos = HostInfo.clientInfos

@Composable
fun OverviewScreen(
    syncConnections: List<SyncConnectionState>,
    trayIconWorking: Boolean,
    apiState: ApiState,
    dispatcher: Dispatcher
) {
    // The drawer starts closed. Passing this same drawerState into the scaffold state means the
    // menu button's open() acts on the drawer the Scaffold actually shows.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)

    val scaffoldState = rememberScaffoldState(
        drawerState = drawerState
    )

    // Coroutines started from click handlers run in this scope and are cancelled when
    // OverviewScreen leaves the composition, including a toggle or delete that is still in flight.
    val scope = rememberCoroutineScope()

    // The State object is kept, not only the delegate, because deleteSyncConnection receives it
    // and writes null into it itself. The delegate on the next line reads and writes the same
    // state, so either path closes the dialog.
    val confirmDeleteState = remember { mutableStateOf<SyncConnectionState?>(null) }
    var confirmDelete by confirmDeleteState
    // Holds true while the shutdown confirmation is showing; remember keeps the value across
    // recompositions.
    var confirmShutdown by remember { mutableStateOf(false) }

    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopAppBar(
                title = {
                    Text("Overview")
                },
                navigationIcon = {
                    IconButton(onClick = {
                        scope.launch {
                            // open() is a suspend function that animates the drawer, which is why
                            // it runs inside scope.launch rather than directly in onClick.
                            scaffoldState.drawerState.open()
                        }
                    }) {
                        Icon(imageVector = Icons.Default.Menu, contentDescription = "Menu")
                    }
                })
        },
        bottomBar = {
            Column {
                // When the tray icon works, the bottom bar is an empty Column and takes no visible
                // space.
                if (!trayIconWorking) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(4.dp),
                        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top
                    ) {
                        Icon(imageVector = Icons.Default.Warning, contentDescription = null)

                        Text(text = "The tray icon is not working - app cannot run in background")
                    }
                }
            }
        },
        floatingActionButton = {
            if (apiState != ApiState.UNREACHABLE) {
                // Shown for every apiState except UNREACHABLE, the same condition that chooses
                // between the list and OfflineView in content.
                ExtendedFloatingActionButton(
                    text = {
                        Text(text = "Add project")
                    },
                    onClick = {
                        dispatcher.setActiveScreen(ActiveScreen.ADD_SYNC_CON)
                    },
                    icon = {
                        Icon(imageVector = Icons.Default.Add, contentDescription = null)
                    }
                )
            }
        },
        drawerContent = {
            Column(
                modifier = Modifier.width(300.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                H1("Main menu")

                Column {
                    Text("Feedback", fontWeight = FontWeight.Bold)
                    Text("Do you have feedback for us? Please email us to support@feedback.example")
                }

                Column {
                    Text("Version", fontWeight = FontWeight.Bold)
                    for (versionInfo in versionInfos) {
                        Text(versionInfo)
                    }
                }

                // In the full-height drawer Column, the weighted Spacer absorbs all leftover
                // height, which pushes the close button to the bottom edge.
                Spacer(Modifier.weight(1f))

                // This only raises the shutdown flag; nothing is requested until the dialog's
                // confirm button is pressed.
                Button(
                    modifier = Modifier.align(Alignment.Start).padding(12.dp),
                    onClick = {
                        confirmShutdown = true
                    }) {
                    Text("Close app completely")
                }
            }
        },
        content = {
            if (apiState != ApiState.UNREACHABLE) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    // withIndex supplies each row's position, which the divider check below needs.
                    for (indexedSyncCon in syncConnections.withIndex()) {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            Switch(
                                checked = indexedSyncCon.value.syncConnection.enabled,
                                onCheckedChange = {
                                    scope.launch {
                                        // The new checked value passed to the lambda is ignored,
                                        // and the whole state goes to toggleSyncConnection. The switch
                                        // is bound to syncConnection.enabled, so it only changes
                                        // position once an updated syncConnections list arrives.
                                        toggleSyncConnection(dispatcher, indexedSyncCon.value)
                                    }
                                }
                            )

                            // weight(1f) lets the text column fill the space between the switch
                            // and the delete button, keeping the delete icon at the row's right
                            // end.
                            Column(
                                modifier = Modifier.weight(1f).padding(4.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // title
                                H2(text = "${indexedSyncCon.value.syncConnection.localDir}")

                                // status
                                Text(
                                    text = indexedSyncCon.value.status
                                )

                                // remote space path
                                if (indexedSyncCon.value.syncConnection.spaceDir.isNotEmpty()) {
                                    // When spaceDir is empty, the remote path line is omitted
                                    // entirely rather than shown blank.
                                    Text(
                                        text = "Remote path: ${indexedSyncCon.value.syncConnection.spaceDir}"
                                    )
                                }

                                // selection, shown only when it differs from the default pattern
                                if (indexedSyncCon.value.syncConnection.selection != "+**,-.**,-**/.**,-**/*.tmp") {
                                    Text(
                                        text = "Selection: ${indexedSyncCon.value.syncConnection.selection}"
                                    )
                                }
                            }

                            // A click only stores this row's state in confirmDelete, which opens
                            // the dialog below; nothing is deleted yet.
                            IconButton(onClick = {
                                confirmDelete = indexedSyncCon.value
                            }) {
                                Icon(
                                    imageVector = Icons.Default.Delete,
                                    contentDescription = "Delete"
                                )
                            }
                        }

                        // Dividers go only between rows. With three connections, indexes 0 and 1
                        // pass index < 2 and get a divider, while index 2 does not. An empty list
                        // never enters the loop.
                        if (indexedSyncCon.index < syncConnections.size - 1) {
                            Divider()
                        }
                    }
                }
            } else {
                // In the offline branch the whole list is replaced, so no switches or delete
                // buttons can be used.
                OfflineView(dispatcher = dispatcher)
            }
        }
    )

    // The dialog is placed after the Scaffold so it draws above it. let captures the current value
    // as syncCon, so the text and the delete call refer to that connection. The dialog stays up
    // while confirmDelete is non-null, and dismissing or cancelling just resets it to null without
    // dispatching anything.
    confirmDelete?.let { syncCon ->
        AlertDialog(
            modifier = Modifier.width(300.dp),
            onDismissRequest = {
                confirmDelete = null
            },
            title = {
                Text("Delete sync connection")
            },
            text = {
                Text(
                    text = "Are you sure you want to delete the sync connection for ${syncCon.syncConnection.localDir}?"
                )
            },
            dismissButton = {
                Button(
                    onClick = {
                        confirmDelete = null
                    }
                ) {
                    Text("Cancel")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // deleteSyncConnection clears confirmDelete only after the delete
                            // returns, so the dialog stays open while it is in progress.
                            deleteSyncConnection(dispatcher, syncCon, confirmDeleteState)
                        }
                    }
                ) {
                    Text(text = "Remove it")
                }
            }
        )
    }

    if (confirmShutdown) {
        // Shown while confirmShutdown is true. Dismiss and Cancel only clear the flag.
        AlertDialog(
            modifier = Modifier.width(300.dp),
            onDismissRequest = {
                confirmShutdown = false
            },
            title = {
                Text("Close app")
            },
            text = {
                Text("Are you sure you want to close the app completely?")
            },
            dismissButton = {
                Button(
                    onClick = {
                        confirmShutdown = false
                    }
                ) {
                    Text("Cancel")
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmShutdown = false

                        dispatcher.requestShutdown()
                    }
                ) {
                    Text(text = "Close app")
                }
            }
        )
    }
}

/**
 * Previews the screen in its most restricted state. The empty list means no rows, trayIconWorking
 * false shows the warning bar, and UNREACHABLE hides the add button and shows OfflineView, all
 * with a freshly built Dispatcher.
 */
fun main() = preview {
    OverviewScreen(
        syncConnections = emptyList(),
        trayIconWorking = false,
        apiState = ApiState.UNREACHABLE,
        dispatcher = Dispatcher()
    )
}
