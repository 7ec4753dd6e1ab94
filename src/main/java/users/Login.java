/*
 * Signs a driver in with a typed login and password or with an NFC tag, then opens the main
 * screen, the provisioning screen, or shows a toast. onCreate skips the form when the registry
 * already reports a session; otherwise LoadControls builds the form, fills in saved credentials
 * and fills the spinner of known logins. The sign-in button and readTag both start an
 * AsyncTask_Login. Its doInBackground returns an enumErrorCode integer, and onPostExecute switches
 * on it. The task reads the form fields and the activity's progressDialog, so the form must be
 * loaded before a task runs.
 */
package users;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.nfc.NdefMessage;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import android_serialport_api.SerialPortService;
import android_serialport_api.beSerialPort;
import android_serialport_api.processors.MDVRProcessor;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.Registry;

import gps.LocationService;
import gps.enumGPSEvent;

import java.util.ArrayList;

import main.MainActivity;

import nfc.NfcTag;

import provisioning.ProvisioningActivity;

import synchronization.MobileSync;
import synchronization.ProgressDialogSync;
import synchronization.SyncAgent;
import synchronization.Updater;
import synchronization.beRestCallResult;
import synchronization.beSyncResult;

import tracking.solutions.ptdriver.R;

import utilities.Encryption;

public class Login extends ActivityBase {

    LinearLayout layoutLogin;

    EditText tbxLogin;
    EditText tbxPassword;

    CheckBox chkSave;

    ImageView imageView1;

    /**
     * Holds the last keyboard state seen by the layout listener, so the banner animation runs only
     * when the state changes and not on every layout pass. It starts true because LoadControls
     * forces the soft keyboard hidden.
     */
    boolean keyboardHidden = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ToolbarColor(R.color.blue_tso);
        SetTitle();


        Registry registry = Registry.GetInstance();

        //Execute updater
        new Updater().Execute();

        // A non-null savedInstanceState means the activity is being recreated, so the app-wide
        // initialisation runs only on a fresh start.
        if (savedInstanceState == null)
            registry.InitializeApp(this);

        try {

            // An existing session goes straight to MainActivity, and finish removes this screen
            // from the back stack. The login layout is never inflated on this path, so the view
            // fields stay null.
            if(registry.isAuthenticated(this)){
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                setContentView(R.layout.login);
                LoadControls();
            }
        } catch (Exception ex) {

        }


    }

    /**
     * Credentials are loaded before the spinner is built, so the saved login is already in
     * tbxLogin when the spinner looks for it to preselect. The finally block hides the soft
     * keyboard and enables NFC detection even if a view lookup throws.
     */
    private void LoadControls() {

        try {

            SetTitle();

            tbxLogin = (EditText) findViewById(R.id.tbxLogin);
            tbxPassword = (EditText) findViewById(R.id.tbxPassword);

            chkSave = (CheckBox) findViewById(R.id.chkSave);
            layoutLogin = (LinearLayout) findViewById(R.id.layoutLogin);
            imageView1 = (ImageView) findViewById(R.id.imageView1);

            Button btnSiginIn = (Button) findViewById(R.id.btnSignIn);
            btnSiginIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnSignIn_OnClick();
                }
            });

            // Load credentials
            loadCredentials();


            // animate the banner and the login form when the soft keyboard is shown or hidden
            final View activityRootView = findViewById(R.id.layoutRoot);


            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {


                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        // The difference is the root height minus the visible frame height. For
                        // example, a root of 1920 with a visible frame from 0 to 1100 gives 820.
                        // That is above 145, so the keyboard counts as shown. A difference of 145
                        // or less counts as hidden.
                        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

                        boolean bKeyboardHidden = heightDiff <= 145;
                        ActionBar actionBar = getActionBar();

                        if (bKeyboardHidden != keyboardHidden) {
                            keyboardHidden = bKeyboardHidden;

                            View imgBanner = findViewById(R.id.imgBanner);
                            View layoutLogin = findViewById(R.id.layoutLogin);

                            // Keyboard hidden: the banner is reset to alpha 0 and fades in while
                            // sliding back to its rest position, the form returns to offset 0 over
                            // 700 ms, and the action bar comes back.
                            if (keyboardHidden) {
                                imageView1.setAlpha(0);

                                imageView1.animate().translationY(0).alpha(1)
                                        .setDuration(700);

                                layoutLogin.animate().translationY(0)
                                        .setDuration(700);

                                actionBar.show();
                            } else {
                                // Keyboard shown: the banner slides up by its own height while
                                // fading out, the form moves to y 10, and the action bar is hidden
                                // so the form stays in view above the keyboard.
                                imageView1.setAlpha(1);

                                imageView1.animate().translationY(-imgBanner.getHeight()).alpha(0)
                                        .setDuration(700);

                                layoutLogin.animate().y(10)
                                        .setDuration(700);

                                actionBar.hide();
                            }
                        }

                    } catch (Exception ex) {
                    }
                }
            });


            final Spinner spLogins = (Spinner) findViewById(R.id.spLogins);
            spLogins.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Choosing an entry copies it into tbxLogin, which is the field
                    // btnSignIn_OnClick reads. The index i maps into logins, which is the same
                    // list the adapter displays.
                    tbxLogin.setText(logins.get(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            // load logins
            brUsers users = new brUsers();
            // The logins list is both the adapter's data and the lookup for selection, so both
            // must stay the same list.
            logins = users.GetUsersLogins();

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, logins) {

                // Only the closed spinner's view gets the gray 18-size text. Drop-down rows use
                // the standard layout set below.
                @Override
                public View getView(int position, View convertView,
                                    ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view;

                    tv.setTextColor(getResources().getColor(R.color.gray_6a));
                    tv.setTextSize(18);
                    return view;
                }


            };

            lylogins = (LinearLayout) findViewById(R.id.lylogins);

            // Drop down layout style - list view with radio button
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spLogins.setAdapter(dataAdapter);
            if (logins.contains(tbxLogin.getText().toString())) // the saved login (loadCredentials)
                spLogins.setSelection(logins.indexOf(tbxLogin.getText().toString()));


            // With no stored logins, the spinner row is hidden and the free-text login field is
            // shown instead.
            if (logins.size() == 0) {
                lylogins.setVisibility(View.GONE);
                tbxLogin.setVisibility(View.VISIBLE);
            }

            ImageButton btnEditLogin = (ImageButton) findViewById(R.id.btnEditLogin);
            btnEditLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Switches from the spinner to free text. selectAll makes typing replace the
                    // login that is already there.
                    lylogins.setVisibility(View.GONE);
                    tbxLogin.setVisibility(View.VISIBLE);
                    tbxLogin.setFocusableInTouchMode(true);
                    tbxLogin.requestFocus();
                    tbxLogin.selectAll();
                }
            });
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
        } finally {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            setNfcDetecting(true);
        }
    }

    ArrayList<String> logins;
    LinearLayout lylogins;

    /**
     * Both fields are trimmed, and if either is then empty a warning is shown and no task starts;
     * a password of three spaces counts as empty. The token and tag are passed as empty strings
     * because this mode uses only the typed credentials.
     */
    public void btnSignIn_OnClick() {

        try {

            String login = tbxLogin.getText().toString().trim();
            String password = tbxPassword.getText().toString().trim();

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            if(login.equals("")||password.equals(""))
            {
                ShowToast("The login and password are required", ToastType.Warning);
            }else{
                new AsyncTask_Login(MobileSync.enumAuthenticationMode.USER_CREDENTIALS, login, password, "", "").execute(this);
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "btnSignIn_OnClick");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //region NFC Tag methods
    @Override
    public boolean readTag(NfcTag Tag, NdefMessage[] NdefMsg) {
        // Always returns true, including when Tag is null and when an exception is published.
        // intentProcessed is set in finally on every path.
        try {

            if(Tag==null)
            {
                //nfc reader not found or problem
                return true;
            }

            // Spaces are removed from the UID, so "AB CD" becomes "ABCD". A UID that is empty
            // after this starts no task.
            String tagUID = Tag.UniqueID.replace(" ","");

            if(!tagUID.equals(""))
                new AsyncTask_Login(MobileSync.enumAuthenticationMode.RFID_TAG, "", "", "", tagUID).execute(this);

            return true;
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "readTag");
            return true;
        }
        finally {
            intentProcessed = true;
        }
    }
    //endregion




    private class AsyncTask_Login extends AsyncTask<Context, String, Integer> {

        /**
         * Set only when a sync actually runs. It stays null when the sync agent is missing or
         * Default_Sync_Started is false.
         */
        public beSyncResult resultSync;
        ProgressDialogSync progressDialogSync;
        private String serverMessage = "";
        /**
         * True when the login is not yet stored on the device. deviceFirstSync is then true only
         * if no users are stored at all. Both are passed to the remote authentication.
         */
        boolean userFirstSync = false;
        boolean deviceFirstSync = false;

        private beUser user = null;

        String login = "";
        String pwd = "";
        String token = "";
        String tagUID = "";

        MobileSync.enumAuthenticationMode authenticationMode;

        /**
         * Each argument is trimmed here, so none of them may be null. Callers pass "" for
         * credentials a mode does not use.
         */
        public AsyncTask_Login(MobileSync.enumAuthenticationMode authenticationMode, String dbLogin, String pwd, String token, String tagUID) {
            super();
            this.authenticationMode = authenticationMode;
            this.login = dbLogin.trim();
            this.pwd = pwd.trim();
            this.token = token.trim();
            this.tagUID = tagUID.trim();
        }

        @Override
        protected void onPreExecute() {
            // The shared progressDialog is shown before the background work and is dismissed in
            // onPostExecute's finally block, whatever the outcome.
            progressDialog = ProgressDialog.show(Login.this, getString(R.string.login_signin), getString(R.string.login_signin_msg), true);
        }

        @Override
        protected Integer doInBackground(Context... params) {

            // UNDEFINED is returned when no branch sets another code, for example when remote
            // authentication fails with an empty server message.
            int response = beRestCallResult.enumErrorCode.UNDEFINED.getValue();


            try {

                brUsers brUsers = new brUsers();

                String login = this.login;
                String password = this.pwd;

                Encryption encryptMe = new Encryption();
                // The password is encrypted once, and the encrypted form is what both the local
                // check and the remote calls receive.
                String sEncryptPwd = encryptMe.Encrypt(password);

                String sDatabaseName = "";
                // A prefix before a colon selects a database. "acme:jdoe" gives database "acme"
                // and login "jdoe". Only the first two parts are used, so "a:b:c" gives login "b".
                // "acme:" splits into a single part, so reading splits[1] throws and the result is
                // LOGIN_EXCEPTION.
                if (login.contains(":")) {

                    String[] splits = login.split(":");
                    sDatabaseName = splits[0];
                    login = splits[1];
                }

                {

                    // A "prov" or "provisioning" prefix, in any case, goes to provisioning
                    // authentication. Success returns PROVISIONING without creating a user. The
                    // prefix is non-empty here, so the call always receives "prefix:login".
                    if ((sDatabaseName.toLowerCase().equals("prov")) || (sDatabaseName.toLowerCase().equals("provisioning"))) {
                        MobileSync mobileSync = new MobileSync();
                        beSyncResult result = mobileSync.AuthenticateForProvisioning(sDatabaseName.equals("") ? login : sDatabaseName + ":" + login, sEncryptPwd);

                        if (result.Result == beSyncResult.enumSyncResult.OK)
                            response = beRestCallResult.enumErrorCode.PROVISIONING.getValue();
                        else if (!result.ServerMessage.equals(""))
                        {
                            response = beRestCallResult.enumErrorCode.SERVERMESSAGE.getValue();
                            serverMessage = result.ServerMessage;
                        }
                        else
                            response = beRestCallResult.enumErrorCode.UNDEFINED.getValue();
                    }
                    else {

                        //try to authenticate locally
                        if (sDatabaseName.equals(""))
                            user = brUsers.ValidateUserLocally(this.authenticationMode, login, sEncryptPwd, token, tagUID, true);

                        if(user==null) {

                            userFirstSync = !brUsers.ExistsUser(login);
                            deviceFirstSync = false;

                            if (userFirstSync)
                                deviceFirstSync = !brUsers.ExistsUsers();


                            //Not authenticate locally try to authenticate with the central
                            MobileSync mobileSync = new MobileSync();
                            // The database prefix is put back in front of the login for the
                            // server, so "acme:jdoe" is sent whole while local lookups use "jdoe".
                            beSyncResult result = mobileSync.AuthenticateRemotely(sDatabaseName.equals("") ? login : sDatabaseName + ":" + login, sEncryptPwd, userFirstSync, deviceFirstSync);

                            if (result.Result == beSyncResult.enumSyncResult.OK) {

                                // Called with UserID -1 and the login, so the user is found by
                                // login here. After a successful remote check, ValidateUserLocally
                                // runs again against the updated local data, and its last argument
                                // is true only when there was no prefix.
                                brUsers.UpdateUserForceOnline(-1, login, false);

                                //Verify again
                                user = brUsers.ValidateUserLocally(this.authenticationMode, login, sEncryptPwd, token, tagUID, sDatabaseName.equals(""));
                            }
                            else if (!result.ServerMessage.equals(""))
                            {
                                // When remote authentication fails with an empty message, response
                                // keeps its earlier value, UNDEFINED.
                                response = beRestCallResult.enumErrorCode.SERVERMESSAGE.getValue();
                                serverMessage = result.ServerMessage;
                            }


                        }

                        // beUser defaults UserID to -1, so -1 is treated the same as no user
                        // found.
                        if (user != null && user.UserID != -1)
                        {
                            Registry registry = Registry.GetInstance();
                            // A unit id of -1 means no unit is assigned. The user is updated by id
                            // with the flag set to true, and the result is UNIT_NOT_ASSIGNED.
                            if (registry.GetUnitID() == -1)
                            {
                                brUsers.UpdateUserForceOnline(user.UserID, "", true);
                                response = beRestCallResult.enumErrorCode.UNIT_NOT_ASSIGNED.getValue();

                            }
                            else
                            {
                                // stays SYNC_PENDING unless the sync agent exists and the sync succeeded
                                response = beRestCallResult.enumErrorCode.SYNC_PENDING.getValue();
                                SyncAgent syncAgent = SyncAgent.GetInstance();
                                if(syncAgent!=null)
                                {
                                    // The agent's UserID is set before any sync so that the sync
                                    // runs for this user.
                                    syncAgent.UserID = user.UserID;

                                    if (LocationService.Settings.Default_Sync_Started)
                                    {
                                        // On a user's first sync, the sign-in dialog is swapped
                                        // for a ProgressDialogSync that is wired as the agent's
                                        // progress callback, and SyncNow blocks until the sync
                                        // finishes. Otherwise the sync starts on its own thread
                                        // and success is recorded at once.
                                        if (userFirstSync)
                                        {
                                            if (Looper.myLooper() == null) Looper.prepare(); // the pool thread may already have one from an earlier sign-in

                                            progressDialog.dismiss();
                                            progressDialogSync = ProgressDialogSync.show(Login.this, getString(R.string.downloading_initial_info));
                                            syncAgent.syncProgressCallback = progressDialogSync;


                                            resultSync = syncAgent.SyncNow(userFirstSync);
                                        }
                                        else
                                        {
                                            syncAgent.SyncNowInThread();
                                            resultSync = new beSyncResult();
                                            resultSync.Result = beSyncResult.enumSyncResult.OK;
                                        }
                                    }

                                    // Only an OK sync result turns the response into OK. A null
                                    // result, as when Default_Sync_Started is false, leaves
                                    // SYNC_PENDING with an empty server message.
                                    if(resultSync == null || resultSync.Result != beSyncResult.enumSyncResult.OK)
                                        serverMessage = resultSync != null ? resultSync.ServerMessage : "";
                                    else
                                        response = beRestCallResult.enumErrorCode.OK.getValue();


                                }
                                else
                                {
                                    // With no sync agent the response stays SYNC_PENDING.
                                    serverMessage = "";
                                }
                            }
                        }
                    }
                }



            } catch (Exception ex) {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "doInBackground");
                // onProgressUpdate only calls super, so this update has no visible effect.
                publishProgress(new String[]{"MSG", "10"});
                response = beRestCallResult.enumErrorCode.LOGIN_EXCEPTION.getValue();
            }
            return response;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            try {
                super.onProgressUpdate(progress);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {

            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            try
            {
                super.onPostExecute(result);
                // The integer from doInBackground is mapped back to the enum so the switch can
                // name the cases.
                beRestCallResult.enumErrorCode response = beRestCallResult.enumErrorCode.fromInteger(result);

                Registry registry = Registry.GetInstance();

                switch (response)
                {
                    case OK:
                    {
                        // SaveCredentials reads the checkbox and fields before finish closes the
                        // screen. The login event is generated now if LocationService is running;
                        // otherwise it is stored in Temp_GpsEvent for later.
                        SaveCredentials();
                        registry.LoggedIn(user.UserID, user.CompanyID, user.DriverID, user.Token, Login.this);

                        //Generate login event
                        if (LocationService.GetInstance() != null)
                        {
                            //Generate First Login Event
                            LocationService.GetInstance().GenerateEvent(enumGPSEvent.LOGIN, null);
                        }
                        else
                        {
                            LocationService.Temp_GpsEvent = enumGPSEvent.LOGIN;
                        }

                        Intent intent = new Intent(Login.this, MainActivity.class);
                        // MainActivity is started with request code 10, and this activity finishes
                        // straight away.
                        startActivityForResult(intent, 10);

                        finish();
                    }
                    break;
                    case SERVERMESSAGE:
                    {
                        ShowToast(serverMessage,ToastType.Warning);
                    }
                    break;
                    case PROVISIONING:
                    {
                        // The fields are cleared before provisioning opens. This activity is not
                        // finished, so Back returns to an empty form.
                        tbxLogin.setText("");
                        tbxPassword.setText("");

                        Intent intent = new Intent(Login.this, ProvisioningActivity.class);
                        startActivity(intent);
                    }
                    break;
                    // Connection and request failures end silently; only the dialogs are
                    // dismissed.
                    case CONNECTION_ERROR:
                    case CONNECTION_DISABLED:
                    case REQUEST_EXCEPTION:
                    case RESPONSE_INVALID:
                        break;
                    default:
                        // Any other code, such as SYNC_PENDING, UNDEFINED or LOGIN_EXCEPTION,
                        // lands here. Only UNIT_NOT_ASSIGNED refreshes the title and shows an
                        // error toast.
                        if (result == beRestCallResult.enumErrorCode.UNIT_NOT_ASSIGNED.getValue())
                        {
                            SetTitle();
                            String value = registry.getString(R.string.unit_info_error);
                            ShowToast(value,ToastType.Error);
                        }
                        break;
                }
            }
            catch (Exception ex)
            {
                ExceptionManager.Publish(ex, getClass().getSimpleName(), "onPostExecute");
            }
            finally
            {
                // Both dialogs are dismissed on every path. The sync dialog exists only if a
                // first-user sync ran.
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (progressDialogSync != null)
                    progressDialogSync.dismiss();
            }


        }
    }

    /**
     * When the box is checked, the field text is stored as it is, before trimming, under "login"
     * and "pwd" in the "TSOPTDriver" preferences. When it is unchecked, both keys are removed.
     * apply writes asynchronously.
     */
    private void SaveCredentials()
    {
        try
        {
            Registry registry = Registry.GetInstance();

            SharedPreferences sharedPreferences = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor           = sharedPreferences.edit();
            if ( chkSave.isChecked() )
            {
                editor.putString( "login", tbxLogin.getText().toString() );
                editor.putString( "pwd", tbxPassword.getText().toString() );
                editor.apply();
            }
            else
            {
                editor.remove("login");
                editor.remove("pwd");
                editor.apply();
            }
        }
        catch ( Exception ex )
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "SaveCredentials");
        }
    }

    /**
     * Only the "login" key decides whether saved credentials exist. The checkbox mirrors that, so
     * the next SaveCredentials keeps them unless the user clears it.
     */
    private void loadCredentials()
    {
        try
        {
            Registry registry = Registry.GetInstance();


            SharedPreferences preferences = registry.getSharedPreferences("TSOPTDriver", Context.MODE_PRIVATE);
            if ( preferences.contains("login") )
            {
                tbxLogin.setText(preferences.getString("login", ""));
                tbxPassword.setText(preferences.getString("pwd", ""));

                chkSave.setChecked(true);
            }
            else
            {
                chkSave.setChecked(false);
            }

        }
        catch ( Exception ex )
        {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "loadCredentials");
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void SetTitle() {
        try {
            Registry registry = Registry.GetInstance();
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String tittle = getString(R.string.app_name)
                    + " - V "
                    + versionName
                    + " ("
                    + registry
                    .GetAttributeAsString("DeviceID") + ")";

            SetTitle(tittle);

        } catch (Exception ignored) {

        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are handed to the registry, which receives this activity as context.
        Registry registry = Registry.GetInstance();
        registry.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }


    /**
     * Key releases are passed to the MDVR processor when the serial port service has an "MDVR"
     * port with a live instance. The cast assumes that port's coreSerialPort is an MDVRProcessor.
     * The key is always passed on to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        try {

            SerialPortService serialPortService = SerialPortService.GetInstance();

            if (serialPortService != null)
            {

                beSerialPort serialPortRef = serialPortService.GetSerialPort("MDVR");
                if (serialPortRef != null && serialPortRef.Instance != null) {

                    MDVRProcessor processor = (MDVRProcessor) serialPortRef.Instance.coreSerialPort;
                    processor.KeyMapping(keyCode);
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is empty.
        return true;
    }
}
