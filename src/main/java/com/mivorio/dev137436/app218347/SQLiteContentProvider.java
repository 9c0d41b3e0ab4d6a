/*
 * An abstract content provider base that keeps a per-thread flag recording whether a transaction
 * is open.
 */
package com.mivorio.dev137436.app218347;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
