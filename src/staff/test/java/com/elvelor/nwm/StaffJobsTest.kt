package com.elvelor.nwm

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffJobsTest {
    @get:Rule val standIn = StandInRule()

    @Test fun s1SignInLoadsTheUsersData() {
        val model = NwmViewModel(ApplicationProvider.getApplicationContext())
        model.login("site-demo", "admin", "admin123")
        val state = model.awaitState { !it.loading && (it.error != null || it.tariffs.isNotEmpty()) }
        assertNull(state.error)
        assertEquals("admin", state.user?.username)
        assertEquals("ADMIN", state.user?.role)
        assertEquals("site-demo", state.organizationSlug)
        assertEquals(listOf("C1003", "C1002", "C1001"), state.clients.map { it.clientCode })
        assertEquals(3, state.siteClientTotal)
        assertEquals(listOf("1 heure", "1 jour", "1 semaine", "1 mois"), state.tariffs.map { it.nom })
        assertEquals(listOf("C1001", "C1003", "C1002"), state.recharges.map { it.clientCode })
        assertEquals(3, state.rechargeTotal)
        assertEquals(4200.0, state.historyFilteredAmount, 0.0)
        assertEquals(listOf(LocalDate.now().toString()), state.dailySales.map { it.date })
    }
}
