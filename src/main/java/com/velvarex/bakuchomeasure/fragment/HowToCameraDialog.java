/*
 * Shows the camera-screen how-to as a dialog with no title bar and a transparent window. Touches
 * outside it are ignored, so only the close button dismisses it. If the checkbox is ticked at
 * close, PREF_HOWTO_2 is saved as true. Closing unticked writes nothing, so a flag saved earlier
 * stays as it is.
 */
package com.velvarex.bakuchomeasure.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.velvarex.bakuchomeasure.R;
import com.velvarex.bakuchomeasure.util.PrefAccess;

/**
 * カメラ画面の使い方Dialog
 */
public class HowToCameraDialog extends DialogFragment {

	private CheckBox checkBox;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // viewの準備
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Android requires requestFeature to run before setContentView, which is why the title is
		// removed first.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_howto2);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);

		checkBox = (CheckBox)dialog.findViewById(R.id.fragment_checkbox);

	    // 閉じるボタン
		dialog.findViewById(R.id.fragment_close).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// The box is read only at the moment of closing, so ticking and then unticking it
	        	// before closing saves nothing.
	        	if (checkBox.isChecked()) {
	        		PrefAccess.saveState(getActivity(), PrefAccess.PrefKey.PREF_HOWTO_2, true);
	        	}
	        	dismiss();
	        }
	    });
		return dialog;
	}
}
