/*
 * What the home screen offers its presenter: rebuild its sections after their set or order
 * changed. The screen attaches itself through BrowsePresenter.setView while shown.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

public interface BrowseView {
    void updateSections();
}
