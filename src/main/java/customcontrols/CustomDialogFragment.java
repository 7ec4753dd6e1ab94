/*
 * Hosts a view supplied by CustomDialog in a Dialog built from Registry.contextActivity and the
 * given style. It sends the back key through CustomDialog.DismissMessage, so the static list and
 * the back stack change together when a cancelable dialog is closed. The public fields must be set
 * before the fragment is added, since onCreateDialog reads them. They are not written to the
 * bundle, so the retained instance is what carries them across configuration changes.
 */
package customcontrols;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import general.Registry;

import tracking.solutions.framework.R;

public class CustomDialogFragment extends DialogFragment {
    public View layoutControl = null;
    public int style = R.style.CustomDialogMessageControl;
    public boolean cancelable = true;
    public String key = "";

    static CustomDialogFragment newInstance() {
        return new CustomDialogFragment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = getDialog();

        try {

            // Keep the fragment instance across configuration changes
            setRetainInstance(true);

            Registry.GetInstance();

            // Create a custom dialog style
            dialog = new Dialog(Registry.contextActivity, style) {
                @Override
                public void onBackPressed() {
                    // A dialog that is not cancelable stays open on a back press.
                    if (cancelable) {
                        dismiss();
                    }
                }
            };

            // Back button interecept
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // For a cancelable dialog the back key is consumed here and never reaches
                    // onBackPressed; otherwise it is passed on, and onBackPressed then ignores it.
                    if (keyCode == KeyEvent.KEYCODE_BACK && cancelable) {
                        CustomDialog.DismissMessage(key);
                        return true; // pretend we've processed it
                    } else
                        return false; // pass on to be processed as normal
                }
            });

            // A view can have only one parent, so it is detached from any earlier container before
            // it becomes this dialog's content.
            if (layoutControl.getParent() != null) {
                ((ViewGroup) layoutControl.getParent()).removeView(layoutControl);
            }

            if (!dialog.isShowing())
                dialog.setContentView(layoutControl);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

    @Override
    public void onDestroyView() {
        try {
            // Clearing the listener keeps the teardown of the dialog with the view, as on
            // rotation, from reaching the retained fragment's dismiss handling.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }

            super.onDestroyView();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }
}
