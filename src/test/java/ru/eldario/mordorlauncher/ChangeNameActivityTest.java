/*
 * Checks the nickname screen against a real settings.ini placed in temporary external storage. The
 * stored name is shown, and a valid new one is written back without losing other keys. Refused
 * names leave the file byte for byte unchanged, and a missing file or a denied storage permission
 * each shows its own error. Every test builds ChangeNameActivity through Robolectric after setUp
 * has pointed storage at the temp folder.
 */
package ru.eldario.mordorlauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.EditText;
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
public class ChangeNameActivityTest
{
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File ini;

    @Before
    public void setUp()
    {
        // Redirects external storage to this test's folder, so the ini built below sits under the
        // storage root the activity reads from and nothing carries over between tests.
        ShadowEnvironment.setExternalStorageDirectory(temporaryFolder.getRoot().toPath());
        ini = new File(temporaryFolder.getRoot(), "Android/data/com.rockstargames.gtasa/files/SAMP/settings.ini");
        // Only the parent folders are made here, because each test writes the file itself and the
        // third test needs it to be absent.
        ini.getParentFile().mkdirs();
        // Storage permission is granted by default, and the third test revokes it to reach the
        // permission error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void showsTheNicknameAndSavesAValidOne() throws Exception
    {
        Files.write(ini.toPath(), "[client]\nname=Old_Name\nfpslimit=60\n".getBytes(StandardCharsets.UTF_8));
        ChangeNameActivity activity = Robolectric.buildActivity(ChangeNameActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.editTextName);
        assertEquals("Old_Name", name.getText().toString());

        name.setText("New_Name_2");
        activity.findViewById(R.id.buttonChange).performClick();
        assertEquals(activity.getString(R.string.ini_ok), ShadowToast.getTextOfLatestToast());
        Wini saved = new Wini(ini);
        assertEquals("New_Name_2", saved.get("client", "name"));
        // A key the screen does not edit must survive the rewrite.
        assertEquals("60", saved.get("client", "fpslimit"));
    }

    @Test
    public void aNameTooShortTooLongOrWithASpaceIsRefusedAndTheFileKept() throws Exception
    {
        byte[] before = "[client]\nname=Player\n".getBytes(StandardCharsets.UTF_8);
        Files.write(ini.toPath(), before);
        ChangeNameActivity activity = Robolectric.buildActivity(ChangeNameActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.editTextName);
        // The three refused names are 2 characters long, 21 characters long and contain a space;
        // all of them raise the same error_spaces toast.
        for (String refused : new String[] {"ab", "abcdefghij_abcdefghij", "Play er"})
        {
            // The toast record is cleared each round, so the assertion sees this click's toast and
            // not an earlier one.
            ShadowToast.reset();
            name.setText(refused);
            activity.findViewById(R.id.buttonChange).performClick();
            assertEquals(refused, activity.getString(R.string.error_spaces), ShadowToast.getTextOfLatestToast());
        }
        // Comparing bytes proves that no refused name touched the file, not even by rewriting the
        // same content.
        assertArrayEquals(before, Files.readAllBytes(ini.toPath()));
    }

    @Test
    public void missingFileAndDeniedPermissionShowErrors()
    {
        ChangeNameActivity activity = Robolectric.buildActivity(ChangeNameActivity.class).setup().get();
        // With no file, the error line names only settings.ini, while the toast shown after
        // pressing Change names the full path.
        assertEquals(activity.getString(R.string.error_fnon_title).replace("%filename%", "settings.ini"), error(activity));
        activity.findViewById(R.id.buttonChange).performClick();
        assertEquals(activity.getString(R.string.error_fnon).replace("%filename%", ini.getPath()), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(ChangeNameActivity.class).setup().get();
        // Robolectric shows no permission prompt, so the test delivers the denial straight to the
        // callback.
        activity.onRequestPermissionsResult(300, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.error_permission_title), error(activity));
    }

    private static String error(ChangeNameActivity activity)
    {
        return ((TextView) activity.findViewById(R.id.textViewErrorChange)).getText().toString();
    }
}
