/*
 * Shows the current configuration in a single text view after handing the intent's link to
 * DynamicApp.instance, which calls back once configuration has been attempted.
 */
package com.example.dynamicapp

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this)
        setContentView(text)

        // Link z intencji konfiguruje aplikację, potem pokazujemy konfigurację
        DynamicApp.instance.tryConfigureFromParams(intent?.data) {
            // The callback ignores its success flag, so an unconfigured app still shows its
            // default config.
            val config = DynamicApp.instance.getAppConfig()
            title = config.name
            text.text = "${config.description}\n${config.iconUrl}\n${config.sourceUrl}"
        }
    }
}
