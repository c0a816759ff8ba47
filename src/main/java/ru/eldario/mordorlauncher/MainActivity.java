/*
 * Shows the main menu and sends each of its four buttons to another screen. Install and update
 * both open ChooseActivity, and update also sets the "update" extra to true. Settings and name
 * change each open their own activity, and every transition uses the same slide animation.
 */
package ru.eldario.mordorlauncher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // All four buttons share this activity as their listener, so onClick tells them apart by
        // view id.
        findViewById(R.id.buttonInstall).setOnClickListener(this);
        findViewById(R.id.buttonUpdate).setOnClickListener(this);
        findViewById(R.id.buttonSettings).setOnClickListener(this);
        findViewById(R.id.buttonChangeName).setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;
        switch (view.getId())
        {
            case R.id.buttonUpdate:
                intent = new Intent(this, ChooseActivity.class);
                intent.putExtra("update", true);
                break;
            case R.id.buttonSettings:
                intent = new Intent(this, SettingsActivity.class);
                break;
            case R.id.buttonChangeName:
                intent = new Intent(this, ChangeNameActivity.class);
                break;
            // The install button has no case of its own and lands here, so install differs from
            // update only by the missing "update" extra.
            default:
                intent = new Intent(this, ChooseActivity.class);
                break;
        }

        startActivity(intent);
        // This sets the enter and exit animations for the transition just started, so it has to
        // come after startActivity.
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }
}
