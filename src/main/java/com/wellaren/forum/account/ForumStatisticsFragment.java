/*
 * Loads a forum module's statistics in the background and shows them as a list card.
 * onActivityCreated reads the module id, looks up the forum session, hides the card and the empty
 * view, and starts the first load. The refresh menu item and an activity result with request code
 * 111 start later loads. The task checks in when the session has no check-in result yet, then
 * fetches the statistics. Back on the UI thread it turns each non-null count into a label/value
 * row, shows either the card or the empty view, and fades out the progress bar.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.ForumDataManager;
import com.wellaren.model.LabelValue;
import com.wellaren.model.forum.ForumSession;
import com.wellaren.model.forum.ForumStatistics;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.casual.swipe.dates.free.adult.dating.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
    /**
     * Read from the "ARG_MODULE_ID" argument; it is the key for the session lookup, the check-in
     * and the statistics request.
     */
    protected long                    moduleId;
    protected ApplicationContext      appContext;
    /**
     * Looked up once per activity creation; its checkInResult decides whether a load checks in
     * before fetching.
     */
    private ForumSession              session;
    /**
     * Holds the most recent load; the refresh item reads its status to avoid starting a second
     * load while one runs.
     */
    private StatisticsLoadTask        loadTask;
    private CardViewNative            statisticsCard;
    private TextView                  emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setHasOptionsMenu(true);
	// The application object must be an ApplicationContext or this cast throws; it supplies the
	// theme settings and the forum data manager used by every part of this fragment.
	appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	// Only the exact, case-sensitive value "DARK" selects dark layouts. Any other value gets the
	// light ones. getChildLayoutId() and the header title apply the same rule.
	if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK")) {
	    return inflater.inflate(R.layout.forum_statistics_dark, null);
	} else {
	    return inflater.inflate(R.layout.forum_statistics_light, null);
	}
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	// Arguments must be supplied when the fragment is created; without them getArguments() returns
	// null and this line throws.
	moduleId = getArguments().getLong("ARG_MODULE_ID");
	session = appContext.forumDataManager.getSession(moduleId);

	// Get views
	statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
	statisticsCard.setVisibility(View.GONE);
	emptyView = (TextView) getActivity().findViewById(R.id.empty);
	emptyView.setVisibility(View.GONE);

	// Start load task
	loadTask = new StatisticsLoadTask();
	loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	super.onCreateOptionsMenu(menu, inflater);
	inflater.inflate(R.menu.forum_statistics_option_menu, menu);

	try {
	    MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
	    // Color.parseColor throws on a malformed color string; the catch below logs it and leaves
	    // the icon the menu resource defines.
	    if (ColorUtils.getContrastColor(Color.parseColor(appContext.appSettings.theme.ActionBarBgColor)) == Color.WHITE) {
		refreshMenuItem.setIcon(R.drawable.ic_refresh_white_24dp);
	    } else {
		refreshMenuItem.setIcon(R.drawable.ic_refresh_black_24dp);
	    }
	} catch (Exception ex) {
	    ErrorLogger.logError(ex);
	}
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
	switch (item.getItemId()) {
	case R.id.menu_refresh:
	    // Only reload when no task is running
	    if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
		loadTask = new StatisticsLoadTask();
		loadTask.execute();
	    }
	    break;
	default:
	    break;
	}

	// Fragment's default implementation returns false, so the item is reported as unhandled even
	// after a refresh starts.
	return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	switch (requestCode) {
	// Request code 111 starts a new load without checking loadTask's status; every other request
	// code is ignored.
	case 111:
	    loadTask = new StatisticsLoadTask();
	    loadTask.execute();
	    break;
	default:
	    break;
	}
    }

    private final class StatisticsLoadTask extends BackgroundTask {

	@Override
	protected final void onPreExecute() {

	}

	@Override
	protected final Object doInBackground() {
	    return loadStatistics();
	}

	@Override
	protected final void onPostExecute(Object resultObj) {

	    @SuppressWarnings("unchecked")
	    ForumDataManager.Result<ForumStatistics> result = (ForumDataManager.Result<ForumStatistics>) resultObj;
	    // getString, getActivity and the views need an attached fragment, so a result that arrives
	    // after detachment is dropped.
	    if (!isAdded()) {
		// Fragment destroyed
		return;
	    }

	    // A null result means loadStatistics caught an exception; it takes this failure branch and
	    // shows no toast, because there is no message.
	    if (result != null && result.success && result.data != null) {
		// Format number
		DecimalFormat decimalFormat = new DecimalFormat();

		// Create list
		List<LabelValue> statistics = new ArrayList<LabelValue>();

		// Thread count
		if (result.data.totalThreads != null) {
		    LabelValue statistic = new LabelValue();
		    statistic.label = getString(R.string.total_threads);
		    statistic.value = decimalFormat.format(result.data.totalThreads);
		    statistics.add(statistic);
		}

		// Post count
		if (result.data.totalPosts != null) {
		    LabelValue statistic = new LabelValue();
		    statistic.label = getString(R.string.total_posts);
		    statistic.value = decimalFormat.format(result.data.totalPosts);
		    statistics.add(statistic);
		}

		// Total members count
		if (result.data.totalMembers != null) {
		    LabelValue statistic = new LabelValue();
		    statistic.label = getString(R.string.total_members);
		    statistic.value = decimalFormat.format(result.data.totalMembers);
		    statistics.add(statistic);
		}

		// Active members count
		if (result.data.activeMembers != null) {
		    LabelValue statistic = new LabelValue();
		    statistic.label = getString(R.string.active_members);
		    statistic.value = decimalFormat.format(result.data.activeMembers);
		    statistics.add(statistic);
		}

		// Total online count
		if (result.data.totalOnline != null) {
		    LabelValue statistic = new LabelValue();
		    statistic.label = getString(R.string.total_online);
		    statistic.value = decimalFormat.format(result.data.totalOnline);
		    statistics.add(statistic);
		}

		// Guest online count
		if (result.data.guestOnline != null) {
		    LabelValue statistic = new LabelValue();
		    statistic.label = getString(R.string.guest_online);
		    statistic.value = decimalFormat.format(result.data.guestOnline);
		    statistics.add(statistic);
		}

		// When all six counts are null, the empty view is shown as on failure, but no toast
		// appears.
		if (statistics.size() > 0) {
		    // Create card
		    StatisticsCard card = new StatisticsCard(appContext);
		    card.statistics = statistics;
		    card.init();

		    // The card is set only on the first load. Later loads pass the new card to
		    // statisticsCard.replaceCard instead.
		    if (statisticsCard.getCard() == null) {
			statisticsCard.setCard(card);
		    } else {
			statisticsCard.replaceCard(card);
		    }
		    statisticsCard.setVisibility(View.VISIBLE);
		    emptyView.setVisibility(View.GONE);
		} else {
		    statisticsCard.setVisibility(View.GONE);
		    emptyView.setVisibility(View.VISIBLE);
		}

	    } else {
		statisticsCard.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);

		// Show error
		if (result != null && result.message != null && result.message.length() > 0) {
		    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
		}
	    }

	    try {
		// getView() is null once the view is destroyed; otherwise the fade's listener hides the
		// bar when the animation ends.
		if (getView() != null) {
		    ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
		    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
		    animation.setAnimationListener(new ProgressAnimationListener(progress));
		    progress.startAnimation(animation);
		}
	    } catch (Exception ex) {
		ErrorLogger.logError(ex);
	    }
	}

	@Override
	protected final void showProgress() {
	    try {
		// If the view is already gone, getView() returns null and the resulting exception is
		// logged rather than thrown.
		ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
	    } catch (Exception ex) {
		ErrorLogger.logError(ex);
	    }
	}

	private ForumDataManager.Result<ForumStatistics> loadStatistics() {
	    ForumDataManager.Result<ForumStatistics> result = null;

	    try {
		// The check-in happens only while the session has no check-in result, so later loads go
		// straight to getStatistics.
		if (session.checkInResult == null) {
		    // Check in
		    appContext.forumDataManager.checkIn(moduleId);
		}
		result = appContext.forumDataManager.getStatistics(moduleId);
	    } catch (Exception ex) {
		ErrorLogger.logError(ex);
	    }

	    return result;
	}
    }

    /**
     * Sets the bar to GONE at the end of the fade, so it does not reappear at full opacity once
     * the animation stops applying.
     */
    final class ProgressAnimationListener implements Animation.AnimationListener {

	private ProgressBar progressBar;

	public ProgressAnimationListener(ProgressBar progressBar) {
	    this.progressBar = progressBar;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
	    progressBar.setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
	}

	@Override
	public final void onAnimationStart(Animation animation) {
	}

    }

    /**
     * Builds a card with a titled header and one list row per LabelValue; the row layout follows
     * the same theme rule as the fragment.
     */
    public final class StatisticsCard extends CardWithList {

	private List<CardWithList.ListObject> rows;
	/**
	 * Must be assigned before initChildren() builds the rows. initChildren() iterates it, and a null list throws.
	 */
	List<LabelValue>      statistics;

	public StatisticsCard(Context context) {
	    super(context);
	}

	@Override
	protected final CardHeader initCardHeader() {
	    // Add Header
	    StatisticsHeaderCard header = new StatisticsHeaderCard(mContext);
	    // getString here is the enclosing fragment's, so the card must be built while the fragment
	    // is attached, which onPostExecute ensures.
	    header.mTitle = getString(R.string.statistics);
	    return header;
	}

	@Override
	protected final void initCard() {
	    a(false);
	}

	@Override
	protected final List<CardWithList.ListObject> initChildren() {

	    rows = new ArrayList<CardWithList.ListObject>();

	    // Every row gets the same list icon; an empty statistics list would give a header-only
	    // card, but the caller only builds a card when at least one row exists.
	    for (LabelValue statistic : statistics) {
		StatisticsRowCard row = new StatisticsRowCard(this);
		row.label = statistic.label;
		row.value = statistic.value;
		row.iconRes = R.drawable.ic_view_list_grey600_18dp;

		rows.add(row);
	    }

	    return rows;
	}

	@Override
	public final View setupChildView(CardWithList.ListObject card, View convertView) {
	    // convertView comes from the layout chosen by getChildLayoutId, and both theme variants
	    // must define these three ids.
	    TextView labelTxt = (TextView) convertView.findViewById(R.id.row_label);
	    TextView valueTxt = (TextView) convertView.findViewById(R.id.row_value);
	    ImageView iconImg = (ImageView) convertView.findViewById(R.id.icon);

	    // The cast holds because initChildren() creates only StatisticsRowCard rows.
	    StatisticsRowCard row = (StatisticsRowCard) card;

	    // Set label
	    labelTxt.setText(row.label);

	    // Set value
	    if (row.value.length() > 20) {
		valueTxt.setText(row.value.substring(0, 19) + "...");
	    } else {
		valueTxt.setText(row.value);
	    }

	    // Set Icon
	    iconImg.setImageResource(row.iconRes);
	    // The icon is tinted with alpha 200 of 255, so it is slightly translucent in both themes.
	    iconImg.setColorFilter(Color.argb(200, 60, 178, 239));

	    return convertView;
	}

	@Override
	public final int getChildLayoutId() {
	    if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK")) {
		return R.layout.forum_statistics_cardwithlist_item_dark;
	    } else {
		return R.layout.forum_statistics_cardwithlist_item_light;
	    }
	}

	/**
	 * Carries the display data for one statistic; setupChildView reads these fields after casting.
	 */
	public final class StatisticsRowCard extends CardWithList.DefaultListObject {

	    public String label;
	    public String value;
	    public int    iconRes;

	    public StatisticsRowCard(Card parentCard) {
		super(parentCard);

		this.setOnItemClickListener(new CardWithList.OnItemClickListener() {
		    @Override
		    public final void onItemClick(CardWithList.ListObject card) {
			// The toast shows the full value, including any part that setupChildView cut off.
			StatisticsRowCard row = (StatisticsRowCard) card;
			Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
		    }
		});
	    }
	}

	/**
	 * imageUrl is read when the header binds its views; a null or empty URL hides the header icon.
	 */
	public final class StatisticsHeaderCard extends CardHeader {

	    public String imageUrl;

	    public StatisticsHeaderCard(Context context) {
		super(context, R.layout.forum_statistics_cardwithlist_header_info);
	    }

	    @Override
	    public final void setupInnerViewElements(View view) {
		if (view != null) {
		    SimpleDraweeView iconImg = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
		    if (iconImg != null) {
			if (TextUtils.isEmpty(imageUrl)) {
			    iconImg.setVisibility(View.GONE);
			} else {
			    // setOldController lets Fresco reuse the view's existing controller; a failure
			    // here is logged, and the icon stays as it was.
			    try {
				// Build image controller
				iconImg.setController(Fresco.newDraweeControllerBuilder()
					.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false)
					.setOldController(iconImg.getController()).build());
			    } catch (Exception ex) {
				ErrorLogger.logError(ex);
			    }
			}
		    }

		    TextView titleTxt = (TextView) view.findViewById(R.id.card_header_title);
		    if (titleTxt != null) {
			titleTxt.setText(mTitle);
			// Applies the same exact "DARK" match as the layout choices, so the title color always
			// agrees with the inflated layout.
			if (appContext.appSettings.theme.PrimaryBgColor.equals("DARK")) {
			    titleTxt.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
			} else {
			    titleTxt.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
			}
		    }
		}
	    }
	}
    }
}
