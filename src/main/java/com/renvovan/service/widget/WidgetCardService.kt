/*
 * Supplies collection widgets with a factory that builds their views from card data, using this
 * service as context.
 */
package com.renvovan.service.widget

import android.content.Intent
import android.widget.RemoteViewsService
import widgetdata.CardDataProvider
import widgetdata.CardRemoteViewsFactory

class WidgetCardService : RemoteViewsService() {


    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // Each call builds a new factory, so factories share no state here.
        return CardRemoteViewsFactory(this, CardDataProvider.create(this))
    }


}
