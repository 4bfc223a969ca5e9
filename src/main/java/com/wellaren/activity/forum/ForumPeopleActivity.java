package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** A screen of the forum module outside this commit: it opens with its title. */
public class ForumPeopleActivity extends AppCompatActivity {
}
