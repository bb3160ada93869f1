/*
 * Runs search scenarios on the search screen under Robolectric. search() starts the main activity
 * through Host, waits via Host.until for a non-empty stored OAuth token, then builds ListFiles
 * with the query as its "query" extra. tab() takes a page's view from the ViewPager's adapter, and
 * the tests read rows and the info text from those pages.
 */
package com.download.music4share;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.download.music4share.activity.ListFiles;
import com.download.music4share.activity.MainActivity;
import com.download.music4share.adapter.ListFilePageAdapter;
import com.download.music4share.utils.SmartPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private View search(String query) throws Exception {
        MainActivity main = Host.start();
        Host.until(() -> !new SmartPreferences(main).get_oauth_token().isEmpty());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListFiles.class).putExtra("query", query);
        return Robolectric.buildActivity(ListFiles.class, intent).setup().get().getWindow().getDecorView();
    }

    private static View tab(View screen, int position) {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        return ((ListFilePageAdapter) pager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void eachTabListsMatchesInItsOrder() throws Exception {
        View screen = search("ocean");
        String[][] expected = {
                {"Ocean Night Song.wav", "Ocean Blue Song.wav"},
                {"Ocean Night Song.wav", "Ocean Blue Song.wav"},
                {"Ocean Blue Song.wav", "Ocean Night Song.wav"}};
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tabLayout);
        for (int i = 0; i < expected.length; i++) {
            // Each tab is selected before its page is read, and rows are checked only once that
            // page's RecyclerView has an adapter.
            tabs.getTabAt(i).select();
            final RecyclerView list = (RecyclerView) tab(screen, i).findViewById(R.id.recyclerView);
            Host.until(() -> list.getAdapter() != null);
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals(expected[i][0], Host.row(list, 0, R.id.filename));
            assertEquals(expected[i][1], Host.row(list, 1, R.id.filename));
        }
    }

    @Test
    public void noMatchAndUnsignedRequestShowInInfoPanel() throws Exception {
        final TextView nothing = (TextView) tab(search("nothing like it"), 0).findViewById(R.id.textinfo);
        Host.until(() -> nothing.getText().length() > 0);
        assertEquals(nothing.getContext().getString(R.string.listfiles_nothing), nothing.getText().toString());

        // a token that the backend does not know: it can't sign, and the file service refuses
        new SmartPreferences(RuntimeEnvironment.getApplication()).set_oauth("unknown", "secret");
        final TextView refused = (TextView) tab(search("ocean"), 0).findViewById(R.id.textinfo);
        Host.until(() -> refused.getText().length() > 0);
        assertEquals("Unauthorized: request not signed", refused.getText().toString());
    }
}
