/*
 * Fetches the repository's download list with the token in the Authorization header and prints it
 * as JSON indented by three spaces.
 */
package com.github.cyvelix.ghdlmgr;

import java.io.IOException;

import org.apache.http.client.fluent.Request;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements a simple download listing
 */
class DownloadLister implements DownloadAction {
    private String secret;
    private String owner;
    private String repo;
    
    DownloadLister(String owner, String repo, String secret) {
        this.secret = secret;
        this.owner = owner;
        this.repo = repo;
    }

    @Override
    public ActionResult execute() throws IOException {
        try {
            // A reply that is not a JSON array throws JSONException, which is rewrapped as
            // IOException; HTTP error statuses surface as IOException from returnContent.
            JSONArray jarr = new JSONArray(
                Request.Get(String.format("%s/repos/%s/%s/downloads", Main.BASE_URL, this.owner, this.repo))
                       .addHeader("Authorization", String.format("token %s", this.secret))
                       .execute()
                       .returnContent().asString()
            );
            System.out.println(jarr.toString(3));
            return ActionResult.SUCCESS;
        } catch (JSONException e) {
            throw new IOException("JSON error", e);
        }
    }
}
