/*
 * Holds tutorial showcase views in order; poll also remembers the item it last removed, which is
 * null once the queue is empty.
 */
package com.welmeria.app.util;

import java.util.concurrent.LinkedBlockingQueue;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class TutoViewQueue extends LinkedBlockingQueue<FancyShowCaseView> {

    public TutoViewQueue() {
        super();
    }

    private FancyShowCaseView currentItem;

    @Override
    public FancyShowCaseView poll() {
        currentItem = super.poll();
        return currentItem;
    }
}
