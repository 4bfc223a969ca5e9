/*
 * Shows a forum module's account screen as two cards: one with the user's actions or sign-in and
 * sign-up entries, and one with forum-wide entries such as statistics. After the host activity is
 * created, LoadAccountTask fetches forum info and, when no user is set, signs in with stored
 * credentials. It then builds an AccountAdapter and a ForumInfoAdapter from the shared
 * ForumSession and shows them. Each list row carries an action string, and its click listener maps
 * that string to an activity launch with the module id. The options menu adds a refresh that
 * reruns the load and a search box that opens the search activity, while signing out clears the
 * stored credentials and the session in the background.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumSession;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.task.BackgroundTask;
import com.wellaren.context.ApplicationContext;
import com.casual.swipe.dates.free.adult.dating.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {

    /**
     * Application-wide state, cast in onCreate; theme settings, the forum data manager and the
     * credential store are all read through it.
     */
    protected ApplicationContext appContext;
    /**
     * Kept so onQueryTextSubmit can collapse the search view after it launches a search.
     */
    protected MenuItem searchItem = null;
    /**
     * Per-module session shared by both adapters, the click listeners and both tasks; it is
     * assigned in onActivityCreated, so code that reads it needs that callback to have run first.
     */
    private ForumSession session;
    /**
     * Read from the ARG_MODULE_ID argument and passed on as ARG_MODULE_ID in every intent this
     * fragment builds.
     */
    protected long moduleId;

    /**
     * Hidden until the first load finishes; then holds an AccountAdapter, which each later load
     * replaces.
     */
    private CardViewNative accountCard;
    /**
     * Holds a ForumInfoAdapter and is hidden and replaced on the same schedule as accountCard.
     */
    private CardViewNative forumCard;
    private SearchView searchView;
    /**
     * Latest load; the refresh handler checks its status so repeated taps don't start overlapping
     * loads.
     */
    private LoadAccountTask loadTask;

    /**
     * Turns on the options menu so onCreateOptionsMenu is called, and caches the application
     * object; the cast requires the app's Application class to be an ApplicationContext.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Picks the dark layout only when the theme's PrimaryBgColor is exactly "DARK"; any other
     * value gets the light layout. Either layout must contain card_account, card_forum and
     * progress, which later code looks up.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
            return inflater.inflate(R.layout.forum_account_dark, null);
        else return inflater.inflate(R.layout.forum_account_light, null);
    }

    /**
     * Reads the module id and session, hides both cards and starts the first load. The cards are
     * found through the activity's view tree, so they must be part of the layout already attached
     * to it.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        moduleId = getArguments().getLong("ARG_MODULE_ID");
        session = appContext.forumDataManager.getSession(moduleId);

        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

	/**
	 * Inflates the browse menu and sets up search. Icons for both refresh and search are only
	 * tinted in the branch where search is shown. Any exception during setup is logged rather than
	 * thrown.
	 */
	@Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
        	MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
        	
            searchItem = menu.findItem(R.id.menu_search);

            // Search is hidden when the session can neither search nor is signed in, or when the
            // host is not MainActivity. For example, with canSearch false, signed in and hosted by
            // MainActivity, both sides of the OR are false, so search is shown.
            if ((!session.canSearch() && !session.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                searchItem.setVisible(false);
            } else {
                searchItem.setVisible(true);
                searchView = (SearchView) searchItem.getActionView();

                try {
					searchView.setIconifiedByDefault(true);
	                searchView.setQueryHint(getString(R.string.search_hint));
	
	                // Uses the searchable configuration declared for the host activity's
	                // component; when the service lookup returns null, the view still works
	                // through the query listener set below.
	                SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
	                if (searchManager != null) {
	                    SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
	                    searchView.setSearchableInfo(info);
	                }
	                // This fragment handles submit and close itself; see onQueryTextSubmit and
	                // onClose.
	                searchView.setOnQueryTextListener(this);
	                searchView.setOnCloseListener(this);
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
                
				// The contrast colour of the action bar background picks the icon set: white icons
				// when it returns WHITE, black icons otherwise. Color.parseColor throws on a
				// malformed colour string, and the outer catch logs that exception.
				if (ColorUtils.getContrastColor(Color.parseColor(appContext.appSettings.theme.ActionBarBgColor)) == Color.WHITE) {
					menuRefresh.setIcon(R.drawable.ic_refresh_white_24dp);
					searchItem.setIcon(R.drawable.ic_search_white_24dp);
				} else {
					menuRefresh.setIcon(R.drawable.ic_refresh_black_24dp);
					searchItem.setIcon(R.drawable.ic_search_black_24dp);
				}
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Refresh starts a new load only when there is none yet or the previous one has finished.
     * Every item, refresh included, is also passed on to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Fetch new card list
                if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Request code 111 reloads both cards whatever the result code is, and without the status
     * check that refresh uses.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    /**
     * Builds the account card: a header with the user's name and avatar, and rows that depend on
     * whether the session is signed in and what it may do. onPostExecute creates a fresh instance
     * on each load, so the rows reflect the session at that moment.
     */
    public final class AccountAdapter extends CardWithList {

        /**
         * Rows from the latest initChildren call.
         */
        private List<CardWithList.ListObject> cards;

        public AccountAdapter(Context context) {
            super(context);
        }

        /**
         * Uses the username as title and the avatar URL as image only when signed in with a
         * non-empty username. Otherwise the header gets the generic account title and no image
         * URL, which makes it fall back to the default avatar.
         */
        @Override
        protected final CardHeader initCardHeader() {
            final AccountHeaderCard header = new AccountHeaderCard(mContext);
            if (session.isSignedIn() && !TextUtils.isEmpty(session.user.username)) {
	            header.mTitle = session.user.username;
	            header.imageUrl = session.user.avatarUrl;
            } else {
            	header.mTitle = getString(R.string.account);
            }
            return header;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        /**
         * The order of the checks fixes the order of the rows. Signed out with signUpEnabled "1":
         * Sign in, Sign up. Signed in with canMessage true and canConverse false: Messages,
         * Profile, Sign out. signUpEnabled is compared as the string "1", so a null forumInfo or
         * any other value drops Sign up.
         */
        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            cards = new ArrayList<CardWithList.ListObject>();

            if (!session.isSignedIn()) {
                final AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.sign_in);
                itemCard.action = "SIGNIN";
				itemCard.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(itemCard);
            }

            if (!session.isSignedIn() && ( session.forumInfo != null && session.forumInfo.signUpEnabled != null && session.forumInfo.signUpEnabled.equals("1") ) ) {
                final AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.sign_up);
                itemCard.action = "SIGNUP";
				itemCard.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(itemCard);
            }

            if (session.isSignedIn() && session.canMessage()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.messages);
                itemCard.action = "MESSAGE";
				itemCard.iconRes = R.drawable.ic_message_grey600_18dp;
                cards.add(itemCard);
            }

            if (session.isSignedIn() && session.canConverse()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.conversations);
                itemCard.action = "CONVERSATION";
				itemCard.iconRes = R.drawable.ic_message_grey600_18dp;
                cards.add(itemCard);
            }

            if (session.isSignedIn()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.profile);
                itemCard.action = "PROFILE";
				itemCard.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                cards.add(itemCard);
            }

            if (session.isSignedIn()) {
                AccountItemCard itemCard = new AccountItemCard(this);
                itemCard.title = getString(R.string.sign_out);
                itemCard.action = "SIGNOUT";
				itemCard.iconRes = R.drawable.ic_person_grey600_18dp;
                cards.add(itemCard);
            }

            return cards;
        }

        /**
         * Binds one row's label, value and icon, and tints the icon blue at alpha 200 of 255
         * (about 78% opaque). The layout from getChildLayoutId must contain row_label, row_value
         * and icon.
         */
        @Override
        public final View setupChildView(CardWithList.ListObject model, View cardView) {
            TextView txtName = (TextView) cardView.findViewById(R.id.row_label);
            TextView txtValue = (TextView) cardView.findViewById(R.id.row_value);
            ImageView imgIcon = (ImageView) cardView.findViewById(R.id.icon);

            AccountItemCard itemCard = (AccountItemCard) model;
            txtName.setText(itemCard.title);
            txtValue.setText(itemCard.value);
            imgIcon.setImageResource(itemCard.iconRes);
            imgIcon.setColorFilter(Color.argb(200, 60, 178, 239));
            return cardView;
        }

        /**
         * Same DARK test as onCreateView, so the rows match the screen's layout.
         */
        @Override
        public final int getChildLayoutId() {
            if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_account_cardwithlist_item_dark;
            else return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * One row of the account card; action is the key the click listener switches on, while
         * title, value and iconRes feed setupChildView.
         */
        public final class AccountItemCard extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public int iconRes;
            public String action;

            public AccountItemCard(Card parent) {
                super(parent);
                // Each row installs its own listener, which casts the clicked object back to
                // AccountItemCard and compares action strings in turn.
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject listObject) {
                        AccountItemCard itemCard = (AccountItemCard) listObject;

                        if (itemCard.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (itemCard.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (itemCard.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
						} else if (itemCard.action.equals("PEOPLE")) {
							Intent peopleIntent = new Intent(appContext, ForumPeopleActivity.class);
							peopleIntent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(peopleIntent);
                        } else if (itemCard.action.equals("PROFILE")) {
                            // Checked again at click time because the session may have signed out
                            // after the row was built; the username and user id are read from
                            // session.user.
                            if (session.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", session.user.username);
								intent.putExtra("ARG_USER_ID", session.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (itemCard.action.equals("SIGNIN")) {
                            // Sign-in and sign-up are started through the host activity with
                            // request codes 3 and 7, so their results are delivered to the
                            // activity's onActivityResult.
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 3);
                        } else if (itemCard.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (itemCard.action.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first; No only dismisses the dialog.
                            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int whichButton) {
                                        	// Clears the user and stores a null session and
                                        	// password before the background task and the content
                                        	// refresh, so the rebuilt screen sees a signed-out
                                        	// session. The cast requires the host to be
                                        	// MainActivity.
                                        	session.user = null;
                                        	appContext.credentialStore.saveSession(session, null);
                                        	appContext.credentialStore.savePassword(session, null);
                                            (new SignOutTask()).execute();
                                            ((MainActivity)getActivity()).refreshContent();
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Header layout shared with the forum card; initCardHeader sets imageUrl only for a
         * signed-in user with a username.
         */
        public final class AccountHeaderCard extends CardHeader {

            public String imageUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Loads the header image with Fresco. An empty URL selects the default avatar that
             * matches the theme; otherwise the URL is parsed and loaded. Passing the old
             * controller lets Fresco reuse it. Image errors are logged and do not stop the title
             * from being set below.
             */
            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {

                    SimpleDraweeView imgThumbnail = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imgThumbnail != null) {
                    	try {
                    		if (TextUtils.isEmpty(this.imageUrl)) {
	                    		if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK")) {
									imgThumbnail.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setAutoPlayAnimations(false)
											.setOldController(imgThumbnail.getController()).build());
								} else {
									imgThumbnail.setController(Fresco.newDraweeControllerBuilder()
											.setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setAutoPlayAnimations(false)
											.setOldController(imgThumbnail.getController()).build());
								}
                    		} else {
								imgThumbnail.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.imageUrl)).build()).setAutoPlayAnimations(false)
										.setOldController(imgThumbnail.getController()).build());
                    		}
						} catch (Exception e) {
							ErrorLogger.logError(e);
						}
                    }

                    // The title colour follows the same DARK test as the layouts.
                    TextView txtTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (txtTitle != null) {
                        txtTitle.setText(this.mTitle);
                        if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK")) {
                            txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }

        }
    }

    /**
     * Builds the forum card: a header titled Forum, an optional People row, and a Statistics row
     * that is always added.
     */
    public final class ForumInfoAdapter extends CardWithList {

        private List<CardWithList.ListObject> cards;

        public ForumInfoAdapter(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            final ForumInfoHeaderCard header = new ForumInfoHeaderCard(mContext);
            header.mTitle = getString(R.string.forum);
            return header;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        /**
         * Example: forumInfo loaded, member list not hidden, guestMembersVisible "0" and signed
         * out. The guest test and the signed-in test both fail, so only Statistics is listed.
         * Signing in with the same info adds People before it.
         */
        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            cards = new ArrayList<CardWithList.ListObject>();

			// People is listed when the forum info allows it or the user is signed in
			if (session.forumInfo != null && !session.isMemberListHidden()
					&& ((session.forumInfo.guestMembersVisible != null && session.forumInfo.guestMembersVisible.equals("1")) || session.isSignedIn())) {
	            ForumInfoItemCard itemCard = new ForumInfoItemCard(this);
	            itemCard.title = getString(R.string.people);
	            itemCard.action = "PEOPLE";
				itemCard.iconRes = R.drawable.ic_group_grey600_48dp;
	            cards.add(itemCard);
			}

            ForumInfoItemCard itemCard = new ForumInfoItemCard(this);
            itemCard.title = getString(R.string.statistics);
            itemCard.action = "STATISTICS";
			itemCard.iconRes = R.drawable.ic_view_list_grey600_18dp;
            cards.add(itemCard);

			return cards;
        }

        @Override
        public final View setupChildView(CardWithList.ListObject model, View cardView) {
            TextView txtName = (TextView) cardView.findViewById(R.id.row_label);
            TextView txtValue = (TextView) cardView.findViewById(R.id.row_value);
            ImageView imgIcon = (ImageView) cardView.findViewById(R.id.icon);

            ForumInfoItemCard itemCard = (ForumInfoItemCard) model;
            txtName.setText(itemCard.title);
            txtValue.setText(itemCard.value);
            imgIcon.setImageResource(itemCard.iconRes);
            imgIcon.setColorFilter(Color.argb(200, 60, 178, 239));
            return cardView;
        }

        @Override
        public final int getChildLayoutId() {
            if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_account_cardwithlist_item_dark;
            else return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * initCardHeader sets only the title, so imageUrl stays empty and the header icon is
         * hidden; a non-empty URL would be loaded the same way as the account avatar.
         */
        public final class ForumInfoHeaderCard extends CardHeader {

            public String imageUrl;

            public ForumInfoHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {

                    SimpleDraweeView imgThumbnail = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (imgThumbnail != null) {
                    	if (TextUtils.isEmpty(this.imageUrl)) {
                    		imgThumbnail.setVisibility(View.GONE);
                    	} else {
                    		try {
								imgThumbnail.setController(Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.imageUrl)).build()).setAutoPlayAnimations(false)
										.setOldController(imgThumbnail.getController()).build());
							} catch (Exception e) {
								ErrorLogger.logError(e);
							}
                    	}
                    }

                    TextView txtTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (txtTitle != null) {
                        txtTitle.setText(this.mTitle);
                        if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK")) {
                            txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Row of the forum card; its listener handles STATISTICS and PEOPLE, the two actions
         * initChildren creates.
         */
        public final class ForumInfoItemCard extends CardWithList.DefaultListObject {

            public String title;
            public String value;
            public int iconRes;
            public String action;

            public ForumInfoItemCard(Card parent) {
                super(parent);
                this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void onItemClick(CardWithList.ListObject listObject) {
                    	ForumInfoItemCard itemCard = (ForumInfoItemCard) listObject;

                        if (itemCard.action.equals("STATISTICS")) {
                        	Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (itemCard.action.equals("PEOPLE")) {
                        	Intent peopleIntent = new Intent(appContext, ForumPeopleActivity.class);
                        	peopleIntent.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(peopleIntent);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Returning false keeps SearchView's default close behaviour.
     */
    @Override
    public final boolean onClose() {
        return false;
    }

    /**
     * Starts the search activity with the module id and the query, then collapses the search item.
     * Returning true marks the submit as handled, so SearchView does not also act on it.
     */
    @Override
    public final boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        searchItem.collapseActionView();
        return true;
    }

    /**
     * Returning false means no live filtering; SearchView keeps its default handling.
     */
    @Override
    public final boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Loads forum and user data off the main thread, then rebuilds both cards. onPostExecute does
     * not read the Boolean from loadAccountData, so the cards are built from whatever the session
     * holds.
     */
    private final class LoadAccountTask extends BackgroundTask {

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground() {
            return loadAccountData();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // All view work is skipped once the fragment is no longer added, because the cards,
            // the activity and the resources are then not usable.
            if (isAdded()) {
                AccountAdapter accountAdapter = new AccountAdapter(appContext);
                accountAdapter.init();
                // The first load attaches the adapter; later loads replace the card already shown.
                if (accountCard.getCard() == null) {
                	accountCard.setCard(accountAdapter);
                } else {
                	accountCard.replaceCard(accountAdapter);
                }                
                accountCard.setVisibility(View.VISIBLE);

                ForumInfoAdapter forumInfoAdapter = new ForumInfoAdapter(appContext);
                forumInfoAdapter.init();
                if (forumCard.getCard() == null) {
                	forumCard.setCard(forumInfoAdapter);
                } else {
                	forumCard.replaceCard(forumInfoAdapter);
                }
                forumCard.setVisibility(View.VISIBLE);
                // The search item's visibility follows the session that this load filled.
                getActivity().supportInvalidateOptionsMenu();

                // The fade-out only animates, and HideProgressListener sets the bar to GONE when
                // it ends so the bar stays hidden. A missing view or progress bar is logged
                // instead of crashing.
                try {
					if (getView() != null) {
					    final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
					    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					    animation.setAnimationListener(new HideProgressListener(progressBar));
					    progressBar.startAnimation(animation);
					}
				} catch (Exception e) {
					ErrorLogger.logError(e);
				}
            }
        }

        /**
         * On cancellation the progress bar is shown again; getView can be null once the view is
         * gone, and that exception is logged.
         */
        @Override
        protected final void onCancelled() {
            try {
                ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }

        /**
         * Fetches forum info only when it is absent. When there is no user, it signs in with the
         * stored username and password unless the manager already has a cached session, then
         * fetches the user info. Any exception skips the remaining steps and yields false.
         */
        private Boolean loadAccountData() {
            boolean success = false;
			try {
	            if (session.forumInfo == null) {
	            	appContext.forumDataManager.fetchForumInfo(moduleId);
	            }
	            
	            if (session.user == null) {
		            if (!appContext.forumDataManager.hasCachedSession()) {
		            	String username = appContext.credentialStore.getSavedUsername(session);
		            	String password = appContext.credentialStore.getSavedPassword(session);
		            	appContext.forumDataManager.signIn(username, password);
		            }
		            appContext.forumDataManager.fetchUserInfo(moduleId);
	            }
	            success = true;
            } catch (Exception e) {
            	ErrorLogger.logError(e);
            	success = false;
			}
			return success;
        }
    }
    
    /**
     * Refreshes the module's session on the manager, then drops its cookies and session data; it
     * runs after the dialog has already cleared the user and the stored credentials.
     */
    private final class SignOutTask extends BackgroundTask {
        private boolean loaded;
        
        @Override
        protected final void onPreExecute() {
            
        }
        
        @Override
        protected final Object doInBackground() {
            // The cookies and session data are cleared after refreshSession returns, whatever its
            // result.
            loaded = appContext.forumDataManager.refreshSession(moduleId);
            appContext.forumDataManager.sessionCookies = null;
            appContext.forumDataManager.sessionData = null;
            return null;
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            try {
                isAdded();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Hides the progress bar once its fade-out ends; the start and repeat callbacks do nothing.
     */
    final class HideProgressListener implements Animation.AnimationListener {

        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);

        }
    }
}
