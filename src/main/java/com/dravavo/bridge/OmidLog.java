/*
 * Logs under the OMIDLIB tag: info only when LogConfig.enabled is set and the text is non-empty,
 * while error also logs whenever an exception is given, even with logging disabled.
 */
package com.dravavo.bridge;

import android.text.TextUtils;
import android.util.Log;

public final class OmidLog {
  
  public static void info(String content) {
    if (LogConfig.enabled && !TextUtils.isEmpty(content))
      Log.i("OMIDLIB", content); 
  }
  
  public static void error(String errorDescription, Exception ex) {
    if ((LogConfig.enabled && !TextUtils.isEmpty(errorDescription)) || ex != null)
      Log.e("OMIDLIB", errorDescription, ex); 
  }
}
