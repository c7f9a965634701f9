/*
 * Callback through which a finished app review request reports whether its flow could be shown.
 */
package com.ez.commerce.inter

import androidx.annotation.Keep

/**
 * Told when an app review request has ended; [success] is false when the flow could not be shown.
 */
@Keep
interface IRequestAppReviewListener {
    fun onReviewFlowComplete(success: Boolean)
}
