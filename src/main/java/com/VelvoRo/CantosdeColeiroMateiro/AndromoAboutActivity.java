package com.VelvoRo.CantosdeColeiroMateiro;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // The toolbar is optional; without it, the theme's own action bar, if there is one, is
        // configured instead.
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The title string takes the app name as its format argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView v = (TextView)findViewById(R.id.app_version);
        if (v != null)
            v.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));

        v = (TextView)findViewById(R.id.app_developer);
        if (v != null)
        {
            // The developer name is passed wrapped in bold tags, which Html.fromHtml turns into
            // styled text; the view is then made visible.
            v.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
            v.setVisibility(View.VISIBLE);
        }

        v = (TextView)findViewById(R.id.build_version);
        if (v != null)
            v.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));

        v = (TextView)findViewById(R.id.copyright);
        if (v != null)
            v.setText(getString(R.string.about_dialog_copyright, "2017"));

        // Of the optional sections, only the separator is shown; the analytics notice, the three
        // further info and image views and the custom text are all hidden.
        View view = findViewById(R.id.analytics_notice);
        if (view != null)
            view.setVisibility(View.GONE);

        view = findViewById(R.id.about_separator);
        if (view != null)
            view.setVisibility(View.VISIBLE);

        view = findViewById(R.id.about_andromo);
        if (view != null)
            view.setVisibility(View.GONE);

        view = findViewById(R.id.andromo_logo);
        if (view != null)
            view.setVisibility(View.GONE);

        view = findViewById(R.id.andromo_banner);
        if (view != null)
            view.setVisibility(View.GONE);

        v = (TextView)findViewById(R.id.custom_text);
        if (v != null)
        {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up button closes this screen, and the event is still passed on to the
            // superclass.
            case android.R.id.home:
                finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
