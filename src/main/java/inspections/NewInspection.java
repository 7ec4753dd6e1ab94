/*
 * Runs an inspection checklist screen: the user answers OK or BAD for each checklist item, takes
 * photos for photo items, adds a note, picks an inspection type and captures a driver signature,
 * then saves. LoadControls reads either an "Inspection" extra, which starts a new record, or a
 * "UnitInspection" extra, which edits an existing one; it then fills the list from brInspections
 * and wires the buttons. Signature and camera activities report back through onActivityResult,
 * which updates newUnitInspection and the photo row's tag object. On save, SaveUnitInspection
 * walks the list rows into a JSON details string plus picture binaries, and launchSaveInspection
 * turns its 0/1/2 code into finishing or a dialog.
 */
package inspections;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import binaries.beBinary;

import customcontrols.CaptureSignature;

import exceptions.ExceptionManager;

import general.ActivityBase;
import general.DateManagement;
import general.Registry;

import gps.LocationService;
import gps.beAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tsoinspections.solutions.tracking.tsoinspections.R;

import utilities.Utilities;

public class NewInspection extends ActivityBase
{

	EditText txtNote;

	ListView listView;
	Spinner spInspectionTypes;

	/**
	 * Template inspection. Its ID selects the checklist items, and its Name and ID are copied into
	 * a new unit record.
	 */
	beInspection inspectionSelected;
	/**
	 * Non-null only when editing an existing record. getView uses it to restore answers and
	 * photos, and LoadControls uses it to lock the type spinner.
	 */
	beInspectionUnit inspectionUnit;
	/**
	 * Record being built and saved. When editing, it is the same object as inspectionUnit, so
	 * changes here change that object too.
	 */
	beInspectionUnit newUnitInspection;



	/**
	 * Read by list position in SaveUnitInspection, so it must keep the same order as the adapter's
	 * rows.
	 */
	ArrayList<beInspectionItem> inspectionItems;
	InspectionItemAdapter adapter;
	TextView btnSave;
	TextView btnCancel;
	/**
	 * Set just before signature capture starts, so onActivityResult can read the Ref1 label to
	 * store on the returned binary.
	 */
	JSONObject jsonCurrentElement = null;
	TextView btnSign;
	TextView txtDriverName;
	ImageView imgDriverSign;
	/**
	 * The two request codes tell onActivityResult which launched activity is returning.
	 */
	int ACTIVITY_SIGNATURE = 1002;
	int REQUESCODE_TAKEPHOTO = 1001;
	/**
	 * The same JSONObject instance as the tapped row's btnViewPhoto tag. Because of that, setting
	 * IsTrue on it in onActivityResult is seen by that row's view-photo listener.
	 */
	JSONObject takeImageInfo;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_inspection);

		Registry.GetInstance();

		try
		{
			String title = getString(R.string.inspections);
			// A "Title" extra replaces the default inspections title and is passed with a
			// different third flag to SetTitle.
			if ( getIntent().getExtras() != null && getIntent().getExtras().containsKey("Title") == true)
				SetTitle(getIntent().getExtras().getString("Title"), R.mipmap.icon_back_option, false, true);
			else
				SetTitle(title, R.mipmap.icon_back_option, true,true);

			LoadControls();
		} catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onCreate");
		}

	}

	/**
	 * Function created to load controls
	 */
	public void LoadControls()
	{
		try
		{
			imgDriverSign= (ImageView) findViewById(R.id.imgDriverSign);
			txtDriverName = (TextView) findViewById(R.id.txtDriverName);
			txtNote = (EditText) findViewById(R.id.txtNote);
			listView = (ListView) findViewById(R.id.listView);
			btnSave = (TextView) findViewById(R.id.btnSave);
			btnCancel = (TextView) findViewById(R.id.btnCancel);
			btnSign = (TextView) findViewById(R.id.btnSign);
			spInspectionTypes = (Spinner) findViewById(R.id.spInspectionTypes);

			final brInspections brInsp = new brInspections();

			Bundle extras = getIntent().getExtras();
			if (extras != null)
			{
				// For a new inspection, a null GUID marks the record as new. SaveUnitInspection
				// checks this to decide whether to fill in the header fields.
				if( extras.containsKey("Inspection"))
				{
					inspectionSelected = (beInspection) extras.getSerializable("Inspection");
					newUnitInspection = new beInspectionUnit();
					newUnitInspection.GUID=null;
				}
				// Checked after "Inspection", so if both extras are present the existing record
				// wins.
				if( extras.containsKey("UnitInspection"))
				{
					inspectionUnit= (beInspectionUnit)extras.getSerializable("UnitInspection");
					inspectionSelected = brInsp.GetInspectionById(inspectionUnit.InspectionID);
					newUnitInspection = inspectionUnit;
					txtNote.setText(newUnitInspection.Note);

					// Only the first signature labelled "Driver" is shown in the preview.
					for (int i=0;i<newUnitInspection.Signatures.size();i++)
					{
						beBinary binaryTemp = newUnitInspection.Signatures.get(i);
						if(binaryTemp.Ref1.equals("Driver"))
						{
							imgDriverSign.setImageBitmap(binaryTemp.GetImage())  ;
							break;
						}

					}
				}

			}
			else
			{
				// Without extras there is nothing to inspect, so the screen reports a cancel.
				setResult(RESULT_CANCELED);
				finish();
			}

			// The adapter starts with an empty list. ArrayAdapter keeps the list it is given, so
			// addAll below fills the same list the adapter's items field reads.
			adapter = new InspectionItemAdapter(this, R.layout.list_item_inspection, new ArrayList<beInspectionItem>());
			listView.setAdapter(adapter);


			inspectionItems = brInsp.GetInspectionItems(inspectionSelected.ID);
			if (inspectionItems != null && inspectionItems.size() > 0)
			{
				adapter.addAll(inspectionItems);
			}
			adapter.notifyDataSetChanged();
			// Called after the items are added, so it works on the filled list.
			setListViewHeightBasedOnChildren(listView);

			// A spinner position p is treated as enum value p+1 (see the type assignment in
			// SaveUnitInspection and the restore below). So this order must match those values:
			// position 2 is saved as 3, and 3 is restored as 3-1=2.
			List<String> list = new ArrayList<String>();
			list.add(brInspections.enumInspectionType.PRE_TRIP.Name());
			list.add(brInspections.enumInspectionType.POST_TRIP.Name());
			list.add(brInspections.enumInspectionType.SAFETY.Name());
			list.add(brInspections.enumInspectionType.CHANGE_DRIVER.Name());

			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, list);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spInspectionTypes.setAdapter(dataAdapter);

			if(inspectionUnit!=null)
			{
				spInspectionTypes.setSelection(inspectionUnit.InspectionType.getValue()-1);
				// The type is written only for new records, so the spinner is locked when editing.
				spInspectionTypes.setEnabled(false);
			}

			txtDriverName.setText("");

			btnSave.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// Saving is blocked until at least one signature exists; any signature
						// counts, not only "Driver".
						if (newUnitInspection.Signatures == null || newUnitInspection.Signatures.size()==0)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(NewInspection.this);
							builder.setTitle(getString(R.string.new_inspection));
							builder.setMessage(getString(R.string.message_new_inspection_not_sign));
							builder.setNeutralButton(getString(R.string.neutral_button_popup), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
								}
							});
							builder.show();
						}
						else
						{
							launchSaveInspection();
						}


					} catch (Exception ex)
					{
						ExceptionManager.Publish(ex, getClass().getSimpleName(), "save.setOnClickListener");
					}
				}
			});

			btnCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Intent myIntent = new Intent();

						setResult(RESULT_CANCELED, myIntent);
						finish();

					} catch (Exception ex)
					{
						ExceptionManager.Publish(ex, getClass().getSimpleName(), "cancel.setOnClickListener");
					}
				}
			});

			btnSign.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						Intent signatureIntent = new Intent(NewInspection.this, CaptureSignature.class);

						// Passing the existing driver signature's GUID lets the returned binary
						// replace that entry by GUID instead of being added as a second one.
						for (int i=0;i<newUnitInspection.Signatures.size();i++)
						{
							beBinary binaryTemp = newUnitInspection.Signatures.get(i);
							if(binaryTemp.Ref1.equals("Driver"))
							{
								signatureIntent.putExtra("GUID",binaryTemp.GUID);
								break;
							}

						}

						// Must be set before the capture starts, because onActivityResult reads
						// Ref1 from it.
						jsonCurrentElement = new JSONObject();
						jsonCurrentElement.put("Ref1","Driver");
						startActivityForResult(signatureIntent, ACTIVITY_SIGNATURE);
					} catch (Exception ex)
					{
						ExceptionManager.Publish(ex, getClass().getSimpleName(), "sign.setOnClickListener");
					}
				}
			});


		} catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "LoadControls");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{

			super.onActivityResult(requestCode, resultCode, data);

			// Cancelled signature or camera results are ignored, so nothing changes.
			if (resultCode == RESULT_OK)
			{

				if (requestCode == ACTIVITY_SIGNATURE)
				{
					// Builds a SIGNATURE binary from the returned Bytes and GUID, labelled with
					// the Ref1 saved before launch.
					Bundle extras = data.getExtras();
					Registry rgt = Registry.GetInstance();

					beBinary binary = new beBinary();
					binary.Bytes = extras.getByteArray("Bytes");
					binary.GUID = extras.getString("GUID");
					binary.CompanyID = rgt.GetAttributeAsInt("CompanyID");
					binary.TypeID = beBinary.enumBinaryType.SIGNATURE;
					binary.Entity=25;
					binary.Ref1 =jsonCurrentElement.getString("Ref1");
					binary.Extension="jpg";
					beAddress currentAddress=null;

					//GET CURRENT ADDRESS
					try
					{
						// A failed address lookup is only printed. currentAddress stays null, and
						// the zero fallback below is used.
						currentAddress=LocationService.GetInstance().GetAddress(false);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}

					if(currentAddress!=null)
					{
						binary.Longitude= currentAddress.Longitude;
						binary.Latitude= currentAddress.Latitude;
						binary.Accuracy= currentAddress.Accuracy;
						binary.Provider= currentAddress.Provider;
						binary.GpsDate= currentAddress.GpsTime;
					}
					else
					{
						// Without an address, the coordinates, accuracy and GPS date are 0 and the
						// provider is the string "0".
						binary.Longitude=0;
						binary.Latitude= 0;
						binary.Accuracy= 0;
						binary.Provider="0";
						binary.GpsDate=0;
					}

					binary.SizeBytes = binary.Bytes.length;

					// Replaces by GUID. Re-signing with GUID g swaps the entry holding g; a new
					// GUID is appended.
					boolean replaced =false;
					for(int i=0;i<newUnitInspection.Signatures.size();i++)
					{
						beBinary binaryTemp =newUnitInspection.Signatures.get(i);
						if(binaryTemp.GUID.equals(binary.GUID))
						{
							newUnitInspection.Signatures.set(i,binary);
							replaced=true;
							break;
						}
					}

					if(replaced==false)
						newUnitInspection.Signatures.add(binary);

					// Decodes the same bytes for the on-screen preview.
					Bitmap bitmap = BitmapFactory.decodeByteArray(binary.Bytes, 0, binary.Bytes.length);
					imgDriverSign.setImageBitmap(bitmap);
				}

				if(requestCode == REQUESCODE_TAKEPHOTO)
				{
					// The camera wrote to the temporary name, for example TEMP/abc.jpg became
					// TEMP/abc_temp.jpg. If that file exists, it is renamed onto the real name
					// before resizing.
					String fileName=takeImageInfo.getString("File");
					String fileNameCopy = fileName.replace(".jpg", "_temp.jpg");
					File temp = new File(fileNameCopy);
					File fileOriginal = new File(fileName);

					if(temp.exists())
						temp.renameTo(fileOriginal);

					// IsTrue is set on the shared tag object, which lets the row's view button
					// open the photo and lets saving include it.
					int position=takeImageInfo.getInt("Position");
					takeImageInfo.put("IsTrue",true);

					Utilities.AdjustSizeImage(this, takeImageInfo.getString("File"));

					// Position from the tag is used as the list's child index to reach the row
					// that started the camera.
					View selectedView = listView.getChildAt(position);
					final ImageView btnViewPhoto = (ImageView) selectedView.findViewById(R.id.btnViewPhoto);
					btnViewPhoto.setTag(takeImageInfo);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							btnViewPhoto.setVisibility(View.VISIBLE);
						}
					});

				}

			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "onActivityResult");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The Up button goes through onBackPressed, so it also sets a cancel result.
		switch (item.getItemId())
		{
			case android.R.id.home:
				onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Chooses a row layout by TypeID. Types -1, 0 and 1 are OK/BAD rows, or a group header when
	 * the item ID is -1; type 2 is a photo row; any other type gets the plain group layout.
	 */
	private class InspectionItemAdapter extends ArrayAdapter<beInspectionItem>
	{
		private ArrayList<beInspectionItem> items;

		public InspectionItemAdapter(Context context, int textViewResourceId, ArrayList<beInspectionItem> items)
		{
			super(context, textViewResourceId, items);
			// The same list object that ArrayAdapter fills through addAll, so indexing by position
			// matches getItem.
			this.items = items;


		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			try
			{
				// Rows are built and bound only when there is no recycled view; a recycled
				// convertView is returned unchanged.
				if (v == null)
				{
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					beInspectionItem item = items.get(position);

					switch (item.TypeID)
					{
						case -1:
						case 0:
						case 1:
						{
							if(item.ID != -1)
								v = vi.inflate(R.layout.list_item_inspection, null);
							else
								v = vi.inflate(R.layout.list_item_inspection_group, null);

							TextView txtName = (TextView) v.findViewById(R.id.txtInspectionName);
							RadioGroup rbValues = (RadioGroup) v.findViewById(R.id.rbGroupValues);

							txtName.setText(item.Name);

							// Item rows are tagged "Group_<GroupID>_<ID>", for example
							// "Group_1_7". Header rows are tagged with the bare GroupID, "1". The
							// header listener uses this to find its members.
							if(item.ID != -1)
								rbValues.setTag("Group_"+item.GroupID+"_"+ item.ID);
							else
							{
								// A group header checks every item of its group at once
								rbValues.setTag(item.GroupID + "");
								rbValues.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(RadioGroup radioGroup, int checkId)
									{
										try
										{
											String sGroupID = (String) radioGroup.getTag();

											// Walks the current child views. Header rows have tags
											// like "1" that do not start with "Group_", so only
											// item rows follow the header's choice.
											for(int rowIndex=0;rowIndex<listView.getCount();rowIndex++)
											{
												View rowView = listView.getChildAt(rowIndex);
												// Photo rows have no rbGroupValues, so rowValues is
												// null and they are skipped.
												RadioGroup rowValues = (RadioGroup) rowView.findViewById(R.id.rbGroupValues);

												// The match is by prefix up to the "_" after the
												// group, so group 1 does not match groups 10, 11 and
												// so on.
												if(rowValues != null && ((String) rowValues.getTag()).startsWith("Group_" + sGroupID + "_") == true)
													rowValues.check(checkId);
											}
										} catch (Exception ex)
										{
											ExceptionManager.Publish(ex, getClass().getSimpleName(), "getView case 1");
										}
									}
								});
							}

							//Load data
							if(inspectionUnit != null && inspectionUnit.ItemsDetails != null && inspectionUnit.ItemsDetails.length() > 0)
							{
								JSONArray details = new JSONArray(inspectionUnit.ItemsDetails);
								for(int i=0;i<details.length();i++)
								{
									JSONObject detail = details.getJSONObject(i);

									if(detail.getInt("id") == item.ID)
									{
										int value = detail.getInt("val");

										switch (value)
										{
											case 2:
												rbValues.check(R.id.rbInspectionBAD);
												break;

											case 1:
												rbValues.check(R.id.rbInspectionOK);
												break;
										}

										break;
									}
								}
							}

							break;
						}

						case 2:

							v = vi.inflate(R.layout.new_inspection_row_image, null);
							TextView txtName = (TextView) v.findViewById(R.id.tv_inspectionItem_name);
							txtName.setText(item.Name);

							final ImageView btnTakePhoto = (ImageView) v.findViewById(R.id.btnTakePhoto);
							final ImageView btnViewPhoto = (ImageView) v.findViewById(R.id.btnViewPhoto);

							Registry rgt = Registry.GetInstance();
							final String imageRouteDirectory = Registry.TEMP_FOLDER;
							final JSONObject imageInfo;


							// A new tag holds a fresh registry GUID, the target path TEMP_FOLDER +
							// GUID + ".jpg", the item ID, the row position and IsTrue false until
							// a photo exists.
							if (btnViewPhoto.getTag() == null)
							{
								imageInfo = new JSONObject();
								imageInfo.put("GUID", rgt.GetGUID());
								imageInfo.put("File", imageRouteDirectory + imageInfo.getString("GUID") + ".jpg");
								imageInfo.put("InspectionItemID", item.ID);
								imageInfo.put("Position", position);
								imageInfo.put("IsTrue", false);
								btnViewPhoto.setTag(imageInfo);
							}
							else
							{
								imageInfo = (JSONObject) btnViewPhoto.getTag();
							}

							btnViewPhoto.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									try
									{
										// Opens the viewer only after a photo exists.
										// WriteBinaryFile is first called on the stored binary
										// with the matching GUID, and then the image is loaded
										// from the tag's File path.
										if(imageInfo.getBoolean("IsTrue")==true)
										{
											for(beBinary binaryTemp: newUnitInspection.Files)
											{
												if(binaryTemp.GUID.equals( imageInfo.getString("GUID")))
												{
													binaryTemp.WriteBinaryFile();
													break;
												}
											}

											// Shows the image in a borderless dialog with a
											// transparent background, filling the window.
											final Dialog dialog = new Dialog(NewInspection.this);
											dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
											dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
											dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
											{
												public void onDismiss(DialogInterface arg0)
												{

												}
											});

											ImageView showImage = new ImageView(NewInspection.this);
											showImage.setImageURI(Uri.fromFile(new File(imageInfo.getString("File"))));
											dialog.addContentView(showImage, new RelativeLayout.LayoutParams(
													ViewGroup.LayoutParams.MATCH_PARENT,
													ViewGroup.LayoutParams.MATCH_PARENT));

											dialog.show();
										}

									} catch (Exception ex)
									{
										ex.printStackTrace();
										ExceptionManager.Publish(ex, getClass().getSimpleName(), "getView case 2.1");
									}

								}
							});

							btnTakePhoto.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									try
									{
										Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

										String fileName=imageInfo.getString("File");
										// The camera writes to the "_temp" sibling path.
										// onActivityResult renames it onto the real name only
										// after the capture is confirmed.
										String fileNameCopy = fileName.replace(".jpg", "_temp.jpg");

										//get the URI for the temp file
										Uri temp = FileProvider.getUriForFile(NewInspection.this,Registry.GetInstance().getApplicationContext().getPackageName() + ".provider", new File(fileNameCopy));

										cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,temp);

										startActivityForResult(cameraIntent, REQUESCODE_TAKEPHOTO);
										// Records which row's tag the next camera result belongs
										// to; the result arrives later, in onActivityResult.
										takeImageInfo = imageInfo;

									} catch (Exception ex)
									{
										ExceptionManager.Publish(ex, getClass().getSimpleName(), "getView case 2.2");
									}
								}
							});

							//Load data
							if(inspectionUnit != null && inspectionUnit.ItemsDetails != null && inspectionUnit.ItemsDetails.length() > 0)
							{
								JSONArray details = new JSONArray(inspectionUnit.ItemsDetails);
								for(int i=0;i<details.length();i++)
								{
									JSONObject detail = details.getJSONObject(i);

									if(detail.getInt("id") == item.ID)
									{
										for (beBinary binaryTemp : inspectionUnit.Files)
										{
											if (binaryTemp.GUID.equals(detail.getString("val")))
											{
												imageInfo.put("GUID", binaryTemp.GUID);
												imageInfo.put("File", binaryTemp.LocalPath);
												imageInfo.put("InspectionItemID", item.ID);
												imageInfo.put("Position", position);
												imageInfo.put("IsTrue", true);
												btnViewPhoto.setTag(imageInfo);
												btnViewPhoto.setVisibility(View.VISIBLE);
												break;
											}
										}
									}
								}
							}

							// Disabled take photo button , if the device has not a camera
							if (Utilities.DeviceHasCamera(NewInspection.this)==false)
							{
								btnTakePhoto.setImageDrawable(Utilities.GetDrawable(NewInspection.this,R.mipmap.icon_add_photo_disabled));
								btnTakePhoto.setEnabled(false);
							}

							break;

						default:
							v = vi.inflate(R.layout.list_item_inspection_group, null);
							break;
					}
				}
			} catch (Exception ex)
			{
				ExceptionManager.Publish(ex, getClass().getSimpleName(), "getView");
			}
			return v;
		}

	}

	/**
	 * Returns 2 at the first unanswered OK/BAD item, before anything is saved. Returns 0 on any
	 * exception or if the store rejects the record.
	 */
	private int SaveUnitInspection()  //0: error, 1: saved successfully, 2: all items are not checked
	{
		Registry rgt;
		int result=0;

		try
		{
			Location lastLocation =LocationService.currentBestLocation;
			rgt = Registry.GetInstance();
			brInspections brInsp = new brInspections();

			// Header fields are filled only for new records; when editing, only the note is
			// refreshed.
			if (newUnitInspection.GUID == null)
			{
				newUnitInspection.Name = inspectionSelected.Name;
				newUnitInspection.DeviceID = rgt.GetDeviceID();
				newUnitInspection.EventDate = DateManagement.UTCDateNowLong();
				newUnitInspection.InspectionID = inspectionSelected.ID;
				// If no location is known yet, coordinates are stored as 0.
				newUnitInspection.Latitude = ( lastLocation == null ? 0 : lastLocation.getLatitude() );
				newUnitInspection.Longitude = ( lastLocation == null ? 0 : lastLocation.getLongitude() );
				newUnitInspection.Note = txtNote.getText().toString();
				newUnitInspection.InspectionType =brInspections.enumInspectionType.getEnumInspectionType(spInspectionTypes.getSelectedItemPosition()+1);
			}
			else
				newUnitInspection.Note = txtNote.getText().toString();

			ArrayList<beBinary> binaryFiles = new ArrayList<beBinary>();
			JSONArray details = new JSONArray();

			// Uses the same index for the adapter count, inspectionItems and the list's child
			// views, so the three must line up row for row.
			for (int i = 0; i < listView.getCount(); i++)
			{
				//Get the element in the position in the list
				beInspectionItem item = inspectionItems.get(i);

				//If is not a group, save the value and image
				if (item.ID != -1)
				{
					// Each entry has the form {"id":7,"type":1,"val":2}. This is the same shape
					// that getView reads back to restore answers.
					JSONObject detail = new JSONObject();
					detail.put("id", item.ID);
					detail.put("type", item.TypeID);

					View selectedView = listView.getChildAt(i);
					RadioGroup rbValues;
					switch (item.TypeID)
					{
						case -1:
						case 0:
						case 1:

							rbValues = (RadioGroup) selectedView.findViewById(R.id.rbGroupValues);
							int selectedRadiobuttonId = rbValues.getCheckedRadioButtonId();

							// OK is stored as 1 and BAD as 2, matching the restore switch in
							// getView.
							if (selectedRadiobuttonId == R.id.rbInspectionOK)
								detail.put("val", 1);
							else if (selectedRadiobuttonId == R.id.rbInspectionBAD)
								detail.put("val", 2);
							else return 2;
							break;

						case 2:

							final ImageView btnViewPhoto = (ImageView) selectedView.findViewById(R.id.btnViewPhoto);
							beAddress currentAddress=null;
							// The val is the photo GUID once a photo has been taken, otherwise an
							// empty string, so untaken photos do not block saving.
							if (btnViewPhoto.getTag() != null)
							{
								JSONObject imageInfo = (JSONObject) btnViewPhoto.getTag();

								if(imageInfo.getBoolean("IsTrue")==true)
								{

									detail.put("val", imageInfo.getString("GUID"));

									//Convert file to binary
									beBinary binary = new beBinary();
									// Reads the image file's bytes into a PICTURE binary, using
									// the checklist item ID as Ref1.
									binary.Bytes = Utilities.ReadFile(imageInfo.getString("File"));
									binary.GUID = imageInfo.getString("GUID");
									binary.CompanyID = rgt.GetAttributeAsInt("CompanyID");
									binary.TypeID = beBinary.enumBinaryType.PICTURE;
									binary.Entity=25;
									binary.Ref1 = String.valueOf(item.ID);
									binary.Extension="jpg";

									//GET CURRENT ADDRESS
									try
									{
										currentAddress=LocationService.GetInstance().GetAddress(false);
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}

									if(currentAddress!=null)
									{
										binary.Longitude= currentAddress.Longitude;
										binary.Latitude= currentAddress.Latitude;
										binary.Accuracy= currentAddress.Accuracy;
										// An empty provider string is stored as "0", the same as
										// when no address is available.
										binary.Provider= (currentAddress.Provider.length()==0?"0":currentAddress.Provider);
										binary.GpsDate= currentAddress.GpsTime;
									}
									else
									{
										binary.Longitude=0;
										binary.Latitude= 0;
										binary.Accuracy= 0;
										binary.Provider="0";
										binary.GpsDate=0;
									}

									binary.SizeBytes = binary.Bytes.length;

									// Replacing by GUID keeps a repeated save of the same photo
									// from adding a second copy.
									boolean replaced =false;
									for(int fi=0;fi<newUnitInspection.Files.size();fi++)
									{
										beBinary binaryTemp =newUnitInspection.Files.get(fi);
										if(binaryTemp.GUID.equals(binary.GUID))
										{
											newUnitInspection.Files.set(fi,binary);
											replaced=true;
											break;
										}
									}

									if(replaced==false)
										newUnitInspection.Files.add(binary);
								}
								else
									detail.put("val", "");
							}
							else
								detail.put("val", "");


							break;
					}

					details.put(detail);
				}
			}

			// The whole answer set is stored as one JSON array string. A false result from
			// brInspections leaves the result at 0.
			newUnitInspection.ItemsDetails = details.toString();

			if( brInsp.SaveUnitInspection(newUnitInspection))
			{

				result=1;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "SaveInspection");
			result =0;
		}

		return result;
	}

	private void launchSaveInspection()
	{
		try
		{
			// A result of 1 returns RESULT_OK and closes the screen. A result of 0 or 2 keeps the
			// screen open and shows the matching message.
			int saveResult=SaveUnitInspection();
			if ( saveResult==1)
			{
				Intent myIntent = new Intent();
				setResult(RESULT_OK, myIntent);
				finish();
			}
			else if ( saveResult==0 )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(NewInspection.this);
				builder.setTitle(getString(R.string.new_inspection));
				builder.setMessage(getString(R.string.message_new_inspection_no_saved));
				builder.setNeutralButton(getString(R.string.neutral_button_popup), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.show();

			 }
			else if ( saveResult==2 )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(NewInspection.this);
				builder.setTitle(getString(R.string.new_inspection));
				builder.setMessage(getString(R.string.message_new_inspection_no_all_itmes_checked));
				builder.setNeutralButton(getString(R.string.neutral_button_popup), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				builder.show();

			}
		} catch (Exception ex)
		{
			ExceptionManager.Publish(ex, getClass().getSimpleName(), "launchSaveInspection");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed()
	{
		// Also reports a cancel to the caller, with an empty intent.
		super.onBackPressed();
		Intent myIntent = new Intent();
		setResult(RESULT_CANCELED, myIntent);
	}
}
