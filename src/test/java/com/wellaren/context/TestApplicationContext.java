package com.wellaren.context;

import com.facebook.soloader.SoLoader;

/** The app as Robolectric runs it: Robolectric gives it no native library folder for SoLoader to scan. */
public class TestApplicationContext extends ApplicationContext {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
