package com.github.cyvelix.ghdlmgr;

import java.io.IOException;

/**
 * Provides a common interface for all the different types of download actions. 
 */
interface DownloadAction {
    /**
     * Only FAIL makes the program exit with a non-zero status; WARN and SUCCESS both exit
     * normally.
     */
    public static enum ActionResult {
        SUCCESS,
        WARN,
        FAIL
    }

    ActionResult execute() throws IOException;
}
