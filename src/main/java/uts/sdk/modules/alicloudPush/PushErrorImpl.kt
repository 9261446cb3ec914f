package uts.sdk.modules.alicloudPush

import io.dcloud.uniapp.IUniError


/**
 * The module's error: subject UniErrorSubject, the code, the message and the data it was given.
 */
open class PushErrorImpl(
  errCode: Number,
  errMsg: String,
  override var data: Any? = null,
) : IUniError(UniErrorSubject, errCode, errMsg)
