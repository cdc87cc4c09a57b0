/*
 * Drives the sticker pack list and details screens under Robolectric and checks what they show.
 * Each test launches its activity with an intent carrying sample packs, then runs the main looper
 * through waitFor until rows or images settle. downloadFiles must run before a launch whose test
 * expects images to load from disk. The last test skips the activity and runs the list adapter's
 * filter directly on a row list that both share.
 */
package com.RalnoDor.packs

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView
import com.RalnoDor.packs.model.Sticker_packs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The list, opening a pack from it, the details; then the list filter's rules.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class PackScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun launchList(packs: ArrayList<Sticker_packs>): StickerPackListActivity {
        // The activity reads its packs from the "sticker_pack_list" extra, so each test sets the
        // list's contents here.
        val intent = Intent(app, StickerPackListActivity::class.java).putParcelableArrayListExtra("sticker_pack_list", packs)
        return Robolectric.buildActivity(StickerPackListActivity::class.java, intent).setup().get()
    }

    private fun launchDetails(pack: Sticker_packs, showUpButton: Boolean): StickerPackDetailsActivity {
        val intent = Intent(app, StickerPackDetailsActivity::class.java)
            .putExtra("sticker_pack", pack).putExtra("show_up_button", showUpButton)
        return Robolectric.buildActivity(StickerPackDetailsActivity::class.java, intent).setup().get()
    }

    private fun rowsShown(list: StickerPackListActivity, count: Int): RecyclerView {
        val recyclerView = list.findViewById<RecyclerView>(R.id.sticker_pack_list)
        // childCount counts only rows that are laid out, so this also waits for layout after a
        // filter, and it depends on the screen being tall enough to hold count rows.
        assertNotNull(waitFor { recyclerView.takeIf { it.adapter!!.itemCount == count && it.childCount == count } })
        return recyclerView
    }

    /** Waits until Glide has put a loaded image, not the placeholder, into [image]. */
    private fun imageLoaded(image: ImageView) = waitFor {
        // A null drawable keeps the wait going, and any drawable not made from R.drawable.loading
        // counts as loaded.
        image.drawable?.takeIf { shadowOf(it).createdFromResId != R.drawable.loading }
    } != null

    @Test
    fun listShowsThePacksWithAWebViewRowAndSearchesByName() {
        val packs = samplePacks(4)
        downloadFiles(packs[0])
        val list = launchList(packs)
        // Four packs give five rows because a web view row is placed at position 3, after the
        // third pack.
        val rows = rowsShown(list, 5)

        val first = rows.findViewHolderForAdapterPosition(0) as StickerPackListItemViewHolder
        assertEquals("Pack 0", first.titleView.text.toString())
        assertEquals("Publisher 0", first.publisherView.text.toString())
        assertEquals(View.GONE, first.animatedStickerPackIndicator.visibility)
        assertEquals(R.drawable.sticker_3rdparty_add, shadowOf(first.addButton.drawable).createdFromResId)
        assertTrue(imageLoaded(first.imageTrayIcon))
        val animated = rows.findViewHolderForAdapterPosition(1) as StickerPackListItemViewHolder
        assertEquals(View.VISIBLE, animated.animatedStickerPackIndicator.visibility)
        assertTrue(rows.findViewHolderForAdapterPosition(3) is StickerPackListItemWebViewViewHolder)

        val search = list.findViewById<EditText>(R.id.search_field)
        // The lower-case query still finds "Pack 2", and a single match gets no web view row.
        search.setText("pack 2")
        val found = rowsShown(list, 1).findViewHolderForAdapterPosition(0) as StickerPackListItemViewHolder
        assertEquals("Pack 2", found.titleView.text.toString())
        search.setText("")
        rowsShown(list, 5)
    }

    @Test
    fun tappingAPackOpensItsDetailsWithTheUpButton() {
        val list = launchList(samplePacks(2))
        // Position 1 holds the pack with identifier "1", which is checked in the started intent
        // below.
        rowsShown(list, 2).findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.loading_interstitial), dialog.findViewById<TextView>(R.id.txtDialog).text.toString())
        // By the time the next activity has started, the loading dialog exists but is no longer
        // showing.
        assertFalse(dialog.isShowing)
        val next = shadowOf(list).nextStartedActivity
        assertEquals(StickerPackDetailsActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("show_up_button", false))
        assertEquals("1", next.getParcelableExtra<Sticker_packs>("sticker_pack")!!.identifier)
    }

    @Test
    fun detailsShowThePackAndItsStickersAndTheUpButtonGoesBack() {
        val pack = samplePacks(1)[0]
        downloadFiles(pack)
        val details = launchDetails(pack, showUpButton = true)

        assertEquals("Pack 0", details.findViewById<TextView>(R.id.pack_name).text.toString())
        assertEquals("Publisher 0", details.findViewById<TextView>(R.id.author).text.toString())
        assertTrue(imageLoaded(details.findViewById(R.id.tray_image)))
        val grid = details.findViewById<GridLayout>(R.id.sticker_grid)
        assertEquals(3, grid.childCount)
        (0 until 3).forEach { assertTrue(imageLoaded(grid.getChildAt(it) as ImageView)) }

        assertTrue(details.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // With showUpButton true, the home item finishes the activity instead of opening another
        // screen.
        shadowOf(details).clickMenuItem(android.R.id.home)
        assertTrue(details.isFinishing)
        val withoutUp = launchDetails(pack, showUpButton = false)
        assertTrue(withoutUp.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP == 0)
    }

    @Test
    fun filterPutsAWebViewRowAfterEveryThirdPackAndMatchesNames() {
        val packs = samplePacks(7)
        val rows = ArrayList<Any?>(packs)
        // The adapter filters this same list in place, so the assertions below read rows rather
        // than the adapter.
        val adapter = StickerPackListAdapter(rows, {}, app, false, null)
        fun filter(query: String) {
            var done = false
            // The filter's results arrive through the looper, so this waits until the completion
            // listener sets done.
            adapter.filter.filter(query) { done = true }
            waitFor { done.takeIf { it } }
        }

        filter("")
        // Seven packs get a null row after every third pack, at positions 3 and 7, which makes
        // nine entries.
        assertEquals(listOf(packs[0], packs[1], packs[2], null, packs[3], packs[4], packs[5], null, packs[6]), rows)
        // The null row at position 3 is view type 1, the web view row.
        assertEquals(1, adapter.getItemViewType(3))
        // "PACK 3" still matches "Pack 3", so the match ignores case.
        filter("PACK 3")
        assertEquals(listOf(packs[3]), rows)
        filter("no such pack")
        assertEquals(0, adapter.itemCount)
        // An empty query after an earlier narrow one brings back all nine rows, nulls included.
        filter("")
        assertEquals(9, adapter.itemCount)
    }
}
