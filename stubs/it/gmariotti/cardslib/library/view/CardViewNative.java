// Stand-in for cardslib's CardViewNative (not the library's code): shows a CardWithList as its
// header followed by one view a row; a tap on a row calls that row's listener.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {

    private Card card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
        removeAllViews();
        // This stub lays out only a CardWithList and throws ClassCastException for any other Card,
        // unlike cardslib, whose CardViewNative shows a plain Card too.
        CardWithList list = (CardWithList) card;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View headerView = inflater.inflate(list.cardHeader.layoutRes, this, false);
        list.cardHeader.setupInnerViewElements(headerView);
        addView(headerView);
        for (final CardWithList.ListObject row : list.rows) {
            View rowView = list.setupChildView(row, inflater.inflate(list.getChildLayoutId(), this, false));
            if (row instanceof CardWithList.DefaultListObject) {
                final CardWithList.OnItemClickListener listener = ((CardWithList.DefaultListObject) row).listener;
                rowView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) listener.onItemClick(row);
                    }
                });
            }
            addView(rowView);
        }
    }

    /** Replaces the card shown. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
