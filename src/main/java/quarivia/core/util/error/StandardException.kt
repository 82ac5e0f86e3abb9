package quarivia.core.util.error

/**
 * A failure with details fit to show the user.
 */
open class StandardException(val details: String?) : Exception(details)

/**
 * The server could not be reached.
 */
class UnavailableException(details: String?) : StandardException(details)
