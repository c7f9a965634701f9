package adjust

import app.cache.RecordMgr
import app.commerce.CommercePrefs
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil
import events.RecordMgrNew
import app.net2.ResponseBean
import org.json.JSONException

internal class AdIdUploadCallback(
    private val adId: String,
    private val appInstanceId: String
) : HttpUtils.OkHttpCallback<ResponseBean> {
    @Throws(JSONException::class)
    override fun onSuccess(response: ResponseBean) {
        LogUtil.i(
            "AdjustMgr",
            "adId = $adId${if (appInstanceId.isEmpty()) "" else ", appInstanceId = $appInstanceId"}" + "，上传成功"
        )
        // The in-progress flag is cleared on both success and failure, so a later upload can start
        // either way.
        AdjustManager.resetUploadInProgress()
        AdjustManager.markAdIdUploaded()
        RecordMgr.recordEventWithDefaults(
            eventName = "upload_adjust_adid",
            adid = adId,
            message = CommercePrefs.firstLaunchFlagString
        )
        RecordMgrNew.reportAdjustAdidUpload(adId, CommercePrefs.isFirstLaunch)
        // The app status listener is dropped only after a successful upload. After a failure it
        // stays registered.
        AdjustManager.appStatusListener?.let { ActivityMgr.removeAppStatusListener(it) }
        AdjustManager.clearAppStatusListener()
    }

    override fun onFailure(e: Exception) {
        AdjustManager.resetUploadInProgress()
        LogUtil.e("AdjustMgr", "adId = $adId，上传失败", e)
    }
}
