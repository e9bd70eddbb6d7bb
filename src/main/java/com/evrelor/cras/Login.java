/*
 * Launcher screen with two buttons, one starting VistaCorredor and the other Mapa; it does not
 * finish itself when either opens.
 */
package com.evrelor.cras;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

/**
 * Launcher screen: opens the runner screen or the map screen.
 */
public class Login extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		Button btnCorredor = (Button) findViewById(R.id.btnCorredor);
		btnCorredor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Login.this, VistaCorredor.class));
			}
		});

		Button btnMapa = (Button) findViewById(R.id.btnMapa);
		btnMapa.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Login.this, Mapa.class));
			}
		});
	}
}
