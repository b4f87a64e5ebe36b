/*
 * Hides every contact whose role is "user" in any letter case, whatever the logged-in user's role,
 * and never lists groups.
 */
package com.rennonor.SchoolDiary.activity;

import com.rennonor.SchoolDiary.pojo.MyContact;

/**
 * The recipient list of a parent when messages go through approval: the school's staff only, no
 * groups.
 */
public class TagsContactsAcademicListActivity extends TagsContactsListActivity {

    @Override
    protected boolean showContact(MyContact contact) {
        return !"user".equalsIgnoreCase(contact.getRole());
    }

    @Override
    protected boolean showTags() {
        return false;
    }
}
