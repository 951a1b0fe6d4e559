/*
 * Keeps the process-wide sign-in state: the Google account credential used to build service
 * clients, and the loaded user entity. setUser and loadUserFailed notify every registered listener
 * in the order they were added, on the caller's thread.
 */
package com.jalvanex.abelib.util;

import com.appspot.eileiquio.abe.model.UserEntity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.ArrayList;
import java.util.List;

public class CreditManager {
	public static final String PREF_ACCOUNT_NAME = "accountName";
	
	private static final String TAG = CreditManager.class.getCanonicalName();

	private GoogleAccountCredential mCredential;

	private UserEntity mUser;
	
	public interface CreditManagerListener {
		void onUserObtained(UserEntity user);
		void onUserObtainedFailed();
	}
	
	/**
	 * Duplicates are kept, so a listener added twice is notified twice; removeListener deletes
	 * only its first occurrence.
	 */
	private List<CreditManagerListener> mListeners = new ArrayList<CreditManager.CreditManagerListener>();
	
	private CreditManager() {		
	}
	
	public void addListener(CreditManagerListener listener) {
		mListeners.add(listener);
	}
	
	public void removeListener(CreditManagerListener listener) {
		mListeners.remove(listener);
	}
	
	/**
	 * The nested holder class creates the instance on the first getInstance call, and class
	 * initialization ensures this happens only once.
	 */
	private static class CreditManagerHolder {
		private static final CreditManager INSTANCE = new CreditManager();
	}

	public static CreditManager getInstance() {
		return CreditManagerHolder.INSTANCE;
	}
	
	public void setAccountCredential(GoogleAccountCredential credential) {
		mCredential = credential;
	}
	
	public GoogleAccountCredential getAccountCredential() {
		return mCredential;
	}
	
	public boolean isUserAuthent() {
		ABELog.d(TAG, "isUserAuthent mCredential :" + mCredential);
		// Both a credential and a selected account are required; a credential with no account
		// chosen counts as not authenticated.
		return mCredential != null && mCredential.getSelectedAccountName() != null;
	}
	
	/**
	 * The user is stored before the listeners run, so getUser called inside a callback already
	 * returns the new value.
	 */
	public void setUser(UserEntity user) {
		mUser = user;
		// Fire event
		for (CreditManagerListener listener : mListeners) {
			listener.onUserObtained(mUser);
		}		
	}
	
	/**
	 * Leaves any previously stored user unchanged.
	 */
	public void loadUserFailed() {
		for (CreditManagerListener listener : mListeners) {
			listener.onUserObtainedFailed();
		}	
	}
	
	public UserEntity getUser() {
		return mUser;
	}
}
