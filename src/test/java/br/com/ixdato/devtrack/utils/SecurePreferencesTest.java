/*
 * Robolectric test that a value stored through SecurePreferences reads back through a new instance
 * with the same name and id, that neither the value nor the plain key name shows in the underlying
 * SharedPreferences, and that a different id reads nothing.
 */
package br.com.ixdato.devtrack.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    @Test
    public void valuesReadBackOnlyWithTheSameKey() {
        Context context = RuntimeEnvironment.getApplication();
        SecurePreferences preferences = new SecurePreferences(context, "prefs", "id-1", true);
        assertNull(preferences.getString("password"));
        preferences.put("password", "s3cret");
        preferences.put("empty", "");

        assertEquals("s3cret", new SecurePreferences(context, "prefs", "id-1", true).getString("password"));
        assertEquals("", preferences.getString("empty"));
        assertFalse(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getAll().toString().contains("s3cret"));
        assertFalse(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("password"));

        SecurePreferences plainKeys = new SecurePreferences(context, "prefs", "id-2", false);
        plainKeys.put("password", "x");
        // id-3 is expected to get null for the value id-2 stored under the same key name.
        assertNull(new SecurePreferences(context, "prefs", "id-3", false).getString("password"));
    }
}
