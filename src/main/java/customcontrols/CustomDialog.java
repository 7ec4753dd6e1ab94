/*
 * Keeps a static list of dialog requests, one JSON object per key holding the content view, style
 * and cancel flag. It shows or removes the matching CustomDialogFragment on the activity held in
 * Registry.contextActivity. ShowMessage records the request, copies the list into the Registry
 * under "CustomDialogMessage" and posts a UI-thread task that adds a fragment tagged and
 * back-stacked under the key. DismissMessage drops the entry and posts a task that dismisses that
 * fragment and pops its back-stack entry. Both methods lock on the class while changing the list,
 * but the posted tasks run later on the UI thread, outside that lock, and check the activity state
 * at that time.
 */
package customcontrols;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import general.Registry;

import java.util.ArrayList;

import org.json.JSONObject;

public class CustomDialog {
    /**
     * Each entry has the fields key, layout, type and cancelable, and the list order follows the
     * latest ShowMessage call for each key.
     */
    public static ArrayList<JSONObject> keys = new ArrayList<JSONObject>();

    /**
     * The key names the list entry, the fragment tag and the back-stack entry. A second call with
     * a key whose fragment is still attached updates the list entry but adds no new fragment.
     */
    public static synchronized void ShowMessage(final String key, final View layoutControl, final int style, final boolean cancelable) {
        // index ends as the zero-based position of the last entry whose key matches, or -1 if none
        // does; count is raised before each comparison, so it starts at -1. Example: with keys [a,
        // b] and key b, count goes 0 then 1, and index ends as 1.
        int index = -1;
        int count = -1;

        try {
            Registry loRegistry = Registry.GetInstance();
            final JSONObject loObj = new JSONObject();
            loObj.put("key", key);
            loObj.put("layout", layoutControl);
            loObj.put("type", style);
            loObj.put("cancelable", cancelable);

            // To keep the last messages.
            for (JSONObject temp : keys) {
                count++;
                if (temp.getString("key").equals(key))
                    index = count;
            }

            // If exist the key, remove it
            if (index != -1)
                keys.remove(index);

            // Add the key to create again the fragment
            keys.add(loObj);

            // The Registry copy is refreshed before the UI task is posted, so it already holds the
            // new request even if no fragment is ever added.
            loRegistry.SetAttribute("CustomDialogMessage", keys);
            // If the activity reference is null this call throws, and the outer catch only prints
            // it; the list has already been changed by then.
            Registry.contextActivity.runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        // Get the FragmentManager
                        Log.i("Messages", "ShowIn");
                        // Checked again on the UI thread because the activity may have finished or
                        // gone inactive between posting and running.
                        if (Registry.contextActivity != null && Registry.contextActivity.isActive && !Registry.contextActivity.isFinishing()) {
                            Log.i("Messages", "ShowIn Validate");
                            FragmentManager activityFragmentManager = Registry.contextActivity.getSupportFragmentManager();
                            // A fragment still attached under this tag means the dialog is already
                            // up, so the existing one keeps its old content view and flags.
                            if (activityFragmentManager != null && activityFragmentManager.findFragmentByTag(key) == null) {
                                // Create and show the dialog
                                CustomDialogFragment newFragment = CustomDialogFragment.newInstance();
                                // These public fields are set before the transaction so that
                                // onCreateDialog can read them when the fragment builds its
                                // dialog.
                                newFragment.layoutControl = layoutControl;
                                newFragment.style = style;
                                newFragment.key = key;
                                newFragment.cancelable = cancelable;
                                // Add the fragment to the activity, pushing this transaction on to the back stack
                                FragmentTransaction ft = activityFragmentManager.beginTransaction();
                                ft.add(newFragment, key);
                                // The back-stack entry is named by the key; DismissMessage pops it
                                // only while it is on top.
                                ft.addToBackStack(key);
                                // commitAllowingStateLoss lets the add go through even after the
                                // activity state has been saved, at the cost of the transaction
                                // being lost if the activity is restored from that state.
                                ft.commitAllowingStateLoss();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The list is cloned first so that matching entries can be removed from keys while the copy is
     * iterated.
     */
    public static synchronized void DismissMessage(final String key) {
        try {
            Registry loRegistry = Registry.GetInstance();
            ArrayList<JSONObject> temp = (ArrayList<JSONObject>) keys.clone();
            for (JSONObject loItem : temp) {
                if (loItem.getString("key").equals(key)) {
                    keys.remove(loItem);

                    Registry.contextActivity.runOnUiThread(new Runnable() {
                        public void run() {

                            try {
                                // Get the FragmentManager
                                Log.i("Messages", "DeleteIn");
                                if (Registry.contextActivity != null && Registry.contextActivity.isActive && !Registry.contextActivity.isFinishing()) {
                                    Log.i("Messages", "DeleteIn Validate");
                                    FragmentManager activityFragmentManager = Registry.contextActivity.getSupportFragmentManager();
                                    if (activityFragmentManager != null) {
                                        Fragment myFragment = activityFragmentManager.findFragmentByTag(key);

                                        if (myFragment != null) {
                                            // A fragment found under the key is cast to
                                            // CustomDialogFragment; any other type throws here and
                                            // ends in the catch below.
                                            CustomDialogFragment fragment = (CustomDialogFragment) myFragment;
                                            // dismiss runs only when the fragment shows its
                                            // dialog; the explicit remove below takes the fragment
                                            // out in either case.
                                            if (fragment != null && fragment.getShowsDialog())
                                                fragment.dismiss();

                                            // Remove the current fragment from the fragment manager
                                            FragmentTransaction ft = activityFragmentManager.beginTransaction();
                                            ft.remove(myFragment);
                                            ft.commitAllowingStateLoss();
                                        }

                                        if (activityFragmentManager.getBackStackEntryCount() > 0) {
                                            FragmentManager.BackStackEntry topEntry = activityFragmentManager.getBackStackEntryAt(activityFragmentManager.getBackStackEntryCount() - 1);
                                            // The flag 1 is POP_BACK_STACK_INCLUSIVE. Popping an
                                            // entry pops every one above it too, so only this
                                            // dialog's entry (named by its key) is popped, and only
                                            // from the top.
                                            if (key.equals(topEntry.getName()))
                                                activityFragmentManager.popBackStack(topEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                // Runs once for each list item, matched or not, so with an empty list the Registry
                // is not updated.
                loRegistry.SetAttribute("CustomDialogMessage", keys);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
