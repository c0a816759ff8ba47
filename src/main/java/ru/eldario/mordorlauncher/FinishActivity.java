/*
 * Final screen of the install flow, opened with the APK file name and an is_full flag in its
 * intent. It offers three buttons. One opens the Downloads folder through OpenDirectory, one hands
 * the downloaded APK to the system installer through installApk, and one shows the shared help
 * sheet. installApk picks a content URI or a file URI according to the platform version.
 */
package ru.eldario.mordorlauncher;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class FinishActivity extends AppCompatActivity
{
    private TextView textViewInstructionOne;
    private TextView textViewInstructionTwo;
    private ImageButton buttonHelp;
    private Button buttonContinue;
    private Button buttonHand;
    private String filename;
    private boolean is_full;

    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return true;
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_in_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        Toolbar toolbar = findViewById(R.id.toolbarChangeFinish);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.finish_title);
        Intent intent = getIntent();

        // Name of the APK expected in the public Downloads directory. The install button looks for
        // it there.
        filename = intent.getStringExtra("filename");
        is_full = intent.getBooleanExtra("is_full", false);

        buttonContinue = findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                OpenDirectory.openDownloads(FinishActivity.this);
            }
        });

        buttonHand = findViewById(R.id.buttonHand);
        buttonHand.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                // Checks for the file first, so a missing download produces a toast instead of an
                // installer call.
                if (InstallActivity.isFileExist(downloadDir, filename))
                {
                    installApk(downloadDir, filename);
                }
                else
                {
                    // Show error toast
                    Toast.makeText(view.getContext(), getString(R.string.install_apk_err), Toast.LENGTH_LONG).show();
                }
            }
        });

        buttonHelp = findViewById(R.id.imageViewHelpFinish);
        buttonHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                HelpBottomSheetDialog.getInstance(v.getContext()).show();
            }
        });
    }

    /**
     * Starts the system package installer for the file at directory and filename, using a URI form
     * chosen by platform version.
     */
    private void installApk(String directory, String filename)
    {
        Uri output;
        Intent inst;
        File fileNow = new File(directory, filename);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            output = FileProvider.getUriForFile(FinishActivity.this, "ru.eldario.mordorlauncher.fileprovider", fileNow);
            inst = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            inst.setData(output);
            inst.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(inst);
        }
        else
        {
            // Before N, a plain file URI with the APK MIME type is accepted, and NEW_TASK starts
            // the installer in its own task.
            output = Uri.fromFile(fileNow);
            inst = new Intent(Intent.ACTION_VIEW);
            inst.setDataAndType(output, "application/vnd.android.package-archive");
            inst.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(inst);
        }
    }
}
