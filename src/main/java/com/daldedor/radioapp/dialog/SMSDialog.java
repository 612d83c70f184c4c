package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.daldedor.radioapp.R;

/**
 * Composes a text message to the station. Send is enabled only while the entered text is non-empty
 * and within the per-message limit.
 */
public class SMSDialog extends DialogFragment
{	
	private static final String KEY_SMS = "com.daldedor.radioapp.dialog.SMSDialog.smsnumber";
	private static final String KEY_SMS_PREFIX = "com.daldedor.radioapp.dialog.SMSDialog.smsprefix";
	private static final String KEY_TITLE = "com.daldedor.radioapp.dialog.SMSDialog.title";

	public interface SMSDialogListener { public void onSMSDialogSend(String strSMS, String strPrefix, String strText); }

	public static SMSDialog newInstance(String strTitle, String strSMS, String strSMSPrefix)
	{
		Bundle objBundle = new Bundle();
		objBundle.putString(SMSDialog.KEY_TITLE, strTitle);
		objBundle.putString(SMSDialog.KEY_SMS, strSMS);
		objBundle.putString(SMSDialog.KEY_SMS_PREFIX, strSMSPrefix);

		SMSDialog objDialog = new SMSDialog();
		objDialog.setArguments(objBundle);

		return objDialog;
	}

	@Override
	public View onCreateView(LayoutInflater objInflater, ViewGroup objContainer, Bundle objSavedInstanceState)
	{
		// Inflate the layout
		final View objView = objInflater.inflate(R.layout.sms_dialog, objContainer);

		// Get arguments passed into fragment
		final Bundle objArguments = this.getArguments();

		// Set dialog title
		final Dialog objDialog = this.getDialog();
		// getDialog() is non-null only when the fragment is shown as a dialog, so showing it as a
		// plain embedded fragment fails here.
		objDialog.setTitle(objArguments.getString(SMSDialog.KEY_TITLE));

		// Store the current station's sms number and prefix
		final String strSMS = objArguments.getString(SMSDialog.KEY_SMS);
		final String strSMSPrefix = objArguments.getString(SMSDialog.KEY_SMS_PREFIX);

		// Work out max allowed chars
		final int intMaxChars = 160 - (strSMSPrefix != null ? strSMSPrefix.length() + 1 : 0);

		// Get a reference to the char count display
		final TextView objCount = (TextView) objView.findViewById(R.id.SMSCharCount);
		// The prefix and one extra character come off the 160 limit. A 3-character prefix leaves
		// 156, and a null prefix leaves the full 160.
		objCount.setText("(0/" + intMaxChars + ")");

		// Keep reference to the send button so it can be disabled/enabled depending on number of chars entered
		final Button objButton = (Button) objView.findViewById(R.id.SMSSend);
		// Starts disabled because the text box starts empty, and afterTextChanged decides from
		// then on.
		objButton.setEnabled(false);

		// Keep a reference to the SMS text entered into the text box
		final EditText objSMSText = (EditText) objView.findViewById(R.id.SMSText);

		objSMSText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence objCharSequence, int intStart, int intBefore, int intCount)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence objCharSequence, int intStart, int intCount, int intAfter)
			{

			}

			@Override
			public void afterTextChanged(Editable objText)
			{
				// Get the number of characters the user has entered
				int intCharCount = objSMSText.getText().toString().length();

				// Update the char count display
				objCount.setText("(" + intCharCount + "/" + intMaxChars  + ")");

				// Set output color based on whether length are within range
				// and enable/disable send button
				if ((intCharCount == 0) || (intCharCount > intMaxChars))
				{
					// Red only when over the limit. Empty text stays white but still cannot be
					// sent.
					objCount.setTextColor((intCharCount > intMaxChars) ? Color.RED : Color.WHITE);
					objButton.setEnabled(false);
				}
				else
				{
					objCount.setTextColor(Color.WHITE);
					objButton.setEnabled(true);
				}
			}
		});

		// Handle the send button action
		objButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View objView)
			{
				// Callback listener to pass the details of the sms
				SMSDialogListener objListenerActivity = (SMSDialogListener) getActivity();
				// Only the typed text is passed, and the prefix goes separately. Nothing here
				// dismisses the dialog, and the activity must implement SMSDialogListener.
				objListenerActivity.onSMSDialogSend(
					strSMS,
					strSMSPrefix,
					objSMSText.getText().toString()
				);
			}
		});

		return objView;
	}
}
