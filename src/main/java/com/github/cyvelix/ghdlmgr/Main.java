/*
 * Parses the global options, builds the matching action and runs it. The constructor reads -s, -o,
 * -r and -a, gathers everything else into actionArgs, and saves the usage text in USAGE for the
 * remover's error output. It also replaces an @file token with that file's trimmed contents.
 * dispatch then creates the action for -a and passes it the owner, repo and token, plus the extra
 * arguments for DELETE and UPLOAD.
 */
package com.github.cyvelix.ghdlmgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StopOptionHandler;

/**
 * A simple manager application for the Github Download API. Support multiple file upload & delete.
 */
public class Main {
    /**
     * Read once when the class loads; setting the system property points every request at another
     * API host.
     */
    public static final String BASE_URL = System.getProperty("ghdlmgr.baseUrl", "https://api.github.com");
    public static String USAGE = null;

    @Option(name = "-s", usage = "Your Github app token; prefix with @ to read token from file", required = true, metaVar = "TOKEN")
    private String secret;

    @Option(name = "-o", usage = "The owner of the repo you're managing", required = true, metaVar = "OWNER")
    private String repoOwner;

    @Option(name = "-r", usage = "The name of the repo you're managing", required = true, metaVar = "REPO")
    private String repo;

    @Option(name = "-a", usage = "The action to perform [LIST|DELETE|UPLOAD]", required = true, metaVar = "ACTION") 
    private Action action;

    /**
     * Tokens after "--", plus any other non-option arguments, land here unparsed for the chosen
     * action to parse.
     */
    @Argument
    @Option(name = "--", handler = StopOptionHandler.class)
    private List<String> actionArgs = new ArrayList<String>();

    public enum Action {
        LIST,
        DELETE,
        UPLOAD
    }

    public Main(final String[] args) throws IOException {
        CmdLineParser clp = new CmdLineParser(this);
        try {
            clp.parseArgument(args);
        } catch (CmdLineException e) {
            System.out.println(e.getMessage());
            clp.printUsage(System.out);
            // A parse error, including a missing required option or an unknown action name, ends
            // the process with status 1.
            System.exit(1);
        }

        // Capture usage output for later
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Usage is rendered into memory so DownloadRemover can print it later without access to
        // this parser.
        clp.printUsage(out);
        try {
            USAGE = out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Should never happen.
            throw new RuntimeException(e);
        }
        
        // Allow the user to read a secret from a file instead
        if (this.secret.startsWith("@")) {
            File src = new File(this.secret.substring(1));
            // For example, "-s @token.txt" reads token.txt relative to the working directory; a
            // missing or unreadable file exits with status 1.
            if (src.exists() && src.isFile() && src.canRead()) {
                // The whole file becomes the token, without the whitespace or newline around it.
                this.secret = FileUtils.readFileToString(src).trim();
            } else {
                System.out.println(String.format("Secret file does not exist! [%s]", src.getAbsolutePath()));
                System.exit(1);
            }
        }
    }

    /**
     * Performs the appropriate action based on user supplied arguments.
     * @throws IOException
     */
    protected void dispatch() throws IOException {
        DownloadAction obj = null;
        switch (action) {
            case LIST:
                obj = new DownloadLister(this.repoOwner, this.repo, this.secret);
                break;
            case DELETE:
                obj = new DownloadRemover(this.repoOwner, this.repo, this.secret, actionArgs);
                break;
            case UPLOAD:
                obj = new DownloadAdder(this.repoOwner, this.repo, this.secret, actionArgs);
                break;
            default:
                System.out.println(String.format("DownloadAction '%s' not yet implemented!", action));
                obj = null;
        }

        // Exit with a non-zero status on failure
        if (obj != null && obj.execute() == DownloadAction.ActionResult.FAIL) {
            System.exit(1);
        }
    }

    public static void main(String[] args) throws Exception {
        Main app = new Main(args);
        app.dispatch();
    }
}
