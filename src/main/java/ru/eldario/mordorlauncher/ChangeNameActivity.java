/*
 * Lets the user edit the name value in the client section of a settings.ini file on external
 * storage. onCreate asks for write-storage permission through EasyPermissions. Once permission is
 * held or granted, processAll finds the file, loads it into the shared ini field, sets isFileExist
 * and fills the text field. The change button reads those two fields: it checks the typed name
 * with isCorrectName, writes it back with ini.store and shows the outcome in a toast. A denied
 * permission or a missing or unreadable file is reported in the error text view.
 */
package ru.eldario.mordorlauncher;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Pattern;

import org.ini4j.Wini;

import pub.devrel.easypermissions.EasyPermissions;

public class ChangeNameActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks
{
    /**
     * Request code handed to EasyPermissions. The callbacks below do not compare it, so any grant
     * reaches processAll.
     */
    private static final int WRITE_REQUEST_CODE = 300;

    private EditText editText;
    /**
     * Set only by processAll after a successful read. It stays null if permission is missing or
     * reading fails.
     */
    private Wini ini;
    /**
     * True whenever processAll found settings.ini, even if reading it then failed. In that case
     * ini is still null and the change button does nothing.
     */
    private boolean isFileExist = false;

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
        // Runs after super.finish so these two animations replace the default exit transition. Up
        // and Back both end here.
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_in_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);

        Toolbar toolbar = findViewById(R.id.toolbarChange);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle(R.string.change_title);

        editText = findViewById(R.id.editTextName);

        // If permission is already held, the file is loaded now. Otherwise processAll runs later
        // from onPermissionsGranted, so the field may fill after the screen is shown.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            processAll();
        }
        else
        {
            EasyPermissions.requestPermissions(this, getString(R.string.error_rg), WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        Button buttonChange = findViewById(R.id.buttonChange);
        buttonChange.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Used only for the missing-file message, so it has to match the path built in
                // processAll.
                String path = Environment.getExternalStorageDirectory() + File.separator + InstallActivity.DIRECTORY_PATH + "data/com.rockstargames.gtasa/files/SAMP/";

                if (isFileExist)
                {
                    if (ini != null)
                    {
                        String s = editText.getText().toString();
                        if (isCorrectName(s))
                        {
                            // put changes the in-memory value, and store writes the ini back to
                            // the file it was loaded from.
                            ini.put("client", "name", s);
                            try
                            {
                                ini.store();
                                Toast.makeText(view.getContext(), getString(R.string.ini_ok), Toast.LENGTH_LONG).show();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                Toast.makeText(view.getContext(), getString(R.string.error_ini_write), Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(view.getContext(), getString(R.string.error_spaces), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // The %filename% placeholder is replaced with the full path: storage root,
                    // DIRECTORY_PATH, the SAMP folder, then settings.ini.
                    Toast.makeText(view.getContext(), getString(R.string.error_fnon).replace("%filename%", path + "settings.ini"), Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageButton buttonHelp = findViewById(R.id.imageViewHelp2);
        buttonHelp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                HelpBottomSheetDialog dialog = HelpBottomSheetDialog.getInstance(view.getContext());
                // Switches the shared sheet to change-name texts, which also disables its link.
                dialog.setChangeNameHelp(true);
                dialog.show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        processAll();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        TextView textViewError = findViewById(R.id.textViewErrorChange);
        textViewError.setText(getString(R.string.error_permission_title));
    }

    private void processAll()
    {
        String path = Environment.getExternalStorageDirectory() + File.separator + InstallActivity.DIRECTORY_PATH + "data/com.rockstargames.gtasa/files/SAMP/";
        File f = new File(path, "settings.ini");

        if (f.exists())
        {
            isFileExist = true;

            try
            {
                ini = new Wini(f);
                String nick = ini.get("client", "name");
                // A missing key yields null, which leaves the field with its layout text.
                if (nick != null)
                    editText.setText(nick);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                TextView textViewErrorChange = findViewById(R.id.textViewErrorChange);
                textViewErrorChange.setText(getString(R.string.error_ini_read));
            }
        }
        else
        {
            TextView textViewErrorChange = findViewById(R.id.textViewErrorChange);
            textViewErrorChange.setText(getString(R.string.error_fnon_title).replace("%filename%", "settings.ini"));
            isFileExist = false;
        }
    }

    /**
     * Accepts 3 to 20 characters made only of ASCII letters, digits and underscore. For example,
     * Player_1 passes, ab fails the length test, and Nick Name fails the pattern because of the
     * space. The length test runs first, so an empty string never reaches the regex.
     */
    private boolean isCorrectName(String name)
    {
        if (name.length() < 3 || name.length() > 20) return false;
        return Pattern.matches("^[a-zA-Z_0-9]+$", name);
    }

    public String convertToWin1251(String body)
    {
        try
        {
            // getBytes encodes with the platform default charset, and those bytes are then decoded
            // as Windows-1251. If that charset is unsupported, the input is returned unchanged.
            return new String(body.getBytes(), "Windows-1251");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return body;
    }
}
