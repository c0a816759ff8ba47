/*
 * Lets the user pick a lite or full variant. After a free-space check on the public Downloads
 * directory, it starts InstallActivity with the APK, cache and extras URLs and file names for that
 * variant. Taps on the two cards call updateSelectedView, which restyles both cards and sets the
 * state field that the install button switches on. An update extra from the launching intent
 * changes the button and size labels and skips the space check. The public static URL and
 * file-name fields are also read by other screens, such as the help sheet's instruction link.
 */
package ru.eldario.mordorlauncher;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

public class ChooseActivity extends AppCompatActivity
{
    /**
     * Each URL field below is concatenated from HOST once, when the class is initialised.
     * Assigning HOST later does not change them.
     */
    public static String HOST = "http://downloads.example";
    public static String APK_FULL_FILENAME = "Mordor.apk";
    public static String APK_URL_FULL = HOST + "/" + APK_FULL_FILENAME;
    /**
     * Lite and full use the same APK file name. The variants differ only in their cache archive.
     */
    public static String APK_LITE_FILENAME = "Mordor.apk";
    public static String APK_URL_LITE = HOST + "/" + APK_LITE_FILENAME;
    public static String CACHE_FULL_FILENAME = "samp-cache-full.7z";
    public static String CACHE_URL_FULL = HOST + "/" + CACHE_FULL_FILENAME;
    public static String CACHE_LITE_FILENAME = "samp-cache-lite.7z";
    public static String CACHE_URL_LITE = HOST + "/" + CACHE_LITE_FILENAME;
    public static String EXTRAS_FILENAME = "samp-extras.7z";
    public static String EXTRAS_URL = HOST + "/" + EXTRAS_FILENAME;
    public static String ONLINE_INSTRUCTION = "https://vk.com/topic-100000000_10000000";
    public static String VK_LINK = "https://vk.com/examplegroup";
    public static String VK_LINK_ME = "https://vk.me/examplegroup";
    public static String SITE_LINK = "http://site.example/";

    private LinearLayout linearLayoutLite;
    private LinearLayout linearLayoutFull;
    private Button buttonInstall;
    private boolean is_update = false;

    /**
     * Selection states read by the install button. onCreate ends by selecting lite, so state is
     * STATE_LITE or STATE_FULL once the screen is built.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LITE = 1;
    private static final int STATE_FULL = 2;

    private int state = STATE_NONE;
    private String downloadDir;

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
        setContentView(R.layout.activity_choose);

        Toolbar toolbar = findViewById(R.id.toolbarChoose);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.choose_title);

        Intent intent = getIntent();
        // In an update run the chosen variant's URLs stay the same, but the button is relabelled,
        // the APK-only size text is shown and the free-space check is skipped.
        is_update = intent.getBooleanExtra("update", false);

        buttonInstall = findViewById(R.id.buttonInstallActivity);
        final TextView textViewLite = findViewById(R.id.textViewLiteVerstionSize);
        final TextView textViewFull = findViewById(R.id.textViewFullVerstionSize);
        if (is_update)
        {
            buttonInstall.setText(R.string.update);
            textViewLite.setText(R.string.size_apk);
            textViewFull.setText(R.string.size_apk);
        }

        // Ends with a separator so file names can be appended directly.
        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;

        linearLayoutLite = findViewById(R.id.layoutLite);
        linearLayoutLite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                updateSelectedView(true);
            }
        });
        linearLayoutFull = findViewById(R.id.layoutFull);
        linearLayoutFull.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                updateSelectedView(false);
            }
        });
        buttonInstall.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                switch (state)
                {
                    case STATE_NONE:
                        // Show toast
                        Toast.makeText(view.getContext(), R.string.please_choose, Toast.LENGTH_LONG).show();
                        break;
                    case STATE_LITE:
                        // Required free space in megabytes: 1450 normally, or 1100 when the lite
                        // cache archive is already in downloadDir. With 1200 MB free, the install
                        // goes ahead only if the archive is present.
                        float need = 1450;
                        if (InstallActivity.isFileExist(downloadDir, CACHE_LITE_FILENAME))
                            need = 1100;

                        float available = megabytesAvailable(downloadDir);

                        // is_update bypasses the space requirement entirely.
                        if (megabytesAvailable(downloadDir) >= need || is_update)
                        {
                            Intent intent = new Intent(view.getContext(), InstallActivity.class);
                            intent.putExtra("url", APK_URL_LITE);
                            intent.putExtra("filename", APK_LITE_FILENAME);
                            intent.putExtra("cache_url", CACHE_URL_LITE);
                            intent.putExtra("cache_filename", CACHE_LITE_FILENAME);
                            intent.putExtra("is_full", false);
                            intent.putExtra("is_update", is_update);
                            intent.putExtra("extras_url", EXTRAS_URL);
                            intent.putExtra("extras_filename", EXTRAS_FILENAME);
                            // REORDER_TO_FRONT brings an existing InstallActivity forward instead
                            // of stacking a new one. finish then removes this chooser from the
                            // back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            finish();
                            // Called after finish so the slide-up pair overrides the transition
                            // set in finish.
                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        }
                        else
                        {
                            new MaterialDialog.Builder(view.getContext())
                                    .title(R.string.space_title)
                                    .content(getString(R.string.space_body).replace("%n%", String.valueOf((int) need)).replace("%a%", String.valueOf((int) available)))
                                    .cancelable(false)
                                    .positiveText(R.string.ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback()
                                    {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                        break;
                    case STATE_FULL:
                        // need and available are the variables declared in the lite case, because
                        // all switch cases share one scope. Full needs 4200 MB, or 2500 when the
                        // full cache archive is already downloaded.
                        need = 4200;
                        if (InstallActivity.isFileExist(downloadDir, CACHE_FULL_FILENAME))
                            need = 2500;

                        available = megabytesAvailable(downloadDir);

                        // As with lite, an update skips this test and goes straight to
                        // InstallActivity, here with is_full true.
                        if (megabytesAvailable(downloadDir) >= need || is_update)
                        {
                            Intent intent = new Intent(view.getContext(), InstallActivity.class);
                            intent.putExtra("url", APK_URL_FULL);
                            intent.putExtra("filename", APK_FULL_FILENAME);
                            intent.putExtra("cache_url", CACHE_URL_FULL);
                            intent.putExtra("cache_filename", CACHE_FULL_FILENAME);
                            intent.putExtra("is_full", true);
                            intent.putExtra("is_update", is_update);
                            intent.putExtra("extras_url", EXTRAS_URL);
                            intent.putExtra("extras_filename", EXTRAS_FILENAME);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                        }
                        else
                        {
                            new MaterialDialog.Builder(view.getContext())
                                    .title(R.string.space_title)
                                    .content(getString(R.string.space_body).replace("%n%", String.valueOf((int) need)).replace("%a%", String.valueOf((int) available)))
                                    .cancelable(false)
                                    .positiveText(R.string.ok)
                                    .onPositive(new MaterialDialog.SingleButtonCallback()
                                    {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                        {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                        break;
                }
            }
        });

        // Preselects lite, which sets state and the card styling before any tap.
        updateSelectedView(true);

        ImageButton imageViewHelp = findViewById(R.id.imageViewHelp3);
        imageViewHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                HelpBottomSheetDialog.getInstance(view.getContext()).show();
            }
        });
    }

    /**
     * Restyles both cards for the chosen variant and records it in state. The selected card gets
     * the active shape, white text and the icon_full image. The other card gets the inactive
     * shape, black text and icon_lite.
     */
    private void updateSelectedView(boolean isLiteSelected)
    {
        linearLayoutLite = findViewById(R.id.layoutLite);
        linearLayoutFull = findViewById(R.id.layoutFull);

        ImageView imageViewLite = findViewById(R.id.imageViewLite);
        ImageView imageViewFull = findViewById(R.id.imageViewFull);
        TextView textViewLite = findViewById(R.id.textViewLiteVerstion);
        TextView textViewLiteSize = findViewById(R.id.textViewLiteVerstionSize);
        TextView textViewFull = findViewById(R.id.textViewFullVerstion);
        TextView textViewFullSize = findViewById(R.id.textViewFullVerstionSize);

        if (isLiteSelected)
        {
            linearLayoutFull.setBackground(getResources().getDrawable(R.drawable.shape_choose_inactive));
            linearLayoutLite.setBackground(getResources().getDrawable(R.drawable.shape_choose_active));

            imageViewLite.setImageDrawable(getResources().getDrawable(R.drawable.icon_full));
            imageViewFull.setImageDrawable(getResources().getDrawable(R.drawable.icon_lite));

            textViewLite.setTextColor(Color.WHITE);
            textViewLiteSize.setTextColor(Color.WHITE);
            textViewFull.setTextColor(Color.BLACK);
            textViewFullSize.setTextColor(Color.BLACK);

            state = STATE_LITE;
        }
        else
        {
            linearLayoutFull.setBackground(getResources().getDrawable(R.drawable.shape_choose_active));
            linearLayoutLite.setBackground(getResources().getDrawable(R.drawable.shape_choose_inactive));

            imageViewLite.setImageDrawable(getResources().getDrawable(R.drawable.icon_lite));
            imageViewFull.setImageDrawable(getResources().getDrawable(R.drawable.icon_full));

            textViewLite.setTextColor(Color.BLACK);
            textViewLiteSize.setTextColor(Color.BLACK);
            textViewFull.setTextColor(Color.WHITE);
            textViewFullSize.setTextColor(Color.WHITE);

            state = STATE_FULL;
        }

        // setBackground can replace a view's padding with the new drawable's padding. So both
        // cards get 40dp on the top and sides and 25dp at the bottom again, converted to pixels
        // for the display. At density 2.0 that is 80 and 50 pixels.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());

        linearLayoutFull.setPadding(padding, padding, padding, paddingBottom);
        linearLayoutLite.setPadding(padding, padding, padding, paddingBottom);
    }

    /**
     * Returns the free space at path in binary megabytes, as a float.
     */
    public static float megabytesAvailable(String path)
    {
        File dir = new File(path);

        StatFs stat = new StatFs(dir.getPath());
        // Casting to long before multiplying keeps the product of two ints from overflowing. For
        // example, 4096-byte blocks times 262144 available blocks is 1073741824 bytes, which the
        // division below turns into 1024.0.
        long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        return bytesAvailable / (1024.f * 1024.f);
    }
}
