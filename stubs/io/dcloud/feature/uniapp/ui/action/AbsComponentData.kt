// Stand-in for the uni-app X host's component description (io.dcloud.feature.uniapp.ui.action
// .AbsComponentData): the tag's data the host creates a component from.
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
