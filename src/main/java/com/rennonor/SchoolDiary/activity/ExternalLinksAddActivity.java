/*
 * When editing, it fills the form from the link passed in. Save checks the address against
 * Android's WEB_URL pattern, then writes the text into the same ExternalLinks object and sends it
 * as an update, or into a new object sent as an add. Success shows a toast, sets RESULT_OK and
 * closes. Failure shows the error and keeps the form open for another try.
 */
package com.rennonor.SchoolDiary.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.rennonor.SchoolDiary.R;
import com.rennonor.SchoolDiary.async.TaskExecutor;
import com.rennonor.SchoolDiary.async.UserTask;
import com.rennonor.SchoolDiary.listener.CustomListener;
import com.rennonor.SchoolDiary.pojo.ExternalLinks;

/**
 * Adds an external link, or edits the one passed in "external_intent_edit".
 */
public class ExternalLinksAddActivity extends BaseActivity {

    private ExternalLinks externalLinks;
    private EditText link, description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_links_add);
        // Null when the extra is absent, which puts every later step into add mode.
        externalLinks = (ExternalLinks) getIntent().getSerializableExtra("external_intent_edit");
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(externalLinks != null ? R.string.external_links_edit : R.string.external_links_add);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        link = findViewById(R.id.edtLink);
        description = findViewById(R.id.edtLinkDescription);
        if (externalLinks != null) {
            link.setText(externalLinks.getLink());
            description.setText(externalLinks.getDescription());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_loader, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_update) {
            // Trimmed before the check, so leading or trailing spaces do not fail an otherwise
            // valid address.
            String url = link.getText().toString().trim();
            // matches() requires the whole text to be a URL, so an address followed by other words
            // is refused.
            if (!Patterns.WEB_URL.matcher(url).matches()) {
                Toast.makeText(this, R.string.external_links_invalid, Toast.LENGTH_SHORT).show();
                return true;
            }
            boolean isUpdate = externalLinks != null;
            // Editing changes the object read from the intent, so its other fields are sent back
            // unchanged along with the new link and description.
            ExternalLinks links = isUpdate ? externalLinks : new ExternalLinks();
            links.setLink(url);
            links.setDescription(description.getText().toString().trim());
            // isUpdate tells the task whether to update the existing link or add a new one.
            TaskExecutor.execute(new UserTask.AddExternalLinks(this, links, isUpdate, addListener, loggedInUserId));
        }
        return true;
    }

    private final CustomListener.AddExternalLinkListener addListener = new CustomListener.AddExternalLinkListener() {
        @Override
        public void onSuccess(String response) {
            Toast.makeText(ExternalLinksAddActivity.this, R.string.saved, Toast.LENGTH_SHORT).show();
            // RESULT_OK only matters to a caller that started this screen for a result. The list
            // screen reloads in onResume instead.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(String error) {
            Toast.makeText(ExternalLinksAddActivity.this, error != null ? error : getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        }
    };
}
