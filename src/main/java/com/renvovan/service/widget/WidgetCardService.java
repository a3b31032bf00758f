/*
 * Hands the widget host a CardViewsFactory built on the store returned by CardStore.getInstance.
 */
package com.renvovan.service.widget;

import cards.CardStore;
import cards.CardViewsFactory;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Provides the RemoteViewsFactory for the widget's collection.
 */
public final class WidgetCardService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent is ignored, and every call builds a new factory.
        return new CardViewsFactory(
                this,
                CardStore.getInstance(this)
        );
    }
}
