/*
 * Names three stages of a job: Heading, LocalChecking and Getting.
 */
package com.dev.downloader.constant;

public enum GroupTaskStage {
    Heading, LocalChecking, Getting
}
