/*
 * Connects the user screen to the download service and to CreditManager. The service is bound in
 * onStart and unbound in onStop. Once connected, the handler registers its request listener and
 * starts a user download, handing the result or failure to CreditManager. It is a CreditManager
 * listener from onCreate to onDestroy, forwarding obtained-user and failure callbacks to the
 * fragment. Nickname edits from the fragment go to the service only while it is connected.
 */
package com.jalvanex.abeauto.fragmenthandler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.jalvanex.abeauto.fragment.FragmentUserContainer;
import com.jalvanex.abeauto.fragment.IBaseFragment;
import com.jalvanex.abelib.request.RequestTask;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.pelnoria.abelib.service.DownloadService;
import com.appspot.eileiquio.abe.model.UserEntity;

public class UserFragmentHandler extends ABaseFragmentHandler implements
        FragmentUserContainer.UserFragment_EventListener, CreditManager.CreditManagerListener {

    private static final String TAG = UserFragmentHandler.class.getCanonicalName();

    private FragmentUserContainer mFragment;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; outside
     * onServiceConnected it guards every use of mDownloadService.
     */
    private boolean mBoundDownloadService = false;
    private DownloadService mDownloadService;

    public UserFragmentHandler() {

    }

    @Override
    protected IBaseFragment instantiateFragment() {
        mFragment = new FragmentUserContainer();
        return mFragment;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and removed in onDestroy, so CreditManager callbacks reach this handler
        // for the whole span between the two.
        CreditManager.getInstance().addListener(this);

    }

    @Override
    public void onInitFragment(Fragment fragment) {

    }

    @Override
    public void onStart() {
        Intent intentDownloadService = new Intent(getApplicationContext(), DownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection arrives later through the
        // callback, and mDownloadService is unusable until then.
        getApplicationContext().bindService(intentDownloadService, mConnectionDownloadService,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Unbinds what onStart bound, whether or not the service has connected since; the listener is
     * removed only from a connected service.
     */
    @Override
    public void onStop() {
        if (mBoundDownloadService) {
            mDownloadService.removeGetUserListener(mDownloadUserListener);
            mBoundDownloadService = false;
        }
        getApplicationContext().unbindService(mConnectionDownloadService);
    }

    @Override
    public void onDestroy() {
        CreditManager.getInstance().removeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * download service
     */
    private ServiceConnection mConnectionDownloadService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {

            // The cast holds only for the service's in-process local binder.
            DownloadService.LocalDownloadBinder binder = (DownloadService.LocalDownloadBinder) service;
            mDownloadService = binder.getService();
            mBoundDownloadService = true;
            ABELog.d(TAG, "onServiceConnected download");
            // The listener is added before the download starts, so none of that download's
            // callbacks can arrive unheard.
            mDownloadService.addGetUserListener(mDownloadUserListener);
            mDownloadService.startDownloadUser();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, so onStop skips the listener removal and nickname updates
            // are dropped until a new connection arrives.
            mBoundDownloadService = false;
        }
    };

    private RequestTask.RequestTaskListener<UserEntity> mDownloadUserListener = new RequestTask.RequestTaskListener<UserEntity>() {

        @Override
        public void onRequestStart() {

        }

        @Override
        public void onRequestSuccess(UserEntity result) {
            ABELog.d(TAG, "onRequestSuccess");
            // The downloaded user is handed to CreditManager instead of going to the fragment
            // directly.
            CreditManager.getInstance().setUser(result);

        }

        @Override
        public void onRequestCancelled(Exception e) {

            // A cancellation is reported to CreditManager the same way as a failure.
            CreditManager.getInstance().loadUserFailed();
        }

        @Override
        public void onRequestFailed(Exception e) {
            CreditManager.getInstance().loadUserFailed();
        }
    };

    @Override
    public void onUserObtained(UserEntity user) {
        mFragment.onUserObtained(user);
    }

    @Override
    public void onUserObtainedFailed() {
        mFragment.onUserObtainedFailed();
    }

    @Override
    public void updateUserNickname(String nickname) {
        // With no connected service, the nickname change is dropped without notice.
        if (mBoundDownloadService) {
            mDownloadService.updateUserNickname(nickname);
        }
    }
}
