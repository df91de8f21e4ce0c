/*
 * Turns lookup command arguments into a LookupConf and reports whether OUTPUTNEW was used.
 */
package com.splunk.dbx.command.lookup.parser;

import com.splunk.dbx.model.conf.LookupConf;

import java.util.List;

public interface DbxLookupCommandSyntaxParser {
    LookupConf buildLookupConf(List<String> args);

    boolean isOutputnewSpecified();
}
