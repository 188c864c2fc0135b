/*
 * Stress-tests concurrent upserts against a small, fixed set of MongoDB _ids and counts the
 * threads that end with a duplicate key error. main reads the options defined by cliOptions,
 * connects, can first delete earlier test documents, and builds an array of template documents. It
 * then releases all worker threads at once through a start latch. Each worker saves altered copies
 * of random templates, and two shared LongAdder counters tally saved documents and failed threads,
 * which main logs once the end latch opens or an hour passes.
 */
package upsert;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DuplicateKeyException;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.WriteResult;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.IntStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpsertDupes {

    /**
     * Logs under a fixed logger name rather than the class name, so logging configuration must
     * target that name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("MONGOTEST");
    private static final int DEFAULT_THREADS = 40;
    private static final int DEFAULT_DOCS_PER_THREAD = 10000;
    /**
     * Default number of distinct _ids the workers compete over; fewer ids means more threads
     * hitting the same document at once.
     */
    private static final int DEFAULT_DUPES = 10;
    private static final String DEFAULT_HOST = "localhost";
    private static final int DEFAULT_PORT = 27017;


    /**
     * Exits the JVM with status 0 after printing help and with status 1 after any option error;
     * otherwise it runs the whole test and closes the client before returning.
     */
    public static void main(String... args) throws UnknownHostException, InterruptedException {

        Options cliOptions = cliOptions();
        String host = null;
        long lPort = DEFAULT_PORT;
        String database = null;
        String collection = null;
        String user = null;
        String password = null;
        long lThreads = DEFAULT_THREADS;
        long lDocsPerThread = DEFAULT_DOCS_PER_THREAD;
        long lDupes = DEFAULT_DUPES;
        boolean remove = false;

        boolean exception = false;
        boolean helpRequested = false;
        // Any parse or validation failure lands in the single catch below, which turns it into a
        // logged message plus the usage text.
        try {
            CommandLine cmdLine = new DefaultParser().parse(cliOptions, args);
            helpRequested    = cmdLine.hasOption("H");
            remove           = cmdLine.hasOption("r");
            host             = cmdLine.getOptionValue("h", DEFAULT_HOST);
            if (cmdLine.hasOption("p")) {
                // Options declared with type Number are parsed by commons-cli into a Long for
                // whole numbers, so the cast holds for input like 27017; a value such as 1.5
                // yields a Double, the cast throws, and the catch reports it.
                lPort        = (Long) cmdLine.getParsedOptionValue("p");
                if (lPort < 0)
                    throw new IllegalArgumentException("Invalid port number!");
            }
            database         = cmdLine.getOptionValue("db");
            collection       = cmdLine.getOptionValue("c");
            user             = cmdLine.getOptionValue("u");
            password         = cmdLine.getOptionValue("pw");
            if (cmdLine.hasOption("t")) {
                lThreads = (Long) cmdLine.getParsedOptionValue("t");
                if (lThreads < 1)
                    throw new IllegalArgumentException("threads must >= 1!");
            }
            if (cmdLine.hasOption("n")) {
                lDocsPerThread = (Long) cmdLine.getParsedOptionValue("n");
                if (lDocsPerThread < 1)
                    throw new IllegalArgumentException("docsPerThread must be >= 1!");
            }
            if (cmdLine.hasOption("d")) {
                lDupes = (Long) cmdLine.getParsedOptionValue("d");
                // The cap keeps every generated index at most four digits (9999 for 10000 dupes),
                // so the five-character zero padding below always has room.
                if (lDupes < 1 || lDupes > 10000)
                    throw new IllegalArgumentException("dupes must be >= 1 and <= 10000!");
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            exception = true;
            // Help overrides all other options, also when parsing throws before it is noted.
            helpRequested |= Arrays.asList(args).contains("-H") || Arrays.asList(args).contains("--help");
        }
        if (exception || helpRequested) {
            new HelpFormatter().printHelp(
                    160,
                    UpsertDupes.class.getSimpleName(),
                    "Test saving (upserting) _id duplicates in Mongo",
                    cliOptions,
                    "@author tester@mail.example",
                    true);
            // Help wins over an error, so "-H" with missing required options still exits with 0.
            System.exit(helpRequested ? 0 : 1);
        }
        // The validated long values are narrowed to int here because the client, the pool size and
        // the stream ranges all take int.
        int port = (int) lPort;
        int threads = (int) lThreads;
        int docsPerThread = (int) lDocsPerThread;
        int dupes = (int) lDupes;

        @SuppressWarnings("deprecation")
		MongoClient mongo;
        // Credentials are used only when both user and password are given, and they authenticate
        // against the target database itself.
        if (user != null && password != null) {
            mongo = new MongoClient(
                    Collections.singletonList(new ServerAddress(host, port)),
                    Collections.singletonList(MongoCredential.createCredential(user, database, password.toCharArray())));
        }
        else {
            mongo = new MongoClient(Collections.singletonList(new ServerAddress(host, port)));
        }
        DB db = mongo.getDB(database);
        @SuppressWarnings("deprecation")
		DBCollection dbCollection = db.getCollection(collection);
        LOG.info("Testing Mongo collection {} in DB {} on {}:{}", collection, database, host, port);
        // Logs the server's build information, which also serves as an early check that the
        // connection and database are reachable.
        LOG.info("Server info: {}", db.command("buildinfo"));

        if (remove) {
            LOG.info("Removing existing documents");
            BasicDBObject q = new BasicDBObject();
            // \Q and \E quote the prefix so it is matched literally, and the ^ anchor limits the
            // delete to _ids that begin with exactly the prefix the test generates.
            q.put("_id", new BasicDBObject("$regex", "^\\Q000006ed82e7cb21ff4f2f2b25e\\E.*"));
            WriteResult removed = dbCollection.remove(q);
            LOG.info("Remove result: {}", removed);
        }

        // One timestamp is shared by all templates, so documents differ only in _id, sku and
        // fingerprint.
        Date importDate = new Date();
        BasicDBObject[] docs = new BasicDBObject[dupes];
        for (int i = 0; i < dupes; i++) {
            String index = String.valueOf(i);
            BasicDBObject doc = new BasicDBObject();
            // Zero-pads the index to five digits: i = 7 gives "0000" + "7" = "00007", and i = 1234
            // gives "0" + "1234" = "01234", so ids sort and match the remove regex.
            doc.put("_id", "000006ed82e7cb21ff4f2f2b25e" + "00000".substring(index.length()) + index);
            doc.put("filtered", false);
            // The product is computed in int; with i at most 9999 it reaches 999,900,000, inside
            // int range, before being added to the long; i = 3 gives 2222222220000300000.
            doc.put("fingerprint", 2222222220000000000L + i * 100000);  // varying attribute
            doc.put("importDate", importDate);
            doc.put("importGroup", "de_exampleshop");
            doc.put("language", "de");
            doc.put("offerId", 0L);
            doc.put("sku", "24022000231 " + index);
            doc.put("uniqueFiltered", false);
            docs[i] = doc;
        }

        LOG.info("Executing {} threads, each writing a total of {} updates for {} documents, _ids starting with" +
                " 000006ed82e7cb21ff4f2f2b25e, with varying attribute 'fingerprint'", threads, docsPerThread, dupes);
        // The start latch holds every submitted task until all are queued, so the saves begin as
        // close together as possible; the end latch counts finished tasks.
        CountDownLatch startGate = new CountDownLatch(1);
        CountDownLatch endGate = new CountDownLatch(threads);
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        LongAdder dupeKeyExceptions = new LongAdder();
        LongAdder docsSaved = new LongAdder();
        // Each task is one worker; a fixed pool of exactly threads workers lets all of them run at
        // once.
        IntStream.range(0, threads).forEach(t -> executor.submit(() -> {
            try {
                startGate.await();
                // Obtained inside the task so each pool thread uses its own generator.
                Random random = ThreadLocalRandom.current();
                int updated = IntStream.range(0, docsPerThread)
                        .peek(d -> {
                            // Prints one progress dot per 100 saves, at d = 99, 199 and so on,
                            // which is 100 dots for the default 10000 saves.
                            if (d % 100 == 99) {
                                System.out.print('.');
                            }
                        })
                        .mapToObj(d -> docs[random.nextInt(dupes)])
                        .map(BasicDBObject::copy)
                        .map(bdbo -> (BasicDBObject) bdbo)
                        .peek(bdbo -> bdbo.put("fingerprint", (long) bdbo.get("fingerprint") + random.nextInt(dupes)))
                        .map(dbCollection::save)
                        .mapToInt(WriteResult::getN)
                        .peek(docsSaved::add)
                        .sum();
                LOG.info("Thread {} wrote {} updates", t, updated);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (DuplicateKeyException e) {
                dupeKeyExceptions.increment();
                LOG.error("DuplicateKeyException!", e);
            } catch (Exception e) {
                LOG.error("Ooops", e);
            } finally {
                // Counting down in finally means every outcome releases the end latch, so main
                // waits only for the timeout when a worker hangs.
                endGate.countDown();
            }
        }));
        startGate.countDown();  // let the games begin
        // Returns false if not all workers finished within 60 minutes; the result only changes the
        // wording of the final log line.
        boolean notTimedOut = endGate.await(60, TimeUnit.MINUTES);
        LOG.info("Done ({}), saved docs: {}, threads terminated with duplicate key exception: {}", notTimedOut ? "in time" : "timed out", docsSaved.longValue(), dupeKeyExceptions.longValue());
        // Interrupts any workers still running after a timeout before the client is closed under
        // them.
        executor.shutdownNow();
        mongo.close();
    }


    /**
     * Builds the option set; note the case-sensitive short names, "h" for host versus "H" for
     * help, and "p" for port versus "pw" for password. Database and collection are required, so
     * parsing fails without them.
     */
    private static Options cliOptions() {
        Options options = new Options();
        options
                .addOption(new Option("H", "help", false, "print this message (overrides all other options and exits)"))
                .addOption(new Option("r", "remove", false, "initially remove all documents that will then be saved" +
                        " as part of the test"))
                .addOption(Option.builder("t")
                        .longOpt("threads")
                        .hasArg()
                        .argName("THREADS")
                        .desc("number of threads (1 or more, default " + DEFAULT_THREADS + ")")
                        .type(Number.class)
                        .build())
                .addOption(Option.builder("n")
                        .longOpt("docsperthread")
                        .hasArg()
                        .argName("DOCS_PER_THREAD")
                        .desc("number of docs per thread (1 or more, default " + DEFAULT_DOCS_PER_THREAD + ")")
                        .type(Number.class)
                        .build())
                .addOption(Option.builder("d")
                        .longOpt("dupes")
                        .hasArg()
                        .argName("DUPES")
                        .desc("number of dupes to choose from for each write (1..10000, default " + DEFAULT_DUPES +
                                ")")
                        .type(Number.class)
                        .build())
                .addOption(Option.builder("h")
                        .longOpt("host")
                        .hasArg()
                        .argName("HOST")
                        .desc("MongoDB host (default " + DEFAULT_HOST + ")")
                        .build())
                .addOption(Option.builder("p")
                        .longOpt("port")
                        .hasArg()
                        .argName("PORT")
                        .desc("MongoDB port (default " + DEFAULT_PORT + ")")
                        .type(Number.class)
                        .build())
                .addOption(Option.builder("db")
                        .longOpt("database")
                        .required()
                        .hasArg()
                        .argName("DB")
                        .desc("MongoDB database")
                        .build())
                .addOption(Option.builder("c")
                        .longOpt("collection")
                        .required()
                        .hasArg()
                        .argName("COLLECTION")
                        .desc("MongoDB collection")
                        .build())
                .addOption(Option.builder("u")
                        .longOpt("user")
                        .hasArg()
                        .argName("USER")
                        .desc("MongoDB user")
                        .build())
                .addOption(Option.builder("pw")
                        .longOpt("password")
                        .hasArg()
                        .argName("PASSWORD")
                        .desc("MongoDB password")
                        .build());
        // A new Options instance is built on each call, and main calls this once so that parsing
        // and the help text share the same definitions.
        return options;
    }

}
