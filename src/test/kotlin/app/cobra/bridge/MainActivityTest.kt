/*
 * Robolectric tests that drive MainActivity through a Phone host, against a local HTTPS CobraSite
 * serving the sales in stubs/sales.json. Each test starts the activity from the launcher or from a
 * payment link. It then acts as the person and as Mobile Cashier, through clicks, dialog answers,
 * rotation and cashier answers. Finally it checks the status line, the latest toast, the address
 * saved under "cobra_server", and what the site recorded. The site is stopped after every test.
 */
package app.cobra.bridge

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import java.io.File
import java.math.BigDecimal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.evotor.integration.entities.credentials.Credentials
import ru.evotor.integration.entities.receipt.Receipt
import ru.evotor.integration.entities.receipt.position.Tax
import stubs.CobraSite
import stubs.Phone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own server on a free port,
     * with all sales reset to pending.
     */
    private val site = CobraSite(File("stubs/sales.json"))
    /**
     * Robolectric gives each test a fresh application, so these preferences start empty; the null
     * check after a declined dialog relies on that.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cobra_bridge", 0)
    /**
     * Both tickets must be keys of stubs/sales.json, or the site answers 404.
     */
    private val paid = "sale-0001-coffee-and-delivery"
    private val declined = "sale-0002-one-cake-declined"

    @After
    fun stop() = site.stop()

    /**
     * commit() writes synchronously, so an activity built right after reads the address.
     */
    private fun save(address: String) = prefs.edit().putString("cobra_server", address).commit()

    /**
     * By default the link points at this test's site, so with nothing saved the app asks whether
     * to connect it.
     */
    private fun link(ticket: String = paid, server: String = site.url) = "cobrawebbridge://pay?server=$server&ticket=$ticket"

    /**
     * Delivers a further link to the running activity instead of building a new one.
     */
    private fun Phone.receive(link: String) = controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /** The activity is recreated, as on rotation, while Mobile Cashier holds the sale. */
    private fun Phone.rotate() {
        // Waiting until the sell screen is launched means the cashier's answer must reach the
        // recreated activity.
        idle { shadowOf(activity).peekNextStartedActivityForResult() != null }
        controller.recreate()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun mainScreenShowsSavedAddress() {
        save("https://shop.example")
        // The texts are, in order: title, description, address field, save button, open button and
        // status; status() reads the last one.
        val texts = Phone(null).texts()
        assertEquals("CobraBridge", texts[0])
        assertTrue(texts[1].startsWith("Мост Cobra-webX → Эвотор Мобильный кассир"))
        assertEquals(
            listOf("https://shop.example", "Сохранить адрес сайта", "Открыть Cobra-webX", "Статус: готов к запуску из браузера"),
            texts.drop(2)
        )
    }

    @Test
    fun saveAddressNormalizesOrRefuses() {
        val phone = Phone(null)
        val field = phone.views()[2]
        // Surrounding spaces must be trimmed both in storage and in the field.
        field.setText("  https://shop.example ")
        phone.click("Сохранить адрес сайта")
        assertEquals("https://shop.example", prefs.getString("cobra_server", null))
        assertEquals("https://shop.example", field.text.toString())
        assertEquals("Адрес сохранён", toast())

        // A non-HTTPS address is refused and leaves the stored one unchanged.
        field.setText("http://other.example")
        phone.click("Сохранить адрес сайта")
        assertEquals("Нужен HTTPS-адрес сайта", toast())
        assertEquals("https://shop.example", prefs.getString("cobra_server", null))
    }

    @Test
    fun openSiteInBrowser() {
        save("https://shop.example")
        val phone = Phone(null)
        phone.click("Открыть Cobra-webX")
        val browser = shadowOf(phone.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://shop.example", browser.dataString)

        // With an empty field no browser is started, only a toast.
        phone.views()[2].setText("")
        phone.click("Открыть Cobra-webX")
        assertEquals("Сначала укажите адрес Cobra-webX", toast())
    }

    @Test
    fun paymentLinksAreCheckedAndConfirmed() {
        // A malformed ticket is rejected before any dialog or request.
        val phone = Phone(link("short"))
        assertEquals("Статус: Ошибка: некорректная ссылка оплаты", phone.status())

        phone.receive(link())
        assertEquals("Подключить сайт Cobra-webX?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        phone.answer(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("Статус: Оплата отменена: адрес сайта не сохранён", phone.status())
        assertNull(prefs.getString("cobra_server", null))

        // A saved address that differs from the link's server blocks the payment before anything
        // is sent to the site.
        save("https://other.example")
        phone.receive(link())
        assertTrue(phone.status().startsWith("Статус: Заблокировано"))
        assertTrue(site.received.isEmpty())
    }

    @Test
    fun paySaleEndToEnd() {
        val phone = Phone(link())
        // Confirming stores the link's server as the site address.
        phone.answer(AlertDialog.BUTTON_POSITIVE)
        assertEquals(site.url, prefs.getString("cobra_server", null))
        phone.rotate()
        val sell = phone.cashier(paid = true)!!
        assertEquals(Credentials("demo-token", "demo-user", "7700000001"), sell.getSerializableExtra("credentials"))
        val receipt = sell.getSerializableExtra("receipt") as Receipt
        assertEquals(listOf(Tax.VAT_20, Tax.NO_VAT), receipt.positions.map { it.tax })
        // BigDecimal.equals compares scale too, so 99.50 must arrive with two decimals; 99.5 would
        // fail.
        assertEquals(listOf(BigDecimal("150"), BigDecimal("99.50")), receipt.positions.map { it.price })

        assertTrue(phone.idle { phone.activity.isFinishing })
        assertEquals("Статус: Готово: продажа оплачена", phone.status())
        assertEquals("Оплата успешна", toast())
        val sale = site.sales.getJSONObject(paid)
        assertEquals("paid", sale.getString("status"))
        assertTrue(sale.getJSONObject("result").getBoolean("success"))
        // Phone answers with the receipt's own uuid, which the app must pass on to the site.
        assertEquals(receipt.uuid, sale.getJSONObject("result").getString("receipt_uuid"))
        assertNull(shadowOf(phone.activity).peekNextStartedActivityForResult())
    }

    @Test
    fun failuresAreReportedToSite() {
        // The trailing slash must still match the link's server, since no dialog is answered here.
        save(site.url + "/")
        // The app sees the sale is not pending, so it reports a failure without opening the
        // cashier. The site refuses that report with 409, hence the status line; single() proves
        // exactly one report was sent.
        site.sales.getJSONObject(paid).put("status", "paid")
        val phone = Phone(link())
        assertTrue(phone.idle { phone.status().startsWith("Статус: Не удалось передать результат на сервер") })
        val report = site.received.single()
        assertFalse(report.getBoolean("success"))
        assertEquals("Продажа уже обработана: paid", report.getString("message"))

        // The activity still runs, so the declined sale arrives through a new intent, and the
        // cashier's refusal must mark it failed.
        phone.receive(link(declined))
        phone.rotate()
        phone.cashier(paid = false)!!
        assertTrue(phone.idle { phone.activity.isFinishing })
        assertEquals("failed", site.sales.getJSONObject(declined).getString("status"))
        assertEquals("Оплата не выполнена", toast())
    }
}
