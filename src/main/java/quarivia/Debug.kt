package quarivia

/**
 * True when started with -Dquarivia.debug=true.
 */
val isDebugMode: Boolean
    get() = System.getProperty("quarivia.debug") == "true"
