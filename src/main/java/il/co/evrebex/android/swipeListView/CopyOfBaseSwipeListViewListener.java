/*
 * Implements the one-method listener interface with an empty handler, so the reported position is
 * ignored.
 */
package il.co.evrebex.android.swipeListView;

public class CopyOfBaseSwipeListViewListener implements CopyOfSwipeListViewListener {

    @Override
    public void onClickFrontView(int position) {
    }

}
