/*
 * Runs sign-in on one screen. The mode field picks which form fields show and what submit() sends,
 * and each server answer arrives in a RequestRunnable whose result holds the APIResult. A
 * successful login or registration stores the user, sets the client's credentials and reads the
 * profile. A user with a set plan then reads pace, training preference and plan in a fixed chain.
 * The successful paths end in goOn(), which shows the terms dialog until they are accepted and
 * then opens training or the setup.
 */
package com.lanrilin.lanrilin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrilin.client.APIPace;
import com.lanrilin.client.APIPlan;
import com.lanrilin.client.APIResult;
import com.lanrilin.client.APITrainingPreference;
import com.lanrilin.client.APIUser;
import com.lanrilin.client.RequestData;
import com.lanrilin.client.RequestRunnable;

/**
 * The launcher. A stored user goes straight on; anyone else logs in, registers or resets a
 * password, accepts the terms, and goes on to the setup or to the plan.
 */
public class GetStartedActivity extends BaseNoSlidingActivity {

	/**
	 * MODE_START shows the opening buttons and hides the form. Each other mode shows the form with
	 * its own set of fields.
	 */
	private static final int MODE_START = 0;
	private static final int MODE_LOGIN = 1;
	private static final int MODE_REGISTER = 2;
	private static final int MODE_FORGOT = 3;
	private static final int MODE_RESET = 4;

	private int mode = MODE_START;
	private View getStarted;
	private View loginBox;
	private EditText name;
	private EditText email;
	private EditText password;
	private EditText newPassword;
	private EditText confirmNewPassword;
	private TextView msg;
	private TextView submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_started);
		getActionBar().setDisplayHomeAsUpEnabled(false);

		getStarted = findViewById(R.id.get_started);
		loginBox = findViewById(R.id.login_box);
		name = (EditText) findViewById(R.id.name);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		newPassword = (EditText) findViewById(R.id.new_password);
		confirmNewPassword = (EditText) findViewById(R.id.confirm_new_password);
		msg = (TextView) findViewById(R.id.msg);
		submit = (TextView) findViewById(R.id.login);

		// A user that already has an id skips the form entirely; user, storage and client are
		// inherited from the base activity.
		if (user.id != null) {
			goOn();
		}
	}

	public void showLogin(View v) {
		show(MODE_LOGIN, R.string.login);
	}

	public void showRegister(View v) {
		show(MODE_REGISTER, R.string.register);
	}

	public void forgotPassword(View v) {
		show(MODE_FORGOT, R.string.reset);
	}

	/**
	 * Slides the form in with the fields that the mode asks for.
	 */
	private void show(int mode, int submitLabel) {
		this.mode = mode;
		getStarted.setVisibility(mode == MODE_START ? View.VISIBLE : View.GONE);
		loginBox.setVisibility(mode == MODE_START ? View.GONE : View.VISIBLE);
		name.setVisibility(mode == MODE_REGISTER ? View.VISIBLE : View.GONE);
		// Only the forgot step hides the password field. In the reset step the same field stays
		// visible with another hint, and its text is sent as the last argument of
		// postResetPassword.
		password.setVisibility(mode == MODE_FORGOT ? View.GONE : View.VISIBLE);
		password.setHint(mode == MODE_RESET ? R.string.password_request_sent : R.string.password);
		newPassword.setVisibility(mode == MODE_RESET ? View.VISIBLE : View.GONE);
		confirmNewPassword.setVisibility(mode == MODE_RESET ? View.VISIBLE : View.GONE);
		submit.setText(submitLabel);
		msg.setText("");
		// Every mode except MODE_START slides the form in with a MarginAnimation that runs from
		// minus half the screen height to 0. Going back to the start screen shows it at once, with
		// no animation.
		if (mode != MODE_START) {
			loginBox.startAnimation(new MarginAnimation(loginBox, MarginAnimation.TYPE_FROM_BOTTOM, false)
					.makeAnimation(-Helper.getScreenHeightPx() / 2, 0));
		}
	}

	@Override
	public void onBackPressed() {
		// From a form, Back returns to the opening buttons instead of leaving the screen.
		if (mode == MODE_START) {
			finish();
		} else {
			// The submit label is irrelevant here because the form is hidden in this mode.
			show(MODE_START, R.string.login);
		}
	}

	public void submit(View v) {
		String mail = email.getText().toString().trim();
		String pass = password.getText().toString();
		// One check covers every mode. The email is always needed, the password in every mode but
		// forgot, and the name only when registering. Every failure shows the same email_error
		// message.
		if (mail.length() == 0 || (mode != MODE_FORGOT && pass.length() == 0)
				|| (mode == MODE_REGISTER && name.getText().toString().trim().length() == 0)) {
			msg.setText(R.string.email_error);
			return;
		}
		switch (mode) {
		case MODE_LOGIN:
			client.login(mail, pass, new RequestRunnable() {
				@Override
				public void run() {
					loggedIn(result, R.string.login_error);
				}
			});
			break;
		case MODE_REGISTER:
			// The name splits at the first space only. For example, "Ann Lee Park" gives first
			// name "Ann" and last name "Lee Park", and a single word leaves the last name empty.
			String[] names = name.getText().toString().trim().split(" ", 2);
			RequestData data = new RequestData();
			data.getParams().put("email", mail);
			data.getParams().put("password", pass);
			data.getParams().put("name_first", names[0]);
			data.getParams().put("name_last", names.length > 1 ? names[1] : "");
			client.register(data, new RequestRunnable() {
				@Override
				public void run() {
					loggedIn(result, R.string.register_error);
				}
			});
			break;
		case MODE_FORGOT:
			// The email is stored before the request, so that the reset step can refill the field
			// from storage once the request succeeds.
			storage.saveResetPwdEmailPref(mail);
			client.postRequestNewPassword(mail, new RequestRunnable() {
				@Override
				public void run() {
					if (result.ok()) {
						show(MODE_RESET, R.string.reset);
						email.setText(storage.getResetPwdEmailPref());
						msg.setText(R.string.password_request_sent);
					} else {
						msg.setText(R.string.reset_password_request_error);
					}
				}
			});
			break;
		case MODE_RESET:
			// The two new passwords must match before anything is sent. Beyond the common check
			// above, the password field itself is not checked here.
			if (!newPassword.getText().toString().equals(confirmNewPassword.getText().toString())) {
				msg.setText(R.string.reset_passwords_must_match);
				return;
			}
			client.postResetPassword(mail, newPassword.getText().toString(), pass, new RequestRunnable() {
				@Override
				public void run() {
					if (result.ok()) {
						// After a successful reset, the stored email is dropped and the form
						// switches to login.
						storage.deleteResetPwdEmailPref();
						show(MODE_LOGIN, R.string.login);
					} else {
						msg.setText(R.string.reset_password_request_error);
					}
				}
			});
			break;
		default:
		}
	}

	/**
	 * Stores the user that a login or a registration answered with, then reads its profile.
	 */
	private void loggedIn(APIResult result, int error) {
		// The error argument is the message resource of the calling request, either the login or
		// the registration error.
		if (!result.ok()) {
			msg.setText(error);
			return;
		}
		// The user from the login answer is saved and its credentials are set on the client before
		// the getUser request is made.
		user = APIUser.fromLogin(result.getResponse());
		storage.saveUser(user);
		client.setCredentials(user.getRequestCredentials());
		client.getUser(user.id, new RequestRunnable() {
			@Override
			public void run() {
				// If the profile read fails, nothing more happens, and the user saved from the
				// login answer stays in storage.
				if (result.ok()) {
					APIUser.fromGetUser(user, result.getResponse());
					storage.saveUser(user);
					if (user.hasSetPlan) {
						fetchPlan();
					} else {
						goOn();
					}
				}
			}
		});
	}

	/**
	 * Stores the pace table, the training preference and the plan, then goes on.
	 */
	private void fetchPlan() {
		// The three requests run one after another, each started from the previous answer. A
		// failed pace or preference read only skips its save. goOn() runs after the plan request
		// whatever its outcome.
		client.getPace(user.id, new RequestRunnable() {
			@Override
			public void run() {
				if (result.ok())
					storage.savePaces(APIPace.fromGetPace(result.getResponse()));
				client.getTrainingPreference(user.id, new RequestRunnable() {
					@Override
					public void run() {
						if (result.ok())
							storage.saveTraining(APITrainingPreference.fromGetTrainingPreference(result.getResponse()));
						client.getPlan(user.id, new RequestRunnable() {
							@Override
							public void run() {
								if (result.ok())
									storage.savePlan(APIPlan.fromGetPlan(result.getResponse()));
								goOn();
							}
						});
					}
				});
			}
		});
	}

	/**
	 * The terms come first; then the plan when one is stored, else its setup.
	 */
	private void goOn() {
		if (!user.termsAccepted) {
			showTerms();
		} else {
			// numberOfWeeks() is 0 only for a plan with no days. A stored plan with even one day
			// (which gives (1 + 6) / 7 = 1 week) opens training; otherwise the setup opens.
			startActivity(new Intent(this, storage.getPlan().numberOfWeeks() > 0 ? TrainActivity.class : SetupActivity.class));
			// This screen is closed, so Back from the next screen does not return to it.
			finish();
		}
	}

	private void showTerms() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(getString(R.string.terms_dialog_title));
		View terms = getLayoutInflater().inflate(R.layout.terms_dialog, null);
		terms.findViewById(R.id.terms).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The link opens the full terms in their own screen over the dialog.
				startActivity(new Intent(GetStartedActivity.this, TermsActivity.class));
			}
		});
		dialog.setView(terms);
		// Back cannot dismiss the dialog. The negative button only closes it, leaving the user on
		// this screen.
		dialog.setCancelable(false);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.terms_dialog_negative), new DialogInterface.OnClickListener() {
			// The listener is empty, but the button still shows and closes the dialog.
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.terms_dialog_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Acceptance is saved only after the server confirms it. goOn() then finds
				// termsAccepted true and opens the next screen. On a failed request the dialog has
				// already closed and no message is shown.
				client.postAcceptTerms(user.id, new RequestRunnable() {
					@Override
					public void run() {
						if (result.ok()) {
							user.termsAccepted = true;
							storage.saveUser(user);
							goOn();
						}
					}
				});
			}
		});
		dialog.show();
	}
}
