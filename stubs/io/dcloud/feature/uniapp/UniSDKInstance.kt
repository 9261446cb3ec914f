// Stand-in for the uni-app X host's page instance (io.dcloud.feature.uniapp.UniSDKInstance): it
// carries the page's Android context to the components on it.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(private val context: Context?) {
    open fun getContext(): Context? = context
}
