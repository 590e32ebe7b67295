package com.altero.pugpig.ui;

/**
 * Told by a ScrollView about scrolling started by the user: a drag, the deceleration after it and
 * every change of the content offset.
 */
interface ScrollViewDelegate
{
    void scrollViewDidScroll(ScrollView scrollView);
    void scrollViewWillBeginDragging(ScrollView scrollView);
    /**
     * willDecelerate is true when a fling or page animation follows, with its start and end
     * reported next.
     */
    void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate);
    void scrollViewWillBeginDecelerating(ScrollView scrollView);
    void scrollViewDidEndDecelerating(ScrollView scrollView);
}
