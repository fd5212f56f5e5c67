// Stand-in for the keypad's PHP backend, for the tests and the start example only (it is built
// onto the test class path, never into the app). It serves the five endpoints KeypadActivity
// calls under /backend/ on 127.0.0.1, takes its rules from a JSON file such as stubs/rules.json
// (one rule set for every date and session) and keeps the vouchers in memory.
package com.synerel.enduserapp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(rulesFile: File) {

    class Voucher(
        val voucherNo: Int,
        val subUserId: Int,
        val parentUserId: Int,
        val adminId: Int,
        val sessionId: Int,
        val date: String,
        val items: MutableList<Pair<String, Int>>
    )

    private val rules = JSONObject(rulesFile.readText())
    private val closed = strings(rules.getJSONArray("closed_numbers")).map { it.padStart(3, '0') }
    private val front = strings(rules.getJSONArray("front_numbers"))
    private val brakeLimits = rules.getJSONObject("brake_limits")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val vouchers = CopyOnWriteArrayList<Voucher>()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/backend/"

    init {
        server.createContext("/backend/") { exchange ->
            val query = form(exchange.requestURI.rawQuery)
            val answer = when (exchange.requestURI.path.substringAfterLast('/')) {
                "get_closed_numbers.php" -> numberList(closed)
                "get_front_numbers.php" -> numberList(front)
                "get_brake_limits.php" -> brakeAnswer(query)
                "add_voucher.php" -> addVoucher(form(exchange.requestBody.readBytes().decodeToString()))
                "add_voucher_items.php" -> addItems(form(exchange.requestBody.readBytes().decodeToString()))
                else -> null
            }
            reply(exchange, answer)
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(exchange: HttpExchange, answer: JSONObject?) {
        val body = (answer ?: JSONObject().put("status", "error").put("message", "Unknown endpoint")).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun numberList(numbers: List<String>) = JSONObject().put("status", "success")
        .put("data", JSONArray(numbers.map { JSONObject().put("number", it) }))

    private fun limitOf(group: String, id: String?) = rules.getJSONObject(group).optInt(id.orEmpty(), 0)

    private fun onMode() = rules.optBoolean("is_on_mode", true)

    /** Sold amounts per three-digit number for one date, session and admin; for one sub user when given. */
    private fun sold(date: String?, sessionId: Int, adminId: Int, subUserId: Int?): MutableMap<String, Int> {
        val sums = mutableMapOf<String, Int>()
        vouchers.filter {
            it.date == date && it.sessionId == sessionId && it.adminId == adminId && (subUserId == null || it.subUserId == subUserId)
        }.flatMap { it.items }.forEach { (number, amount) ->
            val key = number.padStart(3, '0')
            sums[key] = (sums[key] ?: 0) + amount
        }
        return sums
    }

    private fun brakeAnswer(q: Map<String, String>): JSONObject {
        val sessionId = q["session_id"]?.toIntOrNull() ?: 0
        val adminId = q["admin_id"]?.toIntOrNull() ?: 0
        val limits = JSONObject()
        brakeLimits.keys().forEach { limits.put(it, JSONObject().put("brake_limit", brakeLimits.getInt(it))) }
        return JSONObject().put("status", "success")
            .put("brake_limits", limits)
            .put("agent_brake", limitOf("agent_brakes", q["agent_id"]))
            .put("sub_user_brake", limitOf("sub_user_brakes", q["sub_user_id"]))
            .put("global_brake", rules.optInt("global_brake", 0))
            .put("is_on_mode", onMode())
            .put("total_amounts", JSONObject(sold(q["date"], sessionId, adminId, null)))
            .put("user_amounts", JSONObject(sold(q["date"], sessionId, adminId, q["sub_user_id"]?.toIntOrNull() ?: 0)))
            .put("closed_numbers", JSONArray(closed))
    }

    private fun items(text: String?): List<Pair<String, Int>>? = try {
        val array = JSONArray(text ?: return null)
        (0 until array.length()).map { array.getJSONObject(it).let { o -> o.getString("number") to o.getInt("amount") } }
    } catch (e: Exception) {
        null
    }

    private fun error(message: String) = JSONObject().put("status", "error").put("message", message)

    private fun addVoucher(f: Map<String, String>): JSONObject {
        val items = items(f["items"])?.takeIf { it.isNotEmpty() } ?: return error("No items")
        val subUserId = f["sub_user_id"]?.toIntOrNull() ?: 0
        val parentUserId = f["parent_user_id"]?.toIntOrNull() ?: 0
        val adminId = f["admin_id"]?.toIntOrNull() ?: 0
        val sessionId = f["session_id"]?.toIntOrNull() ?: 0
        val date = today()
        // Counted as the keypad counts: this sub user's sales in ON mode, everyone's in OFF mode,
        // plus what this voucher has already taken; the lowest positive limit wins.
        val used = sold(date, sessionId, adminId, if (onMode()) subUserId else null)
        val kept = items.filter { (number, amount) ->
            val key = number.padStart(3, '0')
            val limit = listOf(
                brakeLimits.optInt(key, 0), rules.optInt("global_brake", 0),
                limitOf("agent_brakes", parentUserId.toString()), limitOf("sub_user_brakes", subUserId.toString())
            ).filter { it > 0 }.minOrNull()
            val blocked = key in closed || (number.length >= 2 && number.substring(0, 1) in front)
            val fits = limit == null || (used[key] ?: 0) + amount <= limit
            if (!blocked && fits) used[key] = (used[key] ?: 0) + amount
            !blocked && fits
        }
        if (kept.isEmpty()) {
            return JSONObject().put("status", "rejected").put("message", "All items are closed or over the brake limit")
        }
        val voucher = Voucher(vouchers.size + 1, subUserId, parentUserId, adminId, sessionId, date, kept.toMutableList())
        vouchers.add(voucher)
        return JSONObject().put("status", "success").put("voucher_no", voucher.voucherNo)
            .put("total_amount", kept.sumOf { it.second })
    }

    private fun addItems(f: Map<String, String>): JSONObject {
        val voucher = vouchers.find { it.voucherNo == f["voucher_id"]?.toIntOrNull() } ?: return error("Voucher not found")
        val items = items(f["items"]) ?: return error("No items")
        voucher.items.addAll(items)
        return JSONObject().put("status", "success")
    }
}
