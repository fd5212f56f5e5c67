/*
 * Runs the keypad with the sample rules as a start example and holds the helpers
 * KeypadActivityTest shares. launchKeypad seeds UserPrefs and launches the activity, check calls
 * the activity's own brake check from the main thread and returns its answer, and awaitRules polls
 * check until every rule source has loaded.
 */
package com.synerel.enduserapp.keypad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.synerel.enduserapp.stubs.StubBackend
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start example (README): does the part of the app's earlier screen, which is not in this
 * project, with Robolectric as the Android host. It starts the stub backend with the sample rules,
 * launches KeypadActivity with the extras that screen sends (-Dsub_user_id=… and the like override
 * the defaults; -Dvoucher_id=N adds to voucher N), waits for the rules and prints the screen.
 * Run with: mvn -B test -Dtest=KeypadStart
 */
@RunWith(RobolectricTestRunner::class)
class KeypadStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val stub = StubBackend(File("stubs/rules.json"))
        // 0 means a new voucher; is_add_to_voucher is true only for a positive id.
        val voucherId = Integer.getInteger("voucher_id", 0)
        val scenario = launchKeypad(stub.baseUrl, bundleOf(
            "sub_user_id" to Integer.getInteger("sub_user_id", 11),
            "sub_user_name" to System.getProperty("sub_user_name", "Ko Aung"),
            "parent_user_id" to Integer.getInteger("parent_user_id", 7),
            "session_id" to Integer.getInteger("session_id", 1),
            "session_name" to System.getProperty("session_name", "Morning"),
            "voucher_id" to voucherId,
            "is_add_to_voucher" to (voucherId > 0)
        ))
        compose.awaitRules(scenario)
        // Prints the screen's semantics tree to standard output.
        println(compose.onRoot().printToString())
        stub.stop()
    }
}

/** Stores what the earlier screen keeps in UserPrefs, pointed at [baseUrl], and launches the keypad. */
fun launchKeypad(baseUrl: String, extras: Bundle): ActivityScenario<KeypadActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // commit writes synchronously, so the values are stored before the activity launches; AGENT_ID
    // 7 matches the default parent_user_id.
    context.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE).edit()
        .putInt("ADMIN_ID", 1).putInt("AGENT_ID", 7).putString("BASE_URL", baseUrl).commit()
    return ActivityScenario.launch(Intent(context, KeypadActivity::class.java).putExtras(extras))
}

/** The keypad's own check of [number] and [amount]: (canAdd, allowedAmount, shouldWarn). */
fun ActivityScenario<KeypadActivity>.check(number: String, amount: Int): Triple<Boolean, Int, Boolean> {
    // Stays (false, 0, false) unless the activity calls back inside onActivity, so a later
    // callback is lost and reads as a refusal.
    var answer = Triple(false, 0, false)
    onActivity { it.checkBreakLimitForNumber(number, amount) { ok, allowed, _, warn -> answer = Triple(ok, allowed, warn) } }
    return answer
}

/** Waits until the sample rules' closed number, front digit and brake limits have all loaded. */
fun ComposeTestRule.awaitRules(scenario: ActivityScenario<KeypadActivity>) = waitUntil(15_000) {
    // All three must hold: 123 is refused once the closed list loads, 95 once the front digits
    // load, and 456 asking 100 000 warns only once the brake limits load.
    !scenario.check("123", 1).first && !scenario.check("95", 1).first && scenario.check("456", 100_000).third
}
