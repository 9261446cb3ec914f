/*
 * Holds the store options as a JSON object: id is lateinit, while cryptKey and both byte limits
 * stay nullable.
 */
package uts.sdk.modules.alexMmkv

import io.dcloud.uts.UTSJSONObject

open class MMKVOptionsJSONObject : UTSJSONObject() {
    lateinit var id: String
    var cryptKey: String? = null
    var maxValueBytes: Number? = null
    var maxTotalBytes: Number? = null
}
