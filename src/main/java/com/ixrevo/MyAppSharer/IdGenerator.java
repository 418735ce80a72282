/*
 * Hands out integer IDs for views, using View.generateViewId on API 17 and later and an atomic
 * counter on older versions.
 */
package com.ixrevo.MyAppSharer;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger(1);

	@SuppressLint("NewApi")
	public static int generateId() {        
		int result;
		// The compare-and-set loop retries if another thread moved the counter first. Once the
		// next value would exceed 0x00ffffff, the counter wraps to 1.
		if (Build.VERSION.SDK_INT < 17) 
		{
			for (;;) 
			{
				result = nextId.get();
				int newValue = result + 1;
				if (newValue > 0x00ffffff)
					newValue = 1; 
				if (nextId.compareAndSet(result, newValue))
					break;
			}
		} 
		else 
		{
			result = View.generateViewId();
		}
		
		return result;
	}
}
