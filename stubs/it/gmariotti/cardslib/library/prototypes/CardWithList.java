// Stand-in for cardslib's CardWithList (not the library's code): a header and a list of rows,
// each row shown from the layout d() and bound by a(ListObject, View).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {

    public CardHeader header;
    public List<ListObject> rows;

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the header and the rows. */
    public void w() {
        header = a();
        b();
        rows = c();
    }

    /** Turns the empty view on or off; this stand-in never shows one, so it changes nothing. */
    public void a(boolean useEmptyView) {
    }

    protected abstract CardHeader a();

    protected abstract void b();

    protected abstract List<ListObject> c();

    public abstract View a(ListObject row, View rowView);

    public abstract int d();

    public interface ListObject {
    }

    public interface OnItemClickListener {
        void a(ListObject row);
    }

    public static class DefaultListObject implements ListObject {

        public OnItemClickListener listener;

        public DefaultListObject(Card parent) {
        }

        public void a(OnItemClickListener listener) {
            this.listener = listener;
        }
    }
}
