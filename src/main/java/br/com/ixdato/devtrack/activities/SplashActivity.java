/*
 * Decides where the app starts. In offline mode it skips authentication. Otherwise a stored token
 * is checked with HttpRequestUtils.verifyToken and, on status 200, exchanged through refreshToken,
 * and the new token is saved and kept in the field. Every outcome except a missing network ends in
 * goToNextActivity, whose flag says whether authentication succeeded; it routes to MainActivity,
 * LoginActivity or VersionActivity. With no active network the activity shows a toast and finishes
 * without opening another screen.
 */
package br.com.ixdato.devtrack.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

public class SplashActivity extends AppCompatActivity {
    /**
     * Filled only when not in offline mode; in offline mode it stays null. A successful refresh
     * replaces it, so the extra passed on holds the refreshed token.
     */
    String token;

    /**
     * Holds the verify request so onDestroy can cancel it.
     */
    Call call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!SharedPrefUtils.getOfflineMode(this)) {
            token = SharedPrefUtils.getToken(getApplicationContext());

            // With no stored token there is nothing to verify, so the user goes to login, or to
            // VersionActivity after a version change.
            if (token == null) {
                goToNextActivity(false);
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                // getActiveNetworkInfo returns null when no network is active, and only then is
                // the check skipped.
                if (networkInfo != null) {
                    try {
                        // A stored token is verified first, then exchanged for a fresh one
                        call = HttpRequestUtils.verifyToken(token, new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.e("failure", e.toString());
                                goToNextActivity(false);
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // The verify body is never read, so it is closed at once; the
                                // status code stays readable afterwards.
                                response.close();
                                // Only exactly 200 counts as valid; any other status, including
                                // other 2xx codes, sends the user to login.
                                if (response.code() == 200) {
                                    HttpRequestUtils.refreshToken(token, new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.e("failure", e.toString());
                                            goToNextActivity(false);
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            if (response.code() == 200) {
                                                try {
                                                    JSONObject responseJson = new JSONObject(response.body().string());
                                                    if (responseJson.has("token")) {
                                                        // Overwriting the field before saving means
                                                        // goToNextActivity passes the refreshed token, not
                                                        // the old one.
                                                        token = responseJson.getString("token");
                                                        SharedPrefUtils.saveToken(getApplicationContext(), token);
                                                        goToNextActivity(true);
                                                    } else {
                                                        goToNextActivity(false);
                                                    }
                                                } catch (JSONException e) {
                                                    Log.e("failure", e.toString());
                                                    goToNextActivity(false);
                                                }
                                            } else {
                                                response.close();
                                                Log.e("errorOnRefreshResponse", response.toString());
                                                goToNextActivity(false);
                                            }
                                        }
                                    });
                                } else {
                                    Log.e("errorOnVerifyResponse", response.toString());
                                    goToNextActivity(false);
                                }
                            }
                        });
                    } catch (IOException e) {
                        Log.e("exception on call", e.toString());
                        goToNextActivity(false);
                    }
                } else {
                    Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else {
            // Offline mode counts as authenticated, so the user reaches MainActivity or
            // VersionActivity with a null token extra.
            goToNextActivity(true);
        }
    }

    /**
     * The route depends on two things. When the stored previous version equals the current
     * literal, success opens MainActivity with the token and failure opens LoginActivity.
     * Otherwise VersionActivity opens in both cases, carrying the token only on success. For
     * example, if getPreviousVersion returns null, equals is false, so even a valid session goes
     * to VersionActivity.
     */
    private void goToNextActivity(Boolean authSuccessful) {
        String previousVersion = SharedPrefUtils.getPreviousVersion(this);
        String currentVersion = "1.4.1";
        Intent intent;

        if (currentVersion.equals(previousVersion)) {
            if (authSuccessful) {
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("tokenExtra", token);
            } else {
                intent = new Intent(this, LoginActivity.class);
            }
        } else {
            intent = new Intent(this, VersionActivity.class);
            if (authSuccessful) {
                intent.putExtra("tokenExtra", token);
            }
        }
        startActivity(intent);
        // Finishing removes the splash screen from the back stack.
        finish();
    }
}
