/*
 * Base activity that adds shared UI helpers on top of NfcReaderActivity: action bar and status bar
 * styling, toasts, a top message bar, alert and confirm dialogs, soft keyboard tracking, list
 * height sizing and orientation locking. The lifecycle callbacks store the current activity in
 * Registry and forward user interaction to it. onResume asks LocationService to validate itself
 * when the app info requires location. Every action bar change except ChangeActionBarColor goes
 * through the private five-argument ChangeActionBar, which records the applied icon, colors, title
 * and home-button flag in titleBarConfig. The SetTitle overloads, ChangeActionBarColor and
 * onConfigurationChanged read that object back, so later calls keep the last styling.
 */
package general;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import exceptions.ExceptionManager;

import gps.LocationService;

import nfc.NfcReaderActivity;

import org.json.JSONObject;

import tracking.solutions.framework.R;

import utilities.Delegator;
import utilities.Utilities;

/**
 * Subclasses that want keyboard callbacks must call registerEvents once their layout is set and
 * override onKeyboardStatusChange.
 */
public class ActivityBase extends NfcReaderActivity {

    /**
     * True from onResume until onPause, so other code can tell whether this activity is in the
     * foreground; it starts false before the first resume.
     */
    public boolean isActive = false;
    /**
     * Last keyboard state reported through onKeyboardStatusChange; onCreate sets it to HIDE, so
     * the first layout pass fires a callback only if the keyboard is already open.
     */
    KeyboarStatus lastStatus;
    public ProgressDialog progressDialog;

    /**
     * Snapshot of the last applied action bar styling with keys icon, color, titleColor, title and
     * homeButtonEnabled. It stays null until the five-argument ChangeActionBar runs with an action
     * bar present, and each such call replaces it completely.
     */
    JSONObject titleBarConfig;

    protected void onStart() {
        Log.i("Messages", "onStart");
        super.onStart();
    }

    protected void onStop() {
        Log.i("Messages", "onStop");
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Messages", "onCreate");

        try {
            Registry registry = Registry.GetInstance();

            // The status bar and action bar get the primary color and an empty title before any
            // subclass content. SetTitle("") also seeds titleBarConfig when an action bar exists.
            ToolbarColor(R.color.colorPrimary);
            SetTitle("");

            lastStatus = KeyboarStatus.HIDE;

            // When the app info asks for it, the window keeps the screen on for as long as this
            // activity is visible.
            if (registry.coreAppInfo.ScreenON()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int densityDpi = displayMetrics.densityDpi;
            float xdpi = displayMetrics.xdpi;
            float ydpi = displayMetrics.ydpi;

            // Hides any soft keyboard and sets the window's soft input mode to always hidden, so
            // the keyboard does not open on entry.
            DismissKeyboard();

        } catch (Exception ex) {
            ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "onCreate");
        }
    }

    @Override
    protected void onResume() {
        Log.i("Messages", "onResume");
        super.onResume();
        try {
            isActive = true;

            Registry registry = Registry.GetInstance();

            // Registers this activity as the current context both as a Registry attribute and
            // through the static contextActivity field, so code reading either one sees the
            // foreground activity.
            registry.SetAttribute("CurrentContext", this);
            Registry.contextActivity = this;

            // Location validation runs on every resume for as long as the app info requires
            // location.
            if (registry != null && registry.coreAppInfo != null &&
                    registry.coreAppInfo.LocationServiceMustBeOn()) {
                LocationService service = LocationService.GetInstance();
                if (service != null)
                    service.ValidateLocationService();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        Log.i("Messages", "onPause");
        super.onPause();

        isActive = false;
        // The same references are written on pause, so Registry keeps pointing at this activity
        // until another activity resumes.
        Registry.GetInstance().SetAttribute("CurrentContext", this);
        Registry.contextActivity = this;
    }

    /**
     * Shows a native AlertDialog with up to three buttons; a button is added only when its label
     * is non-empty, so passing "" omits it. Labels must not be null, because equals is called on
     * them; a null label throws before show and the exception is published instead. All three
     * buttons share the same target and methodName.
     */
    protected void ShowMsg(final String strTitle, final String strMsg, final String strBtnPositive,
                           final String strBtnNeutral, final String strNegative,
                           final Object target, final String methodName) {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

            dialogBuilder.setTitle(strTitle);
            dialogBuilder.setMessage(strMsg);

            if (!strBtnPositive.equals("")) {
                dialogBuilder.setPositiveButton(strBtnPositive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With a target, the click passes target and methodName to
                        // Delegator.buildRunnable; without one it just cancels the dialog.
                        if (target != null) {
                            Delegator.buildRunnable(target, methodName);
                        } else
                            dialog.cancel();
                    }
                });
            }

            if (!strBtnNeutral.equals("")) {
                dialogBuilder.setNeutralButton(strBtnNeutral, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (target != null) {
                            Delegator.buildRunnable(target, methodName);
                        } else
                            dialog.cancel();
                    }
                });
            }

            if (!strNegative.equals("")) {
                dialogBuilder.setNegativeButton(strNegative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (target != null) {
                            Delegator.buildRunnable(target, methodName);
                        } else
                            dialog.cancel();
                    }
                });
            }

            dialogBuilder.show();
        } catch (Exception ce) {
            ExceptionManager.Publish(ce, this.getClass().getSimpleName(), "ShowMsg");
        }
    }

    /**
     * Shows a colored bar with an icon and the message across the top of the activity.
     * runOnUiThread calls the Thread object's run directly on the UI thread, so the Thread serves
     * only as a Runnable and is never started.
     */
    public void ShowMessageBar(final String message, final ToastType toastType) {

        runOnUiThread(new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    int back = 0;
                    LayoutInflater mInflater = ActivityBase.this.getLayoutInflater();

                    final View lyBar = mInflater.inflate(R.layout.layout_message_bar, null);
                    if (lyBar != null) {

                        lyBar.setVisibility(View.VISIBLE);

                        ImageView icon_bar = (ImageView) lyBar.findViewById(R.id.icon_bar);
                        TextView txtTextBar = (TextView) lyBar.findViewById(R.id.txtTextBar);

                        // Each type picks a mipmap icon and a color resource; the color is applied
                        // below to the layout's background shape.
                        switch (toastType) {
                            case Succeed:
                                icon_bar.setImageResource(R.mipmap.icon_toast_ok);
                                back = R.color.color_toast_green;
                                break;
                            case Warning:
                                icon_bar.setImageResource(R.mipmap.icon_toast_warning);
                                back = R.color.color_toast_yellow;
                                break;
                            case Error:
                                icon_bar.setImageResource(R.mipmap.icon_toast_error);
                                back = R.color.color_toast_red;
                                break;
                        }

                        // The layout's background must be a GradientDrawable or this cast throws
                        // and no bar is shown; an alpha of 240 out of 255 leaves it slightly
                        // translucent.
                        GradientDrawable shape = (GradientDrawable) lyBar.getBackground();
                        shape.setColor(Utilities.GetColor(ActivityBase.this, back));
                        lyBar.getBackground().setAlpha(240);

                        txtTextBar.setText(message);

                        // The bar is anchored to the top at full width and pushed down by the
                        // action bar height, when there is an action bar, so it sits below the
                        // title.
                        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                        layoutParams.gravity = Gravity.TOP;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
                        android.app.ActionBar ab = ActivityBase.this.getActionBar();
                        if (ab != null)
                            layoutParams.y = ab.getHeight();

                        // addContentView adds the bar on top of the existing content instead of
                        // replacing it.
                        ActivityBase.this.addContentView(lyBar, layoutParams);

                        // This Handler binds to the UI thread's looper because run executes there;
                        // after 5000 ms the bar is set to GONE, which hides it while it stays
                        // attached.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            public void run() {
                                lyBar.setVisibility(View.GONE);
                            }
                        }, 5000);

                    } else //Bar view does not exists yet
                        ShowToast(message, toastType);

                } catch (Exception e) {
                    // Inside the anonymous Runnable, this refers to that Runnable, so the
                    // published class name is the anonymous class rather than the activity.
                    ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ShowMessageBar");
                }
            }
        }));
    }

    /**
     * Defaults the duration to Toast.LENGTH_LONG.
     */
    public void ShowToast(final String message, final ToastType toastType) {
        ShowToast(message, toastType, Toast.LENGTH_LONG);
    }

    /**
     * Shows a vertically centered Toast with a custom view whose icon and background drawable
     * follow toastType. Like ShowMessageBar, it wraps the work in runOnUiThread, so it can be
     * called from any thread.
     */
    public void ShowToast(final String message, final ToastType toastType, final int duration) {
        runOnUiThread(new Thread(new Runnable() {

            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                try {

                    LayoutInflater mInflater = ActivityBase.this.getLayoutInflater();

                    View customToast = mInflater.inflate(R.layout.toast_layuot, null);
                    LinearLayout layRoot = (LinearLayout) customToast.findViewById(R.id.toast_layout_root);
                    TextView text = (TextView) customToast.findViewById(R.id.toast_text);

                    text.setText(message);
                    ImageView imgIcon = (ImageView) customToast.findViewById(R.id.toast_icon);
                    switch (toastType) {
                        case Succeed:
                            imgIcon.setImageResource(R.mipmap.icon_toast_ok);
                            layRoot.setBackgroundDrawable(Utilities.GetDrawable(ActivityBase.this, R.drawable.bg_toast_green));
                            break;
                        case Warning:
                            imgIcon.setImageResource(R.mipmap.icon_toast_warning);
                            layRoot.setBackgroundDrawable(Utilities.GetDrawable(ActivityBase.this, R.drawable.bg_toast_yellow));
                            break;
                        case Error:
                            imgIcon.setImageResource(R.mipmap.icon_toast_error);
                            layRoot.setBackgroundDrawable(Utilities.GetDrawable(ActivityBase.this, R.drawable.bg_toast_red));
                            break;
                    }

                    // The Toast is built on the application context obtained from Registry, while
                    // its view was inflated with this activity's inflater.
                    Context context = Registry.GetInstance().getApplicationContext();
                    Toast toast = new Toast(context);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(duration);
                    toast.setView(customToast);
                    toast.show();
                } catch (Exception ex) {
                    ExceptionManager.Publish(ex, this.getClass().getSimpleName(), "ShowToast");
                }
            }
        }));
    }

    /**
     * Sets the status bar to the given color resource on API 21 and later and does nothing on
     * older versions. setStatusBarColor only takes effect when the window draws system bar
     * backgrounds and the status bar is not translucent, so both flags are changed first.
     */
    public void ToolbarColor(int colorID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, colorID));
        }
    }

    /**
     * Keyboard states passed to onKeyboardStatusChange; the constructor discards its int, so only
     * the constant's identity matters.
     */
    protected enum KeyboarStatus {
        SHOW(1),
        HIDE(2);

        KeyboarStatus(int value) {
        }
    }

    /**
     * Message kind that selects the icon and colors in ShowToast and ShowMessageBar; getValue
     * returns 1, 2 or 3.
     */
    public enum ToastType {
        Succeed(1),
        Warning(2),
        Error(3);

        private int value;

        public int getValue() {
            return value;
        }

        ToastType(int value) {
            this.value = value;
        }
    }

    /**
     * Callbacks for ConfirmDialog, one per button; each runs after the dialog has already been
     * dismissed.
     */
    public interface OnConfirmDialogListener {
        void onPositiveButtonClick();
        void onNegativeButtonClick();
        void onCancelButtonClick();
    }

    /**
     * Empty overload; it changes nothing on the action bar.
     */
    public void SetTitle () {

    }

    /**
     * Sets the title without appending the app name, keeping the icon, colors and home-button flag
     * from titleBarConfig.
     */
    public void SetTitle(final String text) {
        SetTitle(text, false);
    }

    /**
     * Uses the given icon, with the home button disabled and no app name appended.
     */
    public void SetTitle(final String text, final int icon) {
        SetTitle(text, icon, false);
    }

    /**
     * Starts from the default icon and colors and replaces each one that titleBarConfig holds, so
     * a new title keeps the styling applied last. The values are read back as ints because they
     * were stored as resource ids; a read failure is printed and the bar is left as it was.
     */
    public void SetTitle(final String text, boolean appendAppName) {

        try {
            int iconID = R.mipmap.tso_icon_white;
            int colorID = R.color.colorPrimary;
            int colorfontId = R.color.colorTextBGPrimary;
            boolean homeButtonEnabled = false;

            if (titleBarConfig != null) {
                if (titleBarConfig.has("icon"))
                    iconID = titleBarConfig.getInt("icon");

                if (titleBarConfig.has("color"))
                    colorID = titleBarConfig.getInt("color");

                if (titleBarConfig.has("titleColor"))
                    colorfontId = titleBarConfig.getInt("titleColor");

                if (titleBarConfig.has("homeButtonEnabled"))
                    homeButtonEnabled = titleBarConfig.getBoolean("homeButtonEnabled");
            }

            ChangeActionBar(iconID, colorID, colorfontId, text, appendAppName, homeButtonEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the four-argument overload with appendAppName false.
     */
    public void SetTitle(final String text, final int icon, boolean homeButtonEnabled) {
        SetTitle(text, icon, false, homeButtonEnabled);
    }

    /**
     * Unlike the two-argument form, the icon and home-button flag come from the caller; only the
     * bar and title colors are carried over from titleBarConfig.
     */
    public void SetTitle(final String text, final int icon, boolean appendAppName, boolean homeButtonEnabled) {
        try {
            int colorID = R.color.colorPrimary;
            int colorfontId = R.color.colorTextBGPrimary;

            if (titleBarConfig != null) {
                if (titleBarConfig.has("color"))
                    colorID = titleBarConfig.getInt("color");

                if (titleBarConfig.has("titleColor"))
                    colorfontId = titleBarConfig.getInt("titleColor");
            }

            ChangeActionBar(icon, colorID, colorfontId, text, appendAppName, homeButtonEnabled);

        } catch (Exception e) {
        }
    }

    /**
     * The title color comes before the bar color here, and the two are passed swapped into the
     * private overload's colorId, colorfontId order. For example, passing a white color id and
     * then a blue one gives a blue bar with white text. The status bar is reset to the primary
     * color first and then set to colorBarId by the private overload when an action bar exists.
     */
    public void ChangeActionBar(String text, int colorfontId, int colorBarId) {
        try {
            int icon = R.drawable.tso_icon_white;
            boolean homeButtonEnabled = false;

            ToolbarColor(R.color.colorPrimary);
            if (titleBarConfig != null) {
                if (titleBarConfig.has("icon"))
                    icon = titleBarConfig.getInt("icon");
                if (titleBarConfig.has("homeButtonEnabled"))
                    homeButtonEnabled = titleBarConfig.getBoolean("homeButtonEnabled");
            }

            ChangeActionBar(icon, colorBarId, colorfontId, text, homeButtonEnabled);
        } catch (Exception e) {
        }
    }

    /**
     * Applies all styling to the action bar and records it; without an action bar nothing changes
     * and titleBarConfig keeps its previous value.
     */
    private void ChangeActionBar(int icon, int colorId, int colorfontId, final String text, boolean homeButtonEnabled) {

        try {
            android.app.ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {
                actionBar.show();
                actionBar.setHomeButtonEnabled(homeButtonEnabled);
                actionBar.setBackgroundDrawable(new ColorDrawable(Utilities.GetColor(this, colorId)));

                actionBar.setIcon(Utilities.GetDrawable(this, icon));

                // The plain title is set first and then replaced by a Spannable copy whose
                // ForegroundColorSpan covers the whole text, which is how the title color is
                // applied.
                actionBar.setTitle(text);
                Spannable textTitle = new SpannableString(text);
                textTitle.setSpan(new ForegroundColorSpan(Utilities.GetColor(this, colorfontId)), 0, textTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(textTitle);

                // A fresh object is built each time, so it holds exactly what was just applied for
                // later SetTitle calls and onConfigurationChanged to read back.
                titleBarConfig = new JSONObject();
                titleBarConfig.put("icon", icon);
                titleBarConfig.put("color", colorId);
                titleBarConfig.put("titleColor", colorfontId);
                titleBarConfig.put("title", text);
                titleBarConfig.put("homeButtonEnabled", homeButtonEnabled);

                // The status bar follows the action bar color.
                ToolbarColor(colorId);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Recolors the bar, title and status bar while keeping the current title and icon. The title
     * is read from titleBarConfig, so an earlier styling call must have stored one; if
     * titleBarConfig is null or has no title, the exception is swallowed after the bar background
     * has already changed.
     */
    public void ChangeActionBarColor(int barColorId, int fontColorId) {
        try {
            android.app.ActionBar actionBar = this.getActionBar();
            if (actionBar != null) {

                actionBar.setBackgroundDrawable(new ColorDrawable(Utilities.GetColor(this, barColorId)));

                String text = titleBarConfig.getString("title");

                Spannable textTitle = new SpannableString(text);
                textTitle.setSpan(new ForegroundColorSpan(Utilities.GetColor(this, fontColorId)), 0, textTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                actionBar.setTitle(textTitle);

                // Only the two color keys are updated, so later SetTitle calls keep these colors.
                titleBarConfig.put("color", barColorId);
                titleBarConfig.put("titleColor", fontColorId);

                ToolbarColor(barColorId);
            }

        } catch (Exception e) {
        }
    }

    /**
     * With appendAppName set, the new text is appended to the action bar's current title, or to
     * the app name when the title is empty. For example, a current title "Orders" with text
     * "Detail" gives "Orders - Detail"; calling again with "Detail" gives "Orders - Detail -
     * Detail", because the current title already holds the earlier suffix.
     */
    private void ChangeActionBar(int icon, int colorId, int colorfontId, String text,
                                 boolean appendAppName, boolean homeButtonEnabled) {

        android.app.ActionBar actionBar = this.getActionBar();
        if (appendAppName && actionBar != null) {
            if (actionBar.getTitle() != null && actionBar.getTitle().length() > 0) {
                text = actionBar.getTitle().toString() + " - " + text;
            } else {
                text = getString(R.string.app_name) + " - " + text;
            }
        }

        ChangeActionBar(icon, colorId, colorfontId, text, homeButtonEnabled);
    }

    /**
     * Sets the ListView's height to the total height of its rows so all of them show at once
     * instead of scrolling. Every adapter row is created and measured, so the cost grows with the
     * item count.
     */
    public void setListViewHeightBasedOnChildren(ListView myListView) {
        try {
            ListAdapter listAdapter = myListView.getAdapter();
            if (listAdapter == null) {
                // pre-condition
                return;
            }

            int totalHeight = myListView.getPaddingTop() + myListView.getPaddingBottom();
            // measure(0, 0) passes an UNSPECIFIED spec of size 0 on both axes, which gives the
            // list's unconstrained width; every row is then measured against that width.
            myListView.measure(0, 0);
            int width = myListView.getMeasuredWidth();

            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, myListView);

                if (listItem != null) {

                    // Before measuring, the first row gets explicit layout params of that width
                    // with wrap_content height; each row is measured with at most that width and
                    // unbounded height.
                    if (i == 0) { // Primer elemento
                        listItem.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    totalHeight += listItem.getMeasuredHeight();
                }

            }

            ViewGroup.LayoutParams params = myListView.getLayoutParams();
            // One divider is added per item rather than per gap, plus a fixed 30 pixels. For
            // example, top and bottom padding of 10, three rows of 50 and a divider of 2 give 20 +
            // 150 = 170, plus 2 × 3 = 6, plus 30, for a height of 206.
            params.height = totalHeight + (myListView.getDividerHeight() * (listAdapter.getCount())) + 30;
            myListView.setLayoutParams(params);

            myListView.requestLayout();
        } catch (Exception ce) {
        }
    }

    // region Keyboard Methods

    protected void registerEvents() {
        try {
            // The subclass layout must contain a view with id activityRoot, and this must run
            // after setContentView; otherwise findViewById returns null and nothing is registered.
            final View activityRootView = findViewById(R.id.activityRoot);
            if (activityRootView != null) {
                activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            Rect r = new Rect();
                            activityRootView.getWindowVisibleDisplayFrame(r);

                            // The difference between the root view height and the visible window
                            // frame is the area covered by the keyboard and system bars. For
                            // example, a root of 1920 with a visible frame from 72 to 1200 gives
                            // 1920 - 1128 = 792, which is above 216, so the keyboard counts as
                            // shown.
                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            if (heightDiff > 216) { // if more than 216 pixels, its probably a keyboard...
                                // The callback fires only on a change from the previous state,
                                // because global layout events repeat many times while the state
                                // stays the same.
                                if (lastStatus != KeyboarStatus.SHOW)
                                    onKeyboardStatusChange(KeyboarStatus.SHOW);
                                lastStatus = KeyboarStatus.SHOW;
                            } else {
                                if (lastStatus != KeyboarStatus.HIDE)
                                    onKeyboardStatusChange(KeyboarStatus.HIDE);
                                lastStatus = KeyboarStatus.HIDE;
                            }
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Override point for subclasses; the base class does nothing with the keyboard state.
     */
    public void onKeyboardStatusChange(final KeyboarStatus eventData) {
    };

    /**
     * SOFT_INPUT_STATE_ALWAYS_HIDDEN applies to the whole window from now on. The hide call also
     * closes a keyboard already open for the focused view, and is skipped when no view has focus.
     */
    public void DismissKeyboard() {
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
        } catch (Exception ce) {
        }
    }

    // endregion

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the action bar from titleBarConfig after a configuration change that the
        // activity handles itself. Any missing key falls back to the default icon, the primary
        // colors, the app name as title or no home button.
        super.onConfigurationChanged(newConfig);

        try {
            int iconID = R.drawable.tso_icon_white;
            int colorID = R.color.colorPrimary;
            int colorfontId = R.color.colorTextBGPrimary;
            String title = getString(R.string.app_name);
            boolean homeButtonEnabled = false;

            if (titleBarConfig != null) {
                if (titleBarConfig.has("icon"))
                    iconID = titleBarConfig.getInt("icon");

                if (titleBarConfig.has("color"))
                    colorID = titleBarConfig.getInt("color");

                if (titleBarConfig.has("titleColor"))
                    colorfontId = titleBarConfig.getInt("titleColor");

                if (titleBarConfig.has("title"))
                    title = titleBarConfig.getString("title");

                if (titleBarConfig.has("homeButtonEnabled"))
                    homeButtonEnabled = titleBarConfig.getBoolean("homeButtonEnabled");
            }

            ChangeActionBar(iconID, colorID, colorfontId, title, homeButtonEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Pins the font scale to 1.0 so text sizes ignore the user's system font size.
     * applyOverrideConfiguration exists from API 17 and must be called before resources are first
     * used, so it runs here as the base context is attached.
     */
    @SuppressLint("NewApi")
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        try {
            Configuration override = new Configuration(newBase.getResources().getConfiguration());
            override.fontScale = 1.0f;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                applyOverrideConfiguration(override);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Locks to the current orientation through the SENSOR variants, so the device can still turn
     * 180 degrees within landscape or within portrait; any orientation other than landscape locks
     * to portrait.
     */
    public void lockScreenOrientation() {
        try {
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns to sensor-driven orientation, undoing lockScreenOrientation.
     */
    public void unlockScreenOrientation() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog built from layout_confirm with its own buttons instead of AlertDialog's. The
     * negative and positive button rows are made visible only when their labels are non-empty, and
     * the cancel label replaces the layout's text only when non-empty. No string argument may be
     * null, since length() is called on them.
     */
    public void ConfirmDialog(String title, String description, String positiveButton, String negativeButton,
                              String cancelText, final OnConfirmDialogListener listener) {
        try {
            LayoutInflater mInflater = this.getLayoutInflater();
            final View lyBar = mInflater.inflate(R.layout.layout_confirm, null);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            TextView mTxtTitle = (TextView) lyBar.findViewById(R.id.txtTitle);
            TextView mTxtDescription = (TextView) lyBar.findViewById(R.id.txtDescription);
            Button btnCancel = (Button) lyBar.findViewById(R.id.btnCancel);
            Button btnNegative = (Button) lyBar.findViewById(R.id.btnNegative);
            Button btnPositive = (Button) lyBar.findViewById(R.id.btnPositive);
            LinearLayout lyButtonNegative = (LinearLayout) lyBar.findViewById(R.id.lyButtonNegative);
            LinearLayout lyButtonPositive = (LinearLayout) lyBar.findViewById(R.id.lyButtonPositive);


            if (negativeButton.length() > 0){
                lyButtonNegative.setVisibility(View.VISIBLE);
            }

            if (positiveButton.length() > 0){
                lyButtonPositive.setVisibility(View.VISIBLE);
            }

            mTxtTitle.setText(title);
            mTxtDescription.setText(description);
            dialogBuilder.setView(lyBar);
            // The dialog is created before the listeners are attached so each click handler can
            // dismiss this exact instance.
            final AlertDialog confirmDialog = dialogBuilder.create();


            if(cancelText.length() > 0) {
                btnCancel.setText(cancelText);
            }


            // Each button dismisses the dialog first and then calls its listener method; with a
            // null listener the click only closes the dialog.
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        confirmDialog.dismiss();
                        if (listener != null) {
                            listener.onCancelButtonClick();
                        }
                    } catch (Exception e) {
                        ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onClick");
                    }
                }
            });

            btnPositive.setText(positiveButton);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        confirmDialog.dismiss();
                        if (listener != null) {
                            listener.onPositiveButtonClick();
                        }
                    } catch (Exception e) {
                        ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onClick");
                    }
                }
            });

            btnNegative.setText(negativeButton);

            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        confirmDialog.dismiss();
                        if (listener != null) {
                            listener.onNegativeButtonClick();
                        }
                    } catch (Exception e) {
                        ExceptionManager.Publish(e, this.getClass().getSimpleName(), "onClick");
                    }
                }
            });

            confirmDialog.show();
        } catch (Exception e) {
            ExceptionManager.Publish(e, this.getClass().getSimpleName(), "ConfirmDialog");
        }
    }

    /**
     * Empty hook for subclasses; nothing in this class calls it.
     */
    public void onRefresh(){

    }

    /**
     * Android calls this for every touch, key or trackball event on this activity. It is forwarded
     * to Registry, and any failure there is ignored so input handling goes on.
     */
    @Override
    public void onUserInteraction() {
        try {
            Registry registry = Registry.GetInstance();
            registry.onUserInteraction();
        } catch (Exception e) {

        }
    }

    @Override
    public void finish() {
        super.finish();
    }
}
