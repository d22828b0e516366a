/*
 * Shows the welcome screen with two entry points: sign-up by email, and login by phone number. The
 * phone-number entry depends on READ_PHONE_STATE. While that permission is denied, the button is
 * marked activated, a hint is shown, and a tap either asks again or opens the app's settings page.
 * On API levels above 22, onCreate also asks for a batch of permissions up front.
 * onRequestPermissionsResult and onResume rewire the phone button once the permission is granted,
 * so the screen updates after a dialog or a trip to settings.
 */
package unique.packagename.registration;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import com.callmama.rcs.R;

import unique.packagename.registration.signup.SignUpActivity;

public class WelcomeActivity extends AppCompatActivity{
	/**
	 * These request codes tell the batch request from onCreate (6) apart from the single
	 * phone-state request made from the button (7) when results come back.
	 */
	static final int PHONE_PERMISSION_KEY = 6;
	static final int PHONE_RECEIVING_PERMISSION_KEY = 7;		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_welcome);

		
		// With the permission already granted, the phone button goes straight to the login intent.
		if ((ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE)) == PackageManager.PERMISSION_GRANTED) {
			findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {			
							        Intent i = SignUpActivity.createLoginIntent(WelcomeActivity.this);
								    WelcomeActivity.this.startActivity(i);
						
						}
					});					
		}else{
			// The activated state serves as the visual marker for "permission missing"; every
			// grant path clears it again.
			findViewById(R.id.phone_number).setActivated(true);
			findViewById(R.id.enable_phone_permission_text).setVisibility(View.VISIBLE);
			findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
				@Override
					public void onClick(View view) {
					// The permission is checked again at tap time, because it may have been
					// granted in the meantime.
					if ((ContextCompat.checkSelfPermission(WelcomeActivity.this,  Manifest.permission.READ_PHONE_STATE)) != PackageManager.PERMISSION_GRANTED) {
				        // When the system reports no rationale to show, the user gets a toast and
				        // the app's details settings page instead of a dialog. Otherwise only
				        // READ_PHONE_STATE is requested, under code 7.
				        if (!ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE)) {
				            Intent intent = new Intent();
				            Toast.makeText(WelcomeActivity.this, "For correctly working we require Telephony Permission", Toast.LENGTH_LONG).show();;
				            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				            Uri uri = Uri.fromParts("package", WelcomeActivity.this.getPackageName(), null);
				            intent.setData(uri);
				            startActivity(intent);
				        } else {
				            ActivityCompat.requestPermissions(WelcomeActivity.this, new String[]
				                {Manifest.permission.READ_PHONE_STATE}, PHONE_RECEIVING_PERMISSION_KEY);
				        }
				    }}
							    });
		}
	
		// The email entry needs no permission and is wired the same way in every state.
		findViewById(R.id.email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		        Intent i = SignUpActivity.createSignUpIntent(WelcomeActivity.this);
		        WelcomeActivity.this.startActivity(i);	
			}
		});
		
		
		// Runtime permission requests apply only from API 23. Eight permissions are checked, but
		// nine are requested. READ_SMS is asked for only when one of the eight checked permissions
		// is missing.
		if (Build.VERSION.SDK_INT > 22) {
		    if (    (ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.WRITE_CONTACTS)) != PackageManager.PERMISSION_GRANTED ||
		    		(ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_CONTACTS)) != PackageManager.PERMISSION_GRANTED ||
		    		(ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE)) != PackageManager.PERMISSION_GRANTED ||
		    		(ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED ||
		    		(ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED ||		    		
		    		(ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.CAMERA)) != PackageManager.PERMISSION_GRANTED ||		    		
		    		(ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED ||
		    		(ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED
		    		) {
			        // Because onRequestPermissionsResult reads the phone-state result by position,
			        // this array's order must stay fixed.
			        ActivityCompat.requestPermissions(WelcomeActivity.this, new String[]
			            {   Manifest.permission.WRITE_CONTACTS,				
				    		Manifest.permission.READ_CONTACTS,
				    		Manifest.permission.READ_PHONE_STATE,
				    		Manifest.permission.READ_EXTERNAL_STORAGE,
				    		Manifest.permission.WRITE_EXTERNAL_STORAGE,
				    		Manifest.permission.READ_SMS,
				    		Manifest.permission.ACCESS_FINE_LOCATION,
				    		Manifest.permission.CAMERA,				    		
				    		Manifest.permission.RECORD_AUDIO
			            }, PHONE_PERMISSION_KEY);
		    	
		    	
		    }
		}
		
		((TextView) findViewById(R.id.welcome_to)).setText(getString(R.string.welcome_to_vippie, "Maple Line"));
	}
	
	  @Override
	    public void onRequestPermissionsResult(int requestCode,
	            String permissions[], int[] grantResults) {
	        switch (requestCode) {
	            // A non-empty result decides from the phone-state entry alone. An empty result, as
	            // from a cancelled dialog, falls back to checking the permission directly.
	            case PHONE_PERMISSION_KEY: {
	                // If request is cancelled, the result arrays are empty.
	                if (grantResults.length > 0
	                    ) {
	                	// index 2 is READ_PHONE_STATE in the request made by onCreate
	                	if (grantResults[2] == PackageManager.PERMISSION_GRANTED) {
							// This gives the same granted-state wiring as onCreate and onResume:
							// hide the hint, clear the marker, and link the button to login.
							findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
							findViewById(R.id.phone_number).setActivated(false);
							findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									        Intent i = SignUpActivity.createLoginIntent(WelcomeActivity.this);
										    WelcomeActivity.this.startActivity(i);								        
								}
							});
	                	}

	                } else if ((ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE)) == PackageManager.PERMISSION_GRANTED) {
	                	findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
	                	findViewById(R.id.phone_number).setActivated(false);
						findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
										        Intent i = SignUpActivity.createLoginIntent(WelcomeActivity.this);
											    WelcomeActivity.this.startActivity(i);								        
									}
						});
	                }
	                return;
	            }

	            case PHONE_RECEIVING_PERMISSION_KEY: {
	                // If request is cancelled, the result arrays are empty.
	                if (grantResults.length > 0) {
	                	// The loop has no early exit, but any denied entry leaves the flag false.
	                	// For this code the array holds only the single phone-state result.
	                	boolean allGranted = true;
	                	for (int grantResult : grantResults) {
	                		if (grantResult != PackageManager.PERMISSION_GRANTED) {
	                			allGranted = false;
	                		}
	                	}
	                	if (allGranted) {
							findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
							findViewById(R.id.phone_number).setActivated(false);
							findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									        Intent i = SignUpActivity.createLoginIntent(WelcomeActivity.this);
										    WelcomeActivity.this.startActivity(i);								        
								}
							});
	                	}

	                }
	                else if ((ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE)) == PackageManager.PERMISSION_GRANTED) {
	                	// Handles a cancelled single request when the permission turns out to be
	                	// granted anyway.
	                	findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
	                	findViewById(R.id.phone_number).setActivated(false);
						findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
										        Intent i = SignUpActivity.createLoginIntent(WelcomeActivity.this);
											    WelcomeActivity.this.startActivity(i);								        
									}
						});	                	
	                	
					}
	                return;
	            }
	        }
	    }
	  
		/**
		 * This repeats the onCreate wiring, so returning from the settings page opened by the
		 * phone button shows the current grant state without recreating the activity.
		 */
		@Override
		public void onResume() {
			super.onResume();
			
			if ((ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE)) == PackageManager.PERMISSION_GRANTED) {
				findViewById(R.id.enable_phone_permission_text).setVisibility(View.GONE);
				findViewById(R.id.phone_number).setActivated(false);
				findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						        Intent i = SignUpActivity.createLoginIntent(WelcomeActivity.this);
							    WelcomeActivity.this.startActivity(i);								        
					}
				});				
			}else{
				findViewById(R.id.phone_number).setActivated(true);
				findViewById(R.id.enable_phone_permission_text).setVisibility(View.VISIBLE);
				findViewById(R.id.phone_number).setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View view) {
						if ((ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE)) != PackageManager.PERMISSION_GRANTED) {
					        if (!ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this, Manifest.permission.READ_PHONE_STATE)) {
					            Intent intent = new Intent();
					            Toast.makeText(WelcomeActivity.this, "For correctly working we require Telephony Permission", Toast.LENGTH_LONG).show();;
					            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					            Uri uri = Uri.fromParts("package", WelcomeActivity.this.getPackageName(), null);
					            intent.setData(uri);
					            startActivity(intent);
					        } else {
					            ActivityCompat.requestPermissions(WelcomeActivity.this, new String[]
					                {Manifest.permission.READ_PHONE_STATE}, PHONE_RECEIVING_PERMISSION_KEY);
					        }
					    }}
								    });
			}
		}
}
