package com.wellaren.context;

import android.app.Application;
import android.content.Intent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.casual.swipe.dates.free.adult.dating.R;
import com.wellaren.manager.CredentialStore;
import com.wellaren.manager.ForumDataManager;

/**
 * The app: its settings, read from res/values/settings.xml at start, and the forum's data and
 * saved credentials.
 */
public class ApplicationContext extends Application {

    public AppSettings appSettings;
    public ForumDataManager forumDataManager;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Images are kept in Java memory, so the image pipeline needs no native library.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        appSettings = new AppSettings();
        appSettings.theme.PrimaryBgColor = getString(R.string.setting_primary_bg_color);
        appSettings.theme.ActionBarBgColor = getString(R.string.setting_action_bar_bg_color);
        appSettings.forumModuleId = getResources().getInteger(R.integer.setting_forum_module_id);
        appSettings.forumUrl = getString(R.string.setting_forum_url);
        forumDataManager = new ForumDataManager(appSettings);
        credentialStore = new CredentialStore(this);
    }

    /** Screens are opened from this context too, outside any activity, so each starts a task. */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static final class AppSettings {
        public final Theme theme = new Theme();
        public long forumModuleId;
        public String forumUrl;
    }

    public static final class Theme {
        public String PrimaryBgColor;
        public String ActionBarBgColor;
    }
}
