/*
 * Tracks ad revenue and install age to decide when to fire configured Adjust key-behavior events.
 * A "reward" or "inter" ad show within the first seven install days is handed to a main-scope
 * coroutine. That coroutine adds the show's revenue to a stored running total under the mutex and,
 * on install day 1 or earlier, also updates per-type highest single revenue and show count. The
 * resulting figures are then matched against the config list held under AdjustManager's lock. Cold
 * start separately checks only event_g against install days.
 */
package adjust

import app.commerce.CommercePrefs
import com.ez.commerce.utils.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Locale

internal object KeyBehaviorMgr {

    /* ---------- 协程 & 互斥锁 ---------- */
    private val scope = MainScope() // 根 Scope，生命周期 = 进程
    /**
     * Serializes the read-add-write of the stored total and first-day stats, so two overlapping ad
     * shows cannot read the same old value and lose an increment.
     */
    private val mutex = Mutex()

    /**
     * Six decimals with an English locale keep a dot separator in logs whatever the device locale,
     * e.g. 0.0123 becomes "0.012300".
     */
    private fun formatValue(value: Float?): String =
        if (value == null) "null" else "%.6f".format(Locale.ENGLISH, value)

    suspend fun processAdShow(type: String, shortName: String, curValue: Double, appInstallDays: Int) {
        LogUtil.i("AdjustMgr", "---------------------------------------------------")
        // Assigned only inside withLock, whose inline lambda runs exactly once, which lets the
        // compiler accept the later read. The nullable pair stays null unless appInstallDays is 1
        // or less, and checkEvents then skips event_d, event_e and event_f.
        var totalRevenue: Float
        var adShowCount: Int? = null
        var maxRevenue: Float? = null
        mutex.withLock {
            val curRevenue = curValue.toFloat()
            val old = CommercePrefs.getFloatPref("key_float_total_revenue_7days", 0f)
            totalRevenue = old + curRevenue
            CommercePrefs.setFloatPref("key_float_total_revenue_7days", totalRevenue)
            LogUtil.i(
                "AdjustMgr",
                "checkEvent installDays = $appInstallDays, adType = $shortName, " +
                        "curRevenue = ${formatValue(curRevenue)}, totalRevenue = ${formatValue(totalRevenue)}"
            )
            // 保存首日数据
            if (appInstallDays <= 1) {
                // Example: day 1, stored reward max 0.02 and count 3, curValue 0.05 gives
                // maxRevenue 0.05 and adShowCount 4.
                val firstDayStats = updateRevenueStats(type, shortName, curValue)
                maxRevenue = firstDayStats.first
                adShowCount = firstDayStats.second
            }
        }
        // Event checks run after the mutex is released, under AdjustManager's config lock, with
        // the receiver list passed to checkEvents as the configs.
        AdjustManager.withEventCfgListLock {
            checkEvents(this, type, totalRevenue, adShowCount, maxRevenue, shortName)
        }
    }


    /**
     * Expects the caller to hold the mutex. Keys include shortName, so reward and inter keep
     * separate stats; the stored maximum only rises.
     */
    private fun updateRevenueStats(type: String, shortName: String, curValue: Double): Pair<Float, Int> {
        // 3. 处理首日最高单次收益
        var maxRevenue = CommercePrefs.getFloatPref("key_float_highest_revenue_$shortName", 0f)
        if (curValue > maxRevenue) {
            maxRevenue = curValue.toFloat() // 更新为新的最高收益
            CommercePrefs.setFloatPref("key_float_highest_revenue_$shortName", maxRevenue)
        }

        // 4. 处理首日广告总数
        var adShowCount =
            CommercePrefs.getIntPref("commerce_key_int_first_day_ad_show_count_$shortName")
        // This setter takes the value first and the key second; the pre-increment makes the stored
        // and returned count include the current show.
        CommercePrefs.setIntPref(
            ++adShowCount,
            "commerce_key_int_first_day_ad_show_count_$shortName"
        )
        LogUtil.i("AdjustMgr", "$type 首日累计展示次数 $adShowCount，最高单次收益 $maxRevenue")
        return maxRevenue to adShowCount
    }


    /**
     * Returns at once; the lookup of the event_g config takes AdjustManager's lock inside the
     * coroutine.
     */
    fun checkKeyBehaviorWhenColdStart() {
        scope.launch(Dispatchers.Main) {
            LogUtil.i(
                "AdjustMgr",
                "----------------------checkKeyBehaviorWhenColdStart----------------------------"
            )
            val eventCfg = AdjustManager.withEventCfgListLock {
                find { it.eventType == "event_g" }
            }
            if (eventCfg == null) {
                LogUtil.e("AdjustMgr", "无event_g事件配置")
                return@launch
            }
            // Install days act as curValue1 with no second value, so a configured value2 is
            // compared with 0 and passes only if it is 0 or less.
            reportIfConditionMet(eventCfg, CommercePrefs.getInstallDays().toFloat())
        }
    }

    /**
     * Types other than "reward" or "inter" are dropped before anything is stored, as is every show
     * after install day 7, so these shows add nothing to the revenue total.
     */
    fun checkKeyBehaviorWhenAdShow(adType: String, curValue: Double) {
        val shortName: String // inter or reward
        if ("reward" == adType) {
            shortName = "reward"
        } else if ("inter" == adType) {
            shortName = "inter"
        } else {
            LogUtil.e("AdjustMgr", "当前SDK关键行为不支持的广告类型")
            return
        }
        val installDays: Int = CommercePrefs.getInstallDays()
        // 不在7日内就不判断event_i
        if (installDays > 7) return

        scope.launch(Dispatchers.Main) {
            processAdShow(adType, shortName, curValue, installDays)
        }

    }

    // 检查各种事件
    private fun checkEvents(
        eventCfgs: List<AdjustEventCfg>,
        adType: String,
        totalRevenue: Float,
        adShowCount: Int?,
        maxSingleRevenue: Float?,
        shortName: String
    ) {
        LogUtil.i("AdjustMgr", "$adType 当前配置列表总数 ${eventCfgs.size}")
        for (it in eventCfgs) {
            // Types not matched here, event_g included, are ignored on ad show.
            when (it.eventType) {
                "event_d", "event_f" -> {
                    // 判断首日累计展示广告次数
                    if (null != adShowCount && null != maxSingleRevenue && "reward" == shortName) {
                        reportIfConditionMet(it, adShowCount.toFloat(), maxSingleRevenue)
                    }
                }

                "event_e" -> {
                    // 判断首日累计插屏广告展示次数
                    if (null != adShowCount && null != maxSingleRevenue && "inter" == shortName) {
                        reportIfConditionMet(it, adShowCount.toFloat(), maxSingleRevenue)
                    }
                }

                "event_h" -> {
                    // 判断首日累计收益
                    reportIfConditionMet(it, totalRevenue)
                }

                "event_i" -> {
                    // event_i treats value1 as a revenue interval and reports once per interval
                    // crossed, at most 20 times per event name, keeping progress in a stored
                    // count.
                    val value1 = it.value1.toDoubleOrNull()
                    if (value1 == null || value1 <= 0.0) {
                        LogUtil.e("AdjustMgr", "${it.eventName}value1配置错误")
                        continue
                    }
                    val reportedCount =
                        CommercePrefs.getIntPref("key_int_kb_last_reported_count_" + it.eventName).coerceAtLeast(0)
                    if (reportedCount >= 20) {
                        LogUtil.i("AdjustMgr", "事件 ${it.eventName} 最大次数的已上报, 不再上报")
                        continue
                    }
                    // 用价格除以最低档位得到价格最多能登上的档位
                    val curNum = (totalRevenue / value1).toInt().coerceAtMost(20)
                    LogUtil.i(
                        "AdjustMgr",
                        "检查事件${it.eventName}，当前累计收益：$totalRevenue，间隔：$value1，当前应上报次数：$curNum" +
                                "，已上报次数：$reportedCount， 最大上报次数：${20}"
                    )
                    // Example: value1 0.5 and totalRevenue 1.7 give curNum 3; with reportedCount 1
                    // the loop sends reports 2 and 3 and stores 3, so a later total of 1.9 sends
                    // nothing.
                    if (reportedCount >= curNum || curNum <= 0) continue
                    // The count is saved after each report, so a later call resumes right after
                    // the last tier recorded.
                    for (i in (reportedCount + 1)..curNum) {
                        LogUtil.i("AdjustMgr", "当前第 $i 次上报事件"+it.eventName)
                        AdjustManager.trackEvent(it.eventName, it.eventToken)
                        // 更新已上报次数
                        CommercePrefs.setIntPref(
                            i,
                            "key_int_kb_last_reported_count_" + it.eventName
                        )
                        // 本次价格登上的档位，已经循环完毕
                        if (i == curNum) break
                    }
                }
            }
        }
    }

    /**
     * An unparsable value1, or an event AdjustManager already reports as uploaded, ends the check
     * with no report.
     */
    private fun reportIfConditionMet(cfg: AdjustEventCfg, curValue1: Float, curValue2: Float? = null) {
        val value1 = cfg.value1.toFloatOrNull()
        val value2 = cfg.value2.toFloatOrNull()
        if (value1 == null) {
            LogUtil.e("AdjustMgr", "${cfg.eventName}value1配置错误")
            return
        }
        if (AdjustManager.isEventUploaded(cfg.eventName)) {
            LogUtil.e("AdjustMgr", "${cfg.eventName}事件已上传")
            return
        }
        // Example: value1 "5", value2 "0.1", count 5 and max 0.12 pass; count 4 fails. An
        // unparsable value2 falls back to the single-value test.
        val isSatisfied = if (value2 == null) {
            curValue1 >= value1
        } else {
            curValue1 >= value1 && (curValue2 ?: 0f) >= value2
        }
        if (isSatisfied) {
            LogUtil.d("AdjustMgr", "${cfg.eventName}满足条件，开始上传事件")
            // Sent with both revenue arguments null; this method does not mark the event uploaded
            // itself.
            AdjustManager.trackEventWithRevenue(
                cfg.eventName,
                cfg.eventToken,
                null,
                null
            )
        } else if (value2 == null) {
            LogUtil.e("AdjustMgr", "${cfg.eventName}未达到条件，curValue1 = $curValue1, value1 = $value1")
        } else {
            LogUtil.e(
                "AdjustMgr",
                "${cfg.eventName}未达到条件，curValue1 = $curValue1, value1 = $value1, curValue2 = ${
                    formatValue(
                        curValue2
                    )
                }, " +
                        "value2 = ${formatValue(value2)}"
            )
        }
    }
}
