/*
 * Reads the cards that the Flutter side stored for the widget: a JSON array of objects with
 * "title" and "content", under one key of the app's Flutter shared preferences.
 */
package widgetdata

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

data class Card(val title: String, val content: String)

class CardDataProvider(private val preferences: SharedPreferences) {

    /** No stored value gives no cards. */
    fun loadCards(): List<Card> {
        val json = preferences.getString(KEY_CARDS, null) ?: return emptyList()
        val array = JSONArray(json)
        return (0 until array.length()).map {
            val card = array.getJSONObject(it)
            Card(card.optString("title"), card.optString("content"))
        }
    }

    companion object {
        const val PREFERENCES_NAME = "FlutterSharedPreferences"
        const val KEY_CARDS = "flutter.widget_cards"

        fun create(context: Context): CardDataProvider =
            CardDataProvider(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE))
    }
}
