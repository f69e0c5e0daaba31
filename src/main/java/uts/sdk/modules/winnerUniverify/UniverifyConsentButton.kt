/*
 * A button in the login layout that forwards taps to the layout's real login button. When the
 * privacy box is unchecked, it asks for consent first. It looks up the login button on attach and
 * clears it on detach. A tap either clicks straight through or opens a single consent dialog, and
 * confirming that dialog ticks the box and clicks.
 */
package uts.sdk.modules.winnerUniverify

import android.app.AlertDialog
import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView

import kotlin.math.roundToInt

class UniverifyConsentButton(
  context: Context,
  attrs: AttributeSet?
) : Button(context, attrs) {
  /**
   * Found by resource name on attach. It is null before attach, after detach, or when the id is
   * absent, and then taps do nothing.
   */
  private var loginButton: Button? = null
  /**
   * Non-null only while a dialog is open, which blocks a second dialog.
   */
  private var consentDialog: AlertDialog? = null

  init {
    setOnClickListener { requestLogin() }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    loginButton = rootView.findViewById(resourceId(context, "btn_login", "id"))
  }

  override fun setPressed(pressed: Boolean) {
    super.setPressed(pressed)
    loginButton?.let { button ->
      // Mirror the pressed state onto the real login button.
      button.isPressed = pressed && button.isEnabled
    }
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    // Screen readers get the real button's label and enabled state instead of this button's own.
    loginButton?.let { button ->
      info.text = button.text
      info.isEnabled = button.isEnabled
    }
  }

  private fun requestLogin() {
    val button = loginButton ?: return
    // Taps are ignored while the real button is hidden or disabled, or while a dialog is open.
    if (!button.isShown || !button.isEnabled || consentDialog != null) return

    val root = rootView
    val checkbox = root.findViewById<CheckBox>(resourceId(context, "cb_privacy_protocol", "id"))
    val terms = root.findViewById<TextView>(resourceId(context, "tv_privacy_protocol", "id"))?.text
    // A missing checkbox, a box already ticked, or missing terms text lets the click pass straight
    // through.
    if (checkbox == null || checkbox.isChecked || terms.isNullOrEmpty()) {
      button.performClick()
      return
    }

    showConsentDialog(button, checkbox, terms)
  }

  private fun showConsentDialog(button: Button, checkbox: CheckBox, terms: CharSequence) {
    val density = resources.displayMetrics.density
    // This is 24dp in pixels, for example 72 at density 3.0. Vertical padding is half of it.
    val padding = (24 * density).roundToInt()
    val message = TextView(context).apply {
      text = terms
      textSize = 15f
      movementMethod = LinkMovementMethod.getInstance()
      setPadding(padding, padding / 2, padding, padding / 2)
    }
    val scrollView = ScrollView(context).apply {
      addView(message)
    }

    consentDialog = AlertDialog.Builder(context)
      .setTitle(resourceId(context, "winner_univerify_consent_title", "string"))
      .setView(scrollView)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(resourceId(context, "winner_univerify_consent_continue", "string")) { dialog, _ ->
        dialog.dismiss()
        // The click is deferred and the state rechecked, because the view may have detached or its
        // button changed while the dialog closed.
        post {
          if (isAttachedToWindow && loginButton === button && button.isShown && button.isEnabled) {
            checkbox.isChecked = true
            button.performClick()
          }
        }
      }
      .create()
      .also { dialog ->
        dialog.setOnDismissListener { consentDialog = null }
        // Every close, whether cancel or confirm, clears consentDialog, so a later tap can open a
        // new dialog.
        dialog.show()
      }
  }

  override fun onDetachedFromWindow() {
    // An open dialog is dismissed so it does not outlive the view.
    consentDialog?.dismiss()
    loginButton = null
    super.onDetachedFromWindow()
  }

  companion object {
    /**
     * getIdentifier returns 0 when the name is not defined in the app package.
     */
    fun hasCustomLayout(context: Context) =
      resourceId(context, "winner_univerify_content", "layout") != 0

    private fun resourceId(context: Context, name: String, type: String) =
      context.resources.getIdentifier(name, type, context.packageName)
  }
}
