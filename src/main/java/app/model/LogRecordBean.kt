/*
 * Holds one analytics event as a Room row in cache_record, together with device details that are
 * kept only in memory. Fields marked @ColumnInfo are stored, while @Ignore fields are filled by
 * populateDeviceInfo or copied from another record with copyFrom. toBatchJSONObject writes only
 * the event fields, for use inside a MultiRecord that carries the device details once. toString
 * writes event and device fields together. Equality and hashing use only the event fields from
 * event through logTime.
 */
package app.model

import android.content.Context
import android.os.Build
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import app.commerce.CommercePrefs
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.DisplayUtil
import com.ez.commerce.utils.LogUtil
import org.json.JSONObject

@Entity(tableName = "cache_record")
class LogRecordBean {
    /** 上报事件类型  */
    @ColumnInfo
    var event = ""

    /** 上报入口  */
    @ColumnInfo
    var entrance: String? = null

    /** 当前页面  */
    @ColumnInfo
    var location: String? = null

    /** 备注1  */
    @ColumnInfo
    var remark: String? = null

    /** 备注2  */
    @ColumnInfo
    var remark2: String? = null

    /**
     * Stored in column remark3 but serialized under the JSON key curr_count, which toMaskedString
     * relabels as remark3(curr_count).
     */
    @ColumnInfo(name = "remark3")
    var currCount: String? = null
    /**
     * Stored in column remark4 but serialized as trans_count.
     */
    @ColumnInfo(name = "remark4")
    var transCount: String? = null

    /** adNetwork  */
    @ColumnInfo
    var adNetwork: String? = null

    /**
     * Written with JSONObject.put(String, double), which throws on NaN or infinite values, so the
     * catch in each serializer stops filling the object at this key.
     */
    @ColumnInfo
    var revenue = 0.0

    @ColumnInfo
    var plan: String? = null

    /** 时间戳  */
    @ColumnInfo
    var logTime: Long = 0

    /** 额外信息  */
    @ColumnInfo
    var msg: String? = null

    @ColumnInfo
    var installDaysNature: Int = 0
    /**
     * The schema gives this column a default of 0, and the field appears in neither JSON output
     * nor equality.
     */
    @ColumnInfo(name = "status", defaultValue = "0")
    var status: Int = 0

    /** 安装天数  */
    @ColumnInfo
    var installDays = -1

    @ColumnInfo
    var netType = ""

    @ColumnInfo
    var operationType = 1

    /**
     * 0 lets the database assign the id.
     */
    @ColumnInfo(name = "id")
    @PrimaryKey(autoGenerate = true)
    var recordId: Long = 0

    /** 包名  */
    @Ignore
    var packageName = ""

    /** app版本  */
    @Ignore
    var appVersion = -1

    /**
     * Set from the version code stored at first install, so it can differ from appVersion, which
     * is the current version code.
     */
    @Ignore
    var appRawVersion = -1

    /** app版本名  */
    @Ignore
    var appVersionName = ""

    /** 设备id  */
    @Ignore
    var mobileId = ""

    /**
     * Neither populateDeviceInfo nor copyFrom assigns this, so it keeps its initial value unless
     * it is set directly.
     */
    @Ignore
    var os = 1

    /** os版本  */
    @Ignore
    var osVersion = ""

    /** 设备型号  */
    @Ignore
    var phoneModel = ""

    /** 屏幕尺寸  */
    @Ignore
    var screenInch = -1.0

    /** 分辨率  */
    @Ignore
    var screenWh = ""

    /**
     * Stays -1 until populateDeviceInfo or copyFrom runs.
     */
    @Ignore
    var dpi = -1

    /** 是否升级用户  */
    @Ignore
    var upgradeUser = false

    /** 地区  */
    @Ignore
    var country = ""
    @Ignore
    var lang = ""
    @Ignore
    var firstInstall = true

    @Ignore
    var isReported = false

    /**
     * Filled from the stored first-open time and sent as first_date only in the full JSON.
     */
    @Ignore
    var firstDate: Long = 0

    /**
     * Volatile, so the true that populateDeviceInfo writes last becomes visible to other threads
     * along with the field writes made before it.
     */
    @Ignore
    @Volatile
    var isReady = false


    /**
     * Writes only the persisted event fields and leaves device fields to the enclosing
     * MultiRecord. A null value given to JSONObject.put removes the key, so a record with entrance
     * = null has no entrance key at all rather than a JSON null.
     */
    fun toBatchJSONObject(): JSONObject = JSONObject().apply {
        try {
            put("event", event)
            put("entrance", entrance)
            put("location", location)
            put("remark", remark)
            put("remark2", remark2)
            put("ad_network", adNetwork)
            put("revenue", revenue)
            put("plan", plan)
            put("log_time", logTime)
            put("msg", msg)
            put("install_days", installDays)
            put("net_type", netType)
            put("operation_type", operationType)
            put("install_days_nature", installDaysNature)
            put("curr_count", currCount)
            put("trans_count", transCount)
        } catch (e: Exception) {
            // Logs the error and returns whatever keys were added before the failure, so with
            // revenue = NaN the result holds only event through ad_network.
            LogUtil.e(TAG, "toBatchJSONObject error", e)
        }
    }

    /**
     * Uses the full form from toJSONObject, so the text includes device fields and leaves out
     * status and recordId.
     */
    override fun toString(): String = toJSONObject().toString()

    /**
     * Does plain text replacement over the whole JSON string, so {"curr_count":"3"} becomes
     * {"remark3(curr_count)":"3"}, and any value containing curr_count or trans_count is rewritten
     * as well.
     */
    fun toMaskedString() = toString()
        .replace("curr_count", "remark3(curr_count)")
        .replace("trans_count", "remark4(trans_count)")


    /**
     * Serializes event and device fields together. A screenInch or revenue of NaN or infinity
     * throws inside put and leaves the object cut off at that key.
     */
    private fun toJSONObject(): JSONObject = JSONObject().apply {
        try {
            put("event", event)
            put("entrance", entrance)
            put("location", location)
            put("remark", remark)
            put("remark2", remark2)
            put("ad_network", adNetwork)
            put("revenue", revenue)
            put("plan", plan)
            put("log_time", logTime)
            put("msg", msg)
            put("package_name", packageName)
            put("app_version", appVersion)
            put("app_raw_version", appRawVersion)
            put("app_version_name", appVersionName)
            put("mobile_id", mobileId)
            put("os", os)
            put("os_version", osVersion)
            put("phone_model", phoneModel)
            put("screen_inch", screenInch)
            put("screen_wh", screenWh)
            put("dpi", dpi)
            put("upgrade_user", upgradeUser)
            put("country", country)
            put("lang", lang)
            put("install_days", installDays)
            put("net_type", netType)
            put("first_install", firstInstall)
            put("first_date", firstDate)
            put("operation_type", operationType)
            put("install_days_nature", installDaysNature)
            put("curr_count", currCount)
            put("trans_count", transCount)
        } catch (e: Exception) {
            LogUtil.e(TAG, "toJSONObject error", e)
        }
    }


    /**
     * 使用设备信息填充设备字段（包名、app版本、os、型号等）
     */
    fun populateDeviceInfo() {
        val ctx: Context = EzCommerceSdk.context
        packageName = EzCommerceSdk.pkgName

        appVersion = AppUtil.getVersionCode(ctx)
        appVersionName = AppUtil.getVersionName(ctx)
        appRawVersion = CommercePrefs.getFirstInstallVersionCode()
        mobileId = CommercePrefs.getMoId()
        osVersion = Build.VERSION.RELEASE
        phoneModel = Build.MODEL
        screenInch = DisplayUtil.getScreenInch(ctx)
        screenWh = DisplayUtil.getScreenWHStr(ctx)
        dpi = DisplayUtil.dpi(ctx)

        upgradeUser = CommercePrefs.isAppUpdated()
        country = CommercePrefs.getTelephonyCountry()
        lang = AppUtil.getLanguage(ctx)
        firstDate = CommercePrefs.getFirstOpenTime()
        installDays = CommercePrefs.getInstallDays()
        firstInstall = CommercePrefs.isFirstLaunch()
        // Set last, so a reader that sees isReady as true through the volatile read also sees
        // every field assigned above.
        isReady = true
    }

    /**
     * Copies the device fields, installDays and isReady from another record so the lookups need
     * not be repeated. The event columns, os and recordId are left as they are.
     */
    fun copyFrom(fromBean: LogRecordBean) {
        this.appVersion = fromBean.appVersion
        this.appVersionName = fromBean.appVersionName
        this.appRawVersion = fromBean.appRawVersion
        this.packageName = fromBean.packageName
        this.mobileId = fromBean.mobileId
        this.osVersion = fromBean.osVersion
        this.phoneModel = fromBean.phoneModel
        this.screenInch = fromBean.screenInch
        this.screenWh = fromBean.screenWh
        this.dpi = fromBean.dpi
        this.upgradeUser = fromBean.upgradeUser
        this.country = fromBean.country
        this.lang = fromBean.lang
        this.firstDate = fromBean.firstDate
        this.installDays = fromBean.installDays
        this.firstInstall = fromBean.firstInstall
        this.isReady = fromBean.isReady
    }

    /**
     * Compares the eleven event fields from event to logTime. Records that differ only in
     * recordId, msg, status, installDays, netType or device fields count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogRecordBean) return false
        // revenue uses primitive Double comparison, so a NaN revenue makes a record unequal to a
        // separate copy of itself.
        return !(event != other.event || entrance != other.entrance || location != other.location || remark != other.remark || remark2 != other.remark2 || currCount != other.currCount || transCount != other.transCount || adNetwork != other.adNetwork || revenue != other.revenue || plan != other.plan || logTime != other.logTime)
    }

    /**
     * Mixes the same eleven fields in the same order with the factor 31, with a null field
     * counting as 0, so equal records hash alike.
     */
    override fun hashCode(): Int {
        var result = event.hashCode()
        result = 31 * result + (entrance?.hashCode() ?: 0)
        result = 31 * result + (location?.hashCode() ?: 0)
        result = 31 * result + (remark?.hashCode() ?: 0)
        result = 31 * result + (remark2?.hashCode() ?: 0)
        result = 31 * result + (currCount?.hashCode() ?: 0)
        result = 31 * result + (transCount?.hashCode() ?: 0)
        result = 31 * result + (adNetwork?.hashCode() ?: 0)
        result = 31 * result + revenue.hashCode()
        result = 31 * result + (plan?.hashCode() ?: 0)
        result = 31 * result + logTime.hashCode()
        return result
    }

    companion object {
        private const val TAG = "RecordBean"
    }
}
