/*
 * Deletes repository downloads chosen by numeric id (-i) or by filename wildcard (-p), parsing
 * those options in its constructor. Pattern matching needs the full listing, so execute fetches it
 * only when patterns were given and keeps it in downloads. Each pattern deletes the matching
 * entries and removes them from that collection, so later patterns skip files already deleted. Id
 * deletions are sent directly and never touch the collection.
 */
package com.github.cyvelix.ghdlmgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.client.fluent.Request;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * Implements the file delete functionality of the Github Downloads API.
 * Additionally, adds file glob matching for removing multiple files at once.
 */
class DownloadRemover implements DownloadAction {
    private String owner;
    private String repo;
    private String secret;
    /**
     * Listing entries not yet deleted by this run; filled only when patterns exist and shrunk by
     * deleteByPattern on each 204 reply.
     */
    private Collection<JSONObject> downloads = new ArrayList<JSONObject>();
    /**
     * The API answers a successful delete with 204 No Content; any other code counts as not
     * deleted.
     */
    public static final int DELETE_SUCCESS_CODE = 204;

    @Option( name="-i", usage="A file download id to delete (multiple -i options allowed)", metaVar="FILE_ID" ) 
    private List<Integer> ids = new ArrayList<Integer>(); 

    @Option( name="-p", usage="A file glob pattern; deletes all downloads that match (multiple -p opts allowed)", metaVar="PATTERN" ) 
    private List<String> patterns = new ArrayList<String>(); 

    @SuppressWarnings("deprecation")
    DownloadRemover(String owner, String repo, String secret, Collection<String> args) {
        this.owner = owner;
        this.repo = repo;
        this.secret = secret;
        
        // Parse args..
        CmdLineParser cln = new CmdLineParser(this);
        try {
            cln.parseArgument(args);
            // Giving neither option is treated as a parse error, so the usage text is printed and
            // the process exits with status 1.
            if (ids.size() == 0 && patterns.size() == 0) {
                throw new CmdLineException(cln, "");
            }
        } catch (CmdLineException e) {
            System.out.println(e.getMessage());
            // Main.USAGE is filled in the Main constructor, which runs before dispatch builds this
            // object.
            System.out.println(Main.USAGE);
            cln.printUsage(System.out);
            System.exit(1);
        }
    }

    @Override
    public ActionResult execute() throws IOException {
        
        // The only way to support glob matching is by first getting the listings
        try {
            if (patterns.size() > 0) {
                JSONArray list = new JSONArray(
                    Request.Get(String.format("%s/repos/%s/%s/downloads", Main.BASE_URL, this.owner, this.repo))
                           .addHeader("Authorization", String.format("token %s", this.secret))
                           .execute().returnContent().asString()
                );
                
                for (int i=0; i<list.length(); i++) {
                    downloads.add(list.getJSONObject(i));
                }
            }
            
            // Snapshot of the listing size, compared with the final size to decide the result.
            int initSize = downloads.size();
            
            // Process commandline ids
            for (int id : this.ids) {
                deleteById(id);
            }
            
            // Process patterns
            for (String pattern : this.patterns) {
                deleteByPattern(pattern);
            }
            
            // SUCCESS when no listing was fetched or it was empty, or when at least one pattern
            // delete succeeded; otherwise WARN. Example: a listing of 5 with patterns matching
            // nothing stays at 5, giving WARN. Failed id deletions do not affect the result.
            return (initSize == 0 || downloads.size() < initSize) ? ActionResult.SUCCESS : ActionResult.WARN;
        } catch (JSONException e) {
            throw new IOException("JSON error", e);
        }
    }

    private void deleteById(int id) throws IOException {
        int resp = doDelete(id);
        if (resp == DELETE_SUCCESS_CODE) {
            System.out.println(String.format("File id %d was deleted successfully!", id));
        } else {
            System.out.println(String.format("File id %d was NOT deleted! [rc=%d]", id, resp));
        }
    }

    private int doDelete(int id) throws IOException {
        return Request.Delete( String.format("%s/repos/%s/%s/downloads/%d", Main.BASE_URL, this.owner, this.repo, id) )
                      .addHeader("Authorization", "token " + this.secret)
                      .execute().returnResponse().getStatusLine().getStatusCode();
    }

    private void deleteByPattern(String pattern) throws IOException {
        Iterator<JSONObject> itr = this.downloads.iterator();
        while (itr.hasNext()) {
            JSONObject o = itr.next();
            try {
                String fName = o.getString("name");
                // wildcardMatch takes ? for one character and * for any run, matched
                // case-sensitively against the whole name; "*.zip" matches "a.zip" but not
                // "a.zip.md5".
                if (FilenameUtils.wildcardMatch(fName, pattern)) {
                    int resp = doDelete(o.getInt("id"));
                    if (resp == DELETE_SUCCESS_CODE) {
                        // Removal goes through the iterator, because removing from the collection
                        // directly during this loop would throw ConcurrentModificationException;
                        // entries that fail to delete stay for later patterns.
                        itr.remove();
                        System.out.println(String.format("DELETED: %s", fName));
                    } else {
                        System.out.println(String.format("ERROR: %s NOT deleted! [rc=%d]", fName, resp));
                    }
                }
            } catch (JSONException e) {
                throw new IOException("JSON error", e);
            }
        }
    }
}
