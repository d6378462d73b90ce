/*
 * Runs a single screen that receives payment deep links carrying a site address and a ticket,
 * fetches the pending sale for that ticket from the HTTPS site's JSON API, converts it into a
 * Receipt and hands it to the integration library's sell flow. The library's payment result, or
 * any failure along the way, is posted back to the same site's result endpoint, and the activity
 * finishes once that post succeeds. activeServer and activeTicket carry the payment in flight
 * between startPayment, the result callback and failCurrent, and they survive recreation through
 * the saved instance state. Network calls run on one shared background thread, and UI updates go
 * back through runOnUiThread.
 */
package app.cobra.bridge

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.io.BufferedReader
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import org.json.JSONObject
import ru.evotor.integration.Integration
import ru.evotor.integration.IntegrationImpl
import ru.evotor.integration.entities.credentials.Credentials
import ru.evotor.integration.entities.receipt.PaymentType
import ru.evotor.integration.entities.receipt.Receipt
import ru.evotor.integration.entities.receipt.position.Position
import ru.evotor.integration.entities.receipt.position.SettlementMethodType
import ru.evotor.integration.entities.receipt.position.Tax
import ru.evotor.integration.entities.receipt.position.Type

class MainActivity : ComponentActivity() {
    private lateinit var siteInput: EditText
    private lateinit var statusText: TextView
    /**
     * Created on first use, which is the handlePaymentResult registration in onCreate.
     */
    private val integration: Integration by lazy { IntegrationImpl() }
    /**
     * Set together in startPayment and cleared together only after the site accepts a result; the
     * result callback ignores any result while either is null.
     */
    private var activeServer: String? = null
    private var activeTicket: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
        // Restored before the callback is registered and before the intent check, so a result
        // delivered to a recreated activity is still matched to its ticket.
        activeServer = savedInstanceState?.getString("active_server")
        activeTicket = savedInstanceState?.getString("active_ticket")

        // Registered on every creation; the lambda reads the fields when the result arrives, not
        // when it is registered.
        integration.handlePaymentResult(activityResultRegistry) { result ->
            val server = activeServer
            val ticket = activeTicket
            if (server == null || ticket == null) return@handlePaymentResult
            postResult(
                server = server,
                ticket = ticket,
                success = result.operationResult.success,
                message = result.operationResult.message ?: "",
                receiptUuid = result.receiptUuid
            )
        }

        // A restored ticket means a payment is already under way, and the launching intent is
        // still the same link, so handling it again would fetch and start the same sale a second
        // time.
        if (activeTicket == null) handleIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Null values are stored as null and read back as null, so the no-payment state is kept
        // across recreation.
        outState.putString("active_server", activeServer)
        outState.putString("active_ticket", activeTicket)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes a later recreation see the newest link rather than the
        // first one.
        setIntent(intent)
        // Unlike onCreate, this runs even while a payment is in flight, so a new valid link
        // replaces activeServer and activeTicket.
        handleIntent(intent)
    }

    private fun buildUi() {
        // Converts 20 dp to pixels; with a density of 2.0 this gives 40 px.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this).apply {
            text = "CobraBridge"
            textSize = 26f
        }, lp())
        root.addView(TextView(this).apply {
            text = "Мост Cobra-webX → Эвотор Мобильный кассир\nВерсия 1.11\n\nПриложение можно закрыть: сайт запустит его сам при оплате."
            textSize = 15f
        }, lp())
        siteInput = EditText(this).apply {
            hint = "https://ваш-сайт-cobra.ru"
            setText(prefs().getString("cobra_server", "") ?: "")
        }
        root.addView(siteInput, lp())
        root.addView(Button(this).apply {
            text = "Сохранить адрес сайта"
            setOnClickListener {
                // Only a value that passes normalizeServer is stored, and the field is rewritten
                // with the stored form, without surrounding spaces or trailing slashes.
                val normalized = normalizeServer(siteInput.text.toString())
                if (normalized == null) {
                    toast("Нужен HTTPS-адрес сайта")
                } else {
                    prefs().edit().putString("cobra_server", normalized).apply()
                    siteInput.setText(normalized)
                    toast("Адрес сохранён")
                }
            }
        }, lp())
        root.addView(Button(this).apply {
            text = "Открыть Cobra-webX"
            setOnClickListener {
                // Uses the current field text rather than the stored value, so an unsaved edit is
                // opened as well.
                val server = normalizeServer(siteInput.text.toString())
                if (server == null) {
                    toast("Сначала укажите адрес Cobra-webX")
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(server)))
                }
            }
        }, lp())
        statusText = TextView(this).apply {
            text = "Статус: готов к запуску из браузера"
            textSize = 14f
            setPadding(0, pad, 0, 0)
        }
        root.addView(statusText, lp())
        setContentView(root)
    }

    private fun handleIntent(intent: Intent?) {
        val uri = intent?.data ?: return
        // Any other data URI is ignored silently and leaves the status unchanged.
        if (uri.scheme != "cobrawebbridge" || uri.host != "pay") return
        val server = normalizeServer(uri.getQueryParameter("server") ?: "")
        val ticket = uri.getQueryParameter("ticket")?.trim().orEmpty()
        // The server must pass normalizeServer, and the trimmed ticket must have at least 20
        // characters.
        if (server == null || ticket.length < 20) {
            setStatus("Ошибка: некорректная ссылка оплаты")
            return
        }
        // A payment link is only accepted from the saved site; the first link saves it once the user confirms the site
        val storedServer = normalizeServer(prefs().getString("cobra_server", "") ?: "")
        // Both sides are normalized, so a trailing slash or extra spaces in the link do not cause
        // a mismatch, but letter case still has to match exactly.
        if (storedServer != null && storedServer != server) {
            setStatus("Заблокировано: сайт в ссылке не совпадает с сохранённым адресом Cobra-webX")
            return
        }
        if (storedServer == null) {
            // The dialog cannot be dismissed without a choice, and payment starts only after the
            // address has been saved.
            AlertDialog.Builder(this)
                .setTitle("Подключить сайт Cobra-webX?")
                .setMessage("Ссылка оплаты пришла с сайта:\n$server\n\nСохранить этот адрес и продолжить оплату?")
                .setPositiveButton("Сохранить") { _, _ ->
                    prefs().edit().putString("cobra_server", server).apply()
                    siteInput.setText(server)
                    startPayment(server, ticket)
                }
                .setNegativeButton("Отмена") { _, _ ->
                    setStatus("Оплата отменена: адрес сайта не сохранён")
                }
                .setCancelable(false)
                .show()
            return
        }
        startPayment(server, ticket)
    }

    private fun startPayment(server: String, ticket: String) {
        // Set before the fetch so that failCurrent can report a fetch or conversion error to the
        // site for this ticket.
        activeServer = server
        activeTicket = ticket
        setStatus("Получаю данные продажи с Cobra-webX…")
        fetchAndStart(server, ticket)
    }

    private fun fetchAndStart(server: String, ticket: String) {
        io.execute {
            try {
                val response = getJson("$server/api/bridge/payments/$ticket")
                // Any status other than "pending" aborts the payment, and the catch below posts
                // the exception message to the site as a failed result.
                if (response.optString("status") != "pending") {
                    throw IllegalStateException("Продажа уже обработана: ${response.optString("status")}")
                }
                val receiptJson = response.getJSONObject("receipt")
                // A missing credentials object gives Credentials with all three values null;
                // nullableString also turns blank values into null.
                val credentialsJson = response.optJSONObject("credentials") ?: JSONObject()
                val credentials = Credentials(
                    nullableString(credentialsJson, "token"),
                    nullableString(credentialsJson, "user_id"),
                    nullableString(credentialsJson, "inn")
                )
                val receipt = toReceipt(receiptJson)
                // The outer try has already returned by the time this runs, so an exception from
                // startSell needs its own catch here.
                runOnUiThread {
                    try {
                        setStatus("Открываю «Мобильный кассир»…")
                        integration.startSell(credentials, receipt, null, null, false)
                    } catch (e: Exception) {
                        failCurrent("Не удалось открыть Мобильный кассир: ${e.message ?: e.javaClass.simpleName}")
                    }
                }
            } catch (e: Exception) {
                // Reached on HTTP errors, a missing receipt or required field, and unknown enum
                // names from toReceipt; it runs on the worker thread, and failCurrent and
                // setStatus post their UI work themselves.
                failCurrent(e.message ?: "Не удалось получить данные продажи")
            }
        }
    }

    /**
     * With a payment in flight, the error is sent to the site as an unsuccessful result without a
     * receipt UUID; otherwise it is only shown on screen.
     */
    private fun failCurrent(message: String) {
        val server = activeServer
        val ticket = activeTicket
        if (server == null || ticket == null) {
            setStatus("Ошибка: $message")
            return
        }
        postResult(server, ticket, false, message, null)
    }

    private fun postResult(server: String, ticket: String, success: Boolean, message: String, receiptUuid: String?) {
        setStatus(if (success) "Оплата выполнена. Подтверждаю в Cobra-webX…" else "Оплата не выполнена. Передаю результат в Cobra-webX…")
        io.execute {
            try {
                val body = JSONObject()
                    .put("success", success)
                    .put("message", message)
                    .put("receipt_uuid", receiptUuid ?: JSONObject.NULL)
                val response = postJson("$server/api/bridge/payments/$ticket/result", body)
                val status = response.optString("status")
                runOnUiThread {
                    // Only the server status "paid" counts as success; otherwise the local message
                    // is shown, or the server status when the message is blank.
                    setStatus(if (status == "paid") "Готово: продажа оплачена" else "Готово: ${message.ifBlank { status }}")
                    // The state is cleared and the activity finished only after the server has
                    // accepted the result; on failure below, the fields keep their values and the
                    // screen stays open with the error.
                    activeServer = null
                    activeTicket = null
                    Toast.makeText(
                        this,
                        if (status == "paid") "Оплата успешна" else "Оплата не выполнена",
                        Toast.LENGTH_LONG
                    ).show()
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread {
                    setStatus("Не удалось передать результат на сервер: ${e.message}")
                }
            }
        }
    }

    private fun toReceipt(json: JSONObject): Receipt {
        // Each position needs price, name and quantity; a missing key throws and fails the whole
        // payment.
        val positionsJson = json.getJSONArray("positions")
        val positions = mutableListOf<Position>()
        for (index in 0 until positionsJson.length()) {
            val item = positionsJson.getJSONObject(index)
            // Missing enum fields default to NO_VAT, NORMAL and FULL, but a present unknown name
            // makes valueOf throw IllegalArgumentException.
            positions += Position(
                bigDecimal(item, "price"),
                item.getString("name"),
                item.optString("measure_name", ""),
                bigDecimal(item, "quantity"),
                Tax.valueOf(item.optString("tax", "NO_VAT")),
                nullableString(item, "commodity_id"),
                Type.valueOf(item.optString("type", "NORMAL")),
                nullableBigDecimal(item, "price_with_discount"),
                nullableString(item, "mark"),
                SettlementMethodType.valueOf(item.optString("settlement_method_type", "FULL"))
            )
        }
        val extraJson = json.optJSONObject("extra")
        // Every value is stored as a string through optString; an absent extra object gives a null
        // map, not an empty one.
        val extra = extraJson?.let { extraObject ->
            val map = mutableMapOf<String, String>()
            val keys = extraObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = extraObject.optString(key)
            }
            map
        }
        // receipt_uuid is required, the payment type defaults to TAP_ON_PHONE, printing defaults
        // to true, and the tenth argument is always passed as null.
        return Receipt(
            json.getString("receipt_uuid"),
            positions,
            nullableString(json, "client_email"),
            nullableString(json, "client_phone"),
            PaymentType.valueOf(json.optString("payment_type", "TAP_ON_PHONE")),
            json.optBoolean("should_print_receipt", true),
            json.optString("payment_address", ""),
            json.optString("payment_place", ""),
            nullableBigDecimal(json, "receipt_discount"),
            null,
            extra
        )
    }

    private fun getJson(url: String): JSONObject {
        val client = URL(url).openConnection() as HttpURLConnection
        client.requestMethod = "GET"
        // 15 s to connect and 20 s to read; postJson uses the same limits.
        client.connectTimeout = 15000
        client.readTimeout = 20000
        client.setRequestProperty("Accept", "application/json")
        return readResponse(client)
    }

    private fun postJson(url: String, body: JSONObject): JSONObject {
        val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
        val client = URL(url).openConnection() as HttpURLConnection
        client.requestMethod = "POST"
        client.doOutput = true
        client.connectTimeout = 15000
        client.readTimeout = 20000
        client.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        client.setRequestProperty("Accept", "application/json")
        // The UTF-8 body is written and the stream closed before readResponse asks for the
        // response code.
        client.outputStream.use { it.write(bytes) }
        return readResponse(client)
    }

    private fun readResponse(c: HttpURLConnection): JSONObject {
        val code = c.responseCode
        // Non-2xx responses are read from errorStream, which can be null, giving empty text.
        val stream = if (code in 200..299) c.inputStream else c.errorStream
        val text = stream?.bufferedReader()?.use(BufferedReader::readText).orEmpty()
        // A blank body becomes an empty object, and a non-JSON body is wrapped under "detail" so
        // its raw text becomes the error message.
        val json = try { JSONObject(text.ifBlank { "{}" }) } catch (_: Exception) { JSONObject().put("detail", text) }
        // For example, a 404 with {"detail":"x"} throws "x", and a 404 with an empty body throws
        // "HTTP 404".
        if (code !in 200..299) throw IllegalStateException(json.optString("detail", "HTTP $code"))
        return json
    }

    private fun normalizeServer(raw: String): String? {
        val value = raw.trim().trimEnd('/')
        if (!value.startsWith("https://", ignoreCase = true)) return null
        return try {
            val uri = Uri.parse(value)
            if (uri.host.isNullOrBlank()) null else uri.toString().trimEnd('/')
        } catch (_: Exception) { null }
    }

    /**
     * Parses the value's string form, so both JSON numbers and numeric strings are accepted, and a
     * missing key throws.
     */
    private fun bigDecimal(json: JSONObject, key: String): BigDecimal = BigDecimal(json.get(key).toString())
    private fun nullableBigDecimal(json: JSONObject, key: String): BigDecimal? = if (!json.has(key) || json.isNull(key)) null else BigDecimal(json.get(key).toString())
    /**
     * Missing keys, JSON null and blank strings all give null.
     */
    private fun nullableString(json: JSONObject, key: String): String? = if (!json.has(key) || json.isNull(key)) null else json.optString(key).takeIf { it.isNotBlank() }
    /**
     * Holds only the saved site address under cobra_server.
     */
    private fun prefs() = getSharedPreferences("cobra_bridge", MODE_PRIVATE)
    private fun lp() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { setMargins(0, 10, 0, 10) }
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    /**
     * Can be called from the worker thread because the text change is posted to the UI thread.
     */
    private fun setStatus(s: String) = runOnUiThread { statusText.text = "Статус: $s" }

    companion object {
        /**
         * Lives in the companion, so one thread is shared by every instance of the activity in the
         * process, and fetches and result posts run one at a time in the order they were
         * submitted.
         */
        private val io = Executors.newSingleThreadExecutor()
    }
}
