// Stand-in for the host's annotation (com.taobao.weex.ui.component.WXComponentProp) that marks the
// setter the host calls for a component prop.
package com.taobao.weex.ui.component

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class WXComponentProp(val name: String)
