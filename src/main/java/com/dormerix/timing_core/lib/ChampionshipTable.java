/*
 * Turns a list of per-event timing tables into championship standings, then renders them as
 * overall and per-class tables. The constructor runs everything in a fixed order. First,
 * calculateStandings expands each event into one column per day table, reads each day's results,
 * merges competitors by lower-cased name plus vehicle number, and awards points from the config.
 * The sorted rows land in overallStandings and classSlandings, which buildOverallTable and
 * buildClassTables then turn into display Tables. The event name, ID and key lists run in
 * parallel, one entry per column, and every table build indexes them together.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Competitor;
import com.dormerix.timing_core.dto.Event;
import com.dormerix.timing_core.dto.EventType;
import com.dormerix.timing_core.dto.ID;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ChampionshipTable {
    /**
     * Every merged competitor, sorted with eligible rows first, then by total points descending
     * and best position ascending; each row's position field is set before it is added here.
     */
    public final List<ChampionshipRow> overallStandings = new ArrayList<>();
    /**
     * Per-class competitor lists keyed by class name, filled only when showClassChampionships is
     * set; a competitor appears under each class they have a result in, so one row can sit in
     * several lists.
     */
    public final Map<String, List<ChampionshipRow>> classSlandings = new HashMap<>();

    public final ChampionshipTableConfig config;
    /**
     * One TimingTable per championship event; each of its tables is one day of that event and
     * becomes its own column.
     */
    public final List<TimingTable> eventTables;
    /**
     * After construction this holds one display name per column, not per event: a three-day event
     * contributes three names.
     */
    public final List<String> eventNames;
    /**
     * Parallel to eventNames; every day column of a multi-day event carries the same event ID.
     */
    public final List<ID> eventIds;

    /**
     * Built once by the constructor from overallStandings; toString skips it when null.
     */
    public Table overallTable;
    public final Map<String, Table> classTables = new HashMap<>();
    /**
     * Parallel to eventNames; each key is the event ID's string form, a colon and the column name,
     * so the days of one event, which share an ID, still get distinct keys. Table cells are filled
     * only where a result's getEventKey() equals one of these.
     */
    public final List<String> eventKeys;

    // Inner class to represent unique competitor identity
    private static class CompetitorKey {
        /**
         * Kept but left out of equals and hashCode, so two entries with different driver IDs still
         * merge when name and vehicle number match.
         */
        final ID driverId;
        final String competitorName;
        final String normalizedCompetitorName; // For case-insensitive matching
        final String vehicleNumber;

        /**
         * A null name or vehicle number is stored as an empty string, so entries lacking both
         * values all produce equal keys.
         */
        CompetitorKey(ID driverId, String competitorName, String vehicleNumber) {
            this.driverId = driverId;
            this.competitorName = competitorName != null ? competitorName : "";
            this.normalizedCompetitorName = this.competitorName.toLowerCase();
            this.vehicleNumber = vehicleNumber != null ? vehicleNumber : "";
        }

        /**
         * Matches on lower-cased name and vehicle number only: "Sam Lee" #7 and "SAM LEE" #7 are
         * the same competitor, while "Sam Lee" #7 and "Sam Lee" #8 are not. The vehicle number
         * comparison stays case-sensitive.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CompetitorKey that = (CompetitorKey) o;
            return Objects.equals(normalizedCompetitorName, that.normalizedCompetitorName) &&
                    Objects.equals(vehicleNumber, that.vehicleNumber);
        }

        /**
         * Hashes exactly the fields equals compares, which the HashMap grouping in
         * processTableResults and calculateStandings relies on.
         */
        @Override
        public int hashCode() {
            return Objects.hash(normalizedCompetitorName, vehicleNumber);
        }

        /**
         * Becomes the competitor's display name when a row is first created, so the row keeps the
         * spelling of whichever result created it, e.g. "Sam Lee (#7)".
         */
        @Override
        public String toString() {
            return competitorName + " (#" + vehicleNumber + ")";
        }
    }

    // Class to hold extracted competitor result
    private static class CompetitorResult {
        final ID driverId;
        final String competitorName;
        final String vehicleNumber;
        final String className;
        /**
         * A position of 0 means unplaced; extractResultsFromTable maps a missing place or
         * Integer.MAX_VALUE to 0.
         */
        final int overallPosition;
        final int classPosition;

        CompetitorResult(ID driverId, String competitorName, String vehicleNumber, String className,
                         int overallPosition, int classPosition) {
            this.driverId = driverId;
            this.competitorName = competitorName != null ? competitorName : "";
            this.vehicleNumber = vehicleNumber != null ? vehicleNumber : "";
            this.className = className;
            this.overallPosition = overallPosition;
            this.classPosition = classPosition;
        }
    }

    /**
     * With no names given, calculateStandings derives them from each event's data. The three calls
     * must stay in this order, since both table builders read the standings and the expanded event
     * lists that calculateStandings fills.
     */
    public ChampionshipTable(ChampionshipTableConfig config, List<TimingTable> eventTables) {
        this.config = config;
        this.eventTables = eventTables;
        this.eventNames = new ArrayList<>();
        this.eventIds = new ArrayList<>();
        this.eventKeys = new ArrayList<>();

        calculateStandings();
        this.overallTable = buildOverallTable();
        buildClassTables();
    }

    /**
     * The given names are copied and matched to eventTables by index, so when the list is
     * non-empty it must hold at least one name per event table; calculateStandings later replaces
     * them with per-day column names.
     */
    public ChampionshipTable(ChampionshipTableConfig config, List<TimingTable> eventTables, List<String> eventNames) {
        this.config = config;
        this.eventTables = eventTables;
        this.eventNames = new ArrayList<>();
        this.eventNames.addAll(eventNames);
        this.eventIds = new ArrayList<>();
        this.eventKeys = new ArrayList<>();

        calculateStandings();
        this.overallTable = buildOverallTable();
        buildClassTables();
    }

    /**
     * Works in three passes. It first fixes the per-column name, ID and key lists, then reads
     * every day table into competitorRows in column order, and finally sorts and ranks. The map is
     * local, so competitors are matched only across the events of this instance.
     */
    private void calculateStandings() {
        // Use key-based map to handle identity matching
        Map<CompetitorKey, ChampionshipRow> competitorRows = new HashMap<>();

        List<String> expandedEventNames = new ArrayList<>();
        List<ID> expandedEventIds = new ArrayList<>();
        List<String> expandedEventKeys = new ArrayList<>();

        // Generate event names if not provided
        if (eventNames.isEmpty()) {
            for (int i = 0; i < eventTables.size(); i++) {
                // The name comes from the first day table's event; when there is no table or no
                // name, a 1-based fallback is used, e.g. the third table becomes "Event 3".
                TimingTable tt = eventTables.get(i);
                if (!tt.tables.isEmpty() &&
                        tt.tables.get(0).data.event != null &&
                        tt.tables.get(0).data.event.name != null) {
                    eventNames.add(tt.tables.get(0).data.event.name);
                } else {
                    eventNames.add("Event " + (i + 1));
                }
            }
        }

        // First pass: collect expanded event info
        for (int eventIndex = 0; eventIndex < eventTables.size(); eventIndex++) {
            TimingTable eventTable = eventTables.get(eventIndex);
            // Reads the per-event names, which is why this pass runs before the lists are cleared
            // below.
            String baseEventName = eventNames.get(eventIndex);
            ID eventId = eventTable.eventId;

            // Two or more day tables get one column each, e.g. "Autumn Sprint Day 1" and "Autumn
            // Sprint Day 2". A single table keeps the plain name, and so does an event with no
            // tables, which still gets a column.
            if (eventTable.tables.size() > 1) {
                // Multi-day event
                for (int dayIndex = 0; dayIndex < eventTable.tables.size(); dayIndex++) {
                    String dayEventName = baseEventName + " Day " + (dayIndex + 1);
                    expandedEventNames.add(dayEventName);
                    expandedEventIds.add(eventId);
                    expandedEventKeys.add(eventId + ":" + dayEventName);
                }
            } else {
                // Single day event
                expandedEventNames.add(baseEventName);
                expandedEventIds.add(eventId);
                expandedEventKeys.add(eventId + ":" + baseEventName);
            }
        }

        // Store expanded event info
        eventNames.clear();
        // From here eventNames holds one entry per column, overwriting any names passed to the
        // constructor.
        eventNames.addAll(expandedEventNames);
        eventIds.clear();
        eventIds.addAll(expandedEventIds);
        eventKeys.clear();
        eventKeys.addAll(expandedEventKeys);

        // Second pass: process table data
        int globalDayIndex = 0;
        // globalDayIndex walks the same column order as the first pass, so each day table reads
        // the name and ID of its own column.
        for (int eventIndex = 0; eventIndex < eventTables.size(); eventIndex++) {
            TimingTable eventTable = eventTables.get(eventIndex);

            // An event without tables still has one column
            if (eventTable.tables.isEmpty()) {
                // Without this step, every later event would read the name and ID of the column
                // before its own.
                globalDayIndex++;
            }

            for (int dayIndex = 0; dayIndex < eventTable.tables.size(); dayIndex++) {
                Table dayTable = eventTable.tables.get(dayIndex);
                String dayEventName = eventNames.get(globalDayIndex);
                ID dayEventId = eventIds.get(globalDayIndex);

                globalDayIndex++;

                // Day tables are processed in column order; each adds at most one result per
                // merged competitor.
                processTableResults(dayTable, dayEventId, dayEventName, competitorRows);
            }
        }

        // Calculate final standings
        calculateFinalStandings(competitorRows);
    }

    /**
     * Reads one day table into competitorRows. Two entries on the same day with the same merged
     * key count once, using the better overall place; e.g. places 4 and 9 keep 4. A competitor
     * with no positive overall place that day gets no result, even if a class place was recorded.
     */
    private void processTableResults(Table dayTable, ID eventId, String eventName,
                                     Map<CompetitorKey, ChampionshipRow> competitorRows) {
        // Extract competitor data from the table
        Map<ID, CompetitorResult> competitorResults = extractResultsFromTable(dayTable);

        // Group by competitor key (case-insensitive name and vehicle number)
        Map<CompetitorKey, List<CompetitorResult>> groupedResults = new HashMap<>();
        for (CompetitorResult result : competitorResults.values()) {
            CompetitorKey key = new CompetitorKey(result.driverId, result.competitorName, result.vehicleNumber);
            // Groups by CompetitorKey, so driverId plays no part in the merge.
            groupedResults.computeIfAbsent(key, k -> new ArrayList<>()).add(result);
        }

        // For each unique competitor, find the best (highest position) result
        for (Map.Entry<CompetitorKey, List<CompetitorResult>> entry : groupedResults.entrySet()) {
            CompetitorKey key = entry.getKey();
            List<CompetitorResult> results = entry.getValue();

            // Find the result with the best (lowest) overall position
            CompetitorResult bestResult = results.stream()
                    .filter(r -> r.overallPosition > 0)
                    .min(Comparator.comparing(r -> r.overallPosition))
                    .orElse(null);

            // Because of this skip, no row is created for a competitor until they place overall on
            // some day.
            if (bestResult == null) continue;

            // Get or create competitor row
            ChampionshipRow row = competitorRows.computeIfAbsent(key,
                    k -> new ChampionshipRow(null, k.toString())); // competitorId not needed for display

            // Calculate points for this result
            int overallPoints = calculatePoints(bestResult.overallPosition);
            // Overall and class points both come from the same pointsAllocation list; having no
            // class place gives 0 class points.
            int classPoints = bestResult.classPosition > 0 ? calculatePoints(bestResult.classPosition) : 0;

            // Add event result
            ChampionshipEventResult eventResult = new ChampionshipEventResult(
                    eventId, eventName, bestResult.className,
                    bestResult.overallPosition, overallPoints,
                    bestResult.classPosition, classPoints);

            // This method supplies only the points and places per column; storing and totalling
            // them is left to ChampionshipRow.
            row.addEventResult(eventResult);
        }
    }

    /**
     * Extracts competitor results from a table.
     * Extracts all data needed for both identity matching and point calculation.
     */
    private Map<ID, CompetitorResult> extractResultsFromTable(Table dayTable) {
        // Results are kept per entry here; merging across entries happens later in
        // processTableResults.
        Map<ID, CompetitorResult> results = new HashMap<>();

        // Create a driver ID to competitor lookup map
        Map<ID, Competitor> competitorById = new HashMap<>();
        // Lookup map for the first name source below; when two competitors share an id, the later
        // one wins.
        if (dayTable.data != null && dayTable.data.competitors != null) {
            for (Competitor comp : dayTable.data.competitors) {
                competitorById.put(comp.id, comp);
            }
        }

        // Find column indices for important data
        int classPlaceColIdx = -1;
        // A value of -1 marks a column type the heading lacks. Every lookup below checks the index
        // against the row length, so a missing column yields an empty or null value rather than an
        // exception.
        int overallPlaceColIdx = -1;
        int classColIdx = -1;
        int driverNameColIdx = -1;

        for (int i = 0; i < dayTable.heading.cells.size(); i++) {
            HeadingCell cell = dayTable.heading.cells.get(i);
            // If a column type appears more than once, the last such column is used; other column
            // types are ignored.
            switch (cell.colType) {
                case PLACE_CLASS:  classPlaceColIdx = i; break;
                case PLACE_OVERALL: overallPlaceColIdx = i; break;
                case CLASS:        classColIdx = i; break;
                case DRIVER_NAME:  driverNameColIdx = i; break;
            }
        }

        // Process each row
        for (Row row : dayTable.rows) {
            // Rows with no entry carry no driver or vehicle, so they produce no result.
            if (row.entry == null) continue;

            // Extract competitor name using the hybrid approach
            String competitorName = "";

            // First try to get name from competitors array using entry's driver_id
            ID driverId = row.entry.driver_id;
            // A competitor found with an empty name leaves competitorName empty, so the later
            // sources below are still tried.
            if (driverId != null) {
                Competitor competitor = competitorById.get(driverId);
                if (competitor != null && competitor.name != null) {
                    competitorName = competitor.name;
                }
            }

            // If no competitor name yet, try driver name column from table cell
            if (competitorName.isEmpty() && driverNameColIdx >= 0 && driverNameColIdx < row.cells.size()) {
                Cell driverCell = row.cells.get(driverNameColIdx);
                if (driverCell.content != null) {
                    competitorName = driverCell.content;
                }
            }

            // Final fallback - use driver_name from entry if available
            if (competitorName.isEmpty() && row.entry.driver_name != null) {
                competitorName = row.entry.driver_name;
            }

            // Vehicle number
            String vehicleNumber = row.entry.getDisplayVehicleNumber();

            // Class name
            String className = "";
            // The cell content may be null; it is turned into an empty string when the result is
            // built.
            if (classColIdx >= 0 && classColIdx < row.cells.size()) {
                className = row.cells.get(classColIdx).content;
            }

            // Class position - look in PLACE_CLASS column
            Integer classPosition = null;
            // Places come from the cell's sortable value, not its displayed text.
            if (classPlaceColIdx >= 0 && classPlaceColIdx < row.cells.size()) {
                Cell classPlaceCell = row.cells.get(classPlaceColIdx);
                classPosition = classPlaceCell.sortableValue;
            }

            // Overall position - look in PLACE_OVERALL column
            Integer overallPosition = null;
            if (overallPlaceColIdx >= 0 && overallPlaceColIdx < row.cells.size()) {
                Cell overallPlaceCell = row.cells.get(overallPlaceColIdx);
                overallPosition = overallPlaceCell.sortableValue;
            }

            // Create result record
            CompetitorResult result = new CompetitorResult(
                    driverId,
                    competitorName,
                    vehicleNumber,
                    className != null ? className : "",
                    // unplaced rows sort with Integer.MAX_VALUE; they have no position
                    overallPosition != null && overallPosition != Integer.MAX_VALUE ? overallPosition : 0,
                    classPosition != null && classPosition != Integer.MAX_VALUE ? classPosition : 0
            );

            // If two rows share an entry id, the later row replaces the earlier one.
            results.put(row.entry.id, result);
        }

        return results;
    }

    /**
     * Maps a 1-based place to points through pointsAllocation, so place 1 reads index 0. With the
     * default list of nine values, place 2 gives 21, and any place past the end of the list gets
     * the last value, so place 12 gives 7. A place of 0 or below gives 0.
     */
    private int calculatePoints(int position) {
        if (position <= 0) return 0;
        if (position - 1 < config.pointsAllocation.size()) {
            return config.pointsAllocation.get(position - 1);
        } else {
            return config.pointsAllocation.get(config.pointsAllocation.size() - 1);
        }
    }

    /**
     * Must run after every day table is read, since totals and best positions come from the full
     * set of event results.
     */
    private void calculateFinalStandings(Map<CompetitorKey, ChampionshipRow> competitorRows) {
        List<ChampionshipRow> rows = new ArrayList<>(competitorRows.values());

        // Calculate total points for each competitor
        for (ChampionshipRow row : rows) {
            // Totals are computed first because both the sort and the ranking below read
            // totalPoints and bestPosition.
            row.calculateTotalPoints(config.eventsToCount);
        }

        // Sort by eligibility, then total points (descending), then best position (ascending)
        Integer eventsToCount = config.eventsToCount;
        // When eventsToCount is null, every row gets key 1, so eligibility never separates rows.
        // Otherwise a competitor below the required count sorts after all eligible ones, whatever
        // their points.
        rows.sort(Comparator
                .comparing((ChampionshipRow r) -> {
                    // Competitors who meet the requirement go first
                    return (eventsToCount != null && r.getValidEventCount() >= eventsToCount) ? 0 : 1;
                })
                .thenComparing((ChampionshipRow r) -> r.totalPoints, Comparator.reverseOrder())
                .thenComparing(r -> r.bestPosition));

        // Assign overall positions
        int position = 1;
        int rowIndex = 0;
        for (ChampionshipRow row : rows) {
            if (rowIndex > 0) {
                ChampionshipRow prevRow = rows.get(rowIndex - 1);
                if (prevRow.totalPoints != row.totalPoints ||
                        prevRow.bestPosition != row.bestPosition) {
                    // Ties share a place and the next distinct row skips ahead: totals 60, 60, 45
                    // with equal best positions rank 1, 1, 3. Rows tie only when both totalPoints
                    // and bestPosition match.
                    position = rowIndex + 1;
                }
            }
            rows.get(rowIndex).position = position;
            rowIndex++;
        }

        overallStandings.addAll(rows);

        // Calculate class standings if requested
        if (config.showClassChampionships) {
            // Class standings reuse the rows just ranked, so their totals are already computed.
            calculateClassStandings(rows);
        }
    }

    /**
     * Builds one sorted list per class into classSlandings. Class names are compared
     * case-sensitively, so "GT" and "gt" become separate classes; the case-insensitive sort only
     * decides their order.
     */
    private void calculateClassStandings(List<ChampionshipRow> allRows) {
        // Get all unique classes
        List<String> classes = allRows.stream()
                .flatMap(row -> row.eventResults.stream())
                .map(result -> result.className)
                .filter(className -> className != null && !className.isEmpty() && !"N/A".equals(className))
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());

        // Calculate standings for each class
        for (String className : classes) {
            // A competitor is included if any one of their results is in this class, even when
            // other results are in different classes.
            List<ChampionshipRow> classRows = allRows.stream()
                    .filter(row -> row.eventResults.stream()
                            .anyMatch(result -> className.equals(result.className)))
                    .collect(Collectors.toList());

            // Sort by eligibility (met requirement first), then class points (descending)
            Integer eventsToCount = config.eventsToCount;
            classRows.sort(Comparator
                    .comparing((ChampionshipRow r) -> {
                        // Eligibility is checked per class with
                        // getValidClassEventCount(className), separately from the overall check,
                        // so the class order can differ from the overall order.
                        return (eventsToCount != null && r.getValidClassEventCount(className) >= eventsToCount) ? 0 : 1;
                    })
                    .thenComparing((ChampionshipRow r) -> r.getTotalClassPoints(className, this.config.eventsToCount),
                            Comparator.reverseOrder())
                    .thenComparing(r -> r.getBestClassPosition(className)));

            // Unlike the overall rows, no position field is set here; buildClassTable ranks the
            // rows itself from class totals.
            classSlandings.put(className, classRows);
        }
    }

    /**
     * The output starts with the title underlined by '=' of the same length, followed by the
     * overall table and then the class tables, each followed by a blank line.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (config.title != null) {
            sb.append(config.title).append("\n");
            sb.append("=".repeat(config.title.length())).append("\n\n");
        }

        // Add overall championship table
        if (config.showOverallChampionship && overallTable != null) {
            sb.append(formatTable(overallTable));
            sb.append("\n");
        }

        // Add class championship tables
        if (config.showClassChampionships) {
            // classTables is a HashMap, so entries are sorted by name to give a stable order;
            // "N/A" is skipped as in calculateClassStandings.
            classTables.entrySet().stream()
                    .filter(entry -> !"N/A".equals(entry.getKey()))
                    .sorted(Map.Entry.comparingByKey(String.CASE_INSENSITIVE_ORDER))
                    .forEach(entry -> {
                        sb.append(formatTable(entry.getValue()));
                        sb.append("\n");
                    });
        }

        return sb.toString();
    }


    /**
     * Simple text formatting for a table
     */
    private String formatTable(Table table) {
        // Expects the layout the builders below produce: position, competitor, one column per
        // event, and the total last.
        StringBuilder sb = new StringBuilder();

        // Add title - just use the table title
        if (!table.titles.isEmpty()) {
            sb.append(table.titles.get(0));
            sb.append(":\n");
        }

        // Add headers with proper formatting
        sb.append(String.format("%-4s %-20s", "Pos", "Competitor"));

        // Add event columns
        for (int i = 2; i < table.heading.cells.size() - 1; i++) {
            // Starts at 2 and stops before the last cell, skipping Pos, Competitor and Total,
            // which are written with their own widths.
            sb.append(String.format(" %-15s", table.heading.cells.get(i).content));
        }

        // Add total column
        sb.append(" Total\n");
        // The rule width is 24, plus 16 per event column, plus 6 for the total: with three events
        // the heading has six cells, so 24 + 3 * 16 + 6 = 78 dashes.
        sb.append("-".repeat(24 + (table.heading.cells.size() - 3) * 16 + 6));
        sb.append("\n");

        // Add data rows with proper alignment
        for (Row row : table.rows) {
            // Rows with fewer than two cells are left out. String.format pads but never truncates,
            // so text longer than its width pushes later columns to the right.
            if (row.cells.size() >= 2) {
                sb.append(String.format("%-4s %-20s",
                        row.cells.get(0).content,  // Position
                        row.cells.get(1).content)); // Competitor

                for (int i = 2; i < row.cells.size(); i++) {
                    // The total is written unpadded, since nothing follows it on the line.
                    if (i == row.cells.size() - 1) {
                        // Last column (total) - use space prefix for alignment
                        sb.append(String.format(" %s", row.cells.get(i).content));
                    } else {
                        sb.append(String.format(" %-15s", row.cells.get(i).content));
                    }
                }
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * The Table constructor gets placeholder data and a config set before construction. Its title,
     * heading and rows are then replaced, so only the object itself is kept.
     */
    private Table buildOverallTable() {
        // Create minimal TimingData structure
        TimingData minimalData = createMinimalTimingData("Overall Championship");

        // Create config that won't modify our data
        TimingTableConfig tableConfig = new TimingTableConfig();
        tableConfig.doSorting = false;
        tableConfig.ignoreNoTime = false;
        tableConfig.showPlace = false;
        tableConfig.showOverallPlace = false;

        Table table = new Table(tableConfig, minimalData);

        // Set our custom title and clear default ones
        table.titles.clear();
        table.titles.add("Overall Championship");

        // Clear any rows that were created
        table.heading = new HeadingRow();
        table.rows.clear();

        // Build headers
        table.heading.cells.add(new HeadingCell("Pos", ColType.PLACE_OVERALL));
        table.heading.cells.add(new HeadingCell("Competitor", ColType.DRIVER_NAME));

        for (String eventName : eventNames) {
            table.heading.cells.add(new HeadingCell(eventName, ColType.RUN));
        }
        table.heading.cells.add(new HeadingCell("Total", ColType.TOTAL_TIME));

        // Build data rows
        ChampionshipRow lastRow = null;
        // pos and counter give the shown place, independently of the position field set in
        // calculateFinalStandings. counter counts only included rows, and pos changes only when
        // totalPoints differs from the previous included row: totals 50, 50, 42 show 1, 1, 3.
        int pos = 1;
        int counter = 0;

        for (ChampionshipRow standingRow : overallStandings) {
            // A competitor with no positive overall place in any result gets no line and does not
            // advance counter.
            if (!standingRow.eventResults.stream().anyMatch(r -> r.overallPosition > 0))
                continue;

            Row row = new Row();

            if (lastRow!=null && lastRow.totalPoints != standingRow.totalPoints) {
                pos = counter+1;
            }
            lastRow = standingRow;
            counter++;

            // Position
            row.cells.add(new Cell().content(String.valueOf(pos)).sortable(pos));

            // Competitor name
            row.cells.add(new Cell().content(standingRow.competitorName));

            // Event results
            for (int i = 0; i < eventNames.size(); i++) {
                String eventKey = eventKeys.get(i);
                // Finds this column's result by its event key; the first match is used.
                ChampionshipEventResult evtResult = standingRow.eventResults.stream()
                        .filter(r -> eventKey.equals(r.getEventKey()))
                        .findFirst()
                        .orElse(null);

                // Cells read as points then place, e.g. "21 (2)", and sort by points; a missing or
                // unplaced result shows "DNS" with sort value 0.
                if (evtResult != null && evtResult.overallPosition > 0) {
                    String cellContent = evtResult.overallPoints + " (" + evtResult.overallPosition + ")";
                    row.cells.add(new Cell().content(cellContent).sortable(evtResult.overallPoints));
                } else {
                    row.cells.add(new Cell().content("DNS").sortable(0));
                }
            }

            // Total
            row.cells.add(new Cell().content(String.valueOf(standingRow.totalPoints)).sortable(standingRow.totalPoints));

            table.rows.add(row);
        }

        return table;
    }


    /**
     * Makes one table per entry in classSlandings, so when showClassChampionships is off there are
     * none.
     */
    private void buildClassTables() {
        for (Map.Entry<String, List<ChampionshipRow>> entry : classSlandings.entrySet()) {
            String className = entry.getKey();
            List<ChampionshipRow> changRows = entry.getValue();

            Table classTable = buildClassTable(className, changRows);
            classTables.put(className, classTable);
        }
    }


    /**
     * Built the same way as buildOverallTable, but the Pos column is typed PLACE_CLASS and every
     * figure is taken from class points and class places.
     */
    private Table buildClassTable(String className, List<ChampionshipRow> classRows) {
        // Create minimal TimingData structure
        TimingData minimalData = createMinimalTimingData(className + " Class Championship");

        // Create config that won't modify our data
        TimingTableConfig tableConfig = new TimingTableConfig();
        tableConfig.doSorting = false;
        tableConfig.ignoreNoTime = false;
        tableConfig.showPlace = false;
        tableConfig.showOverallPlace = false;

        Table table = new Table(tableConfig, minimalData);

        // Set our custom title and clear default ones
        table.titles.clear();
        table.titles.add(className + " Class Championship");

        // Clear any rows that were created
        table.heading = new HeadingRow();
        table.rows.clear();

        // Build headers
        table.heading.cells.add(new HeadingCell("Pos", ColType.PLACE_CLASS));
        table.heading.cells.add(new HeadingCell("Competitor", ColType.DRIVER_NAME));

        for (String eventName : eventNames) {
            table.heading.cells.add(new HeadingCell(eventName, ColType.RUN));
        }
        table.heading.cells.add(new HeadingCell("Total", ColType.TOTAL_TIME));


        ChampionshipRow lastRow = null;
        int pos = 1;
        int counter = 0;
        // Follows the order calculateClassStandings sorted the rows into; rows without a placed
        // result in this class are skipped and do not advance counter.
        for (ChampionshipRow standingRow : classRows) {
            // Only include competitors in this class
            if (!standingRow.eventResults.stream().anyMatch(r -> className.equals(r.className) && r.classPosition > 0))
                continue;

            Row row = new Row();

            // The place changes only when the class total differs from the previous included row,
            // so eligibility and best class position never split a tie in the displayed place.
            if (lastRow!=null && lastRow.getTotalClassPoints(className, config.eventsToCount) != standingRow.getTotalClassPoints(className, config.eventsToCount)) {
                pos = counter+1;
            }
            lastRow = standingRow;
            counter++;


            // Position
            row.cells.add(new Cell().content(String.valueOf(pos)).sortable(pos));

            // Competitor name
            row.cells.add(new Cell().content(standingRow.competitorName));

            // Event results (only class information)
            for (int i = 0; i < eventNames.size(); i++) {
                String eventKey = eventKeys.get(i);
                ChampionshipEventResult evtResult = standingRow.eventResults.stream()
                        .filter(r -> eventKey.equals(r.getEventKey()))
                        .findFirst()
                        .orElse(null);

                // A result from another class shows as "DNS", so a competitor who changed class
                // during the season has gaps in both class tables.
                if (evtResult != null && className.equals(evtResult.className) && evtResult.classPosition > 0) {
                    String cellContent = evtResult.classPoints + " (" + evtResult.classPosition + ")";
                    row.cells.add(new Cell().content(cellContent).sortable(evtResult.classPoints));
                } else {
                    row.cells.add(new Cell().content("DNS").sortable(0));
                }
            }

            // Class Total
            int classTotal = standingRow.getTotalClassPoints(className, config.eventsToCount);
            // The class total is computed with eventsToCount, the same argument used when sorting.
            row.cells.add(new Cell().content(String.valueOf(classTotal)).sortable(classTotal));

            table.rows.add(row);
        }

        return table;
    }

    /**
     * Supplies just enough TimingData for the Table constructor: an event and event type named
     * after the title, and empty lists rather than null for runs, penalties, competitors, entries
     * and vehicles.
     */
    private TimingData createMinimalTimingData(String title) {
        TimingData data = new TimingData();

        data.title = title;

        // Create minimal Event
        data.event = new Event();
        data.event.name = title;
        // A fixed placeholder ID, the same for every table built here.
        data.event.id = new ID(0L);

        // Create minimal EventType
        data.event.type = new EventType();
        data.event.type.name = "Championship";
        data.event.type.allows_co_driver = false;
        data.event.type.classes = new ArrayList<>();
        data.event.type.run_result_format = "Run [number]";
        data.event.type.score_by_most_common_run_count = false;
        data.event.type.enable_distance_scoring = false;

        // Initialize empty collections
        data.runResults = new ArrayList<>();
        data.penalties = new ArrayList<>();
        data.competitors = new ArrayList<>();
        data.entries = new ArrayList<>();
        data.vehicles = new ArrayList<>();

        return data;
    }
}
