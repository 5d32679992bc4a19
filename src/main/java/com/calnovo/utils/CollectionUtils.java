/*
 * Splits lists into consecutive sublists and maps a list element by element through an RxJava
 * Func1. The buckets returned by both split methods are subList views backed by the input list,
 * not copies.
 */
package com.calnovo.utils;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * The bucket count is approximate: 10 items with bucketCount 3 give a size of 3 and four
	 * buckets of 3, 3, 3 and 1. A bucketCount of 0 throws ArithmeticException.
	 */
	public static <T> List<List<T>> split(List<T> lst, int bucketCount) {
		List<List<T>> buckets = new ArrayList<List<T>>();
		int size = lst.size();
		// at least one item per bucket, so the loop always advances
		int bucketSize = Math.max(1, lst.size() / bucketCount);
		for (int i = 0; i < size; i = i + bucketSize) {
			List<T> bucket = lst.subList(i, Math.min(size, i + bucketSize));
			buckets.add(bucket);
		}
		return buckets;
	}

	/**
	 * Expects a positive bucketSize, because the loop index advances by it.
	 */
	public static <T> List<List<T>> splitBucket(List<T> lst, int bucketSize) {
		List<List<T>> buckets = new ArrayList<List<T>>();
		int size = lst.size();
		for (int i = 0; i < size; i = i + bucketSize) {
			List<T> bucket = lst.subList(i, Math.min(size, i + bucketSize));
			buckets.add(bucket);
		}
		return buckets;
	}

	@NonNull
	public static <A, B> List<B> map(@NonNull List<A> oldList, @NonNull Func1<A, B> func) {
		List<B> newList = new ArrayList<>(oldList.size());
		for (A oldItem : oldList) {
			B newItem = func.call(oldItem);
			newList.add(newItem);
		}
		return newList;
	}
}
