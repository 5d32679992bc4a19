/*
 * Shows a list of banks passed in by the caller and returns the one the user taps. onCreate sets
 * up the header, reads the list from the launching intent's "bank_list" extra and binds it to a
 * plain one-line ArrayAdapter. A tap puts the row position into the result intent under "index",
 * sets RESULT_OK and closes the screen.
 */
package com.calnovo.customer.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calnovo.customer.R;
import com.calnovo.customer.activities.BaseCustomerActivity;
import com.calnovo.customer.widgets.HeaderWidget;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class NetbankingList extends BaseCustomerActivity {
    @InjectView(R.id.hw_toolbar)
    private HeaderWidget mHeaderWidget;
    @InjectView(R.id.netbanking_list)
    private ListView netbanking_list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netbanking_list);
        NetbankingList netbankingList = this;
        mHeaderWidget.initialize(this,
                "single_mode",
                true,
                getString(R.string.netbanking_title));
        Intent intent = getIntent();
        ArrayList paymentMethodArrayList = null;

        if (intent != null) {
            // The extra is read as a raw ArrayList, and ArrayAdapter shows each element through
            // its toString(), so any element type works as long as that text is readable.
            paymentMethodArrayList = (ArrayList) intent.getSerializableExtra("bank_list");
        } else {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            finish();
        }

        final ListAdapter adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, paymentMethodArrayList);

        netbanking_list.setAdapter(adapter);
        netbanking_list.setOnItemClickListener((parent1, view, position, id) -> {

            Intent returnIntent = new Intent();
            // Only the position is returned, so the caller must look it up in the same list it
            // sent, in the same order; for example, tapping the third row returns 2.
            returnIntent.putExtra("index", position);
            netbankingList.setResult(Activity.RESULT_OK, returnIntent);
            NetbankingList.this.finish();
        });
    }
}
