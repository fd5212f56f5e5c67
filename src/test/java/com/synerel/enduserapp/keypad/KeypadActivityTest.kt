/*
 * Drives KeypadActivity under Robolectric against a StubBackend that serves the sample rules over
 * HTTP on 127.0.0.1. Each test launches through launchKeypad, usually waits with awaitRules, types
 * through the Compose nodes, then checks screen text, the latest toast or dialog, and
 * stub.vouchers. Answers from the activity's network threads only take effect once the main looper
 * runs, which await does while it polls. Some tests replace stub, and the @After stops whichever
 * one is current.
 */
package com.synerel.enduserapp.keypad

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.synerel.enduserapp.stubs.StubBackend
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CompletableFuture
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class KeypadActivityTest {
    /**
     * Empty because ActivityScenario starts the activity; the rule only finds and drives what that
     * activity composes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val sampleRules = File("stubs/rules.json")
    private var stub = StubBackend(sampleRules)
    /**
     * Same yyyy-MM-dd form the screen and stub use, so vouchers from sold fall on the date the
     * stub counts.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @After fun stopStub() = stub.stop()

    /**
     * Later extras overwrite these defaults in the Bundle, so launch("parent_user_id" to 0)
     * replaces the 7.
     */
    private fun launch(vararg extras: Pair<String, Any>) = launchKeypad(stub.baseUrl, bundleOf(
        "sub_user_id" to 11, "sub_user_name" to "Ko Aung", "parent_user_id" to 7,
        "session_id" to 1, "session_name" to "Morning", *extras
    ))

    /**
     * onActivity runs the block on the main thread before returning, so the lateinit is set when
     * read.
     */
    private fun ActivityScenario<KeypadActivity>.activity(): KeypadActivity {
        lateinit var activity: KeypadActivity
        onActivity { activity = it }
        return activity
    }

    /** A sale saved on the backend before or beside this screen's own. */
    private fun sold(subUserId: Int, number: String, amount: Int) = stub.vouchers.add(
        StubBackend.Voucher(stub.vouchers.size + 1, subUserId, 7, 1, 1, today, mutableListOf(number to amount))
    )

    /**
     * Replacing rather than appending matters because a refused entry stays in the fields.
     */
    private fun add(number: String, amount: String) {
        compose.onNodeWithText("Number").performTextReplacement(number)
        compose.onNodeWithText("Amount").performTextReplacement(amount)
        compose.onNodeWithText("Add").performClick()
    }

    private fun shows(text: String) = compose.onNodeWithText(text).assertExists()

    /** Waits for [done], running what the activity's network threads post to the main looper. */
    private fun await(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** Live threads of the activity's request executors, which the default thread factory names. */
    private fun requestThreads() = Thread.getAllStackTraces().keys.count { it.name.matches(Regex("pool-\\d+-thread-\\d+")) }

    /**
     * Sends a 200 with the body's exact length; closing the body stream completes the exchange.
     */
    private fun answer(exchange: HttpExchange, json: String) = json.toByteArray().let { body ->
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /**
     * Reset first so a toast from an earlier submit is not taken as this one's answer.
     */
    private fun submitAndAwaitToast(): String? {
        ShadowToast.reset()
        compose.onNodeWithText("Submit").performClick()
        await { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test fun opensWithUserAndSessionAndBackCloses() {
        val scenario = launch()
        shows("Ko Aung · Morning")
        compose.onNodeWithText("Back").performClick()
        assertTrue(scenario.activity().isFinishing)
    }

    /**
     * 555 is capped at 500, so 600 opens the dialog and OK adds 500; the cap is then full and 10
     * more is refused. Refused entries leave Total: 0, and 555 : 500 with 42 : 100 make 600.
     */
    @Test fun refusesBlockedNumbersWarnsOverTheLimitAndAddsGoodEntries() {
        compose.awaitRules(launch())
        add("123", "100")
        shows("123 သည် ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်")
        add("95", "100")
        shows("95 သည် ထိပ်ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်")
        shows("Total: 0")
        add("555", "600")
        shows("555 : 500 Ks ပဲရပါမယ်")
        compose.onNodeWithText("OK").performClick()
        shows("555 : 500")
        add("555", "10")
        shows("555 သည် ဘရိတ် ပြည့်နေပါသည်")
        add("42", "100")
        shows("42 : 100")
        shows("Total: 600")
    }

    /**
     * Pending for 555 goes 300, 500, then 200 after the first Remove, so another 300 reaches
     * exactly 500 with no dialog; Clear resets pending, so a full 500 fits again.
     */
    @Test fun removingFreesThePendingAmountAndClearEmptiesTheCart() {
        compose.awaitRules(launch())
        add("555", "300")
        add("555", "200")
        compose.onAllNodesWithText("Remove")[0].performClick()
        add("555", "300")
        compose.onNodeWithText("Cancel").assertDoesNotExist()
        shows("Total: 500")
        compose.onNodeWithText("Clear").performClick()
        shows("Total: 0")
        add("555", "500")
        shows("555 : 500")
    }

    /**
     * The second launch sees the saved 200 on 555, so asking 500 is allowed 300 with a warning.
     */
    @Test fun submitSavesTheVoucherThatLaterBrakeAnswersCount() {
        val scenario = launch()
        compose.awaitRules(scenario)
        add("555", "200")
        add("42", "100")
        assertEquals("စာရင်းတင်ပြီးပါပြီ - Voucher #1 (စုစုပေါင်း: 300)", submitAndAwaitToast())
        val voucher = stub.vouchers.single()
        assertEquals(listOf("555" to 200, "42" to 100), voucher.items)
        assertEquals(listOf(11, 7, 1, 1), listOf(voucher.subUserId, voucher.parentUserId, voucher.adminId, voucher.sessionId))
        assertTrue(scenario.activity().isFinishing)
        scenario.close()

        val later = launch()
        compose.awaitRules(later)
        assertEquals(Triple(true, 300, true), later.check("555", 500))
        // Each request's thread ends once its answer is handed on, not when the GC finds its executor.
        val deadline = System.currentTimeMillis() + 1_000
        // Polls every 20 ms for up to a second, so threads still finishing are not counted.
        while (requestThreads() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(0, requestThreads())
    }

    /**
     * Voucher 1 already holds 42 : 100; the two new entries are appended to it rather than saved
     * as a second voucher, as single() checks.
     */
    @Test fun addingToAVoucherAppendsTheItemsToIt() {
        sold(11, "42", 100)
        val scenario = launch("voucher_id" to 1, "is_add_to_voucher" to true)
        compose.awaitRules(scenario)
        add("42", "50")
        add("7", "20")
        assertEquals("စာရင်း 2 ခု ထပ်တိုးပြီးပါပြီ", submitAndAwaitToast())
        assertEquals(listOf("42" to 100, "42" to 50, "7" to 20), stub.vouchers.single().items)
        assertTrue(scenario.activity().isFinishing)
    }

    @Test fun closedNumbersFromTheBrakeAnswerOutlastALaterClosedList() {
        // A backend whose brake answer closes 321 and whose closed list, answered after it, holds 654.
        val closedRequest = CompletableFuture<HttpExchange>()
        val backend = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        backend.createContext("/") { exchange ->
            when (exchange.requestURI.path.substringAfterLast('/')) {
                "get_closed_numbers.php" -> closedRequest.complete(exchange) // answered below
                "get_brake_limits.php" -> answer(exchange, """{"status":"success","closed_numbers":["321"]}""")
                else -> answer(exchange, """{"status":"success","data":[]}""")
            }
        }
        backend.start()
        val scenario = launchKeypad("http://127.0.0.1:${backend.address.port}/", bundleOf())
        // Waits until the brake answer has closed 321 while the closed-list request is still held
        // open.
        await { !scenario.check("321", 1).first }
        // get blocks until the closed-list request has arrived; answering only now makes it the
        // later of the two answers.
        answer(closedRequest.get(), """{"status":"success","data":[{"number":"654"}]}""")
        await { !scenario.check("654", 1).first }
        assertFalse(scenario.check("321", 1).first)
        backend.stop(0)
    }

    @Test fun lowestPositiveLimitWins() {
        val scenario = launch()
        compose.awaitRules(scenario)
        // 555: its own 500 under the sub user's 2000 and the agent's 3000; 456: the sub user's 2000.
        assertEquals(500, scenario.check("555", 2500).second)
        assertEquals(2000, scenario.check("456", 2500).second)
    }

    /**
     * Each round rebuilds the stub with is_on_mode set. User 11 sold 100 of 555 and user 12 sold
     * 400: ON counts only user 11's, so 450 is cut to 400 with a warning; OFF counts 500, the full
     * cap, so it is refused.
     */
    @Test fun onModeCountsOwnSalesAndOffModeEveryones() {
        for (onMode in listOf(true, false)) {
            stub.stop()
            val rules = File.createTempFile("rules", ".json")
            rules.writeText(JSONObject(sampleRules.readText()).put("is_on_mode", onMode).toString())
            stub = StubBackend(rules)
            sold(11, "555", 100)
            sold(12, "555", 400)
            val scenario = launch()
            compose.awaitRules(scenario)
            val expected = if (onMode) Triple(true, 400, true) else Triple(false, 0, false)
            assertEquals(expected, scenario.check("555", 450))
            scenario.close()
        }
    }

    /**
     * The prefs change after launch, and each guard answers in turn: empty cart, inactive account,
     * inactive session, then a parent_user_id of 0; restoring each flag reaches the next, and
     * nothing is saved.
     */
    @Test fun submitGuardsShowTheirMessageAndSendNothing() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE)
        val scenario = launch()
        assertEquals("စာရင်းထည့်ပါ", submitAndAwaitToast())
        add("42", "100")
        prefs.edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", false).commit()
        assertEquals("သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", submitAndAwaitToast())
        prefs.edit().putBoolean("USER_ACCOUNT_IS_ACTIVE", true).putBoolean("SELECTED_SESSION_IS_ACTIVE", false).commit()
        assertEquals("ရောင်းချိန်ကို ပိတ်ထားပါသည်", submitAndAwaitToast())
        prefs.edit().putBoolean("SELECTED_SESSION_IS_ACTIVE", true).commit()
        scenario.close()

        launch("parent_user_id" to 0)
        add("42", "100")
        assertEquals("User ID not found", submitAndAwaitToast())
        assertTrue(stub.vouchers.isEmpty())
    }

    /**
     * The screen allowed 400 against the 500 cap it loaded, but the stub counts the later 200 and
     * rejects the only item, so just the sold voucher exists and the activity stays open.
     */
    @Test fun backendRejectionShowsTheDialog() {
        val scenario = launch()
        compose.awaitRules(scenario)
        add("555", "400")
        sold(11, "555", 200) // sold elsewhere after this screen loaded its amounts
        compose.onNodeWithText("Submit").performClick()
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("မတင်နိုင်ပါ", shadowOf(dialog).title)
        assertEquals(1, stub.vouchers.size)
        assertFalse(scenario.activity().isFinishing)
    }

    @Test fun unreachableBackendShowsTheNetworkError() {
        val deadUrl = stub.baseUrl
        stub.stop()
        stub = StubBackend(sampleRules)
        launchKeypad(deadUrl, bundleOf("sub_user_id" to 11, "parent_user_id" to 7))
        add("42", "100")
        assertTrue(submitAndAwaitToast()!!.startsWith("Network Error"))
    }
}
