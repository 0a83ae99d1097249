/*
 * Shows a list of ApplicationException rows, each with its application name and a delete button,
 * backed by the list the caller supplies. Deleting a row removes it from the database through
 * DatabaseLayer and then from the list, and addApplicationException appends new rows; both refresh
 * the view. Only the last row shows an extra gap view.
 */
package com.tf.wakeongesture.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tf.wakeongesture.R;
import com.tf.wakeongesture.common.DatabaseLayer;
import com.tf.wakeongesture.model.ApplicationException;

import java.util.List;

public class ExceptionsAdapter extends ArrayAdapter<ApplicationException> {
	private List<ApplicationException> exceptions;
	private int resource;
	
	public ExceptionsAdapter(Context context, int resource, List<ApplicationException> objects) {
		super(context, resource, objects);
		
		this.exceptions = objects;
		this.resource = resource;
	}
	
	public void addApplicationException(ApplicationException applicationException) {
		exceptions.add(applicationException);
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return exceptions.size();
	}
	
	public long getItemId(int position) {
		return getItem(position).getId();
	}
	
	public ApplicationException getItem(int position) {
		return exceptions.get(position);
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
		    LayoutInflater li = LayoutInflater.from(getContext());
		    // Rows are inflated once and then reused whenever Android passes back a recycled view.
		    convertView = li.inflate(resource, null);
		}
		
		((TextView) convertView.findViewById(R.id.lblApplicationName)).setText(getItem(position).getApplicationName());
		
		// Delete button removes the exception from the database and the list
		View deleteButton = convertView.findViewById(R.id.btnDelete);
		// The listener is set again on each bind, because a recycled view may now show a different
		// position.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseLayer.removeException(getItemId(position));
				remove(getItem(position));
				notifyDataSetChanged();
			}
		});
		
		// With three items, only position 2 shows the gap.
		if (position == getCount() - 1) {
			convertView.findViewById(R.id.gapView).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.gapView).setVisibility(View.GONE);
		}
		
		return convertView;
	}
}
