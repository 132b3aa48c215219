/*
 * Starts MainActivity with the link taken from the uri system property, waits until the text view
 * fills, and prints the title and text. When the property is missing, the intent carries no data.
 */
package com.example.dynamicapp

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Start aplikacji w Robolectric: mvn test -Dtest=Launch -Duri='<link>'
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_VIEW, System.getProperty("uri")?.let(Uri::parse))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val text = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        // Waits because configuration may finish only after setup returns.
        idleUntil { text.text.isNotEmpty() }
        println(activity.title)
        println(text.text)
    }
}
