/*
 * Holds one event announcement as plain strings and derives zoned start and end times from them on
 * demand. Jackson builds instances through the canonical constructor marked as creator.
 * getStartTime and getEndTime each parse an ISO local date-time string and attach the record's
 * timezone. compareTo orders announcements by that zoned start, so sorting puts the
 * earliest-starting event first. Nothing is cached, so times are parsed again on every call.
 */
package com.melnevo.index.event_announcement;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Represents a single event announcement.
 */
public record EventAnnouncement(
		@Parameter(description = "The ID of the event")
		@JsonProperty("eventId")
		String eventId,

		@Parameter(description = "The timestamp when the event starts")
		@JsonProperty("startIsoLocalDateTime")
		String startIsoLocalDateTime,

		@Parameter(description = "The timestamp when the event ends")
		@JsonProperty("endIsoLocalDateTime")
		String endIsoLocalDateTime,

		@Parameter(description = "The timezone of the event")
		@JsonProperty("timezone")
		String timezone,

		@Parameter(description = "The headline of the event announcement")
		@JsonProperty("headline")
		String headline,

		@Parameter(description = "The description/details text of the event announcement")
		@JsonProperty("description")
		String description,

		@Parameter(description = "The URL to which the 'learn more' link should point")
		@JsonProperty("learnMoreUrl")
		String learnMoreUrl
) implements Serializable, Comparable<EventAnnouncement> {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public EventAnnouncement {
	}

	public ZonedDateTime getStartTime() {
		// Parsing fails with a DateTimeException if the string is not an ISO local date-time or
		// the timezone is not a known zone ID, so malformed input surfaces here and not at
		// construction.
		return LocalDateTime.parse(startIsoLocalDateTime).atZone(ZoneId.of(timezone));
	}

	public ZonedDateTime getEndTime() {
		return LocalDateTime.parse(endIsoLocalDateTime).atZone(ZoneId.of(timezone));
	}

	@Override
	public int compareTo(@NonNull EventAnnouncement other) {
		// ZonedDateTime comparison looks at the instant first, so an event at 09:00 in UTC sorts
		// before one at 09:00 in a zone east of UTC.
		return getStartTime().compareTo(other.getStartTime());
	}
}
