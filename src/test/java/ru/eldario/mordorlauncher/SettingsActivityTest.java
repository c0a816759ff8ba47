/*
 * Drives SettingsActivity against a settings.ini kept in a temporary folder that Robolectric
 * reports as external storage. Each test either writes the file or leaves it absent, then builds
 * the activity, which reads the file during setup. It then clicks views and reads the file back
 * with ini4j to check what apply saved.
 */
package ru.eldario.mordorlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.TextView;

import org.ini4j.Wini;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File ini;

    @Before
    public void setUp()
    {
        // Runs before every test, so each one starts with an empty folder, storage pointing at it
        // and write permission granted.
        ShadowEnvironment.setExternalStorageDirectory(temporaryFolder.getRoot().toPath());
        ini = new File(temporaryFolder.getRoot(), "Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini");
        // Only the directories are created here; the file exists only once a test calls write.
        ini.getParentFile().mkdirs();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void showsTheSettingsAndApplyWritesTheChoiceBack() throws Exception
    {
        // With fpslimit=60, the 60 option should be white and the 90 option the other colour, and
        // debug_fps=true ticks the box. The extra keys and the gui section show that apply keeps
        // them.
        write("[client]\nname=Player\nfpslimit=60\n\n[debug]\ndebug_fps=true\nlog=1\n\n[gui]\nscale=2\n");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox showFps = activity.findViewById(R.id.checkBoxShowFps);
        assertTrue(showFps.isChecked());
        assertEquals(Color.WHITE, ((TextView) activity.findViewById(R.id.textViewFps60)).getCurrentTextColor());
        assertEquals(0xFFF32559, ((TextView) activity.findViewById(R.id.textViewFps90)).getCurrentTextColor());

        // Choosing 90 and unticking the box should change only fpslimit and debug_fps when apply
        // is clicked.
        activity.findViewById(R.id.layoutFps90).performClick();
        showFps.performClick();
        activity.findViewById(R.id.buttonApplySettings).performClick();
        assertEquals(activity.getString(R.string.settings_ok), ShadowToast.getTextOfLatestToast());
        Wini saved = new Wini(ini);
        assertEquals("90", saved.get("client", "fpslimit"));
        assertEquals("false", saved.get("debug", "debug_fps"));
        assertEquals("Player", saved.get("client", "name"));
        assertEquals("1", saved.get("debug", "log"));
        assertEquals("2", saved.get("gui", "scale"));
    }

    @Test
    public void aLimitOtherThan30_60Or90IsWrittenBackUnchanged() throws Exception
    {
        // 45 matches none of the three options on screen, yet apply is expected to write it back
        // as read.
        write("[client]\nfpslimit=45\n[debug]\ndebug_fps=false\n");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.findViewById(R.id.buttonApplySettings).performClick();
        assertEquals("45", new Wini(ini).get("client", "fpslimit"));
    }

    @Test
    public void missingFileAndDeniedPermissionShowRedErrors()
    {
        // Nothing was written, so the file is absent. The tip names the file and the apply toast
        // shows its full path, both through the %filename% placeholder.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView tip = activity.findViewById(R.id.textViewTitleTip);
        assertEquals(activity.getString(R.string.error_fnon_title).replace("%filename%", "settings.ini"), tip.getText().toString());
        assertEquals(Color.RED, tip.getCurrentTextColor());
        activity.findViewById(R.id.buttonApplySettings).performClick();
        assertEquals(activity.getString(R.string.error_fnon).replace("%filename%", ini.getPath()), ShadowToast.getTextOfLatestToast());

        // The permission is revoked and the result callback is called directly with a denial,
        // instead of going through a permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.onRequestPermissionsResult(300, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        tip = activity.findViewById(R.id.textViewTitleTip);
        assertEquals(activity.getString(R.string.error_permission_title), tip.getText().toString());
        assertEquals(Color.RED, tip.getCurrentTextColor());
    }

    private void write(String text) throws Exception
    {
        Files.write(ini.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
