/*
 * Stand-in for the Android support library's NavigationView (com.android.support:design), which no
 * registry reached here serves. It inflates the menu named by its app:menu attribute into a platform
 * Menu, shows one row per item (its title and, where the item has one, its action view) and reports
 * a tapped row to the listener.
 */
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

public class NavigationView extends LinearLayout {
    private final Menu menu;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menu = new PopupMenu(context, this).getMenu();
        int menuAttr = context.getResources().getIdentifier("menu", "attr", context.getPackageName());
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{menuAttr});
        int menuRes = a.getResourceId(0, 0);
        a.recycle();
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, menu);
        }
        for (int i = 0; i < menu.size(); i++) {
            addView(createRow(menu.getItem(i)));
        }
    }

    public Menu getMenu() {
        return menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    private View createRow(final MenuItem item) {
        LinearLayout row = new LinearLayout(getContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setVisibility(item.isVisible() ? VISIBLE : GONE);
        TextView title = new TextView(getContext());
        title.setText(item.getTitle());
        title.setTextSize(16);
        row.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        if (item.getActionView() != null) {
            row.addView(item.getActionView());
        }
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onNavigationItemSelected(item);
                }
            }
        });
        return row;
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
