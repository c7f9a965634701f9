/*
 * Keeps the app's persisted commerce state in the private ez_commerce SharedPreferences file, with
 * in-memory caches for first-open data, launch count and install days. init must run first: until
 * it assigns the preferences, isPreferenceReady is false, every getter returns its default and
 * every setter does nothing. On the first launch, init records the first open time, install
 * version code and OS version. Later getters cache those values, and getInstallDays,
 * isWithinFirstWeek and isAppUpdated are built on them. Writes go through apply, so they persist
 * asynchronously.
 */
package app.commerce

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.TimeUtils
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

object CommercePrefs {

    /**
     * True until the process's first activity start. Kept in memory only, so it is true again in
     * every new process.
     */
    private var coldStart = true
    /**
     * -1 means not yet cached; getFirstOpenTime rereads storage while this is not positive.
     */
    private var firstOpenTime = -1L
    private var firstInstallVersionCode = -1
    private var firstInstallOsVersion:String ? = null

    /**
     * Launch count for this process, set by init and incrementLaunchCount; 1 means first launch.
     */
    private var launchCount = 1L

    /**
     * Cached 1-based install day and the time after which getInstallDays recomputes it; an expiry
     * of 0 forces the first call to compute.
     */
    private var installDays = 0
    private var installDaysExpiry = 0L
    /** RecordMgr's natural-day install count and the next local midnight it is recomputed at. */
    var installDaysNatureExpiry = 0L
    var installDaysNature = 0

    private lateinit var mPreference: SharedPreferences

    fun setColdStart(coldStart: Boolean) {
        this.coldStart = coldStart
    }

    fun isColdStart(): Boolean {
        return coldStart
    }

    /**
     * Requires init to have run: unlike the other accessors it skips isPreferenceReady, and
     * reading the uninitialized lateinit field throws.
     */
    fun getEditor(): SharedPreferences.Editor {
        return mPreference.edit()
    }

    fun init(context: Context) {
        mPreference = context.getSharedPreferences("ez_commerce", Context.MODE_PRIVATE)
        // Read before anything is written, so an absent stored time (0) marks the very first
        // launch.
        val firstLaunch = getFirstOpenTime() == 0L
        var launchCount = if (isPreferenceReady()) {
            mPreference.getLong("commerce_key_long_launch_count", 1L)
        } else {
            1L
        }
        // On the first launch launchCount stays 1, so isFirstLaunch is true; on any later launch a
        // stored count of 1 or less is raised to 2 and saved.
        if (firstLaunch) {
            setLongPref("commerce_key_long_first_open_time", System.currentTimeMillis())
            setIntPref(
                AppUtil.getVersionCode(context),
                "commerce_key_int_first_install_version_code"
            )
            setStringPref(
                "commerce_key_int_first_install_os_version",
                Build.VERSION.RELEASE
            )
        } else if (launchCount <= 1) {
            launchCount = 2
            setLongPref("commerce_key_long_launch_count", launchCount)
        }
        this.launchCount = launchCount

        // Assigned once per install: Random.nextInt(1, 11) yields 1 to 10, formatted with two
        // digits, so 7 gives pushtest_07; an existing tag is never replaced.
        if (getHadCreatedPushTestTag().isEmpty()) {
            //推送AB
            val number = Random.nextInt(1, 11)
            val localTag = "pushtest_" + String.format(Locale.ENGLISH, "%02d", number)
            setStringPref("commerce_key_string_had_created_push_test_tag", localTag)
        }
    }

    /**
     * 总展示次数
     */
    fun getAdShowCount(type:String):Int{
         // Keys carry the ad type as a suffix, so each type has its own counter; a missing key or
         // a read before init gives 0.
         return getIntPref("commerce_key_int_ad_show_count_" +type)
    }

    fun setAdShowCount(value:Int , type:String){
        setIntPref(value,"commerce_key_int_ad_show_count_" +type)
    }

    /**
     * 每天展示次数
     */
    fun getDailyAdShowCount(type: String):Int{
        return getIntPref("commerce_key_int_ad_show_count_day_" +type)
    }

    fun setDailyAdShowCount(value: Int , type: String){
        setIntPref(value,"commerce_key_int_ad_show_count_day_" + type)
    }

    /**
     * 每天展示次数对应的时间戳
     */
    fun getAdShowCountDayTimestamp(type:String):Long{
        return getLongPref("commerce_key_long_ad_show_count_day_timestamp_" + type )
    }

    fun setAdShowCountDayTimestamp(type:String,timestamp:Long){
        setLongPref("commerce_key_long_ad_show_count_day_timestamp_" + type,timestamp)
    }

    fun setAdId(adId:String){
        setStringPref("commerce_key_string_ad_id",adId)
    }

    fun getAdId():String{
        return getStringPref("commerce_key_string_ad_id","")
    }

    fun getGaid():String{
        if( !isPreferenceReady())
            return ""
        return getStringPref("commerce_key_string_gaid","")
    }

    fun setGaid(gaId:String){
        if( !isPreferenceReady())
            return
        setStringPref("commerce_key_string_gaid",gaId)
    }

    fun setTimeZone(timeZone:String){
        if( !isPreferenceReady())
            return
        setStringPref("commerce_key_str_time_zone",timeZone)
    }

    fun getMoId():String{
        if( !isPreferenceReady())
            return ""
        return getStringPref("commerce_key_string_mo_id","")
    }

    fun setMoId(moId:String){
        if( !isPreferenceReady())
            return
        setStringPref("commerce_key_string_mo_id",moId)
    }

    fun clearCreateMoId(){
        if( !isPreferenceReady())
            return
       setBoolPref("commerce_key_bool_create_mo_id",false)
    }

    /**
     * Defaults to true, also before init, until clearCreateMoId stores false.
     */
    fun shouldCreateMoId():Boolean{
        if( !isPreferenceReady())
            return true
        return getBoolPref("commerce_key_bool_create_mo_id",true)
    }

    fun setAppInstanceId(appInstanceId: String){
        setStringPref("commerce_key_string_app_instance_id",appInstanceId)
    }

    fun getAppInstanceId(): String {
        return getStringPref("commerce_key_string_app_instance_id", "")
    }

    /**
     * Falls back to the device's default zone ID both before init and when setTimeZone has saved
     * nothing.
     */
    fun getTimeZone():String{

        val localTimeZone = TimeZone.getDefault().id
        if (!isPreferenceReady()) {
            return localTimeZone
        }
        return getStringPref("commerce_key_str_time_zone",localTimeZone)
    }

    fun setCountry(country: String){
        if( !isPreferenceReady())
            return
        setStringPref("commerce_key_string_country",country)
    }

    fun hasNoAdsFlag():Boolean{
        return getBoolPref("no_ads_flag",false)
    }

    fun hasAdjustInfo():Boolean{
       return getBoolPref("commerce_key_bool_got_adjust_info",false)
    }

    fun markAdjustInfoReceived() {
        setBoolPref("commerce_key_bool_got_adjust_info",true)
    }

    fun clearFirstLoadRewardVideoAd(){
        setBoolPref("commerce_key_bool_first_load_reward_video_ad",false)
    }

    //是否第一次加载激励视频广告
    fun isFirstLoadRewardVideoAd():Boolean{
       return getBoolPref("commerce_key_bool_first_load_reward_video_ad",true)
    }

    /**
     * 0 表示未初始化或未记录。
     */
    fun getFirstOpenTime(): Long {
        if (!isPreferenceReady()) {
            return 0L
        }
        // Only a positive cached value is trusted; a stored 0 is reread on each call, so the time
        // that init writes on the first launch is picked up.
        if (firstOpenTime > 0L) {
            return firstOpenTime
        }
        val storedTime = mPreference.getLong("commerce_key_long_first_open_time", 0L)
        firstOpenTime = storedTime
        return storedTime
    }

    fun getFirstInstallVersionCode(): Int {
        if (!isPreferenceReady()) {
            return 0
        }
        if (firstInstallVersionCode > 0) {
            return firstInstallVersionCode
        }
        val storedCode = mPreference.getInt("commerce_key_int_first_install_version_code", 0)
        firstInstallVersionCode = storedCode
        return storedCode
    }

    fun getFirstInstallOsVersion(): String? {
        if (!isPreferenceReady()) {
            return null
        }
        // A null result is not cached, so storage is read again on the next call.
        if (firstInstallOsVersion != null) {
            return firstInstallOsVersion
        }
        val storedOsVersion =
            mPreference.getString("commerce_key_int_first_install_os_version", null)
        firstInstallOsVersion = storedOsVersion
        return storedOsVersion
    }

    /**
     * A missing record (0) counts as not updated; otherwise any current code above the first
     * install's, such as 12 against 10, returns true.
     */
    fun isAppUpdated(): Boolean {
        val firstCode = getFirstInstallVersionCode()
        if (firstCode == 0) {
            return false
        }
        val currentCode = AppUtil.getVersionCode(EzCommerceSdk.getContext())
        return currentCode > firstCode
    }

    fun getLaunchCount(): Long {
        return launchCount
    }

    fun shouldUploadMemory(): Boolean {
        return getBoolPref("commerce_key_bool_upload_memory", false)
    }

    fun markUploadMemory() {
        setBoolPref("commerce_key_bool_upload_memory", true)
    }

    /**
     *标识是否第一次启动应用（借用LaunchCount）
     */
    fun isFirstLaunch(): Boolean {
        // Reflects only the count set by init or incrementLaunchCount in this process.
        return launchCount == 1L
    }

    fun getFirstLaunchFlag(): String {
        return if (isFirstLaunch()) "1" else "0"
    }

    /**
     * Takes the value before the key, unlike setLongPref and the other setters.
     */
    fun setIntPref(value: Int, key: String) {
        if (!isPreferenceReady()) {
            return
        }
        mPreference.edit().putInt(key, value).apply()
    }

    fun getIntPref(key: String): Int {
        if (!isPreferenceReady()) {
            return 0
        }
        return mPreference.getInt(key, 0)
    }

    fun setLongPref(key: String, value: Long) {
        if (!isPreferenceReady()) {
            return
        }
        mPreference.edit().putLong(key, value).apply()
    }

    fun getLongPref(key: String): Long {
        if (!isPreferenceReady()) {
            return 0
        }
        return mPreference.getLong(key, 0)
    }

    fun getFloatPref(key: String, default: Float): Float {
        if (!isPreferenceReady()) {
            return default
        }
        return mPreference.getFloat(key, default)
    }

    fun setFloatPref(key: String, value: Float) {
        if (!isPreferenceReady()) {
            return
        }
        mPreference.edit().putFloat(key, value).apply()
    }

    fun getStringPref(key: String, default: String): String {
        if (!isPreferenceReady()) {
            return default
        }
        return mPreference.getString(key,default) ?: default
    }

    fun setStringPref(key: String, value: String?) {
        if (!isPreferenceReady()) {
            return
        }
        mPreference.edit().putString(key, value).apply()
    }

    fun isPreferenceReady(): Boolean {
        return ::mPreference.isInitialized
    }


    fun getBoolPref(key: String, default: Boolean): Boolean {
        if (!isPreferenceReady()) {
            return default
        }
        return mPreference.getBoolean(key, default)
    }

    fun setBoolPref(key: String, value: Boolean) {
        if (!isPreferenceReady()) {
            return
        }
        mPreference.edit().putBoolean(key, value).apply()
    }

    fun getSecureValueOne(): String? {
        // 读取加密保存的值并解密，未保存时返回 null
        val encryptedValue = if (!isPreferenceReady()) {
            null
        }else{
            mPreference.getString("str_gyqd", null)
        }
        if (encryptedValue.isNullOrEmpty()) {
            return null
        }
        // A null decrypt result becomes an empty string, which differs from the null returned when
        // nothing is stored.
        return DESUtil.decrypt(encryptedValue) ?: ""
    }

    fun getSecureValueTwo(): String? {
        val encryptedValue = if (!isPreferenceReady()) {
            null
        } else {
            mPreference.getString("str_jhmc", null)
        }
        if (encryptedValue.isNullOrEmpty()) {
            return null
        }
        // Same handling as getSecureValueOne, under its own key.
        return DESUtil.decrypt(encryptedValue) ?: ""
    }

    fun getHadCreatedPushTestTag(): String {
        return getStringPref("commerce_key_string_had_created_push_test_tag","")
    }

    /**
     * Negative means unset, since the float key defaults to -1. Otherwise the string key is
     * parsed, so "0.25" gives 0.25 and is written to the float key for direct reads later; an
     * empty or unparsable string throws inside the try and -1 is returned.
     */
    fun getFirstLoadRewardVideoEcpm():Float{
        val stored = getFloatPref("commerce_key_float_first_load_reward_video_ad_re", -1.0f)
        if (stored >= 0f) {
            return stored
        }
        // 未保存浮点值时，尝试从字符串值解析并回写
        var value = -1.0f
        try {
            value = getStringPref("commerce_key_float_first_load_reward_video_ad_ecpm", "").toFloat()
        } catch (e: Exception) {
        }
        if (value >= 0f) {
            setFloatPref("commerce_key_float_first_load_reward_video_ad_re", value)
        }
        return value
    }

    /**
     * A known value is formatted with six decimals in the English locale, so 0.25 becomes
     * 0.250000; otherwise the raw string value is returned, which is empty when nothing is stored.
     */
    fun getFirstLoadRewardVideoEcpmString():String{
        val value = getFirstLoadRewardVideoEcpm()
        if (value >= 0f) {
            return String.format(Locale.ENGLISH, "%.6f", value)
        }
        val str = getStringPref("commerce_key_float_first_load_reward_video_ad_ecpm", "")
        if (str.isNotEmpty()) return str
        return ""
    }

    fun setFirstLoadRewardVideoEcpm(ecpm:Float){
        setFloatPref("commerce_key_float_first_load_reward_video_ad_re",ecpm)
    }

    /**
     * Counts started 24-hour periods since first open, not calendar days. With first open at T and
     * now at T + 36 h, 36/24 gives 1 whole day, so installDays is 2 and stays valid until T + 48
     * h. Before that expiry the cached value is returned, and a clock earlier than the first open
     * time counts as 0 elapsed.
     */
    fun getInstallDays() : Int{
        val currentTime = TimeUtils.getCurrentTime()
        if (currentTime > this.installDaysExpiry) {
            val firstOpenTime = getFirstOpenTime()
            val duration = (currentTime - firstOpenTime).coerceAtLeast(0L)
            val days = (duration / 86400000L).toInt()
            this.installDays = days + 1
            this.installDaysExpiry = firstOpenTime + this.installDays * 86400000L
            LogUtil.i(
                "EzCommerceSdk",
                "当前 firstOpenTime: " + firstOpenTime + ", installDays 更新为" + this.installDays
            )
        }
        return this.installDays
    }
    
    fun getUserLevel():Int{
        return getIntPref("commerce_key_int_user_level")
    }

    /**
     * The first call ever only sets the initialized flag and saves the stored count unchanged;
     * every later call adds one to the stored count, so 3 becomes 4.
     */
    fun incrementLaunchCount() {
        if (!getBoolPref("commerce_key_bool_launch_count_initialized", false)) {
            setBoolPref("commerce_key_bool_launch_count_initialized", true)
            this.launchCount = if (isPreferenceReady()) {
                mPreference.getLong("commerce_key_long_launch_count", 1L)
            } else {
                1L
            }
        } else {
            this.launchCount = if (isPreferenceReady()) {
                mPreference.getLong("commerce_key_long_launch_count", 1L)
            } else {
                1L
            }
            this.launchCount++
        }
        setLongPref("commerce_key_long_launch_count", this.launchCount)
        LogUtil.i("EzCommerceSdk", "当前启动次数：" + this.launchCount)
    }

    /**
     * A country saved by setCountry takes precedence; the telephony country is only the default.
     */
    fun getTelephonyCountry():String{
        val country = AppUtil.getTelephonyCountry(EzCommerceSdk.getContext())
        if (!isPreferenceReady()) {
            return country;
        }
        return getStringPref("commerce_key_string_country",country)
    }

    /**
     * True while fewer than 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms have passed since first open;
     * false before init or when no first open time is stored.
     */
    fun isWithinFirstWeek(): Boolean {
        if (!isPreferenceReady()) {
            return false
        }
        val firstOpenTime = getFirstOpenTime()
        if (firstOpenTime <= 0L) {
            return false
        }
        val now = TimeUtils.getCurrentTime()
        return now - firstOpenTime < 7L * 24L * 60L * 60L * 1000L
    }

    fun setServerNewProfileSetOnce(value: String){
        setStringPref("commerce_key_str_server_new_profile_set_once",value)
    }

    fun getServerNewProfileSetOnce():String{
        return getStringPref("commerce_key_str_server_new_profile_set_once","")
    }
}
