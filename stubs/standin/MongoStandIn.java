// A stand-in for a MongoDB server, for running and testing upsert-dupes on a machine without one.
// The in-memory wire-protocol server of mongo-java-server does the database work; this file only
// starts it and, when a user and password are given, stands in for the server's sign-in with
// SCRAM-SHA-1 for that one user (no roles). It is not part of the program's jar.
package standin;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoStandIn {

    /** Usage: MongoStandIn [port [user password]]; serves on 127.0.0.1 until stopped. */
    public static void main(String... args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        MongoServer server = start(port, args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
        Thread.currentThread().join();
    }

    /** Starts the server on 127.0.0.1 at the port (0 picks a free one), with sign-in when user is given. */
    public static MongoServer start(int port, String user, String password) throws GeneralSecurityException {
        MongoServer server = new MongoServer(user == null ? new MemoryBackend() : new ScramBackend(user, password));
        server.bind("127.0.0.1", port);
        return server;
    }

    /** Answers saslStart and saslContinue with SCRAM-SHA-1 (RFC 5802) as MongoDB does it. */
    static class ScramBackend extends MemoryBackend {
        private static final int ITERATIONS = 10000;
        private final SecureRandom random = new SecureRandom();
        private final String user;
        private final byte[] salt = new byte[16];
        private final byte[] storedKey;
        private final byte[] serverKey;
        /** Per connection: the auth message so far, until the proof is checked; then "". */
        private final Map<Channel, String> conversations = new ConcurrentHashMap<>();

        ScramBackend(String user, String password) throws GeneralSecurityException {
            this.user = user;
            random.nextBytes(salt);
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
            byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(digest.toCharArray(), salt, ITERATIONS, 160))
                    .getEncoded();
            storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
            serverKey = hmac(saltedPassword, "Server Key");
        }

        @Override
        public Document handleCommand(Channel channel, String database, String command, Document query) {
            // In this stub every other command is answered whether or not the connection has
            // signed in, unlike a MongoDB server with access control enabled, which refuses most
            // commands from a connection that has not authenticated.
            if (!command.equals("saslStart") && !command.equals("saslContinue")) {
                return super.handleCommand(channel, database, command, query);
            }
            try {
                // The mechanism field of saslStart and the database argument are ignored here, so
                // any mechanism name gets a SCRAM-SHA-1 conversation and the one user signs in on
                // any database; MongoDB instead refuses a mechanism it does not offer and looks
                // the user up in the named authentication database.
                String reply = step(channel, command, new String(((BinData) query.get("payload")).getData(),
                        StandardCharsets.UTF_8));
                return new Document("conversationId", 1)
                        .append("done", reply.isEmpty())
                        .append("payload", new BinData(reply.getBytes(StandardCharsets.UTF_8)))
                        .append("ok", 1.0);
            } catch (GeneralSecurityException | RuntimeException e) {
                // A malformed message fails like a wrong proof. The error is answered, not thrown:
                // the server closes the connection on a command that throws.
                return new Document("ok", 0.0)
                        .append("errmsg", "Authentication failed.")
                        .append("code", 18)
                        .append("codeName", "AuthenticationFailed");
            }
        }

        /** Returns the next server message; an empty one ends the conversation. */
        private String step(Channel channel, String command, String message) throws GeneralSecurityException {
            if (command.equals("saslStart")) {
                // "n,,n=<user>,r=<client nonce>": the user name escapes ',' and '=' as =2C and =3D.
                String clientFirstBare = message.substring(message.indexOf(",,") + 2);
                String[] parts = clientFirstBare.split(",");
                if (!parts[0].substring(2).replace("=2C", ",").replace("=3D", "=").equals(user)) {
                    throw new GeneralSecurityException("unknown user");
                }
                byte[] nonce = new byte[18];
                random.nextBytes(nonce);
                String serverFirst = parts[1] + Base64.getEncoder().encodeToString(nonce)
                        + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
                conversations.put(channel, clientFirstBare + "," + serverFirst);
                return serverFirst;
            }
            String authMessage = conversations.remove(channel);
            if (authMessage == null) {
                throw new GeneralSecurityException("no conversation");
            }
            if (authMessage.isEmpty()) {
                // The proof was checked; the client's last step ends the conversation.
                return "";
            }
            // "c=biws,r=<nonce>,p=<proof>"; authMessage is "n=<user>,r=<client nonce>,r=<nonce>,s=..,i=..".
            int proofAt = message.lastIndexOf(",p=");
            String withoutProof = message.substring(0, proofAt);
            if (!withoutProof.split(",")[1].equals(authMessage.split(",")[2])) {
                throw new GeneralSecurityException("wrong nonce");
            }
            authMessage += "," + withoutProof;
            byte[] clientKey = Base64.getDecoder().decode(message.substring(proofAt + 3));
            byte[] clientSignature = hmac(storedKey, authMessage);
            for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
                clientKey[i] ^= clientSignature[i];
            }
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(clientKey), storedKey)) {
                throw new GeneralSecurityException("wrong proof");
            }
            conversations.put(channel, "");
            return "v=" + Base64.getEncoder().encodeToString(hmac(serverKey, authMessage));
        }

        private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
