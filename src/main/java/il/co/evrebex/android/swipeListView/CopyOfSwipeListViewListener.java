/*
 * Single-method callback interface taking an int position; the empty base listener class
 * implements it.
 */
package il.co.evrebex.android.swipeListView;

public interface CopyOfSwipeListViewListener {
    void onClickFrontView(int position);
}
