package com.example.dynamicapp

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Start aplikacji w Robolectric: mvn test -Dtest=Launch -Duri='<link>'
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_VIEW, System.getProperty("uri")?.let(Uri::parse))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val text = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        var tries = 0
        while (text.text.isEmpty() && tries++ < 200) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println(activity.title)
        println(text.text)
    }
}
