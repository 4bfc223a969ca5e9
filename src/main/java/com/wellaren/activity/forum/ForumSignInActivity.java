/*
 * Collects a username and password, saves both in the credential store under the module id that
 * the intent carries, and ends with RESULT_OK so the launcher reloads the account with them.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.casual.swipe.dates.free.adult.dating.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumSession;

/** Saves the username and password that the forum module signs in with. */
public class ForumSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationContext appContext = (ApplicationContext) getApplication();
                // A missing extra gives module 0, and getSession makes a fresh ForumSession for an
                // id it has not seen, so the save never lacks a session.
                ForumSession session = appContext.forumDataManager.getSession(getIntent().getLongExtra("ARG_MODULE_ID", 0));
                appContext.credentialStore.saveSession(session, ((EditText) findViewById(R.id.username)).getText().toString());
                appContext.credentialStore.savePassword(session, ((EditText) findViewById(R.id.password)).getText().toString());
                // MainActivity reloads only on request code 3 with RESULT_OK, so this result is
                // what makes the new credentials take effect.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
