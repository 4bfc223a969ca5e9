package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.casual.swipe.dates.free.adult.dating.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumSession;

import forum.ForumServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;

/** Runs the app against the forum stand-in, started in-process with the shipped data on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTest {

    protected ForumServer server;
    protected ApplicationContext app;
    protected ForumSession session;

    @Before
    public void startForum() throws IOException {
        server = new ForumServer(Paths.get("stubs/forum/forum.properties"), 0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        app.appSettings.forumUrl = "http://127.0.0.1:" + server.port();
        session = app.forumDataManager.getSession(app.appSettings.forumModuleId);
    }

    @After
    public void stopForum() {
        server.stop();
    }

    protected void saveCredentials(String username, String password) {
        app.credentialStore.saveSession(session, username);
        app.credentialStore.savePassword(session, password);
    }

    /** Launches the app as its start does and waits for the account screen's first load. */
    protected MainActivity launchMain() {
        final MainActivity activity = (MainActivity) AppStart.launch();
        AppStart.await(() -> activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);
        return activity;
    }

    protected static String text(Activity activity, int id) {
        return AppStart.screenText(activity.findViewById(id));
    }

    /** Taps the row labelled so in the card. */
    protected static void tap(Activity activity, int cardId, String label) {
        ViewGroup card = activity.findViewById(cardId);
        for (int i = 0; i < card.getChildCount(); i++) {
            TextView rowLabel = card.getChildAt(i).findViewById(R.id.row_label);
            if (rowLabel != null && rowLabel.getText().toString().equals(label)) {
                card.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No row " + label);
    }

    /** The screen that the app was last asked to open, checked to be for this forum module. */
    protected Intent opened(Class<?> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(app.appSettings.forumModuleId, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    /** Waits for the card header's image to show, and checks that it is the one decoded from the URI. */
    protected static void assertHeaderShows(Activity activity, Uri uri) {
        final SimpleDraweeView view = activity.findViewById(R.id.card_header_ico);
        // Robolectric keeps the window hidden, so the view is told that it shows, as a device's window tells it.
        view.onVisibilityAggregated(view.isShown());
        AppStart.await(() -> view.getHierarchy().hasImage());
        assertTrue(Fresco.getImagePipeline().isInBitmapMemoryCache(uri));
    }
}
