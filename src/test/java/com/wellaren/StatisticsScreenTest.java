/*
 * Tests the forum statistics screen against the in-process forum server that ForumTest starts.
 * Each test changes the server's data or stops the server. It then opens ForumStatisticsActivity
 * for the session's module and waits for the first load, and it checks the stats card's text, the
 * empty view and any toast.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.casual.swipe.dates.free.adult.dating.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StatisticsScreenTest extends ForumTest {

    private Activity openStatistics() {
        Intent intent = new Intent(app, ForumStatisticsActivity.class).putExtra("ARG_MODULE_ID", session.moduleId);
        final Activity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // The progress view goes once the load ends, whether it succeeded or failed, so both
        // outcomes can be checked after this wait.
        AppStart.await(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    /** The forum's live counts after one check-in a session; a long value is cut and its row toasts it whole; refresh and result 111 reload. */
    @Test
    public void showsTheForumCountsAndReloads() {
        // The server sums the number before the comma over every thread key, so a thread of 10^18
        // posts plus the data file's 1,267 gives 1,000,000,000,000,001,267 posts and 4 threads.
        server.data.setProperty("thread.9", "1000000000000000000, Long");
        final Activity activity = openStatistics();
        // Online and guests are both 1 because the screen's check-in opened the only, guest,
        // session; no one signed in, so active members is 0.
        assertEquals("Statistics\nThreads\n4\nPosts\n1,000,000,000,000,0...\nMembers\n3\nActive members\n0\nOnline\n1\nGuests online\n1\n",
                text(activity, R.id.card_statistics_stats));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh).getIcon()).getCreatedFromResId());
        tap(activity, R.id.card_statistics_stats, "Posts");
        assertEquals("1,000,000,000,000,001,267", ShadowToast.getTextOfLatestToast());

        // Dropping the large thread leaves the data file's own 3 threads and 1,267 posts.
        server.data.remove("thread.9");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        AppStart.await(() -> text(activity, R.id.card_statistics_stats).contains("Threads\n3\nPosts\n1,267\n"));
        // Two more posts make 1,269, which proves the screen reloaded when result code 111 was
        // handed straight to its fragment.
        server.data.setProperty("thread.10", "2, Moved");
        ((ForumStatisticsActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content).onActivityResult(111, Activity.RESULT_OK, null);
        AppStart.await(() -> text(activity, R.id.card_statistics_stats).contains("Threads\n4\nPosts\n1,269\n"));
        // Three loads left a single server session, so later loads reused the first check-in's
        // cookie instead of each adding a guest.
        assertEquals(1, server.sessions.size());
    }

    /** Refused statistics show the empty view and the forum's message; an unreachable forum, the empty view alone. */
    @Test
    public void failedRequestsShowTheEmptyView() {
        // Any value but "1" makes the server answer 403 with its statisticsDisabledMessage
        // setting.
        server.data.setProperty("statisticsEnabled", "0");
        Activity activity = openStatistics();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals("Statistics are for members of this forum only", ShadowToast.getTextOfLatestToast());

        server.stop();
        // Cleared so that the count below covers only the load made with the server stopped.
        ShadowToast.reset();
        activity = openStatistics();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
