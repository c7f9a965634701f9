/*
 * Gson type token for deserializing a list of TrafficContentBean.
 */
package abtest

import com.ez.commerce.config.testlayer.nab.bean.TrafficContentBean
import com.google.gson.reflect.TypeToken

internal class TrafficContentListType : TypeToken<List<TrafficContentBean>>()
