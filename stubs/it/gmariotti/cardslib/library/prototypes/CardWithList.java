// Stand-in for cardslib's CardWithList (not the library's code): a header and a list of rows,
// each row shown from the layout getChildLayoutId() and bound by setupChildView.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {

    public CardHeader cardHeader;
    public List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the header and the rows. */
    public void init() {
        cardHeader = initCardHeader();
        initCard();
        rows = initChildren();
    }

    /** Turns the empty view on or off; this stand-in never shows one, so it changes nothing. */
    public void a(boolean useEmptyView) {
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(ListObject row, View rowView);

    public abstract int getChildLayoutId();

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject row);
    }

    public static class DefaultListObject implements ListObject {

        public OnItemClickListener listener;

        public DefaultListObject(Card parent) {
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
