/*
 * Builds an AlertDialog from values stored in the fragment's arguments and reports the pressed
 * button to the host activity, tagged with a caller-chosen dialog id. The static dialog method
 * packs title, message, id and the positive flag into a Bundle. onAttach takes the listener from
 * the activity, and onCreateDialog reads the Bundle back and wires the buttons to that listener.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SyronorDialogFragment extends DialogFragment {
    
    /**
     * Bundle keys written by dialog and read back in onCreateDialog; HAS_POSITIVVE holds the
     * string "HAS_POSITIVE".
     */
    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String DIALOG_ID = "DIALOG_ID";
    public static final String HAS_POSITIVVE = "HAS_POSITIVE";

    /**
     * Both callbacks receive the id passed to dialog, so one activity can tell several of these
     * dialogs apart.
     */
    public interface SyronorDialogListener {
        public void onPositiveButton(int dialogId);
        public void onNegativeButton(int dialogId);
    }
    private int dialogId = 0;
    private SyronorDialogListener listener;

    /**
     * With hasPositve true the dialog gets Yes and No buttons from R.string.kb_yes and kb_no; with
     * false it gets a single OK button.
     */
    public static SyronorDialogFragment dialog(int dialogId, String title, String message, boolean hasPositve, SyronorDialogListener listener) {
        SyronorDialogFragment dialog = new SyronorDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putInt(DIALOG_ID, dialogId);
        args.putBoolean(HAS_POSITIVVE, hasPositve);
        dialog.dialogId = dialogId;
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement SyronorDialogListener, or this cast throws
        // ClassCastException on attach.
        listener = (SyronorDialogListener)activity;
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // The id is re-read from the arguments because the framework keeps arguments when it
        // recreates the fragment, while the field set in dialog would be back to 0.
        dialogId = getArguments().getInt(DIALOG_ID);
        String title = getArguments().getString(TITLE);
        // A missing title or message comes back as null and is shown as an empty string.
        if (title == null) {
            title = "";
        }
        String message = getArguments().getString(MESSAGE);
        if (message == null) {
            message = "";
        }
        boolean hasPositive = getArguments().getBoolean(HAS_POSITIVVE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setTitle(title).setMessage(message);
        if (hasPositive) {
            builder.setNegativeButton(R.string.kb_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeButton(dialogId);
                    }
                }
            });
            builder.setPositiveButton(R.string.kb_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onPositiveButton(dialogId);
                    }
                }
            });
        } else {
            // The lone OK button reports through onNegativeButton, so the listener sees it the
            // same way as No.
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onNegativeButton(dialogId);
                    }
                }
            });
        }
        return builder.create();
    }
}
