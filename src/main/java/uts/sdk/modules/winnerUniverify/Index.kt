/*
 * Reports whether the app defines the custom consent layout, and gives false when no app context
 * is available.
 */
package uts.sdk.modules.winnerUniverify

import io.dcloud.uts.UTSAndroid

fun hasUniverifyLayout(): Boolean {
  val context = UTSAndroid.getAppContext()
  return context != null && UniverifyConsentButton.hasCustomLayout(context)
}

fun hasUniverifyLayoutByJs(): Boolean = hasUniverifyLayout()
