// Local server replacement: Play order submit, status and valid-product query (RECORD_URL /api/app/gp/purchase/order/*):
// assigns order ids, validates each submitted order and answers its status from what it stored.
package com.ez.localserver

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object BillingRoutes : RouteSet {
    private const val FAILED = -1
    private const val VALID = 1

    class Order(val id: Long, val productId: String, val googleOrderId: String, val status: Int)

    /** The stored orders by purchase token. */
    @JvmField
    val orders = ConcurrentHashMap<String, Order>()
    private val nextId = AtomicLong(1000)

    override fun register() {
        LocalServer.route("/api/app/gp/purchase/order/submit") { request ->
            val body = request.json()
            val token = body.optString("purchase_token")
            val productId = body.optString("product_id")
            if (request.mobile == null || token.isEmpty() || productId.isEmpty()) {
                return@route Reply.bean(40001, "Bad Request")
            }
            // A token submitted again keeps its first order; an order is valid when it names its price and currency.
            val valid = body.optLong("price_amount_micros") > 0 && body.optString("currency").isNotEmpty()
            val order = orders.computeIfAbsent(token) {
                Order(nextId.incrementAndGet(), productId, body.optString("order_id"), if (valid) VALID else FAILED)
            }
            Reply.ok(JSONObject().put("id", order.id))
        }
        LocalServer.route("/api/app/gp/purchase/order/status") { request ->
            val order = orders[request.form["purchase_token"].orEmpty()]
            when {
                request.mobile == null -> Reply.bean(40001, "Bad Request")
                order == null || order.googleOrderId != request.form["order_id"].orEmpty() -> Reply.bean(40001, "Order not found")
                else -> Reply.ok(order.status)
            }
        }
        LocalServer.route("/api/app/gp/purchase/order/valid/query") { request ->
            val tokens = request.form["purchase_token"].orEmpty().split(',')
            val products = tokens.mapNotNull { orders[it] }.filter { it.status == VALID }.map { it.productId }.distinct()
            if (request.mobile == null) Reply.bean(40001, "Bad Request") else Reply.ok(JSONArray(products))
        }
    }
}
