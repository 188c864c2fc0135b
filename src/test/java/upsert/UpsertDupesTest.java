/*
 * Tests the UpsertDupes command-line program end to end by starting it in a child JVM on this
 * test's own class path, then checking its exit code and its combined stdout and stderr. Tests
 * that need a database first start an in-memory MongoDB wire-protocol server on a free port, and
 * an AfterEach hook shuts it down. Afterwards each test reads the collection test.dupes back,
 * sorted by _id, with a separate driver client to check what the program wrote.
 */
package upsert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import de.bwaldvogel.mongo.MongoServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.MongoStandIn;

/** Runs the program as a user does, in a JVM of its own, since main calls System.exit. */
class UpsertDupesTest {

    /**
     * The expected _id prefix of the program's documents; ids are this prefix plus five digits,
     * e.g. 00000 to 00003 for -d 4, and the -r test expects only ids with this prefix to be
     * deleted.
     */
    private static final String PREFIX = "000006ed82e7cb21ff4f2f2b25e";

    private MongoServer server;

    @AfterEach
    void stopServer() {
        // The field stays null for tests that never start a server, such as the help and
        // refused-input tests.
        if (server != null) {
            server.shutdownNow();
        }
    }

    private int startServer(String user, String password) throws Exception {
        // Port 0 lets the server bind any free port, so the real port is read back from its bound
        // address.
        server = MongoStandIn.start(0, user, password);
        return server.getLocalAddress().getPort();
    }

    private record Run(int code, String output) {
    }

    private static Run run(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), UpsertDupes.class.getName()));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets one string hold both the logged ERROR lines and the
        // usage text, whichever stream each goes to.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that writes a lot cannot block on a full
        // pipe while the parent waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), output);
    }

    /** Runs the program against the stand-in at the port, on database test and collection dupes. */
    private static Run runAgainst(int port, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of(
                "-h", "127.0.0.1", "-p", String.valueOf(port), "-db", "test", "-c", "dupes"));
        all.addAll(List.of(args));
        return run(all.toArray(new String[0]));
    }

    private static void assertRefused(String error, String... args) throws Exception {
        Run result = run(args);
        // Passing the output as the failure message shows what the child printed when an assertion
        // fails.
        assertEquals(1, result.code(), result.output());
        assertTrue(result.output().contains("ERROR MONGOTEST - " + error), result.output());
        assertTrue(result.output().contains("usage: UpsertDupes"), result.output());
    }

    private static List<Document> documents(int port) {
        try (MongoClient client = new MongoClient("127.0.0.1", port)) {
            return client.getDatabase("test").getCollection("dupes")
                    .find().sort(new Document("_id", 1)).into(new ArrayList<>());
        }
    }

    @Test
    void helpPrintsUsageAndExitsZero() throws Exception {
        Run result = run("-H", "-db", "test", "-c", "dupes");
        assertEquals(0, result.code());
        assertTrue(result.output().contains("usage: UpsertDupes"), result.output());

        Run alone = run("-H");
        assertEquals(0, alone.code(), alone.output());
        assertTrue(alone.output().contains("usage: UpsertDupes"), alone.output());
    }

    @Test
    void refusedInputLogsTheErrorPrintsUsageAndExitsOne() throws Exception {
        // Zero threads is refused without a server running, which shows the check happens before
        // any connection is made.
        assertRefused("threads must >= 1!", "-db", "test", "-c", "dupes", "-t", "0");
        assertRefused("Missing required option: c", "-db", "test");
    }

    @Test
    void threadsSaveTheSameFewDocuments() throws Exception {
        int port = startServer(null, null);
        // Three threads saving 200 documents each gives the expected 600 saves, while -d 4 keeps
        // only four distinct ids, so the threads upsert the same documents and are expected to hit
        // no duplicate key errors.
        Run result = runAgainst(port, "-t", "3", "-n", "200", "-d", "4");
        assertEquals(0, result.code(), result.output());
        assertTrue(result.output().trim().endsWith(
                "saved docs: 600, threads terminated with duplicate key exception: 0"), result.output());
        List<Document> docs = documents(port);
        assertEquals(4, docs.size());
        for (int i = 0; i < 4; i++) {
            Document doc = docs.get(i);
            assertEquals(PREFIX + "0000" + i, doc.get("_id"));
            // Each fingerprint is expected to be 2222222220000000000 plus i * 100000 plus a value
            // from 0 to 3; for example, document 2 must lie between 2222222220000200000 and
            // 2222222220000200003.
            long fingerprint = doc.getLong("fingerprint") - 2222222220000000000L - i * 100000;
            assertTrue(fingerprint >= 0 && fingerprint < 4, doc.toJson());
            assertEquals("24022000231 " + i, doc.get("sku"));
            assertEquals(List.of(false, "de_exampleshop", "de", 0L, false), List.of(doc.get("filtered"),
                    doc.get("importGroup"), doc.get("language"), doc.get("offerId"), doc.get("uniqueFiltered")));
            assertTrue(doc.get("importDate") instanceof Date, doc.toJson());
        }
    }

    @Test
    void removeDeletesOnlyTheTestDocuments() throws Exception {
        int port = startServer(null, null);
        try (MongoClient client = new MongoClient("127.0.0.1", port)) {
            client.getDatabase("test").getCollection("dupes").insertMany(List.of(
                    new Document("_id", PREFIX + "leftover"), new Document("_id", "other")));
        }
        // Of the two seeded documents, only the prefixed leftover should be removed (n=1); the run
        // then saves one document with id PREFIX + 00000, and "other" survives.
        Run result = runAgainst(port, "-r", "-t", "1", "-n", "1", "-d", "1");
        assertTrue(result.output().contains("Remove result: WriteResult{n=1,"), result.output());
        assertEquals(List.of(PREFIX + "00000", "other"), documents(port).stream().map(d -> d.get("_id")).toList());
    }

    @Test
    void authenticatedRunSavesAll() throws Exception {
        int port = startServer("alice", "s3cret");
        // The credentials match the ones the server was started with, so sign-in succeeds; 2
        // threads times 100 saves gives 200, spread over 3 documents.
        Run result = runAgainst(port, "-u", "alice", "-pw", "s3cret", "-t", "2", "-n", "100", "-d", "3");
        assertTrue(result.output().contains("Done (in time), saved docs: 200,"), result.output());
        assertEquals(3, documents(port).size());
    }
}
