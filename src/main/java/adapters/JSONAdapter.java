/*
 * Backs an Android list or spinner with the JSON objects of a JSONArray. items holds all objects
 * and filtered what is shown, and reads fall back to items while filtered is null. Typing in a
 * field wired to filterTextWatcher runs CustomFilter, which keeps the objects for which the
 * subclass's ContainsString returns true and publishes them as filtered. The data methods often
 * leave both fields pointing at one array, and the filtered != items checks keep such a shared
 * array from receiving an element twice.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;

import exceptions.ExceptionManager;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONAdapter extends BaseAdapter{
	private Context context;
	private int listViewItem;
	private int dropDownView;
	private JSONArray	items = null;
	private JSONArray filtered = null;
	private Filter filter = null;
	public TextWatcher filterTextWatcher;

	public JSONAdapter(Context context, int listViewItem, JSONArray objects){
		super();
		this.context = context;
		this.listViewItem = listViewItem;
		this.dropDownView = listViewItem;
		// items is still null here, so filtered starts null and reads use items until a filter
		// result is published.
		this.filtered = items;
		items = objects;
		this.filter = new CustomFilter();
		filterTextWatcher = new TextWatcher(){
			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){getFilter().filter(s);}
		};
	}

	@Override
	public int getCount(){ return filtered != null ? filtered.length() : items.length(); }

	public void SetData(JSONArray collection){ 
		// Both fields now share one array, which drops any active filter result.
		filtered = collection;
		items = collection;
		notifyDataSetChanged();
	}
	
	/**
	 * Each element is appended to items, and to filtered when that is a separate array; while
	 * filtered is null, reads use items.
	 */
	public void AddData(JSONArray nArray) throws JSONException{
		if(filtered == null && items == null) filtered = new JSONArray();
		if(items == null) items = new JSONArray();
		for(int i = 0; i < nArray.length(); i++){
			// When filtered is the same array as items, the put on items alone adds the element
			// once.
			if(filtered != null && filtered != items) filtered.put(nArray.get(i));
			items.put(nArray.get(i));
		}
		notifyDataSetChanged();
	}
	
	public void InsertData(JSONArray nArray) throws JSONException{
		if(filtered == null) filtered = new JSONArray();
		if(items == null) items = new JSONArray();
		if(nArray.length() > 0){ 
			if(0 < items.length()){
				// Merges by text: the outer brackets of both JSON texts are stripped and the rest
				// joined, so [{"a":1}] before [{"b":2}] becomes [{"a":1},{"b":2}], parsed into a
				// new array that both fields then share.
				String nInputText = nArray.toString();
				String nItemsText = items.toString();
				nInputText = nInputText.substring(1,nInputText.length()-1);
				nItemsText = nItemsText.substring(1,nItemsText.length()-1);
				items = new JSONArray("[" + nInputText + "," + nItemsText + "]");
				filtered = items;
			}else
			{
				filtered = nArray;
				items = nArray;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * This overload expects items to be non-null already.
	 */
	public void AddData(JSONObject nObject){
		if(filtered != null && filtered != items) filtered.put(nObject);
		items.put(nObject);
		notifyDataSetChanged();
	}

	public void RemoveData(int nIndex){
		try{
			JSONObject nObject = getItem(nIndex);
			if(items != null){
				JSONArray nArray = new JSONArray();
				for(int i = 0; i < items.length(); i++){
					// Comparison is by reference, so the instance getItem returned is dropped
					// wherever it appears; any exception is swallowed, and items is only replaced
					// once the loop completes.
					if(items.getJSONObject(i) != nObject){
						nArray.put(items.get(i));
					}
				}
				items = nArray;
				// Filtering is asynchronous, so items changes now while filtered is replaced
				// later; since the empty constraint is not special-cased, what remains shown
				// depends on the subclass's ContainsString.
				getFilter().filter("");
			}
		} catch(Exception e){}
	}

	public JSONArray getAllItems(){return items;}

	@Override
	public JSONObject getItem(int position){
		try{
			return this.filtered == null ? items.getJSONObject(position) : this.filtered.getJSONObject(position);
		}catch(Exception e){return null;}
	}

	/**
	 * With this default nothing matches, so every filter, the empty one included, shows no rows
	 * until a subclass overrides it.
	 */
	protected boolean ContainsString(JSONObject nElement, CharSequence constraint){return false;}

	@Override
	public long getItemId(int position) {return 0;}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		try{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(listViewItem, null);
			JSONObject nObject = null;
			if(filtered == null) nObject = items.getJSONObject(position);
			else nObject = filtered.getJSONObject(position);
			if(nObject != null) LoadItemView(rowView, nObject, position);
		}catch(Exception e){
			ExceptionManager.Publish(e, getClass().getSimpleName(), "getView");
		}
		return rowView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		try{		
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(dropDownView, null);
			}
			JSONObject nObject = getItem(position);
			if(nObject != null) LoadDropDownView(rowView, nObject);
		}catch(Exception e){ExceptionManager.Publish(e, getClass().getSimpleName(), "getView");}
		return rowView;
	}

	public Filter getFilter() {
		if(filter == null) filter = new CustomFilter();
		return filter;
	}

	protected void LoadItemView(View convertView, JSONObject nObject, int position){ }

	protected void LoadDropDownView(View convertView, JSONObject nObject){ }

	private class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String filterString = constraint.toString().toLowerCase(Locale.getDefault());
			FilterResults results = new FilterResults();			
			JSONArray nList = new JSONArray();
			final JSONArray nFiltered = new JSONArray();
			JSONObject item = null;
			if (filterString != null) {
				// Locks on the filter object only while taking the items reference; the loop then
				// reads that array unlocked.
				synchronized (this) {
					nList = items;
				}

				final int count = nList.length();
				for(int i = 0; i < count; i++){
					try{
						// Elements that are not JSONObjects throw here and are skipped.
						item = nList.getJSONObject(i);
						if(ContainsString(item , filterString)){
							nFiltered.put(item);
						}
					}catch(JSONException e){}
				}

				results.count = nFiltered.length();
				results.values = nFiltered;
			} else {
				synchronized (this) {
					results.values = items;
					results.count = items.length();
				}
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filtered = (JSONArray) results.values;
			notifyDataSetChanged();
			// Both notifications are sent after filtered is replaced.
			notifyDataSetInvalidated();
		}
	}
}
