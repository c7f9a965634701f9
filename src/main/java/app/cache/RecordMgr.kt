/*
 * Collects analytics events as record beans, stores them in a local database through RecordDbMgr
 * and uploads them to the server in requests of at most 25 records. recordEvent copies a shared
 * device template into a new bean, then either uploads it at once (reported events when uploading
 * is allowed) or sends it to eventChannel. A worker coroutine drains that channel into the
 * database and signals flushChannel, whose consumer runs runUploadWorker once 15 seconds have
 * passed since the last upload pass. Each pass uploads the in-memory instant queue, then stored
 * rows with a null msg, then rows marked "cache". Uploading needs a mobile id, the app in the
 * foreground and the remote switch on. A main-looper DelayHandler drives the periodic flush,
 * network rechecks, a stuck-upload reset and a retry cool-down, and turning the remote switch off
 * releases channels, jobs and listeners until onConfigChanged rebuilds them.
 */
package app.cache

import android.os.Handler
import android.os.Looper
import android.os.Message

import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.NetworkUtil
import com.ez.commerce.utils.TimeIntervalUtils
import com.ez.commerce.utils.TimeUtils

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeout

import app.commerce.CommercePrefs
import app.model.LogRecordBean
import app.model.MultiRecord
import app.net.RetryHttpException
import app.net2.ResponseBean
import app.report.ReportState
import abtest2.ABTestManager2
import abtest2.ConfigListener
import abtest2.ConfigScope
import org.json.JSONObject

/**
 * A process-wide singleton whose state is read and written from IO coroutines and from the
 * main-looper handler, which is why the flags are atomic; it receives onConfigChanged after
 * initCacheLogic registers it with ABTestManager2.
 */
object RecordMgr : ConfigListener {

    // 即时统计队列
    private val instantQueue = ConcurrentLinkedQueue<LogRecordBean>()

    // 数据库中是否有 msg 为 cache 的待上传数据
    private val hasPendingCache = AtomicBoolean(false)

    // 数据库中是否有 msg 为空的待上传数据
    private val hasPendingMsg = AtomicBoolean(false)

    // 旧统计开关
    private val statisticsSwitch = AtomicBoolean(true) // 默认开启
    // 防止重复释放
    private val statisticsReleased = AtomicBoolean(false)

    // 统计任务协程作用域
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The database manager is created on first use, with the debug flag as it stands at that
     * moment.
     */
    private val workerLazy = lazy { createWorker() }
    /**
     * Read once; later changes to EzCommerceSdk.debug do not affect isDebug, although recordEvent
     * reads EzCommerceSdk.debug directly for its event-name prefix.
     */
    private val debugFlagLazy = lazy { readDebugFlag() }
    /**
     * Created lazily on the main looper, so handleMessage runs on the main thread and hands any
     * suspending work to scope.
     */
    private val handlerLazy = lazy { createHandler() }
    /**
     * Claimed by runUploadWorker so that one upload pass runs at a time; it is cleared at the end
     * of the pass, or by handler message 3 if the pass has not finished within 60 seconds.
     */
    private val uploadInProgress = AtomicBoolean(false)
    /**
     * The consumer of flushChannel. It is set to null on release so that ensureTimerJob launches a
     * fresh one.
     */
    private var timerJob: Job? = null
    /**
     * The loop that moves events from eventChannel into the database. It is set to null on release
     * so that ensureWorkerJob restarts it.
     */
    private var workerJob: Job? = null

    // 统计事件
    private var eventChannel = Channel<LogRecordBean>(Channel.UNLIMITED)

    // 用于通知上传 Worker 的控制通道 (Loopback Channel)
    // 只要有数据存入，就往这里发个信号
    private var flushChannel = Channel<Unit>(Channel.UNLIMITED)

    // mo_id 是否已就绪
    private val mobileIdReady = AtomicBoolean(false)

    // 是否在前台
    private val appForeground = AtomicBoolean(false)
    /**
     * Non-null means the listener is registered. initListener tests this to avoid registering
     * twice, and releaseStatisticsResources unregisters the listener and clears the field.
     */
    private var networkListener: NetworkChangeListener? = null
    private var appStatusListener: AppStatusListener? = null

    private val uploadEnabled = AtomicBoolean(false)

    // 失败重试标记
    private val retryPending = AtomicBoolean(false)

    /**
     * Shared mutable bean holding device and install data. recordEvent copies it field by field
     * into each new record, and uploadBatchGeneric copies it into each request header.
     * buildRecordTemplate updates it under a lock, while updateMoId and updateCountry write to it
     * directly.
     */
    private val recordTemplate = LogRecordBean()

    /**
     * Fallback plan value, built on the first event that has no plan from the android id followed
     * by that event's log time, then reused for every later event without a plan; it is volatile
     * so writes are visible across threads.
     */
    @Volatile
    private var moId = ""

    /**
     * Runs on first access to the object. The flag starts false and setMobileIdReady returns early
     * when the value is unchanged, so a blank stored id simply leaves uploads blocked until
     * updateMoId supplies one.
     */
    init {
        // 初始化时直接同步存储的 mo_id
        setMobileIdReady(!CommercePrefs.getMoId().isBlank())
    }

    private fun getWorker(): RecordDbMgr = workerLazy.value

    private fun isDebug(): Boolean = debugFlagLazy.value

    /**
     * 设备信息只初始化一次
     */
    private fun ensureTemplateReady() {
        // Double-checked filling: the outer check avoids taking the lock once the template is
        // ready, and the inner check stops two threads that both saw it unready from calling
        // populateDeviceInfo twice.
        val template = recordTemplate
        if (!template.isReady) {
            synchronized(template) {
                if (!template.isReady) {
                    template.populateDeviceInfo()
                }
            }
        }
    }

    @Synchronized
    private fun buildRecordTemplate(needDeviceInfo: Boolean): LogRecordBean {
        // recordEvent passes false, leaving device info to be filled later in its coroutine; the
        // upload path passes true so every request header carries device fields.
        if (needDeviceInfo) {
            ensureTemplateReady()
        }
        val template = recordTemplate
        // Install days and network type are refreshed on every call, unlike the natural-day count,
        // which is recomputed at most once per local day.
        template.installDays = CommercePrefs.getInstallDays()
        template.netType = AppUtil.getNetworkConnectionType()

        // 安装天数按自然日计算，即与当前时间对齐自然天
        val currentTime = TimeUtils.getCurrentTime()
        // The installed-day count is recomputed only after installDaysNatureExpiry, the next local
        // midnight, has passed, or when the counter has never been set. Otherwise the stored value
        // is reused.
        val localStart: Long = CommercePrefs.installDaysNatureExpiry
        // 跨过下一个自然日零点或尚未计算时，重新计算安装自然天数
        if (currentTime >= localStart || CommercePrefs.installDaysNature == 0) {
            // A negative clock pins the count at 1 and the expiry at Long.MAX_VALUE. Since the
            // expiry can never be reached and the count is no longer 0, the value stays 1 from
            // then on.
            if (currentTime < 0) {
                CommercePrefs.installDaysNature = 1
                CommercePrefs.installDaysNatureExpiry = Long.MAX_VALUE
            } else {
                // The first-open time is aligned to its local midnight the same way as the current
                // time, so that both ends of the count are whole days.
                val firstInstallTimestamp: Long = CommercePrefs.getFirstOpenTime()
                // 东八区时区偏移量（8小时 = 28800000毫秒）
                val gmtOffset = 8 * 60 * 60 * 1000L
                // 当前自然日的零点时间戳
                val currentDayStart =
                    currentTime - (currentTime + gmtOffset) % (24 * 60 * 60 * 1000L)
                val firstInstallDayStart =
                    firstInstallTimestamp - (gmtOffset + firstInstallTimestamp) % (24 * 60 * 60 * 1000L)
                // 此处为自然天，所以需要加1
                val installDayCount =
                    (abs(currentDayStart - firstInstallDayStart) / (24 * 60 * 60 * 1000L) + 1).toInt()
                CommercePrefs.installDaysNature = installDayCount
                // The expiry becomes the next local midnight, so calls during the rest of the day
                // reuse the stored count.
                CommercePrefs.installDaysNatureExpiry =
                    currentDayStart + 24 * 60 * 60 * 1000L

                LogUtil.i(
                    "EzCommerceSdk",
                    "当前 firstInstallTime: $firstInstallTimestamp, installRawDay 更新为${CommercePrefs.installDaysNature}"
                )
            }
        }
        template.installDaysNature = CommercePrefs.installDaysNature
        template.firstInstall = CommercePrefs.isFirstLaunch()
        return template
    }

    private fun createWorker(): RecordDbMgr {
        val isDebug = isDebug()
        return RecordDbMgr(isDebug)
    }

    private fun getHandler(): DelayHandler = handlerLazy.value

    private fun readDebugFlag(): Boolean = EzCommerceSdk.debug

    /**
     * The main looper is used so that delayed messages survive independently of the coroutine
     * scope.
     */
    private fun createHandler(): DelayHandler {
        val looper = Looper.getMainLooper()
        return DelayHandler(looper)
    }

    private fun isStatisticsSwitchOn(): Boolean = statisticsSwitch.get()

    /**
     * 是否已经拿到 mo_id
     */
    fun setMobileIdReady(ready: Boolean) {
        // Returning early on an unchanged value avoids repeating the log line on every updateMoId.
        if (mobileIdReady.get() == ready) {
            return
        }
        mobileIdReady.set(ready)
        LogUtil.i("RecordMgr", "setMobileIdReady:$ready")
    }

    /**
     * 启动数据库保存任务
     */
    private fun ensureWorkerJob() {
        // Launches the save loop only when none is active. collectInstantBatch sits outside the
        // try, so when a release cancels eventChannel, its receive throws out of the loop and the
        // job ends; errors from saving are caught so that one failed insert does not stop the
        // loop.
        val active = workerJob?.isActive == true
        if (!active) {
            workerJob = scope.launch {
                while (true) {
                    // Never empty, because collectInstantBatch suspends until at least one event
                    // arrives.
                    val batch: List<LogRecordBean> = collectInstantBatch()
                    try {
                        // A null msg marks these rows as new, and saveBatchToDb sets
                        // hasPendingMsg; the flush signal is sent only when insertAll reports
                        // success.
                        val saved = saveBatchToDb(batch, null)
                        if (saved) {
                            // 通知上传 Worker
                            flushChannel.send(Unit)
                        }
                    } catch (e: Exception) {
                        // 即使存储出错，也要继续循环
                        LogUtil.e(
                            "RecordMgr_Db",
                            "StartDbSaveWorkerCoroutine error ${e.message}",
                            e
                        )
                    }
                }
            }
        }
    }

    /**
     * 启动上传触发任务
     */
    private fun ensureTimerJob() {
        // Each signal is a request for an upload pass, and runUploadWorker runs inline here, so
        // signals arriving during a pass queue in the unlimited channel. A signal refused by the
        // 15-second check is dropped, and the timer message that runUploadWorker schedules sends a
        // new signal later.
        val active = timerJob?.isActive == true
        if (!active) {
            timerJob = scope.launch {
                for (signal in flushChannel) {
                    if (isUploadIntervalElapsed()) {
                        runUploadWorker()
                    }
                }
            }
        }
    }

    /**
     * All three conditions must hold. The error log fires on every refused check, which includes
     * each recordEvent that finds uploads blocked.
     */
    private fun isUploadReady(): Boolean {
        val readyFlag = mobileIdReady.get()
        val foregroundFlag = appForeground.get()
        val switchOn = statisticsSwitch.get()
        if (!readyFlag || !foregroundFlag || !switchOn) {
            LogUtil.e(
                "RecordMgr",
                "mobileIdReady:$readyFlag, appForeground:$foregroundFlag, switchOn:$switchOn"
            )
        }
        return readyFlag && foregroundFlag && switchOn
    }

    /**
     * The order is: respect the retry cool-down, claim the in-progress flag, arm the 60-second
     * reset in case the pass hangs, upload instant then stored records, disarm the reset, arm the
     * next 15-second flush, then release the flag.
     */
    private suspend fun runUploadWorker() {
        // Set by processRecordsByType after a failed batch and cleared by handler message 4 after
        // 15 seconds; while it is set, every trigger is ignored.
        if (retryPending.get()) {
            return
        }
        // getAndSet checks and claims in one step, so the timer job, uploadDbCache and message 4
        // cannot start two passes at once.
        val wasUploading = uploadInProgress.getAndSet(true)
        if (wasUploading) {
            if (isDebug()) {
                LogUtil.w("RecordMgr_Upload", "正在上传中...")
            }
            return
        }

        if (isDebug()) {
            LogUtil.d("RecordMgr_Upload", "========================start===============================")
        }

        getHandler().scheduleStatusReset()

        if (!isUploadReady()) {
            if (isDebug()) {
                LogUtil.d(
                    "RecordMgr_Upload",
                    "upload worker waiting, mobileIdReady: ${mobileIdReady.get()}, appForeground: ${appForeground.get()}"
                )
            }
        } else {
            if (isDebug()) {
                LogUtil.d("RecordMgr_Upload", "开始执行批量上传逻辑")
            }
            // Instant records go first, and any failures are stored with msg cache, so
            // processPendingRecordsFromDb may pick them up in the same pass.
            uploadInstant()
            processPendingRecordsFromDb()
            // The time point is saved only when an upload actually ran, so isUploadIntervalElapsed
            // measures from the last real pass and not from a refused one.
            TimeIntervalUtils.saveTimePoint("record_last_upload_time")
        }

        getHandler().cancelStatusReset()
        // scheduleTimer does nothing if a timer message is already pending. Otherwise it makes
        // sure another flush signal comes in 15 seconds, even when no new events arrive.
        getHandler().scheduleTimer()

        uploadInProgress.set(false)
        if (isDebug()) {
            LogUtil.d("RecordMgr_Upload", "========================end===============================")
        }
    }

    /**
     * 从本地数据库上传缓存日志
     */
    fun uploadDbCache(entrance: String) {
        // Public trigger that bypasses the 15-second interval. It needs the readiness flags and a
        // connection, launches the pass in scope, and returns without waiting for it.
        if (!isUploadReady()) {
            return
        }

        LogUtil.i("RecordMgr_Upload", "uploadDbCache start, from $entrance")
        if (isUploadReady()) {
            val isConnected = NetworkUtil.getConnected(true)
            if (!isConnected) {
                LogUtil.w("RecordMgr_Upload", "uploadDbCache error，网络不可用")
                return
            }
            scope.launch {
                runUploadWorker()
            }
        }
    }

    private suspend fun sendRecord(recordBean: LogRecordBean) {
        // Only reached after a successful connection check, so any pending network recheck
        // (message 2) is no longer needed.
        getHandler().cancelNetworkRefresh()
        try {
            // 通过 Channel 发送，Worker 会接收并处理
            eventChannel.send(recordBean)
        } catch (e: Exception) {
        }
    }

    /**
     * Uploads at once, without the 15-second interval or the in-progress flag. uploadInstant
     * drains the whole queue, so other queued instant records go in the same request set.
     */
    private suspend fun offerAndUpload(recordBean: LogRecordBean) {
        getHandler().cancelNetworkRefresh()
        instantQueue.offer(recordBean)
        uploadInstant()
    }

    fun updateMoId(moId: String) {
        LogUtil.i("RecordMgr", "updateMoId: moId = $moId")
        // Written without the template lock; readiness follows whether the id is blank, so an
        // empty id blocks uploads again.
        recordTemplate.mobileId = moId
        setMobileIdReady(!moId.isBlank())
    }

    fun updateCountry(country: String) {
        val template = recordTemplate
        // The early return on an equal value avoids logging unchanged countries.
        if (country == template.country) {
            return
        }
        LogUtil.i("RecordMgr", "updateCountry: country = $country")
        template.country = country
    }

    /**
     * 返回 true 时不再重试
     */
    private fun parseExceptionShouldRetry(e: Exception): Boolean {
        // Per the doc comment, true means stop retrying. Any other exception type stops at once. A
        // RetryHttpException with a code in 400..599 stops too, for example 503; any other code,
        // such as 302, returns false and commonUploadRecord backs off and tries again.
        if (e !is RetryHttpException) {
            return true
        }

        val code = e.code
        val isHttpError = code in 400..599
        if (isHttpError) {
            LogUtil.e("RecordMgr_Upload", "parseExceptionShouldRetry, code = ${e.code}", e)
        }
        return isHttpError
    }

    /**
     * 判断是否满足时间间隔(15秒)，可以上传
     */
    private fun isUploadIntervalElapsed(): Boolean {
        // Milliseconds since the time point that runUploadWorker saves after each real pass,
        // compared against 15 seconds.
        val isTimeReady = TimeIntervalUtils.getIntervalFromNow("record_last_upload_time") >= 15000L

        if (isDebug() && isTimeReady) {
            LogUtil.i("RecordMgr_Upload", "当前满足上传时间间隔，可以上传")
        }

        return isTimeReady
    }

    private fun getEventLabel(bean: LogRecordBean): String {
        return if (bean.isReported) "【即时事件】" else "【普通事件】"
    }

    /**
     * Event names of the batch, such as [a, b], supplied for the delete log.
     */
    private fun describeBatch(batchList: List<LogRecordBean>): String {
        return batchList.map { it.event }.toString()
    }

    /**
     * 上传 即时统计日志
     */
    private suspend fun uploadInstant() {
        if (!isUploadReady()) {
            if (isDebug()) {
                LogUtil.w("RecordMgr", "当前不允许上传即时统计")
            }
            return
        }

        // 收集所有即时事件
        val instantList = ArrayList<LogRecordBean>()
        // Drains until poll returns null. Records offered after that point stay in the queue for
        // the next upload.
        while (true) {
            val bean = instantQueue.poll()
            if (bean != null) {
                instantList.add(bean)
            } else {
                break
            }
        }

        if (instantList.isEmpty()) {
            return
        }

        if (isDebug()) {
            LogUtil.d("RecordMgr", "开始上传【即时事件】，总数: ${instantList.size}, ${instantList.map { it.event }}")
        }

        // 使用统一的批量上传方法
        val (successCount, failureCount) = uploadBatch(instantList, 0, true)

        if (isDebug()) {
            LogUtil.d("RecordMgr", "上传【即时事件】完毕，成功: $successCount, 失败: $failureCount")
        }
    }

    /**
     * 上传一批日志记录
     *
     * @param moId 本批次的标识，用于日志
     * @param recordList 需要上传的记录列表
     * @param isInstant 是否是即时统计
     * @return 上传成功返回true，失败返回false
     *
     * 成功：非即时事件从数据库删除
     * 失败：即时事件以 cache 存入数据库，其余事件的 msg 更新为 cache
     */
    private suspend fun uploadBatchGeneric(
        moId: String,
        recordList: List<LogRecordBean>,
        isInstant: Boolean
    ): Boolean {
        // 获取设备和网络信息
        val template = buildRecordTemplate(true)

        // 构建请求实体
        val multiRecord = MultiRecord()
        // The request header is copied from the template once per request. Per-record data such as
        // install days and network type travels in each record of logDetailList as captured when
        // the event was recorded.
        multiRecord.packageName = template.packageName
        multiRecord.appVersion = template.appVersion
        multiRecord.appRawVersion = template.appRawVersion
        multiRecord.appVersionName = template.appVersionName
        multiRecord.mobileId = template.mobileId
        multiRecord.os = template.os
        multiRecord.osVersion = template.osVersion
        multiRecord.phoneModel = template.phoneModel
        multiRecord.screenInch = template.screenInch
        multiRecord.screenWh = template.screenWh
        multiRecord.dpi = template.dpi
        multiRecord.upgradeUser = template.upgradeUser
        multiRecord.country = template.country
        multiRecord.lang = template.lang
        multiRecord.firstInstall = template.firstInstall
        multiRecord.firstDate = template.firstDate
        multiRecord.logDetailList = recordList

        val jsonStr = multiRecord.toJSONObject().toString()

        val fullUrl = HttpUtils.getUrl(HttpUtils.UrlType.MultiRecord)

        // 发送请求
        val success: Boolean = commonUploadRecord(moId, fullUrl, jsonStr)
        // Instant records were never inserted, so only stored rows are deleted by recordId on
        // success.
        if (success) {
            // 成功则从数据库删除本批数据
            if (!isInstant) {
                // The trailing lambda supplies the batch's event names for logging.
                getWorker().deleteByIds(
                    recordList.map { it.recordId }
                ) {
                    describeBatch(recordList)
                }
            }
            return success
        }

        if (isInstant) {
            // Failed instant records are inserted with msg cache, which sets hasPendingCache, so a
            // later processPendingRecordsFromDb retries them from the database.
            saveBatchToDb(recordList, "cache")
            return success
        }

        // 失败则标记有待处理数据，等待定时任务重试
        val updateCount = getWorker().updateMsg(recordList, "cache")
        // A failed stored row, whether new or already cached, now has msg cache. That moves new
        // rows out of the null-msg set, and the pending flag is set only when at least one row
        // changed.
        if (updateCount > 0) {
            hasPendingCache.set(true)

            if (isDebug()) {
                LogUtil.d(
                    "RecordMgr_Upload",
                    "mark hasCacheDataToProcess = true, updateCount: $updateCount"
                )
            }
        }

        return success
    }

    /**
     * 上传请求，失败时按指数退避最多尝试3次
     */
    private suspend fun commonUploadRecord(moId: String, url: String, jsonStr: String): Boolean {
        // At most 3 attempts. After the first failure it waits 2^1 × 1000 = 2000 ms, after the
        // second 2^2 × 1000 = 4000 ms, and after the third it returns false without waiting, so a
        // fully retried request adds 6 seconds of delay.
        var retryCount = 0
        while (retryCount < 3) {
            try {
                // The response body is discarded; any call that does not throw counts as success.
                HttpUtils.postJsonSync(url, ResponseBean::class.java, jsonStr)
                LogUtil.i("RecordMgr_Upload", "$moId commonUploadRecord success, jsonStr = $jsonStr")
                ReportState.onUploadSuccess()
                return true
            } catch (e: Exception) {
                if (parseExceptionShouldRetry(e)) {
                    break
                }
                if (retryCount < 2) {
                    val nextRetry = retryCount + 1
                    val delayMs = (2.0.pow(nextRetry) * 1000).toLong()
                    LogUtil.i(
                        "RecordMgr_Upload",
                        "commonUploadRecord will retry after ${delayMs}ms, retryCount = $nextRetry"
                    )
                    delay(delayMs)
                }
                retryCount++
            }
        }
        return false
    }

    /**
     * 上传批量日志分页结果类
     * @param successCount 成功数量
     * @param failureCount 失败数量
     * @param batchCount 分页数量
     */
    data class UploadBatchResult(
        val successCount: Int,
        val failureCount: Int,
        val batchCount: Int
    )

    /**
     * 上传批量日志数据
     *
     * 将数据分批（每批25条）上传到服务器
     *
     * @param list 待上传的记录列表
     * @param executionCount 已执行的分页数量，用于日志标识
     * @param usePriorityData 是否是即时统计
     * @return 成功数、失败数和分页数量
     */
    suspend fun uploadBatch(
        list: List<LogRecordBean>,
        executionCount: Int,
        usePriorityData: Boolean
    ): UploadBatchResult {
        if (list.isEmpty()) {
            return UploadBatchResult(0, 0, 0)
        }

        // 分批配置：一次请求最多25条记录
        val batches = list.chunked(25)
        /**
         * A single permit makes the async chunks run one at a time, so at most one request is in
         * flight. For example, 60 records become chunks of 25, 25 and 10, sent as three sequential
         * requests.
         */
        val semaphore = Semaphore(1)
        val label = if (usePriorityData) "【即时事件】" else "【普通事件】"

        /**
         * coroutineScope waits for every chunk. Each chunk catches its own exception and reports
         * failure, so one failed chunk does not cancel its siblings.
         */
        val results = coroutineScope {
            batches.mapIndexed { index, batchList ->
                async {
                    semaphore.withPermit {
                        try {
                            // The label reads execution|chunk|kind|size; for example, the second
                            // chunk of a first call is "0|2|【普通事件】|25".
                            val isSuccess = uploadBatchGeneric(
                                moId = "$executionCount|${index + 1}|$label|${batchList.size}",
                                recordList = batchList,
                                isInstant = usePriorityData
                            )
                            UploadResult(
                                count = batchList.size,
                                success = isSuccess
                            )
                        } catch (e: Exception) {
                            LogUtil.e(
                                "RecordMgr",
                                "$label upload exception: ${e.message}",
                                e
                            )
                            UploadResult(count = batchList.size, success = false)
                        }
                    }
                }
            }.awaitAll()
        }
        // 汇总结果
        val totalSuccess = results.sumOf { if (it.success) it.count else 0 }
        /**
         * Counts are summed per chunk. For example, chunks of 25 ok, 25 failed and 10 ok give
         * success 35, failure 25 and batchCount 3.
         */
        val totalFailure = results.sumOf { if (!it.success) it.count else 0 }
        return UploadBatchResult(
            successCount = totalSuccess,
            failureCount = totalFailure,
            batchCount = results.size
        )
    }

    /**
     * 上传结果类
     * @param count 记录数量
     * @param success 是否成功
     */
    data class UploadResult(
        val count: Int,
        val success: Boolean
    )

    /**
     * 依次处理数据库中 msg 为空和 msg 为 cache 的记录
     * msg 为空的数据上传失败时，本次跳过 cache 数据
     */
    private suspend fun processPendingRecordsFromDb() {
        /**
         * It stays true when the null-msg step is skipped, so the cache step can still run in that
         * case.
         */
        var allSuccess = true

        if (!hasPendingMsg.get()) {
            LogUtil.d("RecordMgr_Upload", "无新的 msg 为空的数据需要处理")
        } else {
            val result: ProcessResult = processRecordsByType(true)
            allSuccess = result.allSuccess

            // The null-msg flag is cleared only by a pass that found nothing and did not fail,
            // which includes a pass where readiness had dropped and no query ran. A pass that
            // uploaded rows keeps the flag so the next pass queries again.
            if (result.allSuccess && result.totalCount == 0) {
                hasPendingMsg.set(false)
            }
        }

        if (!allSuccess) {
            if (isDebug()) {
                LogUtil.w("RecordMgr_Upload", "msg 为空的数据上传失败,本次跳过 msg 为 cache 的数据上传")
            }
            return
        }

        if (!hasPendingCache.get()) {
            if (isDebug()) {
                LogUtil.d("RecordMgr_Upload", "无新的 cache 数据需要处理")
            }
            return
        }

        val result = processRecordsByType(false)

        /**
         * Unlike the null-msg rule, the cache flag is also cleared after a pass that uploaded rows
         * without failure. For example, 10 cached rows all sent leave it false until a new cache
         * write sets it again.
         */
        if (result.totalCount == 0 || result.allSuccess) {
            hasPendingCache.set(false)
        }
    }

    /**
     * 处理特定类型的记录（空 msg 或 cache）
     *
     * 1. 从数据库取出记录
     * 2. 上传
     * 3. 当前批次有失败或不足一批时停止
     * 4. 继续取下一批
     * 5. 有失败时开始重试 CD 倒计时
     *
     * @param isEmptyMsg true=处理 msg 为空的记录，false=处理 msg 为 cache 的记录
     * @return ProcessResult(totalCount, successCount, failureCount, allSuccess) 处理的统计信息
     */
    private suspend fun processRecordsByType(isEmptyMsg: Boolean): ProcessResult {
        // A null msg selects new rows and "cache" selects rows that were stored offline or failed
        // earlier; the value is passed as is to queryByMsg.
        val msg = if (isEmptyMsg) null else "cache"
        if (isDebug()) {
            LogUtil.d("RecordMgr_Upload", "process msg = $msg")
        }

        // 统计变量，记录处理结果
        var totalProcessed = 0
        var successCount = 0
        var failureCount = 0
        var executionCount = 0
        var lastBatchAllSuccess = true

        // Readiness is checked before the first query and again before each following query, so
        // going to the background stops the loop between pages.
        if (isUploadReady()) {
            // 取第一批数据（从数据库）
            var records = getWorker().queryByMsg(msg)

            // Successful rows are deleted and failed rows turn into cache rows, so each repeated
            // query with the same msg returns rows not yet tried in this pass.
            while (!records.isNullOrEmpty()) {
                val uploadResult = uploadBatch(records, executionCount, false)

                // Any failed chunk marks the whole page as failed.
                if (uploadResult.successCount != records.size) {
                    lastBatchAllSuccess = false
                }

                // 统计成功/失败数
                totalProcessed += records.size
                successCount += uploadResult.successCount
                failureCount += uploadResult.failureCount
                // The execution count keeps increasing across pages, so request labels stay
                // distinct within one call.
                executionCount += uploadResult.batchCount

                // 如果当前批次失败，或者不足一批（说明没有更多数据了），立即停止
                if (!lastBatchAllSuccess || records.size < 25) {
                    break
                }

                if (!isUploadReady()) {
                    break
                }

                // 取下一批（只有当前批次成功才继续）
                records = getWorker().queryByMsg(msg)
            }
        }

        // 输出最终结果
        if (isDebug()) {
            if (totalProcessed > 0) {
                LogUtil.i(
                    "RecordMgr_Upload",
                    "completed: total=$totalProcessed, success=$successCount, failure=$failureCount, allSuccess=$lastBatchAllSuccess"
                )
            } else {
                LogUtil.d("RecordMgr_Upload", "completed: no records")
            }
        }

        // On failure the periodic timer is cancelled and retryPending blocks new passes. Message 4
        // clears it after 15 seconds and starts a pass if online. The current runUploadWorker
        // still re-arms the timer when it ends.
        if (!lastBatchAllSuccess) {
            getHandler().cancelTimer()
            retryPending.set(true)
            getHandler().scheduleDelayed(
                4,
                15000L,
                "开始重试 CD 倒计时"
            )
        }

        return ProcessResult(totalProcessed, successCount, failureCount, lastBatchAllSuccess)
    }

    data class ProcessResult(
        val totalCount: Int,
        val successCount: Int,
        val failureCount: Int,
        val allSuccess: Boolean
    )

    /**
     * plan is passed as null, so recordEvent falls back to the shared moId value.
     */
    fun recordEventWithDefaults(
        event: String?,
        entrance: String? = null,
        location: String? = null,
        remark: String? = null,
        remark2: String? = null,
        currCount: String? = null,
        transCount: String? = null,
        adNetwork: String? = null,
        revenue: Double = 0.0,
        reported: Boolean = false
    ) {
        recordEvent(
            event, entrance, location, remark, remark2, currCount, transCount, adNetwork, revenue, null, reported)
    }

    fun recordUmpCallback(consented: Boolean) {
        // reported is true, so this event takes the instant upload path when uploads are allowed.
        recordEventWithDefaults(
            "start_googleUMP_callback",
            remark = if (consented) "1" else "0",
            remark2 = CommercePrefs.getFirstLaunchFlag(),
            reported = true
        )
    }

    fun recordReportFullDrawn() {
        recordEventWithDefaults(
            "start_Activity_reportFullDrawn",
            remark = EzCommerceSdk.getIntervalFromAppStart().toString(),
            remark2 = CommercePrefs.getFirstLaunchFlag()
        )
    }

    fun recordAdjustInitFinish() {
        // The remark is the time since the point saved by recordMaxInitFinish; it is only
        // meaningful after that call has run.
        recordEventWithDefaults(
            "start_adjust_initialize_finish",
            remark = TimeIntervalUtils.getIntervalFromNow("record_max_init_finish_time").toString(),
            remark2 = CommercePrefs.getFirstLaunchFlag()
        )
    }

    fun recordMaxInitStart() {
        recordEventWithDefaults(
            "start_max_initialize_start",
            remark = EzCommerceSdk.getIntervalFromAppStart().toString(),
            remark2 = CommercePrefs.getFirstLaunchFlag()
        )
    }

    fun recordSensorsInitFinish() {
        // Measured from the same time point as recordAdjustInitFinish, which recordMaxInitFinish
        // saves.
        recordEventWithDefaults(
            "start_sensors_initialize_finish",
            remark = TimeIntervalUtils.getIntervalFromNow("record_max_init_finish_time").toString(),
            remark2 = CommercePrefs.getFirstLaunchFlag()
        )
    }

    fun recordUnityPageShow() {
        recordEventWithDefaults(
            "start_unitypage_show",
            remark = EzCommerceSdk.getIntervalFromAppStart().toString(),
            remark2 = CommercePrefs.getFirstLaunchFlag()
        )
    }

    fun recordActivityResume() {
        recordEventWithDefaults(
            "start_Activity_onResume",
            remark = EzCommerceSdk.getIntervalFromAppStart().toString(),
            remark2 = CommercePrefs.getFirstLaunchFlag()
        )
    }

    fun recordMaxInitFinish(network: String?, costTime: Long) {
        // The point is saved before recording, so the adjust and sensors events measure from MAX
        // initialization finishing.
        TimeIntervalUtils.saveTimePoint("record_max_init_finish_time")
        recordEventWithDefaults(
            "start_max_initialize_finish",
            remark = costTime.toString(),
            remark2 = CommercePrefs.getFirstLaunchFlag(),
            currCount = if (network.isNullOrEmpty()) "unknown" else network
        )
    }

    /**
     * 记录应用事件（主要接口）
     *
     * @param event 事件名称
     * @param entrance 入口来源
     * @param location 事件发生位置
     * @param remark1 备注1
     * @param remark2 备注2
     * @param currCount 当前数量
     * @param transCount 转化数量
     */
    fun recordEvent(event: String?,
                    entrance: String?,
                    location: String?,
                    remark1: String?,
                    remark2: String?,
                    currCount: String?,
                    transCount: String?,
                    adNetwork: String?,
                    revenue: Double,
                    plan: String?,
                    reported: Boolean) {
        // 判断开关状态
        if (!statisticsSwitch.get()) {
            // While the switch is off, every event is dropped. The release call is repeated each
            // time, but its compareAndSet makes it do work only once.
            if (isDebug()) {
                LogUtil.w(
                    "RecordMgr",
                    "旧统计已关闭，忽略事件:$event"
                )
            }
            releaseStatisticsResources()
            return
        }

        // 校验事件名称不能为空
        if (event.isNullOrBlank()) {
            // A null or blank name is dropped after the switch check, so a blank event can still
            // trigger a release.
            return
        }

        // 为测试服添加前缀
        val eventName = if (EzCommerceSdk.debug) "test_$event" else event

        // One timestamp serves as the record's log time and, on the first event without a plan, as
        // part of moId.
        val logTime = TimeUtils.getCurrentTime()
        // An empty or null plan uses moId, built once as the android id with the log time
        // appended; for example, id "a1" and time 5000 give "a15000".
        val currentPlan = if (plan.isNullOrEmpty()) {
            if (moId.isEmpty()) {
                moId = HttpUtils.getRequestParam().androidId + logTime
            }
            moId
        } else {
            plan
        }

        // Device info is not requested here. Device fields are copied as they currently stand, and
        // populateDeviceInfo runs only later in the coroutine below.
        val recordTemplate = buildRecordTemplate(false)
        val recordBean = LogRecordBean()

        // Each field is copied so that the new bean does not change when the template changes
        // later. The event fields copied from the template are then replaced by this call's own
        // arguments.
        recordBean.packageName = recordTemplate.packageName
        recordBean.appVersion = recordTemplate.appVersion
        recordBean.appRawVersion = recordTemplate.appRawVersion
        recordBean.appVersionName = recordTemplate.appVersionName
        recordBean.mobileId = recordTemplate.mobileId
        recordBean.os = recordTemplate.os
        recordBean.osVersion = recordTemplate.osVersion
        recordBean.phoneModel = recordTemplate.phoneModel
        recordBean.screenInch = recordTemplate.screenInch
        recordBean.screenWh = recordTemplate.screenWh
        recordBean.dpi = recordTemplate.dpi
        recordBean.upgradeUser = recordTemplate.upgradeUser
        recordBean.country = recordTemplate.country
        recordBean.lang = recordTemplate.lang
        recordBean.installDays = recordTemplate.installDays
        recordBean.netType = recordTemplate.netType
        recordBean.firstInstall = recordTemplate.firstInstall
        recordBean.firstDate = recordTemplate.firstDate
        recordBean.operationType = recordTemplate.operationType
        recordBean.installDaysNature = recordTemplate.installDaysNature
        recordBean.isReady = recordTemplate.isReady
        recordBean.event = recordTemplate.event
        recordBean.entrance = recordTemplate.entrance
        recordBean.location = recordTemplate.location
        recordBean.remark = recordTemplate.remark
        recordBean.remark2 = recordTemplate.remark2
        recordBean.currCount = recordTemplate.currCount
        recordBean.transCount = recordTemplate.transCount
        recordBean.adNetwork = recordTemplate.adNetwork
        recordBean.revenue = recordTemplate.revenue
        recordBean.plan = recordTemplate.plan
        recordBean.logTime = recordTemplate.logTime
        recordBean.msg = recordTemplate.msg
        recordBean.event = eventName
        recordBean.entrance = entrance
        recordBean.location = location
        recordBean.remark = remark1
        recordBean.remark2 = remark2
        recordBean.currCount = currCount
        recordBean.transCount = transCount
        recordBean.adNetwork = adNetwork
        recordBean.revenue = revenue
        recordBean.plan = currentPlan
        recordBean.logTime = logTime
        recordBean.isReported = reported

        // The observer is called on the caller's thread before any storing or uploading happens.
        RecordObserver.onRecord(recordBean)

        // The coroutine fills device info and restarts the worker and timer jobs if they are not
        // running, for example after a release, then chooses among the offline, instant and
        // channel paths.
        scope.launch {
            ensureTemplateReady()
            ensureWorkerJob()
            ensureTimerJob()
            if (isDebug()) {
                LogUtil.d(
                    "RecordMgr_Db",
                    "保存 ${getEventLabel(recordBean)}$event"
                )
            }
            // With no connection the record is inserted at once with msg cache, and message 2
            // rechecks the network every 15 seconds.
            if (!NetworkUtil.getConnected()) {
                saveOffline(recordBean)
                return@launch
            }
            // A reported event that arrives while uploads are blocked goes through the channel and
            // is stored as an ordinary null-msg row.
            if (recordBean.isReported && isUploadReady()) {
                offerAndUpload(recordBean)
            } else {
                sendRecord(recordBean)
            }
            // More than 25 stored rows triggers an extra flush signal, which the timer job still
            // gates on the 15-second interval.
            if (isBacklogOverLimit()) {
                flushChannel.send(Unit)
            }
        }
    }

    /**
     * 释放 旧统计资源
     */
    private fun releaseStatisticsResources() {
        // The compareAndSet makes release run only once, until onConfigChanged resets the flag.
        if (!statisticsReleased.compareAndSet(false, true)) {
            return
        }
        LogUtil.i("RecordMgr", "releaseStatisticsResources: 旧统计已关闭，释放统计相关资源")

        // 取消所有协程和消息
        eventChannel.cancel()
        // Cancelled channels can't be reused, so onConfigChanged creates new ones when the switch
        // turns back on. The jobs restart on the next recordEvent because they are set to null
        // here.
        flushChannel.cancel()
        // Cancelling and nulling both jobs lets the ensure methods launch new ones after the
        // switch turns on again.
        workerJob?.cancel()
        workerJob = null
        timerJob?.cancel()
        timerJob = null
        // Queued instant records are discarded and not stored.
        instantQueue.clear()

        // 清理Handler消息
        try {
            // Removes every pending message, including the timer and the retry cool-down.
            // getWorker may create the database manager here if it was never used, and failures
            // from either call are ignored.
            getHandler().removeCallbacksAndMessages(null)
            getWorker().release()
        } catch (e: Exception) {
        }

        // 移除监听器
        appStatusListener?.let {
            // Listener fields are set to null after removal so that initListener registers them
            // again later.
            ActivityMgr.removeAppStatusListener(it)
        }

        appStatusListener = null
        networkListener?.let {
            NetworkUtil.removeConnectedListener(it)
        }
        networkListener = null
    }

    /**
     * 刷新旧统计开关状态，解析失败时保持开启
     */
    private fun refreshStatisticsSwitch() {
        // Falls back to "{}" when no cached config value is available.
        val configStr: String = ABTestManager2.getValueFromCache(
            ConfigScope.SELF,
            "{}",
            "old_statistics_config"
        )

        // The switch defaults to on. For example,
        // {"old_statistics_config":{"statistics_switch":0}} turns it off, while "{}" makes
        // getJSONObject throw, which is logged and leaves it on.
        var switchOn = true
        try {
            val jsonObject = JSONObject(configStr)
            if (jsonObject.getJSONObject("old_statistics_config")
                    .getInt("statistics_switch") != 1
            ) {
                switchOn = false
            }
        } catch (e: Exception) {
            LogUtil.e("RecordMgr", "解析旧统计开关配置失败", e)
        }
        LogUtil.i("RecordMgr", "refreshStatisticsSwitch: switchOn = $switchOn")

        // 如果状态没变化，不需要重复处理
        if (statisticsSwitch.get() == switchOn) {
            // Returns before writing the flag when the value is unchanged.
            return
        }

        // 更新状态
        statisticsSwitch.set(switchOn)
    }

    /**
     * Each listener is registered only while its field is null, so repeated calls from
     * initCacheLogic and onConfigChanged do not register it twice.
     */
    private fun initListener() {
        LogUtil.i("RecordMgr", "initListener")
        if (appStatusListener == null) {
            val listener = AppStatusListener()
            ActivityMgr.addAppStatusListener(listener)
            appStatusListener = listener
        }
        if (networkListener == null) {
            val listener = NetworkChangeListener()
            NetworkUtil.addConnectedListener(listener, false)
            networkListener = listener
        }
    }

    fun initCacheLogic() {
        LogUtil.i("RecordMgr", "initCacheLogic")
        // The caller is taken to be in the foreground, and both pending flags are set so that the
        // first pass queries both stored sets.
        appForeground.set(true)
        hasPendingCache.set(true)
        hasPendingMsg.set(true)
        // The first upload attempt comes before the listeners are registered; the config listener
        // is added last.
        uploadDbCache("initCacheLogic")
        initListener()
        ABTestManager2.addListener(ConfigScope.SELF, this)
    }

    /**
     * Turning the switch on rebuilds channels and listeners only after an earlier release, and the
     * jobs restart on the next recordEvent. Turning it off releases everything.
     */
    override fun onConfigChanged() {
        LogUtil.i("RecordMgr", "onConfigChanged")
        refreshStatisticsSwitch()
        if (statisticsSwitch.get()) {
            // The compareAndSet lets only the first change after a release rebuild resources, and
            // it re-arms releaseStatisticsResources for the next switch-off.
            if (statisticsReleased.compareAndSet(true, false)) {
                LogUtil.i("RecordMgr", "initResources")
                eventChannel = Channel(Channel.UNLIMITED)
                flushChannel = Channel(Channel.UNLIMITED)
                initListener()
            }
        } else {
            releaseStatisticsResources()
        }
    }

    /**
     * 先取一条事件，再在100ms内继续缓冲收集
     */
    private suspend fun collectInstantBatch(): List<LogRecordBean> {
        val batch = ArrayList<LogRecordBean>()
        // Suspends until an event arrives, and throws once the channel is cancelled.
        val first = eventChannel.receive()
        batch.add(first)

        if (isDebug()) {
            LogUtil.d("RecordMgr_Db", "收到【普通事件】保存请求，开始缓冲收集")
        }

        try {
            // The window starts after the first event. For example, with events at 0, 30 and 80 ms
            // the batch holds three, and an event at 120 ms starts the next batch.
            withTimeout(100L) {
                // This loop ends only through the timeout or cancellation, and the timeout
                // exception is swallowed to end collection normally.
                for (next in eventChannel) {
                    batch.add(next)
                }
            }
        } catch (e: TimeoutCancellationException) {
        }

        return batch
    }

    private suspend fun isBacklogOverLimit(): Boolean {
        // Counts every stored row, whether its msg is null or cache.
        return getWorker().queryCount() > 25L
    }

    private suspend fun saveOffline(recordBean: LogRecordBean) {
        if (isDebug()) {
            LogUtil.w(
                "RecordMgr_Db",
                "无网络,直接入库 ${getEventLabel(recordBean)}${recordBean.event}"
            )
        }
        saveSingleToDb(recordBean, "cache")
        // Arms the 15-second network recheck, which keeps rescheduling itself until a connection
        // is seen.
        getHandler().scheduleNetworkRefresh()
    }

    private suspend fun saveBatchToDb(
        list: List<LogRecordBean>,
        msg: String?
    ): Boolean {
        // The msg is set on the beans themselves, and the pending flag is set whether or not
        // insertAll succeeded.
        list.forEach { it.msg = msg }
        val saveSuccess = getWorker().insertAll(list)

        if (msg == null) {
            hasPendingMsg.set(true)
        } else if (msg == "cache") {
            hasPendingCache.set(true)
        }
        return saveSuccess
    }

    private suspend fun saveSingleToDb(
        bean: LogRecordBean,
        msg: String?
    ): Long {
        bean.msg = msg
        // Returns the row id from insert; saveOffline ignores it.
        val rowId = getWorker().insert(bean)

        if (msg == null) {
            hasPendingMsg.set(true)
        } else if (msg == "cache") {
            hasPendingCache.set(true)
        }

        return rowId
    }

    /**
     * Message ids are 1 for the flush timer, 2 for the network recheck, 3 for the upload-state
     * reset and 4 for the retry cool-down. Each id is pending at most once.
     */
    class DelayHandler(loop: Looper) : Handler(loop) {

        /**
         * The check and the send happen under the handler's lock, so a repeat call while a message
         * is pending neither duplicates it nor delays it. For example, two calls 5 seconds apart
         * give one message, 15 seconds after the first call.
         */
        fun scheduleDelayed(taskId: Int, intervalMillis: Long, label: String) {
            synchronized(this) {
                if (!hasMessages(taskId)) {
                    LogUtil.d("RecordMgr_DelayHandler", "$label, 延迟 $intervalMillis ms")
                    sendEmptyMessageDelayed(taskId, intervalMillis)
                }
            }
        }

        fun scheduleTimer() {
            scheduleDelayed(1, 15000L, "开始定时任务")
        }

        fun scheduleNetworkRefresh() {
            scheduleDelayed(2, 15000L, "开始延迟刷新网络")
        }

        fun scheduleStatusReset() {
            scheduleDelayed(3, 60000L, "开始延迟重置上传状态")
        }

        fun cancelTimer() {
            synchronized(this) {
                if (hasMessages(1)) {
                    LogUtil.d("RecordMgr_DelayHandler", "停止定时任务")
                    removeMessages(1)
                }
            }
        }

        fun cancelNetworkRefresh() {
            synchronized(this) {
                if (hasMessages(2)) {
                    LogUtil.d(
                        "RecordMgr_DelayHandler",
                        "停止延迟刷新网络"
                    )
                    removeMessages(2)
                }
            }
        }

        fun cancelStatusReset() {
            synchronized(this) {
                if (hasMessages(3)) {
                    LogUtil.d(
                        "RecordMgr_DelayHandler",
                        "停止延迟重置上传状态"
                    )
                    removeMessages(3)
                }
            }
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // While the switch is off, every message is ignored, including the cool-down, so
            // retryPending keeps its value.
            if (!isStatisticsSwitchOn()) {
                LogUtil.w("RecordMgr_DelayHandler", "开关已关闭, 忽略消息")
                return
            }

            when (msg.what) {
                // 任务1：定时任务，通知上传 Worker
                1 -> {
                    // send suspends, so it is launched in scope instead of run on the main thread.
                    scope.launch {
                        flushChannel.send(Unit)
                    }
                }

                // 任务2：延迟刷新网络
                2 -> {
                    // Rechecks every 15 seconds while offline and stops once connected, or when
                    // sendRecord or offerAndUpload cancel it.
                    val isConnected = NetworkUtil.getConnected(true)
                    LogUtil.d(
                        "RecordMgr_DelayHandler",
                        "开始刷新网络连接状态 isConnected = $isConnected"
                    )

                    if (!isConnected) {
                        scheduleNetworkRefresh()
                    }
                }

                // 任务3：延迟重置上传状态
                3 -> {
                    LogUtil.d(
                        "RecordMgr_DelayHandler",
                        "开始重置上传状态"
                    )
                    // Reached only when a pass has not cleared its reset within 60 seconds, which
                    // lets later passes start again.
                    uploadInProgress.set(false)
                }

                // 任务4：刷新重试CD
                4 -> {
                    LogUtil.d(
                        "RecordMgr_DelayHandler",
                        "刷新重试CD"
                    )

                    // The cool-down ends either way. If the device is still offline, nothing
                    // is started here; the reconnect starts the next upload.
                    retryPending.set(false)
                    if (NetworkUtil.getConnected()) {
                        scope.launch {
                            runUploadWorker()
                        }
                    }
                }
            }
        }

    }
}
