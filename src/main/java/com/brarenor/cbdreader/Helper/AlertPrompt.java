/*
 * Shows a prompt with a message and an emptied text field, then finishes and hands the typed text
 * back to the caller with a button code: 1 for the login button, 2 for cancel or back. RESULT_OK
 * is sent in every case.
 */
package com.brarenor.cbdreader.Helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brarenor.cbdreader.R;

public class AlertPrompt extends Activity {

	private EditText et;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.alert_prompt);
		
        try{
        	
        	// A missing extras bundle or missing title throws inside this try and is swallowed,
        	// leaving the activity's default title; an empty title is also ignored.
        	String title=getIntent().getExtras().getString("title");
        	if(title.length()>0){
        		setTitle(title);
        	}
        	
        }
        catch(Exception e){
        	
        }
        
        try{
        	
			this.et = (EditText) findViewById(R.id.alert_login_password);
			// The field starts empty, and the message text comes from the "value" extra.
			this.et.setText("");
        	((TextView)findViewById(R.id.alert_message)).setText(getIntent().getExtras().getString("value"));
        }
        catch(Exception e){
        	
        }
        
		((Button) this.findViewById(R.id.alert_login_button))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				executeDone(1);
			}
		});
		
		((Button) this.findViewById(R.id.alert_cancel))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				executeDone(2);
			}
		});
    }
	
	@Override
	public void onBackPressed() {
		executeDone(2);
		super.onBackPressed();
	}
	
	private void executeDone(int buttonType)
	{
		Intent resultIntent = new Intent();
		// Reads et, so this must only run after onCreate has looked up the field.
		resultIntent.putExtra("value", et.getText().toString());
		resultIntent.putExtra("buttonType", buttonType);

		this.setResult(RESULT_OK, resultIntent);
		this.finish();
	}
}
