/*
 * Renders a timing table as j2html markup: a filter form followed by a "tables" div holding one
 * wrapper per sub-table. The form has a day or segment selector, an optional class selector and a
 * set of checkboxes, and each control is marked selected or checked when it matches the given
 * TimingTableConfig. Day and segment choices are serialized to JSON with Gson and carried as
 * option values. Each sub-table is drawn either as a full table with sort markers in its header
 * or, in mobile mode, as a two-column table in which each result row becomes a heading row of
 * class, number and driver followed by one label and value row per other column.
 */
package com.dormerix.timing_core.lib;

import com.google.gson.Gson;
import com.dormerix.timing_core.dto.CompClass;
import com.dormerix.timing_core.dto.CompClassModifier;
import com.dormerix.timing_core.dto.Entry;
import com.dormerix.timing_core.dto.EventSegment;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;
import com.dormerix.timing_core.dto.RunResult;

import j2html.TagCreator;
import j2html.tags.DomContent;
import j2html.tags.specialized.DivTag;
import j2html.tags.specialized.FormTag;
import j2html.tags.specialized.LabelTag;
import j2html.tags.specialized.SpanTag;
import j2html.tags.specialized.TableTag;
import j2html.tags.specialized.TbodyTag;
import j2html.tags.specialized.TdTag;
import j2html.tags.specialized.TrTag;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class HTMLRenderer {

    /**
     * Serializes FilterOptionHTML objects into the select's option values, and with Gson's
     * defaults null fields are left out of the JSON.
     */
    private static final Gson gson = new Gson();

    /**
     * Delegates with an empty segment list and no membership options.
     */
    public static DivTag createTable(TimingData data, TimingTable table, TimingTableConfig config, OffsetDateTime eventStartDate, OffsetDateTime eventEndDate) {
        return createTable(data, table, config, eventStartDate, eventEndDate, new ArrayList<>(), null);
    }

    /**
     * Delegates with no membership options.
     */
    public static DivTag createTable(TimingData data, TimingTable table, TimingTableConfig config, OffsetDateTime eventStartDate, OffsetDateTime eventEndDate, List<EventSegment> segments) {
        return createTable(data, table, config, eventStartDate, eventEndDate, segments, null);
    }

    public static DivTag createTable(TimingData data, TimingTable table, TimingTableConfig config, OffsetDateTime eventStartDate, OffsetDateTime eventEndDate, List<EventSegment> segments, List<MembershipFilterOption> membershipOptions) {
        FormTag form = TagCreator.form().withClass("controls").with(
                TagCreator.div().withId("day-filter").with(
                        TagCreator.select().attr("name", "filter").with(
                                TagCreator.each(getFilterOptions(eventStartDate, eventEndDate, segments), html ->
                                        TagCreator.option(html.displayValue)
                                                .attr("value", gson.toJson(html))
                                                .condAttr(html.isSelected(config), "selected", "true")
                                )
                        )
                ),
                getClassFilter(config, data),
                TagCreator.div().withClass("options").with(getFormOptions(config, data, membershipOptions))
        );

        // One wrapper per sub-table, in the order of table.tables, each headed by its titles as h2
        // elements.
        List<DivTag> subDivs = new ArrayList<>(table.tables.size());
        for (Table singleTable : table.tables) {
            DivTag one = TagCreator.div()
                    .withClass("table-wrapper")
                    .with(
                    TagCreator.each(singleTable.titles, t -> TagCreator.h2(t)),
                    TagCreator.iffElse(
                            config.mobileMode,
                            createMobileTable(singleTable, config),
                            createFullTable(singleTable, config)
                            )
                    );
            subDivs.add(one);
        }

        // Falls back to "RAW" when the event type sets no format, and the value is exposed as a
        // data attribute on the tables div.
        String runTimeFormat = data.event.type.run_time_format != null ? data.event.type.run_time_format : "RAW";

        DivTag tables = TagCreator.div()
                .withClass("tables")
                .attr("data-run-time-format", runTimeFormat)
                .with(subDivs);

        return TagCreator.div().with(form, tables);
    }

    /**
     * The first SortConfig whose type matches the column decides the asc or desc marker, and a
     * null list or no match gives the plain "sort" span.
     */
    private static SpanTag getSortSpanTag(ColType t, List<SortConfig> sorts) {
        if (sorts == null) {
            return TagCreator.span("").withClass("sort");
        }
        for (SortConfig sort : sorts) {
            if (sort.type == t) {
                return TagCreator.span("").withClasses("sort", TagCreator.iffElse(sort.dir == SortDir.ASC, "sort-asc", "sort-desc"));
            }
        }
        return TagCreator.span("").withClass("sort");
    }

    /**
     * One choice in the day filter, serialized whole as JSON into the option value; type is "all",
     * "date" or "segment", and only the fields for that type are set.
     */
    private static class FilterOptionHTML {
        String displayValue;
        String type;
        Integer filterYear;
        Integer filterMonth;
        Integer filterDay;
        Long segmentId;
        String segmentName;
        String startTime;
        String endTime;

        /**
         * "all" is selected only when neither a date filter nor a segment filter is set, a date
         * matches on year, month and day, a segment matches on id, and any other type is never
         * selected.
         */
        public boolean isSelected(TimingTableConfig config) {
            if ("all".equals(type)) {
                return config.dateFilter == null && config.segmentFilter == null;
            } else if ("date".equals(type)) {
                if (config.dateFilter == null) return false;
                return Objects.equals(filterYear, config.dateFilter.filterYear) &&
                       Objects.equals(filterMonth, config.dateFilter.filterMonth) &&
                       Objects.equals(filterDay, config.dateFilter.filterDay);
            } else if ("segment".equals(type)) {
                if (config.segmentFilter == null) return false;
                return Objects.equals(segmentId, config.segmentFilter.segmentId);
            }
            return false;
        }
    }

    /**
     * Options come in a fixed order: "All Days", then each calendar day from start to end
     * inclusive, then the segments in the given order; a start on the 1st and an end on the 3rd
     * give three date options.
     */
    private static List<FilterOptionHTML> getFilterOptions(OffsetDateTime eventStartDate, OffsetDateTime eventEndDate, List<EventSegment> segments) {
        ArrayList<FilterOptionHTML> a = new ArrayList<>();
        FilterOptionHTML all = new FilterOptionHTML();
        all.type = "all";
        all.displayValue = "All Days";
        a.add(all);

        if (eventStartDate != null && eventEndDate != null) {
            // Compares local dates, so the time of day is ignored, and an end date before the
            // start date yields no date options.
            for (OffsetDateTime d = eventStartDate; !d.toLocalDate().isAfter(eventEndDate.toLocalDate()); d = d.plusDays(1)) {
                FilterOptionHTML dateOption = new FilterOptionHTML();
                dateOption.type = "date";
                dateOption.displayValue = d.toLocalDate().toString();
                dateOption.filterYear = d.getYear();
                dateOption.filterMonth = d.getMonthValue();
                dateOption.filterDay = d.getDayOfMonth();
                a.add(dateOption);
            }
        }

        if (segments != null) {
            for (EventSegment seg : segments) {
                FilterOptionHTML segOption = new FilterOptionHTML();
                segOption.type = "segment";
                segOption.displayValue = seg.name;
                segOption.segmentId = seg.id;
                segOption.segmentName = seg.name;
                // Segment times are stored as strings so they serialize plainly, and a missing
                // time stays null.
                segOption.startTime = seg.startTime != null ? seg.startTime.toString() : null;
                segOption.endTime = seg.endTime != null ? seg.endTime.toString() : null;
                a.add(segOption);
            }
        }

        return a;
    }

    /**
     * Returns null when the event type turns class selection off or no entry has a class the event
     * type knows.
     */
    private static DivTag getClassFilter(TimingTableConfig config, TimingData data) {
        if (!data.event.type.show_class_selection_in_results) {
            return null;
        }

        List<CompClass> classesWithEntries = getClassesWithEntries(data);
        if (classesWithEntries.isEmpty()) {
            return null;
        }

        DivTag d = TagCreator.div()
        .withId("class-filter")
        .with(
                TagCreator.select().attr("name", "classFilter")
                        .with(
                                TagCreator.option("All Classes")
                                        .attr("value", "")
                                        .condAttr(config.classIdFilter == null || config.classIdFilter.isEmpty(), "selected", "true"),
                                TagCreator.each(classesWithEntries,
                                        cc -> TagCreator.option(cc.getReadable())
                                                .attr("value", cc.id.toString())
                                                .condAttr(config.classIdFilter != null && config.classIdFilter.contains(cc.id), "selected", "true"))
                        )
        );

        return d;
    }

    /**
     * Gathers the distinct classes used by entries; the LinkedHashMap drops duplicate ids, and
     * null or unknown ids are skipped.
     */
    private static List<CompClass> getClassesWithEntries(TimingData data) {
        EventType eventType = data.event.type;
        LinkedHashMap<ID, CompClass> classesMap = new LinkedHashMap<>();

        if (data.entries != null) {
            for (Entry entry : data.entries) {
                ID classId = entry.entry_class_id;
                if (classId != null && !classesMap.containsKey(classId)) {
                    CompClass cc = eventType.getCompClassByID(classId);
                    if (cc != null) {
                        classesMap.put(classId, cc);
                    }
                }
            }
        }

        List<CompClass> classes = new ArrayList<>(classesMap.values());
        // Sorted by readable name, and classes whose readable name is null go last.
        classes.sort(Comparator.comparing(CompClass::getReadable, Comparator.nullsLast(String::compareTo)));
        return classes;
    }

    /**
     * Builds the checkbox list in a fixed order, and each input is named after the config flag it
     * reflects, so a submitted form maps back onto TimingTableConfig.
     */
    private static List<LabelTag> getFormOptions(TimingTableConfig config, TimingData data, List<MembershipFilterOption> membershipOptions) {
        EventType t = data.event.type;

        List<LabelTag> options = new ArrayList<>(7);
        options.add(TagCreator.label(
                TagCreator.input().attr("type", "checkbox").attr("name", "shouldScoreByDay").condAttr(config.shouldScoreByDay, "checked", "true"),
                TagCreator.span("Split by Day")
        ));
        options.add(TagCreator.label(
                TagCreator.input().attr("type", "checkbox").attr("name", "ignoreNoTime").condAttr(config.ignoreNoTime, "checked", "true"),
                TagCreator.span("Ignore No Time")
        ));
        options.add(TagCreator.label(
                TagCreator.input().attr("type", "checkbox").attr("name", "showRawScoreValues").condAttr(config.showRawScoreValues, "checked", "true"),
                TagCreator.span("Show Raw Values")
        ));
        options.add(TagCreator.label(
                TagCreator.input().attr("type", "checkbox").attr("name", "showVehicle").condAttr(config.showVehicle, "checked", "true"),
                TagCreator.span("Show Vehicles")
        ));
        options.add(TagCreator.label(
                TagCreator.input().attr("type", "checkbox").attr("name", "showOverallPlace").condAttr(config.showOverallPlace, "checked", "true"),
                TagCreator.span("Show Overall")
        ));
        // The 2WD collapse option is offered only when the event type allows it.
        if (t.allow_collapse_2wd_in_results) {
            options.add(TagCreator.label(
                    TagCreator.input().attr("type", "checkbox").attr("name", "collapse2wdClasses").condAttr(config.collapse2wdClasses, "checked", "true"),
                    TagCreator.span("Collapse 2WD Classes")
                ));
        }
        // The splits option is shown only when at least one run result has real splits, and the
        // scan stops at the first such run.
        boolean hasSplits = false;
        for (RunResult r : data.runResults) {
            if (r.realSplits() != null && !r.realSplits().isEmpty()) {
                hasSplits = true;
                break;
            }
        }
        if (hasSplits) {
            options.add(TagCreator.label(
                    TagCreator.input().attr("type", "checkbox").attr("name", "showSplits").condAttr(config.showSplits, "checked", "true"),
                    TagCreator.span("Show Splits")
                ));
        }
        options.add(TagCreator.label(
                TagCreator.input().attr("type", "checkbox").attr("name", "mobileMode").condAttr(config.mobileMode, "checked", "true"),
                TagCreator.span("Mobile Mode")
        ));
        // Adds one checkbox per distinct modifier type, named "useModifierType-" plus the type and
        // checked when it equals config.useModifierType; the HashSet leaves their order
        // unspecified.
        if (t.modifiers != null) {
            Set<String> modifierTypes = new HashSet<>();
            for (CompClassModifier compClassModifier : t.modifiers) {
                modifierTypes.add(compClassModifier.type);
            }
            for (String mod : modifierTypes) {
                options.add(TagCreator.label(
                        TagCreator.input().attr("type", "checkbox").attr("name", "useModifierType-" + mod).condAttr(Objects.equals(mod, config.useModifierType), "checked", "true"),
                        TagCreator.span("Use " + mod.toUpperCase())
                    ));
            }
        }
        // Adds one checkbox per membership option, named "membershipType-" plus its type and
        // checked when config.membershipTypes contains that type.
        if (membershipOptions != null && !membershipOptions.isEmpty()) {
            for (MembershipFilterOption membershipOption : membershipOptions) {
                boolean selected = config.membershipTypes != null && config.membershipTypes.contains(membershipOption.type);
                options.add(TagCreator.label(
                        TagCreator.input().attr("type", "checkbox").attr("name", "membershipType-" + membershipOption.type).condAttr(selected, "checked", "true"),
                        TagCreator.span(membershipOption.label)
                ));
            }
        }
        return options;
    }

    /**
     * Header cells carry their column type as data-type along with a sort marker, and body cells
     * keep their colours, colspan and live-run time as attributes.
     */
    private static TableTag createFullTable(Table t, TimingTableConfig config) {
        return TagCreator.table(
                TagCreator.thead(
                    TagCreator.tr(
                        TagCreator.each(t.heading.cells, thc ->
                            TagCreator.th(TagCreator.div(TagCreator.join(TagCreator.span(thc.content), getSortSpanTag(thc.colType, config.sorts))).withClass("thc"))
                                .attr("data-type", thc.colType)
                        )
                    )
                ),
                TagCreator.tbody(
                        TagCreator.each(t.rows, r ->
                                TagCreator.tr(
                                        TagCreator.each(r.cells, rc -> {
                                            String style = getCellStyles(rc, "background", "color");
                                            // Null content renders as an empty cell rather than
                                            // failing.
                                            String content = rc.content != null ? rc.content : "";
                                            TdTag td;
                                            // Cells tied to a competitor become "#" links that
                                            // carry the competitor id for scripts to pick up.
                                            if (rc.competitorId != null) {
                                                td = TagCreator.td(
                                                        TagCreator.a(content).withClass("competitor-link").withHref("#").attr("data-competitor-id", String.valueOf(rc.competitorId))
                                                );
                                            } else {
                                                td = TagCreator.td(content);
                                            }
                                            // The colspan is written only when positive, and
                                            // data-live-run-when only when a live start time
                                            // exists.
                                            return td
                                                    .withCondStyle(style != null, style)
                                                    .condAttr(rc.colspan > 0, "colspan", String.valueOf(rc.colspan))
                                                    .condAttr(rc.liveStartWhen != null, "data-live-run-when", rc.liveStartWhen);
                                        })
                                )
                        )
                )
        );
    }

    /**
     * Class, entry number and driver name columns form the heading row of each mobile block
     * instead of getting rows of their own.
     */
    private static boolean isRowSepHeading(ColType t) {
        ColType[] toCheck = new ColType[] { ColType.CLASS, ColType.ENTRY_NUMBER, ColType.DRIVER_NAME };
        for (ColType tocheckVar : toCheck) {
            if (tocheckVar == t) return true;
        }
        return false;
    }

    /**
     * Joins the values of the heading columns in column order with single spaces and skips missing
     * cells; the driver name becomes a competitor link when the cell has an id.
     */
    private static List<DomContent> createRowSepHeading(HeadingRow headingRow, Row row) {
        List<DomContent> d = new ArrayList<>();
        List<HeadingCell> hr = headingRow.cells;
        boolean needsSpace = false;
        for (int col = 0; col < hr.size(); col++) {
            HeadingCell hc = hr.get(col);
            if (isRowSepHeading(hc.colType)) {
                Cell val = getRowCell(row, col);
                String value = getRowCellValue(val);
                if (value != null) {
                    if (needsSpace) {
                        d.add(TagCreator.text(" "));
                    }
                    // The flag is set only after a value is added, so no leading space appears
                    // before the first value.
                    needsSpace = true;
                    if (hc.colType == ColType.DRIVER_NAME && val.competitorId != null) {
                        d.add(TagCreator.a(value)
                                .withClass("competitor-link")
                                .withHref("#")
                                .attr("data-competitor-id", String.valueOf(val.competitorId)));
                    } else {
                        d.add(TagCreator.text(value));
                    }
                }
            }
        }
        return d;
    }


    /**
     * Returns null when the row has fewer cells than the heading or the cell itself is null, so
     * short rows are tolerated.
     */
    private static Cell getRowCell(Row row, int col) {
        return row.cells.size() > col && row.cells.get(col) != null ? row.cells.get(col) : null;
    }

    private static String getRowCellValue(Cell rowCell) {
        return rowCell != null ? rowCell.content : null;
    }

    /**
     * Builds inline CSS from the cell's colours using the given property names; a background of
     * "#fff" with no color gives "background: #fff; ", and null is returned when neither is set.
     */
    public static String getCellStyles(Cell c, String bgProp, String fgProp) {
        String styles = null;
        if (c.background != null) {
            styles = bgProp + ": " + c.background + "; ";
        }
        if (c.color != null) {
            if (styles == null) {
                styles = "";
            }
            styles += fgProp + ": " + c.color + "; ";
        }
        return styles;
    }

    /**
     * Starts with a two-column separator row holding the row heading, then adds one label and
     * value row for each other column that has a value.
     */
    private static List<TrTag> getMobileRows(HeadingRow hr, Row r, TimingTableConfig config) {
        List<TrTag> rows = new ArrayList<>(10);
        TrTag rowSep = TagCreator.tr(TagCreator.td().attr("colspan", 2).with(createRowSepHeading(hr, r)));
        rows.add(rowSep);
        boolean wasSepOnly = true;
        List<HeadingCell> hrc = hr.cells;
        for (int col = 0; col < hrc.size(); col++) {
            HeadingCell hc = hrc.get(col);
            if (isRowSepHeading(hc.colType)) {
                continue;
            }
            Cell rr = getRowCell(r, col);
            if (rr == null) {
                continue;
            }
            String value = getRowCellValue(rr);
            if (value == null) {
                continue;
            }
            wasSepOnly = false;
            String style = getCellStyles(rr, "background", "color");
            // The label cell reuses the header text and sort marker, so the mobile view still
            // shows the sort state.
            TrTag tr = TagCreator.tr(
                    TagCreator.td(TagCreator.div(TagCreator.join(TagCreator.span(hc.content), getSortSpanTag(hc.colType, config.sorts))).withClass("thc")),
                    TagCreator.td(value).withCondStyle(style != null, style)
                )
                .attr("data-type", hc.colType)
            ;
            rows.add(tr);
        }
        // When no column outside the heading had a value, only the separator row is returned.
        if (wasSepOnly) {
            List<TrTag> only = new ArrayList<>(1);
            only.add(rowSep);
            return only;
        }
        return rows;
    }

    /**
     * Stacks every result's rows into a single tbody with no thead, since each row block labels
     * its own values.
     */
    private static TableTag createMobileTable(Table t, TimingTableConfig config) {
        TableTag tt = new TableTag();
        TbodyTag tb = new TbodyTag();
        List<TrTag> rows = new ArrayList<>();
        for (Row r : t.rows) {
            List<TrTag> result = getMobileRows(t.heading, r, config);
            if (result != null) {
                rows.addAll(result);
            }
        }
        return tt.with(tb.with(rows));
    }


}
