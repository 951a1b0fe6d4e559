package com.jalvanex.abeauto.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;

import dgirard.radar.R;

/**
 * Alert with the "title" and "message" of its arguments and one button. It is shown from a child
 * fragment manager, so its listener is the parent fragment's handler.
 */
public class MyDialogFragment extends ABaseDialogFragment {

	public interface MyDialogFragment_EventListener {
		public void onDialogButtonClick();
	}

	private MyDialogFragment_EventListener mListener;

	/**
	 * The id is not used: the caller sets the title and message arguments itself.
	 */
	public static MyDialogFragment newInstance(int id) {
		return new MyDialogFragment();
	}

	@Override
	public void onAttach(ABaseFragmentHandler fragmentHandler) {
		try {
			mListener = (MyDialogFragment_EventListener) fragmentHandler;
		} catch (ClassCastException e) {
			throw new ClassCastException(ABaseFragmentHandler.class.getCanonicalName() + " must extends " + this.getClass().getCanonicalName() + "_EventListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString("title"))
				.setMessage(args.getString("message"))
				.setPositiveButton(R.string.my_dialog_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onDialogButtonClick();
					}
				})
				.create();
	}
}
