package uts.sdk.modules.alicloudPush

/**
 * The four listeners setCallbacks was given; any may be null.
 */
open class PushCallbacks(
  open var onMessage: ((message: Any) -> Unit)?,
  open var onNotification: ((notification: Any) -> Unit)?,
  open var onNotificationClick: ((result: Any) -> Unit)?,
  open var onNotificationRemove: ((messageId: String) -> Unit)?,
)
