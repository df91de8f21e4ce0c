// Stand-in for the host's client SDK class com.splunk.Event: one exported result, field to value.
package com.splunk;

import java.util.HashMap;

public class Event extends HashMap<String, String> {
}
