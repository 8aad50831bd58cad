/*
 * These tests check household management in the account sheet against StubServers. ownerInvites
 * seeds the household first: the owner Анна Петрова invites Boris through the app's
 * DalritorApiClient with the given rights, and Boris joins. The app then signs in as the owner by
 * default, or as Boris where his name and e-mail are passed. Results are read from three places:
 * the screen, the StubServers.requests log, and membersSeenBy, which asks the server for the
 * owner's view of the members.
 */
package com.dalritor.app.serverjobs

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.dalritor.app.data.api.DalritorApiClient
import com.dalritor.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 10–15: the household in the account sheet, owner and member side. */
class HouseholdJobsTest : ServerJobTest() {
    /**
     * Requests are logged as "METHOD url", so this base is prefixed with a method when searching
     * the log.
     */
    private val api = "https://api.backend.example/dalritor/v1/household"

    /**
     * ids is the (user id, token) pair from registration, sent as the session for a GET of the
     * household.
     */
    private fun membersSeenBy(ids: Pair<String, String>) =
        DalritorApiClient.request("household", "GET", ids.first, ids.second).getJSONArray("members")

    private fun toggle(title: String) = switchOf(title).performClick()

    @Test
    fun loadHouseholdMembersAndOwnPermissions() {
        ownerInvites("boris@example.com", add = true, edit = true, delete = false)
        signInFromWelcome()
        openAccountSheet()
        waitText("Борис Иванов")
        assertTrue(has("boris@example.com · участник"))
        assertTrue(has("Пригласить участника"))
        // The switch shows Boris's seeded can_edit = true, as the owner sees him.
        switchOf("Изменять").assertIsOn()
    }

    @Test
    fun inviteMemberByEmailWithRights() {
        signInFromWelcome()
        openAccountSheet()
        waitText("Пригласить участника")
        // onNode needs exactly one editable field on screen. The scroll brings the invite field
        // into view below the member list.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("vera@example.com")
        toggle("Может удалять")
        tap("Пригласить")
        waitText("Приглашение отправлено: vera@example.com")
        waitText("vera@example.com · участник · приглашён")
        // The new invitee's row carries can_delete from the "Может удалять" toggle above.
        switchOf("Удалять").assertIsOn()
        assertTrue("POST $api/invite" in StubServers.requests)
    }

    @Test
    fun changeMemberRights() {
        val owner = ownerInvites("boris@example.com", add = true, edit = true, delete = false)
        signInFromWelcome()
        openAccountSheet()
        waitText("Борис Иванов")
        toggle("Удалять")
        // The change must go through three layers in turn: a PATCH to a member, the server's
        // stored flag, then the app's member list.
        eventually(8_000) { StubServers.requests.any { it.startsWith("PATCH $api/members/") } }
        // Index 1 is Boris, because the owner's entry is created first when the household is made.
        eventually(8_000) { membersSeenBy(owner).getJSONObject(1).getBoolean("can_delete") }
        eventually { auth.members.value.single { it.role != "owner" }.canDelete }
        switchOf("Удалять").assertIsOn()
    }

    @Test
    fun removeMember() {
        val owner = ownerInvites("boris@example.com", add = true, edit = true, delete = false)
        signInFromWelcome()
        openAccountSheet()
        waitText("Борис Иванов")
        tap("Удалить из семьи")
        waitGone("Борис Иванов")
        // After removal, only the owner is left in the server's list.
        assertEquals(1, membersSeenBy(owner).length())
    }

    @Test
    fun leaveHousehold() {
        val owner = ownerInvites("boris@example.com", add = true, edit = true, delete = false)
        // Here the app signs in as Boris, the member, not as the owner.
        signInFromWelcome("Борис Иванов", "boris@example.com")
        openAccountSheet()
        tap("Покинуть семью")
        waitText("Вы покинули семью")
        assertEquals(1, membersSeenBy(owner).length())
        // After leaving, Boris's next household load gives him a household of his own as owner, so
        // the invite form appears.
        waitText("Пригласить участника")
    }

    @Test
    fun memberWithoutRightsIsRefusedChanges() {
        ownerInvites("boris@example.com", add = false, edit = false, delete = false)
        signInFromWelcome("Борис Иванов", "boris@example.com")
        // With no rights seeded, the add button is hidden and the sheet reads as view-only.
        assertFalse(auth.canAdd)
        assertFalse(has("Потратил сегодня"))
        openAccountSheet()
        waitText("только просмотр")
        assertFalse(has("Пригласить участника"))
    }
}
