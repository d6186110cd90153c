/*
 * List adapter that shows URL entries as rows with a title line and a URL line from the
 * historyitem layout. It keeps the list it was given, which is the same list the base ArrayAdapter
 * reads. As a result, removeEntry and clearEntries change what is displayed, but the view updates
 * only after notifyDataSetChanged.
 */
package coco.mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class HistoryAdapter extends ArrayAdapter {
	
	  private final Context context;
	  private List entries;
	  
	  public HistoryAdapter(Context c, List e) {
		    super(c, R.layout.historyitem, e);
		    context = c;
		    entries = e;
	  }
	  
	  public void clearEntries() {
		  entries.clear();
	  }
	  
	  public void removeEntry(UrlEntry entry) {
		  entries.remove(entry);
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.historyitem, parent, false);
	    TextView title = (TextView) rowView.findViewById(R.id.title);
	    TextView url = (TextView) rowView.findViewById(R.id.url);
	    title.setText(((UrlEntry)entries.get(position)).getTitle());
	    url.setText(((UrlEntry)entries.get(position)).getUrl());
	    return rowView;
	  }
	  
	  @Override
	 	 public void remove(Object i) {
		  	// Routes the base remove through removeEntry, so the removed item must be a UrlEntry
		  	// or the cast throws.
		  	removeEntry((UrlEntry)i);
	 	 }
}
