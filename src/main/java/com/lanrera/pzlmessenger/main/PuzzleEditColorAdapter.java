/*
 * Turns a list of color ints into list rows, each an image whose background is filled with that
 * color. An old row view handed back by the widget is reused, and each row's tag holds its color
 * so the value can be read back from the view.
 */
package com.lanrera.pzlmessenger.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.R;

import java.util.List;

public class PuzzleEditColorAdapter extends ArrayAdapter<Integer> {
	private List<Integer> items = null;
	private LayoutInflater inflater = null;
	private int resourceId;

	public PuzzleEditColorAdapter(
			Context context, int resourceId, List<Integer> items){
		super(context, resourceId, items );
		this.resourceId = resourceId;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // For example, 0xFFFF0000 at this position paints the row image solid red; a position
        // outside the list throws from get.
        int rowColor = items.get(position);

        if(convertView != null) {
            view = convertView;
        }
        else {
            view = inflater.inflate(resourceId, null);
        }

        // The tag is set on every call, including on reused rows, so it always matches the current
        // position.
        view.setTag(rowColor);
        view.setKeepScreenOn(true);

        ImageView rowImage = (ImageView)view.findViewById(R.id.puzzle_edit_color_row);
        rowImage.setBackgroundColor(rowColor);

        return view;
    }

}
