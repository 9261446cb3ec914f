/*
 * Holds one modal's options as typed, nullable properties on a UTSJSONObject subclass, so a single
 * object carries sizes, texts, colors, flags and callbacks together.
 */
package uts.sdk.modules.alexModal

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Declared open so it can be subclassed; each property is nullable and, apart from the four
 * Boolean flags, starts as null.
 */
open class X_MODAL_TYPEJSONObject : UTSJSONObject() {
	var width: Number? = null
	var height: Number? = null
	var radius: Number? = null
	var title: String? = null
	var titleFontSize: Number? = null
	var titleColor: String? = null
	var titleHeight: Number? = null
	var content: String? = null
	var contentMode: String? = null
	var contentAlign: String? = null
	var maxContentLines: Number? = null
	var contentHorizontalPadding: Number? = null
	var contentVerticalSafety: Number? = null
	var contentFontSize: Number? = null
	var contentColor: String? = null
	var contentLineHeight: Number? = null
	var topImage: String? = null
	var topImageHeight: Number? = null
	var compactFooterHorizontalPadding: Number? = null
	var cancelText: String? = null
	var confirmText: String? = null
	var confirmColor: String? = null
	var cancelColor: String? = null
	var footerHorizontalPadding: Number? = null
	var footerTopPadding: Number? = null
	var footerBottomPadding: Number? = null
	var buttonHeight: Number? = null
	var buttonFontSize: Number? = null
	/**
	 * Unlike the other properties, the four Boolean flags start non-null: this one, isBlurMask and
	 * showCancel default to true, and clickMaskClose defaults to false.
	 */
	var isSplitBtn: Boolean? = true
	var isBlurMask: Boolean? = true
	var maskBgColor: String? = null
	var clickMaskClose: Boolean? = false
	/**
	 * One of four UTSCallback properties, with confirm, cancel and close; all start null, so a
	 * caller must check for null before invoking any of them.
	 */
	var clickLink: UTSCallback? = null
	var linkFontColor: String? = null
	var contentBgColor: String? = null
	var cancelBgColor: String? = null
	var confirmBgColor: String? = null
	var lineColor: String? = null
	var buttonGap: Number? = null
	var compactButtonGap: Number? = null
	var confirmGradientStartColor: String? = null
	var confirmGradientEndColor: String? = null
	var showCancel: Boolean? = true
	var cancelIcon: String? = null
	var confirmIcon: String? = null
	var confirm: UTSCallback? = null
	var cancel: UTSCallback? = null
	var close: UTSCallback? = null
}
