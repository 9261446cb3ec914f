package uts.sdk.modules.alexMlkitScannig

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * A code's bounding box: its size and its centre, in the picture's pixels.
 */
open class SCANNING_PHOTO_RESULT_BOUND (
  @JsonNotNull
  open var width: Number,
  @JsonNotNull
  open var height: Number,
  @JsonNotNull
  open var centerX: Number,
  @JsonNotNull
  open var centerY: Number,
) : UTSObject()
