/*
 * Drives the command-line program end to end: each test starts a fresh GithubDownloadsStub on a
 * free port, with its S3 files under a temporary folder. It then launches Main in a child JVM that
 * reaches the stub through the ghdlmgr.baseUrl property, and checks the printed output, the exit
 * status and the stub's state. The run method records status as a side effect, so each status
 * assertion must follow the run it refers to; upload and stored build on run and on the stub's
 * folder layout.
 */
package com.github.cyvelix.ghdlmgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.GithubDownloadsStub;

/**
 * Runs the program as a user does, in its own JVM, against the GitHub Downloads API and S3
 * stand-in.
 */
public class MainTest {
    /**
     * The stub is started with this value and compares it with the trimmed text after "token " in
     * the Authorization header, answering 401 to anything else.
     */
    private static final String TOKEN = "t0ken";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GithubDownloadsStub stub;
    private File s3;
    /** The exit status of the last run. */
    private int status;

    @Before
    public void startStub() throws Exception {
        s3 = tmp.newFolder("s3");
        // Port 0 lets the stub take a free port, read back through stub.port() for each command; a
        // new stub per test restarts ids at 1.
        stub = new GithubDownloadsStub(0, TOKEN, s3.toPath());
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /**
     * Runs Main with the given token on repository o/r and returns what it printed.
     */
    private String run(String secret, String... args) throws Exception {
        // Runs the same java binary and class path as the test JVM; -s, -o and -r come before the
        // caller's arguments, so every run targets repository o/r.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            String.format("-Dghdlmgr.baseUrl=http://localhost:%d", stub.port()),
            "-cp", System.getProperty("java.class.path"), Main.class.getName(),
            "-s", secret, "-o", "o", "-r", "r"));
        cmd.addAll(Arrays.asList(args));
        // Relative names such as a.bin or @token resolve against the temporary root, and stderr is
        // merged so error and usage text appear in the returned string.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        status = p.waitFor();
        return out;
    }

    /**
     * Writes files named after their content into the temporary folder and uploads them.
     */
    private void upload(String... names) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("-a", "UPLOAD", "--"));
        for (String name : names) {
            // Each file holds its own name as content, for example a.txt holds "a.txt".
            Files.writeString(tmp.getRoot().toPath().resolve(name), name);
            args.add("-f");
            args.add(name);
        }
        // No -d is passed, and this run must still exit 0.
        run(TOKEN, args.toArray(new String[0]));
        assertEquals(0, status);
    }

    private byte[] stored(String name) throws Exception {
        // The stub stores each file at downloads/OWNER/REPO/NAME under its folder.
        return Files.readAllBytes(s3.toPath().resolve("downloads/o/r/" + name));
    }

    @Test
    public void uploadSendsEachFileWithItsDescription() throws Exception {
        // The bytes include NUL, 255, a CRLF and two dashes, which sit close to what the stub's
        // multipart parser splits on; a byte-exact match shows the file arrived intact.
        byte[] bin = {0, 1, 2, (byte) 255, 13, 10, 45, 45};
        Files.write(tmp.getRoot().toPath().resolve("a.bin"), bin);
        Files.writeString(tmp.getRoot().toPath().resolve("b.txt"), "text");

        String out = run(TOKEN, "-a", "UPLOAD", "--", "-f", "a.bin", "-f", "b.txt", "-d", "first", "-d", "second");

        assertEquals(out, 0, status);
        assertTrue(out, out.contains("a.bin: File uploaded successfully!\nb.txt: File uploaded successfully!"));
        assertArrayEquals(bin, stored("a.bin"));
        assertEquals("text", new String(stored("b.txt"), StandardCharsets.UTF_8));
        JSONArray list = stub.list("o", "r");
        assertEquals("first", list.getJSONObject(0).getString("description"));
        assertEquals("second", list.getJSONObject(1).getString("description"));
    }

    @Test
    public void uploadSkipsMissingFilesAndNeedsADescriptionPerFile() throws Exception {
        Files.writeString(tmp.getRoot().toPath().resolve("b.txt"), "text");

        String out = run(TOKEN, "-a", "UPLOAD", "--", "-f", "missing.txt", "-f", "b.txt");
        assertEquals(1, status);
        assertTrue(out, out.contains("missing.txt' does not exist or cannot be read!"));
        assertTrue(out, out.contains("b.txt: File uploaded successfully!"));
        // Only b.txt was created: the missing file is skipped, yet the exit status is 1.
        assertEquals(1, stub.list("o", "r").length());

        out = run(TOKEN, "-a", "UPLOAD", "--", "-f", "b.txt", "-f", "b.txt", "-d", "one");
        assertEquals(1, status);
        assertTrue(out, out.contains("You must provide the same number of descriptions as files!"));
        // The count mismatch is rejected before any upload, so the list stays at one.
        assertEquals(1, stub.list("o", "r").length());
    }

    @Test
    public void listPrintsTheDownloads() throws Exception {
        upload("a.txt", "b.txt");

        String out = run(TOKEN, "-a", "LIST");

        assertEquals(out, 0, status);
        assertTrue(out, stub.list("o", "r").similar(new JSONArray(out)));
        // Requires pretty-printed JSON with a three-space indent.
        assertTrue(out, out.contains("\n   {\n      \""));
    }

    @Test
    public void deleteRemovesDownloadsById() throws Exception {
        upload("a.txt", "b.txt");

        // Id 1 is a.txt because the stub is fresh; id 99 gets a 404, yet the exit status stays 0.
        String out = run(TOKEN, "-a", "DELETE", "--", "-i", "1", "-i", "99");

        assertEquals(out, 0, status);
        assertTrue(out, out.contains("File id 1 was deleted successfully!"));
        assertTrue(out, out.contains("File id 99 was NOT deleted! [rc=404]"));
        assertEquals(1, stub.list("o", "r").length());
        assertEquals("b.txt", stub.list("o", "r").getJSONObject(0).getString("name"));
        assertFalse(new File(s3, "downloads/o/r/a.txt").exists());
    }

    @Test
    public void deleteRemovesDownloadsMatchingAPatternAndNeedsASelector() throws Exception {
        upload("a.log", "b.txt", "c.log");

        String out = run(TOKEN, "-a", "DELETE", "--", "-p", "*.log", "-p", "a*");
        assertEquals(out, 0, status);
        // a.log matches both patterns but is deleted once, and exact equality shows nothing else
        // is printed.
        assertEquals("DELETED: a.log\nDELETED: c.log\n", out);
        assertEquals(1, stub.list("o", "r").length());
        assertEquals("b.txt", stub.list("o", "r").getJSONObject(0).getString("name"));

        out = run(TOKEN, "-a", "DELETE");
        assertEquals(1, status);
        assertTrue(out, out.contains(" -i FILE_ID ") && out.contains(" -s TOKEN "));
    }

    @Test
    public void tokenIsGivenOrReadFromAFile() throws Exception {
        // The @ prefix makes the secret the contents of a file in the working directory.
        Files.writeString(tmp.getRoot().toPath().resolve("token"), TOKEN + "\n");
        run("@token", "-a", "LIST");
        assertEquals(0, status);

        String out = run("@missing", "-a", "LIST");
        assertEquals(1, status);
        assertTrue(out, out.startsWith("Secret file does not exist! ["));

        run("wrong", "-a", "LIST");
        // Only a nonzero status is asserted for a rejected token.
        assertNotEquals(0, status);
    }
}
