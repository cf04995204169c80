/*
 * Exception that pairs its message with a BlackdogErrorCode naming the failure kind.
 */
package com.eldario.app.ml

internal class BlackdogException(
  val code: BlackdogErrorCode,
  message: String
) : Exception(message)
