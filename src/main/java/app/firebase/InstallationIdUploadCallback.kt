/*
 * Handles the result of uploading an installation id. Success marks the upload done in
 * FirebaseUtil. Failure only logs, so the mark stays unset.
 */
package app.firebase

import app.net2.ResponseBean
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.LogUtil

class InstallationIdUploadCallback(private val installationId: String) :
    HttpUtils.OkHttpCallback<ResponseBean> {
    override fun onSuccess(it: ResponseBean) {
        FirebaseUtil.markAppInstanceIdUploaded()
        LogUtil.i("FirebaseUtil", "installationId = $installationId，上传成功")
    }

    override fun onFailure(t: Exception) {
        LogUtil.e("FirebaseUtil", "installationId = $installationId，上传失败", t)
    }
}
