/*
 * The You page's Explore editor rests on these rules: a saved section order comes back for the
 * sections asked about and leaves out the ones never placed, unknown ids and repeats are not kept,
 * a new order replaces the old one, and a section is pinned exactly while its BrowsePresenter
 * switch is on.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.service;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.presenters.BrowsePresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SidebarServiceTest {
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void savedOrderComesBackForTheSectionsAsked() {
        SidebarService sidebar = SidebarService.instance(context());
        List<Integer> ids = new ArrayList<>(sidebar.getDefaultSections().values());
        assertTrue("more than two sections", ids.size() > 2);
        int a = ids.get(0);
        int b = ids.get(1);
        int c = ids.get(2);
        // An unknown id and a repeat are dropped when saving.
        sidebar.setSectionOrder(Arrays.asList(c, -12345, a, c, b));
        assertEquals(Arrays.asList(c, a, b), sidebar.getSectionOrder(Arrays.asList(a, b, c)));
        // Asked about fewer sections, the others are left out; one never placed is not listed.
        int d = ids.get(3);
        assertEquals(Arrays.asList(c, b), sidebar.getSectionOrder(Arrays.asList(b, c, d)));

        sidebar.setSectionOrder(Arrays.asList(b, a));
        assertEquals(Arrays.asList(b, a), sidebar.getSectionOrder(Arrays.asList(a, b, c)));

        sidebar.setSectionOrder(Collections.emptyList());
        assertTrue(sidebar.getSectionOrder(ids).isEmpty());
    }

    @Test
    public void pinnedFollowsTheSectionSwitch() {
        SidebarService sidebar = SidebarService.instance(context());
        Map<Integer, Integer> sections = sidebar.getDefaultSections();
        int section = sections.values().iterator().next();
        BrowsePresenter browse = BrowsePresenter.instance(context());
        browse.enableSection(section, false);
        assertFalse(sidebar.isSectionPinned(section));
        browse.enableSection(section, true);
        assertTrue(sidebar.isSectionPinned(section));
        assertFalse("an unknown section is never pinned", sidebar.isSectionPinned(-12345));
    }
}
