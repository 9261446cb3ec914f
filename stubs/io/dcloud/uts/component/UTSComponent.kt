// Stand-in for the uni-app X host's component base (io.dcloud.uts.component.UTSComponent): the host
// constructs the component for a page tag, keeps the view NVLoad returns as $el, sets props through
// their @WXComponentProp setters, dispatches watchers with (new, old) and hears what it $emits.
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(
    private val instance: UniSDKInstance?,
    parent: AbsVContainer<*>?,
    componentData: AbsComponentData<*>?,
) {
    @Suppress("PropertyName")
    var `$el`: T? = null
    val `$androidContext`: Context? get() = instance?.getContext()

    private val watchers = HashMap<String, MutableList<(Any?, Any?) -> Unit>>()
    private val lastValues = HashMap<String, Any?>()
    private val listeners = HashMap<String, MutableList<(List<Any?>) -> Unit>>()

    abstract fun NVLoad(): T?
    open fun NVLoaded() {}
    open fun NVBeforeUnload() {}
    open fun NVUnloaded() {}
    open fun unmounted() {}
    open fun `$init`() {}

    /** Watches a prop: the callback gets (new, old) when the host sets it to another value. */
    @Suppress("UNCHECKED_CAST")
    fun <V> `$watch`(name: String, callback: (V, V) -> Unit) {
        if (!lastValues.containsKey(name)) lastValues[name] = propValue(name)
        watchers.getOrPut(name) { mutableListOf() }.add { new, old -> callback(new as V, old as V) }
    }

    /** Watches a prop with a callback that takes the new value only. */
    fun <V> `$watch`(name: String, callback: (V) -> Unit) = `$watch`<V>(name) { new: V, _: V -> callback(new) }

    fun `$componentWatchDispatch`(name: String, value: Any?) {
        val old = lastValues[name]
        lastValues[name] = value
        watchers[name]?.toList()?.forEach { it(value, old) }
    }

    fun `$emit`(event: String, vararg args: Any?) {
        listeners[event]?.toList()?.forEach { it(args.toList()) }
    }

    private fun propValue(name: String): Any? =
        javaClass.methods.firstOrNull { it.parameterCount == 0 && (it.name == "get" + name.replaceFirstChar { c -> c.uppercase() } || it.name == name) }?.invoke(this)

    // ---- the host's part ----

    /** Listens to an event the component $emits, as the page's @event handler does. */
    fun hostOn(event: String, listener: (List<Any?>) -> Unit) {
        listeners.getOrPut(event) { mutableListOf() }.add(listener)
    }

    /** Mounts the component: NVLoad, $el, $init, NVLoaded. */
    fun hostMount(): T {
        val view = checkNotNull(NVLoad()) { "NVLoad gave no view" }
        `$el` = view
        `$init`()
        NVLoaded()
        return view
    }

    /** Sets a prop through its @WXComponentProp setter, as a page's attribute does. */
    fun hostSetProp(name: String, value: Any?) {
        val setter = javaClass.methods.first { it.getAnnotation(com.taobao.weex.ui.component.WXComponentProp::class.java)?.name == name }
        setter.invoke(this, value)
    }

    /** Unmounts the component: NVBeforeUnload, NVUnloaded, unmounted. */
    fun hostUnmount() {
        NVBeforeUnload()
        NVUnloaded()
        unmounted()
    }
}
