// Stand-in for cardslib's CardHeader (not the library's code): a title and the layout that shows it.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {

    public String mTitle;
    public final int layoutRes;

    public CardHeader(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /** Binds the header's views, once the layout is inflated. */
    public void setupInnerViewElements(View view) {
    }
}
