package inspections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import exceptions.ExceptionManager;

import java.util.ArrayList;

import tsoinspections.solutions.tracking.tsoinspections.R;

/**
 * Adapter that renders each inspection as a single TextView showing its Name in black; used where
 * a plain selectable list of inspections is needed.
 */
public class InspectionAdapter extends ArrayAdapter<beInspection> {
	
	public Context context;
	public ArrayList<beInspection> items;

	public InspectionAdapter(Context context, int textViewResourceId, ArrayList<beInspection> objects) {
		super(context, textViewResourceId, objects);
		
		this.context = context;
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try
		{
			// A new view is inflated on every call and convertView is never reused. The layout
			// root must be a TextView or the cast fails.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			//Inflamos el layout para crear los items de la lista.	
			TextView v = (TextView) inflater.inflate(R.layout.list_item_select, parent,false);
			
			//Enviamos el nombre de la inspección a la vista del item.
			v.setText(items.get(position).Name);
			//Definimos el color de la fuente del item.
			v.setTextColor(context.getResources().getColor(R.color.black));
			return v;
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(),"getView");
			// Returning null after publishing the error hands ListView a null view, so a failure
			// here surfaces again in the list itself.
			return null;
		}
	}
}
