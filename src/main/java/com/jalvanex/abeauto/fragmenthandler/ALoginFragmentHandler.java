package com.jalvanex.abeauto.fragmenthandler;

import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.jalvanex.abeauto.activity.IBaseActivity;
import com.jalvanex.abelib.request.RequestTask;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.pelnoria.abelib.service.DownloadService;
import com.appspot.eileiquio.abe.model.UserEntity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/**
 * Class handling the login button.
 */
public abstract class ALoginFragmentHandler extends ABaseFragmentHandler {
    private static final String TAG = ALoginFragmentHandler.class.getCanonicalName();
    // Audience for GoogleAccountCredential
    private static final String AUDIENCE = "server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
    // Use to know the result of the chooseAccount dialog
    private static final int REQUEST_ACCOUNT_PICKER = 7;

    protected IBaseActivity mListener;
    private boolean mBoundDownloadService = false;
    private DownloadService mDownloadService;
    // Used to save the selected account name
    protected SharedPreferences mPreferences;

    // Listener to the downloadService. Watch if the binding process with the service was successful or not.
    private ServiceConnection mConnectionDownloadService = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DownloadService.LocalDownloadBinder binder = (DownloadService.LocalDownloadBinder) service;

            mDownloadService = binder.getService();
            // This flag gates every use of mDownloadService in onUserSigned and onStop.
            mBoundDownloadService = true;
            ABELog.d(TAG, "mConnectionDownloadService onServiceConnected download");

            // Get the user information only if we have a login
            if ( CreditManager.getInstance().isUserAuthent())
                // Get the user information once the service is bind and running
                mDownloadService.createUser(mUserCreatedListener);
        }

        public void onServiceDisconnected(ComponentName arg0) {
            ABELog.d(TAG, "mConnectionDownloadService onServiceDisconnected");
            // Cleared so the lost instance mDownloadService still points at is not used; onStop
            // still unbinds.
            mBoundDownloadService = false;
        }
    };

    /*
     * Create a new user on the server
     */
    private RequestTask.RequestTaskListener<Void> mUserCreatedListener = new RequestTask.RequestTaskListener<Void>() {

        public void onRequestStart() {
            onUserCreatedRequestStart();
        }

        public void onRequestSuccess(Void in_result) {
            ABELog.d(TAG, "mUserCreatedListener onSucess");

            // The user is downloaded only after creation succeeds; the listener is added before
            // starting so it receives the result of this download.
            mDownloadService.addGetUserListener(mDownloadUserListener);
            mDownloadService.startDownloadUser();
        }

        public void onRequestFailed(Exception in_ex) {
            onUserCreatedRequestFailed();
        }

        public void onRequestCancelled(Exception in_ex) {
            onUserCreatedRequestCancelled();
        }
    };

    /*
     * Load the information linked to the user,
     */
    private RequestTask.RequestTaskListener<UserEntity> mDownloadUserListener = new RequestTask.RequestTaskListener<UserEntity>() {

        public void onRequestStart() {
            onUserDownloadRequestStart();
        }

        public void onRequestSuccess(UserEntity in_result) {
            ABELog.d(TAG, "onRequestSuccess");
            CreditManager.getInstance().setUser(in_result);
            onUserDownloadRequestSucess();
        }

        public void onRequestCancelled(Exception in_ex) {
            onUserDownloadRequestCancelled();
            // Cancellation and failure are treated alike: the subclass is notified, then
            // CreditManager marks the load failed.
            CreditManager.getInstance().loadUserFailed();
        }

        public void onRequestFailed(Exception in_ex) {
            onUserDownloadRequestFailed();
            CreditManager.getInstance().loadUserFailed();
        }
    };

    /*
     * Get the listener activity, create the account credential if needed and load the preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ABELog.d(TAG, "onCreate");

        try {
            // Cast fails when the activity does not extend IBaseActivity; before onAttach
            // getActivity is null, which casts without error and leaves mListener null.
            mListener = (IBaseActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must extends IBaseActivity");
        }
        ABELog.d(TAG, "onCreate mListener : " + mListener);

        // The credential lives in the CreditManager singleton and is created once, so a selected
        // account survives recreating this handler.
        if (CreditManager.getInstance().getAccountCredential() == null) {
            // Google Accounts
            CreditManager.getInstance().setAccountCredential(GoogleAccountCredential.usingAudience(getApplicationContext(), AUDIENCE));
        }

        // These preferences hold the "accountName" key written by setAccountNameInPref and removed
        // by forgetAccount.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /*
     * Create a connection to the download service.
     */
    public void onStart() {
        ABELog.d(TAG, "onStart");
        Intent intentDownloadService = new Intent(getApplicationContext(), DownloadService.class);
        // Uses the application context, so unbindService in onStop must use it too. Binding is
        // asynchronous: mDownloadService stays unusable until onServiceConnected runs.
        getApplicationContext().bindService(intentDownloadService, mConnectionDownloadService, Context.BIND_AUTO_CREATE);
    }

    /**
     * Allow the user to choose an account between all the devices accounts
     */
    protected void chooseAccount() {
        ABELog.d(TAG, "startActivityForResult");

        // The picker opens only when Play services report SUCCESS and a credential exists;
        // otherwise the call does nothing.
        int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (availability == ConnectionResult.SUCCESS) {
            GoogleAccountCredential account = CreditManager.getInstance().getAccountCredential();
            if (account != null) {
                Intent intent = account.newChooseAccountIntent();
                // Started from the fragment so the result comes back to that fragment with
                // REQUEST_ACCOUNT_PICKER.
                getFragment().startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
            }
        }
    }

    /**
     * Called when the Activity resumes.
     */
    @Override
    public void onResume() {
        ABELog.d(TAG, "onResume");
        // Nothing to run only for the Fragment linked to those handler
    }

    /**
     * Called when the Activity pauses.
     */
    @Override
    public void onPause() {
        ABELog.d(TAG, "onPause");
        // Nothing to run only for the Fragment linked to those handler
    }

    /**
     * Called when the Activity is destroyed.
     */
    @Override
    public void onDestroy() {
        ABELog.d(TAG, "onDestroy");
        // Nothing to run only for the Fragment linked to those handler
    }

    /**
     * Disconnect from the download service.
     */
    public void onStop() {
        ABELog.d(TAG, "onStop");

        // unbind from the download service
        if (mBoundDownloadService) {
            // The listener is removed before unbinding so the service stops calling back into this
            // handler.
            mDownloadService.removeGetUserListener(mDownloadUserListener);
            // Reset here because onServiceDisconnected is not called after an explicit
            // unbindService.
            mBoundDownloadService = false;
        }
        // onStart bound it, whether or not the service has connected or been lost since.
        getApplicationContext().unbindService(mConnectionDownloadService);
    }

    /**
     * Handle the result of the chooseAccount dialog
     * @param requestCode : the request code which will reflect the action you want to do with the account
     * @param resultCode : code indicate if there is an error during thre process or not.
     * @param data : Intent containing the name of the account.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ABELog.d(TAG, "onActivityResult code = " + requestCode);

        switch (requestCode) {
            // Only REQUEST_ACCOUNT_PICKER is required in this login activity.
            case REQUEST_ACCOUNT_PICKER:
                ABELog.e(TAG, "onActivityResult REQUEST_ACCOUNT_PICKER data = " + data);
                // A cancelled picker returns no extras or no account name, and then nothing
                // changes.
                if (data != null && data.getExtras() != null) {
                    String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // User is authorized.
                        setAccountName(accountName);
                        // The credential gets the name before signIn starts the server requests.
                        setAccountNameInPref(accountName);
                        signIn();
                    }
                }
                break;
        }
    }

    /**
     * Set the account name to the credential manager.
     * @param in_accountName : the account name associated with the device
     */
    protected void setAccountName(String in_accountName) {
        ABELog.d(TAG, "setAccountName account name = " + in_accountName);
        CreditManager.getInstance().getAccountCredential().setSelectedAccountName(in_accountName);
    }

    // Forget the account set previously set
    protected void forgetAccount() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.remove("accountName");
        // Synchronous commit on the calling thread; the key must match the one in
        // setAccountNameInPref.
        editor.commit();

        // Needs the credential created in onCreate; the user and the activity's sign-in state are
        // reset along with it.
        CreditManager.getInstance().getAccountCredential().setSelectedAccountName(null);
        CreditManager.getInstance().setUser(null);
        mListener.onUserAuthentChange(false);
    }

    /**
     * Set the account name to a xml file which can be retrieve if the user retry to sign in.
     * @param in_accountName : the account name associated with the device
     */
    private void setAccountNameInPref(String in_accountName) {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            protected String doInBackground(String... params) {
                // commit writes to disk synchronously, so it runs on the AsyncTask's background
                // thread.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putString("accountName", params[0]);
                editor.commit();
                return null;
            }
        };
        task.execute(in_accountName);
    }

    /**
     * Called when the user finally sign in.
     */
    protected void onUserSigned() {
        ABELog.d(TAG, "onUserSigned");
        // now download data
        if (mBoundDownloadService) {
            ABELog.d(TAG, "signIn retrieved hotspot and create user");
            mDownloadService.retrieveFixedHotspotFromPrefOrNetwork();
            mDownloadService.createUser(mUserCreatedListener);
        }
    }

    /**
     * To call when you have finished to add the account to the AccountManager.
     * we take for granted the process is done correctly.
     */
    private void signIn() {
        ABELog.d(TAG, "signIn");

        // Order: the activity learns of the sign-in first, then downloads start, then the subclass
        // hook runs.
        mListener.onUserAuthentChange(true);
        onUserSigned();
        onSignIn();
    }

    protected abstract void onSignIn();
    protected abstract void onUserCreatedRequestStart();
    protected abstract void onUserCreatedRequestCancelled();
    protected abstract void onUserCreatedRequestFailed();
    protected abstract void onUserDownloadRequestStart();
    protected abstract void onUserDownloadRequestSucess();
    protected abstract void onUserDownloadRequestCancelled();
    protected abstract void onUserDownloadRequestFailed();

}
