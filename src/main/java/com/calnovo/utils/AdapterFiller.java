/*
 * Copies lists into Android ArrayAdapters: fill replaces the adapter's contents, addMore appends
 * to them, and fillOrderAdapter replaces them with orders after stamping each order with an
 * English flag. Each method returns without touching the adapter when either argument is null.
 */
package com.calnovo.utils;

import android.util.Log;
import android.widget.ArrayAdapter;

import com.calnovo.entity.Order;

import java.util.List;

public class AdapterFiller<T> {
	private static final String TAG = AdapterFiller.class.getSimpleName();

	public void fill(ArrayAdapter<T> adapter, List<T> data) {
        if (data == null || adapter == null) {
            return;
        }
		adapter.clear();
        for (T d : data) {
			adapter.add(d);
		}
	}

    public void addMore(ArrayAdapter<T> adapter, List<T> data) {
        if (data == null || adapter == null)
            return;
        for (T d : data) {
            adapter.add(d);
        }
    }

    /**
     * Sets the flag on the caller's Order objects themselves, 1 for English and 0 otherwise, so
     * the value persists outside the adapter.
     */
    public void fillOrderAdapter(ArrayAdapter<Order> adapter, List<Order> data,boolean isEnglishLang) {
        if (data == null || adapter == null)
            return;
        adapter.clear();
        for (Order d : data) {
            if(isEnglishLang){
                d.setEnglish(1);
            }else{
                d.setEnglish(0);
            }
            adapter.add(d);
            Log.i(TAG,"Pending Orders: isEnglish: " + d.getEnglish());
        }
    }
}
