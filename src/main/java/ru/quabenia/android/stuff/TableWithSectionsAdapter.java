/*
 * Adapter that flattens a sectioned table into list positions, with each section taking one header
 * position followed by its rows. Subclasses supply the shape and text through the abstract hooks
 * and may override the optional ones. Each position-based method repeats the same scan to turn a
 * flat position into a section and a row, where row 0 is the header, and then passes row-1 to the
 * hooks. getView picks one of five layouts (header, single, first, last, middle) by the same rules
 * as getItemViewType, so recycled views match their slot. Clicks on a row's disclosure button come
 * back through onClick(View) by way of the button's tag.
 */
package ru.quabenia.android.stuff;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.quabenia.android.R;

public abstract class TableWithSectionsAdapter extends BaseAdapter implements View.OnClickListener {
	/**
	 * The tag must be the string set in getView; its row part is already zero-based among the
	 * section's rows.
	 */
	public void onClick(View v) {
		// the tag holds "section row"
		String tag = (String)v.getTag();
		String[] taga = tag.split(" ");
		DisclosureButtonClick(Integer.parseInt(taga[0]), Integer.parseInt(taga[1]));
	}

	/**
	 * Optional hooks with neutral defaults; their row argument is zero-based within the section
	 * and does not count the header.
	 */
	protected void DisclosureButtonClick(int section, int row) {}
	protected boolean needDisclosureButton(int section, int row) {return false; }
	protected int colorForRowInSection(int section, int row) { return Color.BLACK; }
	protected int backgroundForRowInSection(int section, int row) { return Color.TRANSPARENT; }
	protected boolean isRowEnabled(int section, int row) { return true; }
	protected boolean clickForRow(Context context, int section, int row) { return false; }
	protected boolean clickForHeader(Context context, int section) { return false; }
	protected boolean createContextMenu(Context context, ContextMenu menu, int section, int row) { return false; }
	protected boolean onMenuItemSelected(Context context, int item, int section, int row) { return false; }
	/**
	 * Required hooks that define how many sections and rows exist and what text each shows.
	 */
	protected abstract int numberOfSections();
	protected abstract int numberOfRowsInSection(int Section);
	protected abstract String headerForSection(int Section);
	protected abstract String textForRowInSection(int Section, int Row);

	private final LayoutInflater mLayoutInflater;
	public TableWithSectionsAdapter(LayoutInflater layoutInflater) {
		mLayoutInflater = layoutInflater;
	}

	/**
	 * Context menus are offered only for rows; header positions return false without calling the
	 * hook.
	 */
	public boolean onCreateContextMenu(Context context, ContextMenu menu, int position) {
		int CurrentSection = 0;
		int CurrentRow = 0;
		int CurrentCount = 0;
		for(int a = 0; a < this.numberOfSections(); a++) {
			int rowcount = this.numberOfRowsInSection(a);
			// Each section spans rowcount+1 positions. Example: sections with 2 and 3 rows give
			// header A at 0, A's rows at 1–2, header B at 3 and B's rows at 4–6. Position 5 yields
			// section 1 with CurrentRow 2, so the hook receives row 1.
			if(position < CurrentCount + rowcount + 1) {
				CurrentSection = a;
				CurrentRow = position - CurrentCount;
				break;
			}
			CurrentCount += rowcount + 1;
		}
		// A position past the last section leaves CurrentRow at 0 as well, so it is treated like a
		// header of section 0.
		if(CurrentRow == 0)
			return false;
		return createContextMenu(context, menu, CurrentSection, CurrentRow - 1);
	}

	/**
	 * Uses the same mapping as onCreateContextMenu and forwards the selected item id; header
	 * positions are ignored.
	 */
	public boolean onContextItemSelected(Context context,  int item, int position) {
		int CurrentSection = 0;
		int CurrentRow = 0;
		int CurrentCount = 0;
		for(int a = 0; a < this.numberOfSections(); a++) {
			int rowcount = this.numberOfRowsInSection(a);
			if(position < CurrentCount + rowcount + 1) {
				CurrentSection = a;
				CurrentRow = position - CurrentCount;
				break;
			}
			CurrentCount += rowcount + 1;
		}
		if(CurrentRow == 0)
			return false;
		return onMenuItemSelected(context, item, CurrentSection, CurrentRow - 1);
	}

	/**
	 * Uses the same mapping; a header goes to clickForHeader and a row goes to clickForRow with
	 * its zero-based index.
	 */
	public boolean onClick(Context context, int position) {
		int CurrentSection = 0;
		int CurrentRow = 0;
		int CurrentCount = 0;
		for(int a = 0; a < this.numberOfSections(); a++) {
			int rowcount = this.numberOfRowsInSection(a);
			if(position < CurrentCount + rowcount + 1) {
				CurrentSection = a;
				CurrentRow = position - CurrentCount;
				break;
			}
			CurrentCount += rowcount + 1;
		}
		if(CurrentRow == 0)
			return clickForHeader(context, CurrentSection);
		return clickForRow(context, CurrentSection, CurrentRow - 1);
	}

	@Override
	public final boolean isEnabled(int position) {
		int CurrentSection = 0;
		int CurrentRow = 0;
		int CurrentCount = 0;
		for(int a = 0; a < this.numberOfSections(); a++) {
			int rowcount = this.numberOfRowsInSection(a);
			if(position < CurrentCount + rowcount + 1) {
				CurrentSection = a;
				CurrentRow = position - CurrentCount;
				break;
			}
			CurrentCount += rowcount + 1;
		}
		if(CurrentRow == 0)
			return false;
		return isRowEnabled(CurrentSection, CurrentRow - 1);
	}

	@Override
	public final int getCount() {
		int result = 0;
		for(int a = 0; a < this.numberOfSections(); a++) {
			result += 1 + this.numberOfRowsInSection(a);
		}
		return result;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int CurrentSection = 0;
		int CurrentRow = 0;
		int rowcount = 0;
		int CurrentCount = 0;
		for(int a = 0; a < this.numberOfSections(); a++) {
			rowcount = this.numberOfRowsInSection(a);
			if(position < CurrentCount + rowcount + 1) {
				CurrentSection = a;
				CurrentRow = position - CurrentCount;
				break;
			}
			CurrentCount += rowcount + 1;
		}
		if(convertView == null) {
			if(CurrentRow == 0)
				convertView = mLayoutInflater.inflate(R.layout.table_row_section, parent, false);
			else {
				// A lone row gets the single layout; otherwise the first row gets up, the last
				// (CurrentRow equal to rowcount) gets down and the rest get middle. The single
				// check comes first because a lone row is both first and last.
				if(rowcount == 1)
					convertView = mLayoutInflater.inflate(R.layout.table_row_single, parent, false);
				else if(CurrentRow == 1)
					convertView = mLayoutInflater.inflate(R.layout.table_row_up, parent, false);
				else
					if(CurrentRow == rowcount)
						convertView = mLayoutInflater.inflate(R.layout.table_row_down, parent, false);
					else
						convertView = mLayoutInflater.inflate(R.layout.table_row_middle, parent, false);
			}

		}
		// Every layout needs a TextField view, and row layouts also need a DisclosureButton.
		TextView text = (TextView)convertView.findViewById(R.id.TextField);
		if(CurrentRow != 0) {
			text.setText(this.textForRowInSection(CurrentSection, CurrentRow - 1));
			text.setTextColor(this.colorForRowInSection(CurrentSection, CurrentRow - 1));
			convertView.setBackgroundColor(this.backgroundForRowInSection(CurrentSection, CurrentRow - 1));
			ImageView img = (ImageView)convertView.findViewById(R.id.DisclosureButton);
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			if(this.needDisclosureButton(CurrentSection, CurrentRow - 1))
				img.setVisibility(ImageView.VISIBLE);
			else
				img.setVisibility(ImageView.INVISIBLE);
			// The adapter handles the button click itself; the tag carries the section and the
			// zero-based row for onClick(View).
			img.setOnClickListener(this);
			img.setTag(String.valueOf(CurrentSection) + " " + String.valueOf(CurrentRow - 1));
		} else
			text.setText(this.headerForSection(CurrentSection));
		return convertView;
	}

	@Override
	public final int getItemViewType(int position) {
		int CurrentRow = 0;
		int rowcount = 0;
		int CurrentCount = 0;
		for(int a = 0; a < this.numberOfSections(); a++) {
			rowcount = this.numberOfRowsInSection(a);
			if(position < CurrentCount + rowcount + 1) {
				CurrentRow = position - CurrentCount;
				break;
			}
			CurrentCount += rowcount + 1;
		}
		if(CurrentRow == 0)
			return 0;
		if(rowcount == 1)
			return 1;
		if(CurrentRow == 1)
			return 2;
		if(CurrentRow == rowcount)
			return 3;
		return 4;
	}

	static final int VIEW_TYPE_COUNT = 5;
	@Override
	public final int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public final boolean areAllItemsEnabled() {
		return false;
	}

}
