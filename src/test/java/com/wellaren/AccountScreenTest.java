/*
 * Drives the launcher's account screen against a forum server whose data and signed-in sessions
 * each test can change, checking which rows the account and forum cards show to guests and
 * members, which screens and request codes those rows open, and how sign-in, sign-out, reloads and
 * theme settings change the screen. Loads run on the shared BackgroundTask worker and answer on
 * the main looper, so tests wait with AppStart.await, which idles that looper until the expected
 * state appears. Card text is compared as newline-ended lines, the title first.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.casual.swipe.dates.free.adult.dating.R;
import com.facebook.common.util.UriUtil;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.task.BackgroundTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;

public class AccountScreenTest extends ForumTest {

    /** The cards wait for the first load, then show a guest's rows, which open their screens. */
    @Test
    public void startShowsGuestCardsAfterTheFirstLoad() {
        // The latch holds the single BackgroundTask worker thread, so any task started after this
        // one, such as the screen's load, queues behind it and the launch is caught while still
        // loading.
        final CountDownLatch forumBusy = new CountDownLatch(1);
        new BackgroundTask() {
            protected void onPreExecute() {
            }

            protected Object doInBackground() {
                try {
                    forumBusy.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }

            protected void onPostExecute(Object result) {
            }
        }.execute();
        final MainActivity main = (MainActivity) AppStart.launch();
        assertEquals(View.GONE, main.findViewById(R.id.card_account).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.card_forum).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        // Releasing the latch frees the worker; the queued load runs and posts its result, which
        // await delivers by idling the main looper.
        forumBusy.countDown();
        AppStart.await(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals("Account\nSign in\nSign up\n", text(main, R.id.card_account));
        assertEquals("Forum\nStatistics\n", text(main, R.id.card_forum));
        assertHeaderShows(main, UriUtil.getUriForResourceId(R.drawable.default_avatar_light));
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).isVisible());

        // Request code 3 is the one MainActivity.onActivityResult reloads on; sign-up is started
        // with 7 and carries module id 1.
        tap(main, R.id.card_account, "Sign in");
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(3, signIn.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        tap(main, R.id.card_account, "Sign up");
        ShadowActivity.IntentForResult signUp = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, signUp.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), signUp.intent.getComponent().getClassName());
        assertEquals(1, signUp.intent.getLongExtra("ARG_MODULE_ID", 0));
        tap(main, R.id.card_forum, "Statistics");
        opened(ForumStatisticsActivity.class);
    }

    /** The forum's settings hide Sign up, show guests People and let them search. */
    @Test
    public void guestCardsAndSearchFollowTheForumSettings() {
        // Flags are the "1" or "0" strings that ForumSession compares against.
        server.data.setProperty("signUpEnabled", "0");
        server.data.setProperty("guestMembersVisible", "1");
        server.data.setProperty("guestSearchEnabled", "1");
        MainActivity main = launchMain();
        assertEquals("Account\nSign in\n", text(main, R.id.card_account));
        assertEquals("Forum\nPeople\nStatistics\n", text(main, R.id.card_forum));

        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        // Submitting the query should open the search screen with it and fold the search item back
        // up.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("house rules", true);
        assertEquals("house rules", opened(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
        assertFalse(search.isActionViewExpanded());
    }

    /** Saved credentials sign the member in; the card shows the name, the avatar and the rows allowed. */
    @Test
    public void savedMemberIsSignedInWithTheRowsAllowed() {
        saveCredentials("alice", "wonderland");
        MainActivity main = launchMain();
        assertEquals("alice\nMessages\nConversations\nProfile\nSign out\n", text(main, R.id.card_account));
        assertEquals("Forum\nPeople\nStatistics\n", text(main, R.id.card_forum));
        // A signed-in member's header shows the avatar URL the forum returned, not the default
        // drawable a guest gets.
        assertHeaderShows(main, Uri.parse(session.user.avatarUrl));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).isVisible());

        tap(main, R.id.card_account, "Messages");
        opened(ForumMessageActivity.class);
        tap(main, R.id.card_account, "Conversations");
        opened(ForumConversationActivity.class);
        tap(main, R.id.card_account, "Profile");
        assertEquals("alice", opened(ForumProfileActivity.class).getStringExtra("ARG_USER_NAME"));
        tap(main, R.id.card_forum, "People");
        opened(ForumPeopleActivity.class);
    }

    /** A member without conversations sees no such row, and a hidden member list no People. */
    @Test
    public void memberPermissionsAndHiddenMemberListTrimTheRows() {
        // With memberListHidden "1", ForumSession.isMemberListHidden is true, and People is
        // expected to disappear even for a member.
        server.data.setProperty("memberListHidden", "1");
        saveCredentials("bob", "builder");
        MainActivity main = launchMain();
        // bob's rows lack Conversations, following the permissions the server holds for him.
        assertEquals("bob\nMessages\nProfile\nSign out\n", text(main, R.id.card_account));
        assertEquals("Forum\nStatistics\n", text(main, R.id.card_forum));
    }

    /** An unreachable forum stops the load, which is logged, and the cards are built all the same. */
    @Test
    public void unreachableForumStillShowsTheCards() {
        // With the server stopped, each request fails before any JSON arrives, so the saved
        // credentials cannot sign in, and the expected rows also lack Sign up, as they do when
        // signUpEnabled is "0".
        server.stop();
        saveCredentials("alice", "wonderland");
        MainActivity main = launchMain();
        assertEquals("Account\nSign in\n", text(main, R.id.card_account));
        assertEquals("Forum\nStatistics\n", text(main, R.id.card_forum));
        assertFalse(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
    }

    /** The sign-in screen signs the member in; Sign out asks, No keeps, Yes signs out at the forum too. */
    @Test
    public void signInOnTheScreenThenSignOut() {
        MainActivity main = launchMain();
        signInOnScreen(main, "alice", "wonderland");
        AppStart.await(() -> text(main, R.id.card_account).startsWith("alice"));
        // The server lists alice among its open sessions, so the sign-in really reached the forum.
        assertTrue(server.sessions.containsValue("alice"));

        tap(main, R.id.card_account, "Sign out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No only closes the dialog; the member stays signed in.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.await(() -> !dialog.isShowing());
        assertTrue(session.isSignedIn());

        tap(main, R.id.card_account, "Sign out");
        // Yes clears both saved credentials, ends the forum session and drops the held cookie,
        // which hasCachedSession reports as false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.await(() -> text(main, R.id.card_account).equals("Account\nSign in\nSign up\n"));
        assertNull(app.credentialStore.getSavedUsername(session));
        assertNull(app.credentialStore.getSavedPassword(session));
        assertFalse(server.sessions.containsValue("alice"));
        assertFalse(app.forumDataManager.hasCachedSession());
    }

    /** The forum refuses a wrong password, and the card stays signed out. */
    @Test
    public void wrongPasswordLeavesTheCardSignedOut() {
        MainActivity main = launchMain();
        // The forum refuses, and succeeded makes its "message" the IOException text, which
        // ErrorLogger logs as the entry's message; the refusal is thrown before the cookie line,
        // so nothing is held.
        signInOnScreen(main, "alice", "looking-glass");
        assertEquals("Account\nSign in\nSign up\n", text(main, R.id.card_account));
        assertTrue(ShadowLog.getLogsForTag("ErrorLogger").get(0).msg.contains("Wrong username or password"));
    }

    private void signInOnScreen(MainActivity main, String username, String password) {
        tap(main, R.id.card_account, "Sign in");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Built with the intent the account screen started, so the module id extra reaches the
        // sign-in screen.
        Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.username)).setText(username);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertTrue(signIn.isFinishing());
        // Feeds the sign-in screen's RESULT_OK back as the answer to request 3, which MainActivity
        // turns into refreshContent and a fresh load.
        shadowOf(main).receiveResult(request.intent, shadowOf(signIn).getResultCode(), null);
        AppStart.await(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    /** Refresh and result 111 reload; a held sign-in cookie is used instead of the saved credentials. */
    @Test
    public void refreshAndResult111ReloadTheCards() {
        MainActivity main = launchMain();
        // Saved after launch, so the first load stays a guest's and only the refresh menu item
        // picks the credentials up.
        saveCredentials("alice", "wonderland");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        AppStart.await(() -> text(main, R.id.card_account).startsWith("alice"));

        // Changes alice's record at the server, after which her expected rows lack Conversations.
        server.data.setProperty("member.alice", "wonderland, 1, alice.png, 1, 0");
        saveCredentials("bob", "builder");
        // Clearing the member means the name shown next has to come from a new load.
        session.user = null;
        // Result 111 goes straight to the account fragment that showFragment put in
        // android.R.id.content; the expected rows show alice with her changed permissions, not the
        // saved bob.
        main.getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, Activity.RESULT_OK, null);
        AppStart.await(() -> text(main, R.id.card_account).equals("alice\nMessages\nProfile\nSign out\n"));
    }

    /** "DARK" picks the dark layouts and title colour; icons follow the action bar colour's contrast. */
    @Test
    public void themeSettingsPickLayoutsAndIcons() {
        app.appSettings.theme.PrimaryBgColor = "DARK";
        // By ColorUtils.getContrastColor's weighting, #FAFAFA gives 0.299·250 + 0.587·250 +
        // 0.114·250 = 250, which is 128 or more, so black is the contrast colour and the black
        // icons are expected.
        app.appSettings.theme.ActionBarBgColor = "#FAFAFA";
        server.data.setProperty("guestSearchEnabled", "1");
        MainActivity main = launchMain();
        assertEquals(Color.WHITE, ((TextView) main.findViewById(R.id.card_header_title)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.theme_dark_text), ((TextView) main.findViewById(R.id.row_label)).getCurrentTextColor());
        assertHeaderShows(main, UriUtil.getUriForResourceId(R.drawable.default_avatar_dark));
        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());

        // #0D47A1 gives 0.299·13 + 0.587·71 + 0.114·161 ≈ 63.9, below 128, so the expected icons
        // switch to white.
        app.appSettings.theme.ActionBarBgColor = "#0D47A1";
        main.invalidateOptionsMenu();
        AppStart.await(() -> menu.findItem(R.id.menu_refresh).getIcon() != null);
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(menu.findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(menu.findItem(R.id.menu_search).getIcon()).getCreatedFromResId());

        // Color.parseColor rejects "navy-ish"; the log is cleared first so the await sees only the
        // error from this menu rebuild.
        app.appSettings.theme.ActionBarBgColor = "navy-ish";
        ShadowLog.clear();
        main.invalidateOptionsMenu();
        AppStart.await(() -> !ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
        // After that failure, the refresh item is expected to have no icon at all.
        assertNull(menu.findItem(R.id.menu_refresh).getIcon());
    }
}
