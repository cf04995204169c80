/*
 * Lists the tracker's error kinds, each tied to a fixed string code in value.
 */
package com.eldario.app.ml

internal enum class BlackdogErrorCode(val value: String) {
  INVALID_ARGUMENT("E_INVALID_ARG"),
  INVALID_STATE("E_INVALID_STATE"),
  CAMERA_UNAVAILABLE("E_CAMERA_UNAVAILABLE"),
  NOT_IMPLEMENTED("E_NOT_IMPLEMENTED"),
  UNEXPECTED_ERROR("E_UNEXPECTED_ERROR")
}
