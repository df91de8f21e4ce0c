// Stand-in for the host's client SDK class com.splunk.modularinput.Event: an event written to the
// host by a modular input (the project writes only empty ones).
package com.splunk.modularinput;

public class Event {
}
