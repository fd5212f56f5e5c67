/*
 * Runs the keypad screen for entering numbers with amounts and uploading them as a voucher,
 * keeping the closed, front-blocked and brake-limit state that each entry is checked against.
 * onCreate starts three background GET requests (closed numbers, front numbers, brake limits), and
 * each parser runs on the main looper and rewrites the shared fields, in whatever order the
 * responses arrive. KeypadScreen calls checkBreakLimitForNumber before adding an amount and
 * reports cart changes through the local-pending callbacks. On submit, account and session flags
 * from UserPrefs are checked first. The items then go either to addItemsToVoucher for an existing
 * voucher or to saveVoucher for a new one, and each response handler finishes the activity on
 * success.
 */
package com.synerel.enduserapp.keypad

import android.app.AlertDialog
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.synerel.enduserapp.ledger.AppState
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every brake, closed and front field here is written only by the parse methods, which run on the
 * main looper. checkBreakLimitForNumber reads them from the screen's callbacks, so it always sees
 * whatever the latest successful responses left.
 */
class KeypadActivity : ComponentActivity() {

    /**
     * Left null when the constructor in onCreate throws, and every use goes through ?. so a
     * missing generator only skips the acknowledgement tone.
     */
    private var toneGenerator: ToneGenerator? = null
    // UserPrefs' BASE_URL points the requests at another backend; the given host is the default.
    private val BASE_URL by lazy {
        // Being lazy, the preference is read once, at the first request from this activity
        // instance, so a BASE_URL stored later only applies to a new instance.
        getSharedPreferences("UserPrefs", MODE_PRIVATE).getString("BASE_URL", null)
            ?: "https://keypad-backend.example/backend/"
    }

    // Brake Logic Variables
    private val closedNumbers = mutableListOf<String>()
    /**
     * A set, so repeated brake responses add each number once; parseClosedNumbers copies it back
     * into closedNumbers after clearing that list.
     */
    private val brakeClosedNumbers = mutableSetOf<String>()  // Merged in from get_brake_limits
    /**
     * Holds single leading digits exactly as the server sends them, without padding, because the
     * check compares them with the first character of the number as entered.
     */
    private val frontNumbers = mutableListOf<String>()
    /**
     * Keys are padded to three digits and only positive limits are stored, so a missing key means
     * this number has no limit of its own.
     */
    private val breakAmounts = mutableMapOf<String, Int>()  // Per-number brake

    // Hierarchy brake variables (from get_brake_limits API)
    private var globalBreakAmount: Int = 0

    // Totals from get_brake_limits API
    private val totalAmounts = mutableMapOf<String, Int>()  // ALL users (collective)
    /**
     * Both totals maps are cleared and refilled on each successful brake response, with keys
     * padded to three digits, so a number left out of a response counts as 0.
     */
    private val userAmounts = mutableMapOf<String, Int>()   // Current user only (individual)
    /**
     * Keys are padded to three digits by the screen callbacks in onCreate, matching the padded
     * lookup in checkBreakLimitForNumber, so cart amounts count against the brake before anything
     * is saved.
     */
    var localPendingAmounts = mutableMapOf<String, Int>()  // Numbers in cart but not yet saved

    /**
     * Stays true until a brake response sets it, so before the first response the check counts
     * only this user's amounts.
     */
    private var isOnMode: Boolean = true

    // Hierarchy IDs and Brake Limits
    var subUserId: Int = 0
    /**
     * 0 when the preference is absent; sent in every fetch query and in the saveVoucher body.
     */
    private var adminId: Int = 0
    /**
     * Filled in onCreate and sent only in the brake-limits query.
     */
    private var agentId: Int = 0
    /**
     * 0 means this source sets no limit. Each successful brake response overwrites it, through
     * optInt, with 0 when the key is missing.
     */
    private var agentBrakeLimit: Int = 0
    /**
     * Same rule as agentBrakeLimit: 0 counts as no limit and drops out of the minimum.
     */
    private var subUserBrakeLimit: Int = 0

    // Session info (from intent)
    var sessionId: Int = 0
    /**
     * Sent URL-encoded in the saveVoucher body and shown on the screen.
     */
    var sessionName: String = ""

    /**
     * Extras and preferences are read before the fetches start because the fetch methods build
     * their queries from sessionId, adminId, agentId and subUserId. Results can therefore arrive
     * after the screen is already showing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retrieve Data
        subUserId = intent.getIntExtra("sub_user_id", 0)
        // Missing extras become 0 or an empty string; the 0 ids later block saving a new voucher.
        val subUserName = intent.getStringExtra("sub_user_name") ?: ""
        val parentUserId = intent.getIntExtra("parent_user_id", 0)
        // Used only together with isAddToVoucher; a positive id sends the submit to
        // addItemsToVoucher instead of creating a voucher.
        val voucherId = intent.getIntExtra("voucher_id", 0)
        val isAddToVoucher = intent.getBooleanExtra("is_add_to_voucher", false)

        // Session info from intent
        sessionId = intent.getIntExtra("session_id", 0)
        sessionName = intent.getStringExtra("session_name") ?: ""

        // Retrieve Admin Info from SharedPreferences
        val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
        // The default only applies when the key is absent.
        adminId = prefs.getInt("ADMIN_ID", 0)
        // Use AGENT_ID, fallback to sub_user's parent_user_id
        agentId = prefs.getInt("AGENT_ID", parentUserId)
        // getInt's default is not used when AGENT_ID is stored as 0, so this line applies the same
        // fallback. For example, a stored 0 with parent id 12 gives agentId 12.
        if (agentId == 0) agentId = parentUserId

        // Fetch all break rules with session_id for proper filtering
        fetchClosedNumbers(sessionId)
        // The three fetches run on separate threads at the same time, so their parsers can run in
        // any order. That is why closed numbers from the brake response are merged rather than
        // overwritten.
        fetchFrontNumbers(sessionId)
        fetchHierarchyBrakeLimits()  // Get Agent & SubUser brake + amounts

        setContent {
            MaterialTheme {
                Surface {
                    // The cart callbacks pad numbers the same way the check does. For example, "7"
                    // becomes "007", so adding 100 twice stores 200 under "007", and subtracting
                    // 300 from that stores 0, never a negative amount.
                    KeypadScreen(
                        subUserName = subUserName,
                        sessionName = sessionName,
                        appState = AppState(),
                        onBackClick = { finish() },
                        onCheckBreakLimit = { number, amount, callback ->
                            checkBreakLimitForNumber(number, amount, callback)
                        },
                        onAddToLocalPending = { number, amount ->
                            val padded = number.padStart(3, '0')
                            val current = localPendingAmounts[padded] ?: 0
                            localPendingAmounts[padded] = current + amount
                        },
                        onSubtractFromLocalPending = { number, amount ->
                            val padded = number.padStart(3, '0')
                            val current = localPendingAmounts[padded] ?: 0
                            localPendingAmounts[padded] = (current - amount).coerceAtLeast(0)
                        },
                        onClearLocalPending = {
                            localPendingAmounts.clear()
                        },
                        onSubmit = { batches, sessionType, dateOn ->
                            // Get account and session status from SharedPreferences
                            val prefs = getSharedPreferences("UserPrefs", MODE_PRIVATE)
                            val isAccountActive = prefs.getBoolean("USER_ACCOUNT_IS_ACTIVE", true)
                            val isSessionActive = prefs.getBoolean("SELECTED_SESSION_IS_ACTIVE", true)

                            // Check if account is active
                            if (!isAccountActive) {
                                // The flags default to true when the keys are absent, so only a
                                // stored false blocks the submit. return@KeypadScreen leaves just
                                // this lambda, and the cart stays as it is.
                                Toast.makeText(this, "သင့်အကောင့်ကို ယာယီပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                                return@KeypadScreen
                            }

                            // Check if session is active
                            if (!isSessionActive) {
                                // Checked after the account flag, so an inactive account shows
                                // only its own message even when the session is also closed.
                                Toast.makeText(this, "ရောင်းချိန်ကို ပိတ်ထားပါသည်", Toast.LENGTH_SHORT).show()
                                return@KeypadScreen
                            }

                            if (batches.isNotEmpty()) {
                                // Convert batches to flat list for API
                                val allItems = batches.flatMap { batch ->
                                    batch.numbers.map { (number, amount) ->
                                        Pair(number, amount)
                                    }
                                }
                                // Adds every amount in every batch. For example, batches
                                // [("123",100),("45",50)] and [("678",200)] give 350, while
                                // allItems keeps the numbers as entered, without padding.
                                val grandTotal = batches.sumOf { batch ->
                                    batch.numbers.sumOf { it.second }
                                }

                                // Both the flag and a positive voucher id are needed; otherwise
                                // the submit falls through to creating a new voucher.
                                if (isAddToVoucher && voucherId > 0) {
                                    addItemsToVoucher(voucherId, allItems, grandTotal)
                                } else {
                                    // A new voucher needs both ids positive, and they are 0 when
                                    // the intent extras were missing.
                                    if (subUserId > 0 && parentUserId > 0) {
                                        saveVoucher(subUserId, parentUserId, allItems, grandTotal, sessionId, sessionName)
                                    } else {
                                        // Nothing is sent, and the cart is untouched.
                                        Toast.makeText(this, "User ID not found", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } else {
                                // Reached when the screen submits no batches at all.
                                Toast.makeText(this, "စာရင်းထည့်ပါ", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            }
        }

        // Sound setup
        try {
            // The ToneGenerator constructor can throw when the audio system cannot supply a tone,
            // so the catch keeps the screen usable without sound.
            toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
        } catch (e: Exception) {
            toneGenerator = null
        }
    }

    /**
     * onResume also runs right after onCreate, so on first launch two brake requests are in
     * flight. Each successful parse replaces the amounts as a whole, so the response that arrives
     * last decides the state.
     */
    override fun onResume() {
        super.onResume()
        // Refresh brake data when returning to keypad
        fetchHierarchyBrakeLimits()
    }

    /**
     * Check if adding amount to number would exceed brake limit
     *
     * @param number The number to check (will be padded to 3 digits for lookups)
     * @param requestedAmount The amount user wants to add
     * @param callback Called with (canAdd, allowedAmount, message, shouldWarn)
     *   - canAdd: true if can proceed
     *   - allowedAmount: max amount that can be added
     *   - message: "" if OK, otherwise the text to show the user
     *   - shouldWarn: true if should show warning dialog
     *
     * Formula: remainingLimit = effectiveBreakLimit - serverCurrentAmount - localPending
     * - serverCurrentAmount depends on mode:
     *   - ON mode: userAmounts (current user only)
     *   - OFF mode: totalAmounts (all users collective)
     */
    fun checkBreakLimitForNumber(
        number: String,
        requestedAmount: Int,
        callback: (canAdd: Boolean, allowedAmount: Int, message: String, shouldWarn: Boolean) -> Unit
    ) {
        // Map keys are always padded, so the padded form is used for every lookup. The closed
        // check also tries the raw form in case a list entry was stored unpadded.
        val paddedNumber = number.padStart(3, '0')

        // Case 1: Check if completely closed
        if (closedNumbers.contains(paddedNumber) || closedNumbers.contains(number)) {
            // canAdd false with allowed 0 and no warning flag means the screen gets a plain
            // refusal message.
            callback(false, 0, "$number သည် ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", false)
            return
        }

        // Case 2: Check if front 1-digit is blocked
        if (number.length >= 2) {
            // Taken from the unpadded number, so "45" checks "4" and "045" checks "0". Entries
            // shorter than two characters skip this check.
            val front1 = number.substring(0, 1)
            if (frontNumbers.contains(front1)) {
                callback(false, 0, "$number သည် ထိပ်ပိတ်ထားသော ဂဏန်းဖြစ်ပါသည်", false)
                return
            }
        }

        // Get all potential brake limits
        val perNumberBrake = breakAmounts[paddedNumber] ?: 0

        // Find minimum (most restrictive) brake limit
        val allLimits = mutableListOf<Int>()
        // Each source joins the list only when positive, so 0 from a missing key or an unset limit
        // never acts as a zero cap.
        if (perNumberBrake > 0) allLimits.add(perNumberBrake)
        if (globalBreakAmount > 0) allLimits.add(globalBreakAmount)  // From get_brake_limits API
        if (agentBrakeLimit > 0) allLimits.add(agentBrakeLimit)      // Agent's brake limit
        if (subUserBrakeLimit > 0) allLimits.add(subUserBrakeLimit)  // Sub User's brake limit

        // If no brake limit, allow everything
        if (allLimits.isEmpty()) {
            // With no positive limit anywhere, the full request is allowed whatever the amounts
            // are.
            callback(true, requestedAmount, "", false)
            return
        }

        // The smallest positive limit applies. For example, per-number 500, global 1000 and agent
        // 0 give 500.
        val effectiveBreakLimit = allLimits.minOrNull() ?: Int.MAX_VALUE

        // Based on mode:
        // ON mode (isOnMode == true)  = Individual Brake - only this user's amount matters
        // OFF mode (isOnMode == false) = Collective Brake - all users' total matters
        val serverCurrentAmount = if (isOnMode) {
            // ON Mode: Check only current user's amount
            userAmounts[paddedNumber] ?: 0
        } else {
            // OFF Mode: Check total amount from all users
            totalAmounts[paddedNumber] ?: 0
        }

        // Cart amounts not yet saved are added so repeated entries cannot pass the limit one at a
        // time. For example, limit 500, server 300 and pending 100 leave 100; a request of 150
        // then gets 100 with a warning, and a request of 80 passes unchanged.
        val localPending = localPendingAmounts[paddedNumber] ?: 0
        val totalCurrent = serverCurrentAmount + localPending

        // Calculate remaining limit for this number
        val remainingLimit = (effectiveBreakLimit - totalCurrent).coerceAtLeast(0)

        // Debug logging
        android.util.Log.d("BRAKE_DEBUG", "=== CHECK $number ===")
        android.util.Log.d("BRAKE_DEBUG", "Mode: ${if (isOnMode) "ON" else "OFF"}")
        android.util.Log.d("BRAKE_DEBUG", "Effective Limit: $effectiveBreakLimit")
        android.util.Log.d("BRAKE_DEBUG", "Server Amount: $serverCurrentAmount (${if (isOnMode) "user only" else "all users"})")
        android.util.Log.d("BRAKE_DEBUG", "Local Pending: $localPending")
        android.util.Log.d("BRAKE_DEBUG", "Current Total: $totalCurrent")
        android.util.Log.d("BRAKE_DEBUG", "Remaining: $remainingLimit")

        // Case 4: Already at or over limit - completely block
        if (remainingLimit <= 0) {
            // The suffix is added only in OFF mode, so the user can tell a shared limit from a
            // personal one.
            val modeText = if (!isOnMode) " (စုပေါင်း)" else ""
            callback(false, 0, "$number သည် ဘရိတ် ပြည့်နေပါသည်$modeText", false)
            return
        }

        // Case 5: Requested amount exceeds remaining limit - warn with the remaining amount
        if (requestedAmount > remainingLimit) {
            // canAdd stays true but allowedAmount is cut to what is left, and shouldWarn asks the
            // screen to confirm the reduced amount.
            callback(true, remainingLimit, "$number : $remainingLimit Ks ပဲရပါမယ်", true)
            return
        }

        // Case 6: All good - no limits exceeded
        callback(true, requestedAmount, "", false)
    }

    /**
     * Fetch hierarchy brake limits from get_brake_limits.php API.
     * Uses admin_id + session_id + agent_id + sub_user_id for proper filtering.
     */
    private fun fetchHierarchyBrakeLimits() {
        // Each fetch runs on its own background thread, which ends with its request since the
        // executor is shut down once the request is queued. Results are posted to the main looper,
        // so the brake fields are written on the same thread the screen callbacks read them from.
        val executor = Executors.newSingleThreadExecutor()
        // Bound to the main looper so the parse runs on the UI thread, after the network read
        // finishes on the executor thread.
        val handler = Handler(Looper.getMainLooper())

        // Get today's date
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // The date uses the device's default time zone, and Locale.US keeps the digits ASCII, so
        // the query string needs no encoding.
        val date = sdf.format(Date())

        executor.execute {
            try {
                // All other values are Ints, so none of the query parameters needs URL encoding.
                val urlString = "${BASE_URL}get_brake_limits.php?" +
                        "date=$date&" +
                        "session_id=$sessionId&" +
                        "admin_id=$adminId&" +
                        "agent_id=$agentId&" +
                        "sub_user_id=$subUserId"

                android.util.Log.d("BRAKE_API", "=== API REQUEST ===")
                android.util.Log.d("BRAKE_API", "URL: $urlString")
                android.util.Log.d("BRAKE_API", "admin_id=$adminId, session_id=$sessionId, agent_id=$agentId, sub_user_id=$subUserId")

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // The brake request allows 15 seconds for both connect and read, while the other
                // fetches set only a 5 second connect timeout.
                conn.connectTimeout = 15000
                conn.readTimeout = 15000

                // A non-200 status is only logged, and all brake fields keep their previous
                // values.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    android.util.Log.d("BRAKE_API", "Response: $response")
                    handler.post {
                        // Parsing is posted rather than run here so the shared maps are never
                        // written from the executor thread.
                        parseHierarchyBrakeLimits(response)
                    }
                } else {
                    android.util.Log.e("BRAKE_API", "Error: HTTP ${conn.responseCode}")
                }
            } catch (e: Exception) {
                android.util.Log.e("BRAKE_API", "Exception: ${e.message}")
                e.printStackTrace()
            }
        }
        // shutdown does not cancel the queued task; it only lets the thread end once that task
        // returns.
        executor.shutdown()
    }

    /**
     * Parse the get_brake_limits.php API response.
     */
    private fun parseHierarchyBrakeLimits(jsonString: String) {
        try {
            val json = JSONObject(jsonString)

            // Only a "success" status replaces state; any other status or a missing key leaves
            // every field as it was.
            if (json.has("status") && json.getString("status") == "success") {
                // Clear previous data
                breakAmounts.clear()
                // breakAmounts and both totals maps are emptied first, so any per-number limit or
                // amount left out of the new response drops to 0.
                totalAmounts.clear()
                userAmounts.clear()

                // Parse brake_limits for per-number brake
                if (json.has("brake_limits") && !json.isNull("brake_limits")) {
                    val limitsObj = json.getJSONObject("brake_limits")
                    val keys = limitsObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Each value must be an object holding brake_limit. For example, key "7"
                        // with {"brake_limit":500} stores "007"→500. A value that is not an object
                        // throws, and the catch then leaves the maps part-filled and the later
                        // fields unchanged.
                        val item = limitsObj.getJSONObject(key)
                        val brakeLimit = item.optInt("brake_limit", 0)
                        if (brakeLimit > 0) {
                            breakAmounts[key.padStart(3, '0')] = brakeLimit
                        }
                    }
                }

                // Parse brake limits from hierarchy
                agentBrakeLimit = json.optInt("agent_brake", 0)
                // optInt returns 0 for a missing key, so a response without these keys removes
                // those limits from the check.
                subUserBrakeLimit = json.optInt("sub_user_brake", 0)
                globalBreakAmount = json.optInt("global_brake", 0)

                // Parse is_on_mode (supports Boolean, Int, or String)
                isOnMode = if (json.has("is_on_mode")) {
                    // Several encodings are accepted. For example, true, 1, "1" and "TRUE" give
                    // ON; false, 0 and "yes" give OFF. Any other type, such as a decimal number,
                    // falls back to ON.
                    val raw = json.get("is_on_mode")
                    android.util.Log.d("BRAKE_API", "is_on_mode raw value: $raw (type: ${raw::class.java.simpleName})")
                    when (raw) {
                        is Boolean -> raw
                        is Int -> raw == 1
                        is String -> raw == "1" || raw.lowercase() == "true"
                        else -> true
                    }
                } else {
                    // A missing key means ON mode, the same as the field's initial value.
                    android.util.Log.d("BRAKE_API", "is_on_mode NOT FOUND in response, defaulting to true")
                    true
                }

                android.util.Log.d("BRAKE_DEBUG", "=== PARSED BRAKE LIMITS ===")
                android.util.Log.d("BRAKE_DEBUG", "Mode: ${if (isOnMode) "ON (Individual)" else "OFF (Collective)"}")
                android.util.Log.d("BRAKE_DEBUG", "Global Brake: $globalBreakAmount")
                android.util.Log.d("BRAKE_DEBUG", "Agent Brake: $agentBrakeLimit")
                android.util.Log.d("BRAKE_DEBUG", "SubUser Brake: $subUserBrakeLimit")
                android.util.Log.d("BRAKE_DEBUG", "Sub User ID: $subUserId")

                // Parse total_amounts (ALL users - used for OFF mode)
                if (json.has("total_amounts") && !json.isNull("total_amounts")) {
                    val totalsObj = json.getJSONObject("total_amounts")
                    val keys = totalsObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // getInt throws on a value that cannot be read as a number, ending the
                        // parse with totalAmounts part-filled and user_amounts and closed_numbers
                        // not yet read.
                        val amount = totalsObj.getInt(key)
                        totalAmounts[key.padStart(3, '0')] = amount
                    }
                }

                // Parse user_amounts (current user only - used for ON mode)
                if (json.has("user_amounts") && !json.isNull("user_amounts")) {
                    val userObj = json.getJSONObject("user_amounts")
                    val keys = userObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val amount = userObj.getInt(key)
                        // These amounts are only consulted in ON mode, but they are stored in both
                        // modes.
                        userAmounts[key.padStart(3, '0')] = amount
                    }
                }

                // Parse closed_numbers
                if (json.has("closed_numbers")) {
                    // Closed numbers here are merged into the list rather than replacing it, with
                    // duplicates skipped. They are also kept in brakeClosedNumbers, which
                    // parseClosedNumbers puts back after its clear, since the two requests are not
                    // ordered.
                    val closedArray = json.getJSONArray("closed_numbers")
                    for (i in 0 until closedArray.length()) {
                        // Padded like every other key, so "5" is stored as "005".
                        val closedNum = closedArray.getString(i).padStart(3, '0')
                        brakeClosedNumbers.add(closedNum)
                        if (!closedNumbers.contains(closedNum)) {
                            closedNumbers.add(closedNum)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // API: Fetch Closed Numbers
    private fun fetchClosedNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.format(Date())

        executor.execute {
            try {
                // Only date, session and admin are sent, so this list is shared by all users under
                // the admin for that session and day.
                val url = URL("${BASE_URL}get_closed_numbers.php?date=$date&session_id=$sessionId&admin_id=$adminId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                // No read timeout is set, so the read uses the connection's default.
                conn.connectTimeout = 5000

                // A non-200 status is dropped silently, and closedNumbers keeps its previous
                // contents.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseClosedNumbers(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseClosedNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // The list is cleared before the status check, so an unsuccessful response leaves only
            // the closed numbers merged in from the brake response until the next load. Text that
            // is not valid JSON throws before the clear and keeps the old list.
            closedNumbers.clear()
            // Restores the numbers from the latest brake responses, so closed numbers from both
            // requests survive in either arrival order.
            closedNumbers.addAll(brakeClosedNumbers)
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // A missing "number" key throws, leaving the list with the entries added
                    // before that item.
                    val num = item.getString("number").padStart(3, '0')
                    closedNumbers.add(num)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // API: Fetch Front Numbers (ထိပ်ပိတ်)
    private fun fetchFrontNumbers(sessionId: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val date = sdf.format(Date())

        executor.execute {
            try {
                // Uses the same filters as the closed-numbers request, only against a different
                // endpoint.
                val url = URL("${BASE_URL}get_front_numbers.php?date=$date&session_id=$sessionId&admin_id=$adminId")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 5000

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        parseFrontNumbers(response)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        executor.shutdown()
    }

    private fun parseFrontNumbers(jsonString: String) {
        try {
            val json = JSONObject(jsonString)
            // The list is emptied after the JSON parses, so a non-success status leaves no
            // front-blocked digits, while invalid text keeps the old list.
            frontNumbers.clear()
            if (json.has("status") && json.getString("status") == "success" && json.has("data")) {
                val dataArray = json.getJSONArray("data")
                for (i in 0 until dataArray.length()) {
                    val item = dataArray.getJSONObject(i)
                    // Stored as sent, unpadded, because the check compares them with a
                    // one-character prefix.
                    frontNumbers.add(item.getString("number"))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The items are sent as a JSON array of {number, amount} objects, URL-encoded into one form
     * field. For example, [("12",100)] becomes items=[{"number":"12","amount":100}] after
     * encoding.
     */
    fun addItemsToVoucher(voucherId: Int, items: List<Pair<String, Int>>, total: Int) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher_items.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                val itemsJsonArray = JSONArray()
                items.forEach { (number, amount) ->
                    val obj = JSONObject()
                    obj.put("number", number)
                    obj.put("amount", amount)
                    itemsJsonArray.put(obj)
                }

                // The JSON is encoded because its braces, quotes and commas would otherwise break
                // the form body.
                val itemsVal = URLEncoder.encode(itemsJsonArray.toString(), "UTF-8")
                val postData = "voucher_id=$voucherId&items=$itemsVal"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                // Only a 200 body is parsed; any other status shows its code and leaves the
                // activity open.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        handleAddItemsResponse(response, items.size)
                    }
                } else {
                    handler.post { Toast.makeText(this@KeypadActivity, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show() }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // e.message can be null, in which case the toast shows "null".
                handler.post { Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
        executor.shutdown()
    }

    /**
     * The count shown is the number of items sent, not a figure read from the response.
     */
    private fun handleAddItemsResponse(jsonString: String, itemCount: Int) {
        try {
            val json = JSONObject(jsonString)
            if (json.has("status") && json.getString("status") == "success") {
                Toast.makeText(this, "စာရင်း $itemCount ခု ထပ်တိုးပြီးပါပြီ", Toast.LENGTH_SHORT).show()
                // The empty catch keeps a tone failure from stopping finish().
                try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                finish() // Close after successful add
            } else {
                // The server's message is shown when present; otherwise a fixed fallback is used.
                val msg = if (json.has("message")) json.getString("message") else "Error adding items"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Reached when the body is not valid JSON, and the activity stays open.
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The parameters shadow the fields of the same names; only adminId is read from the class.
     */
    fun saveVoucher(
        subUserId: Int,
        parentUserId: Int,
        items: List<Pair<String, Int>>,
        total: Int,
        sessionId: Int,
        sessionName: String
    ) {
        val executor = Executors.newSingleThreadExecutor()
        val handler = Handler(Looper.getMainLooper())

        executor.execute {
            try {
                val url = URL("${BASE_URL}add_voucher.php")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 5000
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Convert items to JSON Array
                val itemsJsonArray = JSONArray()
                items.forEach { (number, amount) ->
                    val obj = JSONObject()
                    obj.put("number", number)
                    obj.put("amount", amount)
                    itemsJsonArray.put(obj)
                }

                // Build POST data with admin_id
                val encodedSessionName = URLEncoder.encode(sessionName, "UTF-8")
                val itemsValue = URLEncoder.encode(itemsJsonArray.toString(), "UTF-8")

                // Every field except the two encoded ones is an Int, so they go into the body as
                // they are.
                val postData = "sub_user_id=$subUserId&parent_user_id=$parentUserId&total_amount=$total" +
                        "&session_id=$sessionId&session_name=$encodedSessionName&admin_id=$adminId&items=$itemsValue"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(postData)
                writer.flush()
                writer.close()

                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = conn.inputStream.bufferedReader().use { it.readText() }
                    handler.post {
                        // The local total is passed along so the success message can fall back to
                        // it.
                        handleSaveResponse(response, total)
                    }
                } else {
                    handler.post {
                        Toast.makeText(this@KeypadActivity, "Server Error: ${conn.responseCode}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handler.post {
                    Toast.makeText(this@KeypadActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
        executor.shutdown()
    }

    private fun handleSaveResponse(jsonString: String, total: Int) {
        try {
            val json = JSONObject(jsonString)
            // optString turns a missing status into an empty string, which lands in the generic
            // error branch.
            val status = json.optString("status", "")

            when (status) {
                "success" -> {
                    // Defaults to 0 when the response has no voucher number.
                    val voucherNo = json.optInt("voucher_no", 0)
                    // When the server sends no total, the locally summed grand total is shown
                    // instead.
                    val savedTotal = json.optInt("total_amount", total)
                    Toast.makeText(
                        this,
                        "စာရင်းတင်ပြီးပါပြီ - Voucher #$voucherNo (စုစုပေါင်း: $savedTotal)",
                        Toast.LENGTH_SHORT
                    ).show()
                    try { toneGenerator?.startTone(ToneGenerator.TONE_PROP_ACK, 200) } catch (e: Exception) {}
                    finish()
                }
                "rejected" -> {
                    // A rejection shows a dialog and does not finish, so the cart stays on screen
                    // to be changed.
                    val msg = json.optString("message", "စာရင်းအားလုံး ပိတ်ထားသည် သို့မဟုတ် ဘရိတ်ပြည့်နေသည်")
                    AlertDialog.Builder(this)
                        .setTitle("မတင်နိုင်ပါ")
                        .setMessage(msg)
                        .setPositiveButton("OK", null)
                        .show()
                }
                else -> {
                    // Any status other than success or rejected shows the server message, or a
                    // fixed fallback.
                    val msg = json.optString("message", "Error saving voucher")
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Invalid Response", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the generator's native resources; setting the field to null makes any later ?.
        // tone call a no-op.
        toneGenerator?.release()
        toneGenerator = null
    }
}
