/*
 * Shows one answer to a question about filling in applications. The "title" extra is shown as
 * plain text and the "context" extra is rendered from HTML, under a toolbar with a fixed centred
 * heading and an up button that closes the screen.
 */
package com.talnedex.www.ncee.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talnedex.www.ncee.R;

public class QuestionDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is cleared so that only the centred toolbar text shows as the heading.
            actionBar.setTitle("");
        }
        TextView middleText = findViewById(R.id.toolbar_middle);
        middleText.setText("志愿填报问题解答");
        middleText.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        TextView title = findViewById(R.id.question_detail_title);
        title.setText(intent.getExtras().getString("title"));
        TextView context = findViewById(R.id.question_detail_context);
        // A missing "context" extra is rendered as an empty string, so the body is just blank.
        context.setText(Html.fromHtml(intent.getExtras().getString("context") == null ? "" :
                intent.getExtras().getString("context")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow finishes this activity and returns to the screen below it; other
                // items go to the default handling.
                finish();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
