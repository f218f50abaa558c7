package com.garvevo.chtrasschilat;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * AndromoAboutActivity represents an activity that is used to show information about the app
 * being run.
 */
public class AndromoAboutActivity extends AppCompatActivity {

    /**
     * Null when the layout has no toolbar view.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this activity
        setContentView(R.layout.about_layout);

        // Enable the toolbar, if found
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the support action bar comes from the theme, if it
        // provides one.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Configure the action bar and set its title
        final ActionBar actionBar = getSupportActionBar();
        // Null when neither the layout nor the theme supplies an action bar; every setting below
        // is then skipped.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Show the current app version
        TextView txtVersion = (TextView)findViewById(R.id.app_version);
        if (txtVersion != null) {
            // The version string goes through Html.fromHtml, so markup in the resource text is
            // rendered, not shown literally.
            txtVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
        }

        // Show the developer
        TextView txtAuthor = (TextView)findViewById(R.id.app_developer);
        if (txtAuthor != null) {
            // The name is wrapped in <b> so it renders bold after Html.fromHtml. Visibility is set
            // explicitly, not taken from the layout.
            txtAuthor.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Apps Group</b>")));
            txtAuthor.setVisibility(View.VISIBLE);
        }

        // Show the current build version
        TextView txtBuild = (TextView)findViewById(R.id.build_version);
        if (txtBuild != null) {
            // Plain text, not parsed as HTML, unlike the version and developer lines.
            txtBuild.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        // Show the copyright information
        TextView txtCopyright = (TextView)findViewById(R.id.copyright);
        if (txtCopyright != null) {
            txtCopyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // Hide the analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        // Each view is null-checked, so a layout may leave any of them out without a crash.
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        // Show the separator
        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        // Hide "About Andromo"
        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            aboutAndromo.setVisibility(View.GONE);
        }

        // Hide "Andromo Logo"
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        // Hide the Andromo banner
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        // Hide the custom text view
        TextView txtCustomText = (TextView)findViewById(R.id.custom_text);
        if (txtCustomText != null) {
            txtCustomText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // Home finishes the activity but still falls through to super, so the returned value
            // is always super's.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
