/*
 * Entry point of the desktop client: any command-line argument selects CLI mode, otherwise the
 * graphical WorldController runs. It sets up logging in the app data folder and makes sure only
 * one process holds that folder. It fails when stored credentials match the configured test user,
 * then runs the CLI or UI inside a context that is closed afterwards. A shutdown hook waits on a
 * latch that the finally block releases.
 */
package quarivia.client.ui

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import quarivia.isDebugMode
import quarivia.client.cli.ClientCli
import quarivia.client.ui.util.ErrorReporter
import quarivia.client.ui.util.SingleInstance
import quarivia.client.util.HostInfo
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext
import quarivia.core.jvm.logging.JvmLogEventProcessor

public fun main(args: Array<String>) {
    val cliMode = args.isNotEmpty()

    val appDataFolder = AppDataFolder.createDefault()

    // The latch is counted down only in finally, so a JVM shutdown pauses until cleanup ends or 3
    // seconds pass.
    val shutdownLatch = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(
        Thread {
            // Give the main thread up to 3 seconds to finish its graceful shutdown.
            shutdownLatch.await(3, TimeUnit.SECONDS)
        },
    )

    // Only CLI runs outside debug mode get the simplified console output.
    val simplifiedCliOutput = cliMode && !isDebugMode
    JvmLogEventProcessor.setInstance(JvmLogEventProcessor(appDataFolder.logDir, simplifiedCliOutput))
    val log = LoggerFactory.getLogger("quarivia.client.ui.desktop")

    var singleInstance: SingleInstance.Primary? = null
    try {
        for (it in HostInfo.clientInfos) {
            log.debug(it)
        }
        System.setProperty("kotlinx.coroutines.debug", "on") // This makes stack traces of coroutines more useful.
        System.setProperty("io.netty.processId", "0")

        singleInstance = SingleInstance.acquire(appDataFolder.dir)
        // A null result means another process holds the folder. Returning here still runs finally,
        // which releases the latch.
        if (singleInstance == null) {
            log.info("Another instance holds ${appDataFolder.dir} - exiting")
            if (cliMode) {
                System.err.println("Another Quarivia instance is running and holds ${appDataFolder.dir} - stop it first")
            }
            return
        }

        CloudAppContext(appDataFolder).use { appContext: CloudAppContext ->
            runBlocking {
                val credentials = appContext.credentialStore.getLoginCredentialsOrNull()
                if (credentials != null) {
                    if (credentials.email == appContext.applicationProperties.getTestUserOrNull()) {
                        // The catch block handles this: the UI shows an error report and the CLI
                        // only logs.
                        throw Exception("Running with test user. Probably not what you want")
                    }
                }
            }

            if (cliMode) {
                ClientCli.execute(appContext, args)
            } else {
                runBlocking {
                    val controller = WorldController(singleInstance = singleInstance)
                    controller.run(appContext)
                }
            }
        }
    } catch (e: Throwable) {
        log.error("Application failed", e)
        if (!cliMode) {
            ErrorReporter.showErrorReport(e)
        }
    } finally {
        log.debug("Graceful shutdown")
        // The latch is counted down last, after the lock and the logger are released.
        singleInstance?.close()
        JvmLogEventProcessor.shutdown()
        shutdownLatch.countDown()
    }
}
