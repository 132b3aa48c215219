/*
 * Starts MainActivity with or without a link and checks the title and text it shows. The looper is
 * not driven, so these cases expect the config to be in place by the time setup returns.
 */
package com.example.dynamicapp

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun open(uri: Uri?): Pair<String, String> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()
        // The activity's only view is the TextView set as content, which is the first child of
        // android.R.id.content.
        val text = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        return Pair(activity.title.toString(), text.text.toString())
    }

    @Test
    fun showsConfigFromLink() {
        val (title, text) = open(Uri.parse("dynamicapp://open?title=Notes&icon=https://e.org/n.png&source=https://e.org"))
        assertEquals("Notes", title)
        assertEquals("Aplikacja pobrana z https://e.org\nhttps://e.org/n.png\nhttps://e.org", text)
    }

    @Test
    fun showsDefaultsWithoutLink() {
        val (title, text) = open(null)
        assertEquals("DynamicApp", title)
        // The lines are description, icon and source; with defaults the icon and source are empty,
        // which leaves two trailing newlines.
        assertEquals("Aplikacja konfigurowana z linku\n\n", text)
    }
}
