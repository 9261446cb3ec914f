package uts.sdk.modules.alexMlkitScannig

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * What a decode finds: for each code its corner points, its bounds and its raw value (aligned by
 * index), and the decoded picture's size.
 */
open class SCANNING_PHOTO_RESULT (
  @JsonNotNull
  open var path: String,
  @JsonNotNull
  open var points: UTSArray<UTSArray<UTSArray<Number>>>,
  @JsonNotNull
  open var bounds: UTSArray<SCANNING_PHOTO_RESULT_BOUND>,
  @JsonNotNull
  open var rawValues: UTSArray<String?>,
  @JsonNotNull
  open var width: Number,
  @JsonNotNull
  open var height: Number,
) : UTSObject()
