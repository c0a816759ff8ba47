/*
 * Runs InstallActivity end to end against a Robolectric download service whose requests start
 * pending with unknown size. Each test reaches the screen through ChooseActivity's real intent,
 * then does the service's part by setting status, sizes and file content on the queued requests.
 * The tests cover downloading and unpacking the 7z cache into the game folder, then fetching the
 * APK and handing over to FinishActivity. They also cover reusing an archive already in Downloads,
 * deleting or keeping an existing game folder, the update path with its extras archive, the error
 * screens, and how Back and Cancel behave at each stage. Every wait goes through idleUntil, which
 * idles the main looper until a condition holds.
 */
package ru.eldario.mordorlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {InstallActivityTest.PendingRequest.class, InstallActivityTest.DownloadService.class})
public class InstallActivityTest
{
    /** Requests start as Android's do: pending, size unknown. */
    @Implements(DownloadManager.Request.class)
    public static class PendingRequest extends ShadowDownloadManager.ShadowRequest
    {
        public PendingRequest()
        {
            // A total of -1 and STATUS_PENDING are what a poll sees until a test sets real values,
            // as the progress test does.
            setTotalSize(-1);
            setStatus(DownloadManager.STATUS_PENDING);
        }
    }

    /** Answers getInt on every column, as Android's download cursor does, and takes the time of a call to another process. */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager
    {
        /**
         * This counter is static, so it counts across all tests and threads, and the failure test
         * only compares two readings of it.
         */
        static final AtomicInteger queries = new AtomicInteger();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query)
        {
            queries.incrementAndGet();
            // Each query takes 2,000,000 ns, that is 2 ms, so a poll that keeps running keeps
            // raising the counter.
            LockSupport.parkNanos(2000000);
            String[] columns = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
            // Copies the base shadow's rows into a MatrixCursor, keeping only the three polled
            // columns: status as an int and the two byte counts as longs.
            Cursor requests = super.query(query);
            MatrixCursor cursor = new MatrixCursor(columns);
            while (requests.moveToNext())
                cursor.addRow(new Object[] {requests.getInt(requests.getColumnIndex(columns[0])),
                        requests.getLong(requests.getColumnIndex(columns[1])), requests.getLong(requests.getColumnIndex(columns[2]))});
            return cursor;
        }
    }

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private File downloads;
    private File game;
    private ShadowDownloadManager downloadManager;
    // Holds every InstallActivity a test starts, so tearDown can reach each one.
    private final List<InstallActivity> started = new ArrayList<>();

    @Before
    public void setUp()
    {
        // The external storage root and the public directories share the temp folder, so Downloads
        // and Android/data lie side by side under it.
        File ext = temporaryFolder.getRoot();
        ShadowEnvironment.setExternalStorageDirectory(ext.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(ext.toPath());
        // Storage is mounted by default, and two tests unmount it to reach the no-storage path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // This is the folder the tests inspect after unpacking. Archive entries named data/...
        // land under ext/Android, so data/com.rockstargames.gtasa/files/SAMP/settings.ini ends up
        // at game/files/SAMP/settings.ini.
        game = new File(ext, "Android/data/com.rockstargames.gtasa");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloadManager = shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));
        // AsyncTask work runs inline on whichever thread starts it, instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registers 2^21 = 2,097,152 blocks as total, free and available, enough for
        // ChooseActivity's space check to pass for either version.
        ShadowStatFs.registerStats(downloads, 1 << 21, 1 << 21, 1 << 21);
        // The first test expects application/x-7z-compressed on the cache request, which this
        // mapping for the 7z extension makes available.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("7z", "application/x-7z-compressed");
    }

    /** Stops the downloads that a test leaves running, as the user's Cancel does. */
    @After
    public void tearDown()
    {
        // Runs for every screen the test built, even ones already finishing; on a screen with
        // nothing to do, Cancel only closes it, as the last test shows.
        for (InstallActivity activity : started)
            activity.findViewById(R.id.buttonCancel).performClick();
    }

    @Test
    public void installLiteDownloadsTheArchiveUnpacksItThenDownloadsTheApk() throws Exception
    {
        InstallActivity activity = startFromChoose(R.id.layoutLite, false);

        // Request 0 is the cache archive, and its URL, MIME type and destination in Downloads are
        // checked before any progress is reported.
        ShadowDownloadManager.ShadowRequest cache = awaitRequest(0);
        assertEquals(ChooseActivity.CACHE_URL_LITE, cache.getUri().toString());
        assertEquals("application/x-7z-compressed", cache.getMimeType());
        assertEquals(new File(downloads, ChooseActivity.CACHE_LITE_FILENAME), new File(cache.getDestination().getPath()));
        // A pending request of unknown size must already show the ongoing title.
        idleUntil(() -> text(activity, R.id.textViewDownload).equals(activity.getString(R.string.ongoing_dw_title)));

        // At 100 of 200 bytes the screen must show 50% and the sizes as "100 B of 200 B", with the
        // cache title.
        cache.setTotalSize(200);
        cache.setBytesSoFar(100);
        cache.setStatus(DownloadManager.STATUS_RUNNING);
        idleUntil(() -> text(activity, R.id.textViewProcents).equals("50%"));
        assertEquals(activity.getString(R.string.process_dw_title_cache), text(activity, R.id.textViewDownload));
        assertEquals("100 B of 200 B", text(activity, R.id.textViewProgress));

        // Completing the cache leads to unpacking, which puts settings.ini under the game folder;
        // after that, request 1, the APK, is queued.
        complete(cache, archive("data/com.rockstargames.gtasa/files/SAMP/settings.ini", "[client]\nname=Player\n"));
        ShadowDownloadManager.ShadowRequest apk = awaitRequest(1);
        assertEquals("[client]\nname=Player\n", read(new File(game, "files/SAMP/settings.ini")));
        assertEquals(ChooseActivity.APK_URL_LITE, apk.getUri().toString());

        complete(apk, "apk".getBytes(StandardCharsets.UTF_8));
        Intent finish = awaitStarted(activity);
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(ChooseActivity.APK_LITE_FILENAME, finish.getStringExtra("filename"));
        // The cache archive has been deleted by the time FinishActivity is started.
        assertFalse(new File(downloads, ChooseActivity.CACHE_LITE_FILENAME).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void archiveAlreadyInDownloadsIsUnpackedAtOnce() throws Exception
    {
        File cache = new File(downloads, ChooseActivity.CACHE_LITE_FILENAME);
        Files.write(cache.toPath(), archive("data/com.rockstargames.gtasa/files/SAMP/settings.ini", "[client]\n"));
        startFromChoose(R.id.layoutLite, false);

        assertTrue(new File(game, "files/SAMP/settings.ini").exists());
        // With the archive already present no cache download is made, so the first and only
        // request is the APK.
        assertEquals(ChooseActivity.APK_URL_LITE, awaitRequest(0).getUri().toString());
        assertEquals(1, downloadManager.getRequestCount());
    }

    @Test
    public void existingGameFolderIsDeletedWithItsObbOrSkipped() throws Exception
    {
        // This is the game's OBB folder; choosing to delete removes it together with the data
        // folder.
        File obb = new File(temporaryFolder.getRoot(), "Android/obb/com.rockstargames.gtasa");
        new File(game, "files").mkdirs();
        obb.mkdirs();

        InstallActivity deleting = startFromChoose(R.id.layoutFull, false);
        // Positive in the existing-folder dialog deletes both folders and starts with the cache
        // download.
        dialogButton(DialogAction.POSITIVE).performClick();
        assertFalse(game.exists());
        assertFalse(obb.exists());
        assertEquals(ChooseActivity.CACHE_URL_FULL, awaitRequest(0).getUri().toString());

        // Request ids keep counting within a test, so this second screen's first download is
        // request 1, and it is the APK because Negative skips the archive.
        new File(game, "files").mkdirs();
        startFromChoose(R.id.layoutFull, false);
        dialogButton(DialogAction.NEGATIVE).performClick();
        assertTrue(game.exists());
        assertEquals(ChooseActivity.APK_URL_FULL, awaitRequest(1).getUri().toString());
    }

    @Test
    public void updateDeletesTheOldFilesThenDownloadsAndUnpacksTheExtras() throws Exception
    {
        // These are the old files the update should remove: the SAMP folder, texdb/samp,
        // texdb/samp.img and a stale extras archive in Downloads, while gta3.img must survive.
        File texdb = new File(game, "files/texdb");
        new File(game, "files/SAMP").mkdirs();
        new File(texdb, "samp").mkdirs();
        Files.write(new File(texdb, "samp.img").toPath(), new byte[1]);
        Files.write(new File(texdb, "gta3.img").toPath(), new byte[1]);
        Files.write(new File(downloads, ChooseActivity.EXTRAS_FILENAME).toPath(), new byte[1]);

        InstallActivity activity = startFromChoose(R.id.layoutLite, true);
        // The deletions are already done once the screen has been set up.
        assertFalse(new File(game, "files/SAMP").exists());
        assertFalse(new File(texdb, "samp").exists());
        assertFalse(new File(texdb, "samp.img").exists());
        assertFalse(new File(downloads, ChooseActivity.EXTRAS_FILENAME).exists());
        assertTrue(new File(texdb, "gta3.img").exists());

        // In update mode, request 0 is the extras archive rather than the cache.
        ShadowDownloadManager.ShadowRequest extras = awaitRequest(0);
        assertEquals(ChooseActivity.EXTRAS_URL, extras.getUri().toString());
        complete(extras, archive("data/com.rockstargames.gtasa/files/SAMP/samp.set", "new"));
        ShadowDownloadManager.ShadowRequest apk = awaitRequest(1);
        assertEquals("new", read(new File(game, "files/SAMP/samp.set")));
        assertEquals(ChooseActivity.APK_URL_LITE, apk.getUri().toString());

        complete(apk, new byte[1]);
        assertEquals(FinishActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        // The freshly downloaded extras archive is gone as well once FinishActivity has started.
        assertFalse(new File(downloads, ChooseActivity.EXTRAS_FILENAME).exists());
    }

    @Test
    public void failedDownloadBrokenArchiveDeniedPermissionAndMissingStorageShowTheirErrors() throws Exception
    {
        InstallActivity failing = startFromChoose(R.id.layoutLite, false);
        // Failure is reported by status alone, with no file written.
        awaitRequest(0).setStatus(DownloadManager.STATUS_FAILED);
        idleUntil(() -> text(failing, R.id.textViewDownload).equals(failing.getString(R.string.error_dw_title)));
        assertEquals(failing.getString(R.string.check_internet), text(failing, R.id.textViewProgress));
        // Takes two readings of the shared counter 100 ms apart; at 2 ms per query, polling that
        // went on would have raised it.
        int queries = DownloadService.queries.get();
        Thread.sleep(100);
        assertEquals("a failed download is polled no more", queries, DownloadService.queries.get());

        // Two bytes do not make a valid 7z archive, so unpacking fails, the archive stays in
        // Downloads, and Back then closes the screen.
        Files.write(new File(downloads, ChooseActivity.CACHE_LITE_FILENAME).toPath(), new byte[] {'7', 'z'});
        InstallActivity broken = startFromChoose(R.id.layoutLite, false);
        assertEquals(broken.getString(R.string.error_unpack_title), text(broken, R.id.textViewDownload));
        assertTrue(new File(downloads, ChooseActivity.CACHE_LITE_FILENAME).exists());
        broken.onBackPressed();
        assertTrue(broken.isFinishing());

        // The grant from setUp is revoked and the denial is delivered straight to the callback.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InstallActivity denied = startFromChoose(R.id.layoutLite, false);
        denied.onRequestPermissionsResult(300, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.error_permission_title), text(denied, R.id.textViewDownload));

        // With storage unmounted the screen only shows a toast; a request count of 1 shows that
        // none of the last three screens queued anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        InstallActivity unmounted = startFromChoose(R.id.layoutLite, false);
        assertEquals(unmounted.getString(R.string.error_sd), ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloadManager.getRequestCount());
    }

    @Test
    public void cancelStopsTheDownloadBackAndCancelWaitWhileWorkingAndCloseWhenIdle() throws Exception
    {
        // During a download, Back is refused with a toast, while Cancel removes the request and
        // closes the screen.
        InstallActivity downloading = startFromChoose(R.id.layoutLite, false);
        awaitRequest(0);
        downloading.onBackPressed();
        assertEquals(downloading.getString(R.string.error_not_done), ShadowToast.getTextOfLatestToast());
        assertFalse(downloading.isFinishing());
        downloading.findViewById(R.id.buttonCancel).performClick();
        assertEquals(0, downloadManager.getRequestCount());
        assertTrue(downloading.isFinishing());

        // unpacking: the archive is in Downloads and the game's folder is deleted first
        Files.write(new File(downloads, ChooseActivity.CACHE_LITE_FILENAME).toPath(), archive("data/x", "x"));
        // An existing game folder brings up the dialog, and Positive deletes it before the archive
        // in Downloads is unpacked.
        game.mkdirs();
        InstallActivity unpacking = startFromChoose(R.id.layoutLite, false);
        dialogButton(DialogAction.POSITIVE).performClick();
        // Cancel right after the dialog is refused with the unpacking toast; once request 1, the
        // APK, exists, Cancel closes the screen.
        unpacking.findViewById(R.id.buttonCancel).performClick();
        assertEquals(unpacking.getString(R.string.error_not_done_unpacking), ShadowToast.getTextOfLatestToast());
        assertFalse(unpacking.isFinishing());
        awaitRequest(1);
        unpacking.findViewById(R.id.buttonCancel).performClick();
        assertTrue(unpacking.isFinishing());

        // a later screen that has nothing to do closes, whatever the cancelled ones left
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Storage is unmounted, so neither of these screens starts any work.
        InstallActivity idleBack = startFromChoose(R.id.layoutLite, false);
        idleBack.onBackPressed();
        assertTrue(idleBack.isFinishing());
        InstallActivity idleCancel = startFromChoose(R.id.layoutLite, false);
        idleCancel.findViewById(R.id.buttonCancel).performClick();
        assertTrue(idleCancel.isFinishing());
    }

    private InstallActivity startFromChoose(int tile, boolean update)
    {
        // The InstallActivity intent comes from a real click in ChooseActivity, so its extras
        // match what the app sends; the free space registered in setUp keeps the space dialog
        // away.
        ChooseActivity choose = Robolectric.buildActivity(ChooseActivity.class, new Intent().putExtra("update", update)).setup().get();
        choose.findViewById(tile).performClick();
        choose.findViewById(R.id.buttonInstallActivity).performClick();
        Intent intent = shadowOf(choose).getNextStartedActivity();
        InstallActivity activity = Robolectric.buildActivity(InstallActivity.class, intent).setup().get();
        started.add(activity);
        return activity;
    }

    private static View dialogButton(DialogAction action)
    {
        // Uses the most recent dialog, so this must be called right after the screen that opened
        // it.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action);
    }

    /** The request with this id: the download service numbers them from 0 in each test. */
    private ShadowDownloadManager.ShadowRequest awaitRequest(long id)
    {
        // Waits until the request with this id exists, idling the looper between checks, then
        // returns its shadow so the test can set status, sizes and file.
        idleUntil(() -> downloadManager.getRequest(id) != null);
        return Shadow.extract(downloadManager.getRequest(id));
    }

    private Intent awaitStarted(InstallActivity activity)
    {
        // A one-element array lets the lambda keep the intent it removes from the queue, because
        // each call pops it and it would otherwise be lost.
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Does the download service's part: writes the file where the request points and marks it done. */
    private static void complete(ShadowDownloadManager.ShadowRequest request, byte[] content) throws IOException
    {
        // The file is written before the status turns successful, so a poll that sees success
        // finds the content already in place.
        Files.write(new File(request.getDestination().getPath()).toPath(), content);
        request.setTotalSize(content.length);
        request.setBytesSoFar(content.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private static void idleUntil(BooleanSupplier condition)
    {
        // Gives up after 10000 ms; each round runs pending main-looper tasks, checks the
        // condition, then yields so other threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.yield();
        }
    }

    private byte[] archive(String name, String content) throws IOException
    {
        // Builds a 7z with one entry of the given name and content in a fresh temp file and
        // returns its bytes, for placing in Downloads or passing to complete.
        File file = temporaryFolder.newFile();
        try (SevenZOutputFile output = new SevenZOutputFile(file))
        {
            SevenZArchiveEntry entry = output.createArchiveEntry(file, name);
            output.putArchiveEntry(entry);
            output.write(content.getBytes(StandardCharsets.UTF_8));
            output.closeArchiveEntry();
        }
        return Files.readAllBytes(file.toPath());
    }

    private static String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String text(InstallActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
