/*
 * Builds the contents screen under Robolectric and prints its top-bar title to standard output,
 * then each group name from its expandable list indented by two spaces. Each group row is inflated
 * by the adapter with no old view and no parent, just to read its text.
 */
package com.fensavo.TravelSaudiArabiaAppFree;

import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what the contents screen shows. Not a test:
 * its name keeps it out of the test run; start it with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Listest screen = Robolectric.buildActivity(Listest.class).setup().get();
		System.out.println(((TextView) screen.findViewById(R.id.topbarTitle)).getText());
		ExpandableListAdapter contents = screen.getExpandableListAdapter();
		for (int group = 0; group < contents.getGroupCount(); group++)
			System.out.println("  " + ((TextView) contents.getGroupView(group, false, null, null).findViewById(R.id.groupname)).getText());
	}
}
