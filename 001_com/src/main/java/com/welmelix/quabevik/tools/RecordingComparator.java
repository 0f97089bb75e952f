/*
 * Orders recordings by title and then by src, using a Collator for the given locale or the default
 * one when the locale is null; family and species play no part.
 */
package com.welmelix.quabevik.tools;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 *	QuabeVik Recording Title Comparator.
 */
public class RecordingComparator implements Comparator
{
	protected Comparator comparator;

	public RecordingComparator()
	{
		this(null);
	}

	public RecordingComparator(Locale locale)
	{
		comparator = locale == null ? Collator.getInstance() : Collator.getInstance(locale);
	}

	public int compare(Object o1, Object o2)
	{
		Recording r1 = (Recording) o1;
		Recording r2 = (Recording) o2;
		int c = comparator.compare(r1.title, r2.title);
		if (c == 0)
			c = comparator.compare(r1.src, r2.src);
		return c;
	}
}
