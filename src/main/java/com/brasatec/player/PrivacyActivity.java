/*
 * Shows the privacy_statement string in a TextView built in code and set as the whole content
 * view.
 */
package com.brasatec.player;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		TextView statement = new TextView(this);
		statement.setText(R.string.privacy_statement);
		setContentView(statement);
	}
}
