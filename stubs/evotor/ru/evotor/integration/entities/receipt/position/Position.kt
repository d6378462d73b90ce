// Stand-in for Evotor's Mobile Cashier integration library: a position of a receipt.
package ru.evotor.integration.entities.receipt.position

import java.io.Serializable
import java.math.BigDecimal

data class Position(
    val price: BigDecimal,
    val name: String,
    val measureName: String,
    val quantity: BigDecimal,
    val tax: Tax,
    val commodityId: String?,
    val type: Type,
    val priceWithDiscount: BigDecimal?,
    val mark: String?,
    val settlementMethodType: SettlementMethodType
) : Serializable

enum class Tax { NO_VAT, VAT_10, VAT_20, VAT_0, VAT_20_120, VAT_10_110 }

enum class Type {
    NORMAL, ALCOHOL_MARKED, ALCOHOL_NOT_MARKED, TOBACCO_MARKED, SHOES_MARKED, MEDICINE_MARKED, SERVICE,
    PERFUME_MARKED, LIGHT_INDUSTRY_MARKED, PHOTOS_MARKED, TYRES_MARKED
}

enum class SettlementMethodType { FULL, FULL_PREPAYMENT, PARTIAL, PARTIAL_PREPAYMENT, ADVANCE_PAYMENT, LEND, LOAN_PAYMENT }
