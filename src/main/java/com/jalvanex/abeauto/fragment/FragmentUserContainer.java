/*
 * Shows a user profile page, with a progress spinner until a UserEntity is available and its
 * details after that. The page is first filled from CreditManager's cached user, and the host can
 * later call onUserObtained to fill it or onUserObtainedFailed to show the empty view. The
 * nickname field stays non-focusable with no input type until the edit button unlocks it. A down
 * press of Enter then hides the keyboard, passes the text to the listener and locks the field
 * again.
 */
package com.jalvanex.abeauto.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvanex.abeauto.fragmenthandler.ABaseFragmentHandler;
import com.jalvanex.abelib.util.ABELog;
import com.jalvanex.abelib.util.CreditManager;
import com.appspot.eileiquio.abe.model.UserEntity;

import dgirard.radar.R;

public class FragmentUserContainer extends ABaseFragment {

	private final static String TAG = FragmentUserContainer.class.getCanonicalName();
	
	/**
	 * Implemented by the fragment handler, which receives the edited nickname.
	 */
	public interface UserFragment_EventListener{
		public void updateUserNickname(String nickname);
	}
	
	private ProgressBar mProgressLoading;
	private ScrollView mContent;
	private View mEmptyView;
	private EditText mUserNicknameEditText;
	private TextView mUserMail;
	private TextView mUserKmDone;
	private TextView mUserPoiAddedCount;
	private RatingBar mUserRatingBar;
	private ImageView mUserEditNameButton;

	private UserFragment_EventListener mListener;
		
	@Override
	public void onAttach(ABaseFragmentHandler fragmentHandler){
		try {
			mListener = (UserFragment_EventListener) fragmentHandler;
		}
		catch(ClassCastException e){
			throw new ClassCastException(ABaseFragmentHandler.class.getCanonicalName() + " must extends " + this.getClass().getCanonicalName() + "_EventListener");
		}
	}
		
	/**
	 * A null user changes nothing, so the spinner stays visible until a later call brings a user.
	 */
	private void initContent(UserEntity user){
		
		if(user != null){
			
			// The score is converted with intValue, so any fraction is dropped before it is shown
			// as stars.
			mUserRatingBar.setRating(user.getScore().intValue());
			mUserMail.setText(user.getEmail());
			mUserKmDone.setText(user.getNbKms().toString());
			mUserPoiAddedCount.setText(user.getNbCreate().toString());
			
			ABELog.d(TAG, "initContent user.getNickname() : " + user.getNickname());
			
			// A null or empty nickname shows a hint instead of text, so the field stays empty for
			// editing.
			if(user.getNickname() == null || user.getNickname().length() == 0)
				mUserNicknameEditText.setHint(R.string.user_no_nickname);
			else
				mUserNicknameEditText.setText(user.getNickname());
			
			mProgressLoading.setVisibility(View.GONE);
			mContent.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.layout_user_page, container, false);
		
		mProgressLoading = (ProgressBar) view.findViewById(R.id.progress);
		mProgressLoading.setVisibility(View.VISIBLE);
		
		mContent = (ScrollView) view.findViewById(R.id.content);
		mContent.setVisibility(View.GONE);
		
		mUserNicknameEditText = (EditText) view.findViewById(R.id.username_edit_textview);
		// The field starts locked and gains focus and text input only through the edit button.
		mUserNicknameEditText.setFocusable(false);
		mUserNicknameEditText.setInputType(InputType.TYPE_NULL);
		mUserNicknameEditText.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the down press of Enter is consumed; other keys return false so normal
				// handling continues.
				boolean isActionDone = false; 
				
				ABELog.d(TAG, "mUserNicknameEditText onKey");
				
				// editTextView has changed => check done is pressed in the keyboard to validate new name
				if (event.getAction() == KeyEvent.ACTION_DOWN)
					if (keyCode == KeyEvent.KEYCODE_ENTER){
						
						// hide keyboard and return the call to the activity
						InputMethodManager imm = (InputMethodManager)getFragmentHandler().getApplicationContext().getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mUserNicknameEditText.getWindowToken(),
							      0);
						
						// The raw text, which may be empty, goes to the listener; this fragment
						// does not update its own display.
						mListener.updateUserNickname(mUserNicknameEditText.getText().toString());

						
						// Locks the field again until the edit button is pressed once more.
						mUserNicknameEditText.setFocusable(false);
						mUserNicknameEditText.setInputType(InputType.TYPE_NULL);
						
						isActionDone = true;
					}
				
				return isActionDone;
			}
			
		});
		mUserRatingBar = (RatingBar) view.findViewById(R.id.ratingBar);
		// Disabled and non-focusable so the score is shown read-only.
		mUserRatingBar.setEnabled(false);
		mUserRatingBar.setFocusable(false);
		
		mUserEditNameButton = (ImageView) view.findViewById(R.id.username_edit_button);
		mUserEditNameButton.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				ABELog.d(TAG, "mUserEditNameButton onKey");
				
				// enable focus on edit text
				mUserNicknameEditText.setFocusable(true);
				// Touch-mode focusability lets requestFocus succeed on a touch device, so the
				// keyboard opens on the field.
				mUserNicknameEditText.setFocusableInTouchMode(true);
				mUserNicknameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
				mUserNicknameEditText.requestFocus();
				
				// display keyboard
				InputMethodManager imm = (InputMethodManager)getFragmentHandler().getApplicationContext().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mUserNicknameEditText, 0);
			}
		});
		mUserMail = (TextView) view.findViewById(R.id.username_mail);
		mUserKmDone = (TextView) view.findViewById(R.id.statistique_km_done);
		mUserPoiAddedCount = (TextView) view.findViewById(R.id.statistique_poi_added);

		mEmptyView = view.findViewById(R.id.internalEmptyContainer);
		mEmptyView.setVisibility(View.GONE);
		
		// This cached user may be null, in which case the page waits for onUserObtained or
		// onUserObtainedFailed.
		UserEntity user = CreditManager.getInstance().getUser();
		
		initContent(user);
		
		return view;
	}
	
	public void onUserObtained(UserEntity user){
		initContent(user);
	}
	
	/**
	 * Hides the spinner and shows the empty view; the content stays hidden.
	 */
	public void onUserObtainedFailed(){
		mEmptyView.setVisibility(View.VISIBLE);
		mProgressLoading.setVisibility(View.GONE);
	}
}
