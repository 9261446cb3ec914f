// Stand-in for the uni-app X host's parent container of a component
// (io.dcloud.feature.uniapp.ui.component.AbsVContainer).
package io.dcloud.feature.uniapp.ui.component

import android.view.ViewGroup

open class AbsVContainer<T : ViewGroup>
