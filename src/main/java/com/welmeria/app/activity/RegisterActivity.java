/*
 * Registers a new account either from an email/password form or from a Facebook login, and on
 * success opens the second registration step. Both paths send their body through the single mConn,
 * so mConnListener handles both responses. The Facebook path goes through the SDK session:
 * facebookRegister opens a session, onActivityResult passes the login result back to it,
 * SessionStatusCallback asks for the profile once the session is open, and only then is the
 * Facebook body sent. The facebook flag and mUser, set in that callback, decide whether the
 * profile travels on to the next screen.
 */
package com.welmeria.app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionRegister;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.BodyLoginFb;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.LocalHelper;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A registration screen that offers sign-up via email/password or Facebook.
 */
public class RegisterActivity extends AbstractActivity implements
		View.OnClickListener {

	private EditText mEmailView;
	private EditText mPasswordView;
	private View mProgressView;
	private View mLoginFormView;
	
	private CheckBox mTerms1;
	private CheckBox mTerms2;
	private CheckBox mTerms3;
	
	private ConnectionRegister mConn;
	
	BodyLogin loginBody;
	private Pattern pattern;
	Matcher matcher;
	private boolean facebook = false;
	private User mUser;

	Toolbar mToolbar;
	
	/**
	 * Shared by the email and the Facebook requests, since both reuse mConn.
	 */
	private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {

		@Override
		public void onConnectionComplete(AbstractConnection conn) {
			ResponseLogin response = ((ResponseLogin)conn.getResponse());
			// A null response or empty encode is a failure: nothing is stored, the screen is not
			// left, and the form and the error come back as for a failed request.
			if(response == null || TextUtils.isEmpty(response.getEncode())) {
				onConnectionFail(conn);
				return;
			}
			
			Common.getStorage().putString("storageUser", response.getEncode());
			Common.getStorage().putString("storageUserHash", response.getUser().getHash());
			// The encode, the user hash and the whole user entity are stored before the next
			// screen opens, so that screen can read them from storage.
			Common.getStorage().putSerializable("storageUserEntity", response.getUser());
			
			Bundle b = new Bundle();
			// Only on the Facebook path is the profile gathered from the Graph request passed on,
			// with the image taken from the server response.
			if(facebook){
				mUser.setImg(response.getUser().getImg());
				b.putSerializable("facebookUser", mUser);
			}
			FlowController.startActivity(RegisterActivity.this, FlowController.Activities.register2, true, b, true);
		}

		@Override
		public void onConnectionFail(AbstractConnection conn) {
			// Brings the form back, since attemptRegister hid it before sending the request.
			showProgress(false);
			Toast.makeText( RegisterActivity.this ,getString(R.string.register_ko), Toast.LENGTH_SHORT).show();
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		
		pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                +"[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		// Created once with no body; attemptRegister or the Facebook callback sets the body before
		// each request.
		mConn = new ConnectionRegister(this, null, mConnListener);
	}

	private void initViews() {
		mToolbar = findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
		// Set up the login form.
		mEmailView = findViewById(R.id.email);
		mPasswordView = findViewById(R.id.password);
		mPasswordView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						// Submits on the keyboard action whose id is R.id.login, or on IME_NULL,
						// the value an Enter key press reports.
						if (id == R.id.login || id == EditorInfo.IME_NULL) {
							attemptRegister();
							return true;
						}
						return false;
					}
				});
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mLoginFormView = findViewById(R.id.login_form);
		mProgressView = findViewById(R.id.login_progress);
		
		mTerms1 = findViewById(R.id.terms_check1);
		mTerms2 = findViewById(R.id.terms_check2);
		mTerms3 = findViewById(R.id.terms_check3);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}


	/**
	 * Checks every field before deciding, so all errors show at once. Focus goes to the last
	 * failing field in check order (password, email, then the three terms boxes). For example, a
	 * bad password plus an unchecked third box focuses the third box.
	 */
	public void attemptRegister() {
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mTerms1.setError(null);
		mTerms2.setError(null);
		mTerms3.setError(null);


		// Store values at the time of the login attempt.
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a valid password.
		if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!isEmailValid(email)) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}
		
		if(!mTerms1.isChecked()){
			mTerms1.setError(getString(R.string.terms_error));
			focusView = mTerms1;
			cancel = true;
		}
		
		if(!mTerms2.isChecked()){
			mTerms2.setError(getString(R.string.terms_error));
			focusView = mTerms2;
			cancel = true;
		}
		
		if(!mTerms3.isChecked()){
			mTerms3.setError(getString(R.string.terms_error));
			focusView = mTerms3;
			cancel = true;
		}
		
		if (cancel) {
			// focusView is not null here, because every branch that sets cancel also sets it.
			focusView.requestFocus();
		} else {
			showProgress(true);
			// The email is lowercased before sending, and the device language and the stored push
			// token travel with it.
			loginBody = new BodyLogin(email.toLowerCase(), password, Locale.getDefault().getLanguage(), Common.getStorage().getString("pushToken", ""));
			mConn.setBody(loginBody);	

			mConn.request();
		}
	}

	private boolean isEmailValid(String email) {
		matcher = pattern.matcher(email);
		return matcher.matches();
	}

	private boolean isPasswordValid(String password) {
		return password.length() > 4;
	}

	/**
	 * Shows the progress UI and hides the login form, or the reverse.
	 */
	public void showProgress(final boolean show) {
		// On older platforms the else branch only switches visibility, without a fade.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int longAnimTime = getResources().getInteger(
					android.R.integer.config_longAnimTime);

			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mLoginFormView.animate().setDuration(longAnimTime)
					.alpha(show ? 0 : 1)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Reapplies the final visibility once the fade ends.
					mLoginFormView.setVisibility(show ? View.GONE
							: View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(longAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mProgressView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		switch(v.getId()){
		case R.id.email_register_button:
			attemptRegister();
			
			break;
		// Starts the Facebook sign-up; the request to the server is made later, from
		// SessionStatusCallback.
		case R.id.email_register_button_fb:
			facebookRegister();
				
			break;
		case R.id.terms_text1:
			// The legal page is picked by the app language: the Spanish page for "es", the English
			// page for any other value.
			if("es".equals(LocalHelper.getLanguage(this)))
				bundle.putString("url", "https://www.appsite.example/legal/condicionesuso.html");
			else
				bundle.putString("url", "https://www.appsite.example/termsofuse.html");
			bundle.putString("extraTitle", getString(R.string.s_terms1));
			FlowController.startActivity(this, FlowController.Activities.web,false,bundle,false);
			break;
		case R.id.terms_text2:
			if("es".equals(LocalHelper.getLanguage(this)))
				bundle.putString("url", "https://www.appsite.example/legal/politicaprivacidad.html");
			else
				bundle.putString("url", "https://www.appsite.example/privacypolicy.html");
			bundle.putString("extraTitle", getString(R.string.s_terms2));
			FlowController.startActivity(this, FlowController.Activities.web,false,bundle,false);
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes the Facebook login result to the open session so that its state changes and
	    // statusCallback runs.
	    if(Session.getActiveSession() != null)
	    	Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Runs on every session state change, but only an open session sends the profile request. When
	 * the Graph callback gets no user, nothing is sent and the progress view is not shown.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            // If the session state is open:
            if (session.isOpened()) {
            	Request.newMeRequest(session, new Request.GraphUserCallback() {
            		// callback after Graph API response with user object
            		@Override
            		public void onCompleted(GraphUser user, Response response) {
            			if (user != null) {
            				facebook = true;
            				mUser = new User();
            				mUser.setGender(user.getProperty("gender").toString());
            				mUser.setBirthday(user.getBirthday());
            				String accessToken = response.getRequest().getSession().getAccessToken();
            				String id = user.getId();
            				
            				// The body carries the provider name, the Facebook user id, the
            				// session access token and the push token.
            				BodyLoginFb mBodyLoginFb = new BodyLoginFb("facebook", id, accessToken, Common.getStorage().getString("pushToken", ""));
            				mConn.setBody(mBodyLoginFb);
                			mConn.request();
            			}
            		}
            	}).executeAsync();
            }
        }
    }
	
	/**
	 * One callback instance is shared by both branches of facebookRegister.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	private void facebookRegister() {
        Session mSession = Session.getActiveSession();
		
        // Without an active session, a new one is made active and opened for read with only the
        // public_profile permission. Otherwise the active session is reopened and the login UI may
        // be shown.
        if (mSession == null) {       
        	mSession = new Session(this);        	
        	Session.setActiveSession(mSession);    
        	mSession.openForRead(new Session.OpenRequest(this).setCallback(statusCallback).setPermissions(Collections.singletonList("public_profile")));
        } else {           
            Session.openActiveSession(this, true, statusCallback);
        }
	}
	
	@Override
	public void onBackPressed() {
		// Back, including the toolbar arrow, opens the pre-login screen instead of simply
		// finishing this one.
		FlowController.startActivity(this,
				FlowController.Activities.prelogin, true, null, false);
	}

    
}
