/*
 * Checks the last screen of an install. Continue opens the system downloads view. Installing by
 * hand shows an error toast while the APK named in the "filename" extra is missing from Downloads.
 * Once the file exists, it starts a package install for that APK through the app's FileProvider
 * URI with read permission granted.
 */
package ru.eldario.mordorlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FinishActivityTest
{
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    @Test
    public void continueOpensDownloadsAndByHandInstallsTheApkFromThere() throws Exception
    {
        // Both the storage root and the public directories point at the temp folder, so Downloads
        // lies inside it.
        ShadowEnvironment.setExternalStorageDirectory(temporaryFolder.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(temporaryFolder.getRoot().toPath());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Intent start = new Intent().putExtra("filename", ChooseActivity.APK_LITE_FILENAME);
        FinishActivity activity = Robolectric.buildActivity(FinishActivity.class, start).setup().get();

        activity.findViewById(R.id.buttonContinue).performClick();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.buttonHand).performClick();
        assertEquals(activity.getString(R.string.install_apk_err), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An empty file is enough for the install intent to be built.
        new File(downloads, ChooseActivity.APK_LITE_FILENAME).createNewFile();
        activity.findViewById(R.id.buttonHand).performClick();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is passed as a content URI under the fileprovider authority and the download
        // path, not as a file path.
        assertEquals("content://ru.eldario.mordorlauncher.fileprovider/download/" + ChooseActivity.APK_LITE_FILENAME, install.getData().toString());
        // Masking keeps only the read-grant bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }
}
