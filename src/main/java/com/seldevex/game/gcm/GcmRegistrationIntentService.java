package com.seldevex.game.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Background worker that registers or unregisters this app with GCM. Results go to static fields
 * that callers poll through GetToken() and HasError().
 */
public class GcmRegistrationIntentService extends IntentService
{
	private static final String TAG = "RegIntentService";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String INSTANCE_ID_SCOPE = "GCM";
	private static final String IS_REGISTRATION = "isRegistration";

	/**
	 * Shared between the caller's thread and the service worker thread. token stays null until a
	 * registration finishes.
	 */
	private static String senderId = null;
	private static String token = null;
	private static String error = null;

	public GcmRegistrationIntentService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.d(TAG, "RegistrationIntentService::onHandleIntent()");
		try
		{
			// Bring the related flag from intent
			boolean isRegistration = intent.getBooleanExtra(IS_REGISTRATION, true);
			// Ready to proceed
			if(isRegistration)
			{
				// Register with GCM and request my token
				RegisterAndRequestToken();
			}
			else
			{
				// Unregister with GCM and delete the related token
				UnregisterAndDeleteToken();
			}
		}
		catch(Exception e)
		{
			// Any failure lands here. token keeps whatever value it had before this job.
			error = "Failed to complete token refresh\n" + e.toString();
		}
	}
	
	private void RegisterAndRequestToken() throws IOException
	{
		// Cleared per job so HasError() reports only this run's outcome.
		error = null;
		// 1. Create an instance ID to communicate with GCM servers
		InstanceID instanceID = GetInstanceID();
		// 2. Request a new token which will be required in order to register with GCM
		token = instanceID.getToken(senderId, INSTANCE_ID_SCOPE, null);
	}

	private void UnregisterAndDeleteToken() throws IOException
	{
		error = null;
		// 1. Create an instance ID to communicate with GCM servers
		InstanceID instanceID = GetInstanceID();
		// 2. Request to delete the token which was used previously
		instanceID.deleteToken(senderId, INSTANCE_ID_SCOPE);
		// 3. Initialize the token back to null
		token = null;
	}

	private InstanceID GetInstanceID()
	{
		// Create an instance ID to communicate with GCM servers
		return InstanceID.getInstance(this);
	}
	
	/**
	 * senderId is stored statically before the service starts because onHandleIntent reads it from
	 * there. Returns true only when the service was started, not when a token was obtained.
	 */
	public static boolean Start(Activity mainActivity, String _senderId, boolean isRegistration)
	{
		boolean result = false;

		senderId = _senderId;
		// A new job starts: the previous job's error is no longer its outcome
		error = null;

		// Ready to proceed
		if(checkPlayServices(mainActivity))
		{
			Intent intent = new Intent(mainActivity, GcmRegistrationIntentService.class);

			// Initialize the registration flag; register or unregister
			intent.putExtra(IS_REGISTRATION, isRegistration);

			// Request the job to registration intent service
			mainActivity.startService(intent);

			// Successfully requested for registration
			result = true;
		}

		return(result);
	}

	public static String GetToken()
	{
		return(token);
	}

	public static String HasError()
	{
		return(error);
	}

	/**
	 * Returns false both for unsupported devices and for recoverable errors. Only the unsupported
	 * case sets error; the recoverable case shows a dialog instead.
	 */
	private static final boolean checkPlayServices(Activity mainActivity)
	{
		boolean result = false;

		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity);
		if(code != ConnectionResult.SUCCESS)
		{
			// Let the user resolve the error if it is recoverable
			if(GooglePlayServicesUtil.isUserRecoverableError(code))
			{
				// Show the error dialog to retrieve the proper error/status
				GooglePlayServicesUtil.getErrorDialog(code, mainActivity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				error = "This device is not supported.";
			}
		}
		else
		{
			// Able to connect with the google play services
			result = true;
		}

		return(result);
	}
}
