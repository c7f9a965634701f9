package app.net

import java.io.IOException

/** 携带 code 的 IOException */
class RetryHttpException(val code: Int, message: String) : IOException(message)
