/*
 * Feeds a RecyclerView from one mixed list in which each Sticker_packs entry becomes a pack row
 * and any other entry, including null, becomes a row hosting a WebView. The constructor copies the
 * pack entries into a separate list, and the filter searches that list by pack name. Publishing a
 * filter result rebuilds the mixed list in place, with a null slot after every third pack, and
 * refreshes the view. Tapping a pack row shows a progress dialog, loads and then shows an
 * interstitial ad, and opens the pack details screen only from that ad callback. The add button
 * reports packs that are not whitelisted to the listener.
 */
package com.RalnoDor.packs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.RalnoDor.packs.model.Sticker_packs;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The row type is decided per position by getItemViewType, and both onCreateViewHolder and
 * onBindViewHolder switch on that same type.
 */
public class StickerPackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * This is the list the adapter counts and binds from, and it is the caller's own list object,
     * so the caller sees the clearing and refilling done by publishResults.
     */
    private final List<Object> stickerPacksWithWebViews;
    private final OnAddButtonClickedListener onAddButtonClickedListener;
    private final Context context;
    private final Boolean isAnimated;
    private int maxNumberOfStickersInARow;
    private int minMarginBetweenImages;
    private static final int ITEM_TYPE = 0;
    private static final int WEBVIEW_TYPE = 1;
    /**
     * Holds only pack entries and is the search source for the filter; setStickerPackList replaces
     * it.
     */
    private List<Sticker_packs> stickerPacks = new ArrayList<>();
    /**
     * Holds the last filter result and starts as the same list object as stickerPacks.
     */
    private List<Sticker_packs> stickerPacksFiltred;
    private Activity callingActivity;
    /**
     * Interval, in packs, for inserting a WebView slot when filter results are published.
     */
    private static final int SHOW_WEBVIEW = 3;
    /**
     * The click handler stores the progress dialog here so that the later ad-load callback can
     * dismiss it.
     */
    AlertDialog dialog;

    public StickerPackListAdapter(List<Object> stickerPacksWithWebviews, OnAddButtonClickedListener onAddButtonClickedListener, Context context, Boolean isAnimated, Activity mActivity) {

        // For example, the input [packA, null, packB] leaves stickerPacks as [packA, packB], while
        // the mixed list keeps all three positions.
        int size = stickerPacksWithWebviews.size();
        for (int i = 0; i < size; i++)
            if (stickerPacksWithWebviews.get(i) instanceof Sticker_packs)
                this.stickerPacks.add((Sticker_packs) stickerPacksWithWebviews.get(i));

        callingActivity = mActivity;
        this.stickerPacksFiltred = stickerPacks;
        this.onAddButtonClickedListener = onAddButtonClickedListener;
        this.stickerPacksWithWebViews = stickerPacksWithWebviews;
        this.context = context;
        this.isAnimated = isAnimated;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = ITEM_TYPE;

        // Any non-pack entry, including null, counts as a WebView row, so each position in the
        // mixed list maps directly to a view type.
        if (!(stickerPacksWithWebViews.get(position) instanceof Sticker_packs))
            viewType = WEBVIEW_TYPE;

        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        RecyclerView.ViewHolder viewHolder;

        switch (viewType) {
            // The default branch comes first, but it still only handles types other than
            // WEBVIEW_TYPE, and each of those gets a pack row.
            default:
                View stickerPackRowView = layoutInflater.inflate(R.layout.sticker_packs_list_item, viewGroup, false);
                viewHolder = new StickerPackListItemViewHolder(stickerPackRowView);
                break;
            case WEBVIEW_TYPE:
                View adView = layoutInflater.inflate(R.layout.item_webview, viewGroup, false);
                viewHolder = new StickerPackListItemWebViewViewHolder(adView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        switch (viewHolder.getItemViewType()) {
            case ITEM_TYPE:

                // The position indexes the mixed list, not stickerPacks, so this cast depends on
                // getItemViewType having reported ITEM_TYPE for the same position.
                final Sticker_packs stickerPack = (Sticker_packs) stickerPacksWithWebViews.get(position);

                StickerPackListItemViewHolder viewHolderSticker = (StickerPackListItemViewHolder) viewHolder;

                final Context context = viewHolderSticker.publisherView.getContext();

                viewHolderSticker.publisherView.setText(stickerPack.publisher);
                viewHolderSticker.titleView.setText(stickerPack.name);
                viewHolderSticker.container.setOnClickListener(v -> {

                    // The dialog is created and shown on the UI thread, because the ad callback
                    // below dismisses it through the same field.
                    callingActivity.runOnUiThread(() -> {
                        dialog = Config.INSTANCE.setProgressDialog(context, context.getString(R.string.loading_interstitial));
                        dialog.setCancelable(false);
                        dialog.show();
                    });

                    // Once the ad has loaded, the dialog is dismissed and the ad is shown. The
                    // details activity starts only from the show callback, so navigation waits for
                    // the whole ad flow to call back.
                    MyAppClass.Companion.getSInstance().mAdsSingleton.loadIntrestrialAds(context, () -> {
                        callingActivity.runOnUiThread(() -> {
                            dialog.dismiss();
                        });
                        MyAppClass.Companion.getSInstance().mAdsSingleton.showIntrestrialAds(context, () -> {
                            Intent intent = new Intent(v.getContext(), StickerPackDetailsActivity.class);
                            intent.putExtra("show_up_button", true);
                            intent.putExtra("sticker_pack", stickerPack);
                            v.getContext().startActivity(intent);
                        });
                    });

                });

                viewHolderSticker.animatedStickerPackIndicator.setVisibility(stickerPack.animatedStickerPack ? View.VISIBLE : View.GONE);

                // Clears the child views left by the pack this recycled holder showed before.
                viewHolderSticker.imageRowView.removeAllViews();

                RequestOptions requestOption = new RequestOptions();
                requestOption.placeholder(R.drawable.loading);

                // The tray icon is read from the app's files directory at
                // <filesDir>/stickers_asset/<identifier>/try/<trayImageFile>. The loading drawable
                // is shown until the bitmap arrives.
                Glide.with(context)
                        .asBitmap()
                        .load(context.getFilesDir() + "/stickers_asset/" + stickerPack.identifier + "/try" + "/" + stickerPack.trayImageFile)
                        .dontAnimate()
                        .dontTransform().apply(requestOption)
                        .into(viewHolderSticker.imageTrayIcon);
                setAddButtonAppearance(viewHolderSticker.addButton, stickerPack);
                break;

            case WEBVIEW_TYPE:

                StickerPackListItemWebViewViewHolder viewHolderWebView = (StickerPackListItemWebViewViewHolder) viewHolder;

                // Each bind creates a new WebView; removing and destroying the old one first keeps
                // a recycled row to one.
                WebView webView = new WebView(this.context);

                //Load URL
                webView.loadUrl("https://stickerinfo.example/stickers_info/android?lang=" + Locale.getDefault().toString());
                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.getSettings().setJavaScriptEnabled(true);
                // The old child has to be captured before removeAllViews, because after that
                // getChildAt(0) no longer reaches it.
                View oldWebView = viewHolderWebView.containerWebView.getChildAt(0);
                viewHolderWebView.containerWebView.removeAllViews();
                if (oldWebView instanceof WebView) ((WebView) oldWebView).destroy();
                // The height is 92 dp converted to pixels; for example, a density of 2.0 gives 184
                // px.
                viewHolderWebView.containerWebView.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(92 * this.context.getResources().getDisplayMetrics().density)));

                // The WebView starts fully transparent, and the chrome client below fades it in
                // once loading reaches 100.
                webView.setAlpha(0);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        // On an error the WebView is hidden with INVISIBLE rather than GONE, so
                        // the row keeps its height.
                        webView.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every link navigation is handed to an ACTION_VIEW intent, and returning
                        // true stops the WebView from loading the URL itself.
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                });
                webView.setWebChromeClient(new WebChromeClient() {
                    // Each WebView has its own flag, so the fade-in runs only once even if
                    // progress reports 100 more than once.
                    boolean didShow = false;

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        if (newProgress == 100 && !didShow) {
                            didShow = true;
                            view.animate().alpha(1.0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
                        }
                    }
                });
                break;
        }
    }

    public interface OnAddButtonClickedListener {
        void onAddButtonClicked(Sticker_packs stickerPack);
    }

    private void setAddButtonAppearance(ImageView addButton, Sticker_packs stickerPack) {

        // Whitelisted packs get the "added" icon, no click listener and no background. Other packs
        // get the add icon, a listener that reports the pack, and the theme's
        // selectableItemBackground, which is resolved at runtime.
        if (stickerPack.getIsWhitelisted()) {
            addButton.setImageResource(R.drawable.sticker_3rdparty_added);
            addButton.setClickable(false);
            addButton.setOnClickListener(null);
            setBackground(addButton, null);
        } else {
            addButton.setImageResource(R.drawable.sticker_3rdparty_add);
            addButton.setOnClickListener(view -> onAddButtonClickedListener.onAddButtonClicked(stickerPack));
            final TypedValue value = new TypedValue();
            addButton.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
            addButton.setBackgroundResource(value.resourceId);
        }

    }

    @SuppressWarnings("deprecation")
    private void setBackground(View v, Drawable background) {
        // View.setBackground exists only from API 16, so on older versions this call is skipped
        // and the old background stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(background);
        }
    }

    @Override
    public int getItemCount() {
        return stickerPacksWithWebViews.size();
    }

    /**
     * The margin is stored on every call, but a full refresh happens only when the maximum count
     * changes. For example, two calls with the same maximum trigger one notifyDataSetChanged at
     * most.
     */
    public void setImageRowSpec(int maxNumberOfStickersInARow, int minMarginBetweenImages) {

        this.minMarginBetweenImages = minMarginBetweenImages;
        if (this.maxNumberOfStickersInARow != maxNumberOfStickersInARow) {
            this.maxNumberOfStickersInARow = maxNumberOfStickersInARow;
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces both the search source and the filtered list, without touching the mixed list and
     * without notifying, so the visible rows change only when a filter result is next published.
     */
    public void setStickerPackList(List<Sticker_packs> items) {
        this.stickerPacks = items;
        this.stickerPacksFiltred = items;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                // An empty constraint restores the full pack list as the result.
                if (charString.isEmpty()) {
                    stickerPacksFiltred = stickerPacks;
                } else {
                    List<Sticker_packs> filteredList = new ArrayList<>();
                    for (Sticker_packs row : stickerPacks) {

                        // case-insensitive match on the pack name
                        if (row.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    stickerPacksFiltred = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = stickerPacksFiltred;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The mixed list is rebuilt from the result. For seven packs the trace is: i=2
                // gives (2+1)%3==0, so a null follows the third pack, and i=5 adds another after
                // the sixth, giving [p0,p1,p2,null,p3,p4,p5,null,p6].
                stickerPacksFiltred = (List<Sticker_packs>) results.values;
                stickerPacksWithWebViews.clear();
                int size = stickerPacksFiltred.size();
                for (int i = 0; i < size; i++) {
                    stickerPacksWithWebViews.add(stickerPacksFiltred.get(i));
                    if (i > 1)
                        if ((i + 1) % SHOW_WEBVIEW == 0) {
                            // a null entry is shown as a web view row after every third pack
                            stickerPacksWithWebViews.add(null);
                        }
                }
                // A full refresh is used because inserting the WebView slots shifts every later
                // position.
                notifyDataSetChanged();
            }
        };
    }
}
