// Stand-in for Evotor's Mobile Cashier integration library: the cashier's credentials.
package ru.evotor.integration.entities.credentials

import java.io.Serializable

data class Credentials(val token: String?, val userId: String?, val inn: String?) : Serializable
