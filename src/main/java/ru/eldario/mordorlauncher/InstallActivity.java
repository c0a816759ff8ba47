/*
 * Runs an install or update of an app package plus its data archive, and drives the screen that
 * reports progress. onCreate reads the intent extras, checks for an SD card and write permission,
 * and calls processAll, either directly or from onPermissionsGranted. processAll picks one of
 * several paths: it may clear old data, download an archive, extract an archive already present,
 * or go straight to the APK download. Each download is queued in DownloadManager and polled on a
 * worker thread, which hands each status to statusMessage on the UI thread. A finished archive is
 * extracted by P7ZipCommand, which then starts the APK download, and a finished APK opens
 * FinishActivity. The is_operation flag, the static download_id and the p7ZipCommand and
 * downloadProcess fields tie these steps to the Back and Cancel handling.
 */
package ru.eldario.mordorlauncher;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hzy.libp7zip.P7ZipApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so the result of the storage-permission request comes
 * back to onPermissionsGranted or onPermissionsDenied.
 */
public class InstallActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code passed to EasyPermissions; the callbacks below act the same whatever code they
     * receive.
     */
    private static final int WRITE_REQUEST_CODE = 300;
    /**
     * The tag is taken from MainActivity's simple name, so log lines from this screen appear under
     * that tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Relative base under external storage that the package data and obb paths and the extraction
     * target are all built from; it is public and mutable, so changing it moves every path built
     * afterwards.
     */
    public static String DIRECTORY_PATH = "Android/";
    /**
     * Set to true when an APK download is started and back to false when that download succeeds;
     * static, so it is shared across instances.
     */
    private static boolean is_apk_downloaded = false;
    /**
     * True from the start of processAll until FinishActivity is opened or unpacking fails; while
     * it is true, Back refuses to close the screen.
     */
    private boolean is_operation = false;
    private Button buttonCancel;
    private Button buttonFinish;
    private TextView textViewMainTitle;
    private ImageButton imageViewHelpInstall;
    /**
     * Stays null until the first extraction starts; the Cancel handler uses its status to refuse
     * cancelling during unpacking.
     */
    private P7ZipCommand p7ZipCommand;
    /**
     * filename and url describe the APK; the cache_ fields describe the data archive, and in
     * update mode processAll overwrites them with the extras values.
     */
    private String filename;
    private String url;
    private boolean is_full;
    private String cache_url;
    private String cache_filename;
    private boolean is_update;
    private String extras_url;
    private String extras_filename;
    /**
     * Static id of the last download queued by any DownloadProcess, or -1 before the first one; it
     * is written on the worker thread and read by Cancel, which removes that download.
     */
    private static long download_id = -1;
    private DownloadProcess downloadProcess;
    private Thread downloadThread;

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar Up arrow through onBackPressed so that it gets the same is_operation
        // guard as Back.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back leaves only when nothing is running; otherwise the user gets a toast and stays on
        // the screen.
        if (!is_operation) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.error_not_done), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the exit animation to every finish; startFinishActivity sets a different
        // animation after calling this.
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_in_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        // Keeps the screen awake for the whole screen's lifetime, because downloads and unpacking
        // can run for a long time.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbarChangeInstall);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.install_title);

        // Missing string extras become null and missing booleans become false, so a caller that
        // skips the extras_ values leaves them null for the update path.
        url = getIntent().getStringExtra("url");
        filename = getIntent().getStringExtra("filename");
        cache_url = getIntent().getStringExtra("cache_url");
        cache_filename = getIntent().getStringExtra("cache_filename");
        is_full = getIntent().getBooleanExtra("is_full", false);
        is_update = getIntent().getBooleanExtra("is_update", false);
        extras_url = getIntent().getStringExtra("extras_url");
        extras_filename = getIntent().getStringExtra("extras_filename");
        textViewMainTitle = findViewById(R.id.titleMainInstall);

        // Picks one of four titles from the is_update and is_full pair, for example update with a
        // full install gives install_apk_full.
        if (is_update) {
            if (is_full) {
                textViewMainTitle.setText(R.string.install_apk_full);
            } else {
                textViewMainTitle.setText(R.string.install_apk_lite);
            }
        } else {
            if (is_full) {
                textViewMainTitle.setText(R.string.install_full);
            } else {
                textViewMainTitle.setText(R.string.install_lite);
            }
        }

        // Work starts only with an SD card and the write permission. If the permission is missing,
        // the request's result arrives in onPermissionsGranted, which calls processAll; with no
        // card only a toast is shown and nothing else happens.
        if (CheckForSDCard.isSDCardPresent()) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                processAll();
            } else {
                EasyPermissions.requestPermissions(this, getString(R.string.error_rg), WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_sd), Toast.LENGTH_LONG).show();
        }

        // The buttons are wired after processAll may already have started work; the listeners only
        // read fields when clicked, so this order is enough.
        buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When idle the activity finishes, but the code below still runs in the same
                // click.
                if (!is_operation) {
                    finish();
                }

                // While an extraction is still running, Cancel is refused with a toast. Once it
                // has finished, or when no extraction was ever created, Cancel stops the polling
                // loop, removes the queued download from DownloadManager and closes the screen.
                // With no download started, only the check above applies.
                if (p7ZipCommand != null) {
                    if (p7ZipCommand.getStatus() == AsyncTask.Status.FINISHED) {
                        if (downloadProcess != null) {
                            downloadProcess.setDownloading(false);
                            if (download_id != -1) {
                                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                dm.remove(download_id);
                            }
                            finish();
                        }
                    } else {
                        Toast.makeText(view.getContext(), getString(R.string.error_not_done_unpacking), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (downloadProcess != null) {
                        downloadProcess.setDownloading(false);
                        if (download_id != -1) {
                            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                            dm.remove(download_id);
                        }
                        finish();
                    }
                }
            }
        });

        imageViewHelpInstall = findViewById(R.id.imageViewHelpInstall);
        imageViewHelpInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the help sheet created from the view's context.
                HelpBottomSheetDialog.getInstance(view.getContext()).show();
            }
        });

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Both drawables get the same tint so the indeterminate unpacking look and the determinate
        // download bar match.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF204D, PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(0xFFFF204D, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Decides what to fetch or unpack from the two mode flags and from what already exists on
     * storage, then starts the first step of the chain.
     */
    public void processAll() {
        is_operation = true;
        // Downloads directory with a trailing separator, so plain concatenation with a file name
        // gives a full path.
        final String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
        // With the default base "Android/", these resolve to
        // <external>/Android/data/com.rockstargames.gtasa/ and the matching obb folder, plus the
        // SAMP and texdb paths inside the data folder.
        final String rockStarDir = Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH + "data/com.rockstargames.gtasa/";
        final String samp = rockStarDir + "files/SAMP";
        final String sampTexdb = rockStarDir + "files/texdb/samp/";
        final String texdb = rockStarDir + "files/texdb/";
        final String rockStarDirObb = Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH + "obb/com.rockstargames.gtasa/";

        // In update mode, the old SAMP folder, its texdb subfolder, samp.img and any earlier copy
        // of the extras archive are removed before the new archive is fetched.
        if (is_update) {
            if (isDirectoryExist(samp)) {
                deleteRecursive(samp);
            }

            if (isDirectoryExist(sampTexdb)) {
                deleteRecursive(sampTexdb);
            }

            if (isFileExist(texdb, "samp.img")) {
                File deleteFile = new File(texdb, "samp.img");
                deleteFile.delete();
            }

            if (isFileExist(directory, extras_filename)) {
                File deleteFile = new File(directory, extras_filename);
                deleteFile.delete();
            }

            // The extras values are copied into the cache fields because statusMessage,
            // P7ZipCommand and startFinishActivity read cache_filename and cache_url; after this
            // point the whole chain works on the extras archive.
            cache_filename = extras_filename;
            cache_url = extras_url;

            downloadFile(cache_url, cache_filename, false);
        } else {
            // The archive is not in Downloads yet. If the package data folder exists, a dialog
            // that cannot be dismissed asks whether to keep it: skip goes straight to the APK
            // download, and delete wipes the data (and obb for a full install) before downloading
            // the archive.
            if (!isFileExist(directory, cache_filename)) {
                if (isDirectoryExist(rockStarDir)) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.title_dir_exist)
                            .content(R.string.dir_body_lite2)
                            .cancelable(false)
                            .negativeText(R.string.delete_skip)
                            .positiveText(R.string.delete_cache)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                                    downloadFile(url, filename, true);
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    deleteRecursive(rockStarDir);

                                    if (is_full) {
                                        deleteRecursive(rockStarDirObb);
                                    }

                                    downloadFile(cache_url, cache_filename, false);
                                }
                            })
                            .show();
                } else {
                    downloadFile(cache_url, cache_filename, false);
                }

            } else {
                // The archive is already in Downloads, so the dialog's delete choice extracts it
                // instead of downloading it again; with no data folder it is extracted at once.
                if (isDirectoryExist(rockStarDir)) {
                    new MaterialDialog.Builder(this)
                            .title(R.string.title_dir_exist)
                            .content(R.string.dir_body_lite)
                            .cancelable(false)
                            .negativeText(R.string.delete_skip)
                            .positiveText(R.string.delete_cache)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                                    downloadFile(url, filename, true);
                                }
                            })
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    deleteRecursive(rockStarDir);

                                    if (is_full) {
                                        deleteRecursive(rockStarDirObb);
                                    }

                                    // Extracts into the base directory itself, which is the parent
                                    // of the data and obb folders deleted above.
                                    p7ZipCommand = new P7ZipCommand(directory + cache_filename, Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH);
                                    p7ZipCommand.execute();
                                }
                            })
                            .show();
                } else {
                    p7ZipCommand = new P7ZipCommand(directory + cache_filename, Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH);
                    p7ZipCommand.execute();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Granting the permission starts the same flow that onCreate starts when the permission is
        // already held.
        processAll();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "Permission has been denied");
        // Only a message is shown; is_operation was never set, so the user can still leave with
        // Back.
        TextView infoText = findViewById(R.id.textViewDownload);
        infoText.setText(getString(R.string.error_permission_title));
    }

    /**
     * Last step of a successful run: deletes the archive from Downloads, passes the APK and
     * archive details to FinishActivity and closes this screen.
     */
    private void startFinishActivity() {
        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;

        if (isFileExist(directory, cache_filename)) {
            File deleteFile = new File(directory, cache_filename);
            deleteFile.delete();
        }

        Intent myIntent = new Intent(this, FinishActivity.class);
        myIntent.putExtra("url", url);
        myIntent.putExtra("cache_url", cache_url);
        myIntent.putExtra("online", ChooseActivity.ONLINE_INSTRUCTION);
        myIntent.putExtra("filename", filename);
        // Cleared before leaving so that nothing else treats this screen as busy.
        is_operation = false;
        startActivity(myIntent);
        finish();
        // Replaces the exit animation that finish() set a moment earlier.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    // Extracts the archive into the given directory, overwriting existing files without prompting.
    public static String getExtractCmd(String _7zipPath,
                                       String extractDirectory) {
        // For example, ("/d/a.7z", "/s/Android/") gives 7z x '/d/a.7z' '-o/s/Android/' -aoa; the
        // quotes keep paths that contain spaces as single arguments.
        return String.format("7z x '%s' '-o%s' -aoa", _7zipPath, extractDirectory);
    }

    /**
     * Runs one native 7-Zip extraction off the UI thread and, on success, moves the chain on to
     * the APK download. It looks up its views in the constructor, so it must be created after
     * setContentView, and like any AsyncTask it is created and executed on the UI thread.
     */
    private class P7ZipCommand extends AsyncTask<String, String, String> {

        private final ProgressBar progressBar;
        private final String _7zipFile;
        private final String _location;
        private final TextView textViewPercents;
        private final TextView textViewProgress;
        private final TextView textViewTitle;

        P7ZipCommand(String _7zipFile,
                     String location) {
            this._7zipFile = _7zipFile;
            this._location = location;
            this.progressBar = findViewById(R.id.progressBar);
            this.textViewPercents = findViewById(R.id.textViewProcents);
            this.textViewProgress = findViewById(R.id.textViewProgress);
            this.textViewTitle = findViewById(R.id.textViewDownload);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The title depends on the mode: update mode says files are being unpacked, otherwise
            // the archive.
            textViewTitle.setText(getString(is_update ? R.string.unpack_cache_files : R.string.unpack_cache_title));
            textViewPercents.setText(getString(R.string.waiting));
            textViewProgress.setText(getString(R.string.waiting_desc));

            progressBar.setProgress(0);
            // The native call reports no progress, so the bar only spins until onPostExecute.
            progressBar.setIndeterminate(true);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "Im on doInBackground");
            // The integer exit code is turned into a String to fit the task's result type and is
            // parsed back in onPostExecute.
            return String.valueOf(P7ZipApi.executeCommand(getExtractCmd(_7zipFile, _location)));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d(TAG, "Im on postExecute" + result);
            progressBar.setIndeterminate(false);

            // 7-Zip's exit codes: 0 done, 1 warnings only, 2 and above the files were not unpacked.
            if (Integer.parseInt(result) > 1) {
                // On failure, is_operation is cleared so the user can leave, and no APK download
                // is started.
                is_operation = false;
                textViewProgress.setText(getString(R.string.error_unpack));
                textViewPercents.setText("");
                textViewTitle.setText(getString(R.string.error_unpack_title));
                return;
            }

            progressBar.setProgress(100);

            textViewProgress.setText(getString(R.string.done));
            textViewPercents.setText("");
            textViewTitle.setText(getString(is_update ? R.string.unpack_cache_title_done_files : R.string.unpack_cache_title_done));

            // Success starts the APK download, whose completion in statusMessage opens
            // FinishActivity; the full chain is archive download, then extraction, then APK
            // download.
            downloadFile(url, filename, true);
        }
    }

    /**
     * Queues a download for the given URL into Downloads under name and polls it on a new thread.
     * Each call replaces downloadProcess and downloadThread; an earlier thread keeps polling its
     * own download until its own flag ends its loop.
     */
    private void downloadFile(String url, String name, final boolean is_apk) {
        String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;

        if (is_apk) {
            // For an APK, any older copy with the same name is deleted from Downloads before the
            // new one is queued.
            is_apk_downloaded = true;
            File file = new File(directory, name);

            if (file.exists()) {
                file.delete();
            }
        }

        downloadProcess = new DownloadProcess();
        downloadProcess.setApk(is_apk);
        downloadProcess.setUrlDownload(url);
        downloadProcess.setFileName(name);
        downloadThread = new Thread(downloadProcess);
        downloadThread.start();
    }

    /**
     * Queues one DownloadManager request and polls it until the download ends, posting progress to
     * the UI. The setters must be called before the thread starts. downloading is volatile because
     * Cancel clears it on the UI thread while run reads it on the worker thread.
     */
    private class DownloadProcess implements Runnable {

        private String urlDownload;
        private String filename;

        volatile boolean downloading = true;
        private boolean apk = false;

        public void setFileName(String filename) {
            this.filename = filename;
        }

        public void setDownloading(boolean downloading) {
            this.downloading = downloading;
        }

        public void setUrlDownload(String url) {
            this.urlDownload = url;
        }

        public void setApk(boolean apk) {
            this.apk = apk;
        }

        @Override
        public void run() {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlDownload));
            // The MIME type is looked up from the URL's file extension; an unknown extension gives
            // null.
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(urlDownload)));
            request.setAllowedOverRoaming(false);
            request.setDescription(filename);
            request.setTitle(filename);

            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file lands in the public Downloads folder under filename, the same place
            // processAll and statusMessage look for it.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            final long downloadId = manager.enqueue(request);
            // Stored in the static field so that Cancel can remove this download.
            download_id = downloadId;

            // The views are only looked up here; every change to them happens inside
            // runOnUiThread.
            final ProgressBar mProgressBar = findViewById(R.id.progressBar);
            final TextView textViewPercents = findViewById(R.id.textViewProcents);
            final TextView textViewProgress = findViewById(R.id.textViewProgress);
            final TextView textViewTitle = findViewById(R.id.textViewDownload);

            // Poll the download manager until the download completes, fails, disappears or is cancelled.
            while (downloading) {
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(downloadId);
                Cursor cursor = manager.query(q);
                try {
                    // When the download no longer exists, for example after Cancel removed it, the
                    // cursor is empty and the reads below throw CursorIndexOutOfBoundsException,
                    // which the catch uses to end the loop.
                    cursor.moveToFirst();

                    final long bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    final long bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    final int current_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // A terminal status ends the loop only after this pass, so the final status
                    // still reaches statusMessage exactly once; that single call is what starts
                    // the extraction or FinishActivity.
                    if (current_status == DownloadManager.STATUS_SUCCESSFUL || current_status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // For example, 512000 of 2048000 bytes gives 25. While the total is unknown it
                    // is -1, so 1000 bytes give -100000, which falls outside 0–100 and shows the
                    // unknown-size texts.
                    final int dl_progress = (int) (bytes_downloaded * 100L / bytes_total);

                    if (cursor != null && cursor.moveToFirst()) {
                        final int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (dl_progress >= 0 && dl_progress <= 100) {
                                    mProgressBar.setProgress(dl_progress);
                                    textViewPercents.setText(getString(R.string.percent).replace("---", String.valueOf(dl_progress)));
                                } else {
                                    textViewPercents.setText(getString(R.string.error_unknown_size_title));
                                    textViewProgress.setText(getString(R.string.error_unknown_size));
                                }

                                // The byte counts are shown only when the total is known, and then
                                // they replace the unknown-size text set just above.
                                if (bytes_total != -1) {
                                    textViewProgress.setText(getString(R.string.progress)
                                            .replace("%chunk%", humanReadableByteCount(bytes_downloaded, true))
                                            .replace("%total%", humanReadableByteCount(bytes_total, true)));
                                }

                                statusMessage(status, textViewProgress, textViewTitle, textViewPercents, mProgressBar, apk);
                            }
                        });
                    }
                    cursor.close();
                } catch (CursorIndexOutOfBoundsException error) {
                    // A missing row stops polling; the cursor is still closed because the close in
                    // the try was skipped.
                    System.out.println(error.toString());
                    cursor.close();
                    downloading = false;
                }
            }
        }
    }

    /**
     * Maps a DownloadManager status to the labels and, on success, moves the chain on. It runs on
     * the UI thread through runOnUiThread in DownloadProcess.
     */
    private void statusMessage(int status,
                               TextView textViewProgress,
                               TextView textViewTitle,
                               TextView textViewPercents,
                               ProgressBar mProgressBar,
                               boolean apk) {
        switch (status) {
            case DownloadManager.STATUS_PAUSED:
                textViewTitle.setText(getString(R.string.pause_dw_title));
                break;
            case DownloadManager.STATUS_PENDING:
            // PENDING and any status not listed both show the connecting text.
            default:
                textViewProgress.setText(getString(R.string.connecting));
                textViewTitle.setText(getString(R.string.ongoing_dw_title));
                break;
            case DownloadManager.STATUS_RUNNING:
                // The running title is the APK title for the APK, the files title in update mode,
                // and the cache title otherwise.
                textViewTitle.setText(getString(apk ? R.string.process_dw_title_apk : (is_update ? R.string.process_dw_title_files : R.string.process_dw_title_cache)));
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                mProgressBar.setProgress(100);
                textViewProgress.setText(getString(R.string.done));
                textViewTitle.setText(getString(R.string.complete_dw));

                // The path in the toast names the APK or the archive, matching what was
                // downloaded.
                final String message = getString(R.string.downloaded).replace("%path%",
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                + File.separator + (apk ? filename : cache_filename));
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                // A finished APK ends the flow; a finished archive is extracted from Downloads
                // into the base directory.
                if (apk) {
                    is_apk_downloaded = false;
                    startFinishActivity();
                } else {
                    p7ZipCommand = new P7ZipCommand(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + cache_filename, Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH);
                    p7ZipCommand.execute();
                }
                break;
            case DownloadManager.STATUS_FAILED:
                // On failure the bar and labels are reset; nothing further is started.
                mProgressBar.setProgress(0);
                textViewProgress.setText(getString(R.string.check_internet));
                textViewTitle.setText(getString(R.string.error_dw_title));
                textViewPercents.setText("");
                break;
        }
    }

    /**
     * True for any existing path, whether it is a file or a directory.
     */
    public static boolean isFileExist(String directory, String name) {
        File file = new File(directory, name);
        return file.exists();
    }

    /**
     * Any existing path counts, including a plain file.
     */
    private boolean isDirectoryExist(String directory) {
        File file = new File(directory);
        return file.exists();
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete does not
     * remove a non-empty directory. The results of delete are ignored, so failures are silent.
     */
    void deleteRecursive(String path) {
        File file = new File(path);

        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File child : files) {
                deleteRecursive(child.getAbsolutePath());
            }
        }

        file.delete();
    }

    /**
     * Streams a URL directly into the base directory, naming the file after the last path segment,
     * publishes percent and byte progress, and on success opens the package installer on the saved
     * file.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {

        private ProgressBar progressBar;
        private TextView textViewTitle;
        private TextView textViewPercents;
        private TextView textViewProgress;
        private InstallActivity context;
        private String folder;
        private String fileName;
        private boolean isDownloaded;

        DownloadFile(InstallActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar = findViewById(R.id.progressBar);
            textViewPercents = findViewById(R.id.textViewProcents);
            textViewProgress = findViewById(R.id.textViewProgress);
            textViewTitle = findViewById(R.id.textViewDownload);
        }

        @Override
        protected String doInBackground(String... string_url) {
            int count;

            try {
                URL url = new URL(string_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // The content length is read from one connection, and the data comes from a second
                // stream opened by openStream.
                int lenghtOfFile = conection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                fileName = string_url[0].substring(string_url[0].lastIndexOf('/') + 1, string_url[0].length());
                folder = Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH;

                File directory = new File(folder);
                // Creates the target folder when it is missing; otherwise deletes any file left
                // from an earlier run.
                if (!directory.exists())
                    directory.mkdirs();
                else {
                    File file = new File(folder + fileName);
                    if (file.exists())
                        file.delete();
                }

                OutputStream output = new FileOutputStream(folder + fileName);
                byte[] data = new byte[1024];
                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Publishes the percent, the bytes so far and the total, for example 4096 of
                    // 8192 bytes gives "50", "4.1 kB", "8.2 kB".
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile), humanReadableByteCount(total, true), humanReadableByteCount(lenghtOfFile, true));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                isDownloaded = true;

                return getString(R.string.downloaded).replace("%path%", folder + fileName);
            } catch (Exception error) {
                Log.e("Error: ", error.getMessage());
                isDownloaded = false;
                return getString(R.string.error_dw);
            }
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressBar.setProgress(Integer.parseInt(progress[0]));
            textViewPercents.setText(getString(R.string.percent).replace("---", progress[0]));
            textViewProgress.setText(getString(R.string.progress)
                    .replace("%chunk%", progress[1])
                    .replace("%total%", progress[2]));
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (isDownloaded) {
                progressBar.setProgress(100);
                textViewProgress.setText(getString(R.string.done));
                textViewTitle.setText(getString(R.string.complete_dw));
                Toast.makeText(getApplicationContext(), file_url, Toast.LENGTH_LONG).show();

                File file = new File(folder, fileName);
                // From Android N on, a FileProvider content URI with a read grant is used; older
                // versions get a file URI with the package-archive MIME type in a new task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(context, "ru.eldario.mordorlauncher.fileprovider", file);
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    install.setData(apkUri);
                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(install);
                } else {
                    Uri uri = Uri.fromFile(file);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                }
            } else {
                progressBar.setProgress(0);
                textViewProgress.setText(getString(R.string.check_internet));
                textViewTitle.setText(getString(R.string.error_dw_title));
                Toast.makeText(getApplicationContext(), file_url, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the system installer on directory/file_url, using a FileProvider URI on Android N and
     * later and a file URI before that.
     */
    private void installApk(String directory, String file_url) {
        File file = new File(directory, file_url);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(this, "ru.eldario.mordorlauncher.fileprovider", file);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(apkUri);
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } else {
            Uri uri = Uri.fromFile(file);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(install);
        }
    }

    /**
     * With si=true, 1536000 gives exp = 2 (1000² ≤ 1536000 < 1000³), so the prefix is "M" and the
     * result is "1.5 MB". With si=false, 2048 gives "2.0 KiB". Values below the unit, such as 999,
     * return "999 B". The format uses the default locale's decimal separator.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Copies in 8 KiB chunks until read returns -1. Neither stream is closed, so the caller owns
     * both, and a garbage collection is requested afterwards.
     */
    public static void streamCopy(InputStream pInput, OutputStream pOutput) throws IOException {
        final int BUF_SIZE = 8 * 1024;
        byte[] buffer = new byte[BUF_SIZE];
        int readCount;

        while ((readCount = pInput.read(buffer)) != -1) {
            pOutput.write(buffer, 0, readCount);
        }

        System.gc();
    }
}
