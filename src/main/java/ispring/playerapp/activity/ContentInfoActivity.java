/*
 * Shows one ContentItem's details by hosting a ContentItemInfoFragment built from the item passed
 * in the contentItem extra. The item is also kept in saved instance state. The action bar shows
 * its title with an up arrow that finishes the activity. Controller calls from the fragment are
 * answered here: closing the fragment finishes the activity, while deletion and change notices are
 * ignored.
 */
package ispring.playerapp.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import ispring.playerapp.activity.main.ContentItemInfoFragment;
import ispring.playerapp.activity.main.ContentItemInfoFragment_;
import ispring.playerapp.data.ContentItem;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;

@EActivity
public class ContentInfoActivity extends ActionBarActivity implements ContentItemInfoFragment.IController {
    public static final String EXTRA_CONTENT = "contentItem";

    /**
     * Filled from the launching intent's extra and restored after recreation by the
     * AndroidAnnotations-generated subclass.
     */
    @Extra(EXTRA_CONTENT)
    @InstanceState
    protected ContentItem contentItem;

    @AfterViews
    protected void initActionBar(){
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(contentItem.getTitle());
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty LinearLayout only gives the activity a content view. The fragment goes into
        // android.R.id.content itself, whose background is set to white. In the generated
        // subclass, setContentView also triggers the @AfterViews method.
        LinearLayout view = new LinearLayout(this);
        setContentView(view);

        View contentView = findViewById(android.R.id.content);
        contentView.setBackgroundResource(android.R.color.white);

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            ContentItemInfoFragment fragment = ContentItemInfoFragment_.builder()
                    .contentItem(contentItem)
                    .build();
            getSupportFragmentManager()
                    .beginTransaction().add(android.R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public void removeContentItemInfoFragment() {
        finish();
    }

    @Override
    public void onContentItemDeleted(ContentItem contentItem) {

    }

    @Override
    public void onContentItemChanged(ContentItem contentItem, boolean invalidateThumbnail) {

    }
}
