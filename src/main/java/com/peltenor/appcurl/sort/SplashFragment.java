/*
 * Shows the splash layout and closes itself when its go button is tapped, by popping the host
 * activity's fragment back stack.
 */
package com.peltenor.appcurl.sort;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peltenor.appcurl.R;
import com.peltenor.appcurl.fragment2.LoadingFragment;

public class SplashFragment extends LoadingFragment {
    public static Bundle createArguments() {
        return new Bundle();
    }

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        fragment.setArguments(createArguments());
        return fragment;
    }

    /**
     * Pops the back stack only while attached, so a click after detaching does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.splash, container, false);

        // Binds the empty bundle made by createArguments, without forcing.
        bindArguments(getArguments(), false);

        Button btn1 = (Button) view.findViewById(R.id.btnGo);
        Button btn2 = (Button) view.findViewById(R.id.btnGo);
        // If the layout has no btnGo view, no listener is set and tapping cannot dismiss the
        // splash.
        if (btn1 != null && btn2 != null) {
            btn1.setOnClickListener(clickListener);
            btn2.setOnClickListener(clickListener);
        }

        return view;
    }

    }
