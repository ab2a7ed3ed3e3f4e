/*
 * Defines the plain data shapes the test harness sends and receives. Request classes have public
 * mutable fields, no constructors and no validation, so any field may be left null; the exceptions
 * are WaitRequest's timeoutMs and pollIntervalMs, which default to 5000 and 100. Response and
 * event classes mostly hold final fields set by their constructors, and each list is stored as the
 * reference passed in. NodeQueries builds NodeInfo and TableData directly.
 */
package com.dormerix.timer.testharness;

import java.util.List;

/**
 * Model classes for the test harness API.
 */
public final class TestHarnessModels {

    /**
     * The class is only a namespace for the nested types, so it is never created.
     */
    private TestHarnessModels() {
    }

    // ---- Request models ----

    public static final class NodeSelector {
        /**
         * Every selector field can be null, and index is a boxed Integer so that an unset index
         * can be told apart from zero.
         */
        public String id;
        public String type;
        public String text;
        public String stage;
        public Integer index;
        public String cssClass;
    }

    public static final class ActionRequest {
        public NodeSelector selector;
        public String action;
        public String value;
    }

    public static final class QueryRequest {
        public NodeSelector selector;
        public String query;
        /**
         * In NodeQueries only the "row" query on a TableView reads this field, and it throws there
         * if the field is null.
         */
        public Integer rowIndex;
    }

    public static final class WaitRequest {
        public NodeSelector selector;
        public String condition;
        /**
         * These defaults stay in place unless the request populates the fields. Both values are in
         * milliseconds, as their names say.
         */
        public long timeoutMs = 5000;
        public long pollIntervalMs = 100;
    }

    // ---- Response models ----

    public static final class StatusResponse {
        public final String status;

        public StatusResponse(String status) {
            this.status = status;
        }
    }

    public static final class ErrorResponse {
        public final String error;

        public ErrorResponse(String error) {
            this.error = error;
        }
    }

    public static final class StageInfo {
        public final String title;
        public final boolean focused;
        public final double width;
        public final double height;

        public StageInfo(String title, boolean focused, double width, double height) {
            this.title = title;
            this.focused = focused;
            this.width = width;
            this.height = height;
        }
    }

    public static final class StagesResponse {
        public final List<StageInfo> stages;

        public StagesResponse(List<StageInfo> stages) {
            this.stages = stages;
        }
    }

    /**
     * Unlike most response types, NodeInfo is mutable and filled in field by field. NodeQueries'
     * children query sets only type, text, visible and disabled.
     */
    public static final class NodeInfo {
        public String id;
        public String type;
        public String text;
        public boolean visible;
        public boolean disabled;
        public boolean focused;
        public List<String> cssClasses;
        public String stage;
    }

    public static final class FindResponse {
        public final List<NodeInfo> nodes;

        public FindResponse(List<NodeInfo> nodes) {
            this.nodes = nodes;
        }
    }

    public static final class ActionResponse {
        public final boolean success;
        public final String message;

        public ActionResponse(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static final class QueryResponse {
        /**
         * value is not final, unlike the other responses. It can hold whatever NodeQueries.execute
         * returns: a String, Boolean, Integer, list, TableData, map or null.
         */
        public Object value;

        public QueryResponse(Object value) {
            this.value = value;
        }
    }

    public static final class TableData {
        /**
         * Each inner list of rows is expected to line up with headers by position, with null for
         * empty cells, as NodeQueries' getTableData builds it.
         */
        public final List<String> headers;
        public final List<List<String>> rows;

        public TableData(List<String> headers, List<List<String>> rows) {
            this.headers = headers;
            this.rows = rows;
        }
    }

    public static final class WaitResponse {
        /**
         * elapsedMs is a long, matching the millisecond timeouts in WaitRequest.
         */
        public final boolean matched;
        public final long elapsedMs;
        public final String message;

        public WaitResponse(boolean matched, long elapsedMs, String message) {
            this.matched = matched;
            this.elapsedMs = elapsedMs;
            this.message = message;
        }
    }

    // ---- Event data models ----

    public static final class EventSummaryResponse {
        public final String name;
        /**
         * These counts are plain ints, unlike the boxed nullable numbers in the entry and segment
         * types.
         */
        public final int entryCount;
        public final int classCount;
        public final int segmentCount;

        public EventSummaryResponse(String name, int entryCount, int classCount, int segmentCount) {
            this.name = name;
            this.entryCount = entryCount;
            this.classCount = classCount;
            this.segmentCount = segmentCount;
        }
    }

    public static final class EventEntryInfo {
        public final String id;
        /**
         * vehicleNumber is a boxed Integer, so an entry without a number can be sent as null.
         */
        public final Integer vehicleNumber;
        public final String driverName;
        public final String vehicleDescription;
        public final String className;

        public EventEntryInfo(String id, Integer vehicleNumber, String driverName,
                              String vehicleDescription, String className) {
            this.id = id;
            this.vehicleNumber = vehicleNumber;
            this.driverName = driverName;
            this.vehicleDescription = vehicleDescription;
            this.className = className;
        }
    }

    public static final class EventEntriesResponse {
        public final List<EventEntryInfo> entries;

        public EventEntriesResponse(List<EventEntryInfo> entries) {
            this.entries = entries;
        }
    }

    public static final class EventClassInfo {
        public final String id;
        public final String nameShort;
        public final String name;

        public EventClassInfo(String id, String nameShort, String name) {
            this.id = id;
            this.nameShort = nameShort;
            this.name = name;
        }
    }

    public static final class EventClassesResponse {
        public final List<EventClassInfo> classes;

        public EventClassesResponse(List<EventClassInfo> classes) {
            this.classes = classes;
        }
    }

    public static final class EventSegmentInfo {
        public final String id;
        public final String name;
        /**
         * order is a boxed Integer, so a segment with no position can be sent as null rather than
         * 0.
         */
        public final Integer order;

        public EventSegmentInfo(String id, String name, Integer order) {
            this.id = id;
            this.name = name;
            this.order = order;
        }
    }

    public static final class EventSegmentsResponse {
        public final List<EventSegmentInfo> segments;

        public EventSegmentsResponse(List<EventSegmentInfo> segments) {
            this.segments = segments;
        }
    }
}
