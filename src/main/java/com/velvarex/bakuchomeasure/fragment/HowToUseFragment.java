/*
 * A how-to page shown as a fragment. The close icon pops the host activity's back stack to leave
 * it, and the banner opens a URL from resources in whatever app handles ACTION_VIEW. It supplies
 * its own slide animations for open and close transitions, chosen by the transit type and by
 * whether this fragment is entering or leaving.
 */
package com.velvarex.bakuchomeasure.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.velvarex.bakuchomeasure.R;

/**
 * 使い方画面
 */
public class HowToUseFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so no container is used to resolve the root's
		// layout parameters.
		View v = inflater.inflate(R.layout.fragment_howto1, null);

		// 閉じるボタン
		ImageView close = (ImageView)v.findViewById(R.id.howto_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the newest back-stack entry of the host activity, which closes this page
				// when it was the last one added.
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		ImageView banner = (ImageView)v.findViewById(R.id.howto_banner);
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.howToUseFragment_url));
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		return v;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Only open and close transits get custom animations. On open, this fragment slides in
		// with slide_in_down when entering, or out with slide_out_up when another page opens over
		// it. Close uses the reverse pair. Any other transit, including none, uses the default.
		switch(transit) {
            case FragmentTransaction.TRANSIT_FRAGMENT_OPEN:
                if (enter) {
                    return AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_down);
                } else {
                    return AnimationUtils.loadAnimation(getActivity(),R.anim.slide_out_up);
                }
            case FragmentTransaction.TRANSIT_FRAGMENT_CLOSE:
            	if (enter) {
                    return AnimationUtils.loadAnimation(getActivity(),R.anim.slide_in_up);
                } else {
                    return AnimationUtils.loadAnimation(getActivity(),R.anim.slide_out_down);
                }
            default:
                return super.onCreateAnimation(transit, enter, nextAnim);
		}
	}
}
