package quarivia.core.space.frontend

import quarivia.core.rpc.client.ApiClient
import quarivia.core.space.backend.api.Space

/**
 * The user's spaces, through the server with the stored session.
 */
class SpaceFrontendService(private val apiClient: ApiClient) {
    suspend fun listSpaces(): List<Space> = apiClient.call("GET", "/spaces")

    suspend fun createSpace(active: Boolean, init: Boolean): Space =
        apiClient.call("POST", "/spaces", mapOf("active" to active, "init" to init))

    /**
     * Throws StandardException for an unknown id.
     */
    suspend fun loadSpace(spaceId: Int): Space = apiClient.call("GET", "/spaces/$spaceId")
}
