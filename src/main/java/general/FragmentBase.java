/*
 * Base fragment that gives subclasses a simple alert dialog and forwards toasts to the hosting
 * activity. ShowMsg adds up to three buttons that share one callback. If a target object is given,
 * the callback passes it and a method name to Delegator.buildRunnable; otherwise it cancels the
 * dialog. Failures are published through ExceptionManager rather than thrown.
 */
package general;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import exceptions.ExceptionManager;

import utilities.Delegator;

public class FragmentBase extends Fragment {

    public ProgressDialog progressDialog;

    /**
     * An empty label leaves out its button, so "" for all three gives a dialog with no buttons.
     * Labels are compared with equals, so they must not be null. All buttons share the same target
     * and method, so the callback cannot tell which button was pressed.
     */
    protected void ShowMsg(String sTitle, String sMsg, String sPositive, String sNeutral, String sNegative, final Object objExecuteOnOkay, final String sExecuteOnOkayFunction) {
        try {
            AlertDialog.Builder oDialog = new AlertDialog.Builder(getActivity());
            oDialog.setTitle(sTitle).setMessage(sMsg);
            if (!sPositive.equals("")) {
                DialogInterface.OnClickListener oListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface oDialog, int id) {
                        if (objExecuteOnOkay != null)
                            Delegator.buildRunnable(objExecuteOnOkay, sExecuteOnOkayFunction);
                        else
                            oDialog.cancel();
                    }
                };
                oDialog.setPositiveButton(sPositive, oListener);
            }
            if (!sNeutral.equals("")) {
                DialogInterface.OnClickListener oListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface oDialog, int id) {
                        if (objExecuteOnOkay != null)
                            Delegator.buildRunnable(objExecuteOnOkay, sExecuteOnOkayFunction);
                        else
                            oDialog.cancel();
                    }
                };
                oDialog.setNeutralButton(sNeutral, oListener);
            }
            if (!sNegative.equals("")) {
                DialogInterface.OnClickListener oListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface oDialog, int id) {
                        if (objExecuteOnOkay != null)
                            Delegator.buildRunnable(objExecuteOnOkay, sExecuteOnOkayFunction);
                        else
                            oDialog.cancel();
                    }
                };
                oDialog.setNegativeButton(sNegative, oListener);
            }
            oDialog.show();
        } catch (Exception oEx) {
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "ShowMsg");
        }//endtry
    }

    /**
     * Toasts go through ActivityBase.ShowToast. While the fragment is detached, getActivity() is
     * null and the call is skipped. A host that is not an ActivityBase raises a
     * ClassCastException, which is published.
     */
    public void ShowToast(String sMessage, ActivityBase.ToastType enToastType) {
        try {
            ActivityBase oActivity = (ActivityBase) getActivity();
            if (oActivity != null)
                oActivity.ShowToast(sMessage, enToastType);
        }catch(Exception oEx){
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "ShowToast");
        }//endtry
    }
}
