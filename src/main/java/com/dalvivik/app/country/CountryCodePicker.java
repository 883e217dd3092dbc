package com.dalvivik.app.country;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalvivik.app.R;

/**
 * Dialling code chooser over R.array.country_codes; the first code, 91, is selected by default.
 */
public class CountryCodePicker extends Spinner {

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.country_codes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    /**
     * The chosen code's digits without "+", e.g. "91".
     */
    public String getSelectedCountryCode() {
        return getSelectedItem().toString();
    }
}
