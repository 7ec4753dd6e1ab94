package inspections;

import adapters.GenericAdapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import binaries.beBinary;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import java.util.ArrayList;

import org.joda.time.DateTime;

import synchronization.SyncAgent;

import tsoinspections.solutions.tracking.tsoinspections.R;

/**
 * Lists this unit's inspections from the last seven days and starts new ones. It finishes at once
 * when no unit is registered (unit ID -1).
 */
public class Inspections extends ActivityBase {
	
	/**
	 * Request code shared by every NewInspection launch, whether opening a saved inspection or
	 * starting a new one.
	 */
	private int ACTIVITY_NEWINSPECION = 4001;
	
	ListView listView;
	ArrayList<beInspectionUnit> unitInspections;
	ArrayList<beInspection> inspections;
	LinearLayout lyEmptyList;
	TextView btnNew;
	
	private String titleDetail = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_inspections);
		
		Registry registry = Registry.GetInstance();
		
		try
		{
			//Obtenemos el nombre de la ventana.
            String title = getString(R.string.inspections);

            // Definimos el titulo de la ventana.
            if (getIntent().getExtras()!=null) {
                if (getIntent().getExtras().containsKey("Title")) {
                    // A caller-supplied Title replaces the default inspections title, and the
                    // third flag is passed as false instead of true.
                    SetTitle(getIntent().getExtras().getString("Title"),R.mipmap.icon_back_option,false,true);
                } else {
                    SetTitle(title,R.mipmap.icon_back_option,true,true);
                }
            } else {
                SetTitle(title,R.mipmap.icon_back_option,true,true);
            }

            if (getIntent().getExtras()!=null)
            {
                if (getIntent().getExtras().containsKey("TitleDetail")) {
                    // TitleDetail is appended to the inspection name in the title sent to
                    // NewInspection; it stays empty when absent.
                    titleDetail = getIntent().getExtras().getString("TitleDetail");
                }
            }

            if(registry.GetUnitID() == -1)
            {
                ShowToast(getString(R.string.unit_info_error),ToastType.Error);
                // finish() does not stop onCreate, so LoadControls still runs and queries with
                // unit ID -1 before the activity closes.
                finish();
            }

			LoadControls();
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(),"onCreate");
		}
	}
	
	GenericAdapter adapter;
	public void LoadControls()
	{
		try
		{
			lyEmptyList = (LinearLayout) findViewById(R.id.lyEmptyList);
			unitInspections = new ArrayList<beInspectionUnit>();
			
			//Instanciamos el adaptador para las inspecciones de la unidad.
	    	adapter = new GenericAdapter(this,R.layout.row_list_subtitle, new ArrayList<Object>(), 0){
	    		
	    		@Override
			    protected void LoadItemView(View v,Object item, int position) {
	    			// Metodo de la clase abstracta GenericAdapter que permite
	    			// cargar cada control individual para cada elemento del listado
	    			// dependiendo de su tipo, aqui se definen los controles que seran visibles y sus valores.
	    			try
			        {
	    				beInspectionUnit unitInspection = (beInspectionUnit)item;
			        	
			            //Obtenemos y llenamos dinamicamente desde cada objeto los controles que conforman cada
			            //uno de los item que conforman el listado.
						TextView txtTitle=(TextView)v.findViewById(R.id.txtTitle);
						TextView  txtSubtitle=(TextView)v.findViewById(R.id.txtSubtitle);
				
						//Mostramos el nombre y la fecha de la inspeccion.
	    				txtTitle.setText(unitInspection.Name);
						// EventDate is a long and is shown in 12-hour local time with an AM/PM
						// marker.
						txtSubtitle.setText(DateManagement.ConvertToLocalSring(unitInspection.EventDate,"MM/dd/yyyy hh:mm aa"));
						
						boolean bHasSigns = false;
						// Check if it has a repair signature
						if(!unitInspection.Failed)
						{
							for(beBinary binSign : unitInspection.Signatures)
							{
								// Ref1 must be non-null on every signature, or equals throws and
								// the catch below leaves this row's colours unset.
								if(binSign.Ref1.equals("Repair"))
								{
									bHasSigns = true;
									break;
								}
							}

							if(bHasSigns)
							{
								txtTitle.setTextColor(Color.parseColor("#006400"));
								txtSubtitle.setTextColor(Color.parseColor("#006400"));
							}
							else
							{
								int iCurrentColor = Color.parseColor("#000000");
								txtTitle.setTextColor(iCurrentColor);
								txtSubtitle.setTextColor(iCurrentColor);
							}
						}
						else
						{
							int iCurrentColor = Color.parseColor("#FF0000");
							txtTitle.setTextColor(iCurrentColor);
							txtSubtitle.setTextColor(iCurrentColor);
						}
	    			}
			        catch (Exception ex) {
			        	ex.printStackTrace();
			        }
	    		};
	    		
				@Override
				protected boolean ContainsString(Object item, CharSequence constraint) {
					// Every unit inspection passes any filter text, so filtering never hides rows
					// in this list.
					return true;
				}
	    	};
	        
	        listView = (ListView) findViewById(R.id.listView);
	        
	        // Registramos el evento onItemClick para la lista de inspecciones.
	    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
					try 
					{
						beInspectionUnit unitInspection = (beInspectionUnit)listView.getItemAtPosition(position);
						
						// Defino el tipo de intent para realizar el envio de los datos de la inspeccion a una Nueva ventana.
						Intent intent = new Intent(Inspections.this, NewInspection.class); 
						// Defino los extras de la inspeccion.
						intent.putExtra("UnitInspection", unitInspection);
						startActivityForResult(intent,ACTIVITY_NEWINSPECION);
					} 
					catch (Exception ex) {
						ExceptionManager.Publish(ex, getClass().getSimpleName(),"onItemClick");
					}
				}
			});
	    	
	    	// Asigno el adaptador a la lista para que sea cargado.
	    	listView.setAdapter(adapter);
	    	
	    	// Assigned inspections must be loaded before the New button can be pressed, because
	    	// its handler reads inspections.size().
	    	GetInspections();
	    	
	    	GetUnitInspections();
	    	
	    	//Agregamos el evento 'OnClick' para el boton de nueva inspeccion.
			btnNew = (TextView) findViewById(R.id.btnNew);
			btnNew.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// If GetInspections failed and returned or left null, this size() call throws
					// inside the click handler, which has no catch.
					if(inspections.size() > 0)
					{
						brInspections inspectionManager = new brInspections();
						// The stored last inspection is assigned here but not read anywhere else
						// in this class.
						unitInspectionReviewSign = inspectionManager.GetLastInspection(null, null, Registry.GetInstance().GetUnitID());
						
						// Check how many inspections
						if(inspections.size() < 2)
						{
							beInspection inspection = inspections.get(0);
							// Defino el tipo de intent para realizar el envio de los datos de la inspeccion a una Nueva ventana.
							Intent intent = new Intent(Inspections.this, NewInspection.class);
							// Defino los extras de la inspeccion.
							intent.putExtra("Inspection", inspection);
                            intent.putExtra("Title",inspection.Name + titleDetail);
							startActivityForResult(intent,ACTIVITY_NEWINSPECION);
						}
						else
						{
							ShowInspectionsList();
						}
					}
					else
					{
						AlertDialog.Builder dialog = new AlertDialog.Builder(Inspections.this);
						dialog.setTitle(getString(R.string.inspections));

                        // Mostrar texto de alerta dependiendo del idioma.
						dialog.setMessage(getString(R.string.message_no_inspections_assigned));

						dialog.setNeutralButton(getString(R.string.neutral_button_popup),new DialogInterface.OnClickListener()
	                    {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which)
	                        {
	                            dialog.cancel();
	                        }
	                    });
						dialog.show();
					}
				}
			});
		}
		catch (Exception ex) {
			ExceptionManager.Publish(ex, getClass().getSimpleName(),"LoadControls");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void ShowInspectionsList()
	{
		try
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.inspection_select_inspection));
			final GenericAdapter inspectionsAdapter = new GenericAdapter(Inspections.this,R.layout.row_list, new ArrayList<Object>(), 0) 
			{
				@Override
				protected void LoadItemView(View v, Object item, int position)
				{
					// Metodo de la clase abstracta GenericAdapter que permite
					// cargar cada control individual para cada elemento del listado
					// dependiendo de su tipo, aqui se definen los controles que seran visibles y sus valores.
					try 
					{
						beInspection inspection = (beInspection) item;

						//Obtenemos y llenamos dinamicamente desde cada objeto los controles que conforman cada
						//uno de los item que conforman el listado.
						TextView txtTitle =  (TextView)v.findViewById(R.id.txtTitle);
						//Mostramos el nombre de la inspeccion.
						txtTitle.setText(inspection.Name);
					} 
					catch (Exception ex) 
					{
						ExceptionManager.Publish(ex, getClass().getSimpleName(),"LoadItemView");
					}
				}

				@Override
				protected boolean ContainsString(Object item, CharSequence query)
				{
					// Only the object's text is lowercased; the query keeps its case, so a query
					// with capitals matches nothing.
					String sObj = item.toString().toLowerCase();
					return sObj.startsWith(query.toString());
				}
			};
			builder.setAdapter(inspectionsAdapter,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					try
					{
						// which indexes into inspections directly, so the dialog adapter must hold
						// the same list in the same order.
						beInspection inspection = inspections.get(which);
						
						// Defino el tipo de intent para realizar el envio de los datos de la inspeccion a una Nueva ventana.
						Intent intent = new Intent(Inspections.this, NewInspection.class); 
						// Defino los extras de la inspeccion.
						intent.putExtra("Inspection", inspection);
                        intent.putExtra("Title",inspection.Name + titleDetail);
						startActivityForResult(intent,ACTIVITY_NEWINSPECION);
					}
					catch (Exception ex)
					{
						ExceptionManager.Publish(ex, getClass().getSimpleName(),"ShowInspectionsList");
					}
				}
			});
			builder.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
				}
			});
			builder.show();
			// Data is assigned after show(); notifyDataSetChanged makes the already visible dialog
			// list pick it up.
			inspectionsAdapter.SetData(inspections);
			inspectionsAdapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			ExceptionManager.Publish(ex,getClass().getSimpleName(),"ShowInspectionsList");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		try
		{
			if(requestCode == ACTIVITY_NEWINSPECION && resultCode == RESULT_OK)
			{
				ShowToast(getString(R.string.message_new_inspection_saved), ToastType.Succeed);
				// Sync runs only when a new inspection was saved (RESULT_OK); the list below
				// reloads on every result, cancelled or not.
				SyncAgent.GetInstance().SyncNowInThread();
			}
			unitInspections.clear();
			GetUnitInspections();
		}
		catch(Exception ex)
		{
			ExceptionManager.Publish(ex,getClass().getSimpleName(),"onActivityResult");
		}

	}
	
	private void GetUnitInspections()
	{
		try
		{
			unitInspections = new ArrayList<beInspectionUnit>();
			
			// Traemos las inspecciones guardadas de los ultimos 7 dias.
			brInspections blInspections = new brInspections();
			
			DateTime todayLocalTime = DateManagement.LocalDateNow();
			
			DateTime todayTime = todayLocalTime.toDateTime();
			
			// The window runs from local midnight seven days back to 23:59:59 today. For example,
			// today Mar 10 gives Mar 3 00:00 through Mar 10 23:59:59, both converted to UTC
			// strings.
			DateTime dateStart = new DateTime(todayLocalTime.getYear(), todayLocalTime.getMonthOfYear(), todayLocalTime.getDayOfMonth(),0,0,0,0).minusDays(7);
			DateTime dateEnd = new DateTime(todayTime.getYear(), todayTime.getMonthOfYear(), todayTime.getDayOfMonth(),23,59,59);
			
			unitInspections = blInspections.GetUnitInspections(DateManagement.ConverToStringUTC(dateStart,""), DateManagement.ConverToStringUTC(dateEnd,""),Registry.GetInstance().GetUnitID());
			
			// Check if there are records
			if(unitInspections != null && unitInspections.size() > 0)
			{
				// Asigno la lista de inspecciones a la entidad del adaptador de la lista para ser rellenada.
				adapter.SetData(unitInspections);
				listView.setVisibility(View.VISIBLE);
				lyEmptyList.setVisibility(View.GONE);
			}
			else
			{
				listView.setVisibility(View.GONE);
				lyEmptyList.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetUnitInspections");
		}
	}

	beInspectionUnit unitInspectionReviewSign;
	
	private void GetInspections()
	{
		try
		{
			inspections = new ArrayList<beInspection>();
			
			// Traemos las inspecciones asignadas a la unidad.
			brInspections blInspections = new brInspections();
			inspections = blInspections.GetInspections(Registry.GetInstance().GetUnitID());
		}
		catch(Exception ex)
		{
			ExceptionManager.Publish(ex,getClass().getSimpleName(),"GetInspections");
		}
	}
}
