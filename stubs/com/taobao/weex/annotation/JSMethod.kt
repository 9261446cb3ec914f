// Stand-in for the host's annotation (com.taobao.weex.annotation.JSMethod) that marks a component
// method the page may call.
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean = true)
