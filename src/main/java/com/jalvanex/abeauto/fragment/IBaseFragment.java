/*
 * Contract for setting and reading a fragment's ABaseFragmentHandler and receiving it on attach.
 */
package com.jalvanex.abeauto.fragment;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;

public interface IBaseFragment {
	
	public void setFragmentHandler(ABaseFragmentHandler fragmentHandler);
	public ABaseFragmentHandler getFragmentHandler();
	public void onAttach(ABaseFragmentHandler fragmentHandler);
}
