/*
 * Lets the user view and change two values in a settings.ini file on external storage: a debug FPS
 * display flag and an FPS limit of 30, 60 or 90. onCreate wires the click listeners, then loads
 * the file through processAll, either at once if write storage permission is already held or later
 * from the permission-granted callback. processAll fills ini, isFileExist and the current_*
 * fields, and setFpsActive keeps the highlight on the three choice layouts in step with
 * current_fps. The apply button writes current_show_fps, and current_fps when nonzero, back into
 * the same file through ini4j.
 */
package ru.eldario.mordorlauncher;

import android.Manifest;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.ini4j.Wini;

import pub.devrel.easypermissions.EasyPermissions;

public class SettingsActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Request code for the storage permission request made in onCreate.
     */
    private static final int WRITE_REQUEST_CODE = 300;

    /**
     * Stays null until processAll loads the file, which is why the apply handler checks it before
     * writing.
     */
    private Wini ini;
    private CheckBox showFps;
    /**
     * Set only by processAll, so it stays false if permission is never granted and apply then
     * reports a missing file.
     */
    private boolean isFileExist = false;
    /**
     * Pending values that apply will write; they change on clicks and on load, never on disk until
     * apply.
     */
    private boolean current_show_fps = false;
    /**
     * Zero means no choice is made, and apply then leaves the fpslimit key untouched.
     */
    private int current_fps = 0;
    private LinearLayout linearLayoutFps30;
    private LinearLayout linearLayoutFps60;
    private LinearLayout linearLayoutFps90;
    /**
     * These three constants are both the switch keys in setFpsActive and setFpsNonActive and the
     * values written to fpslimit.
     */
    private static final int FPS_30 = 30;
    private static final int FPS_60 = 60;
    private static final int FPS_90 = 90;

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar up arrow as a back press, so leaving that way also ends in finish and
        // its transition.
        onBackPressed();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide animation replaces the default exit transition
        // for this close.
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_in_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbarSettings);

        setSupportActionBar(toolbar);
        // Not null here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.settings_title);

        showFps = findViewById(R.id.checkBoxShowFps);
        showFps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the checkbox state only; nothing is saved until the apply button is
                // pressed.
                current_show_fps = showFps.isChecked();
            }
        });

        linearLayoutFps30 =  findViewById(R.id.layoutFps30);
        linearLayoutFps30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFpsActive(FPS_30);
            }
        });

        linearLayoutFps60 =  findViewById(R.id.layoutFps60);
        linearLayoutFps60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFpsActive(FPS_60);
            }
        });

        linearLayoutFps90 =  findViewById(R.id.layoutFps90);
        linearLayoutFps90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFpsActive(FPS_90);
            }
        });

        // The file is only read with permission. Otherwise the request result goes through
        // onRequestPermissionsResult to onPermissionsGranted or onPermissionsDenied.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            processAll();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.error_rg), WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        Button buttonApplySettings = findViewById(R.id.buttonApplySettings);
        buttonApplySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built the same way as in processAll, but used here only to name the file in the
                // error toast.
                String full_path = Environment.getExternalStorageDirectory() + File.separator + InstallActivity.DIRECTORY_PATH + "data/com.rockstargames.gtasa/files/SAMP/";
                if (!isFileExist) {
                    // Replaces the %filename% placeholder with the full file path.
                    Toast.makeText(v.getContext(), getString(R.string.error_fnon).replace("%filename%", full_path + "settings.ini"), Toast.LENGTH_LONG).show();
                } else {
                    // ini stays null when the file exists but could not be loaded. Apply then does
                    // nothing; processAll has already shown the read error.
                    if (ini != null) {
                        ini.put("debug", "debug_fps", current_show_fps);
                        // A zero comes from no selection or an absent or unparsable value, and
                        // skipping the put keeps the existing fpslimit entry.
                        if (current_fps != 0) {
                            ini.put("client", "fpslimit", current_fps);
                        }

                        try {
                            // Saves the changed entries to the file that Wini loaded in
                            // processAll.
                            ini.store();
                            Toast.makeText(v.getContext(), getString(R.string.settings_ok), Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(v.getContext(), getString(R.string.error_ini_write), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });

        ImageButton imageViewHelpSetting = findViewById(R.id.imageViewHelpSetting);
        imageViewHelpSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpBottomSheetDialog.getInstance(v.getContext()).show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Runs the same load that onCreate runs when permission was already held.
        processAll();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Leaves isFileExist false, so a later apply shows the file-not-found toast.
        TextView textViewTitleTip = findViewById(R.id.textViewTitleTip);
        textViewTitleTip.setTextColor(Color.RED);
        textViewTitleTip.setText(getString(R.string.error_permission_title));
    }

    private void processAll() {
        // Must match the path the apply handler uses in its message.
        String full_path = Environment.getExternalStorageDirectory() + File.separator + InstallActivity.DIRECTORY_PATH + "data/com.rockstargames.gtasa/files/SAMP/";

        File fl = new File(full_path, "settings.ini");
        if (fl.exists()) {
            isFileExist = true;
            try {
                // The Wini constructor reads and parses the file. If it throws, ini keeps its
                // earlier value, which is null on a first load.
                ini = new Wini(fl);

                boolean debug_fps = false;
                int fps_limit = 0;
                // A missing key yields null. Boolean.valueOf(null) gives false, but
                // Integer.valueOf(null) throws. So a file with debug_fps=true and no fpslimit
                // still checks the box and leaves fps_limit at 0.
                try {
                    debug_fps = Boolean.valueOf(ini.get("debug", "debug_fps"));
                    fps_limit = Integer.valueOf(ini.get("client", "fpslimit"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                showFps.setChecked(debug_fps);
                // For fpslimit=60, the 60 layout is highlighted. For an unsupported value such as
                // 45, setFpsActive takes its default branch and highlights nothing, but the
                // assignment below then sets current_fps to 45, so apply writes 45 back.
                if (fps_limit != 0) {
                    setFpsActive(fps_limit);
                }
                System.out.println("===> FPS = " + fps_limit + " " + debug_fps);
                current_show_fps = debug_fps;
                current_fps = fps_limit;
            } catch (IOException e) {
                e.printStackTrace();
                TextView textViewTitleTip = findViewById(R.id.textViewTitleTip);
                textViewTitleTip.setTextColor(Color.RED);
                textViewTitleTip.setText(getString(R.string.error_ini_read));
            }
        } else {
            // Missing file: the tip turns red and names only the file, not the full path.
            TextView textViewTitleTip = findViewById(R.id.textViewTitleTip);
            textViewTitleTip.setTextColor(Color.RED);
            textViewTitleTip.setText(getString(R.string.error_fnon_title).replace("%filename%", "settings.ini"));
            isFileExist = false;
        }
    }

    private void setFpsActive(int fps) {
        // Converts density-independent pixels to pixels. On a 2.0 density screen, 30 dp becomes 60
        // px, 20 dp becomes 40 px and 5 dp becomes 10 px, and each cast truncates any fraction.
        int dip_padding_horizontal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        int dip_padding_vertical_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int dip_padding_vertical_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

        // Each case highlights one option and resets the other two, so at most one looks selected.
        // The default case only clears current_fps and leaves all backgrounds as they were.
        switch (fps) {
            case FPS_30:
                current_fps = FPS_30;
                linearLayoutFps30.setBackground(getResources().getDrawable(R.drawable.shape_choose_active_fps));

                TextView textViewFps30 =  findViewById(R.id.textViewFps30);
                TextView textViewFps30Fps = findViewById(R.id.textViewFps30Fps);
                textViewFps30.setTextColor(Color.WHITE);
                textViewFps30Fps.setTextColor(Color.WHITE);

                setFpsNonActive(FPS_60);
                setFpsNonActive(FPS_90);
                break;
            case FPS_60:
                current_fps = FPS_60;
                linearLayoutFps60.setBackground(getResources().getDrawable(R.drawable.shape_choose_active_fps));

                TextView textViewFps60 =  findViewById(R.id.textViewFps60);
                TextView textViewFps60Fps = findViewById(R.id.textViewFps60Fps);
                textViewFps60.setTextColor(Color.WHITE);
                textViewFps60Fps.setTextColor(Color.WHITE);

                setFpsNonActive(FPS_30);
                setFpsNonActive(FPS_90);
                break;
            case FPS_90:
                current_fps = FPS_90;
                linearLayoutFps90.setBackground(getResources().getDrawable(R.drawable.shape_choose_active_fps));

                TextView textViewFps90 =  findViewById(R.id.textViewFps90);
                TextView textViewFps90Fps = findViewById(R.id.textViewFps90Fps);
                textViewFps90.setTextColor(Color.WHITE);
                textViewFps90Fps.setTextColor(Color.WHITE);

                setFpsNonActive(FPS_30);
                setFpsNonActive(FPS_60);
                break;
            default:
                current_fps = 0;
        }

        // Padding is reset on all three layouts after a background swap, because a drawable set as
        // background can bring its own padding.
        linearLayoutFps30.setPadding(dip_padding_horizontal, dip_padding_vertical_top, dip_padding_horizontal, dip_padding_vertical_bottom);
        linearLayoutFps60.setPadding(dip_padding_horizontal, dip_padding_vertical_top, dip_padding_horizontal, dip_padding_vertical_bottom);
        linearLayoutFps90.setPadding(dip_padding_horizontal, dip_padding_vertical_top, dip_padding_horizontal, dip_padding_vertical_bottom);
    }

    /**
     * Restores the inactive shape and the opaque accent text colour 0xFFF32559 for one option; a
     * value other than the three constants changes nothing.
     */
    private void setFpsNonActive(int fps) {
        switch (fps) {
            case FPS_30:
                linearLayoutFps30.setBackground(getResources().getDrawable(R.drawable.shape_choose_inactive));

                TextView textViewFps30 =  findViewById(R.id.textViewFps30);
                TextView textViewFps30Fps = findViewById(R.id.textViewFps30Fps);
                textViewFps30.setTextColor(0xFFF32559);
                textViewFps30Fps.setTextColor(0xFFF32559);
                break;
            case FPS_60:
                linearLayoutFps60.setBackground(getResources().getDrawable(R.drawable.shape_choose_inactive));

                TextView textViewFps60 =  findViewById(R.id.textViewFps60);
                TextView textViewFps60Fps = findViewById(R.id.textViewFps60Fps);
                textViewFps60.setTextColor(0xFFF32559);
                textViewFps60Fps.setTextColor(0xFFF32559);
                break;
            case FPS_90:
                linearLayoutFps90.setBackground(getResources().getDrawable(R.drawable.shape_choose_inactive));

                TextView textViewFps90 =  findViewById(R.id.textViewFps90);
                TextView textViewFps90Fps = findViewById(R.id.textViewFps90Fps);
                textViewFps90.setTextColor(0xFFF32559);
                textViewFps90Fps.setTextColor(0xFFF32559);
                break;
        }
    }
}
