/*
 * Robolectric tests for UniverifyConsentButton, inflated from winner_univerify_content into a
 * hand-built login page with a login button, a privacy checkbox and a terms text at the ids the
 * button looks up. A tap clicks login straight away when the box is ticked; otherwise it shows one
 * dialog, whose confirm ticks the box and then clicks login. The tests also check that the layout
 * is found only while the app activity lives, that a disabled login ignores taps, that detaching
 * dismisses the dialog, and that pressed state and accessibility follow the login button.
 */
package uts.sdk.modules.winnerUniverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meiguo.winnersport.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uts.sdk.modules.winnerLivePlayer.WinnerPipEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class UniverifyConsentTest {
    private ActivityController<Activity> page;
    private Button login;
    private CheckBox privacy;
    private UniverifyConsentButton consent;
    /**
     * Counts login clicks, the only sign that the consent button passed a tap on.
     */
    private int logins;

    /** The one-tap login page: its login button, privacy box and terms, plus the app's layout. */
    @Before public void openLoginPage() {
        page = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = page.get();
        LinearLayout root = new LinearLayout(activity);
        login = new Button(activity);
        login.setId(R.id.btn_login);
        login.setText("本机号码一键登录");
        login.setOnClickListener(v -> logins++);
        privacy = new CheckBox(activity);
        privacy.setId(R.id.cb_privacy_protocol);
        TextView terms = new TextView(activity);
        terms.setId(R.id.tv_privacy_protocol);
        terms.setText("登录即同意《用户协议》和《隐私政策》");
        root.addView(login);
        root.addView(privacy);
        root.addView(terms);
        // Attached to root, so the consent button becomes the fourth child, index 3, after the
        // three views added above.
        LayoutInflater.from(activity).inflate(R.layout.winner_univerify_content, root, true);
        consent = (UniverifyConsentButton) root.getChildAt(3);
        activity.setContentView(root);
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private AlertDialog tapAndGetDialog() {
        consent.performClick();
        idle();
        // getLatestDialog is null when the tap showed no dialog.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * The layout checks hold only while a WinnerPipEntryActivity exists; after it is destroyed
     * hasUniverifyLayout is false.
     */
    @Test public void layoutIsFoundOnlyWhileTheAppRuns() {
        ActivityController<WinnerPipEntryActivity> app = Robolectric.buildActivity(WinnerPipEntryActivity.class).setup();
        assertTrue(IndexKt.hasUniverifyLayout());
        assertTrue(IndexKt.hasUniverifyLayoutByJs());
        app.destroy();
        assertFalse(IndexKt.hasUniverifyLayout());
    }

    @Test public void tickedBoxClicksLoginWithoutDialog() {
        privacy.setChecked(true);
        assertNull(tapAndGetDialog());
        assertEquals(1, logins);
    }

    @Test public void untickedBoxAsksOnceThenConfirmTicksAndLogsIn() {
        AlertDialog dialog = tapAndGetDialog();
        assertTrue(dialog.isShowing());
        consent.performClick();
        idle();
        // A second tap while the dialog is showing must not open another.
        assertTrue(ShadowAlertDialog.getShownDialogs().size() == 1);
        // Confirming ticks the box before the single login click and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(privacy.isChecked());
        assertEquals(1, logins);
        assertFalse(dialog.isShowing());
    }

    @Test public void cancelLeavesBoxAndLoginAlone() {
        AlertDialog dialog = tapAndGetDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(privacy.isChecked());
        assertEquals(0, logins);
        // A closed dialog no longer blocks a new one.
        assertTrue(tapAndGetDialog().isShowing());
    }

    @Test public void disabledLoginIgnoresTaps() {
        login.setEnabled(false);
        privacy.setChecked(true);
        // A disabled login neither shows a dialog nor counts a click, even with the box ticked.
        assertNull(tapAndGetDialog());
        assertEquals(0, logins);
    }

    @Test public void detachingDismissesTheDialog() {
        AlertDialog dialog = tapAndGetDialog();
        ((LinearLayout) consent.getParent()).removeView(consent);
        // Removing the button from its parent is enough to dismiss the open dialog.
        assertFalse(dialog.isShowing());
    }

    @Test public void pressedStateAndAccessibilityFollowLogin() {
        consent.setPressed(true);
        assertTrue(login.isPressed());
        consent.setPressed(false);
        assertFalse(login.isPressed());
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
        login.setEnabled(false);
        consent.onInitializeAccessibilityNodeInfo(info);
        // The node's text and enabled flag come from the login button, so disabling login shows as
        // disabled here.
        assertEquals("本机号码一键登录", info.getText().toString());
        assertFalse(info.isEnabled());
        consent.setPressed(true);
        // While login is disabled, pressing the consent button no longer presses login.
        assertFalse(login.isPressed());
    }
}
