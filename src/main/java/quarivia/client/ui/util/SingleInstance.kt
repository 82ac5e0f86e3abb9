package quarivia.client.ui.util

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.nio.file.Path

import org.slf4j.LoggerFactory

/**
 * Ensures only one Quarivia client runs per user.
 *
 * The first instance starts listening on a Unix domain socket inside the application data
 * directory. A second instance connects to the socket and asks the running instance to show its
 * window.
 */
object SingleInstance {
  private val log = LoggerFactory.getLogger(SingleInstance::class.java.name)

  private const val socketFileName = "instance.sock"
  private const val showCommand = "SHOW"

  fun socketPath(appDataDir: Path): Path = appDataDir.resolve(socketFileName)

  /**
   * Registers this instance as the primary if none is running yet. Returns null if another
   * instance already owns the window.
   */
  fun acquire(appDataDir: Path): Primary? {
    val socketPath = socketPath(appDataDir)
    val address = UnixDomainSocketAddress.of(socketPath)

    // A connect succeeds only while a live instance is listening. In that case this instance sends
    // SHOW and stays secondary.
    val runningInstance = connect(address)
    if (runningInstance != null) {
      runningInstance.use { requestWindow(it) }
      return null
    }

    // Nothing answered: whatever is at the path is a leftover from a crashed instance.
    Files.deleteIfExists(socketPath)
    val serverChannel = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
    // Binding creates the socket file and fails if the path already exists.
    serverChannel.bind(address)
    log.debug("Listening for other instances on {}", socketPath)

    val primary = Primary(serverChannel, socketPath)
    primary.startListening()
    return primary
  }

  class Primary internal constructor(
    private val serverChannel: ServerSocketChannel,
    private val socketPath: Path,
  ) : AutoCloseable {
    /**
     * This is written by another thread and read on the accept thread. While it is null, SHOW
     * requests are logged and dropped.
     */
    @Volatile
    var showWindow: (() -> Unit)? = null

    internal fun startListening() {
      Thread(::acceptLoop, "single-instance").apply {
        // A daemon thread, so listening never keeps the JVM alive.
        isDaemon = true
        start()
      }
    }

    private fun acceptLoop() {
      while (serverChannel.isOpen) {
        try {
          serverChannel.accept().use { handle(it) }
        } catch (e: ClosedChannelException) {
          return
        } catch (e: IOException) {
          log.warn("Failed to serve another instance", e)
        }
      }
    }

    private fun handle(channel: SocketChannel) {
      // A single read of at most 16 bytes, and SHOW needs 4.
      val buffer = ByteBuffer.allocate(16)
      if (channel.read(buffer) < 0) {
        log.debug("Another instance connected without sending a command")
        return
      }
      val command = String(buffer.array(), 0, buffer.position(), UTF_8)
      when (command) {
        showCommand -> {
          val show = showWindow
          if (show == null) {
            log.warn("Another instance asked for the window, but it cannot be shown yet")
          } else {
            log.info("Another instance asked for the window - opening it")
            // This runs on the single-instance thread, not the UI thread.
            show()
          }
        }
        else -> log.warn("Unknown command from another instance: {}", command)
      }
    }

    override fun close() {
      serverChannel.close()
      // Removing the file lets the next start bind without cleanup.
      Files.deleteIfExists(socketPath)
    }
  }

  /**
   * Returns an open channel that the caller must close, or null when nobody is listening.
   */
  private fun connect(address: UnixDomainSocketAddress): SocketChannel? {
    val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
    return try {
      channel.connect(address)
      channel
    } catch (e: IOException) {
      log.debug("No instance answered at {}: {}", address.path, e.toString())
      channel.close()
      null
    }
  }

  private fun requestWindow(runningInstance: SocketChannel) {
    // A failed write is only logged, and acquire still returns null.
    try {
      runningInstance.write(ByteBuffer.wrap(showCommand.toByteArray(UTF_8)))
    } catch (e: IOException) {
      log.warn("Could not ask the running instance to show its window", e)
    }
  }
}
