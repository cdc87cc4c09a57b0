/*
 * Holds a row whose root view is a FrameLayout, kept as containerWebView so a web view can be
 * placed inside it.
 */
package com.RalnoDor.packs;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The row that holds the info web view.
 */
public class StickerPackListItemWebViewViewHolder extends RecyclerView.ViewHolder {

    final FrameLayout containerWebView;

    StickerPackListItemWebViewViewHolder(final View itemView) {
        super(itemView);
        // The cast throws ClassCastException when the row's root is not a FrameLayout.
        containerWebView = (FrameLayout) itemView;
    }
}
