/*
 * Lets the user type one value and returns it to the calling screen. The toolbar title and the
 * input hint come from the "title" and "hint" extras. Tapping 保存 returns the text under the "item"
 * extra with result code 1000 and closes; the Up arrow closes without setting a result, so the
 * caller receives a cancelled result.
 */
package com.talnedex.www.ncee.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnedex.www.ncee.R;

public class SetItemActivity extends AppCompatActivity {
    /**
     * Assigned after the save listener is set, but read only when save is tapped, which happens
     * after onCreate has finished.
     */
    EditText item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_item);

        Intent intent = getIntent();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
        TextView setItemTitle = findViewById(R.id.toolbar_middle);
        setItemTitle.setText(intent.getStringExtra("title"));
        setItemTitle.setVisibility(View.VISIBLE);

        TextView save = findViewById(R.id.toolbar_end);
        save.setText("保存");
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("item", item.getText().toString());
                // Result code 1000 is used instead of RESULT_OK, so the caller has to compare
                // against 1000.
                setResult(1000, intent);
                finish();
            }
        });

        item = findViewById(R.id.set_item);
        // Only a hint is set, so the field starts empty and saving with no input returns an empty
        // string.
        item.setHint(intent.getStringExtra("hint"));

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Closing through Up sets no result, unlike the save button.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
