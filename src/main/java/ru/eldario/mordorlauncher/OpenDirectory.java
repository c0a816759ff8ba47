package ru.eldario.mordorlauncher;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

public class OpenDirectory
{
    // Opens the Downloads folder in the host's downloads view or file manager.
    public static void openDownloads(Context context)
    {
        Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
