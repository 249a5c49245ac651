/*
 * Uploads one or more local files as repository downloads, parsing its own -f and -d options from
 * the arguments handed over by the caller. For each readable file, createResource posts the name,
 * size and optional description to the API and keeps the JSON reply in the resource field.
 * submitFile then reads that field to build a multipart form post to S3. The two calls must run in
 * that order for each file, since the field holds only the most recent reply.
 */
package com.github.cyvelix.ghdlmgr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

/**
 * Implements file upload operations.
 * 
 * An upload first creates the download resource on Github, then posts the
 * file to S3 using the parameters returned for that resource.
 */
class DownloadAdder implements DownloadAction {
    /**
     * Each -f occurrence appends one file, and each file is paired with the description at the
     * same index.
     */
    @Option(name = "-f", usage = "File to upload", required = true, metaVar = "FILE")
    private List<File> src = new ArrayList<File>();

    @Option(name = "-d", usage = "File description", metaVar = "DESC")
    private List<String> desc = new ArrayList<String>();

    private String secret;
    private String owner;
    private String repo;
    private Collection<String> actionArgs;

    /**
     * Reply of the latest createResource call, holding the S3 URL, key, policy and signature that
     * submitFile copies into its form.
     */
    private JSONObject resource;

    DownloadAdder(String owner, String repo, String secret, Collection<String> actionArgs) {
        this.secret = secret;
        this.owner = owner;
        this.repo = repo;
        this.actionArgs = actionArgs;
    }

    @Override
    public ActionResult execute() throws IOException {
        // Because parsing happens here, bad arguments return FAIL from execute rather than ending
        // the process.
        CmdLineParser clp = new CmdLineParser(this);
        try {
            clp.parseArgument(actionArgs);
            // Can have 0 or all descriptions, but nothing in between
            if (desc.size() != 0 && src.size() != desc.size()) {
                // For example, three -f and two -d options stop here with FAIL before any file is
                // uploaded.
                System.out.println("You must provide the same number of descriptions as files!");
                clp.printUsage(System.out);
                return ActionResult.FAIL;
            }
        } catch (CmdLineException e) {
            System.out.println(e.getMessage());
            clp.printUsage(System.out);
            return ActionResult.FAIL;
        }

        ActionResult result = ActionResult.SUCCESS;
        for (int i=0; i < src.size(); i++) {
            File f = src.get(i);
            // Stays null when no -d was given, so createResource sends no description field.
            String description = null;
            if (desc.size() > 0) {
                description = desc.get(i);
            }

            if (f.exists() && f.canRead()) {
                // Have to create the resource first, then submit the file.
                createResource(f, description);
                submitFile(f);
                System.out.println(String.format("%s: File uploaded successfully!", f));
            } else {
                System.out.println(String.format("File '%s' does not exist or cannot be read!", f.getAbsolutePath()));
                // An unreadable file marks the whole run FAIL but the loop goes on with the
                // remaining files; an IOException from either upload step instead propagates and
                // stops the loop.
                result = ActionResult.FAIL;
            }
        }

        return result;
    }

    protected void submitFile(File src) throws IOException {
        HttpClient clnt = new DefaultHttpClient();
        try {
            // Every form value comes from the resource reply; a missing key throws JSONException,
            // which is rewrapped below as IOException.
            HttpPost post = new HttpPost(resource.getString("s3_url"));
            FileBody bin = new FileBody(src);

            MultipartEntity mpe = new MultipartEntity();
            mpe.addPart("key", new StringBody(resource.getString("path")));
            mpe.addPart("acl", new StringBody(resource.getString("acl")));
            // Asks S3 to answer a successful upload with status 201, the only code accepted after
            // execute.
            mpe.addPart("success_action_status", new StringBody("201"));
            mpe.addPart("Filename", new StringBody(resource.getString("name")));
            mpe.addPart("AWSAccessKeyId", new StringBody(resource.getString("accesskeyid")));
            mpe.addPart("Policy", new StringBody(resource.getString("policy")));
            mpe.addPart("Signature", new StringBody(resource.getString("signature")));
            mpe.addPart("Content-Type", new StringBody(resource.getString("mime_type")));
            // The file part is added after all other fields, as an S3 form post expects the file
            // as its final field.
            mpe.addPart("file", bin);
            post.setEntity(mpe);

            HttpResponse resp = clnt.execute(post);
            if (resp.getStatusLine().getStatusCode() != 201) {
                throw new IOException("Submission to S3 failed! " + resp.getStatusLine().getStatusCode());
            }
        } catch (JSONException e) {
            throw new IOException("JSON error", e);
        } finally {
            if (clnt != null) {
                try {
                    // A fresh client is made per upload, so its connection manager is shut down
                    // here whether or not the post succeeded; errors from shutdown are dropped so
                    // they do not replace the upload's own outcome.
                    clnt.getConnectionManager().shutdown();
                } catch (Exception e) {
                    // ignore ex
                }
            }
        }
    }

    /**
     * Creates the download resource on Github; the response holds the S3 upload parameters.
     */
    protected void createResource(File src, String desc) throws IOException {
        try {
            JSONObject input = new JSONObject();
            input.put("name", src.getName());
            input.put("size", src.length());
            if (desc != null && desc.length() > 0 ) {
                input.put("description", desc);
            }
            // The reply body becomes resource; the fluent returnContent throws an IOException for
            // an error status, so a failed creation never reaches submitFile.
            this.resource = new JSONObject(
                Request.Post(String.format("%s/repos/%s/%s/downloads", Main.BASE_URL, this.owner, this.repo))
                       .addHeader("Authorization", String.format("token %s", this.secret))
                       .addHeader("Content-Type", "application/x-www-form-urlencoded")
                       .bodyByteArray(input.toString().getBytes("UTF-8"))
                       .execute().returnContent().asString()
            );
        } catch (JSONException e) {
            throw new IOException("JSON error", e);
        }
    }
}
