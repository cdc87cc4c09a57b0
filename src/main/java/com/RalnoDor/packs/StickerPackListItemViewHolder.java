/*
 * Finds each sub-view of a pack row once, in the constructor, so binding code reads final fields
 * instead of searching the view tree on every bind. The fields are package-private and are meant
 * for the list adapter in the same package.
 */
package com.RalnoDor.packs;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of a pack row.
 */
public class StickerPackListItemViewHolder extends RecyclerView.ViewHolder {

    final View container;
    final TextView titleView;
    final TextView publisherView;
    final View animatedStickerPackIndicator;
    final LinearLayout imageRowView;
    final ImageView imageTrayIcon;
    final ImageView addButton;

    StickerPackListItemViewHolder(final View itemView) {
        super(itemView);
        // The whole row view, the same object as itemView.
        container = itemView;
        titleView = itemView.findViewById(R.id.sticker_pack_title);
        publisherView = itemView.findViewById(R.id.sticker_pack_publisher);
        animatedStickerPackIndicator = itemView.findViewById(R.id.sticker_pack_animation_indicator);
        imageRowView = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
        imageTrayIcon = itemView.findViewById(R.id.sticker_pack_tray_icon);
        // findViewById returns null when the inflated layout lacks an id, so a layout that drops
        // one of these ids leaves that field null.
        addButton = itemView.findViewById(R.id.add_button_on_list);
    }
}
