/*
 * Keeps an app-wide configuration (name, description, icon address, source address and a loaded
 * flag) in private shared preferences and fills it in from a launch URI. tryConfigureFromParams
 * picks one route by query parameter: a configId whose JSON is fetched over HTTP, a title and icon
 * given directly, or a source page whose HTML is scraped for a title and an icon. Every successful
 * route ends in manuallySetConfig, which writes all fields together and sets the loaded flag.
 * Network work runs on Dispatchers.IO and results are posted back on Dispatchers.Main. onCreate
 * must run before any other member, because it assigns instance and preferences.
 */
package com.example.dynamicapp

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.internal.StringUtil

class DynamicApp : Application() {
    companion object {
        private const val PREFS_NAME = "AppConfigPrefs"
        private const val KEY_APP_NAME = "app_name"
        private const val KEY_APP_ICON_URL = "app_icon_url"
        private const val KEY_APP_DESCRIPTION = "app_description"
        private const val KEY_SOURCE_URL = "source_url"
        private const val KEY_CONFIG_LOADED = "config_loaded"

        /**
         * Assigned in onCreate; as a lateinit property, reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: DynamicApp
            private set
    }

    private lateinit var preferences: SharedPreferences
    private val TAG = "DynamicApp"

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Stays false until manuallySetConfig writes the flag; manuallyConfigureApp stores only the
     * source address, so the flag waits for scraping to finish.
     */
    fun isConfigured(): Boolean {
        return preferences.getBoolean(KEY_CONFIG_LOADED, false)
    }

    /**
     * The resource strings are the defaults for absent keys, and the elvis fallbacks cover a null
     * return; the icon and source addresses default to empty strings.
     */
    fun getAppConfig(): AppConfig {
        return AppConfig(
            name = preferences.getString(KEY_APP_NAME, getString(R.string.app_name)) ?: getString(R.string.app_name),
            description = preferences.getString(KEY_APP_DESCRIPTION, getString(R.string.app_description)) ?: getString(R.string.app_description),
            iconUrl = preferences.getString(KEY_APP_ICON_URL, "") ?: "",
            sourceUrl = preferences.getString(KEY_SOURCE_URL, "") ?: ""
        )
    }

    /**
     * Próbuje skonfigurować aplikację na podstawie parametrów URI
     */
    fun tryConfigureFromParams(uri: Uri?, onComplete: (Boolean) -> Unit) {
        // Once the flag is set, new URI parameters are ignored until resetConfiguration clears the
        // preferences.
        if (isConfigured()) {
            // Jeśli aplikacja jest już skonfigurowana, zwróć wynik natychmiast
            onComplete(true)
            return
        }

        if (uri == null) {
            // Brak danych w intencie - nie można pobrać konfiguracji
            onComplete(false)
            return
        }

        // Sprawdź czy mamy konfigurację z serwera
        val configId = uri.getQueryParameter("configId")
        // configId takes priority: with configId=a, title=b and icon=c, only the server route
        // runs.
        if (!configId.isNullOrEmpty()) {
            // Pobierz pełną konfigurację z serwera
            loadConfigFromServer(configId) { success -> onComplete(success) }
            return
        }

        // Sprawdź czy mamy bezpośrednie parametry konfiguracji
        val title = uri.getQueryParameter("title")
        val icon = uri.getQueryParameter("icon")
        val source = uri.getQueryParameter("source")

        // Both title and icon are required; a title with only a source falls through to scraping.
        // A missing source becomes empty, so the stored description ends right after the word "z".
        if (!title.isNullOrEmpty() && !icon.isNullOrEmpty()) {
            // Mamy pełną konfigurację bezpośrednio w URL
            manuallySetConfig(title, icon, source ?: "", onComplete)
            return
        }

        // Sprawdź czy mamy URL źródłowy do pobrania metadanych
        if (!source.isNullOrEmpty()) {
            manuallyConfigureApp(source, onComplete)
            return
        }

        // Nie znaleziono wymaganych parametrów
        onComplete(false)
    }

    /**
     * Pobiera konfigurację z serwera używając configId
     */
    private fun loadConfigFromServer(configId: String, callback: (Boolean) -> Unit) {
        Log.d(TAG, "Pobieranie konfiguracji z serwera, configId: $configId")
        
        // Each call creates a new scope that belongs to no lifecycle, so the job runs on its own
        // after this method returns.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Pobierz plik JSON z serwera
                val url = URL("${System.getProperty("config.host", "https://config-host.example")}/configs/$configId.json")
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Both timeouts are 10000 ms; a timeout throws and is reported as false by the
                // catch below.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                
                val responseCode = connection.responseCode
                // Any status other than 200 reports false without reading the body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Czytaj odpowiedź
                    val jsonText = connection.inputStream.bufferedReader().use { it.readText() }
                    
                    // Parsuj JSON
                    val jsonObject = JSONObject(jsonText)
                    // getString throws JSONException when title or icon is absent, which ends in
                    // the catch and reports false; source is optional and defaults to empty.
                    val title = jsonObject.getString("title")
                    val icon = jsonObject.getString("icon")
                    val source = jsonObject.optString("source", "")
                    
                    Log.d(TAG, "Pobrano konfigurację: title=$title, icon=$icon, source=$source")
                    
                    // Mamy konfigurację, ustaw ją
                    manuallySetConfig(title, icon, source) { success ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // manuallySetConfig calls back at once on this IO thread, so the
                            // result is posted to the main thread before it reaches the caller.
                            callback(success)
                        }
                    }
                } else {
                    // Błąd pobierania pliku JSON
                    Log.e(TAG, "Błąd pobierania konfiguracji, kod: $responseCode")
                    CoroutineScope(Dispatchers.Main).launch {
                        callback(false)
                    }
                }
            } catch (e: Exception) {
                // Błąd sieci lub parsowania
                Log.e(TAG, "Błąd podczas pobierania konfiguracji: ${e.message}", e)
                CoroutineScope(Dispatchers.Main).launch {
                    callback(false)
                }
            }
        }
    }

    /**
     * Ręczne ustawienie konfiguracji aplikacji z parametrów URL
     */
    fun manuallySetConfig(title: String, iconUrl: String, sourceUrl: String, callback: ((Boolean) -> Unit)? = null) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isConfigured already returns true when the callback runs on the calling thread.
        try {
            preferences.edit().apply {
                putString(KEY_APP_NAME, title)
                // The stored description is always built from the source address, whichever route
                // supplied the data.
                putString(KEY_APP_DESCRIPTION, "Aplikacja pobrana z $sourceUrl")
                putString(KEY_APP_ICON_URL, iconUrl)
                putString(KEY_SOURCE_URL, sourceUrl)
                putBoolean(KEY_CONFIG_LOADED, true)
                apply()
            }
            
            // Powiadom o sukcesie
            callback?.invoke(true)
        } catch (e: Exception) {
            // Błąd podczas zapisywania konfiguracji
            Log.e(TAG, "Błąd podczas zapisywania konfiguracji: ${e.message}")
            callback?.invoke(false)
        }
    }

    /**
     * Pobiera metadane witryny i ustawia je jako konfigurację aplikacji
     */
    private fun loadMetadataFromWebsite(url: String, callback: (Boolean) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The page is fetched with a browser-like user agent and a 10000 ms timeout; a
                // network or HTTP error throws into the catch.
                val doc = Jsoup.connect(url)
                    .userAgent("Mozilla/5.0")
                    .timeout(10000)
                    .get()

                // The title is taken from the first h1.main-box-title, then the first h1, then a
                // non-empty document title, then the app name resource. A present but empty plain
                // h1 still yields an empty title.
                val mainTitle = doc.select("h1.main-box-title").firstOrNull()?.text()
                val title = if (mainTitle.isNullOrEmpty()) {
                    doc.select("h1").firstOrNull()?.text()
                        ?: doc.title().takeIf { it.isNotEmpty() }
                        ?: getString(R.string.app_name)
                } else {
                    mainTitle
                }

                val description = doc.select("meta[name=description]").firstOrNull()?.attr("content")
                    ?: getString(R.string.app_description)

                var iconUrl = ""
                // Najpierw sprawdzamy obrazek ikony aplikacji
                val appIconElement = doc.select(".image-single.lazyload.imgload").firstOrNull()
                if (appIconElement != null) {
                    iconUrl = appIconElement.attr("data-bgsrc")
                    if (iconUrl.isBlank()) {
                        // Jeśli atrybut data-bgsrc jest pusty, sprawdź style
                        val style = appIconElement.attr("style")
                        // Captures the text inside url(...) with any quotes removed; for example,
                        // style "background-image: url('/i.png')" gives "/i.png".
                        val bgPattern = "background-image:\\s*url\\(['\"]?(.*?)['\"]?\\)".toRegex()
                        val match = bgPattern.find(style)
                        if (match != null) {
                            iconUrl = match.groupValues[1]
                        }
                    }
                }
                
                // Jeśli nie znaleziono ikony aplikacji, używamy ikony strony
                if (iconUrl.isBlank()) {
                    // The page's icon link is the last choice; if there is none, the value stays
                    // empty.
                    iconUrl = doc.select("link[rel=icon]").firstOrNull()?.attr("href") ?: ""
                }

                // Any value not starting with "http" is resolved against the page address; for
                // example, "img/i.png" on a page at host/x/y becomes host/x/img/i.png. An empty
                // value becomes "/", which points to the site root.
                if (!iconUrl.startsWith("http")) {
                    iconUrl = StringUtil.resolve(url, iconUrl.ifEmpty { "/" })
                }

                // The scraped page address is stored as the source, so the stored description
                // names it.
                manuallySetConfig(title, iconUrl, url) { success ->
                    CoroutineScope(Dispatchers.Main).launch {
                        callback(success)
                    }
                }
            } catch (e: Exception) {
                // Błąd podczas pobierania metadanych
                Log.e(TAG, "Błąd podczas pobierania metadanych: ${e.message}")
                CoroutineScope(Dispatchers.Main).launch {
                    callback(false)
                }
            }
        }
    }

    fun manuallyConfigureApp(sourceUrl: String, callback: (Boolean) -> Unit) {
        // The source address is saved before the fetch and stays saved even if scraping fails,
        // while the loaded flag stays false.
        preferences.edit().putString(KEY_SOURCE_URL, sourceUrl).apply()
        loadMetadataFromWebsite(sourceUrl, callback)
    }

    // Metoda do zresetowania konfiguracji
    fun resetConfiguration() {
        // Clearing removes every key, including the loaded flag, so the next
        // tryConfigureFromParams reads the URI again and getAppConfig falls back to the resource
        // defaults.
        preferences.edit().clear().apply()
    }
}
