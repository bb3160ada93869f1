package com.download.music4share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.download.music4share.activity.DownloadList;
import com.download.music4share.activity.DownloadProgress;
import com.download.music4share.activity.MainActivity;
import com.download.music4share.activity.MusicPlayer;
import com.download.music4share.db.DownloadDB;
import com.download.music4share.dm.DownloadService;
import com.download.music4share.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    private MainActivity main;
    private DownloadDB downloadDB;

    @Before
    public void setUp() {
        main = Host.start();
        downloadDB = new DownloadDB(main);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private File record(String fileid, String filename, String state, int bytes) throws Exception {
        String folder = new FileUtils(main).getSdCard();
        File file = new File(folder, filename);
        Files.write(file.toPath(), new byte[bytes]);
        downloadDB.insert(fileid, filename, folder, "100", "", "", "audio/wav");
        downloadDB.setState(fileid, state, "");
        return file;
    }

    @Test
    public void listShowsRecordsAndPlaysFinishedAudioInTurn() throws Exception {
        record("a1", "First.wav", "FINISHED", 100);
        record("a2", "Second.wav", "FINISHED", 100);
        record("a3", "Third.wav", "PAUSE", 40);
        DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
        final RecyclerView rows = (RecyclerView) list.findViewById(R.id.recyclerView);
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals("Third.wav", Host.row(rows, 2, R.id.filename));
        assertEquals("PAUSE  40 B / 100 B", Host.row(rows, 2, R.id.statusProgress));
        Host.until(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNotNull(MainActivity.downloadProgress);

        list.findViewById(R.id.menuPlay).performClick();
        MusicPlayer player = Host.open(list, MusicPlayer.class);
        TextView title = (TextView) player.findViewById(R.id.title);
        assertEquals("First.wav", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Second.wav", title.getText().toString());

        // a cancel reaches the list through MainActivity
        main.startService(new Intent(main, DownloadService.class).setAction(DownloadService.DOWNLOAD_STOP).putExtra("fileid", "a3"));
        Host.until(() -> rows.getAdapter().getItemCount() == 2);
    }

    @Test
    public void openPlaysFinishedFileAndMissingFileToasts() throws Exception {
        File file = record("a1", "First.wav", "FINISHED", 100);
        new DownloadProgress(main, "a1").show();
        MainActivity.downloadProgress.findViewById(R.id.pauseResume).performClick();
        MusicPlayer player = Host.open(main, MusicPlayer.class);
        assertEquals(file.getAbsolutePath(), player.getIntent().getStringExtra("audioUrl"));
        assertEquals("First.wav", ((TextView) player.findViewById(R.id.title)).getText().toString());

        assertTrue(file.delete());
        new DownloadProgress(main, "a1").show();
        MainActivity.downloadProgress.findViewById(R.id.pauseResume).performClick();
        assertEquals(main.getString(R.string.downloadprogress_filenotexists, "First.wav", file.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noRecordsShowEmptyMessage() {
        DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
        assertEquals(main.getString(R.string.downloadlist_empty), ((TextView) list.findViewById(R.id.textinfo)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.menuPlay).getVisibility());
    }
}
