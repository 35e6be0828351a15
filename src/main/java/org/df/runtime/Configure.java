/*
 * Holds the mapping options: whether fields that fail to map are reset, and which field names are
 * skipped.
 */
package org.df.runtime;

import java.util.ArrayList;

public class Configure {
	public boolean nullable = true;
	public ArrayList<String> filterFieldNames = new ArrayList<String>();
	
	public Configure(){
		filterFieldNames.add("shadow$_klass_");
		filterFieldNames.add("shadow$_monitor_");
	}
}
