package br.com.ixdato.devtrack.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

/**
 * Shown once per new version. Continue stores the version, so SplashActivity skips this screen
 * from then on, and opens MainActivity when the splash passed a token extra (null in offline
 * mode), else LoginActivity.
 */
public class VersionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_layout);

        // Must match the literal SplashActivity compares with.
        final String version = "1.4.1";
        ((TextView) findViewById(R.id.versionText)).setText(getString(R.string.labelVersion) + version);

        findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefUtils.savePreviousVersion(VersionActivity.this, version);
                Intent intent;
                if (getIntent().hasExtra(MainActivity.TOKEN_EXTRA)) {
                    intent = new Intent(VersionActivity.this, MainActivity.class);
                    intent.putExtra(MainActivity.TOKEN_EXTRA, getIntent().getStringExtra(MainActivity.TOKEN_EXTRA));
                } else {
                    intent = new Intent(VersionActivity.this, LoginActivity.class);
                }
                startActivity(intent);
                finish();
            }
        });
    }
}
