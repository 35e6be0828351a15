/*
 * Serializable pair of a layout type, normally Type_Normal (0) or Type_Waterfall (1), and a column
 * count; the setters store values as given without checking them.
 */
package com.telnemex.topic.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class TopicResourceStyle implements Serializable {

    public final static int Type_Normal            = 0;
    public final static int Type_Waterfall         = 1;

    private int             type;
    private int             columnCount;

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
