package com.jalvanex.abeauto.activity;

public interface IBaseActivity {

	public void onRefreshMenu();
	
	/**
	 * The parameter is named isDisconnect here, but HomeActivity's override names it isAuthent.
	 */
	public void onUserAuthentChange(boolean isDisconnect);

	public void stopService();

	public void updateLeftPanelContent();
	
	/**
	 * Method to finish current loading indicator.
	 */
	public void hideLoadingIndicator();

	/**
	 * Every action should display a loading indicator.
	 */
	public void displayLoadingIndicator();
	
}
