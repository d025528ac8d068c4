package com.priveria.radiouk.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.priveria.radiouk.prefs.PreferenceStore;
import com.priveria.radiouk.stations.Station;

import java.util.List;

/**
 * ListView whose rows the user drags to a new place: a long press picks a row up, moving the finger
 * moves it past each row it crosses, and lifting the finger drops it. The list that backs the
 * adapter is reordered as the row passes the others, and the order is stored as the favourites'.
 */
public class DynamicListView extends ListView {
    private final PreferenceStore preferences = new PreferenceStore();
    private List<Station> stationList;
    private int draggedPosition = INVALID_POSITION;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (stationList == null) {
                    return false;
                }
                draggedPosition = position;
                return true;
            }
        });
    }

    /**
     * The list that backs the adapter; null leaves the rows where they are.
     */
    public void setStationList(List<Station> stationList) {
        this.stationList = stationList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION && position != draggedPosition) {
                    stationList.add(position, stationList.remove(draggedPosition));
                    draggedPosition = position;
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedPosition = INVALID_POSITION;
                preferences.saveFavourites(getContext(), stationList);
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                break;
        }
        return true;
    }
}
