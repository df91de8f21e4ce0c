// Stand-in for the host's client SDK class com.splunk.Args: a map of request arguments.
package com.splunk;

import java.util.HashMap;

public class Args extends HashMap<String, Object> {

    public static Args create(String key, Object value) {
        Args args = new Args();
        args.put(key, value);
        return args;
    }
}
