/*
 * Builds the tables for one result view from a config and the timing data: one Table per day when
 * scoring by day, otherwise one Table for all the data.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.ID;

import java.util.ArrayList;
import java.util.List;

public class TimingTable {

    public List<Table> tables = new ArrayList<>(1);
    public TimingTableConfig config;
    /**
     * Taken from the data's event by the first constructor, or passed in by the second.
     */
    public final ID eventId;

    public TimingTable(TimingTableConfig config, TimingData timingData) {
        this.config = config;
        this.eventId = timingData.event!=null?timingData.event.id:null;

        // If splitting yields no days, for example because the filters removed every run, a single
        // table over the unsplit data is used instead.
        if(config.shouldScoreByDay) {
            List<TimingData> timingDataList = timingData.splitByDay(config);
            if(!timingDataList.isEmpty()) {
                for (TimingData data : timingDataList) {
                    tables.add(new Table(config, data));
                }
            }else {
                tables.add(new Table(config, timingData));
            }
        }else {
            tables.add(new Table(config,timingData));
        }
    }

    public TimingTable(TimingTableConfig config, TimingData timingData, ID evtId) {
        this.config = config;
        this.eventId = evtId;


        if(config.shouldScoreByDay) {
            List<TimingData> timingDataList = timingData.splitByDay(config);
            if(!timingDataList.isEmpty()) {
                for (TimingData data : timingDataList) {
                    tables.add(new Table(config, data));
                }
            }else {
                tables.add(new Table(config, timingData));
            }
        }else {
            tables.add(new Table(config,timingData));
        }
    }

    /**
     * One table per line, in the order they were built.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        for(Table table : tables) {
            sb.append(table.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
