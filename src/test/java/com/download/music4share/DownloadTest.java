package com.download.music4share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.download.music4share.activity.DownloadProgress;
import com.download.music4share.activity.ListFiles;
import com.download.music4share.activity.MainActivity;
import com.download.music4share.activity.ViewFiles;
import com.download.music4share.db.DownloadDB;
import com.download.music4share.utils.MD5File;
import com.download.music4share.utils.SmartPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MainActivity main;
    private SmartPreferences preferences;
    private DownloadDB downloadDB;

    @Before
    public void setUp() throws Exception {
        main = Host.start();
        preferences = new SmartPreferences(main);
        downloadDB = new DownloadDB(main);
        Host.until(() -> !preferences.get_oauth_token().isEmpty());
    }

    /** The file's screen, opened with the extras that a search result hands on. */
    private ViewFiles viewFiles(StandInServer.Item item) {
        Intent intent = new Intent(main, ViewFiles.class).putExtra("fileid", item.id).putExtra("filename", item.name)
                .putExtra("size", String.valueOf(item.size())).putExtra("md5", item.md5).putExtra("thumb", "").putExtra("mime", item.mime);
        return Robolectric.buildActivity(ViewFiles.class, intent).setup().get();
    }

    private void waitState(final String fileid, final String state) throws Exception {
        Host.until(() -> state.equals(downloadDB.getState(fileid)));
    }

    private Button dialogButton(int id) {
        return (Button) MainActivity.downloadProgress.findViewById(id);
    }

    private File saved(StandInServer.Item item) {
        return new File(downloadDB.getFilePathSize(item.id).get("filepath"), item.name);
    }

    @Test
    public void searchResultDownloadsToFinished() throws Exception {
        Intent search = new Intent(main, ListFiles.class).putExtra("query", "ocean");
        ListFiles listFiles = Robolectric.buildActivity(ListFiles.class, search).setup().get();
        final RecyclerView list = (RecyclerView) listFiles.findViewById(R.id.recyclerView);
        Host.until(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ViewFiles viewFiles = Host.open(listFiles, ViewFiles.class);
        assertEquals("Ocean Night Song.wav", ((TextView) viewFiles.findViewById(R.id.filename)).getText().toString());

        StandInServer.Item item = StandInServer.FILES.get(1);
        viewFiles.findViewById(R.id.download).performClick();
        waitState(item.id, "FINISHED");
        assertArrayEquals(item.bytes, Files.readAllBytes(saved(item).toPath()));
        assertEquals(item.md5, MD5File.calculateMD5(saved(item)));
        Host.until(() -> main.getString(R.string.open).equals(dialogButton(R.id.pauseResume).getText().toString()));
        assertFalse(dialogButton(R.id.cancel).isEnabled());
        assertEquals("FINISHED", ((TextView) MainActivity.downloadProgress.findViewById(R.id.statusProgress)).getText().toString());
    }

    @Test
    public void pauseKeepsPartialFileAndResumeCompletesIt() throws Exception {
        final StandInServer.Item item = StandInServer.FILES.get(0);
        viewFiles(item).findViewById(R.id.download).performClick();
        Host.until(() -> downloadDB.check(item.id) && saved(item).length() > 0);
        dialogButton(R.id.pauseResume).performClick();
        waitState(item.id, "PAUSE");
        Thread.sleep(200);
        long partial = saved(item).length();
        assertTrue(partial < item.size());
        Host.until(() -> dialogButton(R.id.pauseResume).getText().toString().equals(main.getString(R.string.resume)));

        dialogButton(R.id.pauseResume).performClick();
        waitState(item.id, "FINISHED");
        assertArrayEquals(item.bytes, Files.readAllBytes(saved(item).toPath()));
    }

    @Test
    public void cancelRemovesFileAndRecord() throws Exception {
        final StandInServer.Item item = StandInServer.FILES.get(2);
        viewFiles(item).findViewById(R.id.download).performClick();
        Host.until(() -> downloadDB.check(item.id) && saved(item).length() > 0);
        File file = saved(item);
        dialogButton(R.id.cancel).performClick();
        Host.until(() -> !downloadDB.check(item.id));
        assertFalse(file.exists());
        assertEquals(main.getString(R.string.download_canceled, item.name), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unwritableCardDownloadsThroughDownloadsFolder() throws Exception {
        // the second volume can't be written: FileUtils' probe file's name is taken by a folder
        File card = new File(System.getenv("SECONDARY_STORAGE"));
        assertTrue(new File(card, "2131230774.txt").mkdirs());
        try {
            StandInServer.Item item = StandInServer.FILES.get(3);
            viewFiles(item).findViewById(R.id.download).performClick();
            waitState(item.id, "FINISHED");
            assertTrue(preferences.getCopyFile());
            assertEquals(card, saved(item).getParentFile());
            assertArrayEquals(item.bytes, Files.readAllBytes(saved(item).toPath()));
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            assertFalse(new File(downloads, item.name).exists());

            // while moving, the dialog counts the bytes at the final place and offers no button
            downloadDB.setState(item.id, "MOVING", "");
            new DownloadProgress(main, item.id).show();
            assertEquals("MOVING", ((TextView) MainActivity.downloadProgress.findViewById(R.id.statusProgress)).getText().toString());
            assertEquals(100, ((ProgressBar) MainActivity.downloadProgress.findViewById(R.id.progress)).getProgress());
            assertFalse(dialogButton(R.id.cancel).isEnabled() || dialogButton(R.id.pauseResume).isEnabled());
        } finally {
            Files.walk(card.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    @Test
    public void fileGoneFromServiceFails() throws Exception {
        Intent intent = new Intent(main, ViewFiles.class).putExtra("fileid", "gone").putExtra("filename", "Gone.wav")
                .putExtra("size", "100").putExtra("md5", "").putExtra("thumb", "").putExtra("mime", "audio/wav");
        Robolectric.buildActivity(ViewFiles.class, intent).setup().get().findViewById(R.id.download).performClick();
        waitState("gone", "FAILED");
        assertEquals("http code 404", downloadDB.getMsg("gone"));
    }

    @Test
    public void downloadBeyondLimitFailsReportsAndRetriesWithAnotherAccount() throws Exception {
        StandInServer server = Host.server();
        final String token = preferences.get_oauth_token();
        final StandInServer.Item item = StandInServer.FILES.get(0);
        StandInServer.downloadLimit = server.downloadCounts.get(token);
        try {
            viewFiles(item).findViewById(R.id.download).performClick();
            waitState(item.id, "FAILED");
            assertEquals("Download limit exceeded for this account", downloadDB.getMsg(item.id));
            Host.until(() -> server.reported.contains(token) && !token.equals(preferences.get_oauth_token()));
            assertEquals(main.getString(R.string.retry), dialogButton(R.id.pauseResume).getText().toString());
        } finally {
            StandInServer.downloadLimit = 100;
        }
        dialogButton(R.id.pauseResume).performClick();
        waitState(item.id, "FINISHED");
        assertNotEquals(0, (int) server.downloadCounts.get(preferences.get_oauth_token()));
    }
}
