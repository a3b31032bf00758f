/*
 * One row of the widget's list per stored card: the framework's two_line_list_item, a LinearLayout
 * of two TextViews that RemoteViews may inflate, with the card's title and content.
 */
package widgetdata

import android.content.Context
import android.widget.RemoteViews
import android.widget.RemoteViewsService

class CardRemoteViewsFactory(
    private val context: Context,
    private val provider: CardDataProvider,
) : RemoteViewsService.RemoteViewsFactory {
    private var cards: List<Card> = emptyList()

    override fun onCreate() {
        cards = provider.loadCards()
    }

    override fun onDataSetChanged() {
        cards = provider.loadCards()
    }

    override fun onDestroy() {
        cards = emptyList()
    }

    override fun getCount(): Int = cards.size

    override fun getViewAt(position: Int): RemoteViews {
        val card = cards[position]
        return RemoteViews(context.packageName, android.R.layout.two_line_list_item).apply {
            setTextViewText(android.R.id.text1, card.title)
            setTextViewText(android.R.id.text2, card.content)
        }
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = false
}
