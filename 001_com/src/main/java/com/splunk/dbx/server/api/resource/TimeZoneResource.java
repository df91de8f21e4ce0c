/*
 * Returns every zone id the JVM knows, each wrapped in a TimeZoneInfo and sorted by that type's
 * natural ordering.
 */
package com.splunk.dbx.server.api.resource;

import com.splunk.dbx.server.api.model.TimeZoneInfo;

import io.swagger.v3.oas.annotations.Operation;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path(value = "/timezones")
@Produces(value = MediaType.APPLICATION_JSON)
public class TimeZoneResource {

    @GET
    @Operation(description = "Get timezone information list.")
    public List<TimeZoneInfo> getTimeZoneList() {
        List<TimeZoneInfo> result = new ArrayList<>();
        // sorted() needs TimeZoneInfo to be Comparable; forEachOrdered keeps the sorted order
        // while filling the list.
        ZoneId.getAvailableZoneIds().stream()
            .map(TimeZoneInfo::new)
            .sorted()
            .forEachOrdered(result::add);

        return result;
    }
}
