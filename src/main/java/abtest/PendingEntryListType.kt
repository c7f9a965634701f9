/*
 * Gson type token for deserializing the pending-confirm list with its element type.
 */
package abtest

import com.google.gson.reflect.TypeToken

class PendingEntryListType : TypeToken<List<NewABTestProvider.PendingConfirmItem>>()
