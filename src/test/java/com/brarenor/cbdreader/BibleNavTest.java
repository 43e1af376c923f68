/*
 * Drives the Bible navigator from start to finish. It opens a Bible in the reader, launches
 * BibleNavController from the reader's button, and then checks the books grids, the column count
 * kept in preferences, drilling into chapters and back, the list view with testament headings, and
 * the intent that sends a chapter back to the reader. A second navigator built from the same
 * intent checks that the last book and chapter are restored. Reopening the reader with the chapter
 * intent checks that the HTML holds the chosen heading.
 */
package com.brarenor.cbdreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarenor.cbdreader.Activities.BibleNavController;
import com.brarenor.cbdreader.Helper.ProcessIntentRequestType;

import org.junit.Test;
import org.robolectric.Robolectric;

/** GUIDE job 18: the Bible navigator. */
public class BibleNavTest extends ReaderTestCase {

    /**
     * Builds a new cell view so the text reflects the adapter's current data, not a recycled view.
     */
    private static String cell(GridView grid, int position) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.bibleNavGridItem)).getText().toString();
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void booksInGridsOrListChaptersAndBackOpenTheReaderAndAreRemembered() throws Exception {
        open("Holy Bible: Reader's Edition", "200002");
        paginate(1, "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bibleNavigatorButton).getVisibility());
        reader.findViewById(R.id.bibleNavigatorButton).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(BibleNavController.class.getName(), intent.getComponent().getClassName());

        BibleNavController nav = Robolectric.buildActivity(BibleNavController.class, intent).setup().get();
        GridView oldTestament = (GridView) nav.findViewById(R.id.bibleNavGrid);
        GridView newTestament = (GridView) nav.findViewById(R.id.bibleNavGridNewTest);
        TextView title = (TextView) nav.findViewById(R.id.viewTitle);
        assertEquals("Books", title.getText().toString());
        assertEquals(4, oldTestament.getAdapter().getCount());
        assertEquals("Mal", cell(oldTestament, 3));
        assertEquals(3, newTestament.getAdapter().getCount());
        assertEquals("Mat", cell(newTestament, 0));

        // The count starts at 4. Four clicks on viewMore stop at 7, not 8, and five clicks on
        // viewLess stop at 3, not 2, so the count is capped at both ends.
        assertEquals(4, prefs.getInt("bibleNavGridNumCol", 0));
        for (int i = 0; i < 4; i++) {
            nav.findViewById(R.id.viewMore).performClick();
        }
        assertEquals(7, prefs.getInt("bibleNavGridNumCol", 0));
        for (int i = 0; i < 5; i++) {
            nav.findViewById(R.id.viewLess).performClick();
        }
        assertEquals(3, prefs.getInt("bibleNavGridNumCol", 0));
        // The grids apply the new column count on a later layout, so the test polls instead of
        // asserting at once.
        waitUntil(() -> oldTestament.getNumColumns() == 3 && newTestament.getNumColumns() == 3);

        // A book with chapters shows them; Back returns to the books.
        shadowOf(oldTestament).performItemClick(0);
        assertEquals("Genesis", title.getText().toString());
        assertEquals(3, oldTestament.getAdapter().getCount());
        assertEquals("2", cell(oldTestament, 1));
        assertEquals(View.GONE, newTestament.getVisibility());
        // Back is sent through onKeyDown, which the navigator handles by stepping up from chapters
        // to books.
        nav.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Books", title.getText().toString());
        assertEquals(View.VISIBLE, newTestament.getVisibility());

        // The list shows the testaments' headings; a chapter opens the reader there.
        nav.findViewById(R.id.viewType).performClick();
        ListView list = (ListView) nav.findViewById(R.id.bibleNavList);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("OLD TESTAMENT", row(list, 0, R.id.bibleNavListHeadingItem));
        assertEquals("NEW TESTAMENT", row(list, 4, R.id.bibleNavListHeadingItem));
        // Row 6, under the second heading at row 4, opens John's chapters in the same list.
        shadowOf(list).performItemClick(6);
        assertEquals("John", title.getText().toString());
        assertEquals("Chapter 2", row(list, 1, R.id.bibleNavItem));
        shadowOf(list).performItemClick(1);
        Intent chapter = shadowOf(nav).getNextStartedActivity();
        // The intent carries the chapter's url and element id back to the reader, and the
        // navigator finishes after sending it.
        assertEquals(ProcessIntentRequestType.BIBLENAV, chapter.getSerializableExtra("from"));
        assertEquals("2", chapter.getStringExtra("url"));
        assertEquals("joh-2", chapter.getStringExtra("element_id"));
        assertTrue(nav.isFinishing());

        // Opened again, it is where it was left; a book without chapters opens the reader at it.
        BibleNavController again = Robolectric.buildActivity(BibleNavController.class, intent).setup().get();
        ListView againList = (ListView) again.findViewById(R.id.bibleNavList);
        assertEquals("John", ((TextView) again.findViewById(R.id.viewTitle)).getText().toString());
        assertEquals(3, againList.getAdapter().getCount());
        // Row 1, the chapter picked before, is drawn in a distinct text colour, which shows the
        // last choice was kept.
        assertEquals(0xFF43958F, ((TextView) againList.getAdapter().getView(1, null, againList).findViewById(R.id.bibleNavItem)).getCurrentTextColor());
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // After Back to the books, position 1 is a book without chapters, so the reader opens at
        // the book's own element id.
        shadowOf(againList).performItemClick(1);
        Intent exodus = shadowOf(again).getNextStartedActivity();
        assertEquals("1", exodus.getStringExtra("url"));
        assertEquals("exo", exodus.getStringExtra("element_id"));

        // Reopening the reader with the chapter intent must load the part that holds the chosen
        // heading.
        reopen(chapter, 1, "1,1,1,1,1,1,1,1,1,1,1,1,1,1,1");
        assertTrue(loadedHtml.contains("<h3 id=\"joh-2\">John Chapter 2</h3>"));
    }
}
