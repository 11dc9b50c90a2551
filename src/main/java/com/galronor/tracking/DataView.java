/*
 * Shows one labelled value as two lines: the description, then the value followed by its units.
 * Each setter stores its own part and then rebuilds the whole text, so the setters can be called
 * in any order.
 */
package com.galronor.tracking;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * One value on the tracking screen: its description, the value in its number format, its units.
 */
public class DataView extends TextView {
    private String description = "";
    private String units = "";
    private String data = "";
    private DecimalFormat format;

    public DataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDescription(String description) {
        this.description = description;
        show();
    }

    public void setUnits(String units) {
        this.units = units;
        show();
    }

    public void setFormatting(String formatting) {
        // US symbols make the output use a dot as the decimal separator, whatever the device
        // locale.
        format = new DecimalFormat(formatting, DecimalFormatSymbols.getInstance(Locale.US));
        show();
    }

    public void setData(String data) {
        this.data = data;
        show();
    }

    private void show() {
        String value = data;
        // Empty data is shown blank, and so is raw data before any format is set. Otherwise the
        // data must parse as a double: "3.14159" with the format "0.00" shows "3.14".
        if (format != null && !data.isEmpty()) {
            value = format.format(Double.parseDouble(data));
        }
        // Description "Speed", data "12.3" and units "km/h" give "Speed\n12.3 km/h".
        setText(description + "\n" + value + " " + units);
    }
}
