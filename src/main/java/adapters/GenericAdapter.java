/*
 * Backs an Android list or spinner with a capped, filterable list of objects. Two lists are kept:
 * items holds every element and filtered holds what is shown, and getCount, getItem and both view
 * methods read filtered when it is not null and items otherwise. Typing in a field wired to
 * filterTextWatcher runs CustomFilter, which replaces filtered with the matching items. The data
 * methods change both lists together and trim to MaxSize when it is positive, and subclasses fill
 * rows through LoadItemView and LoadDropDownView.
 */
package adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import exceptions.ExceptionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class GenericAdapter extends ArrayAdapter<Object>
{
	private Context context;
	private int listViewItem;
	private int dropDownView;
	private List<Object> items = null;
	/**
	 * At first filtered is the very list handed to the base adapter, while items is a separate
	 * copy; a published filter result or a cap trim makes filtered a list of its own.
	 */
	private List<Object> filtered = null;
	private Filter filter = null;
	/**
	 * Upper bound on the element count; zero or less disables trimming.
	 */
	public int MaxSize = 0;
	public TextWatcher filterTextWatcher;

	public GenericAdapter(Context context, int resource, List<Object> objects,  int nMaxSize)
	{
		super(context, resource, objects);
		this.context = context;
		this.listViewItem = resource;
		this.dropDownView = resource;
		this.MaxSize = nMaxSize;
		this.filtered = objects;
		items = new ArrayList<Object>(objects);
		this.filter = new CustomFilter();
		filterTextWatcher = new TextWatcher(){
			public void afterTextChanged(Editable s){}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){getFilter().filter(s);}
		};
	}

	@Override
	public int getCount(){ return filtered != null ? filtered.size() : items.size(); }

	public void SetData(Collection<?> collection){ 
		if(MaxSize > 0){
			// Drop the oldest elements until the collection fits
			Iterator<?> iterator = collection.iterator();
			// This changes the caller's collection, whose iterator must support remove: with
			// MaxSize 2 and [a,b,c,d] the loop removes a and b, leaving [c,d].
			while(collection.size() > MaxSize){ iterator.next(); iterator.remove(); }
		}
		// Clearing and refilling keeps filtered as the same list object, so while it is still the
		// base adapter's list, that list changes too.
		filtered.clear();
		filtered.addAll(collection);
		items.clear();
		items.addAll(collection);
		notifyDataSetChanged();
	}

	@Override
	public void clear() {		
		// super.clear empties the base adapter's list, which may be filtered itself; both fields
		// are then cleared as well.
		super.clear();
		try{
			if(filtered != null) filtered.clear();
			if(items != null) items.clear();
		}catch(Exception e){
		}
	}

	public void AddData(Object nObject){
		filtered.add(nObject);
		items.add(nObject);
		// Past the cap, the oldest entries are dropped from the front. After that, filtered is a
		// copy of items, so any active filter result is replaced.
		if(MaxSize > 0 && items.size() > MaxSize){
			while(items.size() > MaxSize) items.remove(0);
			filtered = new ArrayList<Object>(items);
		}
		notifyDataSetChanged();
	}

	public void InsertData(Object nObject){
		filtered.add(0, nObject);
		items.add(0,nObject);
		if(MaxSize > 0 && items.size() > MaxSize){
			while(items.size() > MaxSize) items.remove(items.size()-1);
			filtered = new ArrayList<Object>(items);
		}
		notifyDataSetChanged();
	}

	/**
	 * nIndex is a shown position: the element there is removed from filtered by position and from
	 * items by itself, whose positions differ while a filter is active.
	 */
	public void RemoveData(int nIndex){
		Object nObject = getItem(nIndex);
		int nCount = filtered.size();
		remove(nObject);
		// While filtered is the list backing the base adapter, remove already took it out.
		if(filtered.size() == nCount) filtered.remove(nIndex);
		items.remove(nObject);
		notifyDataSetChanged();
	}

	public List<Object> getAllItems(){return items;}

	@Override
	public Object getItem(int position){return this.filtered == null ? items.get(position) : this.filtered.get(position);}

	/**
	 * Case-insensitive substring test on toString; CustomFilter calls it per element, so
	 * subclasses override it to change what matches.
	 */
	protected boolean ContainsString(Object nElement, CharSequence constraint){return nElement.toString().toLowerCase().contains(constraint.toString().toLowerCase());}

	@Override
	public void setDropDownViewResource(int resource) {
		this.dropDownView = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call instead of reusing convertView; if anything throws,
		// the error is published and convertView is returned as passed, possibly null.
		View rowView = convertView;
		try{
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			rowView = inflater.inflate(listViewItem, null);
			
			Object nObject = null;
			if(filtered == null) nObject = items.get(position);
			else nObject = filtered.get(position);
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
			Object nObject = filtered.get(position);
			if(nObject != null) LoadDropDownView(rowView, nObject);
		}catch(Exception e){ExceptionManager.Publish(e, getClass().getSimpleName(), "getView");}
		return rowView;
	}

	@Override
	public Filter getFilter() {
		if(filter == null) filter = new CustomFilter();
		return filter;
	}

	/**
	 * Hooks for subclasses to bind an element to its row; the defaults leave the row unchanged.
	 */
	protected void LoadItemView(View convertView, Object nObject, int position){ }

	protected void LoadDropDownView(View convertView, Object nObject){ }

	private class CustomFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// This runs on the Filter's worker thread. An empty constraint yields a copy of all
			// items; otherwise matches keep item order, e.g. items [Apple, Banana] with "an" give
			// [Banana].
			String filterString = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();			
			final ArrayList<Object> nList = new ArrayList<Object>();
			final ArrayList<Object> nFiltered = new ArrayList<Object>();
			Object item = null;

			for(Object element : items){
				nList.add(element);
			}

			if (filterString != null && filterString.length() > 0) {
				for (int i=0; i<nList.size(); i++) {
					item = nList.get(i);
					if(ContainsString(item , filterString)){
						nFiltered.add(item);
					}
				}
				results.count = nFiltered.size();
				results.values = nFiltered;
			} else {
				results.values = nList;
				results.count = nList.size();
			}
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,  FilterResults results) {
			// Runs on the UI thread; from here filtered is the new list, not the base adapter's,
			// which is what RemoveData's size check tells apart.
			filtered = (ArrayList<Object>) results.values;
			notifyDataSetChanged();
		}
	}
}
