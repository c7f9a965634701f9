/*
 * Defines integer order status codes and helpers that test validity, decide when polling ends, and
 * turn a status into text.
 */
package com.ez.commerce.billing.server.model

object BillingOrderStatus {

    const val FAILED = -1

    const val INITIAL = 0

    const val VALID = 1

    fun isValid(status: Int?): Boolean {
        return status == VALID
    }

    fun shouldStopPolling(status: Int): Boolean {
        // Any status but INITIAL ends polling, including FAILED and codes outside the three
        // constants.
        return status != INITIAL
    }

    fun getDescription(status: Int): String {
        return when (status) {
            INITIAL -> "Order status is Initial"
            VALID -> "Order status is Valid"
            FAILED -> "Order status is Failed"
            else -> "Unknown status: $status"

        }
    }
}
