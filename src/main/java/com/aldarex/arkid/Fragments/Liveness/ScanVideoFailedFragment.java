/*
 * Shows why a liveness video scan failed and lets the user either retry or leave. The error text
 * and a retry flag go into the fragment arguments when it is built, and onCreateView reads them
 * back from there. Retry asks MainActivity to show a new ScanVideoFragment. Exit reports
 * FaceMatchFailed through CordovaContextUtil and then closes the task. onDestroyView drops the
 * listeners and view references that onCreateView set.
 */
package com.aldarex.arkid.Fragments.Liveness;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aldarex.arkid.MainActivity;
import com.aldarex.arkid.MyApplication;
import com.aldarex.arkid.Structs.FragmentsEnum;
import com.aldarex.arkid.Structs.ValidationResultEnum;
import com.aldarex.arkid.Utils.CordovaContextUtil;

import tr.com.welnolor.dijital.R;

public class ScanVideoFailedFragment extends Fragment {
    private View rootView;

    private String error_Text;
    private boolean canRetry;

    private TextView error_TextView;

    private Button next_Button,exit_Button;

    /**
     * The framework calls this no-argument constructor when it re-creates the fragment, and the
     * values then come from the restored arguments.
     */
    public ScanVideoFailedFragment() {
    }

    public ScanVideoFailedFragment(String error_Text, boolean canRetry) {
        // Kept in the arguments too, so that the system can re-create the screen.
        Bundle arguments = new Bundle();
        arguments.putString("error_Text", error_Text);
        arguments.putBoolean("canRetry", canRetry);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Marks this screen as the current one in shared app state each time its view is built.
        MyApplication.CurrentFragment = FragmentsEnum.ScanVideoFailedFragment;
        // requireArguments throws IllegalStateException when no arguments were set, so this screen
        // can't be shown through the empty constructor alone.
        error_Text = requireArguments().getString("error_Text");
        canRetry = requireArguments().getBoolean("canRetry");

        rootView = inflater.inflate(R.layout.fragment_scan_video_failed, container, false);

        error_TextView = rootView.findViewById(R.id.fragment_video_failed_new_error_textview);
        error_TextView.setText(error_Text);

        next_Button = rootView.findViewById(R.id.fragment_video_failed_new_next_button);
        exit_Button= rootView.findViewById(R.id.fragment_video_failed_exit_button);

        next_Button.setText(getString(R.string.verify_again_button_content));
        next_Button.setOnClickListener(v -> {
            ((MainActivity) requireActivity()).ShowFragment(new ScanVideoFragment(), true);
        });

        exit_Button.setText(getString(R.string.exit_btn_content));
        exit_Button.setOnClickListener(v -> {
            FragmentActivity activity = getActivity();
            // getActivity is null once the fragment is detached; the click then does nothing and
            // reports no result.
            if (activity != null) {
                // The failure is sent before the activity finishes and removes its task.
                CordovaContextUtil.getInstance().ReturnError(ValidationResultEnum.FaceMatchFailed);
                activity.finishAndRemoveTask();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The fragment can outlive its view, for example on the back stack, so these references
        // are cleared to release the old view hierarchy.
        next_Button.setOnClickListener(null);
        next_Button = null;

        exit_Button.setOnClickListener(null);
        exit_Button = null;

        rootView = null;

        error_TextView = null;
    }
}
