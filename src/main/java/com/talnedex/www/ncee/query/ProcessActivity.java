/*
 * Builds a screen whose toolbar shows a centred title in place of the action bar title, and fills
 * a LinearLayout with one inflated row per entry of STEPS, in array order. Each row passes its own
 * text as the "title" extra together with "next".
 */
package com.talnedex.www.ncee.query;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnedex.www.ncee.R;

/**
 * The steps of an application in order; each row opens ProcessContentActivity for its step with
 * the button into that step's settings shown (next = true).
 */
public class ProcessActivity extends AppCompatActivity {

    /**
     * This order is the on-screen row order, and each string is passed unchanged as the "title"
     * extra, so ProcessContentActivity receives exactly these texts.
     */
    private static final String[] STEPS = {"估分数", "定方向", "学校优先", "专业优先", "查计划", "定方案"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Blanked so that only the centred toolbar_middle text shows.
            actionBar.setTitle("");
        }

        TextView toolbarTitle = findViewById(R.id.toolbar_middle);
        toolbarTitle.setText("报考历程");
        toolbarTitle.setVisibility(View.VISIBLE);

        LinearLayout list = findViewById(R.id.process_list);
        // step is final, so each anonymous listener captures the text of its own row.
        for (final String step : STEPS) {
            // Inflating with the list as parent but attachToRoot false gives the row the list's
            // layout params, and addView below attaches it. The cast holds because the root of
            // simple_list_item_1 is a TextView.
            TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
            row.setText(step);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProcessActivity.this, ProcessContentActivity.class);
                    intent.putExtra("title", step);
                    intent.putExtra("next", true);
                    startActivity(intent);
                }
            });
            list.addView(row);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow only finishes, returning to whichever screen started this one.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
