/*
 * Holds the spaces of an account; dummy builds a state with one fixed Space for placeholder use.
 */
package quarivia.client.ui.state

import quarivia.core.space.backend.api.Space

class AccountState(
    val spaces: List<Space>
) {
    companion object {
        fun dummy(): AccountState {
            return AccountState(
                listOf(
                    Space(123, 4711, false, true, "123456acbdef", 0, null)
                )
            )
        }
    }
}
