/*
 * Configuration screen shown when a home-screen widget is placed. It reads the widget id from the
 * launching intent, offers color schemes from a resource array, and stores the choice in default
 * shared preferences under "widget_color_" plus the id. Saving also sends a REFRESH_WIDGET action
 * to StreamPlayerService so the widget is redrawn, then returns RESULT_OK with the id. Leaving any
 * other way keeps the cancelled result, which tells the host the placement was abandoned.
 */
package com.evtazo.jewishmusicstream;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.android.cts.levtec.jewishmusicstrean.R;
import com.evtazo.jewishmusicstream.helper.ServiceUtils;
import com.evtazo.jewishmusicstream.services.StreamPlayerService;

public class WidgetSettingsActivity extends AppCompatActivity {
    /**
     * Replaced by the intent extra, or by INVALID_APPWIDGET_ID when the extra is absent.
     */
    private int appWidgetId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);
        // Set first, so backing out before saving reports a cancelled configuration.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid id the screen closes with the cancelled result.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        final Spinner spinner = findViewById(R.id.colorSchemeSpinner);
        final Button saveButton = findViewById(R.id.save_button);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.widget_color_schemes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        saveButton.setOnClickListener(view -> {
            String selectedColor = (String) spinner.getSelectedItem();
            // With no selection, nothing is saved and the screen stays open.
            if (selectedColor == null) return;

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WidgetSettingsActivity.this).edit();
            // Example: widget id 42 stores its scheme under "widget_color_42".
            editor.putString("widget_color_" + appWidgetId, selectedColor);
            editor.apply();

            Intent updateIntent = new Intent(WidgetSettingsActivity.this, StreamPlayerService.class);
            updateIntent.setAction("com.evtazo.jewishmusicstream.REFRESH_WIDGET");
            // The service redraws the widgets with the new scheme.
            ServiceUtils.startServiceCompat(WidgetSettingsActivity.this, updateIntent);

            Intent resultValue = new Intent();
            // The host expects the widget id back with RESULT_OK to finish placing the widget.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        });
    }
}
