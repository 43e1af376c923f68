package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

/** GUIDE job 11: read a book. */
public class ReaderTest extends ReaderTestCase {

    @Test
    public void opensAtTheSavedPositionAndPagesByTapAndFlingAcrossParts() throws Exception {
        signIn();
        call("user/position/create/200001/061/6/" + prefs.getString("deviceToken", null), "position_type=current");
        open("The Twelve Stones", "200001");
        paginate(3, PART_ONE_PAGES);

        assertTrue(loadedHtml.contains("<p>Morning came slowly over the valley, and Ann Harper stood at the old gate with a satchel, a map and a naïve hope"));
        assertTrue(loadedHtml.contains("#cbd--part p {text-indent: 1em;}"));
        assertTrue(loadedHtml.contains("#cbd--part .epigraph {text-align: center;}"));
        assertTrue(loadedHtml.contains("function setContentProperty("));
        assertEquals("Part One: The Gate", ((TextView) reader.findViewById(R.id.partTitleTextView)).getText().toString());
        assertShownPage(2);

        tapAt(width() - 10);
        assertShownPage(3);
        tapAt(10);
        assertShownPage(2);
        flingFrom(width() - 20, 20);
        assertShownPage(3);

        // Past the last page the next part opens at its first page...
        tapAt(width() - 10);
        paginate(2, "1,1,1,1,2,2,2");
        assertTrue(loadedHtml.contains("<h1 id=\"ch2\">Part Two: The Road</h1>"));
        assertEquals("Part Two: The Road", ((TextView) reader.findViewById(R.id.partTitleTextView)).getText().toString());
        assertShownPage(1);
        // ...and before the first page the previous part opens at its last.
        flingFrom(20, width() - 20);
        paginate(3, PART_ONE_PAGES);
        assertTrue(loadedHtml.contains("<h1 id=\"ch1\">"));
        assertShownPage(3);
    }
}
