/*
 * Drives sign-up by phone number through two requests and a polling loop. start2 restores the
 * saved state of the number and starts SignUpStepOneThread, whose reply handleStepOneResponse
 * turns into view calls, a saved status and, for codes 201 and 414, scheduleRetry; that queues
 * message 1, whose state check hands its result to a RegistrationStateHandler, which may call
 * scheduleRetry again. submitCode queues message 2, whose worker thread generates a password,
 * sends step two and ends in completeSignUp or a coded view call. init must run first, since it
 * creates the preferences and editor and sets the udid.
 */
package app.registration.signup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.core.net.HttpClient;
import app.core.net.HttpClient2;
import app.settings.callbacks.AppSettings;
import lib.voip.log.AppLog;
import util.StringUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;
import unique.packagename.VippieApplication;
import unique.packagename.registration.signup.data.RegistrationNumber;

/*
 * Sign-up by phone number: sends the registration steps, keeps the last
 * state per number in preferences and reports the results to the view.
 */
public class SignUpByNumberHandler {

	/**
	 * Holds one entry per prepared number: the raw step-one status string, or "1100" after login;
	 * start2, isVerified and resumeVerification read it.
	 */
	public SharedPreferences prefs;
	/**
	 * Created once by init and reused for every write; each write is committed at once.
	 */
	public SharedPreferences.Editor prefsEditor;

	public Context context;
	public SignUpView view;

	/**
	 * number and pendingCode are set by start2 and copied into every RegistrationStateHandler that
	 * scheduleRetry creates.
	 */
	public RegistrationNumber number;
	public String pendingCode;
	/**
	 * Set by init and read when each request is built, so a state check uses the udid current when
	 * it runs.
	 */
	public String udid;

	/**
	 * retryDelay is the last backoff step and elapsedDelay the sum of the delays scheduled since
	 * the last start2 or reset; scheduleRetry advances both.
	 */
	public int retryDelay = 1000;
	public int elapsedDelay = 0;

	/**
	 * Built without a Looper argument, so it posts to the Looper of the thread that constructs
	 * this object. Message 1 carries a RegistrationStateListener as obj; message 2 carries the
	 * Bundle written by submitCode.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// The state request blocks on the network, so it runs on a new thread and the listener
			// is called from there.
			case 1:
				RegistrationStateListener callback = (RegistrationStateListener) message.obj;
				final RegistrationStateChecker checker = new RegistrationStateChecker(callback);
				new Thread(
						() -> checker.requestState(SignUpByNumberHandler.this.udid))
						.start();

				break;
			case 2:
				final RegistrationNumber registerNumber = (RegistrationNumber) message.getData().getParcelable(
						"registerNumber");
				final String code = message.getData().getString("code");
				final boolean isUpdatePhone = message.getData().getBoolean("isUpdatePhone");

				new Thread(
						new Runnable() {

							@Override
							public void run() {
								final String eligibleCharacters = "abcdefghijklmnopqrstuwxyz12345678901234567890ABCDEFGHIJKLMNOPQRSTUWXYZ";
								Random rand = new SecureRandom();
								int passGenerationCount = 0;
								String password = "";
								// Generate a random password with upper case, lower case and digits
								do {
									password = "";
									// Each attempt draws 13 characters independently; a draw
									// lacking an upper case letter, a lower case letter or a digit
									// is thrown away whole, and passGenerationCount counts the
									// attempts, e.g. 2 when the first draw had no digit.
									for (int i = 0; i < 13; i++) {
										password += eligibleCharacters.charAt(rand
												.nextInt(eligibleCharacters.length()));
									}
									passGenerationCount++;

									boolean isUpperCase = false;
									for (char c : password.toCharArray()) {
										if (Character.isUpperCase(c)) {
											isUpperCase = true;
											break;
										}
									}
									boolean isLowerCase = false;
									for (char c : password.toCharArray()) {
										if (Character.isLowerCase(c)) {
											isLowerCase = true;
											break;
										}
									}
									boolean isDigit = false;
									for (char c : password.toCharArray()) {
										if (Character.isDigit(c)) {
											isDigit = true;
											break;
										}
									}

									boolean isValidPassword = isUpperCase && isLowerCase && isDigit;

									if (isValidPassword) {
										break;
									}
								} while (true);
								System.out.println("pass generation count " + passGenerationCount);

								String udid = SignUpByNumberHandler.this.udid;
								final List<NameValuePair> params = new ArrayList<NameValuePair>(8);
								params.add(new BasicNameValuePair("os", "and"));
								params.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
								params.add(new BasicNameValuePair("udid", udid));
								params.add(new BasicNameValuePair("d", Build.MANUFACTURER + " " + Build.MODEL));
								params.add(new BasicNameValuePair("cc", registerNumber.countryCode));
								params.add(new BasicNameValuePair("cn", registerNumber.countryIso));
								params.add(new BasicNameValuePair("pn", registerNumber.preparedNumber));
								params.add(new BasicNameValuePair("p", password));
								params.add(new BasicNameValuePair("code", code));
								AppLog.Logger.info("SignUpByNumberHandler step 2: " + params.toString().replace(password, "***"));

								HttpClient httpClient;
								String response = "001";
								String sendUrl;
								// Same choice as step one: the update flag selects the second
								// client and "/spn.ashx".
								if (isUpdatePhone) {
									httpClient = new HttpClient2();
									sendUrl = VippieApplication.getDataManager().getUrl("/spn.ashx");
								} else {
									httpClient = new HttpClient();
									sendUrl = VippieApplication.getDataManager().getUrl("/register.ashx");
								}

								try {
									response = httpClient.execute(params, null, sendUrl, null).body;
									AppLog.Logger.info("response: " + response);
									if (StringUtils.isEmpty(response)) {
										response = "001";
									}
								} catch (Exception e) {
									AppLog.Logger.error("Error sending registration set one request ", e);
									// getFallbackResponse gives 001, which parses to 1 below and ends
									// in onRegistrationFailed.
									response = getFallbackResponse(SignUpByNumberHandler.this);
								}

								// Seven or more characters are taken as the login: a body
								// "1234567" ends in onCredentialsReady("1234567", password). An
								// exact "200" after trimming uses the credentials already stored
								// in the account settings, not the generated password. Anything
								// else is read as a status code.
								if (response.length() >= 7) {
									if (!StringUtils.isEmpty(password) && !StringUtils.isEmpty(response)) {
										completeSignUp(password, response, registerNumber);
									} else {
										view.onNumberEntered();
									}
								} else if ("200".equals(response.trim())) {
									final AppSettings settings = (AppSettings) VippieApplication.getAccount();
									String settingsPassword = settings.getPassword();
									String pass = settingsPassword;
									final String id = AppSettings.getInstance().getLogin();
									completeSignUp(pass, id, registerNumber);
								} else {
									// A body that does not parse, such as "abc", leaves cd at 0
									// and reaches the default branch, onRegistrationStarted.
									int cd = 0;
									try {
										cd = Integer.parseInt(response);
										String message = "SignUpActivity: step 2 response code " + response;
										AppLog.Logger.info(message);
									} catch (Exception e) {
										e.printStackTrace();
									}

									// Progress is hidden only on this coded path, before the
									// matching view call.
									view.onHideProgress();
                                    switch (cd) {
                                        case 1:
                                            view.onRegistrationFailed();
                                            break;
                                        case 405:
                                            view.onRetryLater();
                                            break;
                                        case 412:
                                            // Invalid number
                                            view.onInvalidNumber();
                                            break;
                                        case 436:
                                            // Number blocked
                                            view.onNumberBlocked();
                                            break;
                                        case 441:
                                            // Unsupported number
                                            view.onNumberRejectedFormat();
                                            break;
                                        case 500:
                                            view.onVerificationRequested();
                                            break;
                                        default:
                                            view.onRegistrationStarted();
                                            break;
                                    }
								}

							}
						}).start();
				break;
			}
		}
	};

	public SignUpByNumberHandler(Context ctx, SignUpView view) {
		this.context = ctx;
		this.view = view;
	}

	/**
	 * Returns "001" whatever handler is passed; three characters send handleStepOneResponse to its
	 * numeric branch, where the value becomes 1 and ends in onRegistrationFailed.
	 */
	public static String getFallbackResponse(SignUpByNumberHandler signUpHandler) {
		return "001";
	}

	/**
	 * Builds the six pairs shared by step one and the resend; code is passed through unchanged,
	 * "-4" from ResendCodeThread and the caller's code from SignUpStepOneThread.
	 */
	public static List<NameValuePair> buildParams(SignUpByNumberHandler signUpHandler, RegistrationNumber number,
			String udid, String code) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		final String os = "and";
		params.add(new BasicNameValuePair("os", os));
		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("cc", number.countryCode));
		params.add(new BasicNameValuePair("cn", number.countryIso));
		params.add(new BasicNameValuePair("pn", number.preparedNumber));
		params.add(new BasicNameValuePair("code", code));
		return params;
	}

	/*
	 * Handles the step 1 response: either login data as JSON or a status code.
	 */
	public static void handleStepOneResponse(SignUpByNumberHandler signUpHandler, RegistrationNumber number, String result) {
		// Four or more characters are read as JSON, so "001" or "403" go to the numeric branch,
		// while a four-character body such as "abcd" fails to parse and ends in
		// onRegistrationFailed, as does a reply missing "l" or "p".
		if (result.length() > 3) {
			// json
			try {
				JSONObject o = new JSONObject(result);
				final String id = o.getString("l");
				final String password = o.getString("p");

				signUpHandler.handleLoginResult(password, id, number);

			} catch (JSONException e) {
				String message = "Registration Activity: error or not a JsonObject " + result;
				AppLog.Logger.info(message);
				signUpHandler.view.onRegistrationFailed();

				e.printStackTrace();
			}

		} else {
			int cd = 0;
			try {
				cd = Integer.parseInt(result);
				String message = "SignUpActivity: step 1 response code " + result;
				AppLog.Logger.info(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Codes 201, 202, 403, 414, 421 and 422 save the raw reply under the prepared number;
			// 1, 427, 436, 441, 500 and unknown codes leave whatever was saved before.
			switch (cd) {
			case 1:
				signUpHandler.view.onRegistrationFailed();
				break;
			case 201:
				signUpHandler.view.onCodeRequested(number);
				// scheduleRetry builds its callback from the handler's own number and pendingCode,
				// not from the number parameter.
				signUpHandler.scheduleRetry();
				signUpHandler.prefsEditor.putString(number.preparedNumber, result);
				signUpHandler.prefsEditor.commit();
				break;
			case 202:
				signUpHandler.view.onCodeSentSms();
				signUpHandler.prefsEditor.putString(number.preparedNumber, result);
				signUpHandler.prefsEditor.commit();
				break;
			case 403:
				// number in use
				signUpHandler.view.onNumberInUse(number);

				signUpHandler.prefsEditor.putString(number.preparedNumber, result);
				signUpHandler.prefsEditor.commit();

				break;
			case 414:
				signUpHandler.view.onResetRequired();
				signUpHandler.view.onCodeRequested(number);
				signUpHandler.scheduleRetry();
				signUpHandler.prefsEditor.putString(number.preparedNumber, result);
				signUpHandler.prefsEditor.commit();

				break;
			case 421:
				signUpHandler.view.onPendingVerification();
				signUpHandler.prefsEditor.putString(number.preparedNumber, result);
				signUpHandler.prefsEditor.commit();
				break;
			case 422:
				signUpHandler.view.onNumberDuplicate(number);

				signUpHandler.prefsEditor.putString(number.preparedNumber, result);
				signUpHandler.prefsEditor.commit();
				break;
			case 427:
				signUpHandler.view.onNumberPending(number);
				break;
			case 436:
				// Number blocked
				signUpHandler.view.onNumberBlocked();
				break;
			case 441:
				// Unsupported number
				signUpHandler.view.onNumberRejectedFormat();
				break;
			case 500:
				signUpHandler.view.onVerificationRequested();
				break;
			default:
				signUpHandler.view.onRegistrationStarted();
				break;
			}
		}
	}

	/**
	 * Removes the saved state of every number and returns the result of commit; needs init first.
	 */
	public Boolean clearPrefs() {
		this.prefsEditor.clear();
		return this.prefsEditor.commit();
	}

	/**
	 * Commits pending preferences and clears pending state checks.
	 */
	public void reset() {
		// Covers the case where init never ran; only message 1 is removed, so a code already
		// queued by submitCode is still sent.
		if (prefsEditor != null) {
			prefsEditor.commit();
		}
		handler.removeMessages(1);

		elapsedDelay = 0;
		retryDelay = 1000;
	}

	/**
	 * Schedules the next state check with a growing delay, for at most two minutes in total.
	 */
	public final boolean scheduleRetry() {
		boolean result = false;
		// Traced from start2: the delays are 2000, 5000, 10000 and then 10000 each time, with
		// elapsedDelay reaching 2000, 7000, 17000, 27000 and so on; the call made at 117000 still
		// passes and lifts it to 127000, so at most 14 checks are queued before the next start2 or
		// reset.
		if (elapsedDelay <= 2 * 60 * 1000) {
			String message = pendingCode;
			RegistrationNumber number = this.number;
			RegistrationStateHandler callback;
			callback = new RegistrationStateHandler(SignUpByNumberHandler.this,
					number, message);
			int delay = 0;
			switch (retryDelay) {
			case 1000:
				delay = retryDelay = 2000;
				break;
			case 2000:
				delay = retryDelay = 5000;
				break;
			case 5000:
				delay = retryDelay = 10000;
				break;
			default:
				delay = 10000;
			}

			Message msg = handler.obtainMessage(1, callback);

			elapsedDelay += delay;

			handler.sendMessageDelayed(msg, delay);
		}
		return result;
	}

	/**
	 * With both values present the view gets the login and "1100" is saved; otherwise the view is
	 * sent back to number entry and the saved state stays as it was.
	 */
	public final void handleLoginResult(String password, String id, RegistrationNumber registerNumber) {
		boolean canLogin = !StringUtils.isEmpty(password) && !StringUtils.isEmpty(id);
		if (canLogin) {
			view.onLoginReady(id, password, registerNumber);
			prefsEditor.putString(registerNumber.preparedNumber, String.valueOf(1100));
			prefsEditor.commit();
		} else {
			view.onNumberEntered();
			String message = "SignUpByNumberHandler: login:" + id;
			AppLog.Logger.info(message);
        }
	}

	/**
	 * Uses a view that ignores all callbacks.
	 */
	public SignUpByNumberHandler(Context ctx) {
		this.context = ctx;

		this.view = new NoOpSignUpView(this);
	}

	public void init(String udid) {
		prefs = context.getSharedPreferences("registration_prefs_vippie", 0);
		prefsEditor = prefs.edit();
		this.udid = udid;
	}

	/**
	 * Restores the saved state of the number and starts step 1 when needed.
	 */
	public void start2(final RegistrationNumber registerNumber, String code, boolean isUpdatePhone,
					   final AlertDialog dialog) {
		// Drops queued checks and resets the backoff, so polling for this number starts from a
		// 2000 ms delay and a fresh budget.
		this.number = registerNumber;
		this.pendingCode = code;
		handler.removeMessages(1);
		elapsedDelay = 0;
		retryDelay = 1000;

		final String key = number.preparedNumber;
		boolean doLogin = false;
		String message;

		final String lastState = prefs.getString(key, "-1");

		if ("-1".equals(lastState)) {
			// no saved registration state
			doLogin = true;
			retryDelay = 1000;
		} else {
			// With code "-2", a saved 202 shows onCodeAlreadySent and a saved 421 does nothing,
			// both without a request; any other saved value, unparsable ones included, starts step
			// one. code must not be null.
			if (code.equals("-2")) {
				int svid = -1;
				try {
					svid = Integer.valueOf(lastState);
				} catch (Exception e) {
					AppLog.Logger.warn(
							"SignUpByNumberHandler: error parsing saved state (int convertison error): " + lastState);
				}
				switch (svid) {
				case 202:
					view.onCodeAlreadySent(number);
					break;
				case 421:
					doLogin = false; // Do not register again
					break;
				default:
					doLogin = true;
					AppLog.Logger.warn(
							"SignUpByNumberHandler: starting callback, last state was: "
							+ lastState);
				}
			} else {
				// restore state
				int cd = 0;
				try {
					cd = Integer.parseInt(lastState);
					message = "SignUpActivity: on saved state " + cd;
					AppLog.Logger.info(message);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only the view is restored here; doLogin is set below for every saved value, so a
				// saved "201" shows onCodeRequested, starts polling and also sends step one again.
				switch (cd) {
					case 201:
						view.onCodeRequested(number);
						scheduleRetry();
						break;
					case 414:

						view.onResetRequired();
						view.onCodeRequested(number);
						scheduleRetry();

						break;
					case 421:
						view.onPendingVerification();
						break;
					case 422:
						view.onNumberDuplicate(number);
						break;
					default:
						break;
				}
				doLogin = true;
			}
		}

		if (doLogin) {
			SignUpStepOneThread stepOne = new SignUpStepOneThread(SignUpByNumberHandler.this,
					number, code, isUpdatePhone, dialog);
			stepOne.start();
		}
	}

	/**
	 * True only when the saved value is "201"; "202", "1100" and the default "-1" give false.
	 * Needs init first.
	 */
	public boolean isVerified(String preparedNumber) {
		String status = prefs.getString(preparedNumber, "-1");
		final int intStatus = Integer.parseInt(status);
		return 201 == intStatus;
	}

	/**
	 * Back on the code screen of the number last started: polling of the registration state goes
	 * on, within the scheduleRetry limit, if the number waits for its code and no check is queued.
	 */
	public void resumeVerification(String rawNumber) {
		// Returns when no number was started, init never ran, another number is shown or a check
		// is already queued; the budget is not reset, so once elapsedDelay has passed 120000
		// nothing more is scheduled.
		if (number == null || prefs == null || !number.rawNumber.equals(rawNumber) || handler.hasMessages(1)) {
			return;
		}
		String status = prefs.getString(number.preparedNumber, "-1");
		// Only the two statuses that start polling in handleStepOneResponse and start2 resume it.
		if ("201".equals(status) || "414".equals(status)) {
			scheduleRetry();
		}
	}

	public void submitCode(RegistrationNumber registerNumber, String code, boolean isUpdatePhone) {
		final Bundle bundle = new Bundle();
		bundle.putParcelable("registerNumber", registerNumber);
		bundle.putString("code", code);
		bundle.putBoolean("isUpdatePhone", isUpdatePhone);

		final Message message = new Message();
		message.what = 2;
		message.setData(bundle);

		// Removing a queued message 2 first means only the last code submitted within one second
		// is sent; a step two already running is not stopped.
		handler.removeMessages(2);
		handler.sendMessageDelayed(message, 1000);

	}

	/**
	 * Stage 2 -- signup complete.
	 *
	 * @param password
	 * @param response
	 * @param registerNumber
	 */
	public final void completeSignUp(final String password, String response,
			RegistrationNumber registerNumber) {
		// The step-two reply is passed as the login argument; the saved "1100" matches no restore
		// branch in start2, so a later start2 for this number sends step one again.
		view.onCredentialsReady(response, password, registerNumber);

		prefsEditor.putString(registerNumber.preparedNumber, String.valueOf(1100));
		prefsEditor.commit();
	}
}
