// Stand-in for the uni-app X host's error type (io.dcloud.uniapp.IUniError): what a module hands
// to a JS fail callback.
package io.dcloud.uniapp

import io.dcloud.uts.UTSError

open class IUniError(open var errSubject: String, open var errCode: Number, open var errMsg: String) : UTSError(errMsg) {
    open var data: Any? = null
}
