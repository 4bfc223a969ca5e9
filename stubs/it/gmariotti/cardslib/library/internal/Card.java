// Stand-in for cardslib's Card (not the library's code): a card that knows its context.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {

    protected Context mContext;

    public Card(Context context) {
        mContext = context;
    }
}
