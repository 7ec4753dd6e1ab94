package general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import exceptions.ExceptionManager;

import tracking.solutions.framework.R;

public class PermissionBackgroundLocationFragment extends Fragment {

    public Context activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            final Registry oRegistry = Registry.GetInstance();
            Intent intent = new Intent();
            String packageName = oRegistry.getPackageName();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivityForResult(intent, 100);
        } catch (Exception oEx) {
            ExceptionManager.Publish(oEx, this.getClass().getSimpleName(), "onAttach");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
