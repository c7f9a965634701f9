package app.cache.db

import app.net2.ResponseBean
import com.ez.commerce.net.HttpUtils
import kotlinx.coroutines.launch

/**
 * 上传回调类
 * 
 * 负责处理上传成功和失败的回调
 */
internal class UploadCallback(
    private val strategy: BatchUploadStrategy,
    private val events: List<RecordBean>
) : HttpUtils.OkHttpCallback<ResponseBean> {
    
    override fun onSuccess(result: ResponseBean) {
        // Success handling suspends, so it is launched in the strategy scope. Failure is handled
        // directly inside the callback.
        strategy.scope.launch {
            strategy.handleUploadSuccess(result.code, result.message, events)
        }
    }
    
    override fun onFailure(e: Exception) {
        strategy.onUploadFailure(events, e)
    }
}
