package com.wellaren.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.util.ErrorLogger;

/** The launcher: the account screen of the forum module that the settings name. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorActionBar(this);
        refreshContent();
    }

    /** Shows a new account screen, which loads the account again. */
    public void refreshContent() {
        showFragment(this, new ForumAccountFragment(), ((ApplicationContext) getApplication()).appSettings.forumModuleId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sign-in screen saved new credentials: load the account with them.
        if (requestCode == 3 && resultCode == RESULT_OK) refreshContent();
    }

    /** Gives the activity's action bar the settings' colour. */
    public static void colorActionBar(AppCompatActivity activity) {
        try {
            String color = ((ApplicationContext) activity.getApplication()).appSettings.theme.ActionBarBgColor;
            activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /** Shows the fragment for the forum module as the activity's content. */
    public static void showFragment(AppCompatActivity activity, Fragment fragment, long moduleId) {
        Bundle arguments = new Bundle();
        arguments.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
