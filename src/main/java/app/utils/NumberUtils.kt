package app.utils

import java.math.BigDecimal
import java.math.RoundingMode

/** Rounds half up to two decimal places. */
fun roundDecimal(value: Double): Double =
    BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toDouble()
