/*
 * Shows the user's coin balance and local transaction history, and has a button that opens the
 * coin package list. Both the balance and the history are read again in onResume, so any change
 * made while another screen was open appears on return.
 */
package com.miderix.vmates;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.miderix.vmates.Adapter.TransactionAdapter;
import com.miderix.vmates.Class.Transaction;
import com.miderix.vmates.Class.User;
import com.miderix.vmates.Custom.GridViewExpantableHieghtWithoutScroll;
import com.miderix.vmates.Utilities.DBHandler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class MyCoinsActivity extends AppCompatActivity {

    private DBHandler dbHandler;
    private FloatingActionButton fabAddCoins;
    private TextView textViewCoins;
    private GridViewExpantableHieghtWithoutScroll gridView;
    private TransactionAdapter transactionAdapter;
    private ArrayList<Transaction> transactionList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coins);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        dbHandler = new DBHandler(this);
        fabAddCoins = (FloatingActionButton) findViewById(R.id.fabAddCoins);
        textViewCoins = (TextView) findViewById(R.id.textViewCoins);
        gridView = (GridViewExpantableHieghtWithoutScroll) findViewById(R.id.gridView);

        // Opens PackagesActivity with type PACKAGE_COINS, so that it lists coin packages.
        fabAddCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), PackagesActivity.class);
                intent.putExtra("type", AppConfig.PACKAGE_COINS);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The balance comes from the static User.coins, formatted into the n_coins string.
        textViewCoins.setText(String.format(getString(R.string.n_coins), String.valueOf(User.coins)));

        // The history is read again from the local database each time the screen comes back, and a
        // new adapter replaces the old one.
        transactionList = dbHandler.getTransactionHistory();
        transactionAdapter = new TransactionAdapter(this, transactionList);
        gridView.setAdapter(transactionAdapter);
        gridView.setExpanded(true);
    }
}
