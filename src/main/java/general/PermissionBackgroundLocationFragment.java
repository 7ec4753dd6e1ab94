/*
 * Headless fragment that requests background location access when attached. On a refusal it shows
 * a dialog that cannot be cancelled, and its OK button finishes the host activity.
 * onRequestPermissionsResult feeds the permission answer into onActivityResult, so the same denial
 * path serves both. The public activity field must hold the hosting Activity before a refusal
 * arrives, because the dialog and finish() use it.
 */
package general;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.fragment.app.Fragment;

import exceptions.ExceptionManager;

import tracking.solutions.framework.R;

public class PermissionBackgroundLocationFragment extends Fragment {

    public Context activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Before Q background access comes with the location permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
        } catch (Exception oEx) {
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "onAttach");
        }
    }

    /** The answer comes here; a refusal is handled as a cancelled request. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as with an interrupted request, also counts as a refusal.
        onActivityResult(requestCode, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CANCELED with any request code shows the dialog; RESULT_OK does nothing further.
        if (resultCode == Activity.RESULT_CANCELED)
            try {
                new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.permissions_denied_title))
                        .setMessage(getString(R.string.permissions_denied_msg))
                        .setPositiveButton(getString(R.string.btn_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) activity).finish();
                        }
                    }
                        ).setCancelable(false).show();
            } catch (Exception oEx) {
                ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "onAttach");
            }
    }
}
