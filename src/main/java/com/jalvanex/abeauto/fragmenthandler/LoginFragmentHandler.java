/*
 * Drives the login screen through a LoginAdapter whose loading flags and account name the login
 * fragment shows, keeping them in step with account state. onCreate fills the adapter from
 * CreditManager and then resolves the account. It does so either at once from the selected
 * credential or through a background read of the saved account name. A start-button press is
 * remembered in wasStartButtonClicked, so that if the user must first pick an account, the later
 * onSignIn opens the main screen. The user creation and download callbacks toggle the adapter's
 * loading flag around each request.
 */
package com.jalvanex.abeauto.fragmenthandler;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abeauto.adapters.LoginAdapter;
import com.jalvanex.abeauto.fragment.FragmentLoginContainer;
import com.jalvanex.abeauto.fragment.IBaseFragment;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class LoginFragmentHandler extends
        ALoginFragmentHandler implements
        FragmentLoginContainer.FragmentLoginContainer_EventListener {

    private static final String TAG = LoginFragmentHandler.class.getCanonicalName();

    /**
     * Set by onStartButtonClicked and cleared by launchAbe, so only a sign-in that follows a start
     * press opens the main screen.
     */
    private boolean wasStartButtonClicked;
    private LoginAdapter mLoginAdapter;

    private FragmentLoginContainer mFragment;

    public LoginFragmentHandler() {
        super();
        wasStartButtonClicked = false;
    }

    @Override
    protected IBaseFragment instantiateFragment() {
        ABELog.d(TAG, "instantiateFragment");
        mFragment = new FragmentLoginContainer();
        return mFragment;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * Called when authentication changes; with no credential the name is cleared, but the loading
     * flag is left as it was.
     */
    public void onUserAuthentChange() {
        ABELog.d(TAG, "onUserAuthentChange");
        if (CreditManager.getInstance().getAccountCredential() != null) {
            mLoginAdapter.isLoadingUserAuthent = false;
            mLoginAdapter.mUserName = CreditManager
                    .getInstance().getAccountCredential().getSelectedAccountName();
            ABELog.d(TAG, "onUserAuthentChange change name");
        } else {
            mLoginAdapter.mUserName = null;
        }
        // One notification covers both branches.
        mLoginAdapter.notifyChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ABELog.d(TAG, "onCreate");

        mLoginAdapter = new LoginAdapter();
        // An already authenticated user skips both loading states, so the fragment shows the name
        // right away.
        if (CreditManager.getInstance().isUserAuthent()) {
            mLoginAdapter.isLoadingGetUser = false;
            mLoginAdapter.isLoadingUserAuthent = false;
            mLoginAdapter.mUserName = CreditManager
            .getInstance().getAccountCredential().getSelectedAccountName();
        }
        // When a credential with a selected account exists, this only reassigns the name;
        // otherwise it starts the background read.
        getAccountFromPref(getApplicationContext());
    }

    @Override
    public void onInitFragment(Fragment fragment) {
        ABELog.d(TAG, "onInitFragment");

        if (fragment instanceof FragmentLoginContainer) {
            ((FragmentLoginContainer) fragment).setAdapter(mLoginAdapter);
        }
    }

    @Override
    public void onResume() {
        // Checked on every resume: the four listed statuses show the Play services error dialog
        // over the activity with request code 0, while SUCCESS and any other status do nothing.
        final int playServicesStatus = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(getApplicationContext());
        ABELog.d(TAG, "onResume isGooglePlayServicesAvailable :"
                + playServicesStatus);

        switch (playServicesStatus) {
            case ConnectionResult.SUCCESS:
                break;
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_INVALID:
                GooglePlayServicesUtil.getErrorDialog(playServicesStatus,
                        getActivity(), 0).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    private void getAccountFromPref(Context ctx) {
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                ABELog.d(TAG, "getAccountFromPref background");
                return mPreferences.getString("accountName", null);
            }

            @Override
            protected void onPostExecute(String result) {
                ABELog.d(TAG, "onPostExecute get account name = " + result);
                // The loading state ends whatever was found, so the fragment stops waiting even
                // when no name was saved.
                mLoginAdapter.isLoadingUserAuthent = false;
                mLoginAdapter.notifyChanged();
                if (result != null) {
                    setAccountName(result);
                    mLoginAdapter.mUserName = result;
                    mLoginAdapter.notifyChanged();

                    // A stored name counts as a sign-in: onSignIn opens the main screen if the
                    // start button was pressed in the meantime.
                    onUserSigned();
                    onSignIn();
                }
                // The listener is told to refresh its panel in both outcomes, found or not.
                mListener.updateLeftPanelContent();
                super.onPostExecute(result);
            }
        };

        final GoogleAccountCredential account = CreditManager.getInstance()
                .getAccountCredential();

        // A credential with a selected account means no read is needed; otherwise the saved name
        // is fetched, and the fragment shows a loading state until onPostExecute clears it.
        if (account != null
                && account.getSelectedAccount() != null) {
            mLoginAdapter.isLoadingUserAuthent = false;
            mLoginAdapter.mUserName = CreditManager
            .getInstance().getAccountCredential().getSelectedAccountName();
        } else {
            task.execute();
            ABELog.d(TAG, "getAccountFromPref isLoadingUserAuthent is true");
            mLoginAdapter.isLoadingUserAuthent = true;
            mLoginAdapter.notifyChanged();
        }
    }

    @Override
    protected void onSignIn() {
        ABELog.d(TAG, "onSignIn");
        ABELog.d(TAG, "onSignIn wasStartButtonClicked = "
                + wasStartButtonClicked);
        if (wasStartButtonClicked) {
            launchAbe();
        }
    }

    private void launchAbe() {
        ABELog.d(TAG, "launchAbe");
        final Intent intent = new Intent(getApplicationContext(),
                HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("menu_id", "abe");
        getApplicationContext().startActivity(intent);
        // Reset after launching, so a later sign-in does not open the screen a second time.
        wasStartButtonClicked = false;
    }

    /**
     * interface {@link FragmentLoginContainer.FragmentLoginContainer_EventListener}
     */
    @Override
    public void onAuthentClicked() {
        chooseAccount();
    }

    @Override
    public void onStartButtonClicked() {
        ABELog.d(TAG, "onStartButtonClicked");
        wasStartButtonClicked = true;
        // Signed-in users go straight through; others pick an account first, and the flag set
        // above lets onSignIn finish the launch.
        if (CreditManager.getInstance().isUserAuthent()) {
            launchAbe();
        } else {
            chooseAccount();
        }
    }

    @Override
    protected void onUserCreatedRequestStart() {
        // Start callbacks set the flag only when it is clear and end callbacks clear it only when
        // it is set, so notifyChanged fires only on a real change. The create and download
        // requests share this one flag.
        if (mLoginAdapter.isLoadingGetUser == false) {
            ABELog.d(TAG, " mUserCreatedListener onRequestStart");
            mLoginAdapter.isLoadingGetUser = true;
            mLoginAdapter.notifyChanged();
        }
    }

    @Override
    protected void onUserCreatedRequestFailed() {
        if (mLoginAdapter.isLoadingGetUser) {
            mLoginAdapter.isLoadingGetUser = false;
            mLoginAdapter.notifyChanged();
        }
    }

    @Override
    protected void onUserCreatedRequestCancelled() {
        if (mLoginAdapter.isLoadingGetUser) {
            mLoginAdapter.isLoadingGetUser = false;
            mLoginAdapter.notifyChanged();
        }
    }

    @Override
    protected void onUserDownloadRequestStart() {
        if (mLoginAdapter.isLoadingGetUser == false) {
            ABELog.d(TAG, "onRequestStart");
            mLoginAdapter.isLoadingGetUser = true;
            mLoginAdapter.notifyChanged();
        }
    }

    @Override
    protected void onUserDownloadRequestSucess() {
        if (mLoginAdapter.isLoadingGetUser) {
            mLoginAdapter.isLoadingGetUser = false;
            mLoginAdapter.notifyChanged();
        }
    }

    @Override
    protected void onUserDownloadRequestCancelled() {
        if (mLoginAdapter.isLoadingGetUser) {
            mLoginAdapter.isLoadingGetUser = false;
            mLoginAdapter.notifyChanged();
        }
    }

    @Override
    protected void onUserDownloadRequestFailed() {
        if (mLoginAdapter.isLoadingGetUser) {
            mLoginAdapter.isLoadingGetUser = false;
            mLoginAdapter.notifyChanged();
        }
    }
}
