/*
 * OKAY after any server answer, UNREACHABLE after an I/O failure.
 */
package quarivia.core.rpc.client

enum class ApiState {
    OKAY,
    UNREACHABLE
}
