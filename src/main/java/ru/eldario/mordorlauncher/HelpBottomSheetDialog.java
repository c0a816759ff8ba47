/*
 * Bottom-sheet dialog with help text, a close button and a link text that opens the online
 * instruction page. The constructor calls create, which inflates the layout, stores its views and
 * registers this dialog as their click listener. The constructor then makes the sheet container
 * transparent. setChangeNameHelp swaps in change-name texts and clears the link, after which
 * onClick ignores link taps. getInstance returns the static instance when one is set and otherwise
 * builds a new dialog.
 */
package ru.eldario.mordorlauncher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class HelpBottomSheetDialog extends BottomSheetDialog implements View.OnClickListener
{
    private View bottomSheetView;

    @SuppressLint("StaticFieldLeak")
    private static HelpBottomSheetDialog instance;
    private Context context;

    private ImageButton imageViewClose;
    private TextView textViewQuestionsTextLink;

    private boolean changeNameHelp = false;

    public void setChangeNameHelp(boolean changeNameHelp)
    {
        // Writes into bottomSheetView, which the constructor has already built through create.
        // Once the flag is true, the link text is blank and onClick ignores it.
        this.changeNameHelp = changeNameHelp;

        if (changeNameHelp)
        {
            TextView textViewQuestionsA = bottomSheetView.findViewById(R.id.textViewQuestionsA);
            TextView textViewQuestionsTextA = bottomSheetView.findViewById(R.id.textViewQuestionsTextA);
            TextView textViewQuestionsTextLink = bottomSheetView.findViewById(R.id.textViewQuestionsTextLink);

            textViewQuestionsA.setText(R.string.help_change_name);
            textViewQuestionsTextA.setText(R.string.help_change_name_body);
            textViewQuestionsTextLink.setText("");
        }
    }

    public HelpBottomSheetDialog(@NonNull Context context)
    {
        super(context);
        this.context = context;

        // Create view
        create();

        // Other init
        setCanceledOnTouchOutside(false);
        // design_bottom_sheet is the container that BottomSheetDialog wraps the content in. Making
        // it transparent lets the inflated layout's own background show.
        View bottomSheet = getWindow().findViewById(R.id.design_bottom_sheet);
        bottomSheet.setBackgroundResource(android.R.color.transparent);
    }

    public static HelpBottomSheetDialog getInstance(@NonNull Context context)
    {
        if (instance == null)
            return new HelpBottomSheetDialog(context);
        else
            return instance;
    }

    @Override
    public void create()
    {
        // Inflated without a root and then set as content, so its parent becomes the bottom-sheet
        // container that BottomSheetBehavior.from requires.
        bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_help, null);
        setContentView(bottomSheetView);

        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) bottomSheetView.getParent());
        BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
            }
        };

        imageViewClose = bottomSheetView.findViewById(R.id.imageViewClose);
        textViewQuestionsTextLink = bottomSheetView.findViewById(R.id.textViewQuestionsTextLink);

        imageViewClose.setOnClickListener(this);
        textViewQuestionsTextLink.setOnClickListener(this);
    }

    @Override
    public void onClick(final View view)
    {
        switch (view.getId())
        {
            case R.id.textViewQuestionsTextLink:
                // Opens the online instruction page in a browser only when change-name help is not
                // shown.
                if (!changeNameHelp)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ChooseActivity.ONLINE_INSTRUCTION));
                    view.getContext().startActivity(browserIntent);
                }
                break;
            case R.id.imageViewClose:
                dismiss();
                break;
        }
    }
}
