/*
 * Declares a one-method contract that receives a single Oplog entry per call.
 */
package com.mob.datasync.cli.handler.processor;

import com.mob.datasync.core.entity.Oplog;

public interface OplogProcessWorker {
    void handle(Oplog oplog);
}
