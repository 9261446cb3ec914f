// Stand-in for the uni-app X host's prompt API types (uts.sdk.modules.DCloudUniPrompt): the options
// and results of showModal and showToast.
package uts.sdk.modules.DCloudUniPrompt

import io.dcloud.uniapp.IUniError

class ShowModalOptions(
    var title: String? = null,
    var content: String? = null,
    var showCancel: Boolean? = null,
    var cancelText: String? = null,
    var confirmText: String? = null,
    var success: ((res: ShowModalSuccess) -> Unit)? = null,
    var fail: ((res: IPromptError) -> Unit)? = null,
)

class ShowModalSuccess(var confirm: Boolean, var cancel: Boolean, var content: String? = null)

class ShowToastOptions(var title: String, var icon: String? = null, var duration: Number? = null)

class IPromptError(errCode: Number, errMsg: String) : IUniError("uni-prompt", errCode, errMsg)
