/*
 * Keeps the forum username and password in a private SharedPreferences file, one key pair per
 * module id; ForumSignInActivity writes them and the getters read them back.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellaren.model.forum.ForumSession;

/** The forum username (the saved session) and password, saved per forum module. */
public class CredentialStore {

    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getSavedUsername(ForumSession session) {
        // Keys carry the module id, for example "username_1" for module 1; null means nothing was
        // saved for that module.
        return preferences.getString("username_" + session.moduleId, null);
    }

    public String getSavedPassword(ForumSession session) {
        return preferences.getString("password_" + session.moduleId, null);
    }

    public void saveSession(ForumSession session, String username) {
        // apply() writes to disk asynchronously, but a read right after already sees the new value
        // in memory.
        preferences.edit().putString("username_" + session.moduleId, username).apply();
    }

    public void savePassword(ForumSession session, String password) {
        preferences.edit().putString("password_" + session.moduleId, password).apply();
    }
}
