/*
 * Converts between a string map and one string where each entry is key, tab, value, NUL.
 * serializeMap and parseMap mirror each other, with null standing for an empty map. A map
 * round-trips only when no key or value contains a tab or NUL.
 */
package app.codec

import androidx.collection.ArrayMap
import com.yandex.div.internal.Assert

object MapCodec {
    /**
     * 解析键值对字符串：键与值以制表符分隔，每个键值对以'\0'结尾；null 对应空 map
     */
    @JvmStatic
    fun parseMap(value: String?): Map<String, String> {
        if (value == null) {
            return emptyMap()
        }
        // Entries end with NUL, so splitting "a\tb\0" on NUL yields ["a\tb", ""]; the piece after
        // the last terminator is dropped.
        val entries = value.split('\u0000').dropLast(1)
        // A non-null string with no NUL, such as "" or "a\tb", ends up here, and an empty map is
        // returned after Assert.fail.
        if (entries.isEmpty()) {
            Assert.fail("Incorrect serialization: empty map should be serialized into null value!")
            return emptyMap()
        }
        val map: MutableMap<String, String> = ArrayMap(entries.size)
        for (entry in entries) {
            val keyValue = entry.split('\t')
            // An entry with no tab, such as "k", maps to an empty value, and a later duplicate key
            // overwrites an earlier one.
            if (keyValue.size == 1) {
                map[keyValue[0]] = ""
            } else {
                // With extra tabs, "k\tv\tw" keeps only "v".
                map[keyValue[0]] = keyValue[1]
            }
        }
        return map
    }

    /**
     * 将map序列化成键值对字符串：键与值以制表符分隔，每个键值对以'\0'结尾，空 map 返回 null，比如：Map{key1:value1,key2:value2} => key1
     * \tvalue1\0key2\tvalue2\0
     */
    @JvmStatic
    fun serializeMap(value: Map<String, String>): String? {
        if (value.isEmpty()) {
            return null
        }
        val stringBuilder = StringBuilder()
        for ((key, entryValue) in value) {
            stringBuilder.append(key)
            stringBuilder.append('\u0009')
            stringBuilder.append(entryValue)
            stringBuilder.append('\u0000')
        }
        return stringBuilder.toString()
    }
}
