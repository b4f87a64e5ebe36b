package com.rennonor.SchoolDiary.activity;

/**
 * Base of the logged-in screens that host fragments.
 */
public class BaseFragmentActivity extends BaseActivity {
}
