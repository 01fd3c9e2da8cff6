// Stand-in for the CountryCodePicker library (com.rilixtech.widget.countrycodepicker): a text view
// showing a dial code (at first the default locale's) that the user changes from a list on a tap.
// The dial codes come from the CountryPicker stand-in's data file.
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryCodePicker extends TextView {

    private final Map<String, String> dialCodes = new LinkedHashMap<>();
    private String code;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                CountryCodePicker.class.getResourceAsStream("/com/ybs/countrypicker/dial_codes.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.split("\t");
                if (parts.length == 2 && !line.startsWith("#")) {
                    dialCodes.put(parts[0], parts[1]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        showCode(dialCodes.getOrDefault(Locale.getDefault().getCountry(), "+1"));
        setOnClickListener(v -> choose());
    }

    public void setFullNumber(String fullNumber) {
        String digits = fullNumber.replaceAll("[^0-9]", "");
        // If no dial code prefixes the digits, all of them are shown as the code, and the digits
        // after a matched code are dropped, unlike the library, which puts them into the
        // registered phone field.
        String best = digits;
        int length = 0;
        for (String dial : dialCodes.values()) {
            if (digits.startsWith(dial.substring(1)) && dial.length() - 1 > length) {
                best = dial.substring(1);
                length = best.length();
            }
        }
        showCode("+" + best);
    }

    public String getFullNumberWithPlus() {
        // Only the dial code comes back, unlike the library, which appends the number from the
        // registered phone field.
        return code;
    }

    private void showCode(String dialCode) {
        code = dialCode;
        setText(dialCode + " \u25BE");
    }

    private void choose() {
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, String> entry : dialCodes.entrySet()) {
            rows.add(new String[]{new Locale("", entry.getKey()).getDisplayCountry() + " (" + entry.getValue() + ")", entry.getValue()});
        }
        Collator collator = Collator.getInstance();
        rows.sort((a, b) -> collator.compare(a[0], b[0]));
        String[] labels = new String[rows.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = rows.get(i)[0];
        }
        new AlertDialog.Builder(getContext())
                .setItems(labels, (dialog, which) -> showCode(rows.get(which)[1]))
                .show();
    }
}
