/*
 * Builds an AlertDialog around a custom layout whose content is chosen by an integer state kept in
 * the fragment arguments. Each button forwards to CallActivity to show an interstitial or the
 * rewarded video, to finish, or to open this app's settings page. When a state keeps the banner
 * slot, onCreateDialog reveals a waiting view and the frame, then hands the inner container to the
 * activity with attachBannerAd. onDestroyView later hides that container and calls reloadBannerAd,
 * so the activity is told each time the dialog view goes away.
 */
package com.dortevia.autoredial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Dialog whose title, buttons and banner slot depend on the state code given to newInstance. Every
 * button casts getActivity() to CallActivity, so the fragment must be shown from that activity, or a click
 * throws ClassCastException.
 */
public class RedialDialogFragment extends DialogFragment {
    /**
     * Non-null only between onCreateDialog attaching a banner and onDestroyView releasing it.
     */
    private FrameLayout adContainer;

    /**
     * Keeping the code in the arguments Bundle rather than in a field preserves it across fragment
     * recreation, because the framework restores arguments.
     */
    public static RedialDialogFragment newInstance(int code) {
        RedialDialogFragment f = new RedialDialogFragment();

        Bundle args = new Bundle();
        args.putInt("state", code);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        // The banner ad frame is shown for every state except the rewarded video and permission dialogs
        boolean showAdFrame = true;
        // An unknown code, including 0 when the key is absent, reaches the default case: no title
        // text, no buttons, and the banner slot still shown.
        final int state = getArguments().getInt("state");

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customDialog = inflater.inflate(R.layout.custom_dialog, null);
        TextView tv = (TextView) customDialog.findViewById(R.id.custom_title);
        // tv2 is given text and made visible only in states 4 and 12; all other states leave it as
        // the layout defines it.
        TextView tv2 = (TextView) customDialog.findViewById(R.id.tv_custom_content);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch (state) {
            // State 3 has a single OK button that asks the activity for an interstitial and then
            // closes the dialog.
            case 3:
                tv.setText(R.string.st_dialog_title_normal);
                builder.setPositiveButton(R.string.st_dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // getActivity() is read when the button is pressed, not when the dialog is
                        // built, so it returns the fragment's current host.
                        CallActivity callActivity = (CallActivity) getActivity();
                        callActivity.showInterstitialAd();

                        // dismissDialog ignores a dialog that is no longer showing, so this call
                        // has no effect if the click already closed it.
                        DialogUtils.dismissDialog(dialog);
                    }
                });
                break;
            // State 4 offers the rewarded video, and cancel may show an ad instead. This state
            // has no banner slot.
            case 4:
                showAdFrame = false;
                tv.setText(R.string.st_dialog_title_ads);
                tv2.setText(R.string.st_dialog_contents_ads);
                tv2.setVisibility(View.VISIBLE);
                builder.setPositiveButton(R.string.st_dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CallActivity callActivity = (CallActivity) getActivity();
                        // Starts the rewarded video flow on the activity before the dialog closes.
                        callActivity.showRewardVideo();

                        DialogUtils.dismissDialog(dialog);
                    }
                });
                builder.setNegativeButton(R.string.st_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CallActivity callActivity = (CallActivity) getActivity();
                        callActivity.showInterstitialAd();

                        DialogUtils.dismissDialog(dialog);
                    }
                });
                break;
            // States 10 and 11 differ only in title. OK finishes the activity and cancel may
            // show an interstitial ad.
            case 10:
                tv.setText(R.string.st_dialog_title_exit);
                builder.setPositiveButton(R.string.st_dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CallActivity callActivity = (CallActivity) getActivity();
                        // The activity is finished first and the dialog is dismissed afterwards,
                        // both within the same click.
                        callActivity.finish();

                        DialogUtils.dismissDialog(dialog);
                    }
                });
                builder.setNegativeButton(R.string.st_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CallActivity callActivity = (CallActivity) getActivity();
                        callActivity.showInterstitialAd();

                        DialogUtils.dismissDialog(dialog);
                    }
                });
                break;
            case 11:
                tv.setText(R.string.st_dialog_title_exit_forced);
                builder.setPositiveButton(R.string.st_dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CallActivity callActivity = (CallActivity) getActivity();
                        callActivity.finish();

                        DialogUtils.dismissDialog(dialog);
                    }
                });
                builder.setNegativeButton(R.string.st_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CallActivity callActivity = (CallActivity) getActivity();
                        callActivity.showInterstitialAd();

                        DialogUtils.dismissDialog(dialog);
                    }
                });
                break;
            // State 12 asks for permissions: OK opens this package's details page in system
            // settings, cancel finishes the activity, and both clear the activity's dialog flag at
            // the end.
            case 12:
                showAdFrame = false;
                tv.setText(R.string.st_dialog_title_permission);
                tv2.setText(R.string.st_dialog_contents_permission);
                tv2.setVisibility(View.VISIBLE);
                builder.setPositiveButton(R.string.st_dialog_button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package-scheme Uri naming this app tells
                        // ACTION_APPLICATION_DETAILS_SETTINGS which app's page to open.
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                        DialogUtils.dismissDialog(dialog);
                        // resetDialogFlag runs only after the settings screen has been requested
                        // and the dialog dismissed.
                        CallActivity callActivity = (CallActivity) getActivity();
                        callActivity.resetDialogFlag();
                    }
                });
                builder.setNegativeButton(R.string.st_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity reference is taken before finish, so resetDialogFlag still
                        // reaches the same object afterwards.
                        CallActivity callActivity = (CallActivity) getActivity();
                        callActivity.finish();

                        DialogUtils.dismissDialog(dialog);
                        callActivity.resetDialogFlag();
                    }
                });
                break;
            default:
                break;
        }
        // adContainer is set only on this path, and onDestroyView() checks it before asking for a banner
        // reload.
        if (showAdFrame) {
            // The waiting view and the outer frame are made visible together before the inner
            // container is passed to the activity.
            FrameLayout adFrame = (FrameLayout) customDialog.findViewById(R.id.fl_adframe);
            View wait = customDialog.findViewById(R.id.screen_wait);
            adContainer = (FrameLayout) customDialog.findViewById(R.id.fl_adframe_dialog);
            wait.setVisibility(View.VISIBLE);
            adFrame.setVisibility(View.VISIBLE);
            CallActivity callActivity = (CallActivity) getActivity();
            callActivity.attachBannerAd(adContainer);
        }

        builder.setView(customDialog);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
            CallActivity callActivity = (CallActivity) getActivity();
            callActivity.reloadBannerAd();
            // Clearing the field after the reload means a second onDestroyView makes no further
            // reloadBannerAd call.
            adContainer = null;
        }
        // super runs last, so the fragment is still attached when getActivity() is used above.
        super.onDestroyView();
    }
}
