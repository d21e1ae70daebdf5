/*
 * Shows the first how-to dialog with a drawn checkbox: an image view that swaps between a checked
 * and a blank drawable, tracked by the isCheck field. Closing saves PREF_HOWTO_0 as true only if
 * the box is checked at that moment; otherwise nothing is written. Touches outside the dialog are
 * ignored, and a cursor view plays the hand animation.
 */
package com.velvarex.bakuchomeasure.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velvarex.bakuchomeasure.R;
import com.velvarex.bakuchomeasure.util.PrefAccess;

public class HowToDialog extends DialogFragment {

    private ImageView checkView;
    private Drawable checkImage;
    private Drawable checkBlank;
    /**
     * Starts false for each new fragment. No drawable is set on the check view until the first
     * tap, so its first look comes from the layout.
     */
    private boolean isCheck = false;// 次回から表示しない

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // viewの準備
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_howto0);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);

        checkImage = getResources().getDrawable(R.drawable.check_01);
        checkBlank = getResources().getDrawable(R.drawable.check_blank);
        checkView = (ImageView) dialog.findViewById(R.id.check);
        ImageView checkBg = (ImageView) dialog.findViewById(R.id.checkbox_bg);
        checkBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on the background flips the flag and swaps the image together, so they
                // stay in step. Two taps bring back blank and false.
                isCheck = !isCheck;
                checkView.setImageDrawable(isCheck ? checkImage : checkBlank);
            }
        });

        // 閉じるボタン
        dialog.findViewById(R.id.fragment_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved flag follows the field, not the image, which is why the two are
                // toggled together above.
                if (isCheck) {
                    PrefAccess.saveState(getActivity(), PrefAccess.PrefKey.PREF_HOWTO_0, true);
                }
                dismiss();
            }
        });

        // setAnimation attaches the loaded animation to the cursor view, so it runs when that view
        // is next drawn.
        dialog.findViewById(R.id.fragment_animcursor).setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.hand_anim));
        return dialog;
    }
}
