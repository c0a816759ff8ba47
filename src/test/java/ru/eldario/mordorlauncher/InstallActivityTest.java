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
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
            setTotalSize(-1);
            setStatus(DownloadManager.STATUS_PENDING);
        }
    }

    /** Answers getInt on every column, as Android's download cursor does, and takes the time of a call to another process. */
    @Implements(DownloadManager.class)
    public static class DownloadService extends ShadowDownloadManager
    {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query)
        {
            LockSupport.parkNanos(2000000);
            String[] columns = {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR};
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

    @Before
    public void setUp()
    {
        File ext = temporaryFolder.getRoot();
        ShadowEnvironment.setExternalStorageDirectory(ext.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(ext.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        game = new File(ext, "Android/data/com.rockstargames.gtasa");
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloadManager = shadowOf((DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("7z", "application/x-7z-compressed");
    }

    @Test
    public void installLiteDownloadsTheArchiveUnpacksItThenDownloadsTheApk() throws Exception
    {
        ShadowStatFs.registerStats(downloads, 1 << 20, 1 << 20, 1 << 20);
        InstallActivity activity = startFromChoose(false);

        ShadowDownloadManager.ShadowRequest cache = awaitRequest(1);
        assertEquals(ChooseActivity.CACHE_URL_LITE, cache.getUri().toString());
        assertEquals("application/x-7z-compressed", cache.getMimeType());
        assertEquals(new File(downloads, ChooseActivity.CACHE_LITE_FILENAME), new File(cache.getDestination().getPath()));
        idleUntil(() -> text(activity, R.id.textViewDownload).equals(activity.getString(R.string.ongoing_dw_title)));

        cache.setTotalSize(200);
        cache.setBytesSoFar(100);
        cache.setStatus(DownloadManager.STATUS_RUNNING);
        idleUntil(() -> text(activity, R.id.textViewProcents).equals("50%"));
        assertEquals(activity.getString(R.string.process_dw_title_cache), text(activity, R.id.textViewDownload));
        assertEquals("100 B of 200 B", text(activity, R.id.textViewProgress));

        complete(cache, archive("data/com.rockstargames.gtasa/files/SAMP/settings.ini", "[client]\nname=Player\n"));
        ShadowDownloadManager.ShadowRequest apk = awaitRequest(2);
        assertEquals("[client]\nname=Player\n", read(new File(game, "files/SAMP/settings.ini")));
        assertEquals(ChooseActivity.APK_URL_LITE, apk.getUri().toString());

        complete(apk, "apk".getBytes(StandardCharsets.UTF_8));
        Intent finish = awaitStarted(activity);
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(ChooseActivity.APK_LITE_FILENAME, finish.getStringExtra("filename"));
        assertFalse(new File(downloads, ChooseActivity.CACHE_LITE_FILENAME).exists());
        assertTrue(activity.isFinishing());
    }

    private InstallActivity startFromChoose(boolean update)
    {
        ChooseActivity choose = Robolectric.buildActivity(ChooseActivity.class, new Intent().putExtra("update", update)).setup().get();
        choose.findViewById(R.id.buttonInstallActivity).performClick();
        Intent intent = shadowOf(choose).getNextStartedActivity();
        return Robolectric.buildActivity(InstallActivity.class, intent).setup().get();
    }

    private ShadowDownloadManager.ShadowRequest awaitRequest(int count)
    {
        idleUntil(() -> downloadManager.getRequestCount() >= count);
        return Shadow.extract(downloadManager.getRequest(count - 1));
    }

    private Intent awaitStarted(InstallActivity activity)
    {
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Does the download service's part: writes the file where the request points and marks it done. */
    private static void complete(ShadowDownloadManager.ShadowRequest request, byte[] content) throws IOException
    {
        java.nio.file.Files.write(new File(request.getDestination().getPath()).toPath(), content);
        request.setTotalSize(content.length);
        request.setBytesSoFar(content.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    private static void idleUntil(BooleanSupplier condition)
    {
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
        File file = temporaryFolder.newFile();
        try (SevenZOutputFile output = new SevenZOutputFile(file))
        {
            SevenZArchiveEntry entry = output.createArchiveEntry(file, name);
            output.putArchiveEntry(entry);
            output.write(content.getBytes(StandardCharsets.UTF_8));
            output.closeArchiveEntry();
        }
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    private static String read(File file) throws IOException
    {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String text(InstallActivity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
