/*
 * Tests library pieces on their own: TripsCache ordering, ZipUtil archives of log files with and
 * without a password, and EventFileQueue persistence across reopening. Files live in a JUnit
 * TemporaryFolder that is removed after each test.
 */
package com.elnonex.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.elnonex.client.Event;
import com.elnonex.client.EventFileQueue;
import com.elnonex.view.models.Trip;
import com.elnonex.view.utils.TripsCache;
import com.elnonex.view.utils.ZipUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibraryPartsTest extends AppHarness {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Trip trip(String id) {
        // Only the trip id is set; the asserts compare fresh Trip objects with the same id and
        // expect them to be equal.
        Trip trip = new Trip();
        trip.setTripId(id);
        return trip;
    }

    @Test
    public void tripsCacheKeepsNewestFirst() throws Exception {
        final TripsCache cache = TripsCache.getInstance();
        cache.putPending(trip("a"));
        // putPending updates the cache asynchronously, so each step waits until the list shows it.
        waitFor(() -> cache.get() != null && cache.get().size() == 1);
        cache.putPending(trip("b"));
        waitFor(() -> cache.get().size() == 2);
        // The trip put last is b, and it sits at index 0, newest first.
        assertEquals(trip("b"), cache.getLast());
        // update with index 1 must leave c at index 1, where the older a was, and b still at index
        // 0.
        cache.update(trip("c"), 1);
        waitFor(() -> cache.get().get(1).equals(trip("c")));
        assertEquals(trip("b"), cache.get().get(0));
    }

    private List<Uri> logs() throws Exception {
        // Two small files with known text, handed to ZipUtil as file Uris.
        File one = folder.newFile("one.log");
        File two = folder.newFile("two.log");
        Files.write(one.toPath(), "first log".getBytes(StandardCharsets.UTF_8));
        Files.write(two.toPath(), "second log".getBytes(StandardCharsets.UTF_8));
        return Arrays.asList(Uri.fromFile(one), Uri.fromFile(two));
    }

    @Test
    public void logsAreZippedPlainAndWithPassword() throws Exception {
        List<Uri> logs = logs();
        File plain = new File(folder.getRoot(), "logs.zip");
        ZipUtil.logsToArchive(logs, Uri.fromFile(plain));
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(plain)) {
            // The plain archive names each entry by the bare file name and is readable with
            // java.util.zip.
            assertEquals("second log", new String(zip.getInputStream(zip.getEntry("two.log")).readAllBytes(),
                    StandardCharsets.UTF_8));
        }

        File secret = new File(folder.getRoot(), "secret.zip");
        ZipUtil.logsToPasswordedArchive(logs, Uri.fromFile(secret), "s3cret");
        // The password archive is opened with zip4j, which reports it encrypted and throws
        // ZipException when extracting with a wrong password.
        assertTrue(new ZipFile(secret).isEncrypted());
        try {
            new ZipFile(secret, "wrong".toCharArray()).extractAll(folder.newFolder("wrong").getPath());
            fail("opened with a wrong password");
        } catch (ZipException expected) {
            // refused
        }
        File out = folder.newFolder("out");
        new ZipFile(secret, "s3cret".toCharArray()).extractAll(out.getPath());
        // The entry keeps the log's full path, so the extracted file sits at that path beneath
        // out.
        File first = new File(out, new File(logs.get(0).getPath()).getPath());
        assertEquals("first log", new String(Files.readAllBytes(first.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void missingLogIsSkippedEvenWhenItsPathHoldsPercent() throws Exception {
        List<Uri> logs = new ArrayList<>(logs());
        // The first Uri names a file that never existed, with a percent sign in its name; the
        // archive must still be written, holding only the two real logs.
        logs.add(0, Uri.fromFile(new File(folder.getRoot(), "gone%d.log")));
        File plain = new File(folder.getRoot(), "logs.zip");
        ZipUtil.logsToArchive(logs, Uri.fromFile(plain));
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(plain)) {
            assertEquals(2, zip.size());
        }
    }

    @Test
    public void eventQueueReadsBackInOrderAfterReopening() throws Exception {
        File file = new File(folder.getRoot(), "events.queue");
        EventFileQueue queue = new EventFileQueue(file);
        queue.add(new Event("TRIP_START", "1000", 37.3894, -122.0819, 1, 0));
        queue.add(new Event("TRIP_END", "2000", 37.3318, -122.0312, 2, 5));
        // Closing and reopening checks that the queue is kept in the file, not only in memory.
        queue.close();

        EventFileQueue reopened = new EventFileQueue(file);
        assertEquals(2, reopened.size());
        assertEquals("TRIP_START", reopened.peek().getEventType());
        reopened.remove();
        Event end = reopened.peek();
        // The second event's type, time string and sixth constructor argument, read back by
        // getDuration as 5, must survive the reopen.
        assertArrayEquals(new Object[]{"TRIP_END", "2000", 5L}, new Object[]{end.getEventType(), end.getEventTime(), end.getDuration()});
        reopened.remove();
        // After both removals the queue is empty.
        assertFalse(reopened.size() > 0);
    }
}
