// Stand-in host: runs MainActivity under Robolectric as a phone would, plays the person and Mobile Cashier, prints what the screen shows.
package stubs

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.evotor.integration.entities.receipt.Receipt

class Phone(link: String?) {
    val controller: ActivityController<Activity>
    val activity: Activity get() = controller.get()
    private var shown = ""
    private var toasts = 0

    init {
        val packages = RuntimeEnvironment.getApplication().packageManager
        val intent = if (link == null) packages.getLaunchIntentForPackage("app.cobra.bridge")!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        @Suppress("UNCHECKED_CAST")
        val app = Class.forName(packages.resolveActivity(intent, 0)!!.activityInfo.name) as Class<Activity>
        controller = Robolectric.buildActivity(app, intent).setup()
        texts().dropLast(1).forEach(::println)
        idle { true }
    }

    fun views(): List<TextView> {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) as TextView }
    }

    fun texts() = views().map { it.text.toString() }

    fun status() = texts().last()

    fun click(text: String) = views().first { it.text.toString() == text }.performClick()

    /** Runs the main looper until [done] holds (10 s at most), printing each new status line and toast. */
    fun idle(done: () -> Boolean): Boolean {
        repeat(500) {
            // Unlike a phone's main thread, Robolectric's main looper runs posted messages only
            // when it is idled, so results posted from other threads show up only during these
            // rounds.
            shadowOf(Looper.getMainLooper()).idle()
            if (status() != shown) println(status().also { shown = it })
            if (ShadowToast.shownToastCount() > toasts) println("Toast: " + ShadowToast.getTextOfLatestToast().also { toasts++ })
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The person answers the first link's dialog. */
    fun answer(button: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return
        println("Диалог «${shadowOf(dialog).title}»: ${dialog.getButton(button).text}")
        dialog.getButton(button).performClick()
        idle { true }
    }

    /** Mobile Cashier: takes the sell screen's Intent and answers paid with the receipt's uuid, or declined. */
    fun cashier(paid: Boolean): Intent? {
        // Unlike a phone, Robolectric starts no activity for startActivityForResult and only
        // records the Intent. This line waits for that record, and receiveResult below delivers
        // the answer that a separate Mobile Cashier app would return.
        if (!idle { shadowOf(activity).peekNextStartedActivityForResult() != null }) return null
        val sell = shadowOf(activity).nextStartedActivityForResult.intent
        val receipt = sell.getSerializableExtra("receipt") as Receipt
        println("Мобильный кассир получил: ${sell.getSerializableExtra("credentials")} $receipt")
        val answer = if (paid) Intent().putExtra("receipt_uuid", receipt.uuid) else Intent().putExtra("message", "Оплата отклонена")
        shadowOf(activity).receiveResult(sell, if (paid) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer)
        return sell
    }
}

/** The start: mvn test -Dtest=Start [-Dsales=FILE -Dlink=LINK [-Ddecline=true]] */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val link = System.getProperty("link")
        val site = System.getProperty("sales")?.let { CobraSite(File(it), URL(Uri.parse(link).getQueryParameter("server")).port) }
        val phone = Phone(link)
        if (link != null) {
            phone.answer(AlertDialog.BUTTON_POSITIVE)
            phone.cashier(System.getProperty("decline") != "true")
            phone.idle { phone.activity.isFinishing }
        }
        site?.stop()
    }
}
