/*
 * Checks how DalritorApiClient turns failures into DalritorApiException messages when talking to
 * the servers run by StubServers. failure returns the thrown message and fails the test if nothing
 * is thrown. The cases cover a session that was never issued, an error status with a server
 * message, and a body that reports success false.
 */
package com.dalritor.app.rules

import com.dalritor.app.data.api.DalritorApiClient
import com.dalritor.app.data.api.DalritorApiException
import com.dalritor.stubs.StubLogin
import com.dalritor.stubs.StubServers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** DalritorApiClient's error mapping against the household stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiClientErrorTest {
    @Before fun stubs() {
        // Reset runs before each test, so users and households registered by an earlier test are
        // cleared.
        StubServers.start()
        StubServers.reset()
    }

    private fun failure(block: () -> Unit) = assertThrows(DalritorApiException::class.java, block).message

    @Test
    fun unknownSessionIsNotAuthorised() {
        // The token "forged" was never issued by a login, so the request is refused as "Не
        // авторизован".
        assertEquals("Не авторизован", failure { DalritorApiClient.request("household", "GET", "1001", "forged") })
    }

    @Test
    fun errorStatusCarriesTheServersMessage() {
        val (owner, ownerToken) = StubLogin.register("Анна", "anna@example.com")
        // The owner invites the address the second user registers with next, so that user joins as
        // a member, not an owner.
        DalritorApiClient.request("household/invite", "POST", owner, ownerToken, JSONObject().put("email", "boris@example.com"))
        val (member, memberToken) = StubLogin.register("Борис", "boris@example.com")

        val message = failure {
            DalritorApiClient.request("household/invite", "POST", member, memberToken, JSONObject().put("email", "vera@example.com"))
        }
        // The exception carries the server's own message, not a generic status text.
        assertEquals("Только владелец может приглашать", message)
    }

    @Test
    fun successFalseInABodyIsRaisedWithItsMessage() {
        val (owner, ownerToken) = StubLogin.register("Анна", "anna@example.com")
        // A real household response and an empty object both pass, so a missing success field is
        // not treated as failure; only an explicit false raises.
        DalritorApiClient.ensureSuccess(DalritorApiClient.request("household", "GET", owner, ownerToken))
        DalritorApiClient.ensureSuccess(JSONObject())

        assertEquals("Семья не найдена", failure {
            DalritorApiClient.ensureSuccess(JSONObject().put("success", false).put("message", "Семья не найдена"))
        })
    }
}
