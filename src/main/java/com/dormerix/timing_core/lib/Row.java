/*
 * Holds one table row: its cells in heading-column order, the separate place and diff cells, and
 * the entry it shows. getComparator turns an ordered list of sort settings into one comparator
 * that finds each setting's column by ColType in the heading row and compares the two rows' cells
 * there.
 */
package com.dormerix.timing_core.lib;

import com.dormerix.timing_core.dto.Entry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Row {
	public List<Cell> cells = new ArrayList<>();
	public Cell placeClassCell;
	public Cell placeOverallCell;
	public Cell diffCell;
    public Cell diffOverallCell;
	public Entry entry;
	public boolean excludedFromScoring;
    public int total_scorable_time;


	public static int getCellIndexBySortType(HeadingRow headingRow, ColType colType) {
		for(int i=0; i<headingRow.cells.size(); i++) {
			if(headingRow.cells.get(i).colType.equals(colType)) {
				return i;
			}
		}
		return -1;
	}

	public static Comparator<Row> getComparator(HeadingRow headingRow, List<SortConfig> sorts) {
		Comparator<Row> c = (r1, r2) -> {
			for(SortConfig sort : sorts) {
				int col = getCellIndexBySortType(headingRow,sort.type);
				if(col==-1) {
					continue;
				}
                Cell cell1 = null;
                Cell cell2 = null;
                if(col<r1.cells.size()) {
					cell1 = r1.cells.get(col);
				}
				if(col<r2.cells.size()) {
                    cell2 = r2.cells.get(col);
				}
                // A row too short to hold the column gives cell1 null, so this key counts as equal
                // and the next sort setting decides.
                int x = cell1 != null ? cell1.compareTo(cell2) : 0;
				if(x!=0) return (sort.dir == SortDir.ASC) ? x : -x;
			}
			return 0;
		};
		return c;
	}


}
