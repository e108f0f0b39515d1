/*
 * Signs the user in. A click on the login button hides the form behind a progress bar and passes
 * the typed username and password to HttpRequestUtils.getToken. Its callback either stores the
 * returned token and username and opens MainActivity, or restores the form and shows an error
 * toast. The pending Call is kept so onDestroy can cancel it. Every error path goes through
 * loginError, which switches to the UI thread before touching views.
 */
package br.com.ixdato.devtrack.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixdato.devtrack.R;
import br.com.ixdato.devtrack.utils.HttpRequestUtils;
import br.com.ixdato.devtrack.utils.SharedPrefUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Form container, hidden while a request is in flight; showProgress switches it and the two
     * views below as one group.
     */
    LinearLayout loginLayout;
    ProgressBar loginProgress;
    View fillerView;

    /**
     * Holds the request from the latest click so onDestroy can cancel it; each click replaces it.
     */
    Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);

        final TextInputEditText username = findViewById(R.id.username);
        final TextInputEditText password = findViewById(R.id.password);
        Button login = findViewById(R.id.login);
        loginLayout = findViewById(R.id.loginLayout);
        loginProgress = findViewById(R.id.loginProgress);
        fillerView = findViewById(R.id.fillerView);
        TextView version = findViewById(R.id.versionText);

        // SplashActivity compares the same literal with the stored previous version, so the label
        // and that check agree only while both strings match.
        String versionName = "1.4.1";
        version.setText(getString(R.string.labelVersion) + versionName);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress(true);

                // Captured as final because the callback saves it as the username once the token
                // arrives.
                final String usernameText = username.getText().toString();
                String passwordText = password.getText().toString();

                try {
                    call = HttpRequestUtils.getToken(usernameText, passwordText, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Network failures and cancellations land here, and the exception
                            // message becomes the toast text.
                            loginError(e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                if (response.isSuccessful()) {
                                    // The body is read once as a string; if it is not a JSON
                                    // object, the JSONException sends the user back to the form.
                                    JSONObject responseJson = new JSONObject(response.body().string());
                                    if (responseJson.has("token")) {
                                        String token = responseJson.getString("token");
                                        SharedPrefUtils.saveToken(getApplicationContext(), token);
                                        SharedPrefUtils.saveUsername(getApplicationContext(), usernameText);
                                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                        intent.putExtra("tokenExtra", token);
                                        startActivity(intent);
                                        // Finishing removes the login screen from the back stack,
                                        // so Back from MainActivity does not return here.
                                        finish();
                                    } else {
                                        loginError(getString(R.string.failed_parsing_json));
                                    }
                                } else {
                                    // Any status outside the 2xx range is reported as a wrong
                                    // username or password, whatever its cause; the unread body is
                                    // closed first.
                                    response.close();
                                    loginError(getString(R.string.username_password));
                                }
                            } catch (JSONException e) {
                                loginError(e.getMessage());
                            }
                        }
                    });

                } catch (IOException e) {
                    loginError(e.getMessage());
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Callbacks can arrive on a background thread, so the view and toast work is posted to the UI
     * thread. The retry string is appended, so the toast reads the error text followed by that
     * string.
     */
    private void loginError(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
                Toast.makeText(getApplicationContext(), error + getString(R.string.error_retry), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Passing true swaps the form for the filler and the spinner; false brings the form back and
     * hides both.
     */
    private void showProgress(boolean show) {
        if (show) {
            loginLayout.setVisibility(View.GONE);
            fillerView.setVisibility(View.VISIBLE);
            loginProgress.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.VISIBLE);
            loginProgress.setVisibility(View.GONE);
            fillerView.setVisibility(View.GONE);
        }
    }
}
