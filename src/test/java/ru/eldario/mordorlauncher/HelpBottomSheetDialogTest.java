/*
 * Checks the help sheet that screens open from their help icon. From the version picker it shows
 * the general help text, its link opens the online instruction in a browser, and the close icon
 * dismisses it. The install, finish and settings screens open the same dialog type. The
 * name-change screen shows its own title and body, and its link starts nothing.
 */
package ru.eldario.mordorlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpBottomSheetDialogTest
{
    @Test
    public void helpOpensTheInstructionOnlineAndCloses()
    {
        ChooseActivity activity = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        Dialog dialog = openHelp(activity, R.id.imageViewHelp3);
        assertEquals(activity.getString(R.string.help_body), text(dialog, R.id.textViewQuestionsTextA));

        dialog.findViewById(R.id.textViewQuestionsTextLink).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The data must be exactly the parsed ONLINE_INSTRUCTION address.
        assertEquals(Uri.parse(ChooseActivity.ONLINE_INSTRUCTION), browser.getData());

        dialog.findViewById(R.id.imageViewClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void everyScreenOpensHelpAndChangeNameShowsItsOwnWithNoLink()
    {
        openHelp(Robolectric.buildActivity(InstallActivity.class).setup().get(), R.id.imageViewHelpInstall);
        openHelp(Robolectric.buildActivity(FinishActivity.class).setup().get(), R.id.imageViewHelpFinish);
        openHelp(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.imageViewHelpSetting);

        ChangeNameActivity activity = Robolectric.buildActivity(ChangeNameActivity.class).setup().get();
        Dialog dialog = openHelp(activity, R.id.imageViewHelp2);
        assertEquals(activity.getString(R.string.help_change_name), text(dialog, R.id.textViewQuestionsA));
        assertEquals(activity.getString(R.string.help_change_name_body), text(dialog, R.id.textViewQuestionsTextA));
        // The queue is cleared first, so the null below proves the link click itself started
        // nothing, whatever the activity launched earlier.
        shadowOf(activity).clearNextStartedActivities();
        dialog.findViewById(R.id.textViewQuestionsTextLink).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static Dialog openHelp(Activity activity, int button)
    {
        // Takes the latest dialog as the one the click opened, and fails unless it is a
        // HelpBottomSheetDialog that is showing.
        activity.findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HelpBottomSheetDialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id)
    {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
