/*
 * Shows a list of JSON items passed in the launching intent's "JSONParams" extra and hands the
 * tapped item back to the caller. onCreate sets the layout, then LoadControls parses the extras,
 * applies an optional "Title" and binds the "Items" array to the ListView through an anonymous
 * JSONAdapter. Each row shows the item's "Name" in txtTitle, tinted by an optional "RowColor". A
 * tap returns that item as a JSON string in the "JSONItem" result extra with RESULT_OK and closes
 * the screen.
 */
package general;

import adapters.JSONAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import exceptions.ExceptionManager;

import org.json.JSONObject;

import tracking.solutions.framework.R;

public class ActivitySelector extends ActivityBase {

    /**
     * Set by LoadControls to the parsed "JSONParams" extra, or to an empty object when that extra
     * or the whole extras bundle is absent.
     */
    private JSONObject jsonParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before LoadControls, which looks up R.id.lst in this layout.
        setContentView(R.layout.activity_selector);

        try {
            LoadControls();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow finishes without calling setResult, so the caller receives Android's
        // default canceled result and no "JSONItem".
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void LoadControls() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("JSONParams"))
                    jsonParams = new JSONObject(extras.getString("JSONParams"));
                else
                    jsonParams = new JSONObject();
            } else
                jsonParams = new JSONObject();

            if (jsonParams.has("Title")) {
                SetTitle(jsonParams.getString("Title"), R.mipmap.icon_back_option, true, true);
            }

            // Without an "Items" array no adapter or click listener is attached and the list stays
            // empty.
            if (jsonParams.has("Items")) {
                JSONAdapter adpItems = new JSONAdapter(this, R.layout.row_list, jsonParams.getJSONArray("Items")) {
                    @Override
                    protected void LoadItemView(View itemView, JSONObject jsonItem, int position) {
                        try {
                            TextView txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                            if (txtTitle != null) {
                                txtTitle.setText(jsonItem.getString("Name"));
                                // Color.parseColor accepts forms such as "#FF0000" or "red". A
                                // value it cannot parse throws, and the empty catch leaves the row
                                // with its name but the default color. A missing "Name" throws
                                // before this, so that row is left unfilled.
                                if (jsonItem.has("RowColor")) {
                                    txtTitle.setTextColor(Color.parseColor(jsonItem.getString("RowColor")));
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                };
                ListView lstItems = (ListView) findViewById(R.id.lst);
                lstItems.setAdapter(adpItems);
                lstItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        try {
                            // The cast relies on the adapter's getItem returning the JSONObject
                            // for that row.
                            JSONObject jsonItem = (JSONObject) adapterView.getAdapter().getItem(position);
                            Intent intent = new Intent();
                            // The item goes back as a string because Intent extras carry it that
                            // way, so the caller must parse "JSONItem" again.
                            intent.putExtra("JSONItem", jsonItem.toString());
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } catch (Exception ex) {
                            ExceptionManager.Publish(ex, getClass().getSimpleName(), "onListItemClick");
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "InitControls");
        }
    }
}
