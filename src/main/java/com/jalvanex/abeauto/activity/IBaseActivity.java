package com.jalvanex.abeauto.activity;

public interface IBaseActivity {

	public void onRefreshMenu();
	
	public void onUserAuthentChange(boolean isAuthent);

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
