/*
 * Holds an in-memory list of file paths and shows each as its file name in a one-line platform
 * row. setSounds replaces the whole list and addSounds appends only unseen paths. onItemMove and
 * onItemDismiss change the list in place as drags and swipes arrive, each followed by the matching
 * notify call so the RecyclerView updates just the affected rows. getSounds returns this same live
 * list, so a caller holding it sees later edits. The view holder shows the itemSelected color
 * while a row is held and turns transparent when it is released.
 */
package com.obtebex.notifsoundchanger.soundlist;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obtebex.notifsoundchanger.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the sound files of one list by name. It edits its own copy of the list, which is only
 * stored when the user validates it.
 */
class SoundListAdapter extends RecyclerView.Adapter<SoundListAdapter.SoundViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Never reassigned, only cleared and refilled, so a reference obtained from getSounds stays
     * attached to the adapter.
     */
    private final List<String> mSounds = new ArrayList<>();

    void setSounds(List<String> sounds) {
        mSounds.clear();
        // addAll copies the elements, so later changes to the caller's list do not reach the
        // adapter.
        mSounds.addAll(sounds);
        notifyDataSetChanged();
    }

    /**
     * Adds the paths the list does not hold yet at its end.
     */
    void addSounds(List<String> sounds) {
        // Each check is a linear search. A path repeated inside the given list is also added only
        // once, because the earlier add is seen by the later check.
        for (String sound : sounds) {
            if (!mSounds.contains(sound)) {
                mSounds.add(sound);
                // Position of the new last item. For example, a list of 2 grows to 3 and position
                // 2 is announced.
                notifyItemInserted(mSounds.size() - 1);
            }
        }
    }

    List<String> getSounds() {
        return mSounds;
    }

    @Override
    public SoundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new SoundViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SoundViewHolder holder, int position) {
        // Only the last path segment is shown: "/x/NotifSoundChanger/a.ogg" shows as "a.ogg".
        holder.mName.setText(new File(mSounds.get(position)).getName());
    }

    @Override
    public int getItemCount() {
        return mSounds.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swapping the two positions, so [a, b] moved from 0 to 1 becomes [b, a].
        Collections.swap(mSounds, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // True tells the touch helper that the move was applied.
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes by index, not by value.
        mSounds.remove(position);
        notifyItemRemoved(position);
    }

    static class SoundViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        final TextView mName;

        SoundViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(android.R.id.text1);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.itemSelected));
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
