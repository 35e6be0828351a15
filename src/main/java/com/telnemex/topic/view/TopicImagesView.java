/*
 * Shows a topic's image resources as tappable covers: one full-width image, a square grid, or a
 * staggered waterfall of columns. setTopic copies the resources, sorts them for the waterfall
 * style, and then adds one TopicCoverView per resource in that order, so child i always matches
 * resources.get(i). onMeasure and onLayout each rebuild the same column width and column choices
 * from scratch. They must stay in step, because measure sizes the children and the view height
 * while layout places the children at matching positions. Covers are recycled when the base class
 * calls recycle(), both before a new topic is bound and on detach.
 */
package com.telnemex.topic.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.telnemex.R;
import com.telnemex.common.controller.ImageFragment;
import com.telnemex.common.util.CommonHelper;
import com.telnemex.topic.model.Topic;
import com.telnemex.topic.model.TopicResource;
import com.telnemex.topic.model.TopicResourceStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TopicImagesView extends TopicResourceView {

    /**
     * Copy of the topic's resources in display order; index i matches child view i, and both
     * measure and layout rely on that when reading sizes.
     */
    private List<TopicResource> resources;

    public TopicImagesView(Context context) {
        super(context);
    }

    @Override
    public void setTopic(final Topic topic) {
        // The base call runs recycle(), which here recycles the current covers before
        // removeAllViews drops them; it also stores the topic and requests a new layout.
        super.setTopic(topic);
        removeAllViews();
        if (!Topic.isEmptyResources(topic)) {
            // Copied so that the waterfall sort below reorders only this view's list, not the
            // topic's own.
            resources = new ArrayList<TopicResource>(topic.getResources());
            TopicResourceStyle resourceStyle = topic.getResourceStyle();
            if (resourceStyle != null && resourceStyle.getType() == TopicResourceStyle.Type_Waterfall) {
                // Taller images first, so the staggered columns fill evenly
                Collections.sort(resources, new Comparator<TopicResource>() {
                    @Override
                    public int compare(TopicResource r1, TopicResource r2) {
                        // Sorts by height-to-width ratio in descending order: a 200x300 image
                        // (1.5) comes before a 400x300 one (0.75).
                        float r1Scale = (float) r1.getHeight() / r1.getWidth();
                        float r2Scale = (float) r2.getHeight() / r2.getWidth();
                        return r1Scale > r2Scale ? -1 : (r1Scale < r2Scale ? 1 : 0);
                    }
                });
            }
            for (int i = 0; i < resources.size(); ++i) {
                final TopicResource resource = resources.get(i);
                // Covers are added in resources order, which keeps the child index and the
                // resource index aligned.
                TopicCoverView imageView = new TopicCoverView(getContext());
                addView(imageView);
                imageView.setImageUrl(resource.getCover(), resource.getUrl());
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a cover opens ImageFragment in its own activity and passes this
                        // cover's resource url under the "url" extra.
                        Intent intent = CommonHelper.newFragmentActivityIntent(ImageFragment.class);
                        intent.putExtra("url", resource.getUrl());
                        CommonHelper.startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void recycle() {
        super.recycle();
        // Only TopicCoverView children are recycled; any other child is skipped.
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if (view instanceof TopicCoverView) {
                ((TopicCoverView) view).recycle();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() != 0) {
            int width = r - l;
            int height = b - t;
            if (getChildCount() == 1) {
                // A lone cover fills the whole view, whose height onMeasure already set from the
                // image's aspect ratio.
                getChildAt(0).layout(0, 0, width, height);
            } else {
                int padding = (int) getContext().getResources().getDimension(R.dimen.topicMultipleResourcePadding);
                TopicResourceStyle resourceStyle = topic.getResourceStyle();
                int columnCount;
                // A missing style, or a column count of zero or less, falls back to three columns.
                if (resourceStyle != null && resourceStyle.getColumnCount() > 0) {
                    columnCount = resourceStyle.getColumnCount();
                } else {
                    columnCount = 3;
                }
                // Splits the width, minus the gaps between columns, evenly: width 320, padding 10
                // and 3 columns give (320 - 30 + 10) / 3 = 100, so the columns start at 0, 110 and
                // 220.
                int coverLength = (width - padding * columnCount + padding) / columnCount;
                if (resourceStyle != null && resourceStyle.getType() == TopicResourceStyle.Type_Waterfall) {
                    // Staggered layout: each cover goes into the currently shortest column
                    List<Column> columns = buildColumns(columnCount);
                    for (int i = 0; i < getChildCount(); ++i) {
                        View view = getChildAt(i);
                        TopicResource resource = resources.get(i);
                        // Each cover keeps its aspect ratio at the column width: a 200x300
                        // resource with coverLength 100 gets scale 0.5 and height 150.
                        float scale = (float) coverLength / resource.getWidth();
                        int coverHeight = (int) (resource.getHeight() * scale);
                        // On ties the leftmost of the shortest columns wins, so the first covers
                        // fill columns 0, 1 and 2 in turn.
                        Column column = getMinHeightColumn(columns);
                        int coverLeft = column.index * coverLength + column.index * padding;
                        view.layout(coverLeft, column.height, coverLeft + coverLength, column.height + coverHeight);
                        // Advancing the column by the cover plus one gap mirrors onMeasure, so
                        // both passes choose the same columns.
                        column.height += coverHeight + padding;
                    }
                } else {
                    for (int i = 0; i < getChildCount(); ++i) {
                        View view = getChildAt(i);
                        // Row-major grid: with 3 columns, child 4 goes to row 1, column 1, which
                        // is (110, 110) for the sizes above.
                        int row = i / columnCount;
                        int column = i % columnCount;
                        int coverLeft = column * coverLength + column * padding;
                        int coverTop = row * coverLength + row * padding;
                        view.layout(coverLeft, coverTop, coverLeft + coverLength, coverTop + coverLength);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() == 0) {
            setMeasuredDimension(0, 0);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            if (getChildCount() == 1) {
                // A single resource sets the view height by scaling its height to the full width;
                // for example, 1000x500 at width 320 gives 160.
                TopicResource resource = resources.get(0);
                float scale = (float) width / resource.getWidth();
                int height = (int) (resource.getHeight() * scale);
                setMeasuredDimension(width, height);
                View view = getChildAt(0);
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                        MeasureSpec.EXACTLY);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(),
                        MeasureSpec.EXACTLY);
                view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            } else {
                int padding = (int) getContext().getResources().getDimension(
                        R.dimen.topicMultipleResourcePadding);
                TopicResourceStyle resourceStyle = topic.getResourceStyle();
                int columnCount;
                if (resourceStyle != null && resourceStyle.getColumnCount() > 0) {
                    columnCount = resourceStyle.getColumnCount();
                } else {
                    columnCount = 3;
                }
                int coverLength = (width - padding * columnCount + padding) / columnCount;
                if (resourceStyle != null && resourceStyle.getType() == TopicResourceStyle.Type_Waterfall) {
                    List<Column> columns = buildColumns(columnCount);
                    for (int i = 0; i < getChildCount(); ++i) {
                        TopicResource resource = resources.get(i);
                        float scale = (float) coverLength / resource.getWidth();
                        int coverHeight = (int) (resource.getHeight() * scale);
                        Column column = getMinHeightColumn(columns);
                        // Only the column heights are tracked here; onLayout repeats the same
                        // shortest-column choice to position each child.
                        column.height += coverHeight + padding;
                        View view = getChildAt(i);
                        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(coverLength,
                                MeasureSpec.EXACTLY);
                        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(coverHeight,
                                MeasureSpec.EXACTLY);
                        view.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                    }
                    // The last cover in the tallest column added a trailing gap, so one padding is
                    // taken off the total.
                    setMeasuredDimension(width, getMaxHeightColumn(columns).height - padding);
                } else {
                    // Rounds the row count up: 7 resources in 3 columns give 2 + 1 = 3 rows, and
                    // with cover 100 and padding 10 the height is 300 + 30 - 10 = 320.
                    int rowCount = resources.size() / columnCount + (resources.size() % columnCount
                            > 0 ? 1 : 0);
                    setMeasuredDimension(width, coverLength * rowCount + rowCount * padding
                            - padding);
                }
            }
        }
    }

    /**
     * Linear scan; on equal heights the earlier column is kept because the comparison is strict.
     */
    private Column getMaxHeightColumn(List<Column> columns) {
        Column maxHeightColumn = columns.get(0);
        for (int i = 1; i < columns.size(); ++i) {
            Column currentColumn = columns.get(i);
            if (currentColumn.height > maxHeightColumn.height) {
                maxHeightColumn = currentColumn;
            }
        }
        return maxHeightColumn;
    }

    /**
     * Returns the shortest column and keeps the lowest index on ties, since only a strictly
     * shorter column replaces the current pick; this makes placement the same in measure and
     * layout.
     */
    private Column getMinHeightColumn(List<Column> columns) {
        Column minHeightColumn = columns.get(0);
        for (int i = 1; i < columns.size(); ++i) {
            Column currentColumn = columns.get(i);
            if (minHeightColumn.height > currentColumn.height) {
                minHeightColumn = currentColumn;
            }
        }
        return minHeightColumn;
    }

    /**
     * Fresh columns for indexes 0 to columnCount - 1, with heights starting at 0; measure and
     * layout each build their own set.
     */
    private List<Column> buildColumns(int columnCount) {
        List<Column> columns = new ArrayList<Column>(columnCount);
        for (int i = 0; i < columnCount; ++i) {
            Column column = new Column();
            column.index = i;
            columns.add(column);
        }
        return columns;
    }

    /**
     * Running state of one waterfall column: index gives its horizontal slot, and height is the
     * next free top offset, including the trailing gap.
     */
    private class Column {

        int index;
        int height;
    }

}
