// Stand-in for the CountryPicker library (com.ybs.countrypicker): a dialog listing the countries
// known to java.util.Locale by name, with dial codes from dial_codes.tsv; there are no flags (0).
package com.ybs.countrypicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryPicker extends DialogFragment {

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString("title", title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Map<String, String> dialCodes = readDialCodes();
        List<String[]> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[]{new Locale("", code).getDisplayCountry(), code});
        }
        Collator collator = Collator.getInstance();
        countries.sort((a, b) -> collator.compare(a[0], b[0]));
        List<String> names = new ArrayList<>();
        for (String[] country : countries) {
            names.add(country[0]);
        }
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String[] country = countries.get(position);
            if (listener != null) {
                listener.onSelectCountry(country[0], country[1], dialCodes.getOrDefault(country[1], ""), 0);
            }
        });
        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString("title"));
        }
        return list;
    }

    private static Map<String, String> readDialCodes() {
        Map<String, String> codes = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                CountryPicker.class.getResourceAsStream("dial_codes.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.split("\t");
                if (parts.length == 2 && !line.startsWith("#")) {
                    codes.put(parts[0], parts[1]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return codes;
    }
}
