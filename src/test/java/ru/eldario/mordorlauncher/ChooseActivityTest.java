/*
 * Drives the version picker under Robolectric with fake free space on the Downloads volume.
 * Tapping a tile swaps text colours and backgrounds. With enough space, install starts
 * InstallActivity with the chosen version's URLs, file names and flags; without it, a dialog
 * reports the needed and available megabytes. An archive already in Downloads lets the lite choice
 * go ahead on less space, and update mode relabels the button, shows APK sizes and goes on with no
 * free space at all.
 */
package ru.eldario.mordorlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChooseActivityTest
{
    /**
     * This is the number of blocks in one mebibyte, so megabytes * BLOCKS_PER_MB is the block
     * count StatFs reports for that many megabytes.
     */
    private static final int BLOCKS_PER_MB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File downloads;

    @Before
    public void setUp()
    {
        // Roots the public directories in the temp folder, so Downloads, where archives are looked
        // for, starts empty in each test.
        ShadowEnvironment.setExternalStoragePublicDirectory(temporaryFolder.getRoot().toPath());
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
    }

    @Test
    public void tapSelectsATileAndInstallOpensItsVersionWhenThereIsRoom()
    {
        freeMegabytes(4200);
        ChooseActivity activity = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        // Lite is the selected tile at start, with white text on it and black text on full.
        assertEquals(Color.WHITE, textColor(activity, R.id.textViewLiteVerstion));
        assertEquals(Color.BLACK, textColor(activity, R.id.textViewFullVerstion));

        activity.findViewById(R.id.layoutFull).performClick();
        assertEquals(Color.BLACK, textColor(activity, R.id.textViewLiteVerstion));
        assertEquals(Color.WHITE, textColor(activity, R.id.textViewFullVerstion));
        // Backgrounds are compared by the drawable resource they were created from.
        assertEquals(R.drawable.shape_choose_active, shadowOf(activity.findViewById(R.id.layoutFull).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.shape_choose_inactive, shadowOf(activity.findViewById(R.id.layoutLite).getBackground()).getCreatedFromResId());

        // With 4200 MB free the full version passes the space check, so install goes ahead and
        // ChooseActivity finishes itself.
        activity.findViewById(R.id.buttonInstallActivity).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ChooseActivity.APK_URL_FULL, intent.getStringExtra("url"));
        assertEquals(ChooseActivity.APK_FULL_FILENAME, intent.getStringExtra("filename"));
        assertEquals(ChooseActivity.CACHE_URL_FULL, intent.getStringExtra("cache_url"));
        assertEquals(ChooseActivity.CACHE_FULL_FILENAME, intent.getStringExtra("cache_filename"));
        assertTrue(intent.getBooleanExtra("is_full", false));
        assertFalse(intent.getBooleanExtra("is_update", true));
        assertEquals(ChooseActivity.EXTRAS_URL, intent.getStringExtra("extras_url"));
        assertEquals(ChooseActivity.EXTRAS_FILENAME, intent.getStringExtra("extras_filename"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutRoomADialogSaysWhatIsNeededAndAnArchiveInDownloadsNeedsLess() throws Exception
    {
        freeMegabytes(1200);
        ChooseActivity activity = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        activity.findViewById(R.id.buttonInstallActivity).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // For lite with 1200 MB free, the message has %n% filled with the 1450 MB the test expects
        // as needed and %a% with the 1200 MB available.
        assertEquals(activity.getString(R.string.space_body).replace("%n%", "1450").replace("%a%", "1200"), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Dismissing the dialog starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An empty file is enough here: with the lite archive in Downloads, the same 1200 MB now
        // suffice and the lite intent, with is_full false, goes out.
        new File(downloads, ChooseActivity.CACHE_LITE_FILENAME).createNewFile();
        activity.findViewById(R.id.buttonInstallActivity).performClick();
        assertFalse(intentOf(activity).getBooleanExtra("is_full", true));

        // Full still asks for 2500 MB even with its archive present, so the dialog comes back.
        new File(downloads, ChooseActivity.CACHE_FULL_FILENAME).createNewFile();
        activity.findViewById(R.id.layoutFull).performClick();
        activity.findViewById(R.id.buttonInstallActivity).performClick();
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.space_body).replace("%n%", "2500").replace("%a%", "1200"), dialog.getContentView().getText().toString());
    }

    @Test
    public void updateShowsTheApkSizeAndGoesOnWithoutRoom()
    {
        // There is no free space at all, yet update mode must still go on.
        freeMegabytes(0);
        ChooseActivity activity = Robolectric.buildActivity(ChooseActivity.class, new Intent().putExtra("update", true)).setup().get();
        assertEquals(activity.getString(R.string.update), ((Button) activity.findViewById(R.id.buttonInstallActivity)).getText().toString());
        assertEquals(activity.getString(R.string.size_apk), text(activity, R.id.textViewLiteVerstionSize));
        assertEquals(activity.getString(R.string.size_apk), text(activity, R.id.textViewFullVerstionSize));

        activity.findViewById(R.id.buttonInstallActivity).performClick();
        assertTrue(intentOf(activity).getBooleanExtra("is_update", false));
    }

    private void freeMegabytes(int megabytes)
    {
        // Registers 8192 MB in total, with both free and available blocks set to the given amount.
        ShadowStatFs.registerStats(downloads, 8192 * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB);
    }

    private static Intent intentOf(ChooseActivity activity)
    {
        // Removes and returns the next started intent, or null when none is queued.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String text(ChooseActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int textColor(ChooseActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }
}
