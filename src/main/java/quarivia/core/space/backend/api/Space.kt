/*
 * A space record as read from the server's JSON.
 */
package quarivia.core.space.backend.api

data class Space(
    val id: Int,
    val ownerId: Int,
    val init: Boolean,
    val active: Boolean,
    val key: String,
    val version: Int,
    val deletedAt: Long?,
)
