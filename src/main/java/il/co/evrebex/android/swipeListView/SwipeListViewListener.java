package il.co.evrebex.android.swipeListView;

/**
 * Receives swipe, click, dismiss and multiple-choice events from a swipe list view. Every method
 * is abstract, so an implementer must define all of them, including those it ignores.
 * onChangeSwipeMode is the only callback that returns a value; the rest only report. The boolean
 * on onOpened names the side swiped toward, on onClosed the side closed from.
 */
public interface SwipeListViewListener {

    /**
     * Called when the item has opened
     */
    void onOpened(int position, boolean toRight);

    /**
     * Called when the item has closed
     */
    void onClosed(int position, boolean fromRight);

    /**
     * Called when the list changed
     */
    void onListChanged();

    /**
     * Called while an item is being moved.
     * @param position The position of currently visible item
     * @param x        The value of X
     */
    void onMove(int position, float x);

    /**
     * Called when the user choice a item to start opening
     * @param position The position of currently visible item
     * @param action   The current action
     * @param toRight  Check if the user opens his view to right
     */
    void onStartOpen(int position, int action, boolean toRight);

    /**
     * Called when the user choice a item to start closing
     * @param position The position of currently visible item
     * @param right  Check if the item is closed from the right
     */
    void onStartClose(int position, boolean right);

    /**
     * Called when the user clicks on the front view
     * @param position The position of item clicked
     */
    void onClickFrontView(int position);

    /**
     * Called when the user clicks on the back view
     * @param position The position of item clicked
     */
    void onClickBackView(int position);
    
    /**
     * Called when the user is dismissing items
     * @param reverseSortedPositions The items ids
     */
    void onDismiss(int[] reverseSortedPositions);

    /**
     * Called when the user changes swipe option.
     * @param position The position of the item
     * @return the swipe mode to use
     */
    int onChangeSwipeMode(int position);
    
    /**
     * Called when a listView item is being checked.
     * @param position The position of item clicked
     * @param selected boolean to indicate selected
     */
    void onChoiceChanged(int position, boolean selected);
    
    /**
     * Called before ActionMode is setup.
     */
    void onChoiceStarted();
    
    /**
     * Called when there is no item checked after removing it or pressing
     * the CAB button
     */
    void onChoiceEnded();

    /**
     * Called when the smart scroller is the first item
     */
    void onFirstListItem();

    /**
     * Called when the smart scroller is the last item
     */
    void onLastListItem();
}
