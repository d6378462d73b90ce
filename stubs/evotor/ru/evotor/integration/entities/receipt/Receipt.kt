// Stand-in for Evotor's Mobile Cashier integration library: the receipt of a sale.
package ru.evotor.integration.entities.receipt

import java.io.Serializable
import java.math.BigDecimal
import ru.evotor.integration.entities.receipt.position.Position

data class Receipt(
    val uuid: String,
    val positions: List<Position>,
    val clientEmail: String?,
    val clientPhone: String?,
    val paymentType: PaymentType,
    val shouldPrintReceipt: Boolean,
    val paymentAddress: String,
    val paymentPlace: String,
    val receiptDiscount: BigDecimal?,
    val additional: Any?,
    val extra: Map<String, String>?
) : Serializable

enum class PaymentType { CASH, ELECTRON, TAP_ON_PHONE, QR_PAY }
