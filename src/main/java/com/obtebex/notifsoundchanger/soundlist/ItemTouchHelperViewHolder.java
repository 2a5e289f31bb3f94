package com.obtebex.notifsoundchanger.soundlist;

/**
 * Implemented by view holders that react to being selected or released during a drag or swipe.
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Called when a drag or swipe starts on this item, and onItemClear when it ends.
     */
    void onItemSelected();
    void onItemClear();
}
