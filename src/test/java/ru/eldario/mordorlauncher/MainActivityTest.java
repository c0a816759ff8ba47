/*
 * Checks that each button on the launcher's main screen opens the right screen. Install and update
 * both start ChooseActivity and differ only in the boolean "update" extra, while settings and
 * change-name start their own activities.
 */
package ru.eldario.mordorlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void eachEntryStartsItsScreen()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent install = click(activity, R.id.buttonInstall);
        assertEquals(ChooseActivity.class.getName(), install.getComponent().getClassName());
        // A missing extra also reads as false here, so this passes whether install sends false or
        // sends nothing.
        assertFalse(install.getBooleanExtra("update", false));

        Intent update = click(activity, R.id.buttonUpdate);
        assertEquals(ChooseActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("update", false));

        assertEquals(SettingsActivity.class.getName(), click(activity, R.id.buttonSettings).getComponent().getClassName());
        assertEquals(ChangeNameActivity.class.getName(), click(activity, R.id.buttonChangeName).getComponent().getClassName());
    }

    private static Intent click(MainActivity activity, int id)
    {
        activity.findViewById(id).performClick();
        // Each call takes the intent it returns off the queue, so the intents from successive
        // clicks are not mixed up.
        return shadowOf(activity).getNextStartedActivity();
    }
}
