// Stand-in for Evotor's Mobile Cashier integration library, which no registry here serves: only what MainActivity calls.
package ru.evotor.integration

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContract
import ru.evotor.integration.entities.credentials.Credentials
import ru.evotor.integration.entities.receipt.Receipt

class OperationResult(val success: Boolean, val message: String?)

class TransactionResult(val receiptUuid: String?, val operationResult: OperationResult)

interface Integration {
    fun handlePaymentResult(registry: ActivityResultRegistry, callback: (TransactionResult) -> Unit)

    fun startSell(credentials: Credentials, receipt: Receipt, extra: Any?, tag: Any?, test: Boolean)
}

/** Opens Mobile Cashier's sell screen with the sale; its answer (result code, "receipt_uuid", "message") comes back as a TransactionResult. */
class IntegrationImpl : Integration {
    private lateinit var sell: ActivityResultLauncher<Intent>

    override fun handlePaymentResult(registry: ActivityResultRegistry, callback: (TransactionResult) -> Unit) {
        sell = registry.register("ru.evotor.integration.sell", object : ActivityResultContract<Intent, TransactionResult>() {
            override fun createIntent(context: Context, input: Intent) = input
            override fun parseResult(resultCode: Int, intent: Intent?) = TransactionResult(
                intent?.getStringExtra("receipt_uuid"),
                OperationResult(resultCode == Activity.RESULT_OK, intent?.getStringExtra("message"))
            )
        }, callback)
    }

    override fun startSell(credentials: Credentials, receipt: Receipt, extra: Any?, tag: Any?, test: Boolean) {
        sell.launch(Intent("ru.evotor.mobilecashier.SELL").putExtra("credentials", credentials).putExtra("receipt", receipt))
    }
}
