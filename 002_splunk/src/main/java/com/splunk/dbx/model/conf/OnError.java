package com.splunk.dbx.model.conf;

/**
 * Two constants whose ordinals follow declaration order: FAIL_FAST first, then FAIL_SAFE.
 */
public enum  OnError {
    FAIL_FAST, FAIL_SAFE
}
