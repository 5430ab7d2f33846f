// Stand-in for the leanback library's GuidedStepSupportFragment, which no registry here serves
// under this name. It does the work of a guided step for the members that FilterActivity uses:
// the guidance beside a list of actions, groups that open to their sub-actions, checkboxes and
// radios, and the calls back when a row is chosen.
package a.b.d.a.c;

import a.b.d.a.e.GuidanceStylist;
import a.b.d.a.e.GuidedAction;
import a.b.e.a.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a guided step as a platform fragment, with the guidance text beside a ListView of the
 * actions, opening one group's sub-actions below it at a time and rebuilding every row after each
 * change.
 */
public class GuidedStepSupportFragment extends Fragment {
    private final ArrayList<GuidedAction> actions = new ArrayList<>();
    /** The rows the list shows: the actions, with the open group's sub-actions after it. */
    private final ArrayList<GuidedAction> rows = new ArrayList<>();
    private GuidedAction expanded;
    private int uiStyle;
    private BaseAdapter adapter;

    /** Fills the step's actions. */
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
    }

    /** The guidance shown beside the actions. */
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return new GuidanceStylist.Guidance("", "", null, null);
    }

    /** Called when an action without sub-actions is chosen. */
    public void onGuidedActionClicked(GuidedAction action) {
    }

    /** Called when a sub-action is chosen; true closes its group. */
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        return true;
    }

    /** Sets the step's UI style. */
    public void setUiStyle(int style) {
        // The style is stored but changes nothing here, unlike leanback, where it selects the
        // step's entry transitions.
        uiStyle = style;
    }

    /** The position of the action with this id, or -1. */
    public int findActionPositionById(long id) {
        for (int i = 0; i < actions.size(); i++)
            if (actions.get(i).id == id)
                return i;
        return -1;
    }

    /** Redraws the action at this position. */
    public void notifyActionChanged(int position) {
        // Rebuilds and redraws every row whatever the position, unlike leanback, which rebinds
        // only the one action's view.
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateActions(actions, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        GuidanceStylist.Guidance guidance = onCreateGuidance(savedInstanceState);
        LinearLayout root = new LinearLayout(context);
        root.setBackgroundColor(0xff121212);
        root.setPadding(dp(32), dp(32), dp(32), dp(32));
        LinearLayout guidanceView = new LinearLayout(context);
        guidanceView.setOrientation(LinearLayout.VERTICAL);
        guidanceView.addView(text(guidance.title, 32, Color.WHITE));
        guidanceView.addView(text(guidance.description, 18, 0xffb0b0b0));
        root.addView(guidanceView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.4f));
        ListView list = new ListView(context);
        adapter = new BaseAdapter() {
            public int getCount() { return rows.size(); }
            public Object getItem(int position) { return rows.get(position); }
            public long getItemId(int position) { return rows.get(position).id; }
            public boolean areAllItemsEnabled() { return false; }
            public boolean isEnabled(int position) { return (rows.get(position).flags & 16) != 0; }
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row view is built on every call and convertView is ignored, so no row
                // view is reused as leanback's list does.
                return row(rows.get(position));
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> choose(rows.get(position)));
        root.addView(list, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6f));
        refresh();
        return root;
    }

    private void choose(GuidedAction action) {
        if (action.subActions != null) {
            expanded = expanded == action ? null : action;
        } else if (expanded != null && expanded.subActions.contains(action)) {
            if (action.checkSetId < 0)
                action.flags ^= 1;
            else if (action.checkSetId > 0)
                for (GuidedAction other : expanded.subActions)
                    if (other.checkSetId == action.checkSetId)
                        other.flags = other == action ? other.flags | 1 : other.flags & ~1;
            if (onSubGuidedActionClicked(action))
                expanded = null;
        } else {
            onGuidedActionClicked(action);
            return;
        }
        refresh();
    }

    private void refresh() {
        rows.clear();
        for (GuidedAction action : actions) {
            rows.add(action);
            if (action == expanded)
                rows.addAll(action.subActions);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private View row(GuidedAction action) {
        Context context = getActivity();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(actions.contains(action) ? 16 : 48), dp(8), dp(16), dp(8));
        row.setAlpha((action.flags & 16) != 0 ? 1f : 0.4f);
        if (action.checkSetId != 0) {
            CompoundButton box = action.checkSetId < 0 ? new CheckBox(context) : new RadioButton(context);
            box.setChecked(action.isChecked());
            box.setClickable(false);
            box.setFocusable(false);
            row.addView(box);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(action.title, 20, Color.WHITE));
        if (action.description != null && action.description.length() > 0)
            texts.addView(text(action.description, 16, 0xffb0b0b0));
        row.addView(texts);
        return row;
    }

    private TextView text(CharSequence value, int sp, int color) {
        TextView view = new TextView(getActivity());
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
