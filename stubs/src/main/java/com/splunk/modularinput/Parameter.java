// Stand-in for the host's client SDK class com.splunk.modularinput.Parameter: a parameter of an
// input stanza in the input definition.
package com.splunk.modularinput;

public abstract class Parameter {
}
