package com.obtebex.notifsoundchanger.soundlist;

/**
 * Interface to listen changes happening with the list items
 */
public interface ItemTouchHelperAdapter {
    /**
     * Called while dragging with adapter positions of the moved item and of the item it passes
     * over.
     */
    boolean onItemMove(int fromPosition, int toPosition);
    /**
     * Called once the item at this adapter position has been swiped away.
     */
    void onItemDismiss(int position);
}
