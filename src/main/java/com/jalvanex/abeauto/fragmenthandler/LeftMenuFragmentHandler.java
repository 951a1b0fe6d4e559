/*
 * Builds and refreshes the side-menu entries and turns taps on them into navigation. The entries
 * live in one ArrayList owned by the handler, which onCreate wraps in a LeftMenuAdapter. Every
 * refresh goes through Observer.onChanged to update, whether it starts from onCreate, from
 * setAdapter or from a notifyChanged on the registered LMenuAdapter. update pushes the login state
 * to the adapter and then rebuilds the list from two facts: whether AbeService is running and
 * whether the user is authenticated. onItemClick maps an entry's position to a HomeActivity
 * screen, an account action or the upgrade screen. Refreshes that arrive before onCreate only log,
 * because the adapter does not exist yet.
 */
package com.jalvanex.abeauto.fragmenthandler;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.jalvanex.abeauto.activity.HomeActivity;
import com.jalvanex.abeauto.activity.UpgradeActivity;
import com.jalvanex.abeauto.fragment.IBaseFragment;
import com.jalvanex.abeauto.fragment.LeftMenuListFragment;
import com.jalvanex.abelib.adapter.LeftMenuAdapter;
import com.jalvanex.abelib.adapter.SampleItem;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.pelnoria.abelib.service.AbeService;

import dgirard.radar.R;

import java.util.ArrayList;
import java.util.List;

public class LeftMenuFragmentHandler extends ALoginFragmentHandler implements
        LeftMenuListFragment.LeftMenuListFragment_EventListener {

    private static final String                                       TAG    = LeftMenuFragmentHandler.class
            .getCanonicalName();

    /**
     * Created once in the constructor and never reassigned; updateLeftPanelContent clears and
     * refills this same instance, which is the one handed to LeftMenuAdapter in onCreate.
     */
    private List<SampleItem>                                          mLeftPanelItemList;
    private LeftMenuListFragment                                      mFragment;
    private LeftMenuAdapter                                           mLeftMenuAdapter;
    /**
     * Optional outside trigger set through setAdapter: a notifyChanged on it reaches mObserver and
     * rebuilds the menu, and onDestroy unregisters from it.
     */
    private LMenuAdapter                                              mAdapter;

    private LeftMenuFragmentHandler_EventListener                     mListener;
    /**
     * A single observer instance, so the object registered with mAdapter is the same one onDestroy
     * later unregisters.
     */
    private Observer                                                  mObserver;

    public LeftMenuFragmentHandler() {
        mObserver = new Observer();
        mLeftPanelItemList = new ArrayList<SampleItem>();
    }

    public interface LeftMenuFragmentHandler_EventListener {
        public void rateAbeAuto();

        public boolean onDisconnectDoesGoToLogin();
    }

    /**
     * Reads the authentication state at call time rather than caching it, so each refresh reflects
     * CreditManager's current answer; until onCreate has created mLeftMenuAdapter it does nothing
     * but log.
     */
    private void update() {
        final boolean isAuthent = CreditManager.getInstance().isUserAuthent();
        ABELog.d(TAG, "update isAuthent : " + isAuthent + ", this :" + this);
        if (mLeftMenuAdapter != null) {
            mLeftMenuAdapter.setUserAuthentState(isAuthent);
            mLeftMenuAdapter.notifyDataSetChanged();
            // The list is rebuilt only after the adapter has the new login state, and
            // updateLeftPanelContent notifies the adapter again once the entries have changed.
            updateLeftPanelContent();
        } else {
            ABELog.d(TAG, "update mLeftMenuAdapter is NULL");
        }
    }

    /**
     * Registers the handler's observer on the given adapter, then forces an immediate refresh so
     * the menu matches current state without waiting for the first notifyChanged.
     */
    public void setAdapter(LMenuAdapter adapter) {
        mAdapter = adapter;
        try {
            mAdapter.registerObserver(mObserver);
        } catch (Exception e) {
            // observer already registered or no adapter given
        }
        // Runs whether or not registration threw, so a repeated call or a null adapter still
        // triggers a refresh.
        mObserver.onChanged();
    }

    @Override
    protected IBaseFragment instantiateFragment() {
        mFragment = new LeftMenuListFragment();
        return mFragment;
    }

    @Override
    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ABELog.d(TAG, "onCreate");
        try {
            // The hosting activity must implement the listener interface; a failed cast is
            // rethrown with a descriptive message instead of the bare cast error.
            mListener = (LeftMenuFragmentHandler_EventListener) getActivity();
        } catch (final ClassCastException e) {
            throw new ClassCastException(ABaseFragmentHandler.class
                    .getCanonicalName()
                    + " must extends "
                    + getClass().getCanonicalName() + "_EventListener");
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Created here rather than in the constructor because it needs the application context;
        // from now on update can refresh it.
        mLeftMenuAdapter = new LeftMenuAdapter(getApplicationContext(), mLeftPanelItemList);

        // First real population of the menu, since every earlier update call only logged while
        // mLeftMenuAdapter was null.
        mObserver.onChanged();
    }

    @Override
    public void onInitFragment(Fragment fragment) {
        // Only a LeftMenuListFragment receives the adapter; any other fragment type is ignored.
        if (fragment instanceof LeftMenuListFragment) {
            ((LeftMenuListFragment) fragment).setAdapter(mLeftMenuAdapter);
        }
    }

    @Override
    public void onDestroy() {
        if (null != mAdapter) {
            // Detached before the superclass teardown, so later notifyChanged calls on mAdapter no
            // longer reach this handler.
            mAdapter.unregisterObserver(mObserver);
        }
        super.onDestroy();
    }

    /**
     * Empty subclass used only as a typed notification source: observers registered on it are told
     * to refresh when notifyChanged is called.
     */
    public static class LMenuAdapter extends DataSetObservable {

    }

    /**
     * Bridges DataSetObservable notifications to update; setAdapter and onCreate also call its
     * onChanged directly to force a refresh.
     */
    private class Observer extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            update();
        }
    }

    /**
     * Always produces five entries in two sections, and each entry's first constructor argument
     * matches one case of onItemClick. Example: with the service running and the user signed out,
     * the entries carry 1, 2, 3, 5 and 6.
     */
    private void updateLeftPanelContent() {
        final boolean isAbeRunning = isAbeServiceRunning();
        ABELog.d(TAG, "updateLeftPanelContent isAbeRunning:" + isAbeRunning);

        SampleItem.SampleSection sectionOne = new SampleItem.SampleSection(0, getApplicationContext().getString(
                R.string.section_one));
        SampleItem.SampleSection sectionTwo = new SampleItem.SampleSection(1, getApplicationContext().getString(
                R.string.section_two));

        // Cleared before refilling, so repeated refreshes replace the entries instead of appending
        // duplicates.
        mLeftPanelItemList.clear();
        // The first entry switches between return-to-drive (1) and start (0); onItemClick sends
        // both to the same screen.
        if (isAbeRunning) {
            mLeftPanelItemList.add(new SampleItem(1, getApplicationContext().getString(
                    R.string.return_drive_left_menu_entry), android.R.drawable.ic_menu_edit,
                    sectionOne, false));
        } else {
            mLeftPanelItemList.add(new SampleItem(0, getApplicationContext().getString(
                    R.string.start_left_menu_entry), android.R.drawable.ic_dialog_map,
                    sectionOne, false));
        }
        mLeftPanelItemList.add(new SampleItem(2, getApplicationContext().getString(
            R.string.your_alerts_left_menu_entry), android.R.drawable.ic_menu_edit,
            sectionOne));
        mLeftPanelItemList.add(new SampleItem(3, getApplicationContext().getString(
                R.string.your_profil_left_menu_entry), android.R.drawable.ic_menu_edit,
                sectionTwo));

        final boolean isUserAuthent = CreditManager.getInstance().isUserAuthent();
        ABELog.d(TAG, "updateLeftPanelContent isUserAuthent:" + isUserAuthent);
        // The login state chooses disconnect (4) or connect (5) as the second entry of the second
        // section.
        if (isUserAuthent) {
            mLeftPanelItemList.add(new SampleItem(4, getApplicationContext().getString(
                    R.string.disconnect_left_menu_entry), android.R.drawable.ic_menu_edit,
                    sectionTwo, false));
        } else {
            mLeftPanelItemList.add(new SampleItem(5, getApplicationContext().getString(
                    R.string.connect_left_menu_entry), android.R.drawable.ic_menu_edit,
                    sectionTwo, false));
        }

        mLeftPanelItemList.add(new SampleItem(6, getApplicationContext().getString(
                R.string.menu_upgrade), android.R.drawable.ic_menu_edit, sectionTwo, false));

        if (mLeftMenuAdapter != null) {
            mLeftMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Scans every running service with no cap on the count, comparing each component's class name
     * with AbeService; returns false when none matches.
     */
    private boolean isAbeServiceRunning() {
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (AbeService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(SampleItem item) {
        // Cases follow the numbers assigned in updateLeftPanelContent; any unknown position falls
        // to default and does nothing.
        switch (item.position) {
        case 0:
            switchToABEautoFragment();
            break;
        case 1:
            switchToABEautoFragment();
            break;
        case 2:
            switchToAlertMainFragment();
            break;
        case 3:
            switchToUserFragment();
            break;
        case 4:
            // The account is forgotten first; moving to the login screen happens only when the
            // hosting activity's listener asks for it.
            forgetAccount();
            if (null != mListener) {
                if (mListener.onDisconnectDoesGoToLogin()) {
                    switchToLoginFragment();
                }
            }
            break;
        case 5:
            connectUser();
            break;
        case 6:
            Intent intentUpgrade = new Intent(getApplicationContext(), UpgradeActivity.class);
            // The activity is started from the application context, which has no task of its own,
            // so FLAG_ACTIVITY_NEW_TASK is required.
            intentUpgrade.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(intentUpgrade);
            break;
        case 7:
            mListener.rateAbeAuto();
            break;
        default:
            break;
        }

    }

    private void connectUser() {
        chooseAccount();
    }

    @SuppressWarnings("unused")
    private void shareAbe() {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getApplicationContext().getString(R.string.share_message));
        share.putExtra(Intent.EXTRA_SUBJECT,
                getApplicationContext().getString(R.string.share_subject));

        final Intent chooser = Intent.createChooser(share,
                getApplicationContext().getString(R.string.share_message));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(chooser);
    }

    /**
     * Each switchTo method starts HomeActivity from the application context with NEW_TASK and
     * picks the screen through the menu_id extra: abe, alert_list, user or login.
     */
    private void switchToABEautoFragment() {
        final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("menu_id", "abe");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    private void switchToAlertMainFragment() {
        ABELog.d(TAG, "switchToAlertMainFragment");
        final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("menu_id", "alert_list");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    private void switchToUserFragment() {
        ABELog.d(TAG, "switchToUserFragment");
        final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("menu_id", "user");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    private void switchToLoginFragment() {
        ABELog.d(TAG, "switchToLoginFragment");
        final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("menu_id", "login");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(intent);
    }

    /**
     * The sign-in and user-request callbacks from ALoginFragmentHandler need no reaction in the
     * side menu.
     */
    @Override
    protected void onSignIn() {
    }

    @Override
    protected void onUserCreatedRequestStart() {
    }

    @Override
    protected void onUserCreatedRequestFailed() {
    }

    @Override
    protected void onUserCreatedRequestCancelled() {
    }

    @Override
    protected void onUserDownloadRequestStart() {
    }

    @Override
    protected void onUserDownloadRequestSucess() {
    }

    @Override
    protected void onUserDownloadRequestFailed() {
    }

    @Override
    protected void onUserDownloadRequestCancelled() {
    }
}
