/*
 * Binds PuzzleListEntity items to grid cells inflated from puzzle_list_row, picking the icon by
 * the myPuzzle flag and showing the puzzle name. Each cell's tag is set to its entity, which is
 * how PuzzleListActivity.onItemClick finds what was tapped.
 */
package com.lanrera.pzlmessenger.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrera.pzlmessenger.R;

import java.util.List;

public class PuzzleListAdapter extends ArrayAdapter<PuzzleListEntity> {

    private LayoutInflater inflater = null;
    private int resourceId = R.layout.puzzle_list_row;
    /**
     * constructor.
     * @param context context
     * @param items puzzle list data
     */
    public PuzzleListAdapter(Context context, List<PuzzleListEntity> items) {
        // Resource id 0 is passed because getView inflates resourceId itself and never falls back
        // to ArrayAdapter's own view creation.
        super(context, 0, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        PuzzleListEntity item = getItem(position);
        if (convertView != null) {
            view = convertView;
        } else {
            view = inflater.inflate(resourceId, null );
        }
        // The tag is reset on every call, including for a recycled convertView, so a reused cell
        // never carries the entity of the item it showed before.
        view.setTag(item);
        ImageView image = (ImageView) view.findViewById(R.id.puzzle_list_row_btn);
        if (item.isMyPuzzle()) {
            image.setImageResource(R.drawable.btn_my_puzzle);
        } else {
            image.setImageResource(R.drawable.btn_gift_puzzle);
        }
        TextView name = (TextView) view.findViewById(R.id.puzzle_list_row_text);
        name.setText(item.getPuzzleName());
        return view;
    }
}
